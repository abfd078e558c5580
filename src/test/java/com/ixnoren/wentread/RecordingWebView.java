/*
 * Test helper: Robolectric's WebView shadow, keeping every script the app evaluates in the page
 * instead of the last one only.
 */
package com.ixnoren.wentread;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
   public static final List<String> scripts = new CopyOnWriteArrayList<>();

   @Implementation
   @Override
   protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
   }
}
