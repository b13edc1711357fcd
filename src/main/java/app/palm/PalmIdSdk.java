/*
 * Implements the sign-in SDK entry points: interactive, silent and auth-code sign-in, status
 * listening, logout, authenticated open API calls, token refresh, and opening the account center
 * or profile. The constructor runs init, which records analytics, refreshes the cached cloud
 * config in the background, sets fullSdk when the bundled account module is present, and registers
 * statusReceiver. Most calls then choose between binding to the separate account app, using the
 * in-process account module, or opening a web page. They share one rule: go to the app unless the
 * full SDK has a signed-in local account. Network work runs on TaskExecutor, and each call records
 * a start event through its trackBundle.
 */
package app.palm;

import app.account.binding.AccountBindingConnection;
import app.account.binding.AuthStatusReceiver;
import app.account.http.AuthCodeTask;
import app.account.http.HttpClient;
import app.account.http.RequestTask;
import app.account.http.ResultCallback;
import app.account.http.TokenTask;
import app.store.StoreHolder;
import palm.sdk.util.GoogleAdIdFetcher;
import palm.sdk.util.PalmUtils;
import palm.sdk.util.TaskExecutor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.athenacust.AthenaCust;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.data.PalmTokenInfo;
import com.transsion.palmsdk.ui.PalmWebActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PalmIdSdk extends PalmID {
    /**
     * This is the application context, so the SDK keeps no reference to a caller's activity
     * through it.
     */
    public final Context appContext;
    public final PalmAuthParam authParam;
    /**
     * Each authorize(Activity, ...) call replaces it, and AuthorizeTask reads it later on the
     * executor thread. The reference is weak, so a closed screen can be collected.
     */
    public WeakReference<Activity> activityRef;
    /**
     * init creates it; listenPalmAppStatus and logout then park their listeners or the app
     * connection on it.
     */
    public AuthStatusReceiver statusReceiver;
    /**
     * init sets this to true only when both account module classes load.
     */
    public boolean fullSdk = false;

    public PalmIdSdk(Context context, PalmAuthParam param) {
        appContext = context.getApplicationContext();
        authParam = param;
        // setupApp runs with the caller's context before init, which reads the appid from
        // authParam.
        authParam.setupApp(context);
        init(appContext);
    }

    @Override
    public void authorize(final Activity activity, final IPalmAuthListener listener) {
        // This bundle travels with the task into AuthorizeCallback, which adds the final result to
        // it.
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_start_auth", 7710).trackCommon(trackBundle, null).submit();
        // The argument and network checks fail synchronously on the caller's thread. Only after
        // both pass is the activity remembered and the task queued.
        if (activity == null) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_ARGUMENT, "invalid arguments");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_ARGUMENT);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        activityRef = new WeakReference<Activity>(activity);
        TaskExecutor.getInstance().executor.execute(new AuthorizeTask(this, listener, trackBundle));
    }

    @Override
    @Deprecated
    public void authorize(PalmAuthParam param, IPalmAuthListener listener) {
        // Silent sign-in sends the caller's param in the request but routes with the constructor's
        // authParam. It takes no activity because SilentAuthorizeTask starts none itself.
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", param.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_start_auth", 7710).trackCommon(trackBundle, null).submit();
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        TaskExecutor.getInstance().executor.execute(new SilentAuthorizeTask(this, param, listener, trackBundle));
    }

    @Override
    public void authorize(PalmAuthParam param, String authCode, IPalmAuthListener listener) {
        final Bundle trackBundle = new Bundle();
        // Both appids are tracked: the SDK's own and the one in param, which is also sent as
        // Client-ID.
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("appid_v", param.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_start_auth", 7710).trackCommon(trackBundle, null).submit();
        // The appid in param and the auth code must both be non-empty; the code is sent as a
        // Bearer token.
        if (TextUtils.isEmpty(param.getAppid()) || TextUtils.isEmpty(authCode)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_ARGUMENT, "invalid arguments");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_ARGUMENT);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + authCode);
        String language;
        // On Android 7.0 and later, the first configured locale supplies the language, and missing
        // resources give an empty value. Earlier versions use the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources resources = appContext.getResources();
            if (resources != null) {
                language = resources.getConfiguration().getLocales().get(0).getLanguage();
            } else {
                language = "";
            }
        } else {
            language = Locale.getDefault().getLanguage();
        }
        headers.put("Language", language);
        headers.put("Client-ID", param.getAppid());
        headers.put("AppSign", authParam.getAppSign());
        headers.put("AppPackage", authParam.getPkgName());
        // The body starts from param's own fields, then sets grant_type and response_type last, so
        // values from param under those keys are overwritten.
        Map<String, Object> data = param.toMap();
        data.put("grant_type", "authorization_code");
        data.put("response_type", "code");
        HttpClient httpClient = HttpClient.getInstance();
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The server's "code" is copied to "auth_code" before the response is wrapped
                    // as token_info. A missing "code" or an unparsable body throws and is reported
                    // as ERROR_HTTP_REQ with the exception message.
                    jsonObject.put("auth_code", jsonObject.getString("code"));
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("token_info", jsonObject.toString());
                        listener.onSuccess(new PalmAuthResult(bundle));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Neither outcome of this request records a callback analytics event.
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
            }
        };
        TaskExecutor.getInstance().executor.execute(new AuthCodeTask(httpClient, headers, data, callback));
    }

    @Override
    public void listenPalmAppStatus(IPalmStatusListener listener) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_listen", 7710).trackCommon(trackBundle, null).submit();
        // This is the same routing rule as in the sign-in tasks: the app is used unless the full
        // SDK has a signed-in local account.
        boolean toPalmApp = !fullSdk || !XNManager.getInstance().isLogged(appContext);
        Intent intent = authParam.ignorePalmApp() ? null : PalmUtils.createPalmAccountIntent(appContext);
        PalmUtils.logger.d("palm id intent = " + intent + " toPalmApp = " + toPalmApp);
        if (intent != null && toPalmApp) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("auth_param", authParam);
            AccountBindingConnection connection = new AccountBindingConnection(appContext, intent, bundle, listener);
            connection.signingIn = true;
            boolean bound = false;
            // try binding to the palm app service up to twice
            for (int i = 0; i < 2 && !bound; i++) {
                try {
                    bound = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    PalmUtils.logger.e(Log.getStackTraceString(e));
                    bound = false;
                }
            }
            // After a successful bind, the listener is reached through the connection it was
            // given, so the receiver clears its own listener and keeps the connection instead.
            if (bound) {
                statusReceiver.statusListener = null;
                statusReceiver.connection = connection;
            } else {
                // Two failed binds are reported as a sign-out with STATUS_CONNECT_FAIL, not as an
                // error.
                if (listener != null) {
                    listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
                }
                trackBundle.putString("result", "out");
                trackBundle.putInt("status", PalmConstants.STATUS_CONNECT_FAIL);
                new AthenaCust("sdk_listen_callback", 7710).trackCommon(trackBundle, null).submit();
            }
        } else if (fullSdk) {
            if (XNManager.getInstance().isLogged(appContext)) {
                StoreHolder storeHolder = StoreHolder.getInstance(appContext);
                String linkedId = storeHolder.storeManager.loadString("linked_id");
                String accountId = null;
                try {
                    String json = XNManager.getInstance().getAccountInfo(appContext);
                    JSONObject jsonObject = new JSONObject(json);
                    // The account id is the decimal string of the hash of the "xuanniaoId" value.
                    // If the account JSON fails to parse, the id stays null.
                    accountId = String.valueOf(jsonObject.getString("xuanniaoId").hashCode());
                } catch (Exception e) {
                    PalmUtils.logger.e(Log.getStackTraceString(e));
                }
                // The user counts as unchanged when no linked_id was ever saved or it equals the
                // account id. For example, linked_id "12" with account id "12" reports sign-in,
                // while "12" against "34", or against a null id, reports STATUS_USER_CHANGE.
                if (TextUtils.isEmpty(linkedId) || TextUtils.equals(linkedId, accountId)) {
                    if (listener != null) {
                        listener.onSignIn(PalmConstants.STATUS_LOGGED_IN);
                    }
                    // Besides notifying the listener, a local broadcast announces the state to
                    // other components of this process.
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                    trackBundle.putString("result", "in");
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(trackBundle, null).submit();
                } else {
                    if (listener != null) {
                        listener.onSignOut(PalmConstants.STATUS_USER_CHANGE);
                    }
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                    trackBundle.putString("result", "out");
                    trackBundle.putInt("status", PalmConstants.STATUS_USER_CHANGE);
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(trackBundle, null).submit();
                }
            } else {
                if (listener != null) {
                    listener.onSignOut(PalmConstants.STATUS_NOT_LOGIN);
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                trackBundle.putString("result", "out");
                trackBundle.putInt("status", PalmConstants.STATUS_NOT_LOGIN);
                new AthenaCust("sdk_listen_callback", 7710).trackCommon(trackBundle, null).submit();
            }
            // In the full-SDK branch, the receiver keeps this listener for later changes and drops
            // any earlier app connection.
            statusReceiver.statusListener = listener;
            statusReceiver.connection = null;
        }
    }

    @Override
    public void logout(IPalmApiListener<Boolean> listener) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_logout", 7710).trackCommon(trackBundle, null).submit();
        // The network check applies even when logout would only report success locally, and this
        // failure records no result event.
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            return;
        }
        // Only a signed-in full SDK has a local session to end. The logout runs in a service
        // started by an intent limited to this package. The listener is left on statusReceiver,
        // which init registers for the SILENT_LOGOUT action.
        if (fullSdk && XNManager.getInstance().isLogged(appContext)) {
            if (listener != null) {
                statusReceiver.logoutListener = listener;
            }
            Intent intent = new Intent("intent.action.SILENT_LOGOUT");
            intent.setPackage(appContext.getPackageName());
            appContext.startService(intent);
        } else {
            // With no local session to end, success is reported at once.
            if (listener != null) {
                listener.onSuccess(true);
            }
        }
    }

    @Override
    public void callOpenApi(String apiPath, String authCode, Map<String, Object> data, IPalmApiListener<String> listener) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        // The API path is recorded in both the start event and the callback event.
        trackBundle.putString("param", apiPath);
        new AthenaCust("sdk_openapi", 7710).trackCommon(trackBundle, null).submit();
        if (TextUtils.isEmpty(apiPath) || TextUtils.isEmpty(authCode)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_ARGUMENT, "invalid arguments");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_ARGUMENT);
            new AthenaCust("sdk_openapi_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_openapi_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        // Only the auth code and the SDK appid go into the headers; data and apiPath are handed
        // unchanged to RequestTask.
        headers.put("Authorization", "Bearer " + authCode);
        headers.put("Client-ID", authParam.getAppid());
        HttpClient httpClient = HttpClient.getInstance();
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
                trackBundle.putString("result", "success");
                new AthenaCust("sdk_openapi_callback", 7710).trackCommon(trackBundle, null).submit();
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
                trackBundle.putString("result", "failure");
                trackBundle.putInt("errcode", code);
                new AthenaCust("sdk_openapi_callback", 7710).trackCommon(trackBundle, null).submit();
            }
        };
        TaskExecutor.getInstance().executor.execute(new RequestTask(httpClient, data, apiPath, headers, callback));
    }

    @Override
    public void refreshToken(String refreshToken, IPalmApiListener<PalmTokenInfo> listener) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_refresh_token", 7710).trackCommon(trackBundle, null).submit();
        if (TextUtils.isEmpty(refreshToken)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_ARGUMENT, "invalid arguments");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_ARGUMENT);
            new AthenaCust("sdk_refresh_token_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            trackBundle.putString("result", "failure");
            trackBundle.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_refresh_token_callback", 7710).trackCommon(trackBundle, null).submit();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("refresh_token", refreshToken);
        data.put("grant_type", "refresh_token");
        data.put("client_id", authParam.getAppid());
        // The refresh always uses the SDK's configured appid and scopes, not those of a param
        // passed to other calls.
        data.put("scope", authParam.getScopes());
        HttpClient httpClient = HttpClient.getInstance();
        ResultCallback<PalmTokenInfo> callback = new ResultCallback<PalmTokenInfo>() {
            @Override
            public void onSuccess(PalmTokenInfo result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
                trackBundle.putString("result", "success");
                new AthenaCust("sdk_refresh_token_callback", 7710).trackCommon(trackBundle, null).submit();
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
                trackBundle.putString("result", "failure");
                trackBundle.putInt("errcode", code);
                new AthenaCust("sdk_refresh_token_callback", 7710).trackCommon(trackBundle, null).submit();
            }
        };
        TaskExecutor.getInstance().executor.execute(new TokenTask(httpClient, data, callback));
    }

    @Override
    public void openPalmCenter(Activity activity, String authCode) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_open_palm_center", 7710).trackCommon(trackBundle, null).submit();
        // In Java, && binds tighter than ||, so the auth code is required only without the full
        // SDK, and a null activity always aborts. Invalid input is only logged, because this
        // method has no listener.
        if (activity == null || !fullSdk && TextUtils.isEmpty(authCode)) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            boolean toPalmApp = !fullSdk || !XNManager.getInstance().isLogged(appContext);
            Intent intent = authParam.ignorePalmApp() ? null : PalmUtils.createPalmAccountIntent(appContext);
            PalmUtils.logger.d("palm id intent = " + intent + " toPalmApp = " + toPalmApp);
            if (intent != null && toPalmApp) {
                // Keeps the account app's package but retargets the intent to that app's user
                // center screen.
                intent.setClassName(intent.getPackage(), "com.transsion.xuanniao.account.center.view.UserCenterActivity");
                activity.startActivity(intent);
            } else {
                // The class is loaded reflectively, so its absence throws. Like a failed
                // startActivity in either branch, that exception lands in the web fallback.
                Class cls = Class.forName("com.transsion.xuanniao.account.center.view.UserCenterActivity");
                Intent centerIntent = new Intent(appContext, cls);
                centerIntent.putExtra("showTPLogin", authParam.isShowTPLogin());
                activity.startActivity(centerIntent);
            }
        } catch (Exception e) {
            // fall back to the web user center
            Map<String, Object> data = new HashMap<String, Object>();
            // The locale tag and the auth code become data for the URL that HttpClient builds.
            // With the full SDK, the code may be empty here.
            data.put("lang", PalmUtils.getLocaleTag(appContext));
            data.put("token", authCode);
            Intent intent = new Intent(appContext, PalmWebActivity.class);
            intent.putExtra("target_url", HttpClient.getInstance().buildUrl("/palmid/sdk/#/user-center", data));
            activity.startActivity(intent);
        }
    }

    @Override
    public void openUserProfile(Activity activity, String authCode) {
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_open_user_profile", 7710).trackCommon(trackBundle, null).submit();
        // Uses the same argument rule and routing as openPalmCenter, but opens the profile screen
        // and passes no showTPLogin extra.
        if (activity == null || !fullSdk && TextUtils.isEmpty(authCode)) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            boolean toPalmApp = !fullSdk || !XNManager.getInstance().isLogged(appContext);
            Intent intent = authParam.ignorePalmApp() ? null : PalmUtils.createPalmAccountIntent(appContext);
            PalmUtils.logger.d("palm id intent = " + intent + " toPalmApp = " + toPalmApp);
            if (intent != null && toPalmApp) {
                intent.setClassName(intent.getPackage(), "com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                activity.startActivity(intent);
            } else {
                Class cls = Class.forName("com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                Intent profileIntent = new Intent(appContext, cls);
                activity.startActivity(profileIntent);
            }
        } catch (Exception e) {
            // fall back to the web user profile
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("lang", PalmUtils.getLocaleTag(appContext));
            data.put("token", authCode);
            Intent intent = new Intent(appContext, PalmWebActivity.class);
            intent.putExtra("target_url", HttpClient.getInstance().buildUrl("/palmid/sdk/#/user-profile", data));
            activity.startActivity(intent);
        }
    }

    public final void init(final Context context) {
        AthenaAnalytics.init(context, "", 7710, false);
        final Bundle trackBundle = new Bundle();
        trackBundle.putString("appid", authParam.getAppid());
        trackBundle.putString("version", "1.0.0.4");
        new AthenaCust("sdk_init", 7710).trackCommon(trackBundle, null).submit();
        GslbSdk.init(context, new String[]{"account.service.example"}, null);
        // palm_config holds the raw cloud response, the app list taken from it, and the time that
        // list was last stored.
        final SharedPreferences sharedPreferences = appContext.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        String configJson = sharedPreferences.getString("palm_app_array", null);
        long updateTime = sharedPreferences.getLong("palm_update_time", 0);
        // refresh the cloud config at most once a day
        if (configJson == null || Math.abs(System.currentTimeMillis() - updateTime) > PalmConstants.ONE_DAY) {
            TaskExecutor.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> data = new HashMap<String, Object>();
                    String simOperator = DeviceInfo.getSimOperator();
                    String mcc;
                    // The mobile country code is the first three characters of the SIM operator
                    // code, e.g. "123456" gives "123". A shorter or missing code sends an empty
                    // value.
                    if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
                        mcc = simOperator.substring(0, 3);
                    } else {
                        mcc = "";
                    }
                    data.put("mcc", mcc);
                    String osVersion;
                    try {
                        // SystemProperties is reached by reflection. The second property is read
                        // only when the first is empty, and any reflection error gives an empty
                        // version.
                        Method method = Class.forName("android.os.SystemProperties")
                                .getMethod("get", String.class, String.class);
                        osVersion = (String) method.invoke(null, "ro.tranos.version", "");
                        if (TextUtils.isEmpty(osVersion)) {
                            osVersion = (String) method.invoke(null, "ro.os_product.version", "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        osVersion = "";
                    }
                    data.put("osVersion", osVersion);
                    data.put("buildNumber", Build.DISPLAY);
                    data.put("androidVersion", Build.VERSION.RELEASE);
                    data.put("brand", Build.BRAND);
                    data.put("language", Locale.getDefault().getLanguage());
                    String appVersion;
                    try {
                        appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                        appVersion = "";
                    }
                    data.put("appVersion", appVersion);
                    try {
                        data.put("gaid", GoogleAdIdFetcher.getAdvertisingInfo(appContext).advertisingId);
                    } catch (Exception e) {
                        // the advertising id is optional
                    }
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Client-ID", "YOUR_CLIENT_ID");
                    HttpClient httpClient = HttpClient.getInstance();
                    String json;
                    try {
                        // A failed request leaves the stored config and timestamp untouched, so
                        // the next init tries again.
                        json = httpClient.doPost(httpClient.getBaseUrl() + "/app/cloud/config", headers, data);
                    } catch (Exception e) {
                        PalmUtils.logger.e(Log.getStackTraceString(e));
                        json = null;
                    }
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray jsonArray = jsonObject.getJSONArray("cloudClientConfigs");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The whole response is stored even when no entry has the matching
                            // type. palm_update_time only advances together with the app list, so
                            // such a response is fetched again on the next init.
                            editor.putString("cloudClientConfigs", json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                int type = object.getInt("type");
                                // config type 17 carries the palm app list
                                if (type == PalmConstants.TYPE_PALM_ID) {
                                    editor.putString("palm_app_array", object.getJSONObject("configMap").toString()).putLong("palm_update_time", System.currentTimeMillis());
                                    // Only the first matching entry is used.
                                    break;
                                }
                            }
                            // If parsing throws before this point, the editor is never applied and
                            // nothing is written.
                            editor.apply();
                        } catch (Exception e) {
                            PalmUtils.logger.e(Log.getStackTraceString(e));
                        }
                    }
                }
            });
        }
        // The receiver is keyed by this SDK's appid, and listenPalmAppStatus and logout both use
        // it.
        statusReceiver = new AuthStatusReceiver(authParam.getAppid());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent.action.PALM_ID_CHANGE");
        intentFilter.addAction("intent.action.SILENT_LOGOUT");
        try {
            // the full SDK bundles the account module classes
            Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
            Class.forName("com.transsion.xuanniao.account.login.view.LoginActivity");
            fullSdk = true;
            LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, intentFilter);
        } catch (Exception e) {
        }
        if (fullSdk) {
            XNManager.getInstance().isLogged(appContext);
        }
        if (!authParam.ignorePalmApp()) {
            // This is a second, system-wide registration for the same actions, skipped only when
            // the app route is disabled. With the full SDK present and the app route enabled, the
            // receiver is registered both ways.
            appContext.registerReceiver(statusReceiver, intentFilter);
        }
        PalmUtils.logger.d("initSDK isFullSDK = " + fullSdk);
    }
}
