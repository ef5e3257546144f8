/*
 * Relays the Klarna page's result to the app. WebView calls the JavascriptInterface method on a
 * background thread, and the method posts the call to a Handler bound to the main looper, so
 * Callbacks always runs on the UI thread.
 */
package se.obvonia.android.mobitime.payment.klarnapayments.JSInterface;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The bridge the Klarna page reports through ("Android" in the page's script). The page calls
 * klarnaPaymentsDone with the authorization token, or with an error; the callbacks are told on
 * the UI thread.
 */
public class KlarnaJSInterface {

    public interface Callbacks {
        void klarnaPaymentsDone(String authToken, String err);
    }

    private final Handler handler;
    private final Callbacks callbacks;

    public KlarnaJSInterface(Context context, Callbacks callbacks) {
        // The main looper is taken from whatever Context is given, so any Context works here.
        this.handler = new Handler(context.getMainLooper());
        this.callbacks = callbacks;
    }

    @JavascriptInterface
    public void klarnaPaymentsDone(final String authToken, final String err) {
        // The call is posted rather than run directly so that UI work stays off the WebView's
        // JavaScript thread; both strings are passed on unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.klarnaPaymentsDone(authToken, err);
            }
        });
    }
}
