package se.obvonia.android.mobitime.payment.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.SwishCommunication;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Models.SwishServerResponse;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Pays with the Swish app. The server gives a payment request token, the Swish app is opened with
 * it, and the Swish app calls back through the deep link (the intent's data), which leads to the
 * purchase. The payment state (SwishCommunication) is kept across a save of the screen, and the
 * server's answer with the order request (SwishServerResponse) across the switch to the Swish app.
 */
public class SwishActivity extends AbstractPaymentActivity {

    /** The steps of a Swish payment, in their order. */
    public enum EScenarioState {
        NOT_STARTED, FETCHING_PAYMENT_STATUS, PAYING_WITH_SWISH, PURCHASE_DONE
    }

    private static final String KEY_SWISH = "key_swish_communication";

    private SwishCommunication swish;
    private TextView tvState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swish_layout);
        onThemeChange(getRegion());
        setToolbarTitle(R.string.swish_title);
        closeOnPress = true;
        tvState = findViewById(R.id.tvState);

        PaymentMethod pm = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
        SwishData data = getIntent().getParcelableExtra("key_swish_data");
        PurchaseTicketPreview preview = (PurchaseTicketPreview) getIntent().getSerializableExtra("key_ticket_purchase_preview");
        if (data == null && preview != null) {
            data = new SwishData(this, preview, getTicketType(), false, pm);
        }
        if (data != null) {
            ((TextView) findViewById(R.id.tvTicketHeader)).setText(getHeaderText(data));
        }

        swish = savedInstanceState != null ? (SwishCommunication) savedInstanceState.getParcelable(KEY_SWISH) : new SwishCommunication(null, pm);
        setState(swish.getState());
        if (getIntent().getData() != null) {
            if (savedInstanceState == null) {
                onSwishCallback(getIntent().getData());
            }
        } else if (swish.getState() == EScenarioState.NOT_STARTED) {
            setState(EScenarioState.FETCHING_PAYMENT_STATUS);
            startLoadingAnimation();
            createLoader();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            onSwishCallback(intent.getData());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SWISH, swish);
    }

    private void setState(final EScenarioState state) {
        swish.onStateChanged(state);
        runOnUiThread(() -> tvState.setText(getResources().getStringArray(R.array.swish_states)[state.ordinal()]));
    }

    @Override
    protected ProtocolBufferOutput getOrderRequest() {
        return super.getOrderRequest().write(KEY_COMMAND, COMMAND_PAY).write(18, PaymentMethod.TYPE_SWISH);
    }

    @Override
    protected void readOrderReply(ProtocolBufferInput pbi) throws Exception {
        stopLoadingAnimation();
        SwishServerResponse response = new SwishServerResponse(ticketPreview.session, pbi.getString(KEY_SWISH_TOKEN), pbi.getString(KEY_SWISH_CALLBACK));
        if (!response.isValid()) {
            throw new Exception("No Swish payment in the reply");
        }
        response.request = super.getOrderRequest().toByteArray();
        swish.setSwishServerResponse(response);
        swish.save(this);
        if (purchaseTicketPreview != null) {
            // The server's preview, with its price, as the payment screen shows it.
            SwishData data = new SwishData(this, purchaseTicketPreview, getTicketType(), false, swish.getPaymentMethod());
            ((TextView) findViewById(R.id.tvTicketHeader)).setText(getHeaderText(data));
            data.tmpSave();
        }
        // This screen closes for the Swish app, so the payment screen is the last one again: the
        // return link continues the payment there.
        IntentStack.add(new Intent(getIntent()).setClass(this, PaymentActivity.class), this);
        try {
            DeeplinkActivity.startExternalIntent(this, new Intent(Intent.ACTION_VIEW, Uri.parse("swish://paymentrequest?token=" + Uri.encode(response.token)
                    + "&callbackurl=" + Uri.encode(response.callbackUrl))));
        } catch (ActivityNotFoundException e) {
            swish.setSwishInstalledFlag(false);
            showErrorMessage(getString(R.string.swish_not_installed));
            return;
        }
        swish.setSwishInstalledFlag(true);
        setState(EScenarioState.PAYING_WITH_SWISH);
    }

    /** The Swish app has called back: checks that the callback is of the payment waited for, then buys. */
    private void onSwishCallback(Uri uri) {
        SwishServerResponse response = swish.getSwishServerResponse() != null ? swish.getSwishServerResponse() : SwishServerResponse.restore(this);
        try {
            if (response == null) {
                throw new IllegalArgumentException("No Swish payment waited for");
            }
            response.isValidCallbackUri(uri);
        } catch (IllegalArgumentException e) {
            showErrorMessage(getString(R.string.swish_unknown_callback));
            return;
        }
        response.delete(this);
        if (getIntent().getSerializableExtra("key_request") == null && response.request != null) {
            // A return link carries only the payment screen's plain extras; the order request is kept with the payment.
            getIntent().putExtra("key_request", orderRequest(response.request));
        }
        if (ticketPreview == null) {
            ticketPreview = new PatternTicketPreview();
            ticketPreview.session = response.session;
            purchaseTicketPreview = PurchaseTicketPreview.restore(this);
        }
        final String token = response.token;
        startLoadingAnimation();
        Async.startWithRunnable(() -> {
            try {
                purchase(null, null, token);
                stopLoadingAnimation();
                setState(EScenarioState.PURCHASE_DONE);
                TicketPurchaseHelper.showPurchasedTicket(SwishActivity.this, getRegion(), ticketPreview.session, false);
            } catch (Exception e) {
                stopLoadingAnimation();
                hidePurchaseProgressDialog();
                notCancelable = false;
                if (!(e instanceof XCancelledException)) {
                    showErrorMessage(e.getMessage());
                }
            }
        });
    }

    /** Leaving before the Swish app was opened cancels the payment and removes the pending ticket. */
    @Override
    public void onDismiss(Bundle argv) {
        if (swish.canBeCanceled()) {
            swish.cancelSwish(this);
            onRemoveTicketForced();
        }
        super.onDismiss(argv);
    }
}
