/*
 * Coordinates authorisation requests inside the host app as a singleton. It keeps every pending
 * PalmAuthRequest in a concurrent map keyed by request id. handleAuthRequest registers the
 * request, then checks login state through XNManager and silent mode. It then starts the silent
 * auth service, the auth screen, or the login screen, passing only the request id. The started
 * component is expected to recover the full request with getAuthRequest. handleStatusRequest
 * answers directly by setting a result Bundle on the request.
 */
package com.transsion.palmsdk.auth;

import palm.sdk.util.PalmUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PalmAuthManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile PalmAuthManager sPalmAuthManager;

    private final Map<String, PalmAuthRequest> mAuthRequestMap;
    private final Context mContext;

    private PalmAuthManager(Context context) {
        // Keeps the application context so the singleton does not hold on to whatever context the
        // first caller passed.
        this.mContext = context.getApplicationContext();
        this.mAuthRequestMap = new ConcurrentHashMap<>();
    }

    /**
     * Only the context from the first call is used. Arguments passed on later calls are ignored.
     */
    public static PalmAuthManager getInstance(Context context) {
        if (sPalmAuthManager == null) {
            synchronized (PalmAuthManager.class) {
                if (sPalmAuthManager == null) {
                    sPalmAuthManager = new PalmAuthManager(context);
                }
            }
        }
        return sPalmAuthManager;
    }

    private List<String> parseSSOWhiteList(String cloudConfig) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(cloudConfig)) {
            try {
                JSONObject object = new JSONObject(cloudConfig);
                JSONArray jsonArray = object.getJSONArray("cloudClientConfigs");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item.getInt("type") != PalmConstants.TYPE_SSO_WHITE_LIST) {
                        continue;
                    }
                    JSONObject config = item.getJSONObject("configMap");
                    JSONArray packageList = config.getJSONArray("support");
                    for (int j = 0; j < packageList.length(); j++) {
                        list.add(packageList.getString(j));
                    }
                    break;
                }
            } catch (Exception e) {
                PalmUtils.logger.e(Log.getStackTraceString(e));
            }
        }
        return list;
    }

    public void handleAuthRequest(PalmAuthRequest authRequest) {
        // The request must be registered before any intent is sent. Otherwise the started
        // component could look up the id before it exists.
        addAuthRequest(authRequest);
        try {
            XNManager account = XNManager.getInstance();
            boolean isLogged = account.isLogged(mContext);
            PalmUtils.logger.d("PalmID isLogged = " + isLogged);
            if (isLogged) {
                // 已经登录
                if (authRequest.isSilentMode()) {
                    // Logged in and silent: starts a service in this package, so no UI appears.
                    Intent intent = new Intent("intent.action.SILENT_PALM_ID_AUTH");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("auth_request", authRequest.getAuthRequestId());
                    mContext.startService(intent);
                } else {
                    Intent intent = new Intent("intent.action.PALM_ID_AUTH");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("auth_request", authRequest.getAuthRequestId());
                    // NEW_TASK is required because mContext is an application context, not an
                    // Activity, and Android rejects startActivity from such a context without it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else {
                if (authRequest.isSilentMode()) {
                    // Not logged in and silent: fails at once with ERROR_NOT_LOGIN instead of
                    // showing a login screen.
                    authRequest.setException(PalmConstants.ERROR_NOT_LOGIN, "palm id not login");
                } else {
                    // 没有登录, 启动登录界面
                    Intent intent = new Intent("com.palm.id.action.ACCOUNT.MAIN");
                    intent.setPackage(mContext.getPackageName());
                    // The login screen gets the requesting package as "source" and the request id,
                    // so it can continue this request after sign-in.
                    intent.putExtra("isFinish", true);
                    intent.putExtra("source", authRequest.getAuthParam().getPkgName());
                    intent.putExtra("auth_request", authRequest.getAuthRequestId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        } catch (Exception e) {
            // Any failure in this block, such as no component matching an intent, is reported as
            // ERROR_REMOTE.
            PalmUtils.logger.e(Log.getStackTraceString(e));
            authRequest.setException(PalmConstants.ERROR_REMOTE, "palm id app error");
        }
    }

    public void handleStatusRequest(PalmAuthRequest authRequest) {
        addAuthRequest(authRequest);
        try {
            XNManager account = XNManager.getInstance();
            boolean isLogged = account.isLogged(mContext);
            PalmUtils.logger.d("PalmID isLogged = " + isLogged);
            if (isLogged) {
                Bundle result = new Bundle();
                try {
                    String accountInfo = account.getAccountInfo(mContext);
                    JSONObject json = new JSONObject(accountInfo);
                    // Stores the decimal hashCode of xuanniaoId, not the id itself. For example,
                    // "abc" yields "96354". If the account info is null or unparsable, the Bundle
                    // stays empty but is still delivered as the result.
                    result.putString("logged_id", String.valueOf(json.getString("xuanniaoId").hashCode()));
                } catch (Exception e) {
                    PalmUtils.logger.e(Log.getStackTraceString(e));
                }
                authRequest.setResult(result);
            } else {
                Bundle result = new Bundle();
                // Not logged in: the result carries only "status" with STATUS_NOT_LOGIN.
                result.putInt("status", PalmConstants.STATUS_NOT_LOGIN);
                authRequest.setResult(result);
            }
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
            authRequest.setException(PalmConstants.ERROR_REMOTE, "palm id app error");
        }
    }

    public void addAuthRequest(PalmAuthRequest request) {
        request.setAuthManager(this);
        // A request reusing an existing id replaces the older entry.
        mAuthRequestMap.put(request.getAuthRequestId(), request);
        PalmUtils.logger.d("begin request id = " + request.getAuthRequestId());
    }

    public void removeAuthRequest(String requestId) {
        mAuthRequestMap.remove(requestId);
        PalmUtils.logger.d("end request id = " + requestId);
    }

    public PalmAuthRequest getAuthRequest(String requestId) {
        // Returns early because ConcurrentHashMap rejects a null key, and an empty id can never
        // match a request.
        if (TextUtils.isEmpty(requestId)) {
            return null;
        }
        return mAuthRequestMap.get(requestId);
    }

    public void cancelAuthOp(String requestId) {
        // Unknown or already removed ids are silently ignored.
        PalmAuthRequest request = mAuthRequestMap.get(requestId);
        if (request != null) {
            request.onCancel();
        }
    }
}
