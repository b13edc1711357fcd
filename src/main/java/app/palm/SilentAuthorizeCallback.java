/*
 * Receives the outcome of a silent sign-in handled by the in-process account module and passes it
 * to the listener of its SilentAuthorizeTask. Success is signalled only by a "token_info" key: the
 * listener gets a PalmAuthResult, the tokens are merged into the stored "open_ids" map, and any
 * "linked_id" is saved. Any other bundle is a failure, and its error code and message are passed
 * on. Each outcome also sets "result" in the task's trackBundle and submits the same callback
 * event name that interactive sign-in uses.
 */
package app.palm;

import app.account.binding.AuthResponse;
import app.store.StoreHolder;
import palm.sdk.util.PalmUtils;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class SilentAuthorizeCallback extends AuthResponse.Stub {
    public final SilentAuthorizeTask task;

    public SilentAuthorizeCallback(SilentAuthorizeTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() throws RemoteException {
        if (task.listener != null) {
            task.listener.onCancel();
        }
        // Cancel, success and failure all submit this one event name and differ only in the
        // "result" value.
        task.trackBundle.putString("result", "cancel");
        new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.trackBundle, null).submit();
    }

    @Override
    public void onResult(Bundle bundle) throws RemoteException {
        if (bundle.containsKey("token_info")) {
            PalmAuthResult result = new PalmAuthResult(bundle);
            if (task.listener != null) {
                task.listener.onSuccess(result);
            }
            String openId = result.getOpenid();
            String accessToken = result.getAccessToken();
            // Storing needs both the openid and the access token. The listener already heard of
            // success before this point, and a storage failure is only logged.
            if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
                try {
                    StoreHolder storeHolder = StoreHolder.getInstance(task.sdk.appContext);
                    String data = storeHolder.storeManager.loadString("open_ids");
                    // A missing or empty stored value starts from an empty object.
                    JSONObject jsonObject = TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
                    JSONObject object = new JSONObject();
                    object.put("access_token", result.getAccessToken());
                    object.put("refresh_token", result.getRefreshToken());
                    object.put("appid", task.sdk.authParam.getAppid());
                    // Values are JSON text inside the JSON map, keyed by openid. Signing in again
                    // under the same openid overwrites the earlier tokens and appid.
                    jsonObject.put(openId, object.toString());
                    data = jsonObject.toString();
                    storeHolder.storeManager.saveString("open_ids", data);
                } catch (Exception e) {
                    PalmUtils.logger.e(Log.getStackTraceString(e));
                }
            }
            // It is saved only when present, so an earlier linked_id survives results that omit
            // it. listenPalmAppStatus checks it against the signed-in account.
            String linkedId = bundle.getString("linked_id");
            if (linkedId != null) {
                StoreHolder.getInstance(task.sdk.appContext).storeManager.saveString("linked_id", linkedId);
            }
            task.trackBundle.putString("result", "success");
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.trackBundle, null).submit();
        } else {
            // Without an error_code entry, 0 is reported.
            int errcode = bundle.getInt("error_code", 0);
            String errmsg = bundle.getString("error_message");
            if (task.listener != null) {
                task.listener.onFailure(errcode, errmsg);
            }
            task.trackBundle.putString("result", "failure");
            task.trackBundle.putInt("errcode", errcode);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.trackBundle, null).submit();
        }
    }
}
