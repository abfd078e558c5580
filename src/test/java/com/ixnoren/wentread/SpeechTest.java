/*
 * Drives speech recognition through the bridge using Robolectric's recognizer shadows,
 * RecordingRecognizer among them counting stopListening. listen starts a request and returns the
 * newest recognizer's shadow, and texts builds a results bundle. The tests fire recognizer
 * callbacks and read the scripts sent to the page. They cover the microphone prompt, the
 * recognizer intent, ready, level, partial and final results, error messages and codes, stopping,
 * and how a newer request or a pause settles the pending one.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import app.JsBridge;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
   static final String MIC = "android.permission.RECORD_AUDIO";

   Phone phone() {
      Phone phone = new Phone().open(MainActivity.LOADING_URL);
      // Granting the microphone up front lets listen start the recognizer without a prompt.
      shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MIC);
      return phone;
   }

   static RecordingRecognizer listen(JsBridge bridge, int id, String lang) {
      bridge.listen(id, lang);
      Phone.await(() -> true);
      // The cast relies on RecordingRecognizer being the recognizer proxy's shadow, which its
      // annotation sets from SDK 35.
      return (RecordingRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
   }

   static Bundle texts(String... texts) {
      Bundle bundle = new Bundle();
      bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
      return bundle;
   }

   @Test
   public void asksForTheMicrophoneThenListensOrFails() {
      Phone phone = new Phone().open(MainActivity.LOADING_URL);
      JsBridge bridge = phone.bridge();
      bridge.listen(1, "ru-RU");
      Phone.await(() -> true);
      ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
      // Without the permission, listen asks with request code 7; a denial answers the page with
      // error code 9.
      assertEquals(7, asked.requestCode);
      assertEquals(MIC, asked.requestedPermissions[0]);
      phone.answerPermission(false);
      assertEquals("window.__went&&window.__went.speech&&window.__went.speech(1,\"{\\\"ok\\\":false,\\\"error\\\":\\\"Нет доступа к микрофону\\\",\\\"code\\\":9}\")",
            Phone.script("speech(1,"));

      bridge.listen(2, "ru-RU");
      Phone.await(() -> true);
      phone.answerPermission(true);
      // After the grant, the waiting request starts and its id is kept as the live one.
      assertEquals(2, (int) phone.activity.speechRequestId);
      assertEquals("ru-RU", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
            .getStringExtra("android.speech.extra.LANGUAGE"));
   }

   @Test
   public void sendsReadyLevelPartialAndResults() throws Exception {
      Phone phone = phone();
      RecordingRecognizer recognizer = listen(phone.bridge(), 3, "tr-TR");
      Intent intent = recognizer.getLastRecognizerIntent();
      assertEquals("android.speech.action.RECOGNIZE_SPEECH", intent.getAction());
      assertEquals("tr-TR", intent.getStringExtra("android.speech.extra.LANGUAGE"));
      // The language goes into both the language and preference extras, and partial results are
      // asked for.
      assertEquals("tr-TR", intent.getStringExtra("android.speech.extra.LANGUAGE_PREFERENCE"));
      assertEquals(3, intent.getIntExtra("android.speech.extra.MAX_RESULTS", 0));
      assertTrue(intent.getBooleanExtra("android.speech.extra.PARTIAL_RESULTS", false));

      recognizer.triggerOnReadyForSpeech(new Bundle());
      assertTrue(Phone.sent("__went.ready(3)"));
      recognizer.triggerOnRmsChanged(4.5f);
      recognizer.triggerOnRmsChanged(6f);
      assertTrue(Phone.sent("level(3,4.5)"));
      // A level right after the previous one is dropped; after a 100 ms pause the next one passes,
      // and -2 is sent as 0.0.
      assertFalse(Phone.sent("level(3,6.0)"));
      Thread.sleep(100);
      recognizer.triggerOnRmsChanged(-2f);
      assertTrue(Phone.sent("level(3,0.0)"));
      recognizer.triggerOnPartialResults(texts("merhaba", "merhabalar"));
      // Only the first partial text reaches the page.
      assertTrue(Phone.sent("partial(3,\"merhaba\")"));

      Bundle done = texts("merhaba dünya");
      done.putFloatArray("confidence_scores", new float[]{0.5f});
      recognizer.triggerOnResults(done);
      // The confidence_scores array is sent as conf beside the texts.
      assertTrue(Phone.sent("speech(3,\"{\\\"ok\\\":true,\\\"texts\\\":[\\\"merhaba dünya\\\"],\\\"conf\\\":[0.5]}\")"));
      // Final results clear the live request id.
      assertNull(phone.activity.speechRequestId);
      // settled: ready and partial for it no longer reach the page
      RecordingWebView.scripts.clear();
      recognizer.triggerOnReadyForSpeech(new Bundle());
      recognizer.triggerOnPartialResults(texts("late"));
      assertFalse(Phone.sent("__went"));
   }

   @Test
   public void errorsGiveTheirMessageAndCode() {
      Phone phone = phone();
      listen(phone.bridge(), 4, "ru-RU").triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
      // ERROR_NO_MATCH gets its own message with code 7; an unknown code such as 42 gets a generic
      // message carrying the number.
      assertTrue(Phone.sent("speech(4,\"{\\\"ok\\\":false,\\\"error\\\":\\\"Не расслышал\\\",\\\"code\\\":7}\")"));
      listen(phone.bridge(), 5, "ru-RU").triggerOnError(42);
      assertTrue(Phone.sent("speech(5,\"{\\\"ok\\\":false,\\\"error\\\":\\\"Ошибка распознавания (42)\\\",\\\"code\\\":42}\")"));
   }

   @Test
   public void stopListeningStopsTheLiveRecognizerOnly() {
      Phone phone = phone();
      // With no recognizer yet this call stops nothing, so only the later call counts, leaving
      // stops at 1.
      phone.bridge().stopListening();
      Phone.await(() -> true);
      RecordingRecognizer recognizer = listen(phone.bridge(), 6, "ru-RU");
      phone.bridge().stopListening();
      Phone.await(() -> true);
      assertEquals(1, recognizer.stops);
   }

   @Test
   public void pauseAndNewerRequestSettleThePendingOne() {
      Phone phone = phone();
      RecordingRecognizer first = listen(phone.bridge(), 7, "ru-RU");
      RecordingRecognizer second = listen(phone.bridge(), 8, "ru-RU");
      // A newer listen destroys the first recognizer and answers request 7 with a stopped error.
      assertNotSame(first, second);
      assertTrue(first.isDestroyed());
      assertTrue(Phone.sent("speech(7,\"{\\\"ok\\\":false,\\\"error\\\":\\\"Остановлено\\\"}\")"));
      assertSame(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), phone.activity.speechRecognizer);
      assertEquals(8, (int) phone.activity.speechRequestId);

      // Pausing the activity settles request 8 with its own error and clears the id.
      phone.controller.pause();
      assertTrue(Phone.sent("speech(8,\"{\\\"ok\\\":false,\\\"error\\\":\\\"Приложение свёрнуто\\\"}\")"));
      assertNull(phone.activity.speechRequestId);
   }
}
