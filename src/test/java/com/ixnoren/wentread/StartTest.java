/*
 * Checks what MainActivity sets up at start: the local page served from the assets through the
 * client's intercept, links to other hosts handed to an outside app, and back navigation through
 * the WebView history. It also covers history restored after recreation and the facts the bridge
 * reports. Phone plays the WebView's part, calling the client with requests from Phone.request.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognitionService;
import android.webkit.WebResourceResponse;

import app.JsBridge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
   static String text(InputStream in) throws IOException {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }

   @Test
   public void servesTheLocalPageFromTheAssets() throws IOException {
      Phone phone = new Phone();
      // The activity loads the local index page at start.
      assertEquals("https://read.local/index.html", phone.web().getLastLoadedUrl());
      WebResourceResponse page = phone.client().shouldInterceptRequest(phone.activity.webView, Phone.request(MainActivity.LOADING_URL));
      assertEquals("text/html", page.getMimeType());
      assertEquals("utf-8", page.getEncoding());
      // no-cache tells the WebView to check again on every load, not reuse a stored copy.
      assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
      String html = text(page.getData());
      assertTrue(html.contains("WentRead"));

      // The route /library gets the same HTML as the index, while a missing x.js gets a 404 with a
      // plain-text body.
      WebResourceResponse route = phone.client().shouldInterceptRequest(phone.activity.webView, Phone.request("https://read.local/library"));
      assertEquals(html, text(route.getData()));

      WebResourceResponse missing = phone.client().shouldInterceptRequest(phone.activity.webView, Phone.request("https://read.local/x.js"));
      assertEquals(404, missing.getStatusCode());
      assertEquals("нет файла", text(missing.getData()));

      // For another host the client returns null, leaving the WebView to load it from the network.
      assertNull(phone.client().shouldInterceptRequest(phone.activity.webView, Phone.request("https://portal.example/a.js")));
   }

   @Test
   public void otherHostsLeaveForAnOutsideApp() {
      Phone phone = new Phone();
      // false keeps local-host navigation in the WebView; true for another host means the client
      // took it and started a VIEW intent.
      assertFalse(phone.client().shouldOverrideUrlLoading(phone.activity.webView, Phone.request("https://read.local/book")));
      assertNull(shadowOf(phone.activity).getNextStartedActivity());
      assertTrue(phone.client().shouldOverrideUrlLoading(phone.activity.webView, Phone.request("https://portal.example/help")));
      Intent view = shadowOf(phone.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://portal.example/help", view.getDataString());
   }

   @Test
   public void backGoesThroughHistoryThenLeaves() {
      Phone phone = new Phone();
      phone.web().setCanGoBack(true);
      // Back steps through WebView history while it can go back, and finishes the activity once it
      // can't.
      phone.activity.onBackPressed();
      assertEquals(1, phone.web().getGoBackInvocations());
      assertFalse(phone.activity.isFinishing());
      phone.web().setCanGoBack(false);
      phone.activity.onBackPressed();
      assertTrue(phone.activity.isFinishing());
   }

   @Test
   public void recreatedActivityRestoresItsWebView() {
      Phone phone = new Phone();
      phone.web().pushEntryToHistory("https://read.local/index.html");
      phone.web().pushEntryToHistory("https://read.local/library");
      // recreate goes through save and restore, so the new WebView shows the last history entry.
      MainActivity again = phone.controller.recreate().get();
      RecordingWebView web = (RecordingWebView) shadowOf(again.webView);
      // the restored history's page, not LOADING_URL loaded afresh
      assertEquals("https://read.local/library", web.getLastLoadedUrl());
      assertTrue(again.webView.canGoBack());
   }

   @Test
   public void bridgeFacts() {
      Phone phone = new Phone();
      JsBridge bridge = phone.bridge();
      assertEquals(18, bridge.version());
      assertEquals("1.17", bridge.versionName());
      assertEquals("https://portal.example", bridge.site());
      assertTrue(bridge.canRecord());
      // canListen turns true only once a service for RecognitionService's interface is registered.
      assertFalse(bridge.canListen());
      ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
      shadowOf(phone.activity.getPackageManager()).addServiceIfNotPresent(recognizer);
      shadowOf(phone.activity.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
      assertTrue(bridge.canListen());
   }
}
