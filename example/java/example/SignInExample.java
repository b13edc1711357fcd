/*
 * Drives the SDK end to end under Robolectric against a local account server. It starts the
 * server, sets the auth host property to the server's address and signs a user in there to get a
 * token pair. It then makes three SDK calls in turn: authorize for an auth code, an open API call
 * with a form, and a token refresh. Each call's listener adds one line to a shared queue. show
 * prints the next line before the following call starts, so the printed lines keep call order.
 */
package example;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AccountServer;

/**
 * The SDK used as an app uses it, with Robolectric as the Android host and the account server's
 * stand-in from stubs/ on 127.0.0.1. Run by `mvn -B -q test -Pexample`; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    /**
     * Listeners add to this queue and show reads from it on the test thread; a blocking queue lets
     * show wait for an answer that may arrive on another thread.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    <T> PalmID.IPalmApiListener<T> print(String what) {
        return new PalmID.IPalmApiListener<T>() {
            // A PalmTokenInfo result is printed as its JSON, and any other result through string
            // concatenation.
            public void onSuccess(T data) { heard.add(what + ": " + (data instanceof PalmTokenInfo ? ((PalmTokenInfo) data).toJson() : data)); }
            public void onFailure(int code, String message) { heard.add(what + " failed: " + code + " " + message); }
        };
    }

    void show() throws InterruptedException {
        // poll gives null after 30 seconds, so a call that never answers prints "null" instead of
        // blocking the run.
        System.out.println(heard.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        AccountServer server = new AccountServer("stubs/cloud_config.json");
        // Maps the auth host key to the address that start() returns, and is set before the SDK
        // instance is created below.
        System.setProperty("gslb.https://auth.example", server.start());
        // signIn's JSON answer is parsed into a token pair: access_token feeds authorize and
        // callOpenApi, and refresh_token feeds refreshToken.
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("ann"));

        PalmAuthParam param = new PalmAuthParam.Builder().setAppid("demo-app").build();
        PalmID palmId = PalmID.createInstance(RuntimeEnvironment.getApplication(), param);

        palmId.authorize(param, user.access_token, new PalmID.IPalmAuthListener() {
            public void onSuccess(PalmAuthResult result) { heard.add("auth code: " + result.getAuthCode()); }
            public void onCancel() { heard.add("sign-in cancelled"); }
            public void onFailure(int code, String message) { heard.add("sign-in failed: " + code + " " + message); }
        });
        show();

        Map<String, Object> form = new HashMap<>();
        form.put("nickname", "Ann");
        // A non-null form makes this a POST; ServerJobsTest shows a null form giving a GET for the
        // same kind of call.
        palmId.callOpenApi("/openapi/user/update", user.access_token, form, print("open API"));
        show();

        // Refreshes with the token from the first sign-in, which has not been used before in this
        // run.
        palmId.refreshToken(user.refresh_token, print("new tokens"));
        show();
    }
}
