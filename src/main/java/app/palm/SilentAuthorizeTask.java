/*
 * Runs one silent sign-in off the caller's thread, using the caller-supplied PalmAuthParam. It
 * first tries up to two binds to the account app's service, with the request marked silent. If the
 * app route is disabled, unavailable or not chosen, it falls back to the in-process account
 * module, which is used only when the full SDK has a signed-in account. In every other case the
 * listener gets ERROR_NOT_LOGIN, and no page is opened.
 */
package app.palm;

import app.account.binding.AuthConnection;
import palm.sdk.util.PalmUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

public class SilentAuthorizeTask implements Runnable {
    public final PalmAuthParam param;
    public final PalmID.IPalmAuthListener listener;
    public final Bundle trackBundle;
    public final PalmIdSdk sdk;

    public SilentAuthorizeTask(PalmIdSdk sdk, PalmAuthParam param, PalmID.IPalmAuthListener listener, Bundle trackBundle) {
        this.sdk = sdk;
        this.param = param;
        this.listener = listener;
        this.trackBundle = trackBundle;
    }

    @Override
    public void run() {
        // Routing uses the SDK's own authParam, while the request itself carries param.
        boolean toPalmApp = !sdk.fullSdk || !XNManager.getInstance().isLogged(sdk.appContext);
        Intent intent = sdk.authParam.ignorePalmApp() ? null : PalmUtils.createPalmAccountIntent(sdk.appContext);
        PalmUtils.logger.d("palm id intent = " + intent + " toPalmApp = " + toPalmApp);
        if (intent != null && toPalmApp) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("silent_mode", true);
            bundle.putParcelable("auth_param", param);
            boolean bound = false;
            // There are at most two attempts, each with a new connection holding the listener; a
            // thrown exception counts as a failed bind.
            for (int i = 0; i < 2 && !bound; i++) {
                AuthConnection connection = new AuthConnection(sdk.appContext, intent, bundle, listener);
                try {
                    bound = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    PalmUtils.logger.e(Log.getStackTraceString(e));
                    bound = false;
                }
            }
            if (bound) {
                return;
            }
        }
        PalmAuthRequest authRequest = new PalmAuthRequest(param, true, new SilentAuthorizeCallback(this));
        // The request is marked silent before the manager sees it.
        authRequest.setSilentMode(true);
        PalmAuthManager manager = PalmAuthManager.getInstance(sdk.appContext);
        // With the full SDK and a signed-in account, binding was skipped and the local module
        // takes the request. Without the full SDK, a failed or skipped bind ends as not-login.
        if (sdk.fullSdk) {
            if (XNManager.getInstance().isLogged(sdk.appContext)) {
                manager.handleAuthRequest(authRequest);
            } else {
                // These not-login failures record no callback analytics event, unlike the outcomes
                // delivered through SilentAuthorizeCallback.
                if (listener != null) {
                    listener.onFailure(PalmConstants.ERROR_NOT_LOGIN, "palm id not login");
                }
            }
        } else if (listener != null) {
            listener.onFailure(PalmConstants.ERROR_NOT_LOGIN, "palm id not login");
        }
    }
}
