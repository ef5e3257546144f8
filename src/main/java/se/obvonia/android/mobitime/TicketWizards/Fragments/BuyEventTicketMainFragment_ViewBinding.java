/*
 * Connects BuyEventTicketMainFragment's annotated fields to views in the inflated layout, and
 * wires the buy button to onBuyButtonClick through a debouncing click listener. The constructor
 * does the binding, and unbind clears the fields and the listener; unbind can be called only once.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class BuyEventTicketMainFragment_ViewBinding implements Unbinder {
  private BuyEventTicketMainFragment target;

  private View buyButtonView;

  public BuyEventTicketMainFragment_ViewBinding(final BuyEventTicketMainFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the field, if the id is missing or the view has the wrong type.
    target.typeSelection = Utils.findRequiredViewAsType(source, R.id.urbanTicketSelectionTextView, "field 'typeSelection'", EditText.class);
    target.ticketSelection = Utils.findRequiredViewAsType(source, R.id.urbanTypeSelectionTextView, "field 'ticketSelection'", EditText.class);
    view = Utils.findRequiredView(source, R.id.urbanBuyButton, "field 'buyButton' and method 'onBuyButtonClick'");
    target.buyButton = Utils.castView(view, R.id.urbanBuyButton, "field 'buyButton'", Button.class);
    // Kept so unbind can remove the click listener.
    buyButtonView = view;
    // The debouncing listener drops clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBuyButtonClick();
      }
    });
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'tvDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    BuyEventTicketMainFragment target = this.target;
    // A second call throws because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.typeSelection = null;
    target.ticketSelection = null;
    target.buyButton = null;
    target.tvDescription = null;

    buyButtonView.setOnClickListener(null);
    buyButtonView = null;
  }
}
