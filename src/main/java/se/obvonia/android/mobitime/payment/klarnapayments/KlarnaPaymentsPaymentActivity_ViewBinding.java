/*
 * Sets the activity's four view fields by finding their ids under a root view, and clears them
 * again on unbind. Construct it only after the activity's content view is set.
 * findRequiredViewAsType throws when an id is missing or the view has another type.
 */
package se.obvonia.android.mobitime.payment.klarnapayments;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

/**
 * Binds the activity's view fields. unbind clears them again.
 */
public class KlarnaPaymentsPaymentActivity_ViewBinding implements Unbinder {
  private KlarnaPaymentsPaymentActivity target;

  public KlarnaPaymentsPaymentActivity_ViewBinding(KlarnaPaymentsPaymentActivity target) {
    // The decor view is the window's root, so every view of the activity's content lies under it.
    this(target, target.getWindow().getDecorView());
  }

  public KlarnaPaymentsPaymentActivity_ViewBinding(KlarnaPaymentsPaymentActivity target, View source) {
    // Kept so that unbind knows which activity to clear; null marks bindings that are already
    // cleared.
    this.target = target;

    target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
    target.layoutContainer = Utils.findRequiredViewAsType(source, R.id.linearContainer, "field 'layoutContainer'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webview'", WebView.class);
  }

  @Override
  public void unbind() {
    KlarnaPaymentsPaymentActivity target = this.target;
    // Unbinding is allowed only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so even a partly finished unbind counts as done.
    this.target = null;

    // Nulling the fields drops the activity's references to its views after unbind.
    target.cardView = null;
    target.layoutContainer = null;
    target.scrollView = null;
    target.webview = null;
  }
}
