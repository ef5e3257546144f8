/*
 * Reads the stored messages from NotificationsDatabase on a background thread, newest ctime first,
 * and shows each title and body in a two-line list. The visible instance registers itself in a
 * static field between onResume and onPause. updateNotifications, called when a message is stored,
 * uses that field to reload whatever list is on screen; when no list is shown it does nothing.
 */
package se.obvonia.android.mobitime.notification.Activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.notification.Helpers.NotificationsDatabase;

/**
 * Lists the stored push messages, the newest first: title and text of each.
 */
public class NotificationActivity extends ActivityX {

    /**
     * These are the columns queried, in the order the cursor is read by index and the order the
     * adapter maps them to text1 and text2.
     */
    private static final String[] COLUMNS = {"title", "body"};

    /** The list on screen, told of new messages. */
    private static NotificationActivity shown;

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.menu_messages);
        list = new ListView(this);
        setContentView(list);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
    }

    @Override
    protected void onPause() {
        // Cleared only if it still points at this screen, so the pause of an older instance never
        // unregisters a newer one.
        if (shown == this) {
            shown = null;
        }
        super.onPause();
    }

    /** Told that a message has been stored: the list on screen loads the messages again. */
    public static void updateNotifications(Context context, long ctime, String title, Region region) {
        // Reads shown on the UI thread, where it is also set and cleared; the arguments play no
        // part in the reload.
        Async.runOnUiThread(() -> {
            if (shown != null) {
                shown.load();
            }
        });
    }

    private void load() {
        Async.startWithRunnable(() -> {
            final List<Map<String, String>> rows = new ArrayList<>();
            NotificationsDatabase db = new NotificationsDatabase(this);
            // The finally blocks close the cursor and the database even when the query or a read
            // throws.
            try {
                Cursor cursor = db.getReadableDatabase().query(NotificationsDatabase.TABLE_NAME, COLUMNS, null, null, null, null, "ctime desc");
                try {
                    while (cursor.moveToNext()) {
                        Map<String, String> row = new HashMap<>();
                        row.put(COLUMNS[0], cursor.getString(0));
                        row.put(COLUMNS[1], cursor.getString(1));
                        rows.add(row);
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
            // The adapter is set on the UI thread, since the list view belongs to it.
            Async.runOnUiThread(() -> list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                    COLUMNS, new int[]{android.R.id.text1, android.R.id.text2})));
        });
    }
}
