/*
 * Exposes native functions to the page's JavaScript through the WebView interface. Calls arrive on
 * a background thread, so anything that touches the window, the browser or speech is posted with
 * runOnUiThread. API calls go to the activity's executor, while quick reads of preferences and
 * fields are answered directly. Account, auth, API and login entry points check that the last
 * started page is on the local host before acting.
 */
package app;

import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import com.ixnoren.wentread.MainActivity;

import runtime.Preconditions;

public final class JsBridge {
   public final MainActivity activity;

   public JsBridge(MainActivity activity) {
      this.activity = activity;
   }

   @JavascriptInterface
   public final boolean canListen() {
      return SpeechRecognizer.isRecognitionAvailable(this.activity);
   }

   @JavascriptInterface
   public final boolean canRecord() {
      return true;
   }

   @JavascriptInterface
   public final String account() {
      // pageHost holds the host of the page last started, as set by WebClient; pages on any
      // other host always get an empty account.
      boolean local = Preconditions.areEqual(this.activity.pageHost, "read.local");
      String account = "";
      // An empty string means signed out; the stored user JSON is returned only while a token is
      // also present.
      if (local && this.activity.prefs().getString("token", null) != null) {
         String user = this.activity.prefs().getString("user", "");
         if (user != null) {
            account = user;
         }
      }

      return account;
   }

   @JavascriptInterface
   public final int version() {
      return 18;
   }

   @JavascriptInterface
   public final String versionName() {
      return "1.17";
   }

   @JavascriptInterface
   public final String site() {
      return "https://portal.example";
   }

   @JavascriptInterface
   public final String takeAuth() {
      // Read-and-clear: each auth result is handed out once, and a second call returns an empty
      // string. Pages on any other host get an empty string and leave the result in place.
      if (!Preconditions.areEqual(this.activity.pageHost, "read.local")) {
         return "";
      }

      String res = this.activity.pendingAuthResult;
      if (res == null) {
         res = "";
      }

      this.activity.pendingAuthResult = null;
      return res;
   }

   @JavascriptInterface
   public final void update(String json) {
      MainActivity activity = this.activity;
      // No host check here; PageTask kind 2 makes it on the UI thread.
      activity.runOnUiThread(new PageTask(2, activity, json));
   }

   @JavascriptInterface
   public final void api(int id, String method, String path, String body) {
      if (Preconditions.areEqual(this.activity.pageHost, "read.local")) {
         this.activity.executor.execute(new ApiCall(this.activity, method, path, body, id));
      }
   }

   @JavascriptInterface
   public final void login(String lang) {
      if (Preconditions.areEqual(this.activity.pageHost, "read.local")) {
         MainActivity activity = this.activity;
         activity.runOnUiThread(new PageTask(1, activity, lang));
      }
   }

   @JavascriptInterface
   public final void logout() {
      // Clears the token and user whichever page calls, with no host check.
      this.activity.prefs().edit().remove("token").remove("user").apply();
   }

   @JavascriptInterface
   public final void keepAwake(boolean on) {
      MainActivity activity = this.activity;
      activity.runOnUiThread(new KeepAwake(on, activity));
   }

   @JavascriptInterface
   public final void listen(int requestId, String lang) {
      MainActivity activity = this.activity;
      activity.runOnUiThread(new ListenStart(requestId, activity, lang));
   }

   @JavascriptInterface
   public final void stopListening() {
      MainActivity activity = this.activity;
      activity.runOnUiThread(new ListenStop(activity));
   }
}
