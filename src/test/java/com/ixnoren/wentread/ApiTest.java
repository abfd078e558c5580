/*
 * Drives the bridge's api call from the page to the backend and checks the reply script the page
 * gets back. The stored token is sent and swapped for a fresh one, and a 401 clears the sign-in. A
 * path outside /api or a PATCH gets 400 with no request made, a stopped backend gives status 0,
 * and a page on another host gets no reply. Each call uses its own id so Phone.script can pick
 * that call's reply out of every recorded script.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends WithBackend {
   /**
    * Stores a token and a user JSON as a finished sign-in leaves them; commit writes at once, so
    * the bridge reads them on its next call.
    */
   void signedIn(String token) {
      phone.activity.prefs().edit().putString("token", token).putString("user", "{\"name\":\"anna\"}").commit();
   }

   @Test
   public void storedTokenReachesTheBackendAndIsRefreshed() {
      String old = backend.issueToken("anna");
      signedIn(old);
      bridge.api(1, "GET", "/api/me", "");
      assertEquals("window.__went&&window.__went.api&&window.__went.api(1,200,\"{\\\"name\\\":\\\"anna\\\"}\")",
            Phone.script("api(1,"));
      // The backend hands back a new token with each answer, so after a successful call the stored
      // one must differ from the one sent.
      String fresh = phone.activity.prefs().getString("token", null);
      assertNotEquals(old, fresh);

      bridge.api(2, "PUT", "/api/notes/ch1", "{\"text\":\"Глава 1\"}");
      assertTrue(Phone.script("api(2,").contains(",204,"));
      bridge.api(3, "GET", "/api/notes/ch1", "");
      assertTrue(Phone.script("api(3,").contains("api(3,200,\"{\\\"text\\\":\\\"Глава 1\\\"}\")"));
      assertEquals("{\"name\":\"anna\"}", bridge.account());
   }

   @Test
   public void unknownTokenGives401AndSignsOut() {
      signedIn("not-a-token-the-backend-knows");
      bridge.api(4, "GET", "/api/me", "");
      assertTrue(Phone.script("api(4,").contains("api(4,401,"));
      // The 401 removes both keys, and account then gives the empty string rather than null.
      assertNull(phone.activity.prefs().getString("token", null));
      assertNull(phone.activity.prefs().getString("user", null));
      assertEquals("", bridge.account());
   }

   @Test
   public void otherPathsAndMethodsGive400WithoutNetwork() {
      bridge.api(5, "GET", "/app/x", "");
      bridge.api(6, "PATCH", "/api/me", "");
      assertTrue(Phone.script("api(5,").contains("api(5,400,\"\")"));
      assertTrue(Phone.script("api(6,").contains("api(6,400,\"\")"));
      assertTrue(backend.requests.isEmpty());
   }

   @Test
   public void backendDownGivesStatus0() {
      backend.stop();
      bridge.api(7, "GET", "/api/me", "");
      assertTrue(Phone.script("api(7,").contains("api(7,0,\"\")"));
   }

   @Test
   public void pageOnAnotherHostGetsNothing() throws Exception {
      phone.open("https://portal.example/");
      bridge.api(8, "GET", "/api/me", "");
      // Shutting the executor down and waiting for it lets any background work from api finish, so
      // the check below can't pass just because a reply is still on its way.
      phone.activity.executor.shutdown();
      phone.activity.executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
      assertFalse(Phone.sent("api(8,"));
      assertTrue(backend.requests.isEmpty());
   }
}
