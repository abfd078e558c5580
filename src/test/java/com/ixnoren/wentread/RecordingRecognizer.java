/*
 * Test helper: Robolectric's shadow of the SDK 35 speech recognizer proxy, also counting stopListening calls.
 */
package com.ixnoren.wentread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;

@Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false, minSdk = 35)
public class RecordingRecognizer extends ShadowSpeechRecognizerProxy {
   public int stops;

   @Implementation
   protected void stopListening() {
      stops++;
   }
}
