/*
 * Binds to a remote auth service and asks it for a silent authentication using the given extras.
 * The outcome is turned into sign-in or sign-out reports for the listener, local broadcasts and a
 * tracking event. onServiceConnected wraps the binder and passes the callback stub to silentAuth.
 * That stub's onResult or onCancel then unbinds and compares the logged-in id with the stored
 * linked id. The service field is shared by the connection and the callback: it is cleared before
 * each unbindService, so the paths that check it unbind at most once.
 */
package app.account.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import app.store.StoreHolder;
import palm.sdk.util.PalmUtils;

public class AccountBindingConnection implements ServiceConnection {

    public final Context context;
    public final Intent intent;
    public final Bundle extras;
    public final PalmID.IPalmStatusListener listener;
    /**
     * Set in onServiceConnected; non-null only until the first result, cancel or connection
     * failure clears it.
     */
    public AuthService service;
    /**
     * True reports STATUS_LOGGED_IN and sends the SIGN_IN broadcast; false reports
     * STATUS_PROFILE_CHANGE without a broadcast.
     */
    public boolean signingIn = false;

    public AccountBindingConnection(Context context, Intent intent, Bundle extras, PalmID.IPalmStatusListener listener) {
        this.context = context;
        this.intent = intent;
        this.extras = extras;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmUtils.logger.d("onServiceConnected");
        try {
            // If asInterface or silentAuth throws, the catch unbinds only when service was already
            // assigned, then reports STATUS_CONNECT_FAIL.
            this.service = AuthService.Stub.asInterface(service);
            this.service.silentAuth(extras, this.callback);
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
            if (this.service != null) {
                this.service = null;
                context.unbindService(this);
            }
            if (listener != null) {
                listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears service without unbinding, so a later callback skips its unbindService call.
        service = null;
        if (listener != null) {
            listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
        }
    }

    public final AuthResponse.Stub callback = new AuthResponse.Stub() {
        @Override
        public void onResult(Bundle bundle) throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AccountBindingConnection.this);
            }

            // Lets values parcelled by the other process be read with this app's classes.
            bundle.setClassLoader(getClass().getClassLoader());
            // No "status" key means the service returned a logged-in id; a present key carries a
            // failure status instead.
            if (!bundle.containsKey("status")) {
                String accountID = bundle.getString("logged_id");
                String storeID = StoreHolder.getInstance(context).storeManager.loadString("linked_id");
                // a stored linked account that differs from the logged-in one means the account changed
                if (TextUtils.isEmpty(storeID) || TextUtils.equals(storeID, accountID)) {
                    if (listener != null) {
                        listener.onSignIn(signingIn ? PalmConstants.STATUS_LOGGED_IN : PalmConstants.STATUS_PROFILE_CHANGE);
                    }
                    if (signingIn) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                    }
                    Bundle msgBody = new Bundle();
                    msgBody.putString("result", "in");
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(msgBody, null).submit();
                } else {
                    if (listener != null) {
                        listener.onSignOut(PalmConstants.STATUS_USER_CHANGE);
                    }
                    // On an account mismatch the local account is removed and SIGN_OUT is
                    // broadcast, after the listener has heard USER_CHANGE.
                    XNManager.getInstance().removeAccount(context);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));

                    Bundle msgBody = new Bundle();
                    msgBody.putString("result", "out");
                    msgBody.putInt("status", PalmConstants.STATUS_USER_CHANGE);
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(msgBody, null).submit();
                }
            } else {
                // The default applies only if "status" holds a non-int value. Only
                // STATUS_NOT_LOGIN clears the local account; every other status is only forwarded
                // and tracked.
                int loginStatus = bundle.getInt("status", PalmConstants.STATUS_CONNECT_FAIL);
                if (loginStatus == PalmConstants.STATUS_NOT_LOGIN) {
                    XNManager.getInstance().removeAccount(context);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                }
                if (listener != null) {
                    listener.onSignOut(loginStatus);
                }
                Bundle msgBody = new Bundle();
                msgBody.putString("result", "out");
                msgBody.putInt("status", loginStatus);
                new AthenaCust("sdk_listen_callback", 7710).trackCommon(msgBody, null).submit();
            }

        }

        @Override
        public void onCancel() throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AccountBindingConnection.this);
            }
        }
    };

}
