/*
 * Splits a byte stream into length-prefixed protocol buffer messages, one per readPacket call. The
 * caller loops on readPacket, skipping the nulls of idle packets, until EOFException ends the
 * stream.
 */
package se.obvonia.android.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import se.obvonia.util.ProtocolBufferInput;

/**
 * Reads a stream of protocol buffer messages, each preceded by its varint length. A length of 0 is
 * an idle packet, which the server sends to keep the stream alive.
 */
public class ProtocolBufferInputStreamReader {

    private final InputStream in;

    public ProtocolBufferInputStreamReader(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next message, or null for an idle packet. The end of the stream throws
     * EOFException.
     */
    public ProtocolBufferInput readPacket() throws IOException {
        // The varint is narrowed to int, which bounds how large a packet can be.
        int len = (int) ProtocolBufferInput.readVarint(in);
        if (len == 0) {
            return null;
        }
        byte[] data = new byte[len];
        // A single read may return fewer bytes than asked for, so it repeats until len bytes are
        // in; a 10-byte packet may arrive as 4 bytes, then 6.
        for (int off = 0; off < len; ) {
            int n = in.read(data, off, len - off);
            if (n == -1) {
                throw new EOFException("Stream ended in a packet");
            }
            off += n;
        }
        return new ProtocolBufferInput(data);
    }
}
