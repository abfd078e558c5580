/*
 * Test helper: starts MainActivity as Android does under Robolectric, plays the WebView's part for
 * a page start, and waits for what the app sends back to the page.
 */
package com.ixnoren.wentread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.JsBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Phone {
   final ActivityController<MainActivity> controller;
   final MainActivity activity;

   Phone() {
      RecordingWebView.scripts.clear();
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
   }

   RecordingWebView web() {
      return (RecordingWebView) shadowOf(activity.webView);
   }

   WebViewClient client() {
      return web().getWebViewClient();
   }

   JsBridge bridge() {
      return (JsBridge) web().getJavascriptInterface("WentNative");
   }

   /** The WebView starting [url], as it tells the client that MainActivity installed. */
   Phone open(String url) {
      client().onPageStarted(activity.webView, url, null);
      return this;
   }

   /** The system prompt's answer to the last permission request, delivered as Android does. */
   void answerPermission(boolean grant) {
      String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
      if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
      int[] results = new int[asked.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
      shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
   }

   /** Runs the main looper until [done] holds, for work that comes back from other threads. */
   static void await(BooleanSupplier done) {
      long end = System.currentTimeMillis() + 10_000;
      while (true) {
         shadowOf(Looper.getMainLooper()).idle();
         if (done.getAsBoolean()) return;
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out; scripts: " + RecordingWebView.scripts);
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** The first script sent to the page that contains [part], waiting for it. */
   static String script(String part) {
      String[] found = new String[1];
      await(() -> {
         for (String s : RecordingWebView.scripts) {
            if (s.contains(part)) {
               found[0] = s;
               return true;
            }
         }
         return false;
      });
      return found[0];
   }

   static boolean sent(String part) {
      shadowOf(Looper.getMainLooper()).idle();
      return RecordingWebView.scripts.stream().anyMatch(s -> s.contains(part));
   }

   /** A WebView resource request for [url], as the WebView hands it to its client. */
   static WebResourceRequest request(String url) {
      return new WebResourceRequest() {
         @Override public Uri getUrl() { return Uri.parse(url); }
         @Override public boolean isForMainFrame() { return true; }
         @Override public boolean isRedirect() { return false; }
         @Override public boolean hasGesture() { return true; }
         @Override public String getMethod() { return "GET"; }
         @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
      };
   }
}
