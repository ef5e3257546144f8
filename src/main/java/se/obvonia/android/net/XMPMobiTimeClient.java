/*
 * Keeps one TCP socket to one of several numbered hosts and multiplexes numbered sessions over it.
 * Each frame carries a packed length, a command and, for session traffic, a session number.
 * createSession either starts the background thread or wakes it, then blocks until the state
 * reaches connected. That thread connects, reads frames in mainLoop and hands session data to the
 * matching XMPMobiTimeSession. Writes from any thread are serialized on oslock. When the
 * connection fails or goes idle it is closed, the host index advances, and the thread waits to be
 * woken again.
 */
package se.obvonia.android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.InputStreamUIntReader;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Logger;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

public class XMPMobiTimeClient implements Runnable {

    /**
     * Used for the socket buffer sizes and as the chunk size of each write, so a 3000-byte frame
     * goes out as writes of 1400, 1400 and 200.
     */
    public static final int BUF_SIZE = 1400;

    /**
     * Idle limit in milliseconds. Once a read times out and no frame has arrived for this long,
     * mainLoop ends and the connection closes.
     */
    public static final long CONNECTION_TIMEOUT = 120 * 1000;
    protected Logger logger;

    protected Socket conn;
    protected InputStream is;
    protected OutputStream os;
    protected Object islock = new Object();
    protected Object oslock = new Object();
    private volatile Thread thread = null;
    /**
     * Time of the last frame read, compared with CONNECTION_TIMEOUT after each read timeout.
     */
    protected long lastActivity = 0;

    /**
     * Open sessions keyed by session number. parsePacket drops frames for a number not in this
     * map.
     */
    private IntegerMap sessions = new IntegerMap();
    private static String basehost;
    /**
     * count is the number of numbered hosts and index is the one to try next. Both are static and
     * shared by every client.
     */
    private static int count, index;

    /**
     * host must have the form name:port. index starts at a random value in [0, n), so with n 4 the
     * first host may be d2.name.
     */
    public static void setBaseHost(String host, int n) {
        basehost = host;
        count = n;
        index = RandomUtils.getRandom().nextInt(count);
    }

    /**
     * Next session number to try. It wraps from MAX_SESSIONS back to 0, so numbers run from 0 to
     * 127.
     */
    private int nextSession = 0;

    public static final int CONNECT_TIMEOUT = 30 * 1000;
    public static final int MAX_SESSIONS = 127;
    public static final int STATE_CLOSED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CLOSING = 4;

    public static final int CMD_HTTP      = 0x00;
    public static final int CMD_SESS_DATA = 0x70;
    public static final int CMD_SESS_PART = 0x71;
    public static final int CMD_BYE       = 0x78;
    public static final int CMD_ERROR     = 0x7f;

    private Exception ex;

    protected XMPMobiTimeClient() {
        logger = new Logger("MobiTimeClient");
    }

    /**
     * Blocks until connected, rethrowing any failure stored by createConnection. It then takes the
     * first free number from nextSession upward, wrapping at MAX_SESSIONS. With sessions 5 and 6
     * open and nextSession 5, the new session gets 7 and nextSession becomes 8.
     */
    public XMPMobiTimeSession createSession() throws Exception {
        synchronized (this) {
            if (!isRunning()) {
                start();
            } else {
                // After a connection ends, the reader thread waits on this monitor; waking it
                // makes it connect again.
                notifyAll();
            }
            synchronized (this) {
                // setState calls notifyAll on every change, so this condition is re-checked each
                // time the state moves.
                while (state != STATE_CONNECTED) {
                    wait();
                    if (ex != null) {
                        throw ex;
                    }
                }
            }
            if (sessions.size() > MAX_SESSIONS) {
                throw new IllegalStateException();
            }
            while (sessions.containsKey(nextSession)) {
                nextSession++;
                if (nextSession > MAX_SESSIONS) {
                    nextSession = 0;
                }
            }
            XMPMobiTimeSession session = new XMPMobiTimeSession(this, nextSession);
            sessions.put(session.session, session);
            nextSession++;
            if (nextSession > MAX_SESSIONS) {
                nextSession = 0;
            }
            return session;
        }
    }

