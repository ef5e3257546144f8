/*
 * Builds a region in one of three ways: from a program info message, from a database row, or from
 * an id alone with default preferences. Create writes it to the regions table and also writes its
 * preferences; the row constructor reads those preferences back from their own store. Colours are
 * stored as a blob through RegionColorExtractor and the valids limits as comma-separated text, so
 * getValues and the row constructor must encode and decode them the same way. In both full
 * constructors stoparea is copied from the preferences.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A region the backend serves, as program info describes it: its features (which screens it
 * has), colours, time zone and validity limits. Regions are kept in the database between runs.
 */
public class Region extends DBItem implements Serializable {

    public static final String TABLE_NAME = "regions";
    /** The region's icon among its resources. */
    public static final String ICON_NAME = "icon.png";
    public static final String COLUMN_REGION_ID = "regionid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FEATURES = "features";
    public static final String COLUMN_FEATURES_VEHICLE_MAP = "featuresVehicleMap";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_COLORS = "colors";
    public static final String COLUMN_TIME_ZONE = "timezone";
    public static final String COLUMN_VALIDS = "valids";

    /**
     * The row constructor reads columns by name, so a name missing here reads as index -1 there.
     */
    public static final String[] COLUMS = {COLUMN_ROW_ID, COLUMN_REGION_ID, COLUMN_NAME, COLUMN_FEATURES,
            COLUMN_FEATURES_VEHICLE_MAP, COLUMN_FLAGS, COLUMN_COLORS, COLUMN_TIME_ZONE, COLUMN_VALIDS};

    /**
     * regionid is UNIQUE, which lets Create's CONFLICT_REPLACE swap out an older row for the same
     * region.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + COLUMN_REGION_ID + " INTEGER UNIQUE, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_FEATURES + " INTEGER, "
            + COLUMN_FEATURES_VEHICLE_MAP + " INTEGER, "
            + COLUMN_FLAGS + " INTEGER, "
            + COLUMN_COLORS + " BLOB, "
            + COLUMN_TIME_ZONE + " INTEGER, "
            + COLUMN_VALIDS + " TEXT);";

    /** Field numbers of a region in program info. */
    public static final int KEY_ID = 1, KEY_NAME = 2, KEY_FEATURES = 3, KEY_FEATURES_VEHICLE_MAP = 4,
            KEY_FLAGS = 5, KEY_COLORS = 6, KEY_TIME_ZONE = 7, KEY_VALIDS = 8, KEY_PREFERENCES = 9;

    public int regionId;
    public String name;
    public int features;
    public int featuresVehicleMap;
    public int flags;
    public int[] colors;
    public int timeZoneIndex;
    /** Time limits in ms, such as valids[3]: how near its end a timetable counts as ending. */
    public int[] valids = new int[0];
    /** The region's settings: its ticket code, map point and stop area. */
    public RegionPreferences preferences;
    /** The stop area chosen for the region, which its maps centre on; null when none is. */
    public LayerPoint stoparea;

    public Region(int regionId) {
        this.regionId = regionId;
        preferences = new RegionPreferences(regionId);
    }

    public Region(ProtocolBufferInput in) {
        regionId = in.getInt32(KEY_ID);
        name = in.getString(KEY_NAME);
        features = in.getInt32(KEY_FEATURES, 0);
        featuresVehicleMap = in.getInt32(KEY_FEATURES_VEHICLE_MAP, 0);
        flags = in.getInt32(KEY_FLAGS, 0);
        colors = in.getFixedInt32Array(KEY_COLORS);
        // -1 when the message has no time zone.
        timeZoneIndex = in.getInt32(KEY_TIME_ZONE, -1);
        int[] v = in.getInt32Array(KEY_VALIDS);
        // A message without limits keeps the empty array.
        if (v != null) {
            valids = v;
        }
        ByteArrayInput p = in.getByteArrayInput(KEY_PREFERENCES);
        // Without a preferences field the region's default preferences are used, so preferences is
        // never null.
        preferences = p != null ? new RegionPreferences(regionId, p) : new RegionPreferences(regionId);
        stoparea = preferences.stoparea;
    }

