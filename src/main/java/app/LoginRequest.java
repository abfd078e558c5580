/*
 * Exchanges a login code and its PKCE verifier for a session token, then hands the outcome to the
 * page. It posts the pair to the login endpoint through apiRequest and, on a 200, stores the token
 * and the user JSON in preferences. It then parks a result JSON in pendingAuthResult and calls the
 * page's auth hook; JsBridge.takeAuth hands that result out once and clears it.
 */
package app;

import com.ixnoren.wentread.MainActivity;

import org.json.JSONObject;

public final class LoginRequest implements Runnable {
   public final String code;
   public final String verifier;
   public final MainActivity activity;

   public LoginRequest(String code, String verifier, MainActivity activity) {
      this.code = code;
      this.verifier = verifier;
      this.activity = activity;
   }

   @Override
   public final void run() {
      try {
         MainActivity activity = this.activity;
         String payload = new JSONObject().put("code", this.code).put("verifier", this.verifier).put("app", true).toString();
         HttpResult response = activity.apiRequest("POST", "/api/auth/login", payload, false);
         JSONObject result = new JSONObject();
         // With the rule below, a 403 gives error code, while a 502 or a status of 0 gives net.
         int status = response.status;

         try {
            if (status == 200) {
               JSONObject body = new JSONObject(response.body);
               JSONObject user = body.getJSONObject("user");
               activity.prefs().edit().putString("token", body.getString("token")).putString("user", user.toString()).apply();
               result.put("ok", true).put("user", user);
            } else {
               // client errors mean a bad code, anything else a network problem
               result.put("ok", false).put("error", status != 0 && status < 500 ? "code" : "net");
            }
         } catch (Exception e) {
            // A 200 whose body is not JSON, or lacks user or token, lands here and is reported as
            // a bad code. Nothing is saved in that case, because the failing lookup runs before
            // apply.
            result.put("ok", false).put("error", "code");
         }

         // The result must be stored before the script runs, since the page reads it back through
         // takeAuth when its auth hook fires.
         activity.pendingAuthResult = result.toString();
         activity.evaluate("window.__went&&window.__went.auth&&window.__went.auth()");
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // rethrows checked exceptions (JSON errors) without declaring them
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
