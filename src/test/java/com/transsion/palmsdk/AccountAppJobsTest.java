/*
 * Tests sign-in, status and logout with the account side played in the same process. Either
 * installAccountApp registers the account app's package and binds the project's PalmAuthService,
 * or fullSdk sends calls through PalmAuthManager and XNManager's provider. Each test makes an SDK
 * call, picks up the activity or service intent it starts, and settles the PalmAuthRequest that
 * intent names by hand with setResult, setException or onCancel. It then reads the listener's
 * answers in order from Answer. The tests share the account field's logged flag and the stored
 * "open_ids" and "linked_id" values.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.binding.AuthResponse;
import app.account.binding.AuthService;
import app.palm.PalmIdSdk;
import app.store.StoreHolder;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthService;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 2, 3, 5, 10 and 11 with the account app (or the full SDK) doing its part. */
@SuppressWarnings("unchecked")
public class AccountAppJobsTest extends SdkTestBase {

    /**
     * There is one provider per test, and its logged flag is read on each check, so flipping it
     * changes what the account side reports next.
     */
    final Account account = new Account();

    /**
     * A one-slot array holds the intent because the lambda cannot assign a local. The list of
     * started activities is polled with the main looper idled between tries, for about 10 seconds.
     */
    Intent nextActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void signInThroughTheAccountApp() throws Exception {
        installAccountApp(account);
        account.logged = true;
        PalmIdSdk sdk = sdk(param("app1"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();
        sdk.authorize(activity, answer);
        Intent screen = nextActivity();
        assertEquals(PalmConstants.ACTION_PALM_ID_AUTH, screen.getAction());
        // The tokens carry linked id "42". On success the access token reaches the listener, the
        // refresh token is stored under open id "o1" in "open_ids", and "42" is stored as
        // "linked_id".
        request(screen).setResult(tokens("{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"open_id\":\"o1\"}", "42"));
        PalmAuthResult result = answer.value("success");
        assertEquals("a1", result.getAccessToken());
        String stored = StoreHolder.getInstance(app).storeManager.loadString("open_ids");
        // Each open id in "open_ids" maps to a JSON string, so the stored value is parsed twice.
        assertEquals("r1", new JSONObject(new JSONObject(stored).getString("o1")).getString("refresh_token"));
        assertEquals("42", StoreHolder.getInstance(app).storeManager.loadString("linked_id"));
    }

    @Test
    public void signInEndsInCancelOrError() throws Exception {
        installAccountApp(account);
        PalmIdSdk sdk = sdk(param("app1"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();
        sdk.authorize(activity, answer);
        Intent login = nextActivity();
        // With the account not logged in, the login action is started instead of the auth action.
        assertEquals(PalmConstants.ACTION_PALM_ID_LOGIN, login.getAction());
        request(login).onCancel();
        // Only the answer's name is checked, because a cancel carries a null value.
        answer.value("cancel");

        sdk.authorize(activity, answer);
        // The code and message given to setException reach the listener unchanged.
        request(nextActivity()).setException(40060, "blocked");
        assertEquals("blocked", answer.value("failure:40060"));
        // A null activity fails with 40101 without any request to settle.
        sdk.authorize((Activity) null, answer);
        answer.value("failure:40101");
    }

    @Test
    public void fullSdkSignsInThroughPalmAuthManager() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        // fullSdk is switched on after creation, so this authorize goes through XNManager's
        // provider rather than an installed package.
        sdk.fullSdk = true;
        XNManager.getInstance().setAccountProvider(account);
        account.logged = true;
        Answer answer = new Answer();
        sdk.authorize(Robolectric.buildActivity(Activity.class).setup().get(), answer);
        // An auth_code answer with a null linked id still succeeds and gives the code.
        request(nextActivity()).setResult(tokens("{\"auth_code\":\"c1\",\"open_id\":\"o1\"}", null));
        assertEquals("c1", ((PalmAuthResult) answer.value("success")).getAuthCode());
    }

    @Test
    public void silentSignIn() throws Exception {
        installAccountApp(account);
        account.logged = true;
        PalmIdSdk sdk = sdk(param("app1"));
        Answer answer = new Answer();
        // authorize with a param and no activity or token takes the silent path, which starts a
        // service rather than a screen.
        sdk.authorize(param("app2"), answer);
        Intent[] started = new Intent[1];
        // the bind to the account app is listed among started services too
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && PalmConstants.ACTION_SILENT_AUTH.equals(started[0].getAction()));
        // The silent request is named by the started service intent's "auth_request" extra, as a
        // screen's is.
        request(started[0]).setResult(tokens("{\"auth_code\":\"c2\",\"open_id\":\"o2\"}", null));
        assertEquals("c2", ((PalmAuthResult) answer.value("success")).getAuthCode());

        // Once the account app's package is gone the silent path fails with 40105. The same code
        // results under fullSdk with no account logged in.
        shadowOf(app.getPackageManager()).removePackage("tech.palm.id");
        sdk.authorize(param("app2"), answer);
        answer.value("failure:40105");
        sdk.fullSdk = true;
        account.logged = false;
        sdk.authorize(param("app2"), answer);
        answer.value("failure:40105");
    }

    @Test
    public void statusFollowsTheAccountApp() throws Exception {
        installAccountApp(account);
        account.logged = true;
        PalmIdSdk sdk = sdk(param("app1"));
        Answer answer = new Answer();
        int[] signIns = new int[1];
        // Counts ACTION_INNER_SIGN_IN local broadcasts; exactly one must follow the signIn:100
        // answer.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { signIns[0]++; }
        }, new IntentFilter(PalmConstants.ACTION_INNER_SIGN_IN));
        sdk.listenPalmAppStatus(answer);
        answer.value("signIn:100");
        waitFor(() -> signIns[0] == 1);

        account.logged = false;
        // A change broadcast with is_login false, and the account logged out, gives onSignOut with
        // -102.
        app.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE).putExtra("is_login", false));
        answer.value("signOut:-102");

        account.logged = true;
        // A stored linked_id that differs from the account side's own id gives -104 even while
        // logged in.
        StoreHolder.getInstance(app).storeManager.saveString("linked_id", "other");
        sdk.listenPalmAppStatus(answer);
        answer.value("signOut:-104");

        // When the auth service cannot be bound, the status check gives -109.
        shadowOf(app).declareActionUnbindable(PalmConstants.ACTION_PALM_ACCOUNT_AUTH);
        sdk.listenPalmAppStatus(answer);
        answer.value("signOut:-109");
    }

    @Test
    public void fullSdkStatusAndLogout() throws Exception {
        PalmIdSdk sdk = sdk(param("app1"));
        sdk.fullSdk = true;
        XNManager.getInstance().setAccountProvider(account);
        account.logged = true;
        Answer answer = new Answer();
        sdk.listenPalmAppStatus(answer);
        answer.value("signIn:100");
        account.logged = false;
        // Under fullSdk the change broadcast needs no is_login extra to give -102.
        app.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE));
        answer.value("signOut:-102");

        account.logged = true;
        // A linked_id is stored so that a successful logout has something to clear.
        StoreHolder.getInstance(app).storeManager.saveString("linked_id", "42");
        sdk.logout(answer);
        // Logout starts a service with the silent logout action and waits for a broadcast with the
        // same action as its answer. A broadcast with no error extras means success and clears
        // linked_id to "".
        assertEquals(PalmConstants.ACTION_SILENT_LOGOUT, shadowOf(app).getNextStartedService().getAction());
        app.sendBroadcast(new Intent(PalmConstants.ACTION_SILENT_LOGOUT));
        assertEquals(true, answer.value("success"));
        assertEquals("", StoreHolder.getInstance(app).storeManager.loadString("linked_id"));

        sdk.logout(answer);
        shadowOf(app).getNextStartedService();
        // The error_code and error_message extras turn the logout answer into a failure with that
        // code and message.
        app.sendBroadcast(new Intent(PalmConstants.ACTION_SILENT_LOGOUT).putExtra("error_code", 40070)
                .putExtra("error_message", "busy"));
        assertEquals("busy", answer.value("failure:40070"));

        // With no account logged in, logout succeeds at once and starts no service.
        account.logged = false;
        sdk.logout(answer);
        assertEquals(true, answer.value("success"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceAnswersThroughItsBinder() throws Exception {
        XNManager.getInstance().setAccountProvider(account);
        Intent intent = new Intent(PalmConstants.ACTION_PALM_ACCOUNT_AUTH);
        // The service is built directly and its binder wrapped in the interface's proxy, so
        // startAuth and silentAuth run as a bound client would call them.
        PalmAuthService service = Robolectric.buildService(PalmAuthService.class, intent).create().get();
        AuthService remote = new AuthService.Stub.Proxy(service.onBind(intent));
        Bundle[] got = new Bundle[1];
        AuthResponse.Stub response = new AuthResponse.Stub() {
            public void onCancel() { }
            public void onResult(Bundle result) { got[0] = result; }
        };
        remote.startAuth(new Bundle(), response);
        // An empty bundle makes startAuth answer error_code 40101 and silentAuth status -109. Both
        // answers arrive before the call returns, so no wait is needed.
        assertEquals(40101, got[0].getInt("error_code"));
        remote.silentAuth(new Bundle(), response);
        assertEquals(-109, got[0].getInt("status"));

        Bundle withParam = new Bundle();
        withParam.putParcelable("auth_param", param("app1"));
        got[0] = null;
        // With an auth_param present, the answer comes later, so got is reset and the test waits
        // for it.
        remote.silentAuth(withParam, response);
        waitFor(() -> got[0] != null);
        assertEquals(-102, got[0].getInt("status"));
        account.logged = true;
        got[0] = null;
        remote.silentAuth(withParam, response);
        waitFor(() -> got[0] != null);
        // logged_id is the string of the account id's hashCode ("user1" by default), and a
        // successful answer has no "status" key.
        assertEquals(String.valueOf("user1".hashCode()), got[0].getString("logged_id"));
        assertFalse(got[0].containsKey("status"));
    }
}
