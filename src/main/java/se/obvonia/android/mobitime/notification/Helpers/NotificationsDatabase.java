/*
 * Creates and opens the SQLite file of stored push messages. The helper creates the notifications
 * table from TABLE_CREATE the first time the file is opened, and NotificationActivity reads title
 * and body from it ordered by ctime.
 */
package se.obvonia.android.mobitime.notification.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the push messages: one row in "notifications" for each stored message.
 */
public class NotificationsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "notifications";
    /**
     * SQLite assigns id on each insert, so no two rows share one.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, time TEXT, "
            + "ctime INTEGER, region INTEGER, endtime INTEGER)";

    public NotificationsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