    public Region(SQLiteDatabase db, Cursor c) {
        super(c);
        regionId = c.getInt(c.getColumnIndex(COLUMN_REGION_ID));
        name = c.getString(c.getColumnIndex(COLUMN_NAME));
        features = c.getInt(c.getColumnIndex(COLUMN_FEATURES));
        featuresVehicleMap = c.getInt(c.getColumnIndex(COLUMN_FEATURES_VEHICLE_MAP));
        flags = c.getInt(c.getColumnIndex(COLUMN_FLAGS));
        byte[] blob = c.getBlob(c.getColumnIndex(COLUMN_COLORS));
        // A null blob leaves colors null. getValues writes null back in that case, so a region
        // without colours comes back out the same.
        colors = blob == null ? null : RegionColorExtractor.getColors(blob, new int[0]);
        timeZoneIndex = c.getInt(c.getColumnIndex(COLUMN_TIME_ZONE));
        String v = c.getString(c.getColumnIndex(COLUMN_VALIDS));
        // Parses the text getValues writes: "1000,60000" becomes {1000, 60000}. A null or empty
        // string keeps the empty array. A part that is not a number makes the constructor throw
        // NumberFormatException.
        if (v != null && !v.isEmpty()) {
            String[] parts = v.split(",");
            valids = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                valids[i] = Integer.parseInt(parts[i]);
            }
        }
        // A region with nothing stored in the preferences store gets defaults.
        preferences = RegionPreferences.Find(db, regionId);
        if (preferences == null) {
            preferences = new RegionPreferences(regionId);
        }
        stoparea = preferences.stoparea;
    }

    /** Returns the stored regions by name. */
    public static List<Region> getRegions(MobiTimeDBOpenHelper db) {
        // No filter. COLUMN_NAME goes to FindAll as the ordering, which is where the by-name order
        // comes from.
        return find(db, null, null);
    }

    /** Returns the stored region with the id, or null. */
    public static Region getRegion(MobiTimeDBOpenHelper db, int regionId) {
        List<Region> regions = find(db, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionId)});
        // regionid is UNIQUE, so there is at most one match.
        return regions.isEmpty() ? null : regions.get(0);
    }

    private static List<Region> find(MobiTimeDBOpenHelper db, String where, String[] whereArgs) {
        List<Region> regions = new ArrayList<>();
        for (DBItem item : db.FindAll(TABLE_NAME, where, whereArgs, null, COLUMN_NAME, new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                return new Region(database, cursor);
            }
        })) {
            regions.add((Region) item);
        }
        return regions;
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REGION_ID, regionId);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_FEATURES, features);
        values.put(COLUMN_FEATURES_VEHICLE_MAP, featuresVehicleMap);
        values.put(COLUMN_FLAGS, flags);
        values.put(COLUMN_COLORS, colors == null ? null : RegionColorExtractor.getColorBytes(colors));
        values.put(COLUMN_TIME_ZONE, timeZoneIndex);
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < valids.length; i++) {
            // Joins with commas and no trailing one: {1000, 60000} becomes "1000,60000", and an
            // empty array becomes the empty string.
            v.append(i == 0 ? "" : ",").append(valids[i]);
        }
        values.put(COLUMN_VALIDS, v.toString());
        return values;
    }

    /** Stores the region and its preferences, replacing stored ones with the same regionId. */
    @Override
    public long Create(SQLiteDatabase db) {
        // On a regionid conflict the old row is deleted and a new one inserted, so the region gets
        // a new _id, and that is what id now holds.
        id = db.insertWithOnConflict(TABLE_NAME, null, getValues(), SQLiteDatabase.CONFLICT_REPLACE);
        // Preferences are written after the region row, on the same database, and their result has
        // no effect on the returned id.
        preferences.Create(db);
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        // Matches by regionId, not _id, so it also works for a region that was never read from the
        // table.
        return db.update(TABLE_NAME, getValues(), COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionId)});
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        return db.delete(TABLE_NAME, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionId)});
    }

    @Override
    public String toString() {
        return name;
    }
}
