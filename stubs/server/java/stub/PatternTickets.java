package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.PatternTimeSlice;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Stand-in for the app's backend: bought tickets. The ticket of a paid order's session (its
 * preview with the order's validity and price, its pattern, files, barcode settings and details
 * from patterns.txt), the files its layers draw by path (a placeholder of one colour, worked out
 * from the name: an image for .png, an SVG circle for .svg), and the receipt e-mails sent.
 */
public class PatternTickets {

    private static final Map<String, String> RECEIPTS = new ConcurrentHashMap<>();

    static void register(Router router) {
        router.register(TicketActivity.TICKET_URI, PatternTickets::ticket);
        router.register(PatternTicket.FILE_URI, PatternTickets::file);
        router.register(TicketActivity.RECEIPT_URI, PatternTickets::receipt);
    }

    /** The address the receipt of the session was last sent to, or null; only tests call it. */
    public static String receiptSentTo(String session) {
        return RECEIPTS.get(session);
    }

    private static Payments.Order paid(String session) {
        Payments.Order order = session == null ? null : Payments.ORDERS.get(session);
        return order != null && order.paid ? order : null;
    }

    /** A layer line and the lines below it. */
    private static class Node {
        final String[] f;
        final List<Node> childs = new ArrayList<>();

        Node(String[] f) {
            this.f = f;
        }
    }

