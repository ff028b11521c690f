/*
 * Stand-in for the app's backend server: ApiService's paths, in memory. Check codes are printed in place of
 * SMS; the matlab and JNA algorithms are not rebuilt. Alone: java backend.BackendStub PORT [VERSION [APK]]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every request through one synchronized handler on a localhost HttpServer and picks a
 * reply by path: a Gson-encoded map or object, a plain-text string, raw APK bytes, or a 404 with
 * no body when the reply is null. All state is in memory. A login maps a random UUID token to an
 * account string, and the token header then selects that account's member list. Every request
 * increments one counter, whose value names stored readings and new members. A password is set
 * only once the matching check code has been removed from checkCodes.
 */
public class BackendStub {
    private static final Gson GSON = new Gson();
    public final Map<String, String> checkCodes = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, List<JsonObject>> members = new HashMap<>();
    private final Map<String, JsonObject> records = new HashMap<>();
    private final List<String> usedWechatCodes = new ArrayList<>();
    private final List<String> suggestions = new ArrayList<>();
    private long lastId;
    private final String version;
    private final byte[] apk;
    private final HttpServer server;

    public BackendStub(int port, String version, byte[] apk) throws IOException {
        this.version = version;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : null);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        JsonObject json = body.startsWith("{") ? GSON.fromJson(body, JsonObject.class) : null;
        String path = exchange.getRequestURI().getPath();
        String account = accounts.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
        List<JsonObject> own = account == null ? null : members.computeIfAbsent(account, a -> new ArrayList<>());
        String id = String.valueOf(++lastId);
        Object answer = switch (path) {
            case "/oauth/wechat" -> wechat(query.get("code"));
            case "/oauth" -> json.has("carrier") ? login("carrier " + json.get("carrier") + json.get("token"))
                    : Map.of("code", 1, "message", "no carrier");
            case "/apk/version" -> version == null ? Map.of("code", 1, "message", "no version")
                    : Map.of("code", 0, "result", Map.of("versionInfo", version));
            case "/apk/DiagnosisSys.apk" -> apk;
            case "/user/checkCode", "/user/alterCheckCode" -> sendCheckCode(query.get("phone"), path.contains("alter"));
            case "/user/register", "/user/alterPassword" -> setPassword(json, path.contains("alter"));
            case "/suggestion" -> Map.of("status", suggestions.add(body) ? 0 : 1);
            case "/bp/upload", "/bp/uploadJNA", "/bp/uploadUnlogin" -> {
                json.addProperty("route", path.endsWith("JNA") ? "JNA" : path.endsWith("Unlogin") ? "unlogin" : "matlab");
                json.addProperty("high", query.get("high"));
                json.addProperty("low", query.get("low"));
                records.put(id, json);
                yield id;
            }
            case "/bp/detail" -> records.get(query.get("bpresultId"));
            case "/member/all" -> own;
            case "/member/insert" -> {
                json.addProperty("userId", lastId);
                yield own == null ? null : Map.of("status", own.add(json) ? 0 : 1, "t", own);
            }
            case "/member/edit" -> own == null ? null
                    : Map.of("status", own.removeIf(m -> m.get("userId").equals(json.get("userId"))) && own.add(json) ? 0 : 1);
            case "/member/delete" -> own == null ? null
                    : Map.of("status", own.removeIf(m -> m.get("userId").getAsString().equals(query.get("userId"))) ? 0 : 1);
            default -> null;
        };
        byte[] bytes = answer == null ? new byte[0] : answer instanceof byte[] ? (byte[]) answer
                : (answer instanceof String ? (String) answer : GSON.toJson(answer)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object wechat(String code) {
        if (code.isEmpty() || usedWechatCodes.contains(code)) {
            return Map.of("code", 1, "message", "invalid or used WeChat code");
        }
        usedWechatCodes.add(code);
        return login("wechat " + code);
    }

    private Object login(String account) {
        String token = UUID.randomUUID().toString();
        accounts.put(token, account);
        return Map.of("code", 0, "result", token);
    }

    private String sendCheckCode(String phone, boolean alter) {
        if (alter && !passwords.containsKey(phone)) {
            return "phone not registered";
        }
        checkCodes.put(phone, String.format("%06d", new SecureRandom().nextInt(1000000)));
        System.out.println("SMS to " + phone + ": check code " + checkCodes.get(phone));
        return "sent";
    }

    private String setPassword(JsonObject info, boolean alter) {
        String phone = info.get("phone").getAsString();
        if (alter != passwords.containsKey(phone)) {
            return alter ? "phone not registered" : "phone already registered";
        } else if (!checkCodes.remove(phone, info.get("checkCode").getAsString())) {
            return "wrong check code";
        }
        passwords.put(phone, info.get("password").getAsString());
        return "success";
    }
}
