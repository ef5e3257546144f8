package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the app's backend: the ticket wizard's tree of ticket types of a region
 * (TicketWizardActivity.RESOURCE), a TicketType message with its children, made from wizard.txt;
 * the prices of a leaf are the tickets of tickets.txt with its codes.
 */
class TicketTypes {

    /** TicketType's field numbers. */
    private static final int ID = 1, CHILD_LIST_NAME = 2, CHILDS = 3, NAME = 4, DESC = 6, PRICES = 11, VIEW_TYPE = 13;

    /** The region's tree by its resource name; none when wizard.txt has no node of the region. */
    static Map<String, byte[]> resources(int region) throws Exception {
        List<String[]> nodes = new ArrayList<>();
        for (String line : Backend.lines("wizard.txt")) {
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (Integer.parseInt(f[0]) == region) {
                nodes.add(f);
            }
        }
        Map<String, byte[]> resources = new LinkedHashMap<>();
        if (!nodes.isEmpty()) {
            resources.put(TicketWizardActivity.RESOURCE, node(region, nodes, nodes.get(0)).toByteArray());
        }
        return resources;
    }

    private static ProtocolBufferOutput node(int region, List<String[]> nodes, String[] f) throws Exception {
        ProtocolBufferOutput out = new ProtocolBufferOutput().write(ID, f[1]).write(NAME, f[2]).write(VIEW_TYPE, Integer.parseInt(f[3]));
        if (!f[4].isEmpty()) {
            out.write(CHILD_LIST_NAME, f[4]);
        }
        if (!f[5].isEmpty()) {
            out.write(DESC, f[5]);
        }
        for (String[] child : nodes) {
            if (child[1].startsWith(f[1] + "/") && child[1].indexOf('/', f[1].length() + 1) < 0) {
                out.write(CHILDS, node(region, nodes, child));
            }
        }
        for (String code : f[6].isEmpty() ? new String[0] : f[6].split(",")) {
            // {name, amount in öre, currency, valid minutes, description}
            String[] ticket = Tickets.find(region, code.trim());
            long amount = Long.parseLong(ticket[1]);
            out.write(PRICES, new ProtocolBufferOutput()
                    .write(JourneyPrice.KEY_TYPE_NAME, ticket[0])
                    .write(JourneyPrice.KEY_AMOUNT, amount)
                    .write(JourneyPrice.KEY_CURRENCY, ticket[2])
                    .write(JourneyPrice.KEY_PRICE_TEXT, JourneyPrice.amountToSEK(amount, true) + " " + ticket[2])
                    .write(JourneyPrice.KEY_CODE, code.trim())
                    .write(JourneyPrice.KEY_IMAGE_PATH, Images.PATH + code.trim()));
        }
        return out;
    }
}
