/*
 * Runs a bound Android service that exposes an AuthService binder with two calls, startAuth and
 * silentAuth. Each call reads a PalmAuthParam from the incoming Bundle and wraps it with the
 * caller's AuthResponse in a PalmAuthRequest. It then queues a task on the shared executor, so the
 * binder thread returns right away. AuthTask hands the request to
 * PalmAuthManager.handleAuthRequest, and StatusTask hands it to handleStatusRequest.
 */
package com.transsion.palmsdk.auth;

import app.account.binding.AuthResponse;
import app.account.binding.AuthService;

import palm.sdk.util.PalmUtils;
import palm.sdk.util.TaskExecutor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.data.PalmAuthRequest;

public class PalmAuthService extends Service {

    public Context appContext;

    @Override
    public void onCreate() {
        // The tasks below read this field, so it must be set before any binder call can queue
        // work.
        this.appContext = getApplicationContext();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the default restart behaviour. All work arrives through the binder.
        return super.onStartCommand(intent, flags, startId);
    }

    public final AuthService.Stub binder = new AuthService.Stub() {

        @Override
        public void startAuth(Bundle data, AuthResponse authResponse) throws RemoteException {
            try {
                // The Bundle arrives from another process. Without this app's class loader,
                // unparcelling PalmAuthParam would fail to find the class.
                data.setClassLoader(getClass().getClassLoader());
                PalmAuthParam authParam = data.getParcelable("auth_param");
                // A missing parameter is answered right away with ERROR_ARGUMENT. With a null
                // response object, the caller gets nothing back.
                if (authParam == null) {
                    if (authResponse != null) {
                        Bundle res = new Bundle();
                        res.putInt("error_code", PalmConstants.ERROR_ARGUMENT);
                        res.putString("error_message", "invalid arguments");
                        authResponse.onResult(res);
                    }
                    return;
                }
                PalmAuthRequest request = new PalmAuthRequest(authParam, false, authResponse);
                // A missing key reads as false, so requests are interactive unless the caller asks
                // for silent mode.
                boolean silentMode = data.getBoolean("silent_mode");
                request.setSilentMode(silentMode);
                TaskExecutor.getInstance().executor.execute(new AuthTask(request));
            } catch (Exception e) {
                // Exceptions are only logged, and the caller receives no result.
                PalmUtils.logger.e(Log.getStackTraceString(e));
            }
        }

        /**
         * 获取登录状态
         *
         * @param data: 数据包括 PalmAuthParam.class
         * @param cb    异步返回状态值
         */
        @Override
        public void silentAuth(Bundle data, AuthResponse cb) throws RemoteException {
            try {
                data.setClassLoader(getClass().getClassLoader());
                PalmAuthParam authParam = data.getParcelable("auth_param");
                if (authParam == null) {
                    if (cb != null) {
                        Bundle res = new Bundle();
                        // Unlike startAuth, a missing parameter is reported as a "status" of
                        // STATUS_CONNECT_FAIL rather than an error code.
                        res.putInt("status", PalmConstants.STATUS_CONNECT_FAIL);
                        cb.onResult(res);
                    }
                    return;
                }
                TaskExecutor.getInstance().executor.execute(new StatusTask(new PalmAuthRequest(authParam, false, cb)));
            } catch (Exception e) {
                PalmUtils.logger.e(Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Declared as an inner (non-static) class so run() can read the enclosing service's
     * appContext.
     */
    public class AuthTask implements Runnable {

        public final PalmAuthRequest request;

        public AuthTask(PalmAuthRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            PalmAuthManager.getInstance(appContext).handleAuthRequest(request);
        }
    }

    public class StatusTask implements Runnable {
        public final PalmAuthRequest request;

        public StatusTask(PalmAuthRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            PalmAuthManager.getInstance(appContext).handleStatusRequest(request);
        }
    }


}
