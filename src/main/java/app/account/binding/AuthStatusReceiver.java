/*
 * Handles two broadcasts, an account-change action and a silent-logout action. On an account
 * change with a pending connection, it retries binding that connection. Without one, it asks
 * XNManager whether an account is logged in and compares the stored linked_id with a hash of the
 * current account id. It then calls statusListener's sign-in or sign-out, sends an in-process
 * SIGN_IN or SIGN_OUT broadcast and submits a tracking event. On a silent logout, it reports once
 * to logoutListener and, on success, clears the stored linked_id. The three mutable fields are set
 * from outside and are read on each broadcast.
 */
package app.account.binding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.store.StoreHolder;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import org.json.JSONObject;

import palm.sdk.util.PalmUtils;

public class AuthStatusReceiver extends BroadcastReceiver {

    public final String appId;

    /**
     * When set, an account change only rebinds this connection and skips the login and identity
     * checks.
     */
    public AccountBindingConnection connection;
    public PalmID.IPalmStatusListener statusListener;
    /**
     * Single-use: it is cleared after the first silent-logout result it receives.
     */
    public PalmID.IPalmApiListener<Boolean> logoutListener;

    public AuthStatusReceiver(String appId) {
        this.appId = appId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PalmUtils.logger.d("onReceive action = " + action);
        if ("intent.action.PALM_ID_CHANGE".equals(action)) {
            // With neither a listener nor a connection set, an account change is ignored entirely,
            // including the account removal on sign-out.
            if (statusListener != null || connection != null) {
                boolean isLogin = intent.getBooleanExtra("is_login", false);
                if (connection != null) {
                    connection.signingIn = isLogin;
                    // Try binding up to two times
                    for (int i = 0; i < 2; i++) {
                        boolean result = false;
                        try {
                            // A thrown exception leaves result false, so it counts as a failed
                            // attempt, the same as a false return.
                            result = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
                        } catch (Exception e) {
                            PalmUtils.logger.e(Log.getStackTraceString(e));
                        }
                        if (result) {
                            break;
                        }
                    }
                } else {
                    if (XNManager.getInstance().isLogged(context)) {
                        String linkedId = StoreHolder.getInstance(context).storeManager.loadString("linked_id");
                        String accountId = null;
                        try {
                            JSONObject obj = new JSONObject(XNManager.getInstance().getAccountInfo(context));
                            // The comparison id is the decimal String.hashCode of the account's
                            // "xuanniaoId". For example, "ab" gives 97*31+98 = 3105, stored as
                            // "3105", so a linked_id matches only in that same form.
                            accountId = String.valueOf(obj.getString("xuanniaoId").hashCode());
                        } catch (Exception e) {
                            PalmUtils.logger.e(Log.getStackTraceString(e));
                        }
                        // An empty linked_id counts as a match. If the account info fails to
                        // parse, accountId stays null, so any stored linked_id counts as a mismatch
                        // and signs out.
                        if (!TextUtils.isEmpty(linkedId) && !TextUtils.equals(linkedId, accountId)) {
                            if (statusListener != null) {
                                statusListener.onSignOut(PalmConstants.STATUS_USER_CHANGE);
                            }
                            // The listener is told first, then the local account is removed, then
                            // in-process receivers are notified.
                            XNManager.getInstance().removeAccount(context);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));

                            Bundle stats = new Bundle();
                            stats.putString("appid", appId);
                            stats.putString("version", "1.0.0.4");
                            stats.putString("result", "out");
                            stats.putInt("status", PalmConstants.STATUS_USER_CHANGE);
                            new AthenaCust("sdk_listen_callback", 7710)
                                    .trackCommon(stats, null)
                                    .submit();
                        } else {
                            if (statusListener != null) {
                                // A logged-in account on a change that is not a login is reported
                                // as a profile change. For example, is_login=false maps to
                                // STATUS_PROFILE_CHANGE.
                                statusListener.onSignIn(isLogin ? PalmConstants.STATUS_LOGGED_IN : PalmConstants.STATUS_PROFILE_CHANGE);
                            }
                            if (isLogin) {
                                // The SIGN_IN broadcast goes out only on an actual login, not on a
                                // profile change.
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                            }

                            Bundle stats = new Bundle();
                            stats.putString("appid", appId);
                            stats.putString("version", "1.0.0.4");
                            stats.putString("result", "in");
                            new AthenaCust("sdk_listen_callback", 7710)
                                    .trackCommon(stats, null)
                                    .submit();
                        }
                    } else {
                        // No logged-in account always signs out with STATUS_NOT_LOGIN, whatever
                        // the is_login extra says.
                        if (statusListener != null) {
                            statusListener.onSignOut(PalmConstants.STATUS_NOT_LOGIN);
                        }
                        XNManager.getInstance().removeAccount(context);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));

                        Bundle stats = new Bundle();
                        stats.putString("appid", appId);
                        stats.putString("version", "1.0.0.4");
                        stats.putString("result", "out");
                        stats.putInt("status", PalmConstants.STATUS_NOT_LOGIN);
                        new AthenaCust("sdk_listen_callback", 7710)
                                .trackCommon(stats, null)
                                .submit();
                    }
                }
            }
        } else if ("intent.action.SILENT_LOGOUT".equals(action)) {
            if (intent.hasExtra("error_code")) {
                // Any error_code extra marks a failure. The -1 default applies only when that
                // extra is not an int.
                int code = intent.getIntExtra("error_code", -1);
                String msg = intent.getStringExtra("error_message");
                if (logoutListener != null) {
                    logoutListener.onFailure(code, msg);
                    // Clearing the listener makes each logout request report at most once. Later
                    // broadcasts are ignored until a new listener is set.
                    logoutListener = null;
                }
            } else {
                if (logoutListener != null) {
                    logoutListener.onSuccess(true);
                    logoutListener = null;
                }
                // An empty linked_id counts as a match, so the next account-change check takes the
                // sign-in path while an account stays logged in.
                StoreHolder.getInstance(context).storeManager.saveString("linked_id", "");
            }
        }
    }
}
