/*
 * Holds a process-wide singleton that forwards account queries to a pluggable AccountProvider.
 * Until a provider is set, the queries answer false or null. removeAccount reads the stored
 * "open_ids" JSON and schedules one ExpireTokenTask per open id on the shared executor. Each
 * task's success callback removes its id and saves the shrunken JSON back, so ids whose requests
 * fail stay stored.
 */
package com.transsion.palmsdk.account;

import app.account.http.ExpireTokenTask;
import app.account.http.HttpClient;
import app.account.http.ResultCallback;
import app.store.StoreHolder;

import palm.sdk.util.PalmUtils;
import palm.sdk.util.TaskExecutor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class XNManager {

    private XNManager() {
    }


    /**
     * The JVM creates the instance the first time InstanceHolder is loaded, which is the first
     * getInstance() call. Class initialisation makes that creation happen exactly once.
     */
    public static class InstanceHolder {
        public static XNManager instance = new XNManager();
    }

    public static XNManager getInstance() {
        return InstanceHolder.instance;
    }

    // --- wrap api

    private AccountProvider accountProvider;

    public interface AccountProvider {

        boolean isLogged(Context context);

        String getToken(Context context);

        String getAccountInfo(Context context);

        String getCloudConfig(Context context);
    }

    /**
     * Replaces any earlier provider. Until the first call, isLogged returns false and the three
     * getters return null.
     */
    public void setAccountProvider(AccountProvider provider) {
        this.accountProvider = provider;
    }

    public boolean isLogged(Context context) {
        if (accountProvider != null) {
            return accountProvider.isLogged(context);
        }
        return false;
    }

    public String getToken(Context context) {
        if (accountProvider != null) {
            return accountProvider.getToken(context);
        }
        return null;
    }

    public String getAccountInfo(Context context) {
        if (accountProvider != null) {
            return accountProvider.getAccountInfo(context);
        }
        return null;
    }

    public String getCloudConfig(Context context) {
        if (accountProvider != null) {
            return accountProvider.getCloudConfig(context);
        }
        return null;
    }

    /**
     * Expects "open_ids" to be a JSON object whose keys are open ids. Each value is a string that
     * itself holds JSON with access_token, appid and refresh_token. The method returns before any
     * request finishes, and nothing is stored or done when the saved value is empty.
     */
    public void removeAccount(final Context context) {
        String data = StoreHolder.getInstance(context).storeManager.loadString("open_ids");
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            final JSONObject object = new JSONObject(data);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String openId = keys.next();
                // The value is parsed from a string, not read as a nested object. If any of the
                // three fields is missing, a JSONException ends the loop. Tasks already queued for
                // earlier ids still run.
                JSONObject accountObj = new JSONObject(object.getString(openId));
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accountObj.getString("access_token"));
                headers.put("Client-ID", accountObj.getString("appid"));
                Map<String, String> params = new HashMap<>();
                params.put("refresh-token", accountObj.getString("refresh_token"));
                HttpClient client = HttpClient.getInstance();
                // Several tasks can complete at the same time, and all of them change the one
                // shared object.
                ResultCallback<String> callback = new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // success expire token: store the ids that are still left
                        synchronized (object) {
                            object.remove(openId);
                            // Once the last id is gone, an empty string is saved, and the next
                            // removeAccount returns at the isEmpty check.
                            if (object.length() == 0) {
                                StoreHolder.getInstance(context).storeManager.saveString("open_ids", "");
                            } else {
                                StoreHolder.getInstance(context).storeManager.saveString("open_ids", object.toString());
                            }
                        }
                    }

                    // On failure the id is left in the stored JSON, so a later removeAccount sends
                    // its expire request again.
                    @Override
                    public void onFailure(int code, String message) {

                    }
                };
                // Each open id gets its own task.
                TaskExecutor.getInstance().executor.execute(
                        new ExpireTokenTask(client, headers, params, callback));
            }

        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
    }


}
