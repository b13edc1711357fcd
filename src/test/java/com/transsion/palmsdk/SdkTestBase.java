package com.transsion.palmsdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.palm.PalmIdSdk;
import app.store.StoreHolder;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AccountServer;

/** Starts the account server's stand-in once, and gives each test fresh SDK singletons. */
@SuppressWarnings({"rawtypes", "unchecked"})
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    public static AccountServer server;
    public Application app;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            server = new AccountServer("stubs/cloud_config.json");
            System.setProperty("gslb.https://auth.example", server.start());
        }
        app = RuntimeEnvironment.getApplication();
        StoreHolder.instance = null;
        Field manager = PalmAuthManager.class.getDeclaredField("sPalmAuthManager");
        manager.setAccessible(true);
        manager.set(null, null);
        XNManager.getInstance().setAccountProvider(null);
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
        public final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

        public void onSuccess(PalmAuthResult result) { heard.add(new Object[]{"success", result}); }
        public void onSuccess(Object data) { heard.add(new Object[]{"success", data}); }
        public void onCancel() { heard.add(new Object[]{"cancel", null}); }
        public void onFailure(int code, String message) { heard.add(new Object[]{"failure:" + code, message}); }
        public void onSignIn(int status) { heard.add(new Object[]{"signIn:" + status, null}); }
        public void onSignOut(int status) { heard.add(new Object[]{"signOut:" + status, null}); }

        /** Waits for the next answer, running the main looper meanwhile; returns {name, value}. */
        public Object[] next() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object[] answer = heard.poll(50, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
            assertNotNull("no answer", null);
            return null;
        }

        @SuppressWarnings("unchecked")
        public <T> T value(String expected) throws InterruptedException {
            Object[] answer = next();
            org.junit.Assert.assertEquals(expected, answer[0]);
            return (T) answer[1];
        }
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
