/*
 * Runnable that calls base URL plus path and reports the response text or an error code to the
 * callback. A null or empty formData sends a GET without query parameters; otherwise formData is
 * posted as a form. In both cases the headers are sent. ApiException keeps its code and message,
 * and other exceptions become ERROR_NETWORK.
 */
package app.account.http;

import com.transsion.palmsdk.PalmConstants;

import java.util.Map;

import app.account.error.ApiException;

public class RequestTask implements Runnable {

    public final HttpClient client;
    public final Map headers;
    public final Map formData;
    public final String path;
    public final ResultCallback callback;

    public RequestTask(HttpClient client, Map formData, String path, Map headers, ResultCallback callback) {
        this.client = client;
        this.formData = formData;
        this.path = path;
        this.headers = headers;
        this.callback = callback;
    }


    @Override
    public void run() {
        String result;
        try {
            // For example, an empty map sends a GET, and {"a":1} is posted as "a=1".
            if (formData == null || formData.size() == 0) {
                result = HttpClient.doGet(client, client.getBaseUrl() + path, headers, null);
            } else {
                result = client.doPost(client.getBaseUrl() + path, headers,formData);
            }
            // An exception from onSuccess is also caught below and reported through onFailure.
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
