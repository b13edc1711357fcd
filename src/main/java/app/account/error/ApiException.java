/*
 * Checked exception carrying a numeric error code and a message from API calls.
 */
package app.account.error;

public class ApiException extends Exception {

    public int code;
    public String message;


    public ApiException(int code, String message){
        this.code = code;
        this.message = message;

    }
}
