package se.obvonia.android.mobitime.payment.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Base of the payment screens. They are started with the order request ("key_request") and the
 * preview of the ticket ("key_ticket_purchase_preview"), and the journey when it is a journey's
 * ticket ("key_journey"), which the bought ticket keeps. createLoader() sends the order, with the
 * screen's payment method, encrypted to the server; the reply gives the ticket's session, and the
 * preview is kept as the pending ticket until the purchase is done or the pending ticket removed.
 */
public abstract class AbstractPaymentActivity extends ActivityX {

    /** Fields of the ticket requests: the command, and what a purchase sends and gets. */
    public static final int KEY_COMMAND = 1, KEY_SESSION = 2, KEY_DEVICE_KEY = 4, KEY_CARD_SESSION = 6, KEY_PREVIEW = 42,
            KEY_AUTH_TOKEN = 43, KEY_SWISH_TOKEN = 45, KEY_SWISH_CALLBACK = 46, KEY_PAID = 74;
    /** Commands: list the payment methods, start a payment, buy. */
    public static final long COMMAND_METHODS = 1, COMMAND_PAY = 2, COMMAND_PURCHASE = 3;

    /** When set, dismissing the screen's message dialogs closes the screen. */
    protected boolean closeOnPress;
    /** Set while a purchase is sent: back does not leave the screen. */
    protected boolean notCancelable;
    /** The ticket being bought, once the server has given its session. */
    protected PatternTicketPreview ticketPreview;
    /** The pending ticket. */
    protected PurchaseTicketPreview purchaseTicketPreview;

    private View.OnClickListener navigationListener;
    private ProgressDialog purchaseProgressDialog;
    private volatile boolean callCancelled;

    /** Returns the purchase id the intent carries ("key_uuid"), or a new one. */
    public static String getUUID(Intent intent) {
        String uuid = intent != null ? intent.getStringExtra("key_uuid") : null;
        return uuid != null ? uuid : UUID.randomUUID().toString();
    }

    /** Fills the texts of the ticket header from the preview and, when there is one, the ticket type. */
    public static void populateTicketHeaderSwishData(Context context, SwishData data, PurchaseTicketPreview ptp, TicketType ticketType) {
        data.ptpDescription = ptp.desc;
        data.ptpTicketTypeText = ticketType != null ? ticketType.name : null;
        data.ptpPriceText = ptp.getTicketPriceText(context);
        data.ptpValidText = ptp.isActivated() && ptp.hasValidTime() ? ptp.getValidText(context) : null;
        data.ptpUseBeforeText = ptp.isActivated() ? null : ptp.getActivateValidTextDuration(context);
    }

    /** The ticket type the order is for, when the ticket wizard made the order; otherwise null. */
    protected TicketType getTicketType() {
        return (TicketType) getIntent().getSerializableExtra(TicketWizardActivity.KEY_TICKET_TYPE);
    }

