/*
 * Tests the SDK's web sign-in and its own web pages under Robolectric, against the account server
 * in `server`. `webSignIn` calls `authorize` on a fresh activity, waits for the intent it starts,
 * and builds `PalmAuthWebActivity` from that intent. `browse` then plays the browser's part. It
 * requests the page's loaded URL with a Bearer token, without following redirects. It hands the
 * 302 `Location` to the page's `WebViewClient`, as a WebView navigating there would. Each test
 * reads the SDK's outcome by name through `answer.value`. The `activity` field is overwritten by
 * every `webSignIn` call.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.palm.PalmIdSdk;
import app.store.JsConfigBridge;
import app.store.StoreHolder;

import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.data.PalmTokenInfo;
import com.transsion.palmsdk.ui.PalmAuthWebActivity;
import com.transsion.palmsdk.ui.PalmWebActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2's web sign-in, and jobs 8, 9 and 13: the SDK's own web pages. */
public class WebJobsTest extends SdkTestBase {

    /**
     * The caller activity of the latest `webSignIn` call, kept in a field so a test can inspect
     * what it started.
     */
    Activity activity;

    /** Starts authorize(activity) with no account app, and opens the web sign-in it starts. */
    PalmAuthWebActivity webSignIn(PalmIdSdk sdk, Answer answer) throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.authorize(activity, answer);
        Intent[] started = new Intent[1];
        // The web page may be started after `authorize` returns, so this polls until an intent is
        // queued. The one-element array exists because a lambda cannot assign a local variable.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(PalmAuthWebActivity.class, started[0]).setup().get();
    }

    /** The browser's part: asks the stand-in for the loaded page with the user's token. */
    static void browse(PalmAuthWebActivity page, String accessToken) throws Exception {
        // The authorize URL that the page loaded into its WebView.
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // `getDomain` swaps the URL's scheme and host for the address set in a
        // `gslb.<scheme>://<host>` system property, so the request reaches the local server rather
        // than the named host.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                com.transsion.gslb.GslbSdk.getDomain(url, true)).openConnection();
        // Redirects are not followed, so the 302 and its `Location`, which points at the redirect
        // URI with the code, tokens or error, can be read here instead of fetched.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        assertEquals(302, conn.getResponseCode());
        // Passing `Location` to `shouldOverrideUrlLoading` stands for the WebView navigating to
        // the redirect. The page is expected to read the answer from it and report to the SDK.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, conn.getHeaderField("Location"));
    }

    @Test
    public void webSignInGivesCodeOrTokens() throws Exception {
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("eve"));
        Answer answer = new Answer();
        PalmAuthWebActivity page = webSignIn(sdk(param("app1")), answer);
        browse(page, user.access_token);
        assertEquals(user.openid, server.codes.get(((PalmAuthResult) answer.value("success")).getAuthCode()));
        assertTrue(page.isFinishing());
    }

    @Test
    public void webSignInWithRequestTokenStoresTheTokens() throws Exception {
        PalmTokenInfo user = new PalmTokenInfo(server.signIn("fay"));
        Answer answer = new Answer();
        browse(webSignIn(sdk(new PalmAuthParam.Builder().setAppid("app1").requestToken().build()), answer),
                user.access_token);
        PalmAuthResult result = answer.value("success");
        assertEquals(user.openid, result.getOpenid());
        assertTrue(server.byAccess.containsKey(result.getAccessToken()));
        assertTrue(StoreHolder.getInstance(app).storeManager
                .loadString("open_ids").contains(result.getRefreshToken()));
    }

    @Test
    public void webSignInEndsInErrorOrCancel() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        Answer answer = new Answer();
        browse(webSignIn(sdk, answer), "unknown");
        assertEquals("unknown access token", answer.value("failure:40056"));
        webSignIn(sdk, answer).onBackPressed();
        answer.value("cancel");
    }

    @Test
    public void palmCenterAndProfileOpenTheAccountAppOrTheWeb() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.openPalmCenter(activity, "tok");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(PalmWebActivity.class.getName(), web.getComponent().getClassName());
        // The page route follows a `#` inside the path, and `Uri.parse` would read everything
        // after it, query included, as a fragment. Escaping it as `%23` keeps
        // `/palmid/sdk/#/user-center` in the path and `token=tok` in the query.
        Uri url = Uri.parse(web.getStringExtra("target_url").replace("#", "%23"));
        assertEquals("/palmid/sdk/#/user-center", Uri.decode(url.getPath()));
        assertEquals("tok", url.getQueryParameter("token"));
        sdk.openUserProfile(activity, "tok");
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("target_url").contains("/palmid/sdk/#/user-profile?"));
        // Neither an empty token nor a null activity may start a page: the queue must still be
        // empty after both calls.
        sdk.openPalmCenter(activity, "");
        sdk.openUserProfile(null, "tok");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the account app is installed, the same calls go to it instead of the web. The palm
        // center goes to a `.UserCenterActivity` component, and the profile goes to package
        // `tech.palm.id`.
        installAccountApp(new Account());
        sdk.openPalmCenter(activity, "tok");
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(".UserCenterActivity"));
        sdk.openUserProfile(activity, "tok");
        assertEquals("tech.palm.id", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void webPageLoadsTargetWithTheConfigBridge() {
        app.getSharedPreferences("palm_config", Context.MODE_PRIVATE).edit().putString("cloudClientConfigs", "{\"x\":1}").commit();
        PalmWebActivity page = Robolectric.buildActivity(PalmWebActivity.class,
                new Intent(app, PalmWebActivity.class).putExtra("target_url", "https://auth.example/p")).setup().get();
        assertEquals("https://auth.example/p", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("{\"x\":1}", ((JsConfigBridge) shadowOf(page.webView).getJavascriptInterface("PalmConfig")).getPalmCloudConfig());
    }
}
