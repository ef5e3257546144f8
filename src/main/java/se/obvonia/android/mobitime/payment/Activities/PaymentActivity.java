package se.obvonia.android.mobitime.payment.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;

/**
 * The payment screen: fetches the payment methods for the order it is given, lists them (the
 * user's cards first) and starts the chosen one's screen with the same order. A done purchase
 * closes it.
 */
public class PaymentActivity extends AbstractPaymentActivity implements FetchPaymentMethodsTask2.OnDataDownloaded {

    private static final int REQUEST_PAYMENT = 4711;

    private TextView header;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);
        onThemeChange(getRegion());
        setToolbarTitle(R.string.payment_title);
        closeOnPress = true;
        header = findViewById(R.id.tvTicketHeader);
        list = findViewById(android.R.id.list);
        showHeader((PurchaseTicketPreview) getIntent().getSerializableExtra("key_ticket_purchase_preview"));

        startLoadingAnimation();
        new FetchPaymentMethodsTask2(false, this).execute(getOrderRequest().write(KEY_COMMAND, COMMAND_METHODS));
    }

    private void showHeader(PurchaseTicketPreview preview) {
        if (preview != null) {
            header.setText(getHeaderText(new SwishData(this, preview, getTicketType(), false, null)));
        }
    }

    @Override
    public void onDownloaded(FetchPaymentMethodsTask2.PaymentMethodData data) {
        stopLoadingAnimation();
        showHeader(data.preview);
        final List<PaymentMethod> methods = new ArrayList<PaymentMethod>(data.registeredMethods);
        methods.addAll(data.methods);
        list.setAdapter(new ArrayAdapter<PaymentMethod>(this, R.layout.payment_method_row, R.id.tvName, methods) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconResourceID(), 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> startPayment(methods.get(position)));
    }

    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();
        showErrorMessage(DialogMessages.getErrorMessage(e));
    }

    private void startPayment(PaymentMethod pm) {
        Class<?> screen = pm.type == PaymentMethod.TYPE_KLARNA_PAYMENTS ? KlarnaPaymentsPaymentActivity.class
                : pm.type == PaymentMethod.TYPE_SWISH ? SwishActivity.class : null;
        if (screen == null) {
            showDialog(this, getString(R.string.payment_method_unavailable));
            return;
        }
        startActivityForResultOverride(new Intent(this, screen).putExtras(getIntent()).putExtra("key_pm", pm), REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAYMENT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The last time a ticket may be activated: its last activation time, extended by the expire
     * duration. A ticket activated in the vehicle (noPreference) has the same deadline.
     */
    public static String getTicketMustBeActivatedBeforeText(Context context, long lastActivation, long expireDuration, boolean noPreference) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastActivation + expireDuration));
    }

    /** Keeps the card session a payment gave, unless it is kept already. */
    public static void addRecentCardSession(CardSession cardSession) {
        if (cardSession.cardSession == null) {
            return;
        }
        MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
        for (CardSession kept : CardSession.getCardSessions(db)) {
            if (cardSession.cardSession.equals(kept.cardSession)) {
                return;
            }
        }
        db.Create(cardSession);
    }
}
