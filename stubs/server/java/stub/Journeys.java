package stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Coordinate;
import se.obvonia.android.mobitime.journey.JourneyNode;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the app's backend: journey search (/cgi/mtc/jpq) over the network's timetables,
 * direct or with one change, and the map path of a found journey (/cgi/mtc/jmp). Found results
 * are kept by their result key.
 */
class Journeys {

    static final String SEARCH = "/cgi/mtc/jpq", PATH = "/cgi/mtc/jmp";
    /** Minutes needed to change between lines at a stop. */
    static final int CHANGE = 2;
    static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");

    /** A ride on one trip of a direction, from stop index from to stop index to. */
    static class Leg {
        Network.Direction direction;
        int from, to;
        /** Minutes after midnight when the trip leaves its first stop. */
        int start;

        int dep() {
            return start + direction.minutes.get(from);
        }

        int arr() {
            return start + direction.minutes.get(to);
        }
    }

    static class Found {
        LocalDate date;
        List<Leg> legs = new ArrayList<>();

        int dep() {
            return legs.get(0).dep();
        }

        int arr() {
            return legs.get(legs.size() - 1).arr();
        }
    }

    static final Map<String, List<Found>> results = new ConcurrentHashMap<>();

    static void register(Router router) {
        router.register(SEARCH, Journeys::search);
        router.register(PATH, Journeys::path);
    }

    /** The stop a query names (prefix "from" or "to"): by its id, else the one nearest its point. */
    static Network.Stop stop(Network net, Router.Request request, String prefix) {
        Network.Stop stop = net.stops.get(request.get(prefix + "-lpid"));
        if (stop == null && request.get(prefix + "-c1") != null) {
            double lat = request.getInt(prefix + "-c1", 0) / 1e6, lon = request.getInt(prefix + "-c2", 0) / 1e6;
            stop = net.stops.values().stream().min(Comparator.comparingDouble(s -> Network.distance(lat, lon, s.latitude, s.longitude))).orElse(null);
        }
        return stop;
    }

    private static boolean runs(Network.Trips trips, LocalDate date) {
        return (trips.dayMask & (1 << (date.getDayOfWeek().getValue() - 1))) != 0;
    }

    /** The first trip of the direction leaving stop index at on the date at or after minute. */
    private static Leg firstTrip(Network.Direction d, int at, int to, LocalDate date, int minute) {
        Leg best = null;
        for (Network.Trips trips : d.trips) {
            if (!runs(trips, date)) {
                continue;
            }
            for (int start : trips.departures) {
                if (start + d.minutes.get(at) >= minute && (best == null || start < best.start)) {
                    best = new Leg();
                    best.direction = d;
                    best.from = at;
                    best.to = to;
                    best.start = start;
                }
            }
        }
        return best;
    }

