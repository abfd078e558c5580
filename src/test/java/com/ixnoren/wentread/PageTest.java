/*
 * Plays the WebView's side of the chrome client MainActivity installs: permission requests, file
 * choosers, console messages, and the bridge's keepAwake. PageAsks and Picked implement what the
 * WebView would pass and record the answer, and ask and choose hand them to the client. The tests
 * check that only the local page asking for audio alone reaches the system prompt, and that a
 * newer request or chooser settles the older one. Other hosts, mixed resources or a missing picker
 * app get an immediate deny or null.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
   static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

   /** A page's getUserMedia request as the WebView hands it over, keeping the answer. */
   static final class PageAsks extends PermissionRequest {
      final Uri origin;
      final String[] resources;
      /**
       * Null until the client answers; then "deny", or "grant " followed by the granted resources
       * joined with commas.
       */
      String answer;

      PageAsks(String origin, String... resources) {
         this.origin = Uri.parse(origin);
         this.resources = resources;
      }

      @Override public Uri getOrigin() { return origin; }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] granted) { answer = "grant " + String.join(",", granted); }
      @Override public void deny() { answer = "deny"; }
   }

   /** The page's side of a file input, keeping what comes back. */
   static final class Picked implements ValueCallback<Uri[]> {
      /**
       * One entry per onReceiveValue call, so a test can tell a null answer from no answer at all.
       */
      final List<Uri[]> values = new ArrayList<>();

      @Override public void onReceiveValue(Uri[] value) { values.add(value); }
   }

   PageAsks ask(Phone phone, String origin, String... resources) {
      PageAsks request = new PageAsks(origin, resources);
      phone.web().getWebChromeClient().onPermissionRequest(request);
      return request;
   }

   Picked choose(Phone phone) {
      Picked picked = new Picked();
      // Params is null, so the image chooser checked below is built by the client itself and not
      // taken from params.
      phone.web().getWebChromeClient().onShowFileChooser(phone.activity.webView, picked, null);
      return picked;
   }

   @Test
   public void pageMicrophoneIsGrantedToTheLocalPageAskingForAudioAlone() {
      Phone phone = new Phone().open(MainActivity.LOADING_URL);
      // Another origin, or audio together with video, is denied at once.
      assertEquals("deny", ask(phone, "https://elsewhere.example/", AUDIO).answer);
      assertEquals("deny", ask(phone, "https://read.local/", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);

      PageAsks older = ask(phone, "https://read.local/", AUDIO);
      // A local audio-only request stays unanswered while the runtime prompt, sent with request
      // code 8, is open.
      assertNull(older.answer);
      assertEquals(8, shadowOf(phone.activity).getLastRequestedPermission().requestCode);
      phone.answerPermission(false);
      assertEquals("deny", older.answer);

      PageAsks waiting = ask(phone, "https://read.local/", AUDIO);
      // A second request while one waits denies the first.
      ask(phone, "https://read.local/", AUDIO);
      assertEquals("deny", waiting.answer);
      // Answers the prompt raised by the second request so the next round starts clean.
      phone.answerPermission(false);

      PageAsks granted = ask(phone, "https://read.local/", AUDIO);
      phone.answerPermission(true);
      assertEquals("grant " + AUDIO, granted.answer);
      // Once the permission is held, a new request is granted at once.
      assertEquals("grant " + AUDIO, ask(phone, "https://read.local/", AUDIO).answer);
   }

   @Test
   public void imagePickerAnswersTheLocalPageOnly() {
      Phone phone = new Phone().open(MainActivity.LOADING_URL);
      Picked cancelled = choose(phone);
      ShadowActivity.IntentForResult chooser = shadowOf(phone.activity).getNextStartedActivityForResult();
      // The chooser uses request code 9 and wraps a GET_CONTENT intent asking for any image type.
      assertEquals(9, chooser.requestCode);
      assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
      Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
      assertEquals("image/*", content.getType());
      // A cancelled result delivers exactly one null to the callback.
      shadowOf(phone.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
      assertEquals(1, cancelled.values.size());
      assertNull(cancelled.values.get(0));

      Picked earlier = choose(phone);
      Picked later = choose(phone);
      // Opening a second chooser first answers the earlier callback with null.
      assertEquals(1, earlier.values.size());
      assertNull(earlier.values.get(0));
      Uri image = Uri.parse("content://media/external/images/media/5");
      // The first started intent belongs to the earlier chooser; skipping it sends the result to
      // the later one.
      shadowOf(phone.activity).getNextStartedActivityForResult();
      chooser = shadowOf(phone.activity).getNextStartedActivityForResult();
      shadowOf(phone.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
      assertArrayEquals(new Uri[]{image}, later.values.get(0));

      // With activity checks on and no app to resolve the chooser, the callback gets null straight
      // away.
      shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
      Picked noApp = choose(phone);
      assertNull(noApp.values.get(0));
      phone.open("https://elsewhere.example/");
      Picked elsewhere = choose(phone);
      assertNull(elsewhere.values.get(0));
      // From another host the callback gets null and no chooser intent is left started.
      assertNull(shadowOf(phone.activity).getNextStartedActivityForResult());
   }

   @Test
   public void consoleLinesGoToTheDebugLog() {
      Phone phone = new Phone();
      ShadowLog.clear();
      // The client returns true to claim the message and logs it at debug level under WentRead as
      // level, text and source:line.
      assertTrue(phone.web().getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("Глава 2 загружена", "https://read.local/app.js", 41, ConsoleMessage.MessageLevel.WARNING)));
      ShadowLog.LogItem item = ShadowLog.getLogsForTag("WentRead").get(0);
      assertEquals(Log.DEBUG, item.type);
      assertEquals("WARNING Глава 2 загружена (https://read.local/app.js:41)", item.msg);
   }

   @Test
   public void keepAwakeSetsAndClearsTheScreenFlag() {
      Phone phone = new Phone();
      int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      phone.bridge().keepAwake(true);
      // Masking with the flag keeps the window's other flags out of the comparison.
      assertEquals(flag, phone.activity.getWindow().getAttributes().flags & flag);
      phone.bridge().keepAwake(false);
      assertEquals(0, phone.activity.getWindow().getAttributes().flags & flag);
   }
}
