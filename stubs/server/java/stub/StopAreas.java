package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the app's backend: the stops nearest a point (/cgi/mtc/sall), the departures from
 * a stop area (/cgi/mtc/sad) and the live vehicles (/cgi/mtc/vhcls: a stream per session, and the
 * polls of its updaters), all worked out from the network of Network and the clock. Vehicles run
 * exactly by the timetable, moving evenly between stops. A vehicle request names lines (no, to) or
 * a found journey (jlc, its result key, and js, its number), whose rides' vehicles it gets.
 */
public class StopAreas {

    /** How often a vehicle stream looks at the clock, in ms. */
    private static final long TICK = 500;

    private static volatile long clockOffset;

    /** The vehicle request of each open stream, by session. */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    static class Session {
        volatile Map<String, String> request;
        volatile boolean requestChanged;
    }

    static void register(Router router) {
        router.register("/cgi/mtc/sall", StopAreas::sall);
        router.register("/cgi/mtc/sad", StopAreas::departures);
        router.register("/cgi/mtc/vhcls", StopAreas::vehicles);
    }

    /** Sets the server's clock, which then runs on from there. */
    public static void setTime(long ms) {
        clockOffset = ms - System.currentTimeMillis();
    }

    public static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The stops of region r nearest la, lo (WGS84), at most mc, nearest first. */
    static Router.Reply sall(Router.Request request) throws Exception {
        if (!"WGS84".equals(request.get("ct"))) {
            return Router.Reply.status(400);
        }
        int region = request.getInt("r", -1);
        double la = Double.parseDouble(request.get("la")), lo = Double.parseDouble(request.get("lo"));
        List<Network.Stop> stops = new ArrayList<>();
        for (Network.Stop stop : Network.get().stops.values()) {
            if (stop.region == region) {
                stops.add(stop);
            }
        }
        stops.sort((a, b) -> Double.compare(Network.distance(la, lo, a.latitude, a.longitude), Network.distance(la, lo, b.latitude, b.longitude)));
        int count = Math.min(request.getInt("mc", 10), stops.size());
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(count);
        for (Network.Stop stop : stops.subList(0, count)) {
            int distance = (int) Math.round(Network.distance(la, lo, stop.latitude, stop.longitude));
            ByteArrayOutput record = new ByteArrayOutput();
            record.writeU32(distance);
            byte[] point = new LayerPoint(0, region, e6(stop.latitude), e6(stop.longitude), distance, LayerPoint.COORDINATE_TYPE_WGS84,
                    stop.id, stop.name, LayerPoint.TYPE_SAID, 0).getByteArrayOutput().toByteArray();
            record.writeByteArray(point, 0, point.length);
            out.writePCountedByteArrayOutput(record);
        }
        return Router.Reply.ok(IOUtils.compress(out.toByteArray()));
    }