    /** Every journey from one stop to another on the date: direct, or with one change. */
    static List<Found> all(Network net, int region, Network.Stop from, Network.Stop to, LocalDate date) {
        List<Found> found = new ArrayList<>();
        for (Network.Line line : net.lines(region)) {
            for (Network.Direction d : line.directions) {
                int i = d.stops.indexOf(from);
                if (i < 0) {
                    continue;
                }
                for (Network.Trips trips : d.trips) {
                    if (!runs(trips, date)) {
                        continue;
                    }
                    for (int start : trips.departures) {
                        Leg first = new Leg();
                        first.direction = d;
                        first.from = i;
                        first.start = start;
                        int j = d.stops.indexOf(to);
                        if (j > i) {
                            first.to = j;
                            Found direct = new Found();
                            direct.date = date;
                            direct.legs.add(first);
                            found.add(direct);
                            continue;
                        }
                        for (int x = i + 1; x < d.stops.size(); x++) {
                            Network.Stop change = d.stops.get(x);
                            for (Network.Line other : net.lines(region)) {
                                if (other == line) {
                                    continue;
                                }
                                for (Network.Direction d2 : other.directions) {
                                    int k = d2.stops.indexOf(change), m = d2.stops.indexOf(to);
                                    if (k < 0 || m <= k) {
                                        continue;
                                    }
                                    first.to = x;
                                    Leg second = firstTrip(d2, k, m, date, first.arr() + CHANGE);
                                    if (second != null) {
                                        Leg ride = new Leg();
                                        ride.direction = d;
                                        ride.from = i;
                                        ride.to = x;
                                        ride.start = start;
                                        Found changed = new Found();
                                        changed.date = date;
                                        changed.legs.add(ride);
                                        changed.legs.add(second);
                                        found.add(changed);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        found.sort(Comparator.comparingInt(Found::dep).thenComparingInt(Found::arr));
        return found;
    }

    static long millis(LocalDate date, int minute) {
        return date.atStartOfDay(ZONE).plusMinutes(minute).toInstant().toEpochMilli();
    }

    private static String clock(int minute) {
        return String.format("%02d:%02d", minute / 60 % 24, minute % 60);
    }

    private static ProtocolBufferOutput realTime(LocalDate date, int minute, long now) {
        long time = millis(date, minute);
        return new ProtocolBufferOutput().write(RealTime.KEY_TYPE, time < now ? RealTime.TYPE_DEPARTED : RealTime.TYPE_ON_TIME).write(RealTime.KEY_TIME, time);
    }

    private static ProtocolBufferOutput node(Network.Stop stop, int minute) {
        return new ProtocolBufferOutput().write(JourneyNode.KEY_NAME, stop.name).write(JourneyNode.KEY_ID, stop.id)
                .write(JourneyNode.KEY_TIME, clock(minute))
                .write(JourneyNode.KEY_COORDINATE, new ProtocolBufferOutput().write(Coordinate.KEY_LATITUDE, stop.latitude).write(Coordinate.KEY_LONGITUDE, stop.longitude));
    }

    /** The row of booking.txt for the line (region, line, phone number, ways, description), or null when it need not be booked. */
    static String[] booked(Network.Line line) throws Exception {
        for (String row : Backend.lines("booking.txt")) {
            String[] f = row.split("\\|");
            if (Integer.parseInt(f[0].trim()) == line.region && f[1].trim().equals(line.number)) {
                return f;
            }
        }
        return null;
    }

    /** How many zones the journey passes: those of the stops its rides pass through. */
    private static int zones(Found found) {
        Set<String> zones = new HashSet<>();
        for (Leg leg : found.legs) {
            for (int s = leg.from; s <= leg.to; s++) {
                zones.add(leg.direction.stops.get(s).zone);
            }
        }
        return zones.size();
    }

    /** The journey, with the booking number of a link (linkIndex) or of the whole journey (-1) when booked. */
    static ProtocolBufferOutput journey(Found found, int seqno, int region, long now, String booking, int linkIndex) throws Exception {
        ProtocolBufferOutput out = new ProtocolBufferOutput().write(Journey.KEY_SEQNO, seqno).write(Journey.KEY_DEPDATE, found.date.toString())
                .write(Journey.KEY_DEPTIME, realTime(found.date, found.dep(), now)).write(Journey.KEY_ARRTIME, realTime(found.date, found.arr(), now))
                .write(Journey.KEY_ZONES, zones(found)).write(Journey.KEY_CHANGES, found.legs.size() - 1);
        if (linkIndex < 0) {
            out.writeIfNotNull(Journey.KEY_ORDER_NUMBER, booking);
        }
        for (Leg leg : found.legs) {
            Network.Line line = leg.direction.line;
            ProtocolBufferOutput link = new ProtocolBufferOutput()
                    .write(JourneyLink.KEY_FROM, node(leg.direction.stops.get(leg.from), leg.dep()))
                    .write(JourneyLink.KEY_TO, node(leg.direction.stops.get(leg.to), leg.arr()))
                    .write(JourneyLink.KEY_LINE, new ProtocolBufferOutput().write(1, line.number).write(2, line.number)
                            .write(7, line.type.equals("Tram") ? "2" : "1").write(8, line.type).write(9, leg.direction.towards))
                    .write(JourneyLink.KEY_RTM_AVAIL, booked(line) != null)
                    .writeIfNotNull(JourneyLink.KEY_ORDER_NUMBER, found.legs.indexOf(leg) == linkIndex ? booking : null)
                    .write(JourneyLink.KEY_DEP_REALTIME, realTime(found.date, leg.dep(), now))
                    .write(JourneyLink.KEY_ARR_REALTIME, realTime(found.date, leg.arr(), now));
            for (int s = leg.from + 1; s < leg.to; s++) {
                link.write(JourneyLink.KEY_INTERMEDIATE, node(leg.direction.stops.get(s), leg.start + leg.direction.minutes.get(s)));
            }
            out.write(Journey.KEY_LINK, link);
        }
        ProtocolBufferOutput prices = new ProtocolBufferOutput();
        for (String[] price : Tickets.singles(region)) {
            prices.write(1, new ProtocolBufferOutput().write(JourneyPrice.KEY_TYPE_NAME, price[0]).write(JourneyPrice.KEY_TYPE, price[1])
                    .write(JourneyPrice.KEY_CODE, price[1]).write(JourneyPrice.KEY_AMOUNT, Long.parseLong(price[2])).write(JourneyPrice.KEY_CURRENCY, price[3]));
        }
        return out.write(Journey.KEY_PRICES, prices);
    }

    static Router.Reply search(Router.Request request) throws Exception {
        Network net = Network.get();
        int region = request.getInt("region", -1);
        Network.Stop from = stop(net, request, "from"), to = stop(net, request, "to");
        if (from == null || to == null || from == to) {
            return Router.Reply.status(400);
        }
        long now = System.currentTimeMillis();
        LocalDate date = request.get("date") != null ? LocalDate.parse(request.get("date")) : LocalDate.now(ZONE);
        LocalTime time = request.get("time") != null ? LocalTime.parse(request.get("time")) : LocalTime.now(ZONE);
        int minute = time.getHour() * 60 + time.getMinute();
        boolean arrive = "ARR".equalsIgnoreCase(request.get("timetype"));
        List<Found> all = all(net, region, from, to, date);
        List<Found> chosen = new ArrayList<>();
        if (arrive) {
            for (Found f : all) {
                if (f.arr() <= minute) {
                    chosen.add(f);
                }
            }
            chosen = chosen.subList(Math.max(0, chosen.size() - request.getInt("a", 9)), chosen.size());
        } else {
            for (Found f : all) {
                if (f.dep() >= minute && chosen.size() < request.getInt("a", 9)) {
                    chosen.add(f);
                }
            }
        }
        String key = UUID.randomUUID().toString();
        results.put(key, chosen);
        ProtocolBufferOutput out = new ProtocolBufferOutput().write(JourneyResultList.KEY_NOW, now).write(JourneyResultList.KEY_RESULT_KEY, key)
                .write(JourneyResultList.KEY_CLIENT_SETTINGS, new ProtocolBufferOutput().write(ClientSettings.KEY_NO_PRICES_LABEL, "No price")
                        .write(ClientSettings.KEY_MAX_TICKETS, 9).write(ClientSettings.KEY_DETAILS_VIEW, 1).write(ClientSettings.KEY_RTM_CHAR, "B"));
        for (int i = 0; i < chosen.size(); i++) {
            out.write(JourneyResultList.KEY_JOURNEY, journey(chosen.get(i), i + 1, region, now, null, -1));
        }
        return Router.Reply.ok(out.toByteArray());
    }

    /** The path of journey s of result rk: a child path for each leg through its stops. */
    static Router.Reply path(Router.Request request) {
        List<Found> found = results.get(String.valueOf(request.get("rk")));
        int seqno = request.getInt("s", 0);
        if (found == null || seqno < 1 || seqno > found.size()) {
            return Router.Reply.status(404);
        }
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
        for (Leg leg : found.get(seqno - 1).legs) {
            ProtocolBufferOutput child = new ProtocolBufferOutput();
            int lastLat = 0, lastLon = 0;
            for (int s = leg.from; s <= leg.to; s++) {
                Network.Stop stop = leg.direction.stops.get(s);
                int lat = (int) Math.round(stop.latitude * 1e6), lon = (int) Math.round(stop.longitude * 1e6);
                child.writeS32(JourneyMapPath.KEY_COORDINATES, lon - lastLon).writeS32(JourneyMapPath.KEY_COORDINATES, lat - lastLat);
                lastLat = lat;
                lastLon = lon;
                minLat = Math.min(minLat, lat);
                minLon = Math.min(minLon, lon);
                maxLat = Math.max(maxLat, lat);
                maxLon = Math.max(maxLon, lon);
            }
            out.write(JourneyMapPath.KEY_CHILD, child);
        }
        for (int v : new int[]{minLon, minLat, maxLon - minLon, maxLat - minLat}) {
            out.writeS32(JourneyMapPath.KEY_PB_BOUNDS, v);
        }
        return Router.Reply.ok(out.toByteArray());
    }
}
