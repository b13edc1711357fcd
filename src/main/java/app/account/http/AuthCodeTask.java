/*
 * Runnable that fetches an OAuth authorization code with a GET to "/oauth/authorize" on the base
 * URL and hands the resulting string to the callback. An ApiException keeps its code and message;
 * any other exception is reported as ERROR_NETWORK.
 */
package app.account.http;

import com.transsion.palmsdk.PalmConstants;

import java.util.Map;

import app.account.error.ApiException;

public class AuthCodeTask implements Runnable {
    public final Map headers;
    public final Map params;
    public final ResultCallback callback;

    public final HttpClient client;

    public AuthCodeTask(HttpClient client, Map headers, Map params, ResultCallback callback) {
        this.client = client;
        this.headers = headers;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String result = HttpClient.doGet(client, client.getBaseUrl() + "/oauth/authorize", headers, params);
            // An exception thrown by onSuccess is also caught below and reported through
            // onFailure.
            callback.onSuccess(result);
        } catch (Exception e) {
            if (e instanceof ApiException) {
                ApiException ex = (ApiException) e;
                callback.onFailure(ex.code, ex.message);
            } else {
                callback.onFailure(PalmConstants.ERROR_NETWORK, e.getMessage());
            }
        }
    }
}
