/*
 * Does one of two unrelated jobs, selected by kind, which depends on the constructor used. Kind 0
 * downloads an update APK into the cache as update.apk and checks its SHA-256 against the expected
 * value in the update info. On success it records the hash and schedules ApkInstaller in mode 1 on
 * the UI thread; on any failure it deletes the file and reports a net or sha error. The
 * downloading flag is cleared either way. Kind 1 decides a WebView permission request: only a lone
 * audio-capture request from the local host is granted or forwarded to a runtime prompt, and
 * everything else is denied.
 */
package app;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.ixnoren.wentread.MainActivity;

import runtime.Preconditions;

import java.io.File;

import org.json.JSONObject;

public final class UpdateDownload implements Runnable {
   /**
    * 0 means an update download and 1 a permission request; info holds the matching JSONObject or
    * PermissionRequest.
    */
   public final int kind;
   public final Object info;
   public final MainActivity activity;

   public UpdateDownload(PermissionRequest request, MainActivity activity) {
      this.kind = 1;
      this.info = request;
      this.activity = activity;
   }

   public UpdateDownload(MainActivity activity, JSONObject info) {
      this.kind = 0;
      this.activity = activity;
      this.info = info;
   }

   @Override
   public final void run() {
      try {
         switch (kind) {
            case 0: {
               MainActivity activity = this.activity;
               JSONObject info = (JSONObject)this.info;

               try {
                  File dest = new File(activity.getCacheDir(), "update.apk");
                  String url = info.getString("url");
                  // optLong yields 0 when the update info has no size field.
                  activity.downloadTo(url, dest, info.optLong("size"));
                  // The check is exact string equality, so the expected hash must match
                  // sha256's output in case and encoding.
                  if (!MainActivity.sha256(dest).equals(info.getString("sha256"))) {
                     // The message sha is what the catch below uses to tell a hash mismatch from
                     // any other failure.
                     throw new IllegalStateException("sha");
                  }

                  activity.apkSha256 = info.getString("sha256");
                  activity.runOnUiThread(new ApkInstaller(activity, dest, 1));
               } catch (Exception e) {
                  // Deleted on every failure, so a partial or mismatched file is not left in the
                  // cache.
                  new File(activity.getCacheDir(), "update.apk").delete();
                  JSONObject state = new JSONObject().put("state", "error")
                        .put("error", !Preconditions.areEqual(e.getMessage(), "sha") ? "net" : "sha");
                  activity.pushUpdateState(state);
               } finally {
                  // In finally, so the flag drops on every exit path, whether the download
                  // succeeded or not.
                  activity.downloading = false;
               }
               return;
            }
            default: {
               PermissionRequest request = (PermissionRequest)this.info;
               MainActivity activity = this.activity;
               String[] resources = request.getResources();
               int length = resources.length;
               int index = 0;

               // Linear search for the audio-capture resource; index ends at its position, or at
               // -1 if it is absent.
               while (true) {
                  if (index >= length) {
                     index = -1;
                     break;
                  }

                  if ("android.webkit.resource.AUDIO_CAPTURE".equals(resources[index])) {
                     break;
                  }

                  ++index;
               }

               boolean wantsAudio = index >= 0;
               // only the local page may ask, and only for the microphone
               if (Preconditions.areEqual(request.getOrigin().getHost(), "read.local") && wantsAudio && request.getResources().length == 1) {
                  // Granted means the app already holds the microphone permission, so the page gets
                  // audio at once; otherwise the request is parked and the user is asked.
                  if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                     request.grant(new String[]{"android.webkit.resource.AUDIO_CAPTURE"});
                  } else {
                     // Only one request can wait for the prompt's answer, so an older request
                     // still waiting is denied rather than left unanswered.
                     PermissionRequest pending = activity.pendingPermissionRequest;
                     if (pending != null) {
                        pending.deny();
                     }

                     activity.pendingPermissionRequest = request;
                     activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, MainActivity.REQ_WEB_AUDIO);
                  }
               } else {
                  request.deny();
               }
               return;
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // rethrows checked exceptions (JSON errors) without declaring them
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
