package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend: hands each request to the handler registered for its path. Both
 * fronts of StubServer (HTTPS and the XMP socket) answer through one Router; an unknown path gets
 * status 404.
 */
public class Router {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Writes a streamed reply; only the HTTPS front streams. */
    public interface Streamer {
        void write(OutputStream out) throws IOException;
    }

    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;
        /** The query as sent, for keys it repeats. */
        private final String query;

        Request(String path, Map<String, String> params, byte[] body, String query) {
            this.path = path;
            this.params = params;
            this.body = body;
            this.query = query;
        }

        /** Every value of a key the query may repeat, in order. */
        public List<String> getAll(String key) throws UnsupportedEncodingException {
            List<String> values = new ArrayList<String>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return values;
        }

        public String get(String key) {
            return params.get(key);
        }

        public int getInt(String key, int otherwise) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
        }
    }

    public static class Reply {
        public final int status;
        public final byte[] body;
        public final Streamer stream;

        private Reply(int status, byte[] body, Streamer stream) {
            this.status = status;
            this.body = body;
            this.stream = stream;
        }

        public static Reply ok(byte[] body) {
            return new Reply(200, body, null);
        }

        public static Reply status(int status) {
            return new Reply(status, new byte[0], null);
        }

        public static Reply stream(Streamer stream) {
            return new Reply(200, null, stream);
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    public void register(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public boolean has(String path) {
        return handlers.containsKey(path);
    }

    /** Answers "path?query"; a handler's exception gives status 500. */
    public Reply route(String uri, byte[] body) {
        int q = uri.indexOf('?');
        String path = q < 0 ? uri : uri.substring(0, q);
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Handler handler = handlers.get(path);
        if (handler == null) {
            return Reply.status(404);
        }
        try {
            String query = q < 0 ? "" : uri.substring(q + 1);
            return handler.handle(new Request(path, parseQuery(query), body, query));
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.status(500);
        }
    }

    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
