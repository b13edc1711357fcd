/*
 * Provides the app-facing entry point for signing in and calling the account API. createInstance
 * builds one PalmIdSdk per application context and caches it in a static map. instance() looks
 * that object up again, and falls back to a new PalmIdStub when nothing is cached. The abstract
 * methods report results through the three listener interfaces declared at the bottom.
 */
package com.transsion.palmsdk;

import app.palm.PalmIdSdk;
import app.palm.PalmIdStub;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("SpellCheckingInspection")
public abstract class PalmID {

    /**
     * Keyed by application context, so all activities of one app share one entry. Every read and
     * write happens while holding the PalmID.class lock.
     */
    private static final HashMap<Context, PalmID> sInstanceMap = new HashMap<>(4);
    /**
     * Holds the first application context seen by createInstance and is exposed through
     * getContext().
     */
    private static Context sAppContext;

    public static Context getContext() {
        return sAppContext;
    }

    @NonNull
    public static PalmID createInstance(@NonNull Context context,
            @NonNull PalmAuthParam authParam) {
        if (context == null || authParam == null) {
            throw new IllegalArgumentException("invalid arguments");
        }
        // Only the first successful call sets this, and later calls never replace it. This check
        // runs outside the lock below.
        if (sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }
        synchronized (PalmID.class) {
            Context key = context.getApplicationContext();
            PalmID instance;
            // Example: if two activities of the same app each call createInstance, both resolve to
            // one key. The second call gets the first PalmIdSdk back, and its authParam is
            // ignored.
            if (!sInstanceMap.containsKey(key)) {
                instance = new PalmIdSdk(context, authParam);
                sInstanceMap.put(key, instance);
            } else {
                instance = sInstanceMap.get(key);
            }
            return instance;
        }
    }

    /**
     * Never returns null. A null context, or an app that never called createInstance, gets a fresh
     * PalmIdStub. That stub is not cached, so each such call creates a new object.
     */
    public static PalmID instance(Context context) {
        if (context == null) {
            return new PalmIdStub();
        }
        synchronized (PalmID.class) {
            PalmID instance = sInstanceMap.get(context.getApplicationContext());
            if (instance == null) {
                instance = new PalmIdStub();
            }
            return instance;
        }
    }


    /**
     * 授权
     *
     * @param activity context 所需Activity
     * @param callback 回调使用
     */
    public abstract void authorize(@NonNull Activity activity,
            @NonNull IPalmAuthListener callback);


    /**
     * 构造参数后授权
     *
     * @param param    构造的auth参数
     * @param callback 回调使用
     */
    @Deprecated
    public abstract void authorize(@NonNull PalmAuthParam param,
            @NonNull IPalmAuthListener callback);


    /**
     * @param param       构造的auth参数
     * @param authCode    用户的 token
     * @param callback    回调使用
     */
    public abstract void authorize(@NonNull PalmAuthParam param, String authCode,
            @NonNull IPalmAuthListener callback);

    /**
     * @param callback 回调使用
     */
    public abstract void listenPalmAppStatus(@NonNull IPalmStatusListener callback);


    public abstract void callOpenApi(String path, String accessToken, Map<String, Object> parameter,
            @NonNull IPalmApiListener<String> listener);

    public abstract void refreshToken(String refreshToken,
            @NonNull IPalmApiListener<PalmTokenInfo> listener);


    /**
     * open palm id center
     *
     * @param activity activity
     */
    public abstract void openPalmCenter(@NonNull Activity activity, String authCode);


    /**
     * open palm user profile
     *
     * @param activity activity
     */
    public abstract void openUserProfile(@Nullable Activity activity, String authCode);


    /**
     * palm id 注销接口
     *
     * @param callback 回调使用
     */
    public abstract void logout(@NonNull IPalmApiListener<Boolean> callback);


    public interface IPalmAuthListener {
        void onSuccess(PalmAuthResult authResult);

        void onCancel();

        void onFailure(int errorCode, String message);
    }

    public interface IPalmApiListener<T> {
        void onSuccess(T data);

        void onFailure(int code, String message);
    }

    public interface IPalmStatusListener {
        void onSignIn(int status);
        void onSignOut(int status);
    }
}