    private static int e6(double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    private static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    /** Bit 0 Monday .. bit 6 Sunday, as in lines.txt. */
    private static int dayBit(long midnight) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight);
        return 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private static String clock(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    private static boolean matches(Network.Direction direction, Map<String, String> request) {
        return request.get("jlc") == null && direction.line.region == Integer.parseInt(request.get("r") != null ? request.get("r") : request.get("region"))
                && (request.get("no") == null || direction.line.number.equals(request.get("no")))
                && (request.get("to") == null || direction.towards.equals(request.get("to")));
    }

    /**
     * The next departures (mc, default 10) from stop area said of region r, of line no towards to
     * when given; those of the last two minutes are marked departed (1), the others on time (0).
     */
    static Router.Reply departures(Router.Request request) throws Exception {
        Network.Stop stop = Network.get().stops.get(request.get("said"));
        if (stop == null) {
            return Router.Reply.status(404);
        }
        int max = request.getInt("mc", 10);
        long now = now();
        List<ProtocolBufferOutput> rows = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (int day = 0; day < 8 && times.size() < max; day++) {
            long midnight = midnight(day);
            for (Network.Line line : Network.get().lines) {
                for (Network.Direction direction : line.directions) {
                    int at = direction.stops.indexOf(stop);
                    if (!matches(direction, request.params) || at < 0 || at == direction.stops.size() - 1) {
                        continue;
                    }
                    for (Network.Trips trips : direction.trips) {
                        if ((trips.dayMask & dayBit(midnight)) == 0) {
                            continue;
                        }
                        for (int departure : trips.departures) {
                            int minutes = departure + direction.minutes.get(at);
                            long time = midnight + minutes * 60000L;
                            if (time < now - 120000) {
                                continue;
                            }
                            int i = 0;
                            while (i < times.size() && times.get(i) <= time) {
                                i++;
                            }
                            times.add(i, time);
                            rows.add(i, new ProtocolBufferOutput().write(1, line.number).write(2, direction.towards)
                                    .writeFixed(3, time).write(4, clock(minutes)).write(5, time < now ? 1 : 0).writeFixed(6, line.colour));
                        }
                    }
                }
            }
        }
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        for (ProtocolBufferOutput row : rows.subList(0, Math.min(max, rows.size()))) {
            out.write(1, row);
        }
        return Router.Reply.ok(out.toByteArray());
    }

    /**
     * With s, a poll of the session's updater: its params (a region at least) become the session's
     * vehicle request, and the reply holds the server time (field 1). Without s, a new session's
     * stream.
     */
    static Router.Reply vehicles(Router.Request request) throws Exception {
        String s = request.get("s");
        if (s == null) {
            return Router.Reply.stream(out -> stream(request.params, out));
        }
        Session session = SESSIONS.get(s);
        if (session == null) {
            return Router.Reply.status(404);
        }
        if (request.get("region") == null) {
            return Router.Reply.status(400);
        }
        if (!requestKey(request.params).equals(requestKey(session.request))) {
            session.request = request.params;
            session.requestChanged = true;
        }
        return Router.Reply.ok(new ProtocolBufferOutput().writeFixed(1, now()).toByteArray());
    }

    private static String requestKey(Map<String, String> request) {
        return request.get("region") + "|" + request.get("said") + "|" + request.get("no") + "|" + request.get("to") + "|" + request.get("jlc") + "|" + request.get("js");
    }

    private static void packet(OutputStream out, ProtocolBufferOutput packet) throws IOException {
        byte[] data = packet.toByteArray();
        varint(out, data.length);
        out.write(data);
    }

    private static void varint(OutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static ProtocolBufferOutput operation(int operator, int id) {
        return new ProtocolBufferOutput().write(2, operator).write(3, id);
    }

    private static int zigzag(int v) {
        return (v << 1) ^ (v >> 31);
    }

    /** The stream of a session: session, config, routes, then vehicles as the clock moves them. */
    private static void stream(Map<String, String> request, OutputStream out) throws IOException {
        Network network;
        try {
            network = Network.get();
        } catch (Exception e) {
            throw new IOException(e);
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session();
        session.request = request;
        SESSIONS.put(id, session);
        try {
            packet(out, new ProtocolBufferOutput().write(2, 0).write(4, id));
            packet(out, operation(6, 0).write(4, 0));
            ProtocolBufferOutput speeds = operation(6, 1);
            for (String line : Backend.lines("speeds.txt")) {
                String[] f = line.split("\\|");
                speeds.write(4, new ProtocolBufferOutput().write(1, Integer.parseInt(f[0].trim())).write(2, f[1].trim()));
            }
            packet(out, speeds);
            Map<Integer, byte[]> shown = new LinkedHashMap<>();
            Set<Integer> routes = new HashSet<>();
            boolean first = true;
            while (true) {
                boolean changed = false;
                Map<String, String> current = session.request;
                if (first || session.requestChanged) {
                    for (int route : routes) {
                        packet(out, operation(4, route));
                    }
                    routes.clear();
                    for (Network.Line line : network.lines) {
                        for (Network.Direction direction : line.directions) {
                            if (matches(direction, current)) {
                                int route = (line.number + "|" + direction.towards).hashCode();
                                routes.add(route);
                                packet(out, operation(3, route).write(4, new ProtocolBufferOutput().write(1, path(direction))));
                            }
                        }
                    }
                    if (!first) {
                        packet(out, new ProtocolBufferOutput().write(2, 9));
                    }
                    session.requestChanged = false;
                    first = false;
                    changed = true;
                }
                Map<Integer, ProtocolBufferOutput> running = running(network, current);
                for (int vehicle : new ArrayList<>(shown.keySet())) {
                    if (!running.containsKey(vehicle)) {
                        shown.remove(vehicle);
                        packet(out, operation(2, vehicle));
                        changed = true;
                    }
                }
                for (Map.Entry<Integer, ProtocolBufferOutput> e : running.entrySet()) {
                    byte[] before = shown.put(e.getKey(), e.getValue().toByteArray());
                    // Only a vehicle that is new or has moved is sent, with the time of its position.
                    if (before == null || !Arrays.equals(before, shown.get(e.getKey()))) {
                        packet(out, operation(1, e.getKey()).write(4, e.getValue().writeFixed(1, now())));
                        changed = true;
                    }
                }
                if (changed) {
                    packet(out, new ProtocolBufferOutput().write(2, 5));
                } else {
                    varint(out, 0);
                }
                out.flush();
                try {
                    Thread.sleep(TICK);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            SESSIONS.remove(id);
        }
    }

    /** The stops of a direction as a map path: longitude, latitude pairs in micro degrees, each after the first as a difference. */
    private static int[] path(Network.Direction direction) {
        int[] values = new int[direction.stops.size() * 2];
        int x = 0, y = 0;
        for (int i = 0; i < direction.stops.size(); i++) {
            Network.Stop stop = direction.stops.get(i);
            values[2 * i] = zigzag(e6(stop.longitude) - x);
            values[2 * i + 1] = zigzag(e6(stop.latitude) - y);
            x = e6(stop.longitude);
            y = e6(stop.latitude);
        }
        return values;
    }

    /** The vehicles of the request's lines, or of its journey's rides, that are under way now, by id, as vehicle messages without their time. */
    private static Map<Integer, ProtocolBufferOutput> running(Network network, Map<String, String> request) {
        Network.Stop said = network.stops.get(request.get("said"));
        Map<Integer, ProtocolBufferOutput> running = new LinkedHashMap<>();
        List<Journeys.Found> found = Journeys.results.get(String.valueOf(request.get("jlc")));
        int js = request.get("js") != null ? Integer.parseInt(request.get("js")) : 0;
        if (found != null && js >= 1 && js <= found.size()) {
            Journeys.Found journey = found.get(js - 1);
            for (Journeys.Leg leg : journey.legs) {
                vehicle(running, leg.direction, leg.start, Journeys.millis(journey.date, 0), said);
            }
            return running;
        }
        long midnight = midnight(0);
        for (Network.Line line : network.lines) {
            for (Network.Direction direction : line.directions) {
                if (!matches(direction, request)) {
                    continue;
                }
                for (Network.Trips trips : direction.trips) {
                    if ((trips.dayMask & dayBit(midnight)) == 0) {
                        continue;
                    }
                    for (int departure : trips.departures) {
                        vehicle(running, direction, departure, midnight, said);
                    }
                }
            }
        }
        return running;
    }

    /** Adds the vehicle of the trip leaving the direction's first stop at departure (minutes after midnight) when it is under way now. */
    private static void vehicle(Map<Integer, ProtocolBufferOutput> running, Network.Direction direction, int departure, long midnight, Network.Stop said) {
        double minute = (now() - midnight) / 60000.0;
        int last = direction.minutes.get(direction.minutes.size() - 1);
        if (minute < departure || minute > departure + last) {
            return;
        }
        Network.Line line = direction.line;
        int i = 0;
        while (i < direction.stops.size() - 2 && minute > departure + direction.minutes.get(i + 1)) {
            i++;
        }
        Network.Stop from = direction.stops.get(i), to = direction.stops.get(i + 1);
        double start = departure + direction.minutes.get(i), length = direction.minutes.get(i + 1) - direction.minutes.get(i);
        double f = Math.min(1, (minute - start) / length);
        double lat = from.latitude + f * (to.latitude - from.latitude), lon = from.longitude + f * (to.longitude - from.longitude);
        double course = Math.toDegrees(Math.atan2((to.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude)), to.latitude - from.latitude));
        int speed = (int) Math.round(Network.distance(from.latitude, from.longitude, to.latitude, to.longitude) / (length * 60) * 3.6);
        int[] colours = new int[8];
        Arrays.fill(colours, line.colour);
        ProtocolBufferOutput vehicle = new ProtocolBufferOutput().write(2, line.number).write(3, direction.towards)
                .write(5, (int) Math.round((course + 360) % 360)).write(6, speed)
                .writeFixed(7, e6(lat)).writeFixed(8, e6(lon)).writeFixed(9, colours).write(10, 0);
        int at = direction.stops.indexOf(said);
        if (at >= 0) {
            vehicle.write(4, clock(departure + direction.minutes.get(at)));
        }
        running.put((line.number + "|" + direction.towards + "|" + departure).hashCode(), vehicle);
    }
}
