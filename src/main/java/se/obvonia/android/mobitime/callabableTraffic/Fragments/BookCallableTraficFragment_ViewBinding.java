/*
 * Connects a BookCallableTraficFragment to its inflated view. The constructor finds each required
 * view by id, stores it in a fragment field, and gives six views click listeners that route to the
 * fragment's handlers. unbind undoes both. Call the constructor after the view is inflated, and
 * call unbind once when that view goes away. The fragment's fields are the shared state: between
 * the two calls they point at live views, and afterwards they are null.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.XViews.XAutoClickImageButton;

/**
 * Binds the booking screen's view fields and its clicks. unbind clears them again.
 */
public class BookCallableTraficFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind. unbind uses it as its once-only marker.
   */
  private BookCallableTraficFragment target;

  /**
   * The views that were given listeners, kept so unbind can detach exactly those. It includes
   * changeUser, which has no field on the fragment.
   */
  private View[] clickViews;

  public BookCallableTraficFragment_ViewBinding(final BookCallableTraficFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType stops with an exception naming the field when the id is missing from
    // source or the view has another class. A layout without one of these ids therefore fails
    // here, not later with a null field.
    target.tvPerson = Utils.findRequiredViewAsType(source, R.id.tvPerson, "field 'tvPerson'", TextView.class);
    target.btnLoginLogout = Utils.findRequiredViewAsType(source, R.id.btnLoginLogout, "field 'btnLoginLogout' and method 'onLoginLogoutClick'", Button.class);
    target.btnIncrease = Utils.findRequiredViewAsType(source, R.id.btnIncrease, "field 'btnIncrease' and method 'onIncreaseGroupCountClick'", XAutoClickImageButton.class);
    target.btnDecrease = Utils.findRequiredViewAsType(source, R.id.btnDecrease, "field 'btnDecrease' and method 'onDecreaseGroupCountClick'", XAutoClickImageButton.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.btnShowOrder = Utils.findRequiredViewAsType(source, R.id.btnShowOrder, "field 'btnShowOrder'", Button.class);
    target.tableLinkContainer = Utils.findRequiredViewAsType(source, R.id.linkContainer, "field 'tableLinkContainer'", TableLayout.class);
    target.tvWarning = Utils.findRequiredViewAsType(source, R.id.tvWarning, "field 'tvWarning'", TextView.class);
    target.tvGroupCount = Utils.findRequiredViewAsType(source, R.id.tvGroupCount, "field 'tvGroupCount'", TextView.class);
    target.btnCompleteBooking = Utils.findRequiredViewAsType(source, R.id.btnCompleteBooking, "field 'btnCompleteBooking' and method 'onCompleteBookingClick'", Button.class);
    target.tvCompleteOrderMsg = Utils.findRequiredViewAsType(source, R.id.tvCompleteOrderMsg, "field 'tvCompleteOrderMsg'", TextView.class);
    target.tvCustomer = Utils.findRequiredViewAsType(source, R.id.tvCustomer, "field 'tvCustomer'", TextView.class);
    target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tvPhoneNumber, "field 'tvPhoneNumber'", TextView.class);
    target.llCustomerInformation = Utils.findRequiredViewAsType(source, R.id.customerContainer, "field 'llCustomerInformation'", LinearLayout.class);
    target.tvTermsText = Utils.findRequiredViewAsType(source, R.id.tvTermsText, "field 'tvTermsText' and method 'onTermsClick'", TextView.class);
    target.tvLoginInformation = Utils.findRequiredViewAsType(source, R.id.tvLoginInformation, "field 'tvLoginInformation'", TextView.class);
    target.tvMaxCountDesc = Utils.findRequiredViewAsType(source, R.id.tvMaxCountDesc, "field 'tvMaxCountDesc'", TextView.class);

    // changeUser is found only so it can get a listener. It has no field and shares
    // onLoginLogoutClick with btnLoginLogout.
    View changeUser = Utils.findRequiredView(source, R.id.changeUser, "method 'onLoginLogoutClick'");
    // Routing below compares views by identity, not by their place in this array. The order here
    // only decides which listener is attached first.
    clickViews = new View[]{target.btnLoginLogout, changeUser, target.tvTermsText, target.btnDecrease, target.btnIncrease, target.btnCompleteBooking};
    // Debouncing listeners, so a quick double tap acts only once.
    for (final View view : clickViews) {
      // Each pass creates its own listener, which holds its own view through the final loop
      // variable.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Compares the clicked view with the fragment's fields as they are at click time.
          // Anything unmatched falls to onLoginLogoutClick, which here means btnLoginLogout and
          // changeUser. If one of these fields is reassigned after binding, its old view no longer
          // matches and goes to onLoginLogoutClick.
          if (view == target.tvTermsText) target.onTermsClick(p0);
          else if (view == target.btnDecrease) target.onDecreaseGroupCountClick(p0);
          else if (view == target.btnIncrease) target.onIncreaseGroupCountClick(p0);
          else if (view == target.btnCompleteBooking) target.onCompleteBookingClick(p0);
          else target.onLoginLogoutClick(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    BookCallableTraficFragment target = this.target;
    // Unbinding is allowed only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated call stops at the check above.
    this.target = null;

    // Nulling every bound field drops the fragment's references to the views of a layout that is
    // gone.
    target.tvPerson = null;
    target.btnLoginLogout = null;
    target.btnIncrease = null;
    target.btnDecrease = null;
    target.tvDate = null;
    target.btnShowOrder = null;
    target.tableLinkContainer = null;
    target.tvWarning = null;
    target.tvGroupCount = null;
    target.btnCompleteBooking = null;
    target.tvCompleteOrderMsg = null;
    target.tvCustomer = null;
    target.tvPhoneNumber = null;
    target.llCustomerInformation = null;
    target.tvTermsText = null;
    target.tvLoginInformation = null;
    target.tvMaxCountDesc = null;

    // Detaching the listeners stops the old views from calling back into the fragment.
    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews = null;
  }
}
