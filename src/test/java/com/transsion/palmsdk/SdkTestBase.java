/*
 * Base for the SDK tests. resetSdk runs before each test: it starts the local account server once
 * and sets the auth host property to it. It then clears StoreHolder.instance, PalmAuthManager's
 * sPalmAuthManager and XNManager's provider, so state from one test does not reach the next.
 * Helpers build params and SDK instances, register a fake account app, find the pending request a
 * started intent names and build result bundles. Answer.next and waitFor both poll while idling
 * the main looper, giving up after 200 tries of 50 ms.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import app.palm.PalmIdSdk;
import app.store.StoreHolder;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.auth.PalmAuthService;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AccountServer;

/** Starts the account server's stand-in once, and gives each test fresh SDK singletons. */
@SuppressWarnings({"rawtypes", "unchecked"})
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    // Static, so the first test to run starts the server and every later test in the same class
    // loader reuses it.
    public static AccountServer server;
    public Application app;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            server = new AccountServer("stubs/cloud_config.json");
            System.setProperty("gslb.https://auth.example", server.start());
        }
        app = RuntimeEnvironment.getApplication();
        // Cleared so the next getInstance call does not return a store left by an earlier test.
        StoreHolder.instance = null;
        // Set to null through reflection, so no request held by an earlier test's manager can be
        // found.
        Field manager = PalmAuthManager.class.getDeclaredField("sPalmAuthManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Tests that need an account set a provider again, through installAccountApp or
        // setAccountProvider.
        XNManager.getInstance().setAccountProvider(null);
    }

    /**
     * Plays the account app: package tech.palm.id, whose service for PALM_ACCOUNT_AUTH is the
     * project's own PalmAuthService, and whose account state comes from the given provider.
     */
    public void installAccountApp(Account account) {
        XNManager.getInstance().setAccountProvider(account);
        PackageInfo info = new PackageInfo();
        info.packageName = "tech.palm.id";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "tech.palm.id";
        info.applicationInfo.metaData = new Bundle();
        // The package's meta-data carries the version under "palm_sdk_version".
        info.applicationInfo.metaData.putString("palm_sdk_version", "1.0.0.4");
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent(PalmConstants.ACTION_PALM_ACCOUNT_AUTH).setPackage("tech.palm.id");
        PalmAuthService service = Robolectric.buildService(PalmAuthService.class, intent).create().get();
        // Unbinding does not call onServiceDisconnected on the SDK's connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bind with this exact intent returns the real service's binder under the account app's
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("tech.palm.id", PalmAuthService.class.getName()), service.onBind(intent));
    }

    /** The account state that the account app hands in. */
    public static class Account implements XNManager.AccountProvider {
        public boolean logged;
        /**
         * The default id; its hashCode, as a string, is the logged_id that
         * serviceAnswersThroughItsBinder expects.
         */
        public String id = "user1";

        public boolean isLogged(Context context) { return logged; }
        /**
         * This provider gives a null token and null cloud config.
         */
        public String getToken(Context context) { return null; }
        public String getAccountInfo(Context context) { return "{\"xuanniaoId\":\"" + id + "\"}"; }
        public String getCloudConfig(Context context) { return null; }
    }

    /** The sign-in screen's part: the request that a started intent names. */
    public PalmAuthRequest request(Intent started) {
        // Returns null when the intent names no pending request.
        return PalmAuthManager.getInstance(app).getAuthRequest(started.getStringExtra("auth_request"));
    }

    public static Bundle tokens(String json, String linkedId) {
        Bundle bundle = new Bundle();
        bundle.putString("token_info", json);
        // linkedId may be null, and putString then stores a null value under "linked_id".
        bundle.putString("linked_id", linkedId);
        return bundle;
    }

    public PalmIdSdk sdk(PalmAuthParam param) {
        return (PalmIdSdk) PalmID.createInstance(app, param);
    }

    public static PalmAuthParam param(String appid) {
        return new PalmAuthParam.Builder().setAppid(appid).build();
    }

    /** Records what a listener hears, in order, as "name:value". */
    public static class Answer implements PalmID.IPalmAuthListener, PalmID.IPalmApiListener,
            PalmID.IPalmStatusListener {
        /**
         * Each entry is {name, value}, where value is null for cancel and for status answers.
         */
        public final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

        public void onSuccess(PalmAuthResult result) { heard.add(new Object[]{"success", result}); }
        /**
         * This raw IPalmApiListener overload takes open API and refresh results. PalmAuthResult
         * answers go to the overload above.
         */
        public void onSuccess(Object data) { heard.add(new Object[]{"success", data}); }
        public void onCancel() { heard.add(new Object[]{"cancel", null}); }
        public void onFailure(int code, String message) { heard.add(new Object[]{"failure:" + code, message}); }
        public void onSignIn(int status) { heard.add(new Object[]{"signIn:" + status, null}); }
        public void onSignOut(int status) { heard.add(new Object[]{"signOut:" + status, null}); }

        /** Waits for the next answer, running the main looper meanwhile; returns {name, value}. */
        public Object[] next() throws InterruptedException {
            // The main looper is idled before each 50 ms poll, so answers posted to the main
            // thread are delivered; the wait gives up after about 10 seconds.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object[] answer = heard.poll(50, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
            throw new AssertionError("no answer");
        }

        @SuppressWarnings("unchecked")
        public <T> T value(String expected) throws InterruptedException {
            Object[] answer = next();
            assertEquals(expected, answer[0]);
            // An unchecked cast to whatever type the caller assigns to, so a wrong type shows up
            // as a ClassCastException at the caller.
            return (T) answer[1];
        }
    }

    // The condition is checked after each looper idle, and the test fails after 200 tries of 50
    // ms.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("waited in vain");
    }
}
