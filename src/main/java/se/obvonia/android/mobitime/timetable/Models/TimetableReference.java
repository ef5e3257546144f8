/*
 * Timetable folder entry built either from a server folder-list node or from a database row, which
 * persists itself as a DBItem in the timetablereferences table. Find queries that table by the
 * resource's region, type and id and returns the first match. getValues maps the fields to columns
 * for Create, Update and Delete. Create replaces any row with the same region, type and resource
 * id, through the UNIQUE constraint and CONFLICT_REPLACE; Update and Delete address the row by its
 * _id.
 */
package se.obvonia.android.mobitime.timetable.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.ProtocolBufferInput;

/**
 * An entry of the timetable folders: a folder (dirname set) or a timetable, the server resource it
 * names. An opened timetable is stored, one row per resource, with the stop it was searched from
 * and its preferences (validity checksum, start stop of each day type).
 */
public class TimetableReference extends DBItem {

    private static final long serialVersionUID = 4395761188062157710L;

    /** Field numbers of an entry in the server's folder lists. */
    public static final int KEY_NAME = 1, KEY_DIRNAME = 2, KEY_RESOURCE = 3;

    public static final String TABLE_NAME = "timetablereferences";
    public static final String COLUMN_REGION = "region";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_RESOURCE_ID = "resourceid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STOP_AREA = "stoparea";
    public static final String COLUMN_SCROLL = "scroll";
    public static final String COLUMN_CHECKSUM = "checksum";

    /**
     * Projection used by Find's factory; the Cursor constructor looks columns up by name, so their
     * order does not matter there.
     */
    public static final String[] COLUMS = {COLUMN_ROW_ID, COLUMN_REGION, COLUMN_TYPE, COLUMN_RESOURCE_ID, COLUMN_NAME,
            COLUMN_STOP_AREA, COLUMN_SCROLL, COLUMN_CHECKSUM};

    /** Saving an opened timetable again replaces its row. */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id INTEGER PRIMARY KEY autoincrement, "
            + COLUMN_REGION + " INTEGER, " + COLUMN_TYPE + " INTEGER, " + COLUMN_RESOURCE_ID + " TEXT, " + COLUMN_NAME + " TEXT, "
            + COLUMN_STOP_AREA + " BLOB, " + COLUMN_SCROLL + " BLOB, " + COLUMN_CHECKSUM + " BLOB, "
            + "UNIQUE (" + COLUMN_REGION + "," + COLUMN_TYPE + "," + COLUMN_RESOURCE_ID + "));";

    public String name;
    /** The folder's name on the server; null for a timetable. */
    public String dirname;
    /** The stop whose timetables were listed, or null. */
    public LayerPoint searchStopArea;
    public TimeTablePreferences timeTablePreferences = new TimeTablePreferences();
    /**
     * Null for a folder entry whose node has no KEY_RESOURCE; getValues dereferences it, so only
     * entries that have a resource can be saved.
     */
    private ResourceIdentifier resource;

    public TimetableReference(ProtocolBufferInput in) {
        name = in.getString(KEY_NAME);
        dirname = in.getString(KEY_DIRNAME);
        ProtocolBufferInput resourceIn = in.getProtocolBufferInput(KEY_RESOURCE);
        if (resourceIn != null) {
            resource = new ResourceIdentifier(resourceIn);
        }
    }

    public TimetableReference(Cursor c) {
        super(c);
        // The resource is rebuilt from the row's region, type and id, so any reference read from
        // the database has one.
        resource = new ResourceIdentifier(c.getInt(c.getColumnIndex(COLUMN_REGION)), c.getInt(c.getColumnIndex(COLUMN_TYPE)),
                c.getString(c.getColumnIndex(COLUMN_RESOURCE_ID)));
        name = c.getString(c.getColumnIndex(COLUMN_NAME));
        byte[] stopArea = c.getBlob(c.getColumnIndex(COLUMN_STOP_AREA));
        // A null BLOB leaves searchStopArea null, matching getValues, which writes null when there
        // is no stop.
        if (stopArea != null) {
            searchStopArea = new LayerPoint(new ProtocolBufferInput(stopArea));
        }
        // The arrays are taken as stored; a null scroll BLOB makes getScroll return 0 for every
        // day type.
        timeTablePreferences.scroll = c.getBlob(c.getColumnIndex(COLUMN_SCROLL));
        timeTablePreferences.checksum = c.getBlob(c.getColumnIndex(COLUMN_CHECKSUM));
    }

    /** Returns the stored reference of the resource, or null. */
    public static TimetableReference Find(MobiTimeDBOpenHelper db, ResourceIdentifier rid) {
        List<DBItem> items = db.FindAll(TABLE_NAME, COLUMN_REGION + " = ? AND " + COLUMN_TYPE + " = ? AND " + COLUMN_RESOURCE_ID + " = ?",
                new String[]{Integer.toString(rid.region), Integer.toString(rid.type), rid.id}, null, null,
                new MobiTimeDBOpenHelper.IDBFactory() {
                    @Override
                    public String[] getColums() {
                        return COLUMS;
                    }

                    @Override
                    public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                        return new TimetableReference(cursor);
                    }
                });
        // The UNIQUE constraint allows at most one matching row, so the first item is the only
        // one.
        return items.isEmpty() ? null : (TimetableReference) items.get(0);
    }

    /** The one identifier of the timetable resource; a folder has none. */
    public ResourceIdentifier getResourceIdentifier() {
        // Looks the identifier up through ResourceIdentifier.getIdentifier by region, type and id
        // instead of returning the field itself.
        return resource == null ? null : ResourceIdentifier.getIdentifier(resource.region, resource.type, resource.id);
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REGION, resource.region);
        values.put(COLUMN_TYPE, resource.type);
        values.put(COLUMN_RESOURCE_ID, resource.id);
        values.put(COLUMN_NAME, name);
        // The stop area is written as its protocol buffer bytes, the form the Cursor constructor
        // parses back.
        values.put(COLUMN_STOP_AREA, searchStopArea == null ? null : searchStopArea.getProtocolBufferOutput().toByteArray());
        values.put(COLUMN_SCROLL, timeTablePreferences.scroll);
        values.put(COLUMN_CHECKSUM, timeTablePreferences.checksum);
        return values;
    }

    @Override
    public long Create(SQLiteDatabase db) {
        // In SQLite, REPLACE deletes the conflicting row and inserts a new one, so a saved entry
        // can end up with a new _id.
        return db.insertWithOnConflict(TABLE_NAME, null, getValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public int Update(SQLiteDatabase db) {
        // Matches by the _id read from the database, not by region, type and resource id.
        return db.update(TABLE_NAME, getValues(), COLUMN_ROW_ID + " = ?", new String[]{Long.toString(id)});
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        return db.delete(TABLE_NAME, COLUMN_ROW_ID + " = ?", new String[]{Long.toString(id)});
    }

    @Override
    public String toString() {
        return name;
    }
}
