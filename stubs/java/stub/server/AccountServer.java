// Stand-in for the account server (a sign-in service that is not rebuilt): a plain server on
// 127.0.0.1 that answers only the paths the SDK calls, keeping the codes and tokens it issues in
// memory. Point the SDK at it with System.setProperty("gslb.https://auth.example", baseUrl()).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AccountServer {

    /** An access token, its refresh token and the user's open id. */
    public static class Grant {
        public final String openId;
        public final String accessToken = token();
        public final String refreshToken = token();

        Grant(String openId) {
            this.openId = openId;
        }

        String toJson() {
            return "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken
                    + "\",\"open_id\":\"" + openId + "\"}";
        }
    }

    public final Map<String, String> openIds = new ConcurrentHashMap<>();
    public final Map<String, Grant> byAccess = new ConcurrentHashMap<>();
    public final Map<String, Grant> byRefresh = new ConcurrentHashMap<>();
    /** Auth codes issued, with the open id of the user each was issued for. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final String configFile;
    public HttpServer server;

    public AccountServer(String configFile) {
        this.configFile = configFile;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Signs a user in, as the account app does, and returns the new pair as the token JSON. */
    public String signIn(String user) {
        return issue(openIds.computeIfAbsent(user, u -> token())).toJson();
    }

    Grant issue(String openId) {
        Grant grant = new Grant(openId);
        byAccess.put(grant.accessToken, grant);
        byRefresh.put(grant.refreshToken, grant);
        return grant;
    }

    void revoke(Grant grant) {
        byAccess.remove(grant.accessToken);
        byRefresh.remove(grant.refreshToken);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Grant grant = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
            if (path.equals("/app/cloud/config")) {
                send(exchange, 200, new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
            } else if (path.equals("/oauth/authorize")) {
                authorize(exchange, query, grant);
            } else if (path.equals("/client/token")) {
                Grant old = byRefresh.get(String.valueOf(query.get("refresh_token")));
                if (old == null || !"refresh_token".equals(query.get("grant_type"))) {
                    send(exchange, 400, "{\"code\":40057,\"message\":\"invalid refresh token\"}");
                    return;
                }
                revoke(old);
                send(exchange, 200, issue(old.openId).toJson());
            } else if (grant == null) {
                send(exchange, 401, "{\"code\":40055,\"message\":\"invalid access token\"}");
            } else if (path.equals("/openapi/user/expire-token")) {
                if (grant.refreshToken.equals(query.get("refresh-token"))) {
                    revoke(grant);
                }
                send(exchange, 200, "{\"code\":0}");
            } else {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, new JSONObject().put("open_id", grant.openId).put("path", path)
                        .put("method", exchange.getRequestMethod()).put("form", new JSONObject(form)).toString());
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"status\":500,\"message\":\"" + e + "\"}");
        }
    }

    void authorize(HttpExchange exchange, Map<String, String> query, Grant grant) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null) {
            send(exchange, 400, "{\"code\":40101,\"message\":\"invalid arguments\"}");
            return;
        }
        String location;
        if (grant == null) {
            location = redirect + "?error=access_denied&errorCode=40056&error_description="
                    + encode("unknown access token");
        } else if ("token".equals(query.get("response_type"))) {
            Grant issued = issue(grant.openId);
            location = redirect + "#access_token=" + issued.accessToken + "&refresh_token=" + issued.refreshToken
                    + "&open_id=" + issued.openId + "&state=" + encode(query.get("state"));
        } else {
            String code = token();
            codes.put(code, grant.openId);
            location = redirect + "?code=" + code + "&state=" + encode(query.get("state"));
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String token() {
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 24; i++) {
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        return sb.toString();
    }
}
