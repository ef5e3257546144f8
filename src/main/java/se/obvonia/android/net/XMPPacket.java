/*
 * Pairs a received packet's command with an input on its whole frame, already positioned past the
 * command, so XConnector.load reads the payload from the input's position to the end.
 */
package se.obvonia.android.net;

import se.obvonia.util.ByteArrayInput;

/**
 * One packet received on an XMPMobiTimeSession: the inner command and the payload after it.
 */
public class XMPPacket {

    public final int cmd;
    public final ByteArrayInput data;

    public XMPPacket(int cmd, ByteArrayInput data) {
        this.cmd = cmd;
        this.data = data;
    }
}
