/*
 * Runnable that sends a GET to "/openapi/user/expire-token" with the given headers and query
 * parameters and reports the response text or an error code to the callback.
 */
package app.account.http;

import java.util.Map;

import app.account.error.ApiException;

public class ExpireTokenTask implements Runnable {
    public final Map headers;
    public final Map params;
    public final ResultCallback callback;

    public final HttpClient client;

    public ExpireTokenTask(HttpClient client, Map headers, Map params, ResultCallback callback) {
        this.client = client;
        this.headers = headers;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String result = HttpClient.doGet(client, client.getBaseUrl() + "/openapi/user/expire-token", headers, params);
            // The callback may be null; both the result and any failure are then dropped.
            if (callback != null) {
                callback.onSuccess(result);
            }
        } catch (Exception e) {
            if (callback == null) {
                return;
            }
            if (e instanceof ApiException) {
                ApiException ex = (ApiException) e;
                callback.onFailure(ex.code, ex.message);
            } else {
                // Non-API failures are reported as -1.
                callback.onFailure(-1, e.getMessage());
            }
        }
    }
}
