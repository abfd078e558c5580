/*
 * Confines the WebView to the bundled app served under the local host. Every page start records
 * the host in pageHost, which the bridge and the chrome client check before privileged
 * actions. Links to other hosts are handed to outside apps. Requests to the local host are
 * answered from the APK's assets with a MIME type from MainActivity.mimeTypes and a no-cache
 * header, or with a 404 when the asset is missing.
 */
package app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnoren.wentread.MainActivity;

import runtime.Preconditions;

import io.EmptyHeaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import kotlin.text.Charsets;

public final class WebClient extends WebViewClient {
   public final MainActivity activity;

   public WebClient(MainActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Set at each page start, so the host checks follow whichever page was last loaded; a null
      // URL stores null, which never matches the local host.
      this.activity.pageHost = url != null ? Uri.parse(url).getHost() : null;
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      if (Preconditions.areEqual(request.getUrl().getHost(), "read.local")) {
         // false lets the WebView load local pages itself.
         return false;
      }

      try {
         this.activity.startActivity(new Intent("android.intent.action.VIEW", request.getUrl()));
      } catch (Exception e) {
         // no app can open the link; it is dropped
      }

      // true keeps every other URL out of the WebView, whether or not an outside app opened it.
      return true;
   }

   @Override
   public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri url = request.getUrl();
      if (!Preconditions.areEqual(url.getHost(), "read.local")) {
         // null lets the WebView fetch non-local resources normally.
         return null;
      }

      String path = url.getPath();
      if (path == null) {
         path = "";
      }

      // strip leading slashes
      int length = path.length();
      int index = 0;
      CharSequence rest;
      while (true) {
         if (index >= length) {
            rest = "";
            break;
         }

         if (path.charAt(index) != '/') {
            rest = path.subSequence(index, path.length());
            break;
         }

         ++index;
      }

      // For example, / gives an empty name and so index.html, /library has no dot and is served
      // index.html, and /js/app.js is served the asset js/app.js.
      String name = rest.toString();
      String asset = "index.html";
      if (name.length() == 0) {
         name = "index.html";
      }

      // paths without an extension are app routes and get the index page
      if (name.indexOf('.') >= 0) {
         asset = name;
      }

      WebResourceResponse response;
      try {
         String extension = "";
         // The extension is whatever follows the last dot, so js/app.js gives js; extensions
         // missing from the map are served as a generic binary type.
         int dot = asset.lastIndexOf('.', asset.length() - 1);
         if (dot != -1) {
            extension = asset.substring(dot + 1, asset.length());
         }

         String mime = MainActivity.mimeTypes.get(extension);
         if (mime == null) {
            mime = "application/octet-stream";
         }

         // Only text types and JSON get a charset; image/png, for example, is sent with none.
         String encoding = mime.startsWith("text") || mime.endsWith("json") ? "utf-8" : null;
         InputStream stream = this.activity.getAssets().open(asset);
         response = new WebResourceResponse(mime, encoding, stream);
         Map headers = Collections.singletonMap("Cache-Control", "no-cache");
         response.setResponseHeaders(headers);
      } catch (IOException e) {
         // A missing asset becomes a 404 with a short plain-text body rather than an error.
         byte[] bytes = "\u043d\u0435\u0442 \u0444\u0430\u0439\u043b\u0430".getBytes(Charsets.UTF_8);
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
         response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", EmptyHeaders.INSTANCE, stream);
      }

      return response;
   }
}