    private static String[] fields(String line) {
        String[] f = line.split("\\|");
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
        }
        return f;
    }

    static Router.Reply ticket(Router.Request request) throws Exception {
        String session = request.get("s");
        Payments.Order order = paid(session);
        if (order == null) {
            return Router.Reply.status(404);
        }
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(PatternTicket.KEY_PREVIEW, new ProtocolBufferOutput()
                .write(PatternTicketPreview.KEY_SESSION, session)
                .write(PatternTicketPreview.KEY_FLAGS, order.credited ? PatternTicketPreview.FLAG_CREDITED : 0)
                .write(PatternTicketPreview.KEY_VALID_START, order.start)
                .write(PatternTicketPreview.KEY_VALID_END, order.end)
                .write(PatternTicketPreview.KEY_PRICE, order.price)
                .write(PatternTicketPreview.KEY_DESC, order.desc));
        out.write(PatternTicket.KEY_BARCODE_DATA, session.getBytes(StandardCharsets.UTF_8));
        out.write(PatternTicket.KEY_TICKET_ID, session.substring(0, 8).toUpperCase());

        // open holds the slice, then the last layer of each depth, so open.get(d) is where a layer of depth d goes.
        List<Node> open = new ArrayList<>();
        for (String line : Backend.lines("patterns.txt")) {
            String[] f = fields(line);
            switch (f[0]) {
                case "slice":
                    writeSlice(out, open, order);
                    open = new ArrayList<>(Arrays.asList(new Node(f)));
                    break;
                case "layer":
                    int depth = Integer.parseInt(f[1]);
                    Node node = new Node(f);
                    open.get(depth).childs.add(node);
                    open.subList(depth + 1, open.size()).clear();
                    open.add(node);
                    break;
                case "files":
                    for (int i = 1; i < f.length; i++) {
                        out.write(PatternTicket.KEY_FILE, f[i]);
                    }
                    break;
                case "barcode":
                    out.write(PatternTicket.KEY_BARCODE_CONFIG, new ProtocolBufferOutput()
                            .write(PatternTicket.MatrixBarcodeConfig.KEY_REFRESH, Integer.parseInt(f[1]))
                            .write(PatternTicket.MatrixBarcodeConfig.KEY_LOCATION_MAX_AGE, Integer.parseInt(f[2]))
                            .write(PatternTicket.MatrixBarcodeConfig.KEY_SIZE, Integer.parseInt(f[3])));
                    break;
                case "details":
                    out.write(PatternTicket.KEY_STORE_NAME, f[1]).write(PatternTicket.KEY_CORP_ID, f[2])
                            .write(PatternTicket.KEY_TERMS_LABEL, f[3]).write(PatternTicket.KEY_TERMS, f[4])
                            .write(PatternTicket.KEY_REFUND_TIME, order.start + Long.parseLong(f[5]) * 60000);
                    break;
            }
        }
        writeSlice(out, open, order);
        return Router.Reply.ok(out.toByteArray());
    }

    private static void writeSlice(ProtocolBufferOutput out, List<Node> open, Payments.Order order) {
        if (!open.isEmpty()) {
            ProtocolBufferOutput slice = new ProtocolBufferOutput().write(PatternTimeSlice.KEY_TYPE, Integer.parseInt(open.get(0).f[1]));
            for (Node layer : open.get(0).childs) {
                slice.write(PatternTimeSlice.KEY_LAYER, layer(layer, order));
            }
            out.write(PatternTicket.KEY_SLICE, slice);
        }
    }

    private static int[] colors(String hex) {
        String[] parts = hex.split(",");
        int[] argb = new int[parts.length];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (int) Long.parseLong(parts[i].trim(), 16);
        }
        // The server's colours hold a transparency where Android has an alpha; the app's conversion goes both ways.
        return XUtils.convertColors(argb);
    }

    private static ProtocolBufferOutput layer(Node node, Payments.Order order) {
        String[] f = node.f;
        int[] r = Backend.ints(f[3]);
        ProtocolBufferOutput out = new ProtocolBufferOutput().write(PatternLayer.KEY_TYPE, Integer.parseInt(f[2]))
                .write(PatternLayer.KEY_X, r[0]).write(PatternLayer.KEY_Y, r[1])
                .write(PatternLayer.KEY_WIDTH, r[2]).write(PatternLayer.KEY_HEIGHT, r[3]);
        if (!f[4].equals("-")) {
            out.writeFixed(PatternLayer.KEY_BGCOLOR, colors(f[4]));
        }
        if (!f[5].equals("-")) {
            out.writeFixed(PatternLayer.KEY_FGCOLOR, colors(f[5]));
        }
        if (!f[6].equals("-")) {
            ProtocolBufferOutput data = new ProtocolBufferOutput();
            for (String slot : f[6].split(",")) {
                String[] kv = slot.split("=");
                data.write(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
            }
            out.write(PatternLayer.KEY_DATA_MAP, data);
        }
        if (!f[7].equals("-")) {
            out.write(PatternLayer.KEY_TEXT, f[7].replace("$name", order.name));
        }
        if (!f[8].equals("-")) {
            for (String field : f[8].split(",")) {
                String[] kv = field.split("=");
                out.write(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
            }
        }
        for (Node child : node.childs) {
            out.write(PatternLayer.KEY_CHILD, layer(child, order));
        }
        return out;
    }

    /** A file of the tickets: UPacked 1, UPacked format, then the file. */
    static Router.Reply file(Router.Request request) throws Exception {
        String name = request.get("f");
        boolean known = false;
        for (String line : Backend.lines("patterns.txt")) {
            String[] f = fields(line);
            known |= f[0].equals("files") && Arrays.asList(f).subList(1, f.length).contains(name);
        }
        if (!known) {
            return Router.Reply.status(404);
        }
        byte[] file;
        int format;
        if (name.endsWith(".svg")) {
            format = PatternTicket.FORMAT_SVG;
            file = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 10 10\"><circle cx=\"5\" cy=\"5\" r=\"5\" fill=\"#%06X\"/></svg>",
                    Images.color(name) & 0xffffff).getBytes(StandardCharsets.UTF_8);
        } else {
            format = PatternTicket.FORMAT_IMAGE;
            file = Images.image(name);
        }
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(1);
        out.writeUPacked(format);
        out.writeByteArray(file, 0, file.length);
        return Router.Reply.ok(out.toByteArray());
    }

    /** Sends the receipt of a paid ticket to the address. */
    static Router.Reply receipt(Router.Request request) {
        String email = request.get("e");
        if (paid(request.get("s")) == null || email == null || !email.contains("@")) {
            return Router.Reply.status(400);
        }
        RECEIPTS.put(request.get("s"), email);
        return Router.Reply.ok(new byte[0]);
    }
}
