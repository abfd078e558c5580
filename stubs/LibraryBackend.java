/*
 * Stand-in for WentRead's backend, https://library.example, which can't be had here: a small
 * working server on the JDK's own HTTP server, keeping everything in memory.
 *   GET /api/me             the user that the bearer token belongs to
 *   /api/notes/<name>       PUT keeps the body for that user, GET gives it back, DELETE removes it
 * Every answer to a call with a token it knows carries a new token in X-Went-Token, and the old
 * token stops working; a call without a token it knows gets 401.
 * Run alone: java stubs/LibraryBackend.java PORT, then point the app at it with
 * -Dwentread.origin=http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LibraryBackend {
   private final HttpServer server;
   private final SecureRandom random = new SecureRandom();
   /** token -> user name */
   private final Map<String, String> tokens = new ConcurrentHashMap<>();
   /** user name -> note name -> body */
   private final Map<String, Map<String, String>> notes = new ConcurrentHashMap<>();
   /** "METHOD path" of every request, in order */
   public final List<String> requests = new CopyOnWriteArrayList<>();

   private LibraryBackend(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::handle);
   }

   /** Starts on [port], 0 for a free one. */
   public static LibraryBackend start(int port) throws IOException {
      LibraryBackend backend = new LibraryBackend(port);
      backend.server.start();
      return backend;
   }

   public static void main(String[] args) throws IOException {
      LibraryBackend backend = start(Integer.parseInt(args[0]));
      System.out.println("backend stand-in on " + backend.origin());
   }

   public String origin() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   /** A new session token for [user]. */
   public String issueToken(String user) {
      String token = randomText(32);
      tokens.put(token, user);
      return token;
   }

   private String randomText(int bytes) {
      byte[] b = new byte[bytes];
      random.nextBytes(b);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
   }

   private void handle(HttpExchange x) throws IOException {
      String method = x.getRequestMethod();
      String path = x.getRequestURI().getPath();
      requests.add(method + " " + path);
      byte[] body = x.getRequestBody().readAllBytes();
      try {
         if (path.startsWith("/api/")) api(x, method, path, new String(body, StandardCharsets.UTF_8));
         else send(x, 404, "");
      } catch (RuntimeException e) {
         send(x, 500, "");
      }
   }

   private void api(HttpExchange x, String method, String path, String body) throws IOException {
      String auth = x.getRequestHeaders().getFirst("Authorization");
      String user = auth != null && auth.startsWith("Bearer ") ? tokens.remove(auth.substring(7)) : null;
      if (user == null) {
         send(x, 401, "{\"error\":\"token\"}");
         return;
      }
      x.getResponseHeaders().set("X-Went-Token", issueToken(user));
      if (path.equals("/api/me") && method.equals("GET")) {
         send(x, 200, userJson(user));
      } else if (path.startsWith("/api/notes/") && path.length() > 11) {
         Map<String, String> own = notes.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
         String name = path.substring(11);
         if (method.equals("PUT")) {
            own.put(name, body);
            send(x, 204, "");
         } else if (method.equals("DELETE")) {
            send(x, own.remove(name) != null ? 204 : 404, "");
         } else if (method.equals("GET") && own.containsKey(name)) {
            send(x, 200, own.get(name));
         } else {
            send(x, method.equals("GET") ? 404 : 405, "");
         }
      } else {
         send(x, 404, "");
      }
   }

   static String userJson(String user) {
      return "{\"name\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
   }

   private static void send(HttpExchange x, int status, String text) throws IOException {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > 0) x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = x.getResponseBody()) {
         out.write(bytes);
      }
   }
}
