/*
 * Immutable pair of an HTTP status and a response body, as returned by apiRequest.
 */
package app;

public final class HttpResult {
   public final int status;
   public final String body;

   public HttpResult(int status, String body) {
      this.status = status;
      this.body = body;
   }
}
