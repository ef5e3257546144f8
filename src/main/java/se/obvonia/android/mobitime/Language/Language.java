/*
 * Turns a downloaded language resource into an id-to-text map once, then answers string lookups. A
 * resource whose entry name carries the table prefix takes the server text when the map has that
 * id, and otherwise falls back to the app's own string.
 */
package se.obvonia.android.mobitime.Language;

import java.io.Serializable;
import java.util.HashMap;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The server's texts of table 16 in the user's language. A text the server has replaces the app's
 * own tr_16_&lt;id&gt; string; every other string comes from the app.
 */
public class Language implements Serializable {

    /**
     * Keys are the text ids of field 1 of each entry and values their texts; the map is filled
     * only in the constructor and is only read afterwards.
     */
    private final HashMap<Integer, String> texts = new HashMap<>();

    /** bytes is the language resource (repeated field 1: id 1 and text 2), or null for none. */
    public Language(byte[] bytes) {
        if (bytes != null) {
            // With no entries of field 1 the array is null and the map stays empty, so every
            // lookup falls back to the app's strings.
            ProtocolBufferInput[] entries = new ProtocolBufferInput(bytes).getProtocolBufferInputArray(1);
            if (entries != null) {
                for (ProtocolBufferInput entry : entries) {
                    // A repeated id keeps the text of the last entry, because HashMap.put replaces
                    // the earlier value.
                    texts.put(entry.getInt32(1), entry.getString(2));
                }
            }
        }
    }

    /** The id of the language resource: the number of the text table. */
    public static int getResourceID() {
        return MobiTimeApplication.MOBITIME;
    }

    /** Returns the text of a string resource. */
    public String get(int stringId) {
        String name = MobiTimeApplication.instance.getResources().getResourceEntryName(stringId);
        // If getResourceID() returns 16, an entry named tr_16_42 gets the prefix "tr_16_" and
        // looks up server text id 42.
        String prefix = "tr_" + getResourceID() + "_";
        if (name.startsWith(prefix)) {
            String text = texts.get(Integer.parseInt(name.substring(prefix.length())));
            if (text != null) {
                return text;
            }
        }
        // Reached for names without the prefix and for ids the server sent no text for.
        return MobiTimeApplication.instance.getString(stringId);
    }
}
