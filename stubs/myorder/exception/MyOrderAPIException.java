/* Stand-in for the core SDK's API error (the real SDK can't be had here). */
package myorder.exception;

/**
 * An error answered by the payment server: an error code the screens test (SESSION_ERROR,
 * BANKACCOUNT_ERROR, EMAIL_ERROR, or null) and a message for the user.
 */
public class MyOrderAPIException extends Exception {

    public static final String SESSION_ERROR = "SESSION_ERROR";

    private final String errorCode;

    public MyOrderAPIException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