    /**
     * Frees the number for reuse. Frames still arriving for it are then ignored by parsePacket.
     */
    public void closeSession(XMPMobiTimeSession session) {
        sessions.remove(session.session);
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Guarded by this object's monitor and written only through setState.
     */
    private int state = STATE_CLOSED;

    /**
     * Every real change wakes all waiters. Reaching STATE_CONNECTED also notifies XConnector.
     */
    protected void setState(int state) throws Exception {
        synchronized (this) {
            if (state != this.state) {
                this.state = state;
                synchronized (this) {
                    notifyAll();
                }
                if (state == STATE_CONNECTED) {
                    XConnector.fireConnected();
                }
            }
        }
    }

    protected synchronized boolean isSocketConnected() {
        return state == STATE_CONNECTED;
    }

    public synchronized int getState() {
        return state;
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        // Each pass makes a fresh connection and reads until it ends. The loop runs only while
        // this thread is still the registered one.
        while (thisThread == thread) {
            try {
                connect();
                mainLoop();
            } catch (Throwable e) {
                logger.log(e, 0);
            }
            if (thisThread == thread) {
                try {
                    synchronized (this) {
                        // Sleeps until notifyAll on this object, which createSession sends when
                        // the thread is already running.
                        wait();
                    }
                } catch (InterruptedException x) {
                }
            } else {
                break;
            }
        }
    }
    protected void createConnection() throws Exception {
        // basehost must split into exactly a host and a port, otherwise IllegalArgumentException
        // is thrown.
        String[] split = StringUtils.split(basehost, ':', 2);
        if (split.length != 2) {
            throw new IllegalArgumentException();
        } else {
            int tries = 0;
            String host = split[0];
            int port = Integer.parseInt(split[1]);
            // Clears the previous failure so that waiters in createSession do not rethrow a stale
            // one.
            ex = null;
            while (true) {
                // Each failed attempt moves on to the next numbered host. After count attempts in
                // total, the last error is stored and thrown. With count 3 and index 1, the hosts
                // tried are d1, d2, then d0.
                if (tries < count) {
                    try {
                        setState(STATE_CONNECTING);
                        conn = new Socket();
                        conn.setTcpNoDelay(true);
                        conn.setKeepAlive(true);
                        conn.setSoLinger(true, 120);
                        conn.setSendBufferSize(BUF_SIZE);
                        conn.setReceiveBufferSize(BUF_SIZE);
                        // Reads time out after 30 seconds. mainLoop treats each timeout as a
                        // moment to check idle time, not as an error.
                        conn.setSoTimeout(CONNECT_TIMEOUT);
                        // The host name is the letter d, then the index, then the base host, so
                        // index 2 and base host h give d2.h.
                        String h = "d" + index + "." + host;
                        conn.connect(new InetSocketAddress(h, port), CONNECT_TIMEOUT);
                        is = conn.getInputStream();
                        os = conn.getOutputStream();
                        return;
                    } catch (SecurityException ex) {
                        this.ex = ex;
                        // Setting the closed state wakes createSession, which then finds ex and
                        // throws it.
                        setState(STATE_CLOSED);
                        throw ex;
                    } catch (Exception x) {
                        logger.log(x);
                        if (tries < count - 1) {
                            index++;
                            if (index >= count) {
                                index = 0;
                            }
                            tries++;
                        } else {
                            this.ex = x;
                            setState(STATE_CLOSED);
                            throw x;
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes each stream and the socket separately, so a failure in one still closes the rest. It
     * then marks the state closed and advances index, so the next connection tries a different
     * host.
     */
    protected void closeConnection() {
        try {
            if (is != null) {
                is.close();
                is = null;
            }
        } catch (IOException x) {
        }
        try {
            if (os != null) {
                os.close();
                os = null;
            }
        } catch (IOException x) {
        }
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (IOException x) {
        }
        try {
            setState(STATE_CLOSED);
        } catch (Exception x) {
        }
        index++;
        if (index >= count) {
            index = 0;
        }
    }

    /**
     * The streams are cleared first, so mainLoop's null check reflects only this connection.
     */
    protected void connect() throws Exception {
        is = null;
        os = null;
        createConnection();
        setState(STATE_CONNECTED);
        // Adds one to statistic 0 for each connection made.
        XConnector.addStat(0, 1L);
    }

    /**
     * Reads frames until one of three things happens: the thread is replaced, a BYE arrives, or
     * the link stays idle past CONNECTION_TIMEOUT. Any other error is only logged. In every case
     * the connection is closed if the input stream is still set.
     */
    protected void mainLoop() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == thread) {
                ByteArrayInput packet;
                try {
                    packet = readPacket();
                    // A frame read after this thread was replaced is discarded without parsing.
                    if (thisThread != thread) {
                        break;
                    }
                    lastActivity = System.currentTimeMillis();
                    // A zero-length frame yields null. It is not parsed, but it still refreshed
                    // lastActivity above.
                    if (packet != null) {
                        if (!parsePacket(packet)) {
                            break;
                        }
                    }
                } catch (InterruptedIOException x) {
                    // A socket read timeout ends the loop only once no frame has arrived within
                    // CONNECTION_TIMEOUT; shorter gaps just retry the read.
                    long t = System.currentTimeMillis();
                    if (t > lastActivity + CONNECTION_TIMEOUT) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            try {
                logger.log(e, 5);
            } finally {
                if (is != null) {
                    closeConnection();
                }
            }
            return;
        }
        if (is != null) {
            closeConnection();
        }
    }

    /**
     * Returns false only for BYE, which ends mainLoop. ERROR becomes an exception carrying the
     * server's message, and unknown commands are ignored. DATA marks the last piece of a session
     * message and PART an earlier piece.
     */
    protected boolean parsePacket(ByteArrayInput packet) throws Exception {
        int cmd = packet.readUPacked();
        if (cmd == CMD_SESS_DATA) {
            int session = packet.readUPacked();
            XMPMobiTimeSession s = (XMPMobiTimeSession)sessions.get(session);
            if (s != null) {
                // Only the first frame a session receives has its inner command read. Later frames
                // are delivered with the outer DATA or PART code as cmd.
                if (!s.receivedCMD) {
                    cmd = packet.readUPacked();
                    s.receivedCMD = true;
                }
                s.packetReceived(cmd, packet, true);
            }
        } else if (cmd == CMD_SESS_PART) {
            int session = packet.readUPacked();
            XMPMobiTimeSession s = (XMPMobiTimeSession)sessions.get(session);
            if (s != null) {
                if (!s.receivedCMD) {
                    cmd = packet.readUPacked();
                    s.receivedCMD = true;
                }
                s.packetReceived(cmd, packet, false);
            }
        } else if (cmd == CMD_ERROR) {
            String msg = packet.readPCountedString();
            throw new Exception("Error:\n" + msg);
        } else if (cmd == CMD_BYE) {
            return false;
        }
        return true;
    }

    /**
     * Sends a frame outside any session. Session -1 means only the command precedes the payload.
     */
    public void writePacket(int cmd, ByteArrayOutput packet) throws IOException {
        writePacket(cmd, packet.getArray(), 0, packet.current(), -1, false, false);
    }

    /**
     * Builds one frame: a packed length n, then either the bare command or DATA/PART, the session
     * number and, unless sentCMD, the inner command, then the payload. For session 5, cmd 2,
     * sentCMD false and 10 payload bytes with one-byte packed values, n is 13 and the frame is 14
     * bytes. Any IOException closes the connection before it is rethrown.
     */
    protected void writePacket(int cmd, byte[] packet, int off, int len, int session, boolean last, boolean sentCMD) throws IOException {
        try {
            if (!isSocketConnected()) {
                throw new IOException();
            }
            int n = 0;
            if (session != -1) {
                n += ByteArrayOutput.sizeOfUPacked(CMD_SESS_DATA);
                n += ByteArrayOutput.sizeOfUPacked(session);
                if (!sentCMD) {
                    n += ByteArrayOutput.sizeOfUPacked(cmd);
                }
            } else {
                n += ByteArrayOutput.sizeOfUPacked(cmd);
            }
            n += len;
            ByteArrayOutput output = new ByteArrayOutput(n + ByteArrayOutput.sizeOfUPacked(n));
            output.writeUPacked(n);
            if (session != -1) {
                if (last) {
                    output.writeUPacked(CMD_SESS_DATA);
                } else {
                    output.writeUPacked(CMD_SESS_PART);
                }
                output.writeUPacked(session);
                if (!sentCMD) {
                    output.writeUPacked(cmd);
                }
            } else {
                output.writeUPacked(cmd);
            }
            output.writeByteArray(packet, off, len);
            // Holding oslock keeps frames from concurrent sessions from interleaving on the
            // stream.
            synchronized (oslock) {
                byte[] arr = output.getArray();
                len = output.current();
                for (int i = 0; i < len; i += BUF_SIZE) {
                    n = Math.min(BUF_SIZE, len - i);
                    os.write(arr, i, n);
                    XConnector.addStat(1, n);
                }
                os.flush();
                XConnector.addStat(3, 1L);
            }
        } catch (IOException x) {
            handleException(x);
            throw x;
        }
    }

    /**
     * Reads a packed length, then exactly that many bytes, looping because read may return fewer.
     * A length of 0 yields null. A length over 2048, or end of stream mid-frame, throws
     * IOException.
     */
    protected ByteArrayInput readPacket() throws IOException {
        int len = (int)InputStreamUIntReader.readUPacked(is);
        if (len == 0) {
            return null;
        } else if (len > 2048) {
            throw new IOException();
        } else {
            int off = 0;
            byte[] data = new byte[len];
            while ((len - off) > 0) {
                int n = is.read(data, off, len - off);
                if (n == -1) {
                    throw new IOException();
                } else {
                    off += n;
                }
            }
            // Statistic 2 gets the bytes read, including the length prefix; statistic 4 counts
            // frames.
            XConnector.addStat(2, ByteArrayOutput.sizeOfUPacked(len) + len);
            XConnector.addStat(4, 1L);
            ByteArrayInput input = new ByteArrayInput(data);
            return input;
        }
    }

    /**
     * Any exception closes the whole connection, which ends every session carried on it.
     */
    protected void handleException(Exception ex) {
        closeConnection();
    }
}
