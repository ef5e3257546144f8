package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the app's backend: program info and the resources, answered from the files in
 * stubs/server/data (regions.txt, popup.txt, res/&lt;region&gt;/&lt;id&gt;, the ticket data and
 * the texts of texts_&lt;lang&gt;.txt).
 */
public class Backend {

    static File data(String name) {
        return new File(System.getProperty("stub.data", "stubs/server/data"), name);
    }

    /** Reads the lines of a data file that are not blank or comments. */
    static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data(name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Reads a data file of "key: value" lines. */
    static Map<String, String> properties(String name) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : lines(name)) {
            int colon = line.indexOf(':');
            map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return map;
    }

    static int[] ints(String csv) {
        String[] parts = csv.trim().split(",");
        int[] r = new int[parts.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = Integer.parseInt(parts[i].trim());
        }
        return r;
    }

    static void register(Router router) {
        router.register(AppProperties.PROGRAM_INFO_URI, Backend::programInfo);
        router.register(ResourceRequests.RESOURCE_URI, Backend::resource);
        Gdpr.register(router);
        Payments.register(router);
        Journeys.register(router);
        Bookings.register(router);
        PatternTickets.register(router);
        Timetables.register(router);
        StopAreas.register(router);
    }

    /** The region ids of regions.txt. */
    static List<Integer> regionIds() throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (String line : lines("regions.txt")) {
            ids.add(Integer.parseInt(line.split("\\|")[0].trim()));
        }
        return ids;
    }

    /** The type 0 resources of a region: its files under res/, and the ticket lists made from the ticket data. */
    static Map<String, byte[]> resources(int region) throws Exception {
        Map<String, byte[]> resources = new LinkedHashMap<>();
        File[] files = data("res/" + region).listFiles();
        if (files != null) {
            for (File file : files) {
                resources.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        resources.putAll(Tickets.resources(region));
        resources.putAll(TicketTypes.resources(region));
        resources.putAll(Images.resources(region));
        return resources;
    }

    /** The language resource: the texts of table 16 in the language asked for (lang), or English. */
    static byte[] texts(String lang) throws Exception {
        String name = "texts_" + ("sv".equals(lang) ? "sv" : "en") + ".txt";
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        for (Map.Entry<String, String> e : properties(name).entrySet()) {
            out.write(1, new ProtocolBufferOutput().write(1, Integer.parseInt(e.getKey())).write(2, e.getValue()));
        }
        return out.toByteArray();
    }

    static Router.Reply programInfo(Router.Request request) throws Exception {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        for (String line : lines("regions.txt")) {
            String[] f = line.split("\\|");
            int[] colors = RegionColorExtractor.COLORS_DEFAULT.clone();
            for (String slot : f[7].trim().split(",")) {
                String[] kv = slot.split("=");
                colors[Integer.parseInt(kv[0])] = (int) Long.parseLong(kv[1], 16);
            }
            RegionPreferences preferences = new RegionPreferences(Integer.parseInt(f[0].trim()));
            preferences.ticketCode = f[8].trim();
            out.write(AppProperties.KEY_REGION, new ProtocolBufferOutput()
                    .write(Region.KEY_PREFERENCES, preferences.getByteArrayOutput().toByteArray())
                    .write(Region.KEY_ID, Integer.parseInt(f[0].trim()))
                    .write(Region.KEY_NAME, f[1].trim())
                    .write(Region.KEY_FEATURES, Integer.parseInt(f[2].trim()))
                    .write(Region.KEY_FEATURES_VEHICLE_MAP, Integer.parseInt(f[3].trim()))
                    .write(Region.KEY_FLAGS, Integer.parseInt(f[4].trim()))
                    .write(Region.KEY_TIME_ZONE, Integer.parseInt(f[5].trim()))
                    .write(Region.KEY_VALIDS, ints(f[6]))
                    .writeFixed(Region.KEY_COLORS, colors));
        }
        if (data("popup.txt").isFile()) {
            Map<String, String> p = properties("popup.txt");
            out.write(AppProperties.KEY_POPUP_LINK_MESSAGE, new ProtocolBufferOutput()
                    .writeIfNotNull(PopupLinkMessage.KEY_ID, p.get("id")).writeIfNotNull(PopupLinkMessage.KEY_TITLE, p.get("title"))
                    .writeIfNotNull(PopupLinkMessage.KEY_TEXT, p.get("text")).writeIfNotNull(PopupLinkMessage.KEY_URL, p.get("url"))
                    .writeIfNotNull(PopupLinkMessage.KEY_LINK_TEXT, p.get("link")));
        }
        for (String line : lines("timezones.txt")) {
            String[] f = line.split("\\|");
            out.write(AppProperties.KEY_TIME_ZONE, new ProtocolBufferOutput().write(AppProperties.KEY_TIME_ZONE_INDEX, Integer.parseInt(f[0].trim()))
                    .write(AppProperties.KEY_TIME_ZONE_ZONE, new ProtocolBufferOutput().write(RegionTimeZone.KEY_ID, f[1].trim())
                            .write(RegionTimeZone.KEY_NAME, f[2].trim()).writeS32(RegionTimeZone.KEY_RAW_OFFSET, Integer.parseInt(f[3].trim()))
                            .writeS32(RegionTimeZone.KEY_OFFSET, Integer.parseInt(f[4].trim())).write(RegionTimeZone.KEY_USE_DAYLIGHT_TIME, Boolean.parseBoolean(f[5].trim()))));
        }
        for (int region : regionIds()) {
            for (Map.Entry<String, byte[]> resource : resources(region).entrySet()) {
                out.write(AppProperties.KEY_RESOURCE_VALIDITY, new ProtocolBufferOutput()
                        .write(ResourceValidity.KEY_REGION, region)
                        .write(ResourceValidity.KEY_TYPE, 0)
                        .write(ResourceValidity.KEY_ID, resource.getKey())
                        .write(ResourceValidity.KEY_CHECKSUM, MessageDigest.getInstance("SHA-1").digest(resource.getValue())));
            }
        }
        Timetables.validities(out);
        return Router.Reply.ok(out.toByteArray());
    }

    static Router.Reply resource(Router.Request request) throws Exception {
        if (request.getInt("t", 0) != 0) {
            return Router.Reply.status(404);
        }
        if (String.valueOf(MobiTimeApplication.MOBITIME).equals(request.get("id"))) {
            return Router.Reply.ok(texts(request.get("lang")));
        }
        byte[] resource = resources(request.getInt("r", -1)).get(request.get("id"));
        return resource == null ? Router.Reply.status(404) : Router.Reply.ok(resource);
    }
}
