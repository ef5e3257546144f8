/*
 * Reads and writes one agreement in the protocol-buffer format with the same field numbers both
 * ways, so an agreement saved and read back keeps its values. Being Serializable lets a whole list
 * be parcelled.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * One document the user agrees to, such as the privacy policy: its current version and the
 * version this user has agreed to (0 for none).
 */
public class ResourceAgreement implements Serializable {

    public static final int KEY_ID = 1, KEY_VERSION = 2, KEY_AGREED_VERSION = 3, KEY_TITLE = 4, KEY_TEXT = 5;

    public String id;
    public int version;
    public int agreedVersion;
    public String title;
    public String text;

    public ResourceAgreement(ProtocolBufferInput in) {
        id = in.getString(KEY_ID);
        // A missing version field reads as 0, which for agreedVersion means not agreed.
        version = in.getInt32(KEY_VERSION, 0);
        agreedVersion = in.getInt32(KEY_AGREED_VERSION, 0);
        title = in.getString(KEY_TITLE);
        text = in.getString(KEY_TEXT);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        // Strings are written only when non-null; both ints are always written, 0 included.
        return new ProtocolBufferOutput().writeIfNotNull(KEY_ID, id).write(KEY_VERSION, version)
                .write(KEY_AGREED_VERSION, agreedVersion).writeIfNotNull(KEY_TITLE, title).writeIfNotNull(KEY_TEXT, text);
    }

    /** Reads the agreements of a reply (field 1, repeated). */
    public static java.util.ArrayList<ResourceAgreement> readAll(ProtocolBufferInput in) {
        // Always returns a list, empty when the message has no entries, so callers need no null
        // check.
        java.util.ArrayList<ResourceAgreement> list = new java.util.ArrayList<>();
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(1);
        if (entries != null) {
            for (ProtocolBufferInput entry : entries) {
                list.add(new ResourceAgreement(entry));
            }
        }
        return list;
    }
}
