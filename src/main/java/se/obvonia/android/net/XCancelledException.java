/*
 * Lets callers of load(XSession, uri) tell a cancel apart from a failed request.
 */
package se.obvonia.android.net;

/**
 * Thrown when a request's XSession was cancelled.
 */
public class XCancelledException extends Exception {

    public XCancelledException() {
        super("Cancelled");
    }
}
