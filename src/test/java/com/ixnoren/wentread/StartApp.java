/*
 * The start: not a test, and left out of the default test run by its name. It starts the backend
 * stand-in on a free local port and points wentread.origin at it; Robolectric then creates, starts
 * and resumes MainActivity as Android does; the WebView's part is played for the first page
 * only, and what came back is printed. Run with: mvn -q test -Dtest=StartApp
 */
package com.ixnoren.wentread;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LibraryBackend;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
   @Test
   public void start() throws Exception {
      LibraryBackend backend = LibraryBackend.start(0);
      System.setProperty("wentread.origin", backend.origin());
      System.out.println("backend: " + backend.origin());
      Phone phone = new Phone();
      String url = phone.web().getLastLoadedUrl();
      phone.open(url);
      WebResourceResponse page = phone.client().shouldInterceptRequest(phone.activity.webView, Phone.request(url));
      byte[] head = new byte[120];
      int n = page.getData().read(head);
      System.out.println("loaded:  " + url);
      int status = page.getStatusCode();
      System.out.println("status:  " + (status == 0 ? "200 (none set: the WebView's default)" : String.valueOf(status)) + ", " + page.getMimeType() + "; " + page.getEncoding());
      System.out.println("page:    " + new String(head, 0, Math.max(n, 0), StandardCharsets.UTF_8).replace('\n', ' ') + "...");
      System.out.println("version: " + phone.bridge().version());
      backend.stop();
   }
}
