/*
 * Loads the payment options for a purchase or a card registration on a background thread and
 * returns them to the caller through a callback. The caller passes a request message;
 * doInBackground adds the app's public key to it, encrypts it for the server, sends it, decrypts
 * the reply and reads the order data, allowed ticket count, preview, journey prices, registered
 * cards and payment methods. While reading the cards it pairs each one with a locally stored card
 * session in the same order and deletes the sessions of cards that fail. onPostExecute then calls
 * onError or onDownloaded on the main thread.
 */
package se.obvonia.android.mobitime.payment.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class FetchPaymentMethodsTask2 extends AsyncTask<ProtocolBufferOutput, Void, FetchPaymentMethodsTask2.PaymentMethodData> {
    public static String BASEURI = "/cgi/mtc/ptic";
    /** The callback. */
    private final WeakReference<OnDataDownloaded> callbackRef;
    /**
     * When true, methods whose type is 0 are left out and isSupported is checked in registration
     * mode.
     */
    private final boolean isRegister;

    public interface OnDataDownloaded {
        void onDownloaded(PaymentMethodData returnData);
        void onError(Exception e);
    }

    public FetchPaymentMethodsTask2(boolean isRegister, OnDataDownloaded od) {
        callbackRef = new WeakReference<OnDataDownloaded>(od);
        this.isRegister = isRegister;
    }

    @Override
    protected void onPostExecute(PaymentMethodData returnData) {
        if (returnData != null) {
            OnDataDownloaded callback = callbackRef.get();
            if (callback != null) {
                if(returnData.error != null)
                    callback.onError(returnData.error);
                else
                    callback.onDownloaded(returnData);
            }
        }
    }

    @Override
    protected PaymentMethodData doInBackground(ProtocolBufferOutput... params) {
        if (params.length <= 0) return null;
        try {
            ProtocolBufferOutput out = params[0];

            KeyPair kp = FetchKeySpecsTask.getKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
            // Writes the public key into field 4 of the caller's own request object, so the
            // caller's output is changed.
            out.write(4, XUtils.getByteArrayOutput(publicKey));

            // The request is encrypted with the server key spec from FetchKeySpecsTask and the
            // reply is decrypted with the private key of the same pair whose public half was just
            // sent.
            ProtocolBufferInput in = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey)kp.getPrivate(),  XConnector.load(BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), out.toByteArray()))));
            String session = in.getString(2);
            String ordernr = in.getString(10);
            // Defaults to 1 when field 40 is absent.
            int max_tickets = in.getInt32(40, 1);
            PurchaseTicketPreview preview = null;
            ProtocolBufferInput tt = in.getProtocolBufferInput(42);
            if(tt != null)
                preview = new PurchaseTicketPreview(tt);
            JourneyPrice[] jp = null;
            ProtocolBufferInput[] jpPbis = in.getProtocolBufferInputArray(39);
            if(jpPbis != null) {
                jp = new JourneyPrice[jpPbis.length];
                for(int i  = 0; i < jp.length; i++) {
                    jp[i] = new JourneyPrice(jpPbis[i]);
                }
            }
            String number = in.getString(8);
            List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
            List<RegisteredPaymentMethod> rpms = new ArrayList<RegisteredPaymentMethod>();

            // Ends up as the first supported card in server order, or null when none is supported.
            RegisteredPaymentMethod lastUsedRpm = null;
            ProtocolBufferInput[] cards = in.getProtocolBufferInputArray(32);
            if(cards != null) {
                MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
                List<CardSession> ls_css = CardSession.getCardSessions(db);
                // Card i is paired with stored session sind. A card that fails to parse or to take
                // its session has that session deleted, and sind is stepped back so later cards
                // stay aligned. With three cards and three sessions where card 1 fails: session 1
                // is removed, sind drops to 0 and then rises to 1, which now holds the session
                // first at index 2, for card 2.
                for(int i = 0, sind = 0; i < cards.length; i++, sind++) {
                    try {
                        RegisteredPaymentMethod rpm = RegisteredPaymentMethod.create(cards[i]);
                        try {
                            rpm.cardSession = ls_css.get(sind).cardSession;
                            if(rpm.isSupported()) {
                                rpms.add(rpm);
                                if (lastUsedRpm == null) lastUsedRpm = rpm;
                            }
                            // Unsupported cards also reach this continue, so they are skipped but
                            // keep their stored session.
                            continue;
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                    // The card could not be used: drop its stored session
                    try {
                        cards[i].getBoolean(3);
                        CardSession cs = ls_css.get(sind);
                        db.Delete(cs);
                        ls_css.remove(cs);
                        --sind;
                    } catch (Exception e) {}
                }
            }

            ProtocolBufferInput[] pms = in.getProtocolBufferInputArray(31);
            if(pms != null) {
                for(int i = 0; i < pms.length; i++) {
                    PaymentMethod pm = new PaymentMethod(pms[i]);
                    if(isRegister && pm.type == 0) continue;
                    // A method must pass isSupported for the current mode to be offered.
                    if(pm.isSupported(isRegister)) methods.add(pm);
                }
            }

            return new PaymentMethodData(session, ordernr, preview, number, methods, rpms, lastUsedRpm, jp, max_tickets);
        } catch (Exception e) {
            return new PaymentMethodData(e);
        }
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its task. Either error is set
     * or the data fields are filled, never both.
     */
    public class PaymentMethodData {
        public Exception error;

        public String session;
        public String ordernr;
        public PurchaseTicketPreview preview;
        public String number;
        public List<PaymentMethod> methods;
        public List<RegisteredPaymentMethod> registeredMethods;
        public RegisteredPaymentMethod lastUsedRpm;
        public JourneyPrice[] list;
        public int max_tickets;

        public PaymentMethodData(String session, String ordernr, PurchaseTicketPreview preview, String number, List<PaymentMethod> methods, List<RegisteredPaymentMethod> registeredMethods, RegisteredPaymentMethod lastUsedRpm, JourneyPrice[] jp, int max_tickets) {
            this.session = session;
            this.ordernr = ordernr;
            this.preview = preview;
            this.number = number;
            this.methods = methods;
            this.registeredMethods = registeredMethods;
            this.lastUsedRpm = lastUsedRpm;
            this.list = jp;
            this.max_tickets = max_tickets;
        }

        public PaymentMethodData(Exception e) {
            error = e;
        }
    }
}
