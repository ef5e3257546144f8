/*
 * Holds the ticket header texts, a login-required flag and an optional payment method, and moves
 * them as one protocol-buffer message. getProtocolBufferOutput and init are mirror images over the
 * KEY_* tags. The Parcelable methods and the temporary store both carry the bytes that
 * getProtocolBufferOutput produces, so a SwishData passed between components or saved with tmpSave
 * comes back through init. tmpSave and tmpGetAndClear share the key "tmp_swish_data", so each
 * saved value can be read back once.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.ProtobufLocal;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SwishData implements Parcelable {
    /**
     * Tags come from ProtobufLocal.getLocalTag; writer and reader must use these same constants,
     * so changing one changes the saved and parcelled format.
     */
    public static final int KEY_PTP_DESCRIPTION = ProtobufLocal.getLocalTag(1);
    public static final int KEY_PTP_TICKET_TYPE_TEXT = ProtobufLocal.getLocalTag(2);
    public static final int KEY_PTP_PRICE_TEXT = ProtobufLocal.getLocalTag(3);
    public static final int KEY_PTP_VALID_TEXT = ProtobufLocal.getLocalTag(4);
    public static final int KEY_PTP_USE_BEFORE_TEXT = ProtobufLocal.getLocalTag(5);
    public static final int KEY_LOGIN_REQUIRED = ProtobufLocal.getLocalTag(6);
    public static final int KEY_PAYMENT_METHOD = ProtobufLocal.getLocalTag(7);

    public String ptpDescription, ptpTicketTypeText, ptpPriceText, ptpValidText, ptpUseBeforeText;
    public boolean loginRequired;
    public PaymentMethod paymentMethod;

    /**
     * Hands this unfinished instance to AbstractPaymentActivity.populateTicketHeaderSwishData
     * before the flag and method are set.
     */
    public SwishData(Context context, PurchaseTicketPreview purchaseTicketPreview, TicketType expireableTicket, boolean loginRequired, PaymentMethod paymentMethod) {
        AbstractPaymentActivity.populateTicketHeaderSwishData(context, this, purchaseTicketPreview, expireableTicket);
        this.loginRequired = loginRequired;
        this.paymentMethod = paymentMethod;
    }

    /**
     * The ptp strings stay null here, so getProtocolBufferOutput writes only the flag and, if
     * present, the method.
     */
    public SwishData(boolean loginRequired, PaymentMethod paymentMethod) {
        this.loginRequired = loginRequired;
        this.paymentMethod = paymentMethod;
    }

    /**
     * The parcel holds a length followed by the bytes, in the order writeToParcel writes them; the
     * length sizes the array before it is read.
     */
    public SwishData(Parcel parcel) {
        byte[] dataArray = new byte[parcel.readInt()];
        parcel.readByteArray(dataArray);
        init(new ProtocolBufferInput(dataArray));
    }

    public SwishData(ProtocolBufferInput protocolBufferInput) {
        init(protocolBufferInput);
    }

    /**
     * loginRequired falls back to false when its tag is absent; paymentMethod is replaced only
     * when a nested message is present, so otherwise it keeps its default null.
     */
    private void init(ProtocolBufferInput protocolBufferInput) {
        ptpDescription = protocolBufferInput.getString(KEY_PTP_DESCRIPTION);
        ptpTicketTypeText = protocolBufferInput.getString(KEY_PTP_TICKET_TYPE_TEXT);
        ptpPriceText = protocolBufferInput.getString(KEY_PTP_PRICE_TEXT);
        ptpValidText = protocolBufferInput.getString(KEY_PTP_VALID_TEXT);
        ptpUseBeforeText = protocolBufferInput.getString(KEY_PTP_USE_BEFORE_TEXT);
        loginRequired = protocolBufferInput.getBoolean(KEY_LOGIN_REQUIRED, false);

        ProtocolBufferInput paymentMethod = protocolBufferInput.getProtocolBufferInput(KEY_PAYMENT_METHOD);
        if (paymentMethod != null)
            this.paymentMethod = new PaymentMethod(paymentMethod);
    }

    /**
     * Null strings are skipped rather than written, the boolean is always written, and the payment
     * method is nested as its own message only when non-null.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput protocolBufferOutput = new ProtocolBufferOutput();
        protocolBufferOutput.writeIfNotNull(KEY_PTP_DESCRIPTION, ptpDescription);
        protocolBufferOutput.writeIfNotNull(KEY_PTP_TICKET_TYPE_TEXT, ptpTicketTypeText);
        protocolBufferOutput.writeIfNotNull(KEY_PTP_PRICE_TEXT, ptpPriceText);
        protocolBufferOutput.writeIfNotNull(KEY_PTP_VALID_TEXT, ptpValidText);
        protocolBufferOutput.writeIfNotNull(KEY_PTP_USE_BEFORE_TEXT, ptpUseBeforeText);
        protocolBufferOutput.write(KEY_LOGIN_REQUIRED, loginRequired);
        if (paymentMethod != null)
            protocolBufferOutput.write(KEY_PAYMENT_METHOD, paymentMethod.getProtocolBufferOutput());
        return protocolBufferOutput;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        byte[] dataArray = getProtocolBufferOutput().toByteArray();
        parcel.writeInt(dataArray.length);
        parcel.writeByteArray(dataArray);
    }

    public static final Creator CREATOR = new Creator() {
        public SwishData createFromParcel(Parcel parcel) {
            return new SwishData(parcel);
        }

        public SwishData[] newArray(int i) {
            return new SwishData[i];
        }
    };

    public void tmpSave() {
        PbDB db = new PbDB(PbDB.NAME.TMP);
        db.putProtocolBufferOutput("tmp_swish_data", getProtocolBufferOutput());
        db.commit();
    }

    /**
     * Returns null when nothing was saved; otherwise it removes the entry before returning, so a
     * second call returns null until tmpSave runs again.
     */
    public static SwishData tmpGetAndClear() {
        PbDB db = new PbDB(PbDB.NAME.TMP);
        ProtocolBufferInput protocolBufferInput = db.getProtocolBufferInput("tmp_swish_data");
        if (protocolBufferInput == null) return null;
        db.remove("tmp_swish_data");
        db.apply();
        return new SwishData(protocolBufferInput);
    }
}
