/*
 * Runnable that requests a token with a GET to "/client/token", sending formData as query
 * parameters and no extra headers. The response text is wrapped in PalmTokenInfo before onSuccess;
 * an ApiException keeps its code and message.
 */
package app.account.http;

import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.Map;

import app.account.error.ApiException;

public class TokenTask implements Runnable {
    public final Map formData;
    public final ResultCallback callback;

    public final HttpClient client;

    public TokenTask(HttpClient client, Map formData, ResultCallback callback) {
        this.client = client;
        this.formData = formData;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String result = HttpClient.doGet(client, client.getBaseUrl() + "/client/token", null, formData);
            // Any exception from building PalmTokenInfo or from onSuccess is caught below and
            // reported as a failure.
            callback.onSuccess(new PalmTokenInfo(result));
        } catch (Exception e) {
            if (e instanceof ApiException) {
                ApiException ex = (ApiException) e;
                callback.onFailure(ex.code, ex.message);
            } else {
                // Non-API failures here are -1, unlike the 40103 used by RequestTask and
                // AuthCodeTask.
                callback.onFailure(-1, e.getMessage());
            }
        }
    }
}
