/*
 * Runs one interactive sign-in on an executor thread. It first tries to hand the request to the
 * separate account app by binding its service, and gives up after two failed attempts. If that
 * route is skipped or fails, it builds a PalmAuthRequest answered by AuthorizeCallback. The
 * bundled account module handles that request when the full SDK is present; otherwise the web
 * sign-in activity is opened. The listener and trackBundle come from PalmIdSdk.authorize and are
 * shared with the callback.
 */
package app.palm;

import app.account.binding.AuthConnection;
import palm.sdk.util.PalmUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.ui.PalmAuthWebActivity;

public class AuthorizeTask implements Runnable {
    public final PalmID.IPalmAuthListener listener;
    public final Bundle trackBundle;
    public final PalmIdSdk sdk;

    public AuthorizeTask(PalmIdSdk sdk, PalmID.IPalmAuthListener listener, Bundle trackBundle) {
        this.sdk = sdk;
        this.listener = listener;
        this.trackBundle = trackBundle;
    }

    @Override
    public void run() {
        // The SDK holds the activity only weakly. If it has been collected or is finishing, the
        // attempt ends as a cancel rather than a failure.
        Activity activity = sdk.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            if (listener != null) {
                listener.onCancel();
            }
            trackBundle.putString("result", "cancel");
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        // This is false only when the full SDK is present and its local account is signed in; in
        // that case the request stays in-process.
        boolean toPalmApp = !sdk.fullSdk || !XNManager.getInstance().isLogged(sdk.appContext);
        Intent intent = sdk.authParam.ignorePalmApp() ? null : PalmUtils.createPalmAccountIntent(sdk.appContext);
        PalmUtils.logger.d("palm id intent = " + intent + " toPalmApp = " + toPalmApp);
        if (intent != null && toPalmApp) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("auth_param", sdk.authParam);
            boolean bound = false;
            for (int i = 0; i < 2 && !bound; i++) {
                // Each attempt uses a fresh connection, so there are at most two bindService
                // calls, and a thrown exception counts as not bound. The connection receives the
                // listener directly, so AuthorizeCallback plays no part on this path.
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
        PalmAuthRequest authRequest = new PalmAuthRequest(sdk.authParam, true, new AuthorizeCallback(this));
        PalmAuthManager manager = PalmAuthManager.getInstance(sdk.appContext);
        // Without the full SDK, the request is registered with the manager, and the web activity
        // finds it again through the request id in the intent.
        if (sdk.fullSdk) {
            manager.handleAuthRequest(authRequest);
        } else {
            manager.addAuthRequest(authRequest);
            Intent webIntent = new Intent(sdk.appContext, PalmAuthWebActivity.class);
            webIntent.putExtra("auth_request", authRequest.getAuthRequestId());
            activity.startActivity(webIntent);
        }
    }
}
