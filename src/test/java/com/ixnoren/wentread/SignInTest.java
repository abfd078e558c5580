/*
 * Runs the sign-in round trip against the local backend. login makes the page start a PKCE sign-in
 * that opens in an outside app, browse plays the browser by fetching that link and reading its
 * redirect, and returnTo hands the returning link to the activity as a new intent. result waits
 * until the page is told and then takes the outcome. The tests cover a good sign-in and logout, a
 * wrong state, a refused code, a backend stopped before the exchange, no browser, and a login from
 * another host.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithBackend {
   /** login(lang) from the page; gives the sign-in URL that it opened in an outside app. */
   Uri login(String lang) {
      bridge.login(lang);
      // A condition that already holds still idles the main looper once, running the work login
      // posted.
      Phone.await(() -> true);
      Intent view = shadowOf(phone.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      return view.getData();
   }

   /** The browser's part: the sign-in page at the stand-in, and the link it sends back. */
   String browse(Uri signIn, String user) throws Exception {
      // Reuses the link's own query, so the backend sees the same state and challenge, and adds u
      // to choose the user signed in.
      String url = backend.origin() + signIn.getPath() + "?" + signIn.getEncodedQuery() + "&u=" + user;
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // The redirect is read, not followed, because its Location is the app's own link, which the
      // test delivers itself.
      c.setInstanceFollowRedirects(false);
      assertEquals(302, c.getResponseCode());
      return c.getHeaderField("Location");
   }

   void returnTo(String link) {
      phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
   }

   String result() {
      // Waits for the script telling the page a result is ready; takeAuth then gives it once and
      // the empty string after.
      Phone.script("__went.auth()");
      return bridge.takeAuth();
   }

   @Test
   public void signsInThroughTheReturningLinkAndOut() throws Exception {
      Uri signIn = login("tr");
      assertEquals("accounts.example", signIn.getHost());
      assertEquals("tr", signIn.getQueryParameter("l"));
      String verifier = phone.activity.prefs().getString("pkce_v", null);
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      // The c parameter must be the unpadded base64url SHA-256 of the stored verifier, the PKCE
      // S256 challenge.
      assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash), signIn.getQueryParameter("c"));

      returnTo(browse(signIn, "anna"));
      Phone.script("__went.auth()");
      // On another host takeAuth yields nothing, and the result is still waiting once the local
      // page is back.
      phone.open("https://portal.example/");
      assertEquals("", bridge.takeAuth());
      phone.open(MainActivity.LOADING_URL);
      JSONObject result = new JSONObject(result());
      assertTrue(result.getBoolean("ok"));
      assertEquals("anna", result.getJSONObject("user").getString("name"));
      assertEquals("", bridge.takeAuth());
      assertEquals("{\"name\":\"anna\"}", bridge.account());
      assertTrue(phone.activity.prefs().getString("token", "").length() >= 20);

      bridge.logout();
      assertEquals("", bridge.account());
   }

   @Test
   public void wrongStateIsRefusedWithoutNetwork() throws Exception {
      login("ru");
      // A state other than the one sent is refused before any token request is made.
      returnTo("com.ixnoren.wentread://auth?code=abc&state=other");
      assertEquals("state", new JSONObject(result()).getString("error"));
      assertTrue(backend.requests.isEmpty());
   }

   @Test
   public void refusedCodeAndBackendDown() throws Exception {
      Uri signIn = login("ru");
      returnTo("com.ixnoren.wentread://auth?code=forged&state=" + signIn.getQueryParameter("s"));
      assertEquals("code", new JSONObject(result()).getString("error"));
      assertNull(phone.activity.prefs().getString("token", null));

      // Clearing the recorded scripts stops result() from matching the first attempt's auth
      // script.
      RecordingWebView.scripts.clear();
      signIn = login("ru");
      String link = browse(signIn, "anna");
      // The backend stops after issuing the code, so only the exchange fails, with error net.
      backend.stop();
      returnTo(link);
      assertEquals("net", new JSONObject(result()).getString("error"));
   }

   @Test
   public void noBrowserGivesBrowserError() {
      shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
      bridge.login("ru");
      // With no app to open the link, login reports browser straight away.
      assertEquals("{\"ok\":false,\"error\":\"browser\"}", result());
   }

   @Test
   public void loginFromAnotherHostDoesNothing() {
      phone.open("https://portal.example/");
      bridge.login("ru");
      Phone.await(() -> true);
      assertNull(shadowOf(phone.activity).getNextStartedActivity());
      // No verifier was stored, so no sign-in was started.
      assertNull(phone.activity.prefs().getString("pkce_v", null));
   }
}
