/*
 * Subclasses supply load, which fetches and shows their data, and readTableLine, which parses one
 * record. createLoader runs reload on a background thread, and reload reports failures back on the
 * UI thread. loadTable checks the two header numbers before it parses any line. The ListView's
 * position is saved in onSaveInstanceState and applied once by restoreScrollPosition.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.os.Bundle;
import android.widget.ListView;

import java.io.IOException;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.Logger;

/**
 * A screen that shows a list loaded in the background. load() loads it and hands the list to the
 * screen; loadTable fetches a table from the server: the table's version and type (each UPacked),
 * then its lines, each read by readTableLine. The list's scroll position outlives recreation.
 */
public abstract class LoadTableActivityX extends ActivityX {

    private static final String KEY_SCROLL = "key_list_scroll";

    /**
     * Named after the concrete subclass, since getClass() gives the runtime class.
     */
    protected final Logger logger = new Logger(getClass().getSimpleName());

    /** The list position {first visible row, its top} saved before recreation, until restored. */
    private int[] savedScroll;

    /** Loads the screen's table and shows it; runs off the UI thread. */
    protected abstract Table load() throws Exception;

    /** Reads one line of a table the server sent. */
    protected abstract Object readTableLine(ByteArrayInput in);

    /** Told when loading failed with an exception load() did not handle. */
    public void onErrorLoadHandling() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Stays null when nothing was saved, e.g. when the list was empty.
            savedScroll = savedInstanceState.getIntArray(KEY_SCROLL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView list = findViewById(android.R.id.list);
        // An empty list has no child 0 to take the top offset from, so nothing is saved and
        // restoreScrollPosition does nothing.
        if (list != null && list.getChildCount() > 0) {
            // The top offset keeps a partly scrolled row in place: {12, -40} puts row 12 forty
            // pixels above the list's top.
            outState.putIntArray(KEY_SCROLL, new int[]{list.getFirstVisiblePosition(), list.getChildAt(0).getTop()});
        }
    }

    /** Fetches the table at uri, which must be of the version and type given. */
    protected Table loadTable(String uri, int version, int type) throws Exception {
        ByteArrayInput in = new ByteArrayInput(XConnector.load(uri));
        int v = in.readUPacked();
        int t = in.readUPacked();
        // The header must match exactly: asking for 2/7 and getting 3/7 throws an IOException
        // before any line is read.
        if (v != version || t != type) {
            throw new IOException("Table " + v + "/" + t + " where " + version + "/" + type + " was asked for");
        }
        Table table = new Table();
        // Lines are read until the input runs out, so readTableLine must consume bytes on every
        // call or this loop never ends.
        while (in.remaining() > 0) {
            table.lines.addElement(readTableLine(in));
        }
        return table;
    }

    /** Loads on the calling thread; a failure is logged and handed to onErrorLoadHandling on the UI thread. */
    public void reload() {
        try {
            load();
        } catch (Exception e) {
            logger.log(e);
            // Posted to the UI thread so subclasses may touch views in their handler.
            runOnUiThread(this::onErrorLoadHandling);
        }
    }

    /** Starts loading in the background. */
    protected void createLoader() {
        Async.startWithRunnable(this::reload);
    }

    /** Puts the list back where it was before the screen was recreated. */
    protected void restoreScrollPosition(ListView list) {
        if (savedScroll != null) {
            list.setSelectionFromTop(savedScroll[0], savedScroll[1]);
            // Cleared after one use, so later refreshes do not jump back.
            savedScroll = null;
        }
    }
}
