package stub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the backend's booking of demand-responsive traffic (/cgi/mtc/rtms): the ways to
 * book a link of a found journey that booking.txt gives for its line (the web order page, the
 * phone number of booking.txt, booking a link or the whole journey in the app), user sessions with
 * accounts registered to them through a code texted to the user's number (refused without a
 * session or a number), and the bookings of each session. The web order page (/cgi/mtws/order)
 * ends at /cgi/mtws/in/emsrtm.
 */
public class Bookings {

    static final String RTMS = "/cgi/mtc/rtms", ORDER_PAGE = "/cgi/mtws/order", ORDER_DONE = "/cgi/mtws/in/emsrtm";
    static final int INVALID_REGISTRATION = 3008, ALREADY_BOOKED = 3045;

    static class Order {
        String id, session, ticket;
        int region, seqno, linkIndex, state;
        Journeys.Found found;
    }

    /** The accounts by session: name and number; a session without one is anonymous. */
    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>(), texts = new ConcurrentHashMap<>();
    private static final List<Order> orders = new CopyOnWriteArrayList<>();
    private static final AtomicInteger numbers = new AtomicInteger(1000);
    private static final SecureRandom random = new SecureRandom();

    static void register(Router router) {
        router.register(RTMS, Bookings::rtms);
        router.register(ORDER_PAGE, request -> page("<form action=\"" + ORDER_DONE + "\" method=\"get\">"
                + "<input type=\"hidden\" name=\"jlc\" value=\"" + request.get("jlc") + "\">Name <input name=\"name\">"
                + "<input type=\"submit\" value=\"Book\"></form>"));
        router.register(ORDER_DONE, request -> page("Booked."));
    }

    /** The last code texted to a number, as the user's phone would get it. */
    public static String textedCode(String number) {
        return texts.get(number);
    }

