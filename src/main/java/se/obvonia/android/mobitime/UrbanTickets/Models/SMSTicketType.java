/*
 * Reads a ticket list tree depth first from a byte stream, each node followed by all of its
 * children. Values are reached by index through getValue, and write() emits one node's header in
 * the same layout.
 */
package se.obvonia.android.mobitime.UrbanTickets.Models;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

/**
 * A node of a ticket list (smstickets.xml, eventtickets.xml): the root holds the areas or events,
 * and they hold the tickets or departure areas. Each node has text values by index: 0 price,
 * 1 short information, 2 long information, 3 code, 4 location, 5 name. Binary form: UPacked value
 * count, the values as strings, UPacked child count, the children.
 */
public class SMSTicketType implements Serializable {

    public static final int VALUE_PRICE = 0, VALUE_SHORT_INFO = 1, VALUE_LONG_INFO = 2, VALUE_CODE = 3, VALUE_LOCATION = 4, VALUE_NAME = 5;

    private final String[] values;
    /**
     * Never null after reading; a node with a child count of 0 gets an empty array.
     */
    public final SMSTicketType[] childs;

    public SMSTicketType(ByteArrayInput in) {
        // The value count comes first and sizes the array; the child count is read only after
        // every value.
        values = new String[in.readUPacked()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readString();
        }
        childs = new SMSTicketType[in.readUPacked()];
        for (int i = 0; i < childs.length; i++) {
            // Recursion consumes each child's whole subtree before the next sibling, so the stream
            // must be in that depth-first order.
            childs[i] = new SMSTicketType(in);
        }
    }

    /** Returns the value, or null when the node has none at the index. */
    public String getValue(int index) {
        // A node with fewer values than the index asks for gives null, which lets lookups fall
        // back to a parent.
        return index < values.length ? values[index] : null;
    }

    /** Writes a node in the binary form. */
    public static void write(ByteArrayOutput out, String[] values, int childCount) {
        out.writeUPacked(values.length);
        for (String value : values) {
            out.writeString(value);
        }
        out.writeUPacked(childCount);
    }
}
