/*
 * One numbered conversation over a shared XMPMobiTimeClient connection. The client frames its
 * writes, and received packets pass through a single slot guarded by this object's monitor.
 * packetReceived runs on the client's reader thread and blocks while the slot is full.
 * receivePacket empties the slot, waiting up to a timeout.
 */
package se.obvonia.android.net;

import java.io.IOException;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

public class XMPMobiTimeSession {

    protected XMPMobiTimeClient client;

    protected int session;
    protected boolean sentCMD;
    protected boolean receivedCMD;
    /**
     * Set from the DATA or PART flag of the most recently stored packet. Once it is true and the
     * slot is empty, receivePacket returns null.
     */
    protected boolean last;

    public XMPMobiTimeSession(XMPMobiTimeClient client, int session) {
        this.client = client;
        this.session = session;
    }

    public void close() {
        client.closeSession(this);
    }

    public void writePacket(int cmd, ByteArrayOutput packet) throws IOException {
        writePacket(cmd, packet.getArray(), 0, packet.current(), true);
    }

    public void writePacket(int cmd, byte[] packet, int off, int len, boolean last) throws IOException {
        client.writePacket(cmd, packet, off, len, session, last, sentCMD);
        // The inner command is omitted on the writes that continue a message not yet ended by last.
        sentCMD = !last;
    }

    protected XMPPacket packet = null;

    public synchronized XMPPacket receivePacket() throws Exception {
        return receivePacket(30 * 1000);
    }

    public synchronized XMPPacket receivePacket(long timeout) throws Exception {
        if (packet == null) {
            if (last) {
                return null;
            }
            // If the wait times out with nothing stored, the whole client connection is closed and
            // an exception is thrown.
            wait(timeout);
        }
        if (packet != null) {
            XMPPacket aux = packet;
            packet = null;
            // Wakes a packetReceived call that is waiting for the slot to empty.
            notify();
            return aux;
        } else {
            Exception x = new Exception();
            client.handleException(x);
            throw x;
        }
    }

    public synchronized void packetReceived(int cmd, ByteArrayInput packet, boolean last) throws InterruptedException {
        while (this.packet != null) {
            wait();
        }
        this.packet = new XMPPacket(cmd, packet);
        this.last = last;
        notify();
    }

}
