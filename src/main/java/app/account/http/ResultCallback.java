/*
 * Receives one request's outcome: either a result value, or an error code with a message.
 */
package app.account.http;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onFailure(int code, String message);
}
