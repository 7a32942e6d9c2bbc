/*
 * Stand-in for the BI server the app talks to: a small HTTP server on this machine that answers the
 * calls the app makes. Users, their account books and each book's reports come from users.json
 * beside this file; tokens, each session's book and push token live in memory.
 * Start: mvn -q test-compile exec:java -Dexec.args=PORT (127.0.0.1, default port 8080).
 */
package biserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BiServer {

  public static class Session {
    public final JsonObject user;
    public volatile String book;
    public volatile String pushToken;

    Session(JsonObject user) {
      this.user = user;
    }
  }

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();

  public final JsonObject data;
  public final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  public BiServer(int port) throws IOException {
    data = GSON.fromJson(new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/users.json")),
        StandardCharsets.UTF_8), JsonObject.class);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    BiServer server = new BiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("BI stand-in on http://127.0.0.1:" + server.getPort());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    if (path.equals("/api/rest/user/login/")) {
      login(exchange, params);
      return;
    }
    if (path.equals("/bi/phone.html")) {
      html(exchange, "移动门户");
      return;
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String token = path.startsWith("/bi/") ? params.get("token")
        : auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
    Session session = token == null ? null : sessions.get(token);
    if (session == null) {
      send(exchange, 401, "登录已失效");
      return;
    }
    JsonObject book = session.book == null ? null : data.getAsJsonObject("books").getAsJsonObject(session.book);
    switch (path) {
      case "/api/rest/user/setDB/":
        for (JsonElement own : session.user.getAsJsonArray("djbooks")) {
          if (own.getAsJsonObject().get("entid").getAsString().equals(params.get("db_name"))) {
            session.book = params.get("db_name");
            send(exchange, 200, "{}");
            return;
          }
        }
        send(exchange, 403, "无权访问该账套");
        return;
      case "/api/rest/user/push_token/":
        session.pushToken = params.get("token");
        send(exchange, 200, "{}");
        return;
      case "/api/rest/user/logout/":
        sessions.remove(token);
        for (Session other : sessions.values()) {
          if (other.pushToken != null && other.pushToken.equals(params.get("token"))) {
            other.pushToken = null;
          }
        }
        send(exchange, 200, "{}");
        return;
      case "/api/rest/system/get_default_report/":
        JsonObject answer = new JsonObject();
        answer.add("default_report_mobile", book == null ? JsonNull.INSTANCE : report(book, book.get("default_report_mobile")));
        answer.addProperty("show_mobile_list", book == null ? 0 : book.get("show_mobile_list").getAsInt());
        send(exchange, 200, GSON.toJson(answer));
        return;
      case "/api/rest/report/my/":
        send(exchange, 200, GSON.toJson(book == null ? new JsonArray() : book.get("reports")));
        return;
      case "/bi/ItemShow":
      case "/bi/SheetShow":
        JsonElement shown = book == null ? JsonNull.INSTANCE : report(book, GSON.toJsonTree(params.get("id")));
        html(exchange, shown.isJsonNull() ? "报表不存在" : shown.getAsJsonObject().get("name").getAsString());
        return;
      default:
        send(exchange, 404, "Not found");
    }
  }

  private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
    for (JsonElement element : data.getAsJsonArray("users")) {
      JsonObject user = element.getAsJsonObject();
      if (user.get("username").getAsString().equals(params.get("username"))
          && user.get("password").getAsString().equals(params.get("password"))) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(user));
        JsonObject shown = new JsonObject();
        shown.add("djbooks", user.get("djbooks"));
        shown.add("profile", user.get("profile"));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("user", shown);
        send(exchange, 200, GSON.toJson(answer));
        return;
      }
    }
    send(exchange, 400, "用户名或密码错误");
  }

  private static JsonElement report(JsonObject book, JsonElement id) {
    if (id.isJsonNull()) {
      return JsonNull.INSTANCE;
    }
    for (JsonElement report : book.getAsJsonArray("reports")) {
      if (report.getAsJsonObject().get("id").equals(id)) {
        return report;
      }
    }
    return JsonNull.INSTANCE;
  }

  private static Map<String, String> parse(String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static void html(HttpExchange exchange, String title) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    send(exchange, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
        + "</title></head><body><h1>" + title + "</h1></body></html>");
  }

  private static void send(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
