/*
 * Handles WebView chrome events for the activity. Permission requests go to the UI thread, where
 * UpdateDownload applies its audio-only policy. Console output goes to the debug log, and file
 * picking is served by a system image chooser. Only one file chooser callback is kept on the
 * activity at a time.
 */
package app;

import android.content.Intent;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixnoren.wentread.MainActivity;

import runtime.Preconditions;

public final class ChromeClient extends WebChromeClient {
   public final MainActivity activity;

   public ChromeClient(MainActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onPermissionRequest(PermissionRequest request) {
      MainActivity activity = this.activity;
      activity.runOnUiThread(new UpdateDownload(request, activity));
   }

   @Override
   public final boolean onConsoleMessage(ConsoleMessage msg) {
      ConsoleMessage.MessageLevel level = msg.messageLevel();
      String message = msg.message();
      String source = msg.sourceId();
      int line = msg.lineNumber();
      Log.d("WentRead", level + " " + message + " (" + source + ":" + line + ")");
      // Returning true marks the message as handled, so the WebView does not log it again.
      return true;
   }

   @Override
   public final boolean onShowFileChooser(WebView view, ValueCallback callback, WebChromeClient.FileChooserParams params) {
      ValueCallback previous = this.activity.fileChooserCallback;
      if (previous != null) {
         // An earlier chooser still waiting is answered with null first, so its page-side request
         // ends instead of hanging.
         previous.onReceiveValue(null);
      }

      MainActivity activity = this.activity;
      activity.fileChooserCallback = null;
      // Pages on other hosts get an immediate empty answer and no chooser.
      if (!Preconditions.areEqual(activity.pageHost, "read.local")) {
         callback.onReceiveValue(null);
         return true;
      }

      this.activity.fileChooserCallback = callback;
      Intent intent = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType("image/*");

      try {
         this.activity.startActivityForResult(Intent.createChooser(intent, null), MainActivity.REQ_FILE_CHOOSER);
      } catch (Exception e) {
         // If no app can show the chooser, the callback is cleared and answered with null so the
         // page isn't left waiting.
         this.activity.fileChooserCallback = null;
         callback.onReceiveValue(null);
      }

      return true;
   }
}
