/*
 * Carries one authorization request to a remote auth service over a bound-service connection and
 * reports the outcome. When the system delivers the binder, onServiceConnected wraps it as
 * AuthService and calls startAuth with the stored Bundle and the callback stub, and the remote
 * side answers later through callback's onCancel or onResult. Each outcome reports to the listener
 * and submits a tracking event carrying a "result" field. A success also saves the tokens as JSON
 * under "open_ids" and any "linked_id" in the shared store. The service field serves as the
 * still-bound flag: a path that finds it null skips unbindService, so clearing it before unbinding
 * keeps a later outcome from unbinding again.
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

import app.store.StoreHolder;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

import palm.sdk.util.PalmUtils;

public class AuthConnection implements ServiceConnection {

    public final Context context;
    public final Intent intent;
    public final Bundle params;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmAuthListener listener;

    /**
     * Non-null from a successful connect until an outcome or a disconnect clears it.
     */
    public AuthService service;

    public AuthConnection(Context context, Intent intent, Bundle params, PalmID.IPalmAuthListener listener) {
        this.context = context;
        this.intent = intent;
        this.params = params;
        // Read only to supply the appid when saving tokens in onResult. If "auth_param" is absent,
        // this is null and that lookup throws inside the try there, so no token record is stored.
        this.authParam = params.getParcelable("auth_param");
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmUtils.logger.d("onServiceConnected");
        try {
            // asInterface returns the local object when the binder lives in this process and
            // otherwise wraps it in a Proxy. startAuth returns no result: the outcome arrives
            // later through callback.
            this.service = AuthService.Stub.asInterface(service);
            this.service.startAuth(params, callback);
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
            // If startAuth threw, service is already set, so the connection is unbound here. If
            // asInterface itself failed, service was never assigned and no unbind happens.
            if (this.service != null) {
                this.service = null;
                context.unbindService(this);
            }
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_REMOTE, "remote exception");
            }
            Bundle args = new Bundle();
            args.putString("result", "failure");
            args.putInt("errcode", PalmConstants.ERROR_REMOTE);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(args, null)
                    .submit();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing service means a later onCancel or onResult will not call unbindService. This
        // path itself does not unbind.
        this.service = null;
        if (listener != null) {
            listener.onFailure(PalmConstants.ERROR_REMOTE, "service disconnected");
        }
        Bundle args = new Bundle();
        args.putString("result", "failure");
        args.putInt("errcode", PalmConstants.ERROR_REMOTE);
        new AthenaCust("sdk_start_auth_callback", 7710)
                .trackCommon(args, null)
                .submit();
    }

    /**
     * The remote service calls back into this stub, and calls from another process run on a binder
     * thread rather than the main thread.
     */
    public final AuthResponse.Stub callback = new AuthResponse.Stub() {
        @Override
        public void onCancel() throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AuthConnection.this);
            }
            if (listener != null) {
                listener.onCancel();
            }
            Bundle args = new Bundle();
            args.putString("result", "cancel");
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(args, null)
                    .submit();
        }

        @Override
        public void onResult(Bundle args) throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AuthConnection.this);
            }
            // Without the app's class loader, unparceling Parcelable values such as the token info
            // can fail because the Bundle cannot resolve their classes.
            args.setClassLoader(AuthConnection.class.getClassLoader());
            // The presence of "token_info" alone decides success. Any other Bundle is read as a
            // failure through error_code and error_message.
            if (args.containsKey("token_info")) {
                PalmAuthResult result = new PalmAuthResult(args);
                if (listener != null) {
                    listener.onSuccess(result);
                }

                // Tokens are stored only when both the openid and the access token are non-empty.
                // The listener has already been told of success either way.
                if (!TextUtils.isEmpty(result.getOpenid()) && !TextUtils.isEmpty(result.getAccessToken())) {
                    try {
                        StoreHolder holder = StoreHolder.getInstance(context);
                        String key = result.getOpenid();
                        // "open_ids" maps each openid to a string holding a nested JSON object.
                        // For example, openid "abc" gives
                        // {"abc":"{\"access_token\":\"t1\",\"refresh_token\":\"r1\",\"appid\":\"a1\"}"}.
                        // Authorizing the same openid again replaces its entry, and a null refresh
                        // token leaves that key out, because org.json's put removes a key when the
                        // value is null.
                        String strInfo = holder.storeManager.loadString("open_ids");
                        JSONObject obj;
                        if (TextUtils.isEmpty(strInfo)) {
                            obj = new JSONObject();
                        } else {
                            obj = new JSONObject(strInfo);
                        }
                        obj.put(key, new JSONObject()
                                .put("access_token", result.getAccessToken())
                                .put("refresh_token", result.getRefreshToken())
                                .put("appid", authParam.getAppid())
                                .toString());
                        holder.storeManager.saveString("open_ids", obj.toString());
                    } catch (Exception e) {
                        PalmUtils.logger.e(Log.getStackTraceString(e));
                    }
                }

                // AuthStatusReceiver later compares this stored value with the hashed account id
                // to decide between sign-in and sign-out.
                String value = args.getString("linked_id");
                if (value != null) {
                    StoreHolder.getInstance(context).storeManager.saveString("linked_id", value);
                }

                Bundle stats = new Bundle();
                stats.putString("result", "success");
                new AthenaCust("sdk_start_auth_callback", 7710)
                        .trackCommon(stats, null)
                        .submit();
            } else {
                // A missing code reaches the listener as 0.
                int errcode = args.getInt("error_code", 0);
                String msg = args.getString("error_message");
                if (listener != null) {
                    listener.onFailure(errcode, msg);
                }
                Bundle stats = new Bundle();
                stats.putString("result", "failure");
                stats.putInt("errcode", errcode);
                new AthenaCust("sdk_start_auth_callback", 7710)
                        .trackCommon(stats, null)
                        .submit();
            }
        }
    };
}
