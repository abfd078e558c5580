/*
 * Carries a speech request's id and language from JsBridge.listen to the UI thread, where
 * startSpeech begins recognition. The id reaches startSpeech unchanged.
 */
package app;

import com.ixnoren.wentread.MainActivity;

public final class ListenStart implements Runnable {
   public final MainActivity activity;
   public final int requestId;
   public final String lang;

   public ListenStart(int requestId, MainActivity activity, String lang) {
      this.activity = activity;
      this.requestId = requestId;
      this.lang = lang;
   }

   @Override
   public final void run() {
      this.activity.startSpeech(this.requestId, this.lang);
   }
}