    /** The texts of the ticket header, a line each. */
    protected static String getHeaderText(SwishData data) {
        StringBuilder sb = new StringBuilder();
        for (String line : new String[]{data.ptpDescription, data.ptpTicketTypeText, data.ptpPriceText, data.ptpValidText, data.ptpUseBeforeText}) {
            if (line != null) {
                sb.append(sb.length() > 0 ? "\n" : "").append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the device's public key to the request, sends it encrypted with the server's key and
     * returns the decrypted reply. Call off the UI thread.
     */
    static ProtocolBufferInput send(ProtocolBufferOutput request) throws Exception {
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        request.write(KEY_DEVICE_KEY, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
        byte[] reply = XConnector.load(FetchPaymentMethodsTask2.BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), request.toByteArray()));
        return new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), reply));
    }

    /** An order request from its bytes. */
    static ProtocolBufferOutput orderRequest(byte[] bytes) {
        return new ProtocolBufferOutput(bytes) {
        };
    }

    /** A copy of the order request the screen was started with, for one request to the server. */
    private ProtocolBufferOutput copyRequest() {
        return orderRequest(((ProtocolBufferOutput) getIntent().getSerializableExtra("key_request")).toByteArray());
    }

    /** The order request; screens add their command and payment method to it. */
    protected ProtocolBufferOutput getOrderRequest() {
        return copyRequest();
    }

    /** Reads the screen's own part of the reply to its order request. Called on the UI thread. */
    protected void readOrderReply(ProtocolBufferInput pbi) throws Exception {
    }

    /** Sends the order request, keeps the pending ticket and hands the reply to readOrderReply. */
    protected void createLoader() {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtocolBufferInput reply = send(getOrderRequest());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                readOrder(reply);
                            } catch (Exception e) {
                                onOrderError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    onOrderError(e);
                }
            }
        });
    }

    private void readOrder(ProtocolBufferInput reply) throws Exception {
        ticketPreview = new PatternTicketPreview();
        ticketPreview.session = reply.getString(KEY_SESSION);
        ProtocolBufferInput preview = reply.getProtocolBufferInput(KEY_PREVIEW);
        purchaseTicketPreview = preview != null ? new PurchaseTicketPreview(preview)
                : (PurchaseTicketPreview) getIntent().getSerializableExtra("key_ticket_purchase_preview");
        if (purchaseTicketPreview != null) {
            ticketPreview.desc = purchaseTicketPreview.desc;
            purchaseTicketPreview.save(this);
        }
        readOrderReply(reply);
    }

    private void onOrderError(Exception e) {
        e.printStackTrace();
        stopLoadingAnimation();
        showErrorMessage(DialogMessages.getErrorMessage(e));
    }

    /** Shows an error; its dismissal goes to onDismiss. Any thread may call. */
    protected void showErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityDestoyedOrFinishing()) {
                    Alert.show(AbstractPaymentActivity.this, getString(R.string.tr_16_3), message, null, null)
                            .setOnDismissListener(dialog -> onDismiss(null));
                }
            }
        });
    }

    /** Told when a message dialog of the screen is dismissed. */
    public void onDismiss(Bundle argv) {
        if (closeOnPress) {
            finish();
        }
    }

    /**
     * Buys the pending ticket with what the payment gave: a card session, an authorization token
     * or a Swish token. When the server says it is paid, the ticket is kept; otherwise the pending
     * ticket is removed and an exception tells why. Blocks: call off the UI thread.
     */
    protected void purchase(String cardSession, String authToken, String swishToken) throws Exception {
        callCancelled = false;
        notCancelable = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseProgressDialog = ProgressDialog.show(AbstractPaymentActivity.this, null, getString(R.string.payment_paying), true, true,
                        dialog -> onCancelOngoingCall());
            }
        });
        ProtocolBufferOutput request = copyRequest().write(KEY_COMMAND, COMMAND_PURCHASE).write(KEY_SESSION, ticketPreview.session);
        if (cardSession != null) {
            request.write(KEY_CARD_SESSION, cardSession);
        }
        if (authToken != null) {
            request.write(KEY_AUTH_TOKEN, authToken);
        }
        if (swishToken != null) {
            request.write(KEY_SWISH_TOKEN, swishToken);
        }
        ProtocolBufferInput reply = send(request);
        if (callCancelled) {
            throw new XCancelledException();
        }
        hidePurchaseProgressDialog();
        notCancelable = false;
        if (reply.getInt32(KEY_PAID, 0) != 1) {
            onRemoveTicketForced();
            throw new Exception(getString(R.string.payment_not_paid));
        }
        TicketActivity.syncAddOrUpdateTicket(ticketPreview);
        AppProperties.instance().addBoughtTicket(ticketPreview.session);
        Journey journey = (Journey) getIntent().getSerializableExtra(JourneyDetailsFragment2.KEY_JOURNEY);
        if (journey != null) {
            journey.ticketSession = ticketPreview.session;
            // The journey keeps the price bought, which its receipt shows.
            for (JourneyPrice price : journey.priceList.prices) {
                if (price.code.equals(getIntent().getStringExtra("key_code"))) {
                    journey.priceList.prices = new JourneyPrice[]{price};
                }
            }
            TicketActivity.keepJourney(journey);
        }
        if (purchaseTicketPreview != null) {
            purchaseTicketPreview.delete(this);
        }
    }

    /** Removes the pending ticket. */
    public void onRemoveTicketForced() {
        if (purchaseTicketPreview != null) {
            purchaseTicketPreview.delete(this);
        }
    }

    /** The user cancelled the purchase under way: its reply is not waited for. */
    public void onCancelOngoingCall() {
        callCancelled = true;
    }

    public void hidePurchaseProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseProgressDialog != null) {
                    purchaseProgressDialog.dismiss();
                    purchaseProgressDialog = null;
                }
            }
        });
    }

    /** Lets the action bar's up button run the listener. */
    public void setToolbarNavigationOnClickListener(View.OnClickListener listener) {
        navigationListener = listener;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && navigationListener != null) {
            navigationListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!notCancelable) {
            super.onBackPressed();
        }
    }
}
