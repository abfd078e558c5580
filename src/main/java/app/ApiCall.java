/*
 * Performs one API call for the page on the executor thread and returns the outcome to the page's
 * api hook as request id, status and body. A 401 clears the stored token and user before the
 * reply, so later account() calls return an empty string.
 */
package app;

import com.ixnoren.wentread.MainActivity;

import org.json.JSONObject;

public final class ApiCall implements Runnable {
   public final MainActivity activity;
   public final String method;
   public final String path;
   public final String body;
   public final int requestId;

   public ApiCall(MainActivity activity, String method, String path, String body, int requestId) {
      this.activity = activity;
      this.method = method;
      this.path = path;
      this.body = body;
      this.requestId = requestId;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      HttpResult response = activity.apiRequest(this.method, this.path, this.body, true);
      int status = response.status;
      if (status == 401) {
         activity.prefs().edit().remove("token").remove("user").apply();
      }

      // quote turns the body into a JavaScript string literal with quotes and escapes, so embedded
      // quotes or newlines don't break the generated call.
      String body = JSONObject.quote(response.body);
      activity.evaluate("window.__went&&window.__went.api&&window.__went.api(" + this.requestId + "," + status + "," + body + ")");
   }
}
