/*
 * Runs the SDK's server-backed calls against the account server that SdkTestBase starts. Each test
 * creates the SDK, gets a real token pair from server.signIn, and calls authorize, callOpenApi,
 * refreshToken or XNManager.removeAccount. It reads the listener's answers in order through
 * Answer. Results are checked against the server's own tables (codes, byAccess) and against the
 * stored config. The last test takes the network away through the ConnectivityManager shadow and
 * expects each of its calls to fail with 40103.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import app.palm.PalmIdSdk;
import app.store.JsConfigBridge;
import app.store.StoreHolder;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

@SuppressWarnings("unchecked")
/** Jobs 1, 4, 6, 7 and 12, run from the PalmID calls against the account server's stand-in. */
public class ServerJobsTest extends SdkTestBase {

    @Test
    public void initialiseStoresTheCloudConfig() throws Exception {
        // Creating the SDK alone fetches the cloud config and stores it in the "palm_config"
        // preferences. The test waits for palm_update_time before reading the other keys.
        sdk(param("app1"));
        SharedPreferences prefs = app.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        waitFor(() -> prefs.contains("palm_update_time"));
        JSONObject config = new JSONObject(prefs.getString("cloudClientConfigs", null));
        assertEquals(17, config.getJSONArray("cloudClientConfigs").getJSONObject(0).getInt("type"));
        assertEquals("1.0.0.4", new JSONObject(prefs.getString("palm_app_array", null)).getString("tech.palm.id"));
        // JsConfigBridge hands the web pages the same stored string.
        assertEquals(prefs.getString("cloudClientConfigs", null), new JsConfigBridge(app).getPalmCloudConfig());
    }

    @Test
    public void signInWithAUsersToken() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("ann"));
        Answer answer = new Answer();
        sdk.authorize(param("app2"), user.access_token, answer);
        PalmAuthResult result = answer.value("success");
        // The code the SDK returns maps to this user's open id in the server's own code table.
        assertEquals(user.openid, server.codes.get(result.getAuthCode()));

        // An empty appid or an empty token fails with 40101. An unknown token reaches the server,
        // which answers 40056 with its own message.
        sdk.authorize(param(""), user.access_token, answer);
        answer.value("failure:40101");
        sdk.authorize(param("app2"), "", answer);
        answer.value("failure:40101");
        sdk.authorize(param("app2"), "unknown", answer);
        assertEquals("unknown access token", answer.value("failure:40056"));
    }

    @Test
    public void openApiGetsAndPosts() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("bob"));
        Answer answer = new Answer();
        // A null form sends a GET and a form sends a POST; the server echoes the method and the
        // form it received.
        sdk.callOpenApi("/openapi/user/info", user.access_token, null, answer);
        JSONObject got = new JSONObject((String) answer.value("success"));
        assertEquals(user.openid, got.getString("open_id"));
        assertEquals("GET", got.getString("method"));

        Map<String, Object> form = new HashMap<>();
        form.put("nickname", "Bob");
        // The characters & = + % come back unchanged, so form values are encoded before sending.
        form.put("password", "a&b=c+d%");
        sdk.callOpenApi("/openapi/user/update", user.access_token, form, answer);
        got = new JSONObject((String) answer.value("success"));
        assertEquals("POST", got.getString("method"));
        assertEquals("Bob", got.getJSONObject("form").getString("nickname"));
        assertEquals("a&b=c+d%", got.getJSONObject("form").getString("password"));

        // The server answers the token "expired" with 40055 and "token expired".
        sdk.callOpenApi("/openapi/user/info", "expired", null, answer);
        assertEquals("token expired", answer.value("failure:40055"));
        // An empty path fails with 40101.
        sdk.callOpenApi("", user.access_token, null, answer);
        answer.value("failure:40101");
    }

    @Test
    public void refreshTokenGivesANewPair() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("cid"));
        Answer answer = new Answer();
        sdk.refreshToken(user.refresh_token, answer);
        PalmTokenInfo fresh = answer.value("success");
        // A refresh keeps the open id and issues a different access token, and that new token
        // works for the open API.
        assertEquals(user.openid, fresh.openid);
        assertNotEquals(user.access_token, fresh.access_token);
        sdk.callOpenApi("/openapi/user/info", fresh.access_token, null, answer);
        answer.value("success");

        // Reusing the first refresh token now fails with 40057, so each refresh token works only
        // once.
        sdk.refreshToken(user.refresh_token, answer);
        answer.value("failure:40057");
        sdk.refreshToken("", answer);
        answer.value("failure:40101");
    }

    @Test
    public void removeAccountExpiresEachStoredToken() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("dee"));
        // Each open id maps to a JSON string holding the tokens and appid, the same nested shape
        // signInThroughTheAccountApp reads back.
        JSONObject openIds = new JSONObject().put(user.openid, new JSONObject().put("access_token", user.access_token)
                .put("refresh_token", user.refresh_token).put("appid", "app1").toString());
        StoreHolder.getInstance(app).storeManager.saveString("open_ids", openIds.toString());

        XNManager.getInstance().removeAccount(app);
        // removeAccount runs off the test thread, so the test waits until "open_ids" is cleared to
        // "".
        waitFor(() -> "".equals(StoreHolder.getInstance(app).storeManager.loadString("open_ids")));
        // The server no longer knows the access token, so the open API call below fails with
        // 40055.
        assertFalse(server.byAccess.containsKey(user.access_token));
        Answer answer = new Answer();
        sdk.callOpenApi("/openapi/user/info", user.access_token, null, answer);
        answer.value("failure:40055");
    }

    @Test
    public void noNetworkFailsEachCallAt40103() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default network and the active network info are taken away before any call.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Answer answer = new Answer();
        sdk.authorize(param("app2"), "token", answer);
        answer.value("failure:40103");
        sdk.callOpenApi("/openapi/user/info", "token", null, answer);
        answer.value("failure:40103");
        sdk.refreshToken("refresh", answer);
        answer.value("failure:40103");
        sdk.logout(answer);
        answer.value("failure:40103");
        // Sign-in through an activity fails the same way, before any screen is started.
        sdk.authorize(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(), answer);
        answer.value("failure:40103");
    }
}
