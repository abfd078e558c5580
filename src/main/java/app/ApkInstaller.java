/*
 * Runs one of two install steps for a downloaded APK, chosen by mode. Mode 0 calls installApk and
 * turns any exception into an update-state error message for the page. Every other mode calls
 * startInstall with no local catch, so its failures propagate out of run. UpdateDownload posts
 * mode 1 to the UI thread once the file's hash has been checked.
 */
package app;

import com.ixnoren.wentread.MainActivity;

import java.io.File;

import org.json.JSONObject;

public final class ApkInstaller implements Runnable {
   public final int mode;
   public final MainActivity activity;
   public final File file;

   public ApkInstaller(MainActivity activity, File file, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.file = file;
   }

   @Override
   public final void run() {
      try {
         File file = this.file;
         MainActivity activity = this.activity;
         switch (mode) {
            case 0: {
               try {
                  activity.installApk(file);
               } catch (Exception e) {
                  // A failed install is reported as state error with error install; a null
                  // exception message becomes an empty detail, so the detail field is always
                  // present.
                  JSONObject state = new JSONObject().put("state", "error").put("error", "install");
                  String message = e.getMessage();
                  JSONObject detailed = state.put("detail", message == null ? "" : message);
                  activity.pushUpdateState(detailed);
               }
               return;
            }
            default: {
               activity.startInstall(file);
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
