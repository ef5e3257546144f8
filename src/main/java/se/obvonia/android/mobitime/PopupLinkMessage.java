/*
 * Holds one popup link message read from protocol buffer fields and writes it back out with the
 * same field keys, so the object can be stored or sent in the form it was read from.
 */
package se.obvonia.android.mobitime;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * A message from program info that the app shows once when it comes to the foreground, with a
 * link the user may open.
 */
public class PopupLinkMessage implements Serializable {

    /**
     * The constructor and getProtocolBufferOutput share these keys; a key changed in one place
     * must change in the other, or written messages no longer read back.
     */
    public static final int KEY_ID = 1, KEY_TITLE = 2, KEY_TEXT = 3, KEY_URL = 4, KEY_LINK_TEXT = 5;

    public final String id;
    public final String title;
    public final String text;
    public final String url;
    public final String linkText;

    public PopupLinkMessage(ProtocolBufferInput in) {
        id = in.getString(KEY_ID);
        title = in.getString(KEY_TITLE);
        text = in.getString(KEY_TEXT);
        url = in.getString(KEY_URL);
        linkText = in.getString(KEY_LINK_TEXT);
    }

    /**
     * Fields that are null are left out of the output instead of being written empty.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        return new ProtocolBufferOutput().writeIfNotNull(KEY_ID, id).writeIfNotNull(KEY_TITLE, title)
                .writeIfNotNull(KEY_TEXT, text).writeIfNotNull(KEY_URL, url).writeIfNotNull(KEY_LINK_TEXT, linkText);
    }
}
