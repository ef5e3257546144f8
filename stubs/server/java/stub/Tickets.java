package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;

/**
 * Stand-in for the app's backend: the ticket lists of a region, smstickets.xml from tickets.txt and
 * eventtickets.xml from events.txt, in the binary form the app reads (UPacked 1, then the tree of
 * SMSTicketType nodes), gzip-compressed.
 */
class Tickets {

    /** Returns the generated resources of the region by name; a list with no entries is left out. */
    static Map<String, byte[]> resources(int region) throws Exception {
        Map<String, byte[]> resources = new LinkedHashMap<>();
        byte[] tickets = tree(region, "tickets.txt", "area", "ticket");
        if (tickets != null) {
            resources.put("smstickets.xml", tickets);
        }
        byte[] events = tree(region, "events.txt", "event", "departure");
        if (events != null) {
            resources.put("eventtickets.xml", events);
        }
        return resources;
    }

    /**
     * Returns the ticket or event ticket of the region with the code, as {name, amount in öre,
     * currency, valid minutes, description}, or null when it is not sold.
     */
    static String[] find(int region, String code) throws Exception {
        for (String[] files : new String[][]{{"tickets.txt", "area", "ticket"}, {"events.txt", "event", "departure"}}) {
            String[] group = null;
            for (String line : Backend.lines(files[0])) {
                String[] f = line.split("\\|");
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                if (f[0].equals(files[1])) {
                    group = f;
                } else if (f[0].equals(files[2]) && Integer.parseInt(group[1]) == region && f[2].equals(code)) {
                    String[] price = f[3].split(" ");
                    String name = files[1].equals("event") ? group[2] + ", " + f[1] : f[1];
                    return new String[]{name, Long.toString(Math.round(Double.parseDouble(price[0]) * 100)), price[1], f[4],
                            f.length > 6 ? f[6] : group[3]};
                }
            }
        }
        return null;
    }

    /**
     * The single tickets of the region's first area, as prices of a journey: {name, code, amount
     * in öre, currency}.
     */
    static List<String[]> singles(int region) throws Exception {
        List<String[]> singles = new ArrayList<>();
        boolean first = false, seen = false;
        for (String line : Backend.lines("tickets.txt")) {
            String[] f = line.split("\\|");
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals("area")) {
                first = !seen && Integer.parseInt(f[1]) == region;
                seen |= first;
            } else if (first && f[1].endsWith("single")) {
                String[] price = f[3].split(" ");
                singles.add(new String[]{f[1], f[2], Long.toString(Math.round(Double.parseDouble(price[0]) * 100)), price[1]});
            }
        }
        return singles;
    }

    /**
     * Groups of the region: "group | region | name | text" lines, each followed by its
     * "item | name | code | price | valid minutes [| short | long]" lines.
     */
    private static byte[] tree(int region, String file, String group, String item) throws Exception {
        List<String[]> groups = new ArrayList<>();
        List<List<String[]>> items = new ArrayList<>();
        boolean inRegion = false;
        for (String line : Backend.lines(file)) {
            String[] f = line.split("\\|");
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals(group)) {
                inRegion = Integer.parseInt(f[1]) == region;
                if (inRegion) {
                    groups.add(f);
                    items.add(new ArrayList<>());
                }
            } else if (f[0].equals(item) && inRegion) {
                items.get(items.size() - 1).add(f);
            }
        }
        if (groups.isEmpty()) {
            return null;
        }
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(1);
        SMSTicketType.write(out, new String[0], groups.size());
        for (int g = 0; g < groups.size(); g++) {
            String[] f = groups.get(g);
            boolean events = group.equals("event");
            // An area has its location; an event has its information, where the event page reads it.
            SMSTicketType.write(out, new String[]{null, null, events ? f[3] : null, null, events ? null : f[3], f[2]}, items.get(g).size());
            for (String[] t : items.get(g)) {
                SMSTicketType.write(out, new String[]{t[3], t.length > 5 ? t[5] : null, t.length > 6 ? t[6] : null, t[2], null, t[1]}, 0);
            }
        }
        return IOUtils.compress(out.toByteArray());
    }
}
