package stub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.obvonia.android.mobitime.BuildConfig;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Stand-in for the app's backend: ticket purchases. /cgi/mtc/ptic takes requests encrypted with
 * this server's key (/cgi/mtc/pkey gives it) and answers encrypted with the device's key the
 * request carries (field 4). Its commands (field 1): 1 the payment methods of the region
 * (payment_methods.txt) and the ticket's preview and price (tickets.txt, events.txt), 2 a payment
 * (field 18 the method: Klarna gives a card session and the page /cgi/klarna.payments, Swish a
 * payment request token and its callback link), 3 a purchase, 15 a credit. Each order of 1 or 2
 * gets a session. Billing answers unpaid: an order is paid only once a test has called setPaid.
 * The card of a paid purchase is remembered for the user (the request's uuid) and listed, newest
 * first, in the user's next methods replies.
 */
public class Payments {

    static final String KLARNA_PAGE = "/cgi/klarna.payments";
    static final String BASE = "https://d0.api.stub.test:" + StubServer.HTTPS_PORT;
    static final String SWISH_CALLBACK = BASE + "/app/" + BuildConfig.APPLICATION_ID + "/deeplink/swish/callback";

    private static final KeyPair KEYS = makeKeys();
    static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    /** uuid → the cards the user has paid with, newest first: {card session, payment method type}. */
    static final Map<String, List<String[]>> CARDS = new ConcurrentHashMap<>();

    static class Order {
        String token;
        /** The payment method type it is paid with. */
        int type;
        volatile boolean paid;
        boolean credited;
        /** The ticket ordered: its name, price, description and validity. */
        String name;
        ProtocolBufferOutput price;
        String desc;
        long start;
        long end;
    }

    private static KeyPair makeKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(Router router) {
        router.register(FetchKeySpecsTask.URI, request -> Router.Reply.ok(XUtils.getByteArrayOutput((RSAPublicKey) KEYS.getPublic())));
        router.register(FetchPaymentMethodsTask2.BASEURI, Payments::ptic);
        router.register(KLARNA_PAGE, Payments::klarnaPage);
    }

    /** Makes billing answer paid for the order of the session; only tests call it. */
    public static void setPaid(String session) {
        ORDERS.get(session).paid = true;
    }

    static Router.Reply ptic(Router.Request request) throws Exception {
        ProtocolBufferInput in = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) KEYS.getPrivate(), request.body));
        RSAPublicKeySpec device = XUtils.getRSAPublicKeySpec(in.getByteArray(AbstractPaymentActivity.KEY_DEVICE_KEY));
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        int command = in.getInt32(AbstractPaymentActivity.KEY_COMMAND, 1);
        if (command == AbstractPaymentActivity.COMMAND_METHODS || command == AbstractPaymentActivity.COMMAND_PAY) {
            if (!order(request, in, command, out)) {
                return Router.Reply.status(404);
            }
        } else if (command == AbstractPaymentActivity.COMMAND_PURCHASE) {
            Order order = ORDERS.get(in.getString(AbstractPaymentActivity.KEY_SESSION));
            boolean paid = order != null && order.paid && order.token != null
                    && (order.token.equals(in.getString(AbstractPaymentActivity.KEY_AUTH_TOKEN)) || order.token.equals(in.getString(AbstractPaymentActivity.KEY_SWISH_TOKEN)));
            out.write(AbstractPaymentActivity.KEY_PAID, paid ? 1 : 0);
            String card = in.getString(AbstractPaymentActivity.KEY_CARD_SESSION);
            if (paid && card != null && request.get("uuid") != null) {
                List<String[]> cards = CARDS.computeIfAbsent(request.get("uuid"), k -> new CopyOnWriteArrayList<>());
                cards.removeIf(kept -> kept[0].equals(card));
                cards.add(0, new String[]{card, Integer.toString(order.type)});
            }
        } else if (command == 15) {
            Order order = ORDERS.get(in.getString(AbstractPaymentActivity.KEY_SESSION));
            boolean credit = order != null && order.paid && !order.credited;
            if (credit) {
                order.credited = true;
            }
            out.write(73, credit ? 1 : 0);
        } else {
            return Router.Reply.status(400);
        }
        return Router.Reply.ok(XUtils.publicEncryptNew(device, out.toByteArray()));
    }

    /** Makes an order of the ticket of the request (region 5, code 26); false when it is not sold. */
    private static boolean order(Router.Request request, ProtocolBufferInput in, int command, ProtocolBufferOutput out) throws Exception {
        int region = in.getInt32(5);
        String code = in.getString(26);
        String[] found = Tickets.find(region, code);
        String[] ticket = found == null ? null : new String[]{null, code, found[0], found[1], found[2], found[3], found[4]};
        if (ticket == null) {
            return false;
        }
        String session = UUID.randomUUID().toString();
        Order order = new Order();
        ORDERS.put(session, order);

        ProtocolBufferOutput price = new ProtocolBufferOutput()
                .write(JourneyPrice.KEY_TYPE_NAME, ticket[2].trim())
                .write(JourneyPrice.KEY_AMOUNT, Long.parseLong(ticket[3].trim()))
                .write(JourneyPrice.KEY_CURRENCY, ticket[4].trim())
                .write(JourneyPrice.KEY_CODE, code)
                .write(JourneyPrice.KEY_IMAGE_PATH, Images.PATH + code);
        order.name = ticket[2].trim();
        order.price = price;
        order.desc = ticket[6].trim();
        order.start = System.currentTimeMillis();
        order.end = order.start + Long.parseLong(ticket[5].trim()) * 60000;
        out.write(AbstractPaymentActivity.KEY_SESSION, session);
        out.write(AbstractPaymentActivity.KEY_PREVIEW, new ProtocolBufferOutput()
                .write(PurchaseTicketPreview.KEY_VALID_START, order.start)
                .write(PurchaseTicketPreview.KEY_VALID_END, order.end)
                .write(PurchaseTicketPreview.KEY_PRICE, price)
                .write(PurchaseTicketPreview.KEY_DESC, order.desc));

        if (command == AbstractPaymentActivity.COMMAND_METHODS) {
            out.write(39, price);
            List<String[]> methods = new ArrayList<>();
            for (String line : Backend.lines("payment_methods.txt")) {
                String[] f = line.split("\\|");
                String regions = "," + f[3].replace(" ", "") + ",";
                if (regions.equals(",*,") || regions.contains("," + region + ",")) {
                    methods.add(f);
                }
            }
            // The user's cards of the methods offered here, newest first, with their last four characters as label.
            for (String[] card : CARDS.getOrDefault(String.valueOf(request.get("uuid")), new ArrayList<>())) {
                for (String[] f : methods) {
                    if (f[1].trim().equals(card[1])) {
                        out.write(32, new ProtocolBufferOutput().write(RegisteredPaymentMethod.KEY_PAYMENT_METHOD, method(f))
                                .write(RegisteredPaymentMethod.KEY_LABEL, "**** " + card[0].substring(card[0].length() - 4)));
                    }
                }
            }
            for (String[] f : methods) {
                out.write(31, method(f));
            }
            return true;
        }
        order.type = in.getInt32(18, -1);
        if (order.type == PaymentMethod.TYPE_KLARNA_PAYMENTS) {
            order.token = "kp-" + UUID.randomUUID();
            String cardSession = in.getString(AbstractPaymentActivity.KEY_CARD_SESSION);
            out.write(AbstractPaymentActivity.KEY_CARD_SESSION, cardSession != null ? cardSession : "card-" + UUID.randomUUID());
            out.write(41, BASE + KLARNA_PAGE + "?session=" + session);
        } else if (order.type == PaymentMethod.TYPE_SWISH) {
            order.token = UUID.randomUUID().toString().replace("-", "");
            out.write(AbstractPaymentActivity.KEY_SWISH_TOKEN, order.token);
            out.write(AbstractPaymentActivity.KEY_SWISH_CALLBACK, SWISH_CALLBACK + "?session=" + session);
        }
        return true;
    }

    /** A payment method of payment_methods.txt as the app reads it. */
    private static ProtocolBufferOutput method(String[] f) {
        return new ProtocolBufferOutput()
                .write(PaymentMethod.KEY_ID, Integer.parseInt(f[0].trim()))
                .write(PaymentMethod.KEY_TYPE, Integer.parseInt(f[1].trim()))
                .write(PaymentMethod.KEY_NAME, f[2].trim())
                .write(PaymentMethod.KEY_HAS_TERMS, false)
                .write(PaymentMethod.KEY_DESCRIPTION, f[4].trim());
    }

    /** The Klarna page of an order: paying reports the authorization token through the app's bridge. */
    static Router.Reply klarnaPage(Router.Request request) {
        Order order = ORDERS.get(String.valueOf(request.get("session")));
        if (order == null || order.token == null) {
            return Router.Reply.status(404);
        }
        String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>Klarna</h3>"
                + "<button onclick=\"Android.klarnaPaymentsDone('" + order.token + "', null)\">Pay</button> "
                + "<button onclick=\"Android.klarnaPaymentsDone(null, 'cancelled')\">Cancel</button>"
                + "</body></html>";
        return Router.Reply.ok(page.getBytes(StandardCharsets.UTF_8));
    }
}
