/*
 * Each request rereads timetables.txt through entries. That method ties every timetable row to its
 * line of Network and drops rows of other regions and withdrawn ones, so withdraw, revise and
 * reset take effect on the next request, with the two concurrent collections as the only shared
 * state. periods fixes both editions from local midnight of the current day. The bytes that build
 * returns therefore change only with the day, a revision count or the data files, and validities
 * hashes the output of that same build. direction numbers notes in the order their rows appear in
 * timetables.txt and gives each departure row one bit per note. In dates timetables it also gives
 * each day of the period the first trips row whose day mask covers that day.
 */
package stub;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.android.mobitime.timetable.Models.DateDayType;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the app's backend: the timetables of the lines of lines.txt that timetables.txt
 * lists, worked out from the network (Network), and what goes with them:
 * <ul>
 * <li>/cgi/mtc/ttb?r=&amp;p=..&amp;p=..: the folders and timetables of a folder, one p= per level;
 * /cgi/mtc/tts?r=&amp;said=: the timetables of the lines that call at a stop. Both are tables of
 * version 2, type 3 (UPacked each), then one p-counted TimetableReference entry a line.</li>
 * <li>/cgi/mtc/res?t=6&amp;r=&amp;id=&lt;line&gt;[&amp;time=ms]: the timetable valid at the time
 * (now without one), in the gzip-compressed form Timetable reads. Each timetable has a current
 * edition, from 30 days ago until the day its next one starts (timetables.txt), and a next one
 * valid for 90 days; program info lists both validities with their checksums.</li>
 * <li>/cgi/point?type=7&amp;region=&amp;linenos=a,b: the traffic information of the lines (by
 * number or name), a table of version 1, type 7 with one string a line.</li>
 * </ul>
 * Tests change the server's timetables as its operator would: withdraw, revise and reset.
 */
public class Timetables {

    /** The resource type of timetables. */
    static final int TYPE = 6;
    private static final int PAST_DAYS = 30, NEXT_DAYS = 90;

    private static final Set<String> withdrawn = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> revisions = new ConcurrentHashMap<>();

    /** A timetable of timetables.txt. */
    private static class Entry {
        int region;
        String number;
        String folder;
        int view;
        boolean dates;
        int changeDays;
        Network.Line line;

        String key() {
            return region + "/" + number;
        }

        String title() {
            return line.number + " " + line.name;
        }
    }

    static void register(Router router) {
        router.register("/cgi/mtc/ttb", Timetables::folder);
        router.register("/cgi/mtc/tts", Timetables::atStop);
        router.register("/cgi/point", Timetables::trafficInfo);
        router.register(ResourceRequests.RESOURCE_URI,
                request -> request.getInt("t", 0) == TYPE ? timetable(request) : Backend.resource(request));
    }

    /** The server no longer has the line's timetable. */
    public static void withdraw(int region, String number) {
        withdrawn.add(region + "/" + number);
    }

    /** The server publishes a revised edition of the line's timetable. */
    public static void revise(int region, String number) {
        revisions.merge(region + "/" + number, 1, Integer::sum);
    }

    /** Back to the timetables of the data files. */
    public static void reset() {
        withdrawn.clear();
        revisions.clear();
    }

    /** The timetables of timetables.txt that the server has, optionally of one region only (-1: all). */
    private static List<Entry> entries(int region) throws Exception {
        List<Entry> entries = new ArrayList<>();
        for (String[] f : rows("timetable")) {
            Entry e = new Entry();
            e.region = Integer.parseInt(f[1]);
            e.number = f[2];
            e.folder = f[3];
            e.view = Integer.parseInt(f[4]);
            e.dates = f[5].equals("dates");
            e.changeDays = Integer.parseInt(f[6]);
            for (Network.Line line : Network.get().lines(e.region)) {
                if (line.number.equals(e.number)) {
                    e.line = line;
                }
            }
            if ((region == -1 || e.region == region) && !withdrawn.contains(e.key())) {
                entries.add(e);
            }
        }
        return entries;
    }

