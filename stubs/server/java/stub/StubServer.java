package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import se.obvonia.android.net.XMPMobiTimeClient;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.InputStreamUIntReader;

/**
 * Stand-in for the app's backend. It listens on loopback only: HTTPS on HTTPS_PORT, with the
 * self-signed certificate the build makes, and the XMP socket protocol of XMPMobiTimeClient on
 * XMP_PORT. Both hand requests to ROUTER. The host names in res/raw/time reach it through
 * stubs/server/hosts (-Djdk.net.hosts.file).
 */
public class StubServer {

    public static final int HTTPS_PORT = 47443;
    public static final int XMP_PORT = 47079;
    public static final Router ROUTER = new Router();

    /** Frames the client reads hold at most this many bytes. */
    private static final int MAX_FRAME = 2048;
    private static final String STOP_KEY = "stub.server.stop";

    private static HttpsServer https;
    private static ServerSocket xmp;
    private static final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts the server once. A server started by another class loader of this JVM (another
     * Robolectric sandbox) is stopped first, so the ports answer with this loader's ROUTER.
     */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        Object previous = System.getProperties().get(STOP_KEY);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        // Under Robolectric, Conscrypt is installed and the JDK's own TLS server fails with it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(pool);
        https.createContext("/", StubServer::answerHttps);
        https.start();

        xmp = new ServerSocket();
        xmp.setReuseAddress(true);
        xmp.bind(new InetSocketAddress(loopback, XMP_PORT), 50);
        ServerSocket listening = xmp;
        pool.execute(() -> acceptXmp(listening));
        System.getProperties().put(STOP_KEY, (Runnable) StubServer::stop);
        Backend.register(ROUTER);
    }

    static synchronized void stop() {
        if (https == null) {
            return;
        }
        https.stop(0);
        https = null;
        try {
            xmp.close();
        } catch (IOException e) {
        }
        dropXmpConnections();
    }

    private static void answerHttps(HttpExchange exchange) throws IOException {
        try {
            byte[] body = IOUtils.readByteArray(exchange.getRequestBody());
            Router.Reply reply = ROUTER.route(exchange.getRequestURI().toString(), body.length == 0 ? null : body);
            if (reply.stream != null) {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    reply.stream.write(out);
                } catch (IOException e) {
                    // The client stopped reading.
                }
                return;
            }
            int status = reply.status;
            if (status != 200) {
                exchange.getResponseHeaders().set("X-Status", Integer.toString(status));
                status = status >= 100 && status < 600 ? status : 500;
            }
            exchange.sendResponseHeaders(status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private static void acceptXmp(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                connections.add(socket);
                pool.execute(() -> readXmp(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the client's frames. A session's packets are gathered until CMD_SESS_DATA, which ends
     * its request; only its first packet carries the inner command.
     */
    private static void readXmp(Socket socket) {
        Map<Integer, ByteArrayOutputStream> requests = new HashMap<Integer, ByteArrayOutputStream>();
        Map<Integer, Integer> commands = new HashMap<Integer, Integer>();
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                int len = (int) InputStreamUIntReader.readUPacked(in);
                byte[] data = new byte[len];
                for (int off = 0; off < len; ) {
                    int n = in.read(data, off, len - off);
                    if (n < 0) {
                        return;
                    }
                    off += n;
                }
                ByteArrayInput frame = new ByteArrayInput(data);
                int cmd = frame.readUPacked();
                if (cmd == XMPMobiTimeClient.CMD_BYE) {
                    return;
                }
                if (cmd != XMPMobiTimeClient.CMD_SESS_DATA && cmd != XMPMobiTimeClient.CMD_SESS_PART) {
                    continue;
                }
                int session = frame.readUPacked();
                if (!commands.containsKey(session)) {
                    commands.put(session, frame.readUPacked());
                    requests.put(session, new ByteArrayOutputStream());
                }
                requests.get(session).write(data, len - frame.remaining(), frame.remaining());
                if (cmd == XMPMobiTimeClient.CMD_SESS_DATA) {
                    int inner = commands.remove(session);
                    byte[] request = requests.remove(session).toByteArray();
                    pool.execute(() -> answerXmp(out, session, inner, request));
                }
            }
        } catch (IOException e) {
            // The connection is gone.
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static void answerXmp(OutputStream out, int session, int inner, byte[] request) {
        try {
            if (inner != XMPMobiTimeClient.CMD_HTTP) {
                ByteArrayOutput error = new ByteArrayOutput();
                error.writeUPacked(XMPMobiTimeClient.CMD_ERROR);
                error.writeString("Unknown command " + inner);
                writeFrame(out, error);
                return;
            }
            ByteArrayInput in = new ByteArrayInput(request);
            String uri = in.readString();
            Router.Reply reply = ROUTER.route(uri, in.readByteArray());
            ByteArrayOutput all = new ByteArrayOutput();
            all.writeUPacked(reply.stream == null ? reply.status : 500);
            if (reply.stream == null) {
                all.writeByteArray(reply.body, 0, reply.body.length);
            }
            byte[] bytes = all.toByteArray();
            int off = 0;
            do {
                int n = Math.min(MAX_FRAME - 8, bytes.length - off);
                boolean last = off + n == bytes.length;
                ByteArrayOutput frame = new ByteArrayOutput(n + 8);
                frame.writeUPacked(last ? XMPMobiTimeClient.CMD_SESS_DATA : XMPMobiTimeClient.CMD_SESS_PART);
                frame.writeUPacked(session);
                if (off == 0) {
                    frame.writeUPacked(XMPMobiTimeClient.CMD_HTTP);
                }
                frame.writeByteArray(bytes, off, n);
                writeFrame(out, frame);
                off += n;
            } while (off < bytes.length);
        } catch (IOException e) {
            // The connection is gone.
        }
    }

    private static void writeFrame(OutputStream out, ByteArrayOutput frame) throws IOException {
        synchronized (out) {
            ByteArrayOutput length = new ByteArrayOutput(5);
            length.writeUPacked(frame.current());
            out.write(length.getArray(), 0, length.current());
            out.write(frame.getArray(), 0, frame.current());
            out.flush();
        }
    }

    /** Says CMD_BYE to every XMP client and closes its connection, as a server going down does. */
    public static void dropXmpConnections() {
        for (Socket socket : connections) {
            try {
                ByteArrayOutput bye = new ByteArrayOutput(1);
                bye.writeUPacked(XMPMobiTimeClient.CMD_BYE);
                writeFrame(socket.getOutputStream(), bye);
                socket.close();
            } catch (IOException e) {
            }
        }
        connections.clear();
    }
}
