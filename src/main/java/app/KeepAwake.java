/*
 * Sets or clears the window's keep-screen-on flag on the UI thread, as asked by
 * JsBridge.keepAwake, so the display stays lit only while the page requests it.
 */
package app;

import android.view.WindowManager;

import com.ixnoren.wentread.MainActivity;

public final class KeepAwake implements Runnable {
   public final boolean keepOn;
   public final MainActivity activity;

   public KeepAwake(boolean keepOn, MainActivity activity) {
      this.keepOn = keepOn;
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      if (this.keepOn) {
         activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }
}
