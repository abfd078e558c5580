/*
 * Stand-in for WentRead's backend, https://library.example, and its sign-in service,
 * https://accounts.example, which can't be had here: a small working server on the JDK's own HTTP
 * server, keeping everything in memory.
 *   GET /app-login?c=<challenge>&s=<state>[&u=<user>]   the sign-in page: a one-time code bound to
 *                           the challenge and user, sent back as a redirect to the app's auth link
 *   POST /api/auth/login    {"code","verifier"}: a token and the user when base64url(SHA-256 of
 *                           the verifier) is the code's challenge and the code is unused, else 403
 *   GET /api/me             the user that the bearer token belongs to
 *   /api/notes/<name>       PUT keeps the body for that user, GET gives it back, DELETE removes it
 *   GET /app/<file>         a file from the folder named at the start, with Content-Length; 404
 *                           when absent
 * Every answer to a call with a token it knows carries a new token in X-Went-Token, and the old
 * token stops working; a call without a token it knows gets 401.
 * Run alone: java stubs/LibraryBackend.java PORT [FOLDER], then point the app at it with
 * -Dwentread.origin=http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LibraryBackend {
   private final HttpServer server;
   private final SecureRandom random = new SecureRandom();
   /** token -> user name */
   private final Map<String, String> tokens = new ConcurrentHashMap<>();
   /** user name -> note name -> body */
   private final Map<String, Map<String, String>> notes = new ConcurrentHashMap<>();
   /** sign-in code -> {challenge, user}, until it is used */
   private final Map<String, String[]> codes = new ConcurrentHashMap<>();
   /** "METHOD path" of every request, in order */
   public final List<String> requests = new CopyOnWriteArrayList<>();
   /** the folder that GET /app/<file> serves from, or null */
   private final Path appDir;

   private LibraryBackend(int port, Path appDir) throws IOException {
      this.appDir = appDir == null ? null : appDir.toAbsolutePath().normalize();
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::handle);
   }

   /** Starts on [port], 0 for a free one. */
   public static LibraryBackend start(int port) throws IOException {
      return start(port, null);
   }

   /** Starts on [port], serving GET /app/<file> from [appDir]. */
   public static LibraryBackend start(int port, Path appDir) throws IOException {
      LibraryBackend backend = new LibraryBackend(port, appDir);
      backend.server.start();
      return backend;
   }

   public static void main(String[] args) throws IOException {
      LibraryBackend backend = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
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
         if (path.equals("/app-login") && method.equals("GET")) signInPage(x);
         else if (path.equals("/api/auth/login") && method.equals("POST")) login(x, new String(body, StandardCharsets.UTF_8));
         else if (path.startsWith("/app/") && method.equals("GET")) appFile(x, path.substring(5));
         else if (path.startsWith("/api/")) api(x, method, path, new String(body, StandardCharsets.UTF_8));
         else send(x, 404, "");
      } catch (RuntimeException e) {
         send(x, 500, "");
      }
   }

   private void appFile(HttpExchange x, String name) throws IOException {
      Path file = appDir == null ? null : appDir.resolve(name).normalize();
      if (file == null || !appDir.equals(file.getParent()) || !Files.isRegularFile(file)) {
         send(x, 404, "");
         return;
      }
      x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
      x.sendResponseHeaders(200, Files.size(file));
      try (OutputStream out = x.getResponseBody()) {
         Files.copy(file, out);
      }
   }

   private void signInPage(HttpExchange x) throws IOException {
      Map<String, String> query = new HashMap<>();
      String raw = x.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      String challenge = query.get("c");
      String state = query.get("s");
      if (challenge == null || state == null) {
         send(x, 400, "");
         return;
      }
      String code = randomText(24);
      codes.put(code, new String[]{challenge, query.getOrDefault("u", "reader")});
      x.getResponseHeaders().set("Location", "com.ixnoren.wentread://auth?code=" + code
            + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
      send(x, 302, "");
   }

   private void login(HttpExchange x, String body) throws IOException {
      String code = field(body, "code");
      String verifier = field(body, "verifier");
      String[] bound = code == null ? null : codes.remove(code);
      if (bound == null || verifier == null || !bound[0].equals(challengeOf(verifier))) {
         send(x, 403, "{\"error\":\"code\"}");
         return;
      }
      send(x, 200, "{\"token\":\"" + issueToken(bound[1]) + "\",\"user\":" + userJson(bound[1]) + "}");
   }

   /** base64url, unpadded, of the SHA-256 of the verifier's ASCII bytes */
   static String challengeOf(String verifier) {
      try {
         byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
         return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   /** A string field of a flat JSON object, or null. */
   static String field(String json, String name) {
      Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
      return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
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
