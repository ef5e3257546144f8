/*
 * Runs a Klarna Payments checkout inside a WebView. onCreate binds the layout, measures the card
 * and sets up keyboard and touch handling, then onTicketPreviewCreated checks the system WebView,
 * configures it and calls createLoader. getOrderRequest adds this payment's fields to the base
 * order request, and readOrderReply stores the card session and terminal URL before loadKlarna
 * shows the page or buys at once. The page reports back through KlarnaJSInterface to
 * klarnaPaymentsDone, which passes the auth token to buyTicket on a background thread.
 * purchaseCanceled stays true until a purchase starts, and while it is true, leaving the screen or
 * hitting a load error removes the pending ticket.
 */
package se.obvonia.android.mobitime.payment.klarnapayments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.helpers.WebView.XWebViewClient;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.klarnapayments.JSInterface.KlarnaJSInterface;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class KlarnaPaymentsPaymentActivity extends AbstractPaymentActivity
    implements SimpleNotificationDialogFragment.IOnNotificationAccept, KlarnaJSInterface.Callbacks {
  private static final String TITLE = "Klarna Payments";
  /**
   * Minimum versionCode of the Android System WebView package, checked only on API 21 to 23 by
   * hasUpdatedWebViewVersion.
   */
  public static int WEBVIEW_TESTED_VERSIONCODE = 353808050;
  @BindView(R.id.cardView) protected CardView cardView;
  @BindView(R.id.linearContainer) protected LinearLayout layoutContainer;
  @BindView(R.id.scrollView) protected ScrollView scrollView;
  @BindView(R.id.webView) protected WebView webview;
  /**
   * Card height in pixels, set by a post in onCreate once layout has run; until then it is 0, and
   * onWindowFocusChanged does nothing.
   */
  public int wHeight;
  /**
   * Y of the last tap on the WebView, rounded up to a multiple of 100, used to scroll the field
   * into view when the keyboard opens.
   */
  public float touchedY;
  /**
   * A quarter of wHeight, kept as a margin so the tapped spot lands below the top of the
   * ScrollView.
   */
  public float offsetY;
  public boolean isKeyboardOpen;
  public long startTime;
  /**
   * Added to startTime in onResume; once that much time has passed since the last load, the Klarna
   * page is loaded again.
   */
  public long endTime = 162000000; // 45 hours
  boolean isShowingDialog = false;
  private String pendingCardSession;
  private String terminalUrl;
  /**
   * Starts true so that any exit before loadKlarna or klarnaPaymentsDone begins a purchase removes
   * the pending ticket.
   */
  private boolean purchaseCanceled = true;
  private RegisteredPaymentMethod paymentMethod;

  /**
   * Request code compared in onAccept; only this code closes the screen there.
   */
  private static final int REQUEST_ERROR_ACCEPT = 16759722;

  /**
   * Runs after layout through webview.post so the container's minimum height is set once the card
   * size is known. Example: wHeight 1200 gives offsetY 300, from integer division before the float
   * assignment.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (wHeight == 0) return;
    webview.post(new Runnable() {
      public void run() {
        offsetY = wHeight / 4;
        layoutContainer.setMinimumHeight(wHeight);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.klarna_payments_main);
    ButterKnife.bind(this);
    closeOnPress = true;

    // Posted so getHeight is read after the card has been measured; read directly in onCreate it
    // would be 0.
    cardView.post(new Runnable() {
      public void run() {
        wHeight = cardView.getHeight();
      }
    });

    // Only a RegisteredPaymentMethod extra is kept; any other extra leaves paymentMethod null, and
    // getOrderRequest then leaves out the card session field.
    if (getIntent().getSerializableExtra("key_pm") instanceof RegisteredPaymentMethod) {
      paymentMethod = (RegisteredPaymentMethod) getIntent().getSerializableExtra("key_pm");
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    startTime = System.currentTimeMillis();
    // Resets the container height on every keyboard change; except when the keyboard has just
    // closed, it scrolls so the tapped point sits offsetY below the top.
    KeyboardVisibilityEvent.setEventListener(
        KlarnaPaymentsPaymentActivity.this,
        new KeyboardVisibilityEventListener() {
          @Override
          public void onVisibilityChanged(boolean isOpen) {
            if (isKeyboardOpen && !isOpen) {
              layoutContainer.setMinimumHeight(wHeight);
            } else {
              layoutContainer.setMinimumHeight(wHeight);
              // Example with offsetY 300: touchedY 200 scrolls to 300, and touchedY 800 scrolls to
              // 500, so the scroll never goes above offsetY.
              if (touchedY <= offsetY) {
                scrollView.smoothScrollTo(0, (int) offsetY);
              } else {
                scrollView.smoothScrollTo(0, (int) (touchedY - offsetY));
              }
            }
            isKeyboardOpen = isOpen;
          }
        });

    // Tracks taps and drags on the WebView to decide whether the outer ScrollView may intercept
    // them; onTouch always returns false so the WebView still gets every event.
    webview.setOnTouchListener(
        new View.OnTouchListener() {
          private float startX, startY;
          // Maximum movement in pixels, on either axis, for a touch to count as a click.
          private int CLICK_ACTION_THRESHHOLD = 50;
          private int clickCount = 0;

          private boolean isAClick(float startX, float endX, float startY, float endY) {
            float differenceX = Math.abs(startX - endX);
            float differenceY = Math.abs(startY - endY);
            if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
              return false;
            }
            return true;
          }

          private int getDirectionY(float startY, float endY) {
            int multi = 1;
            if (startY > endY) {
              multi = -1;
            }
            return multi;
          }

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                {
                  // Compares this down with the previous one and skips the very first touch, while
                  // both start values are still 0. If they are more than 50 px apart and the
                  // ScrollView can scroll that way (-1 when the finger is higher), the parent may
                  // intercept; otherwise it is blocked.
                  if (startX != 0 && startY != 0) {
                    if (!isAClick(startX, event.getX(), startY, event.getY())) {
                      if (scrollView.canScrollVertically(getDirectionY(startY, event.getY()))) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                      } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                      }
                    }
                  }
                  startX = event.getX();
                  startY = event.getY();
                  break;
                }
              case MotionEvent.ACTION_UP:
                {
                  try {
                    float endX, endY;
                    endX = event.getX();
                    endY = event.getY();
                    if (isAClick(startX, endX, startY, endY)) {

                      clickCount++;

                      if (clickCount == 1) {
                        // Rounds the tap's Y up to the next 100, for example 237 becomes 300, then
                        // scrolls if the keyboard is already open.
                        touchedY = (int) ((Math.ceil(event.getY() / 100.0) * 100.0));
                        LogUtils.d(String.valueOf(touchedY));
                        if (isKeyboardOpen) {
                          scrollView.smoothScrollTo(0, (int) (touchedY - offsetY));
                        }
                      }

                      // Resets after every click, so the clickCount == 1 branch runs on each tap
                      // rather than only the first.
                      if (clickCount >= 1) {
                        clickCount = 0;
                      }
                      break;
                    }
                  } catch (Exception e) {
                    LogUtils.print_stacktrace(e);
                  }
                  break;
                }
            }
            return false;
          }
        });

    onTicketPreviewCreated(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads the page only when more than endTime has passed since the last load, then restarts
    // the timer.
    if (startTime + endTime < System.currentTimeMillis()) {
      loadKlarna();
      startTime = System.currentTimeMillis();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Hides the keyboard and clears WebView focus so the keyboard is not left open when the
    // activity comes back.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
      webview.clearFocus();
    }
  }

  public void onTicketPreviewCreated(Bundle savedInstanceState) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      LogUtils.d("WebDebug", "setting debug?");
      // Turns on remote WebView debugging only when the app is built debuggable.
      if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
        WebView.setWebContentsDebuggingEnabled(true);
        LogUtils.d("WebDebug", "setting debug mode on webView!");
      }
    }
    // Stops setup here when the WebView is too old. The toolbar, clients and JS bridge are then
    // never set up, and no order is requested.
    if (!hasUpdatedWebView()) {
      return;
    }
    setToolbarTitle("Klarna Payments.");
    setToolbarNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            removePendingTicketAndFinish();
          }
        });
    // Kept hidden until loadKlarna has a terminal URL to show.
    webview.setVisibility(View.GONE);

    webview.setWebViewClient(new MyWebViewClient(this));
    // Needed so pages that open new windows reach onCreateWindow below.
    webview.getSettings().setSupportMultipleWindows(true);

    webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webview.getSettings().setAllowFileAccessFromFileURLs(false);
    webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webview.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtils.d(
                consoleMessage.message()
                    + " -- From line "
                    + consoleMessage.lineNumber()
                    + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
          }

          @Override
          public boolean onCreateWindow(
              WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Opens the link under the last touch in an external browser. Returning false means no
            // new WebView window is created. A window the page's script opens, with no link under a
            // touch, opens nothing.
            String url = view.getHitTestResult().getExtra();
            if (url == null) return false;
            Context context = view.getContext();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
            return false;
          }
        });

    KlarnaJSInterface jsInterface = new KlarnaJSInterface(this, this);

    // Exposes KlarnaJSInterface to page script as window.Android; the page reaches
    // klarnaPaymentsDone through it.
    webview.addJavascriptInterface(jsInterface, "Android");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
    } else {
      CookieManager.getInstance().setAcceptCookie(true);
    }
    webview.getSettings().setJavaScriptEnabled(true);

    // The loading animation runs until onPageFinished, onCancelOngoingCall or a purchase error
    // stops it.
    startLoadingAnimation();
    createLoader();
  }

  /**
   * API 24 and up always pass. API 21 to 23 pass only with a recent enough WebView and show an
   * error otherwise. Older versions fail with no message.
   */
  private boolean hasUpdatedWebView() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return true;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      boolean updated = hasUpdatedWebViewVersion();
      if (!updated) {
        showError(getString(R.string.tr_16_892));
      }
      return updated;
    }
    return false;
  }

  /**
   * Returns false when the package is not installed, so devices without that WebView package fail
   * the check.
   */
  private boolean hasUpdatedWebViewVersion() {
    PackageManager pm = this.getPackageManager();
    int versionCode = 0;
    try {
      PackageInfo info = pm.getPackageInfo("com.google.android.webview", 0);
      LogUtils.d("version name: " + info.versionName);
      LogUtils.d("version code: " + info.versionCode);
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      LogUtils.d("Android System WebView is not found");
      return false;
    }
    return versionCode >= WEBVIEW_TESTED_VERSIONCODE;
  }

  @Override
  protected ProtocolBufferOutput getOrderRequest() {
    ProtocolBufferOutput pbo = super.getOrderRequest();
    pbo.write(1, 2L);
    pbo.write(18, 7L);
    // The card session is sent only for a registered method that already holds one.
    if (paymentMethod != null && paymentMethod.cardSession != null) {
      pbo.write(6, paymentMethod.cardSession);
    }
    return pbo;
  }

  @Override
  protected void readOrderReply(ProtocolBufferInput pbi) throws Exception {
    setToolbarTitle(TITLE);
    // A missing ticket session fails the reply before any Klarna state is stored.
    if (ticketPreview.session == null) {
      throw new Exception("session == null");
    }
    // A null terminalUrl means no Klarna page is needed, and loadKlarna then buys directly.
    pendingCardSession = pbi.getString(6);
    terminalUrl = pbi.getString(41);

    // Hops to a background thread and back to the UI thread before loading. Because of the
    // finishing check, a reply that arrives after the user left does not load or buy.
    Async.startWithRunnable(
        new Runnable() {
          public void run() {
            Async.runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    if (!isActivityDestoyedOrFinishing()) {
                      loadKlarna();
                    }
                  }
                });
          }
        });
  }

  private void loadKlarna() {
    if (terminalUrl != null) {
      // the purchase continues in klarnaPaymentsDone, called through KlarnaJSInterface
      webview.setVisibility(View.VISIBLE);
      webview.loadUrl(terminalUrl);
    } else {
      // no Klarna page to show, buy directly
      webview.setVisibility(View.GONE);
      purchaseCanceled = false;
      buyTicket(null);
    }
  }

  @Override
  public void onBackPressed() {
    // Removes the pending ticket before the default back handling finishes the activity.
    removePendingTicket();
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    removePendingTicket();
    // onDestroy sets webview to null, so this guard stops a second teardown. The WebView is paused
    // and emptied before destroy.
    if (webview != null) {
      webview.onPause();
      webview.removeAllViews();
      webview.destroyDrawingCache();
      webview.destroy();
      webview = null;
    }
     super.onDestroy();
  }

  private void removePendingTicket() {
    // Once a purchase has started, purchaseCanceled is false and the ticket is kept.
    if (purchaseCanceled) {
      onRemoveTicketForced();
    }
  }

  private void showError(Exception e) {
    showError(e.getMessage());
  }

  /**
   * Posts to the UI thread because errors arrive from background threads. isShowingDialog is never
   * reset, so at most one error dialog appears; cancelling or pressing OK both finish the
   * activity.
   */
  private void showError(final String message) {
    runOnUiThread(
        new Runnable() {
          public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(KlarnaPaymentsPaymentActivity.this);
            builder.setMessage(message);
            builder.setTitle(getString(R.string.tr_16_3));
            builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                  }
                });

            builder.setPositiveButton(
                getString(R.string.tr_0_0),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                  }
                });
            if (!isActivityDestoyedOrFinishing() && !isShowingDialog) {
              isShowingDialog = true;
              builder.show();
            }
          }
        });
  }

  @Override
  public void onCancelOngoingCall() {
    super.onCancelOngoingCall();
    stopLoadingAnimation();
    hidePurchaseProgressDialog();
    notCancelable = false;
    finish();
  }

  /**
   * purchase blocks, so it runs off the UI thread. On success the card session is saved with the
   * method id from the key_pm extra and the purchased ticket is shown. An XCancelledException is
   * ignored because the cancel path already cleans up; other errors reset progress and show a
   * dialog.
   */
  private void buyTicket(final String authToken) {
    Async.startWithRunnable(
        new Runnable() {
          public void run() {
            try {
              startLoadingAnimation();
              purchase(pendingCardSession, authToken, null);
              stopLoadingAnimation();
              // Save card session
              PaymentMethod paymentMethod =
                  (PaymentMethod) getIntent().getSerializableExtra("key_pm");
              PaymentActivity.addRecentCardSession(
                  new CardSession(pendingCardSession, paymentMethod.id));
              TicketPurchaseHelper.showPurchasedTicket(
                  KlarnaPaymentsPaymentActivity.this,
                  getRegion(),
                  ticketPreview.session,
                  getIntent().getBooleanExtra("key_register_payment", false));
            } catch (Exception e) {
              if (!(e instanceof XCancelledException)) {
                stopLoadingAnimation();
                hidePurchaseProgressDialog();
                notCancelable = false;
                showError(e);
              }
            }
          }
        });
  }

  public void removePendingTicketAndFinish() {
    removePendingTicket();
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onAccept(int request) {
    if (request == REQUEST_ERROR_ACCEPT) {
      removePendingTicketAndFinish();
    }
  }

  @Override
  public void onDismiss(Bundle argv) {
    super.onDismiss(argv);
    removePendingTicketAndFinish();
  }

  @Override
  public void klarnaPaymentsDone(String authToken, String err) {
    LogUtils.print_trace();
    if (err != null) {
      removePendingTicketAndFinish();
    } else if (authToken != null) {
      // Hides the page and marks the purchase as started, so leaving now no longer removes the
      // ticket.
      webview.setVisibility(View.GONE);
      purchaseCanceled = false;
      buyTicket(authToken);
    }
  }

  /**
   * Ends the loading animation when a page finishes and turns load failures into an error dialog
   * that closes the screen.
   */
  private class MyWebViewClient extends XWebViewClient {
    public MyWebViewClient(ActivityXBase parent) {
      super(parent);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      stopLoadingAnimation();
      LogUtils.print_trace();
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        LogUtils.d(
            String.format(
                "HttpError: %d on url:%s", errorResponse.getStatusCode(), request.getUrl()));
        // Only 4xx and 5xx responses for the Klarna page or its api.js script abort the purchase;
        // failures of other resources are just logged. The message depends on whether a payment
        // method is being registered.
        if (errorResponse.getStatusCode() >= 400) {
          if ("/cgi/klarna.payments".equals(request.getUrl().getPath())
              || "/kp/lib/v1/api.js".equals(request.getUrl().getPath())) {
            // The Klarna page or its script could not be loaded.
            removePendingTicket();
            showError(
                getIntent().getBooleanExtra("key_register_payment", false)
                    ? getString(R.string.tr_16_890)
                    : getString(R.string.tr_16_891));
          }
        }
      }
    }

    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error) { // only for api 23 or higher
      super.onReceivedError(view, request, error);
      // Forwards to the older overload so both API levels share one error path.
      onReceivedError(
          view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Replaces the failed page with a blank one and clears history, then removes the ticket
      // before the error dialog closes the screen.
      view.clearHistory();
      view.loadUrl("about:blank");
      removePendingTicket();
      showError(
          getIntent().getBooleanExtra("key_register_payment", false)
              ? getString(R.string.tr_16_890)
              : getString(R.string.tr_16_891));
    }
  }
}
