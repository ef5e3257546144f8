/*
 * Logging helpers in which every method from d through remote has an empty body, so calls to them
 * from other classes have no effect. Beside them are a fixed level setting, an enum of tag
 * prefixes, and formatting helpers that build tags and location text from stack trace elements.
 * The class also has a JSON dump helper and getUrlContent, a blocking HTTP GET that returns a page
 * body as text.
 */
package se.obvonia.android.helpers;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUtils {

    /**
     * Severity levels in rising order; DEBUG_ONLY and NOTHING share the value 6.
     */
    private final static int VERBOSE =  1;
    private final static int DEBUG =    2;
    private final static int INFO =     3;
    private final static int WARN =     4;
    private final static int ERROR =    5;
    private final static int DEBUG_ONLY = 6;
    private final static int NOTHING =   6;

    private static final String LOG_UTILS = "LU/";
    private static final String DIVIDER = ": ";
    private static final String SEPARATOR = ",";

    /**
     * Fixed at DEBUG_ONLY, so the check in print_stacktrace() always passes.
     */
    private static final int LEVEL = DEBUG_ONLY;

    /**
     * Each constant supplies the prefix that getTag inserts after "LU/", such as "PT/" for PT.
     */
    public static enum TAG_TYPE {
        LOG{
            @Override
            public String getString(){
                return "L/";
            }
        },
        PT{
            @Override
            public String getString(){
                return "PT/";
            }
        },
        PST{
            @Override
            public String getString(){
                return "PST/";
            }
        },
        BOOL{
            @Override
            public String getString(){
                return "BOOL/";
            }
        },
        OBJ{
            @Override
            public String getString(){
                return "OBJ/";
            }
        },
        POBJ{
            @Override
            public String getString(){
                return "POBJ/";
            }
        },
        HEX{
            @Override
            public String getString(){
                return "HEX/";
            }
        },
        INTENT{
            @Override
            public String getString(){
                return "INTENT/";
            }
        };

        public abstract String getString();
    }

    // Logging output is disabled; these methods do nothing.

    public static void d(String tag, String msg) {
    }

    public static void d(String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void v(String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String msg) {
    }

    public static void print_stacktrace(Exception e) {
    }

    public static void print_stacktrace() {
        // Creates a fresh Exception to capture the current stack and passes it to
        // print_stacktrace(Exception), whose body is empty.
        if (LEVEL == DEBUG_ONLY)
            print_stacktrace(new Exception());
    }

    public static void print_trace() {
    }

    public static void bytesInHex(byte[] bytes) {
    }

    public static void bool(boolean value) {
    }

    public static void object(Object object) {
    }

    public static void pretty_object(Object object) {
    }

    public static void intent_string(Intent intent) {
    }

    public static void remote(String str) {
    }

    /**
     * Sends a GET with 5000 ms connect and read timeouts and reads the body line by line, adding
     * "\n" after each line, so lines "a" and "b" yield "a\nb\n". Errors from the URL, the
     * connection or the read are thrown to the caller. The reader is closed first, and the finally
     * block then disconnects whether reading succeeded or failed.
     */
    public static String getUrlContent(String url_str) throws Exception {
        URL url = new URL(url_str);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String data = "";
            String tmp = "";
            while((tmp = reader.readLine()) != null)
                data += tmp + "\n";
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Serializes with Gson, pretty-printed when prettyString is true. Any Throwable during
     * serialization falls back to the object's toString.
     */
    private static String getJsonStringOrDefault(Object object, boolean prettyString) {
        String tmp;
        try {
            if (prettyString){
                tmp = new GsonBuilder().setPrettyPrinting().create().toJson(object);
            }else{
                tmp = new Gson().toJson(object);
            }
        } catch (Throwable e) {
            tmp = object.toString();
        }
        return tmp;
    }

    /**
     * Keeps the file name up to its first dot, so "IntentStack.java" gives "IntentStack".
     */
    private static String getDefaultTag(StackTraceElement element) {
        String tag = element.getFileName().split("\\.")[0];
        return tag;
    }

    /**
     * Joins three parts, e.g. "LU/" + "PT/" + "IntentStack" gives "LU/PT/IntentStack".
     */
    public static String getTag(StackTraceElement element, TAG_TYPE type) {
        return LOG_UTILS + type.getString() + getDefaultTag(element);
    }

    /**
     * Puts the current thread name, file, method and line of the element into one bracketed line.
     */
    private static String getLogInfo(StackTraceElement element) {
        String logInfo = "[ Thread=" + Thread.currentThread().getName() +
                ", File=" + element.getFileName() +
                ", Method=" + element.getMethodName() +
                ", Line=" + element.getLineNumber() +
                " ]";

        return logInfo;
    }

    /**
     * Puts the message on a second line after ": ". A null message leaves that second line empty.
     */
    private static String getLogFormat(StackTraceElement element, String str) {
        if (str != null) {
            str = DIVIDER + str;
        } else {
            str = "";
        }

        return getLogInfo(element) + "\n" + str;
    }

    private static String getLogFormat(StackTraceElement element) {
        return getLogFormat(element, null);
    }

    /**
     * Returns a divider of 200 "=" characters.
     */
    private static String getLine() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            builder.append("=");
        }
        return builder.toString();
    }

    /**
     * Hexadecimal digit characters
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
