/*
 * Holds one web link (url, label, icon path, external flag and region) that can be built from
 * plain values, a protocol buffer message or a database row, stored in the SQLite table that
 * TABLE_CREATE defines, and written back out as a protocol buffer. FindAll reads every row for one
 * region through the cursor constructor. Create inserts the row and keeps the new row id, which
 * Update and Delete then use to address that row. The region is kept in the database but is never
 * read from or written to a protocol buffer, so callers supply it. Equality and hashing ignore
 * both region and id.
 */
package se.obvonia.android.mobitime.internalweblink.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class WebLink extends DBItem implements Serializable {
    public static final String TABLE_NAME = "weblinks";
    public static final String COLUMN_REGION_ID = "regionid";

    public static final String COLUMN_URL = "url";
    public static final String COLUMN_LABEL = "features";
    public static final String COLUMN_ICON_PATH = "featuresVehicleMap";
    public static final String COLUMN_EXTERNAL = "flags";

    /**
     * Projection that FindAll asks for; the cursor constructor looks each column up by name, so
     * the order here does not matter, but every column it reads must be listed.
     */
    public static final String[] COLUMS = {"_id", COLUMN_URL, COLUMN_REGION_ID, COLUMN_LABEL, COLUMN_ICON_PATH, COLUMN_EXTERNAL};

    /**
     * Field numbers of the protocol buffer message; both protocol buffer constructors read and
     * getProtocolBufferOutput writes with these same numbers, so changing one breaks the round
     * trip.
     */
    public static final int KEY_URL = 1;
    public static final int KEY_LABEL = 2;
    public static final int KEY_ICON_PATH = 3;
    public static final int KEY_EXTERNAL = 4;

    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
                                              + " ( "
                                              + "_id INTEGER PRIMARY KEY autoincrement,"
                                              + COLUMN_REGION_ID + " INTEGER, "
                                              + COLUMN_URL + " TEXT, "
                                              + COLUMN_LABEL + " TEXT, "
                                              + COLUMN_ICON_PATH + " TEXT, "
                                              + COLUMN_EXTERNAL + " INTEGER "
                                              + ");";

    /**
     * Stays -1 when the link is built by the label/url constructor or the region-less protocol
     * buffer constructor.
     */
    public int region = -1;
    public String url;
    public String label;
    public String iconPath;
    public boolean external;


    public WebLink(int region_id, String url, String label, String icon, boolean external) {
        this.region = region_id;
        this.url = url;
        this.label = label;
        this.iconPath = icon;
        this.external = external;
    }


    /**
     * The region is not part of the message, so the caller passes it in; an absent external field
     * reads as false.
     */
    public WebLink(int region_id, ProtocolBufferInput input) {
        url = input.getString(KEY_URL);
        label = input.getString(KEY_LABEL);
        iconPath = input.getString(KEY_ICON_PATH);
        external = input.getBoolean(KEY_EXTERNAL, false);

        this.region = region_id;
    }

    /**
     * Reads the row at the cursor's current position after handing the cursor to the base
     * constructor; any nonzero stored flag reads as external.
     */
    public WebLink(SQLiteDatabase db, Cursor cursor) {
        super(cursor);
        region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
        url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        label = cursor.getString(cursor.getColumnIndex(COLUMN_LABEL));
        iconPath = cursor.getString(cursor.getColumnIndex(COLUMN_ICON_PATH));
        external = cursor.getInt(cursor.getColumnIndex(COLUMN_EXTERNAL)) != 0;
    }

    /**
     * Leaves iconPath null and region at -1.
     */
    public WebLink(String label, String url, boolean external) {
        this.external = external;
        this.url = url;
        this.label = label;
    }

    public WebLink(ProtocolBufferInput pbi) {
        url = pbi.getString(KEY_URL);
        label = pbi.getString(KEY_LABEL);
        iconPath = pbi.getString(KEY_ICON_PATH);
        external = pbi.getBoolean(KEY_EXTERNAL, false);
    }

    /**
     * The region is bound as a query parameter; the cursor is closed in finally even if a row
     * constructor throws, and no matching rows gives an empty list.
     */
    public static List<WebLink> FindAll(SQLiteDatabase db, int region_id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        List<WebLink> returnee = new ArrayList<>();
        Cursor c = queryBuilder.query(db, COLUMS, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(region_id)}, null, null, null, null);

        try {
            while (c.moveToNext()) {
                WebLink weblink = new WebLink(db, c);
                returnee.add(weblink);
            }
        } finally {
            c.close();
        }

        return returnee;
    }

    @Override
    public long Create(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        // Lets the base class add its values to the same ContentValues before the link's own
        // columns are added.
        super.Create(values);

        values.put(COLUMN_REGION_ID, region);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_LABEL, label);
        values.put(COLUMN_ICON_PATH, iconPath);
        // SQLite keeps the boolean in the INTEGER column as 1 or 0, which the cursor constructor
        // turns back with != 0.
        values.put(COLUMN_EXTERNAL, external);

        // insert returns -1 on failure, so id stays -1 and a later Update writes nothing.
        id = db.insert(TABLE_NAME, null, values);
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        // An id of -1 means the row was never inserted, so 0 rows are reported without touching
        // the database.
        if (id != -1) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_REGION_ID, region);
            values.put(COLUMN_URL, url);
            values.put(COLUMN_LABEL, label);
            values.put(COLUMN_ICON_PATH, iconPath);
            values.put(COLUMN_EXTERNAL, external);

            return db.update(TABLE_NAME, values, "_id = ?", new String[]{Long.toString(id)});
        } else {
            return 0;
        }

    }

    @Override
    public int Delete(SQLiteDatabase db) {
        // Returns the number of deleted rows, at most 1 because _id is the primary key.
        return db.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(id)});
    }

    @Override
    public int hashCode() {
        // Null strings take part as the text "null", and the boolean as "true" or "false". The
        // region is left out, as equals leaves it out.
        return (url + label + iconPath + external).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Region and row id are not compared, so links from two regions with the same content are
        // equal, in step with hashCode.
        if (o == this) {
            return true;
        }

        if (o instanceof WebLink) {
            WebLink webLink = (WebLink) o;

            return XUtils.equals(url, webLink.url) &&
                    XUtils.equals(label, webLink.label) &&
                    XUtils.equals(iconPath, webLink.iconPath) &&
                    external == webLink.external;
        }

        return false;
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput returnee = new ProtocolBufferOutput();

        // Null strings are left out, so a reader sees them as absent; the external flag is written
        // even when false.
        returnee.writeIfNotNull(KEY_URL, url);
        returnee.writeIfNotNull(KEY_LABEL, label);
        returnee.writeIfNotNull(KEY_ICON_PATH, iconPath);
        returnee.write(KEY_EXTERNAL, external);

        return returnee;
    }
}
