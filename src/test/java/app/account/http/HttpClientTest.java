/*
 * Checks how HttpClient turns a server answer into a result string or an ApiException. A JDK
 * HttpServer on a loopback port serves one fixed answer per path, set up once for the class.
 * expectFailure sends each failing path once as a GET and once as a POST, and requires the same
 * code and message both times. The cases cover a body code taking precedence over status, a
 * fallback to the HTTP status for a body that is not JSON, and a 302 read either as code and state
 * or as an error.
 */
package app.account.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.account.error.ApiException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpClient's answer handling, for GET and POST alike, against fixed answers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built after start from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/both", 400, null, "{\"code\":40012,\"status\":500,\"message\":\"by code\"}");
        answer("/status", 403, null, "{\"status\":40013,\"message\":\"by status\"}");
        answer("/expired", 401, null, "{\"code\":40055,\"message\":\"old\"}");
        answer("/plain", 500, null, "oops");
        answer("/code", 302, "https://cb/x?code=c1&state=s1", "");
        answer("/error", 302, "https://cb/x?error=denied&errorCode=40056&error_description=no", "");
        answer("/other-error", 302, "https://cb/x?error=denied&errorCode=50001&error_description=no", "");
        answer("/no-answer", 302, "https://cb/x", "");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void answer(String path, int status, String location, String body) {
        server.createContext(path, exchange -> {
            // The request body is read in full before answering, so a POST's form is consumed on
            // every path.
            exchange.getRequestBody().readAllBytes();
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is how the redirect
            // answers are sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static void expectFailure(String path, int code, String message) throws Exception {
        Map<String, Object> form = new HashMap<>();
        form.put("a", "1");
        // Pass 0 sends a GET with no params, and pass 1 sends a POST with a one-field form to the
        // same path.
        for (int post = 0; post < 2; post++) {
            try {
                if (post == 0) {
                    HttpClient.doGet(HttpClient.getInstance(), base + path, null, null);
                } else {
                    HttpClient.getInstance().doPost(base + path, null, form);
                }
                // fail throws an AssertionError, which the ApiException catch below does not take,
                // so a path that succeeds fails the test.
                fail(path + " gave no failure");
            } catch (ApiException e) {
                assertEquals(path, code, e.code);
                assertEquals(path, message, e.message);
            }
        }
    }

    @Test
    public void errorBodyCodeComesBeforeStatus() throws Exception {
        // "/both" carries code 40012 and status 500, and 40012 wins. "/status" has only status, so
        // 40013 is used. "/expired" shows its body message "old" replaced by "token expired".
        expectFailure("/both", 40012, "by code");
        expectFailure("/status", 40013, "by status");
        expectFailure("/expired", 40055, "token expired");
        // "oops" is not JSON, so the code falls back to the HTTP status 500 and the message to
        // "unknown server error".
        expectFailure("/plain", 500, "unknown server error");
    }

    @Test
    public void redirectGivesCodeOrError() throws Exception {
        // The 302 is not followed: the Location query code=c1&state=s1 comes back as JSON with
        // those two keys.
        JSONObject code = new JSONObject(HttpClient.doGet(HttpClient.getInstance(), base + "/code", null, null));
        assertEquals("c1", code.getString("code"));
        assertEquals("s1", code.getString("state"));
        // A POST with a null form reads the same redirect.
        assertEquals("c1", new JSONObject(HttpClient.getInstance().doPost(base + "/code", null, null)).getString("code"));
        expectFailure("/error", 40056, "no");
        // errorCode 50001 does not start with "400", so 40104 is used, the same rule as
        // PalmAuthWebActivity.onAuthResponse.
        expectFailure("/other-error", 40104, "no");
        // A Location with no query has neither code nor error, so it gives 40104 and the default
        // message.
        expectFailure("/no-answer", 40104, "unknown server error");
    }
}
