/*
 * Routes WebView navigation: network URLs load in the view itself, and other schemes are started
 * as intents through the owning activity. URLs of the bankid scheme are rewritten by startBankId
 * and sent to one fixed package, while other non-network URLs are parsed as intent URIs. Both
 * paths end in startExternalIntent, which shows an alert only when that package is missing. Load
 * errors from both WebView error callbacks end in a single log line.
 */
package se.obvonia.android.helpers.WebView;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;

public class XWebViewClient extends WebViewClient {

    private ActivityXBase activity;

    public XWebViewClient(ActivityXBase activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtils.print_trace();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.print_trace();
        
        // isNetworkUrl is true for http and https URLs, and those return false below so the
        // WebView loads them itself.
        boolean isNetwork = URLUtil.isNetworkUrl(url);
        if (!isNetwork) {
            Intent intent = null;
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if ("bankid".equals(scheme)) {
                    startBankId(uri);
                    return true;
                }
            } catch (URISyntaxException ex) {
            }
            
            // A URL that java.net.URI cannot parse is not treated as bankid and falls through to
            // intent parsing. A URL that Intent.parseUri also rejects returns false, which hands
            // it back to the WebView.
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
            // Requiring the browsable category and clearing the component and selector makes the
            // intent resolve as an ordinary link, not to a component the page names. True is
            // returned even if no app handles the intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startExternalIntent(intent);
            return true;
        } else {
            return false;
        }
    }

    private void startBankId(URI uri) {
        StringBuilder sb = new StringBuilder();
        sb.append("bankid:///?");
        boolean firstParameter = true;
        List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF8");
        for (NameValuePair pair : params) {
            if ("redirect".equals(pair.getName())) {
                continue;
            }
            if (!firstParameter) {
                sb.append("&");
            }
            firstParameter = false;
            sb.append(pair.getName());
            sb.append("=");
            sb.append(pair.getValue());
        }
        // The separator is needed only when at least one parameter was kept.
        if (!firstParameter) {
            sb.append("&");
        }
        sb.append("redirect=null");
        LogUtils.d(sb.toString());
        Intent intent = new Intent();
        // Fixing the package makes startActivity throw ActivityNotFoundException when that app is
        // not installed, and startExternalIntent turns that into an alert.
        intent.setPackage("com.bankid.bus");
        intent.setAction("android.intent.action.VIEW");
        Uri data = Uri.parse(sb.toString());
        intent.setData(data);
        startExternalIntent(intent);
    }


    /**
     * With no activity nothing starts. A missing handler for any other intent is ignored without
     * notice.
     */
    private void startExternalIntent(Intent intent) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if ("com.bankid.bus".equals(intent.getPackage())) {
                Alert.show(activity, activity.getString(R.string.tr_16_887));
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.print_trace();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Delegates to the four-argument overload so both callback forms share one mapping and one
        // log call.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String errorMessage = "";
        // Only the listed codes get a label; any other code logs an empty message.
        switch (errorCode) {
            case ERROR_AUTHENTICATION:
                errorMessage = formatError("ERROR_AUTHENTICATION");
                break;
            case ERROR_PROXY_AUTHENTICATION:
                errorMessage = formatError("ERROR_PROXY_AUTHENTICATION");
                break;
            case ERROR_CONNECT:
                errorMessage = formatError("ERROR_CONNECT");
                break;
            case ERROR_TIMEOUT:
                errorMessage = formatError("ERROR_TIMEOUT");
                break;
            case ERROR_FAILED_SSL_HANDSHAKE:
                errorMessage = formatError("ERROR_FAILED_SSL_HANDSHAKE");
                break;
            case ERROR_TOO_MANY_REQUESTS:
                errorMessage = formatError("ERROR_TOO_MANY_REQUESTS");
                break;
            case ERROR_FILE_NOT_FOUND:
                errorMessage = formatError("NOT_FOUND");
                break;
            default:
                errorMessage = "";
                break;
        }

        LogUtils.d("onReceivedError", errorMessage);
    }
    
    private String formatError(String errorText) {
        return "(" + errorText + ")";
    }

}
