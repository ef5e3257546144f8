package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the network the stub server answers from, read from
 * stops.txt and lines.txt. Timetables, departures, journeys and vehicle positions are all worked
 * out from it.
 */
class Network {

    static class Stop {
        String id;
        int region;
        String name;
        double latitude, longitude;
        /** The fare zone the stop is in. */
        String zone;
    }

    static class Trips {
        /** Days it runs: bit 0 Monday .. bit 6 Sunday. */
        int dayMask;
        /** Departures from the first stop, in minutes after midnight. */
        List<Integer> departures = new ArrayList<>();
    }

    static class Direction {
        Line line;
        String towards;
        List<Stop> stops = new ArrayList<>();
        /** Minutes from the first stop to each stop. */
        List<Integer> minutes = new ArrayList<>();
        List<Trips> trips = new ArrayList<>();
    }

    static class Line {
        int region;
        String number, name, type;
        int colour;
        List<Direction> directions = new ArrayList<>();
    }

    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();

    private static Network network;

    /** The network of the data files, read once. */
    static synchronized Network get() throws Exception {
        if (network == null) {
            network = new Network();
            network.read();
        }
        return network;
    }

    private static String[] fields(String line) {
        String[] f = line.split("\\|");
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
        }
        return f;
    }

    private static int clock(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private void read() throws Exception {
        for (String row : Backend.lines("stops.txt")) {
            String[] f = fields(row);
            Stop stop = new Stop();
            stop.id = f[0];
            stop.region = Integer.parseInt(f[1]);
            stop.name = f[2];
            stop.latitude = Double.parseDouble(f[3]);
            stop.longitude = Double.parseDouble(f[4]);
            stop.zone = f[5];
            stops.put(stop.id, stop);
        }
        Line line = null;
        Direction direction = null;
        for (String row : Backend.lines("lines.txt")) {
            String[] f = fields(row);
            if (f[0].equals("line")) {
                line = new Line();
                line.region = Integer.parseInt(f[1]);
                line.number = f[2];
                line.name = f[3];
                line.type = f[4];
                line.colour = (int) Long.parseLong(f[5], 16);
                lines.add(line);
            } else if (f[0].equals("direction")) {
                direction = new Direction();
                direction.line = line;
                direction.towards = f[1];
                for (String stopAt : f[2].split(",")) {
                    String[] p = stopAt.trim().split(":");
                    direction.stops.add(stops.get(p[0]));
                    direction.minutes.add(Integer.parseInt(p[1]));
                }
                line.directions.add(direction);
            } else if (f[0].equals("trips")) {
                Trips trips = new Trips();
                trips.dayMask = Integer.parseInt(f[1]);
                String[] span = f[2].split("/");
                String[] firstLast = span[0].split("-");
                for (int t = clock(firstLast[0]); t <= clock(firstLast[1]); t += Integer.parseInt(span[1])) {
                    trips.departures.add(t);
                }
                direction.trips.add(trips);
            }
        }
    }

    /** The lines of a region. */
    List<Line> lines(int region) {
        List<Line> r = new ArrayList<>();
        for (Line line : lines) {
            if (line.region == region) {
                r.add(line);
            }
        }
        return r;
    }

    /** Distance in metres between two points on the earth. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
