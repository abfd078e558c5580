/*
 * Runs one of three page-driven actions on the UI thread, chosen by kind, with data as the
 * action's string argument. Kind 0 evaluates data as JavaScript in the WebView unless the activity
 * is destroyed. Kind 1 starts a PKCE login: it makes a verifier, its SHA-256 challenge and a
 * random state, saves the verifier and state to preferences, and opens the login page in an
 * outside app. Any other kind parses data as update info and starts an update, but only while the
 * current page is on the local host.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixnoren.wentread.MainActivity;

import runtime.Preconditions;

import java.security.MessageDigest;
import java.security.SecureRandom;

import kotlin.text.Charsets;

import org.json.JSONObject;

public final class PageTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final String data;

   public PageTask(int kind, MainActivity activity, String data) {
      this.kind = kind;
      this.activity = activity;
      this.data = data;
   }

   @Override
   public final void run() {
      try {
         switch (kind) {
            case 0: {
               MainActivity activity = this.activity;
               String code = this.data;
               // Skipped once destroyed is set, so no script is sent to the WebView after that
               // point.
               if (!activity.destroyed) {
                  activity.webView.evaluateJavascript(code, null);
               }
               return;
            }
            case 1: {
               MainActivity activity = this.activity;
               String lang = this.data;
               // PKCE: random verifier, its SHA-256 as challenge, plus a random state
               SecureRandom random = new SecureRandom();
               // 48 random bytes encode to a 64-character verifier (48 / 3 * 4), so no padding
               // arises.
               byte[] verifierBytes = new byte[48];
               random.nextBytes(verifierBytes);
               int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
               String verifier = Base64.encodeToString(verifierBytes, flags);
               MessageDigest digest = MessageDigest.getInstance("SHA-256");
               byte[] bytes = verifier.getBytes(Charsets.US_ASCII);
               byte[] hash = digest.digest(bytes);
               String challenge = Base64.encodeToString(hash, flags);
               // 18 bytes encode to a 24-character state string.
               byte[] stateBytes = new byte[18];
               random.nextBytes(stateBytes);
               String state = Base64.encodeToString(stateBytes, flags);
               // Saved before the browser opens, since this method keeps no other copy and the
               // later code exchange needs the verifier.
               activity.prefs().edit().putString("pkce_v", verifier).putString("pkce_s", state).apply();
               // Any language other than tr falls back to ru; for example, en gives ru.
               String language = !lang.equals("tr") ? "ru" : "tr";

               try {
                  activity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://accounts.example/app-login?a=read&r=app&c=" + challenge + "&s=" + state
                        + "&l=" + language)));
               } catch (Exception e) {
                  // When no app can open the link, the failure goes through the same
                  // pendingAuthResult and auth hook path that LoginRequest uses.
                  JSONObject result = new JSONObject().put("ok", false).put("error", "browser");
                  activity.pendingAuthResult = result.toString();
                  activity.evaluate("window.__went&&window.__went.auth&&window.__went.auth()");
               }
               return;
            }
            default: {
               MainActivity activity = this.activity;
               String json = this.data;
               // Update requests made while any other host is loaded are ignored without a reply.
               if (Preconditions.areEqual(activity.pageHost, "read.local")) {
                  try {
                     MainActivity.startUpdate(activity, new JSONObject(json));
                  } catch (Exception e) {
                     // Malformed update JSON and any startUpdate failure are both reported to the
                     // page as a net error.
                     JSONObject state = new JSONObject().put("state", "error").put("error", "net");
                     activity.pushUpdateState(state);
                  }
               }
               return;
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // rethrows checked exceptions (JSON, digest) without declaring them
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
