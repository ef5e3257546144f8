/*
 * Installs a process-wide uncaught-exception handler. It writes the given uuid and the stack trace
 * to a report file in the application's files directory, then passes the exception on to whichever
 * default handler was set before.
 */
package se.obvonia.android;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Keeps a report of a crash: the user id and the stack trace are written to crash.txt in the app's
 * files before the crash goes on to the handler that was there before.
 */
public class SoftCrash {

    public static final String REPORT = "crash.txt";

    public static void setupCrashHandler(final String uuid) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // FileWriter truncates any earlier report, so only the latest crash is kept. Any
            // failure while writing is swallowed, so the earlier handler is still called.
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(MobiTimeApplication.instance.getFilesDir(), REPORT)))) {
                out.println("uuid: " + uuid);
                e.printStackTrace(out);
            } catch (Throwable ignored) {
            }
            // The earlier handler still gets the crash, so setting up this report keeps the
            // handling that was already installed.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
