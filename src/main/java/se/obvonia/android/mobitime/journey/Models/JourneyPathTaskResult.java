/*
 * Holds a code and an untyped payload, so readers check resultCode before casting data.
 */
package se.obvonia.android.mobitime.journey.Models;

/** What a journey path fetch gave: RESULT_PATH with the JourneyMapPath, or RESULT_ERROR with the error. */
public class JourneyPathTaskResult {

    public static final int RESULT_ERROR = 0, RESULT_PATH = 1;

    public final int resultCode;
    /**
     * A JourneyMapPath when the code is RESULT_PATH.
     */
    public final Object data;

    public JourneyPathTaskResult(int resultCode, Object data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
