/*
 * Carries a failed reply's status as a number callers can test, with the message "Status "
 * followed by the code.
 */
package se.obvonia.android.net;

/**
 * A reply whose status is not OK. The code is an HTTP status or one of the backend's own error
 * codes, such as 3045.
 */
public class HttpException extends Exception {

    public final int code;

    public HttpException(int code) {
        super("Status " + code);
        this.code = code;
    }
}