    private static Router.Reply page(String body) {
        return Router.Reply.ok(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static ProtocolBufferOutput session(String session) {
        String[] account = accounts.get(session);
        return new UserSession(account == null ? null : account[0], account == null ? null : account[1], session, null).getProtocolBufferOutput();
    }

    private static ProtocolBufferOutput method(int type, String name, String url) {
        return new ProtocolBufferOutput().write(URLRequestTransportMethod.KEY_TYPE, type).write(URLRequestTransportMethod.KEY_NAME, name)
                .writeIfNotNull(URLRequestTransportMethod.KEY_URL, url)
                .write(URLRequestTransportMethod.KEY_TERMS, "Book at the latest an hour before the trip; cancel free of charge until then.")
                .write(URLRequestTransportMethod.KEY_LOGIN_REQUIRED, "Log in with your phone number to book.");
    }

    private static ProtocolBufferOutput order(Order order) throws Exception {
        return new ProtocolBufferOutput().write(RequestTransportMethodJourneyOrder.KEY_REGION, order.region)
                .write(RequestTransportMethodJourneyOrder.KEY_JOURNEY, Journeys.journey(order.found, order.seqno, order.region, System.currentTimeMillis(), order.id, order.linkIndex))
                .write(RequestTransportMethodJourneyOrder.KEY_ORDER, order.id).write(RequestTransportMethodJourneyOrder.KEY_STATE, order.state);
    }

    private static Order find(String session, String id) {
        for (Order order : orders) {
            if (order.id.equals(id) && order.session.equals(session)) {
                return order;
            }
        }
        return null;
    }

    static Router.Reply rtms(Router.Request request) throws Exception {
        String cmd = String.valueOf(request.get("cmd")), session = request.get("regid");
        int region = request.getInt("r", -1);
        ProtocolBufferOutput reply = new ProtocolBufferOutput();
        switch (cmd) {
            case "rpn": {
                // No code is texted without a number.
                if (request.get("pn") == null || request.get("pn").isEmpty()) {
                    return Router.Reply.status(400);
                }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(code, request.get("pn"));
                texts.put(request.get("pn"), code);
                return Router.Reply.ok(reply.toByteArray());
            }
            case "vpin": {
                String number = codes.remove(String.valueOf(request.get("sc")));
                if (number == null || request.get("rvs") == null || request.get("rvs").isEmpty()) {
                    return Router.Reply.status(INVALID_REGISTRATION);
                }
                accounts.put(request.get("rvs"), new String[]{request.get("rn"), number});
                return Router.Reply.ok(reply.write(RequestTransportMethodsReply.KEY_USER_SESSION, session(request.get("rvs"))).toByteArray());
            }
            case "grpms": {
                if (session == null || session.isEmpty()) {
                    session = UUID.randomUUID().toString();
                }
                List<Journeys.Found> found = Journeys.results.get(String.valueOf(request.get("jlc")));
                int seqno = request.getInt("js", 0), link = request.getInt("jli", 0);
                if (found == null || seqno < 1 || seqno > found.size() || link >= found.get(seqno - 1).legs.size()) {
                    return Router.Reply.status(404);
                }
                String[] booking = Journeys.booked(found.get(seqno - 1).legs.get(link).direction.line);
                if (booking == null) {
                    return Router.Reply.status(404);
                }
                String phone = booking[2].trim(), query = "?r=" + region + "&jlc=" + request.get("jlc") + "&js=" + seqno + "&jli=" + link;
                String[][] ways = {{"Book on the web", Payments.BASE + ORDER_PAGE + query}, {"Call " + phone, "tel:" + phone},
                        {"Book the ride in the app", null}, {"Book the journey in the app", null}};
                reply.write(RequestTransportMethodsReply.KEY_USER_SESSION, session(session));
                // The ways the line is booked, by type (1 web order, 2 phone, 3 the ride, 4 the journey in the app).
                for (String way : booking[3].split(",")) {
                    int type = Integer.parseInt(way.trim());
                    reply.write(RequestTransportMethodsReply.KEY_RTM, method(type, ways[type - 1][0], ways[type - 1][1]));
                }
                reply.write(RequestTransportMethodsReply.KEY_DESC, booking[4].trim());
                return Router.Reply.ok(reply.toByteArray());
            }
            default:
                break;
        }
        // Bookings need an account.
        if (session == null || !accounts.containsKey(session)) {
            return Router.Reply.status(INVALID_REGISTRATION);
        }
        reply.write(RequestTransportMethodsReply.KEY_USER_SESSION, session(session));
        switch (cmd) {
            case "lj":
            case "oj": {
                Order order;
                if (request.get("reservationid") != null) {
                    order = find(session, request.get("reservationid"));
                    if (order == null) {
                        return Router.Reply.status(404);
                    }
                    order.ticket = request.get("ts");
                } else {
                    List<Journeys.Found> found = Journeys.results.get(String.valueOf(request.get("jlc")));
                    int seqno = request.getInt("js", 0), link = "lj".equals(cmd) ? -1 : request.getInt("jli", 0);
                    if (found == null || seqno < 1 || seqno > found.size()) {
                        return Router.Reply.status(404);
                    }
                    for (Order other : orders) {
                        if (other.session.equals(session) && other.found == found.get(seqno - 1) && other.linkIndex == link && other.state != 2) {
                            return Router.Reply.status(ALREADY_BOOKED);
                        }
                    }
                    order = new Order();
                    order.id = "B" + numbers.incrementAndGet();
                    order.session = session;
                    order.region = region;
                    order.seqno = seqno;
                    order.linkIndex = link;
                    order.found = found.get(seqno - 1);
                    orders.add(order);
                }
                // A reservation (lj) is a booking once confirmed (oj).
                order.state = "lj".equals(cmd) ? 0 : 1;
                return Router.Reply.ok(reply.write(RequestTransportMethodsReply.KEY_RTM_ORDER, order(order)).toByteArray());
            }
            case "go":
            case "co": {
                Order order = find(session, String.valueOf(request.get("orderid")));
                if (order == null) {
                    return Router.Reply.status(404);
                }
                if ("co".equals(cmd)) {
                    order.state = 2;
                    return Router.Reply.ok(reply.write(RequestTransportMethodsReply.KEY_ORDER_ID, order.id).toByteArray());
                }
                return Router.Reply.ok(reply.write(RequestTransportMethodsReply.KEY_RTM_ORDER, order(order)).toByteArray());
            }
            case "lo": {
                for (Order order : orders) {
                    if (order.session.equals(session) && order.region == region && order.state != 2) {
                        reply.write(RequestTransportMethodsReply.KEY_RTM_ORDER, order(order));
                    }
                }
                return Router.Reply.ok(reply.toByteArray());
            }
            default:
                return Router.Reply.status(404);
        }
    }
}
