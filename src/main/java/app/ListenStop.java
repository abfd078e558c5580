/*
 * Stops the activity's current speech recognizer on the UI thread if one exists. With no
 * recognizer it does nothing, so early or repeated stop calls have no effect.
 */
package app;

import android.speech.SpeechRecognizer;

import com.ixnoren.wentread.MainActivity;

public final class ListenStop implements Runnable {
   public final MainActivity activity;

   public ListenStop(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      SpeechRecognizer recognizer = activity.speechRecognizer;
      if (recognizer != null) {
         recognizer.stopListening();
      }
   }
}