    /** The rows of timetables.txt of a kind, split into trimmed fields. */
    private static List<String[]> rows(String kind) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Backend.lines("timetables.txt")) {
            String[] f = line.split("\\|");
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals(kind)) {
                rows.add(f);
            }
        }
        return rows;
    }

    private static ByteArrayOutput table(int version, int type) {
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(version);
        out.writeUPacked(type);
        return out;
    }

    private static void writeReference(ByteArrayOutput out, String name, String dirname, Entry e) {
        ProtocolBufferOutput entry = new ProtocolBufferOutput().write(TimetableReference.KEY_NAME, name);
        if (dirname != null) {
            entry.write(TimetableReference.KEY_DIRNAME, dirname);
        } else {
            entry.write(TimetableReference.KEY_RESOURCE, new ProtocolBufferOutput().write(1, e.region).write(2, TYPE).write(3, e.number));
        }
        out.writePCountedByteArray(entry.toByteArray());
    }

    /** The sub-folders, then the timetables, of the folder the p= levels name; 404 for a folder the server does not have. */
    static Router.Reply folder(Router.Request request) throws Exception {
        String folder = String.join("/", request.getAll("p"));
        Set<String> folders = new LinkedHashSet<>();
        List<Entry> timetables = new ArrayList<>();
        for (Entry e : entries(request.getInt("r", -1))) {
            if (e.folder.equals(folder)) {
                timetables.add(e);
            } else if (folder.isEmpty() || e.folder.startsWith(folder + "/")) {
                folders.add(e.folder.substring(folder.isEmpty() ? 0 : folder.length() + 1).split("/")[0]);
            }
        }
        if (!folder.isEmpty() && folders.isEmpty() && timetables.isEmpty()) {
            return Router.Reply.status(404);
        }
        ByteArrayOutput out = table(2, 3);
        for (String name : folders) {
            writeReference(out, name, name, null);
        }
        for (Entry e : timetables) {
            writeReference(out, e.title(), null, e);
        }
        return Router.Reply.ok(out.toByteArray());
    }

    /** The timetables of the lines that call at the stop. */
    static Router.Reply atStop(Router.Request request) throws Exception {
        ByteArrayOutput out = table(2, 3);
        for (Entry e : entries(request.getInt("r", -1))) {
            boolean calls = false;
            for (Network.Direction d : e.line.directions) {
                for (Network.Stop stop : d.stops) {
                    calls |= stop.id.equals(request.get("said"));
                }
            }
            if (calls) {
                writeReference(out, e.title(), null, e);
            }
        }
        return Router.Reply.ok(out.toByteArray());
    }

    /** The traffic information of each line asked for, or that none is reported. */
    static Router.Reply trafficInfo(Router.Request request) throws Exception {
        if (request.getInt("type", 0) != 7) {
            return Router.Reply.status(404);
        }
        int region = request.getInt("region", -1);
        ByteArrayOutput out = table(1, 7);
        for (String asked : request.get("linenos").split(",")) {
            for (Network.Line line : Network.get().lines(region)) {
                if (line.number.equals(asked) || line.name.equals(asked)) {
                    int count = 0;
                    for (String[] f : rows("traffic")) {
                        if (Integer.parseInt(f[1]) == region && f[2].equals(line.number)) {
                            out.writeString(line.number + " " + line.name + ": " + f[3]);
                            count++;
                        }
                    }
                    if (count == 0) {
                        out.writeString(line.number + " " + line.name + ": no disruptions are reported.");
                    }
                }
            }
        }
        return Router.Reply.ok(out.toByteArray());
    }

    /** The timetable valid at the time asked for (now without one); 404 when there is none then. */
    static Router.Reply timetable(Router.Request request) throws Exception {
        String time = request.get("time");
        long at = time == null ? System.currentTimeMillis() : Long.parseLong(time);
        for (Entry e : entries(request.getInt("r", -1))) {
            if (e.number.equals(request.get("id"))) {
                for (long[] period : periods(e)) {
                    if (at >= period[0] && at <= period[1]) {
                        return Router.Reply.ok(build(e, period));
                    }
                }
            }
        }
        return Router.Reply.status(404);
    }

    /** Adds the validities of the current and next timetables, with their checksums, to program info. */
    static void validities(ProtocolBufferOutput programInfo) throws Exception {
        for (Entry e : entries(-1)) {
            for (long[] period : periods(e)) {
                programInfo.write(AppProperties.KEY_RESOURCE_VALIDITY, new ProtocolBufferOutput()
                        .write(ResourceValidity.KEY_REGION, e.region)
                        .write(ResourceValidity.KEY_TYPE, TYPE)
                        .write(ResourceValidity.KEY_ID, e.number)
                        .write(ResourceValidity.KEY_CHECKSUM, MessageDigest.getInstance("SHA-1").digest(build(e, period)))
                        .write(ResourceValidity.KEY_START, period[0])
                        .write(ResourceValidity.KEY_END, period[1]));
            }
        }
    }

    /** The current and the next edition's {first, last} ms: the next starts changeDays after today. */
    private static long[][] periods(Entry e) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, -PAST_DAYS);
        long from = c.getTimeInMillis();
        c.setTimeInMillis(today);
        c.add(Calendar.DAY_OF_MONTH, e.changeDays);
        long next = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, NEXT_DAYS);
        return new long[][]{{from, next - 1}, {next, c.getTimeInMillis() - 1}};
    }

    private static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(ms);
    }

    /** The timetable of the edition valid in period, in the form AbstractTimetable and Timetable read. */
    private static byte[] build(Entry e, long[] period) throws Exception {
        ProtocolBufferOutput tt = new ProtocolBufferOutput()
                .write(AbstractTimetable.KEY_VERSION, revisions.getOrDefault(e.key(), 0))
                .write(AbstractTimetable.KEY_NAME, e.line.name)
                .write(AbstractTimetable.KEY_VALID_FROM, period[0] / 1000)
                .write(AbstractTimetable.KEY_VALID_TO, period[1] / 1000)
                .write(AbstractTimetable.KEY_VALID_FROM_TEXT, date(period[0]))
                .write(AbstractTimetable.KEY_VALID_TO_TEXT, date(period[1]))
                .write(AbstractTimetable.KEY_REGION, e.region)
                .write(AbstractTimetable.KEY_LINE_TYPE, e.line.type)
                .write(AbstractTimetable.KEY_TIMETABLE_LINE_NO, e.line.number)
                .write(AbstractTimetable.KEY_VIEW, e.view);
        for (Network.Direction d : e.line.directions) {
            tt.write(AbstractTimetable.KEY_DIRECTION, direction(e, d, period));
        }
        return IOUtils.compress(tt.toByteArray());
    }

    private static int clock(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /**
     * A direction: its notes (those of timetables.txt that mark one of its trips), a day type for
     * each trips row of lines.txt with a row per departure, the dates of the period with their day
     * types (dates timetables), and its stops.
     */
    private static ProtocolBufferOutput direction(Entry e, Network.Direction d, long[] period) throws Exception {
        ProtocolBufferOutput out = new ProtocolBufferOutput().write(Direction.KEY_HEAD, d.towards);
        List<List<Integer>> marked = new ArrayList<>();
        for (String[] f : rows("note")) {
            if (Integer.parseInt(f[1]) != e.region || !f[2].equals(e.number)) {
                continue;
            }
            List<Integer> departures = new ArrayList<>();
            for (String hhmm : f[5].split(",")) {
                departures.add(clock(hhmm));
            }
            boolean here = false;
            for (Network.Trips trips : d.trips) {
                for (int departure : departures) {
                    here |= trips.departures.contains(departure);
                }
            }
            if (here) {
                out.write(Direction.KEY_NOTE, new ProtocolBufferOutput().write(Note.KEY_ID, f[3]).write(Note.KEY_TEXT, f[4]));
                marked.add(departures);
            }
        }
        for (Network.Trips trips : d.trips) {
            ProtocolBufferOutput dayType = new ProtocolBufferOutput().write(DayType.KEY_MASK, trips.dayMask);
            for (int departure : trips.departures) {
                ByteArrayOutput times = new ByteArrayOutput();
                for (int minutes : d.minutes) {
                    times.writeUPacked(0);
                    times.writeUPacked((departure + minutes) % 1440);
                }
                int notes = 0;
                for (int n = 0; n < marked.size(); n++) {
                    notes |= marked.get(n).contains(departure) ? 1 << n : 0;
                }
                ProtocolBufferOutput row = new ProtocolBufferOutput().write(Row.KEY_TIMES, times.toByteArray());
                if (notes != 0) {
                    row.write(Row.KEY_NOTES, notes);
                }
                dayType.write(DayType.KEY_ROW, row);
            }
            out.write(Direction.KEY_DAY_TYPE, dayType);
        }
        if (e.dates) {
            Calendar c = Calendar.getInstance();
            for (c.setTimeInMillis(period[0]); c.getTimeInMillis() <= period[1]; c.add(Calendar.DAY_OF_MONTH, 1)) {
                int day = 1 << (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                for (int t = 0; t < d.trips.size(); t++) {
                    if ((d.trips.get(t).dayMask & day) != 0) {
                        out.write(Direction.KEY_DATE_DAY_TYPE, new ProtocolBufferOutput()
                                .write(DateDayType.KEY_NAME, new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime()))
                                .write(DateDayType.KEY_DATE, date(c.getTimeInMillis()))
                                .write(DateDayType.KEY_DAYMASK, day)
                                .write(DateDayType.KEY_DAY_TYPE_INDEX, t));
                        break;
                    }
                }
            }
        }
        for (Network.Stop stop : d.stops) {
            out.write(Direction.KEY_STOP, new ProtocolBufferOutput().write(Stop.KEY_NAME, stop.name).write(Stop.KEY_ID, stop.id));
        }
        return out;
    }
}
