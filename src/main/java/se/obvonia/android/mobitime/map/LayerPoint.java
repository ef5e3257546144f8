/*
 * Models a named point whose coordinates are kept as integer millionths of a degree in c1
 * (latitude) and c2 (longitude). It is stored in two SQLite tables and serialized in two binary
 * formats. The single table allows one row per region and layerpoint id and replaces that row on
 * insert; the multi table accepts duplicates. The unsuffixed Create, Update and Delete methods act
 * on multi, and the SingleTable variants act on single. The ByteArrayInput reader converts RT90
 * input to WGS84, and readLayerPoint swaps in the shared GPS instance when id and type match.
 * getLocation caches a LatLng that map clustering reads through getPosition.
 */
package se.obvonia.android.mobitime.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.gps.CoordinateSystem;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class LayerPoint extends DBItem implements Serializable, ClusterItem {
	private static final long serialVersionUID = 787106154981149069L;

    /**
     * These are the values of coordType. The ByteArrayInput reader converts RT90 on read, so
     * points it builds end with WGS84 in coordType.
     */
    public static final byte COORDINATE_TYPE_RT90 = 0;
    public static final byte COORDINATE_TYPE_WGS84 = 1;

	/**
	 * Field numbers shared by the ProtocolBufferInput constructor and getProtocolBufferOutput;
	 * both sides must use the same numbers.
	 */
	public static final byte KEY_C1 = 1;
	public static final byte KEY_C2 = 2;
	public static final byte KEY_ID = 3;
	public static final byte KEY_NAME = 4;
	public static final byte KEY_REGION = 5;
	public static final byte KEY_TYPE = 6;
    public static final byte KEY_COORDINATE_TYPE = 7;

    /**
     * getLayerPoint returns this one instance in place of any decoded point with the same
     * layerpointId and type.
     */
    public static final LayerPoint GPS = new GPSLayerPoint();

    public static final String TABLE_NAME_MULTI = "layerpointsmultible";
    /**
     * The single table is UNIQUE on region and layerpoint id, so an insert with CONFLICT_REPLACE
     * overwrites the earlier row for the same point.
     */
    public static final String TABLE_NAME_SINGLE = "layerpointssingle";

    public static final String COLUMN_LAYERPOINT_ID = "layerpointid";
    public static final String COLUMN_REGION_ID = "regionid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_C1 = "c1";
    public static final String COLUMN_C2 = "c2";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_COORD_TYPE = "coordtype";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_LASTUSED = "lastused";



    public static final String TYPE_AID = "AID",
            TYPE_SAID = "SAID",
            TYPE_WGS84 = "WGS84",
            TYPE_POIID = "POIID",
            TYPE_AUTO = "AUTO";

    public static final String TYPE_RT90_MAP = "RT90.MAP",
            TYPE_WGS84_ADDRESS = "WGS84.ADDRESS",
            TYPE_WGS84_MAP = "WGS84.MAP",
            TYPE_WGS84_POI = "WGS84.POI";
    public static final String POINT_TYPE_PN = "PN";



    /**
     * The multi table has no uniqueness constraint, so saving the same point twice gives two rows
     * with different _id values.
     */
    public static final String TABLE_CREATE_MULTI = "CREATE TABLE " + TABLE_NAME_MULTI + " ( _id INTEGER PRIMARY KEY autoincrement," +
        COLUMN_NAME + " TEXT, " +
        COLUMN_REGION_ID + " INTEGER, " +
        COLUMN_C1 + " INTEGER, " +
        COLUMN_C2 + " INTEGER, " +
        COLUMN_TYPE + " TEXT, " +
        COLUMN_COORD_TYPE + " INTEGER, " +
        COLUMN_DISTANCE + " INTEGER, " +
        COLUMN_LASTUSED + " INTEGER, " +
        COLUMN_LAYERPOINT_ID + " TEXT );";

    public static final String TABLE_CREATE_SINGLE = "CREATE TABLE " + TABLE_NAME_SINGLE + " ( _id INTEGER PRIMARY KEY autoincrement," +
            COLUMN_NAME + " TEXT, " +
            COLUMN_REGION_ID + " INTEGER, " +
            COLUMN_C1 + " INTEGER, " +
            COLUMN_C2 + " INTEGER, " +
            COLUMN_TYPE + " TEXT, " +
            COLUMN_COORD_TYPE + " INTEGER, " +
            COLUMN_DISTANCE + " INTEGER, " +
            COLUMN_LASTUSED + " INTEGER, " +
            COLUMN_LAYERPOINT_ID + " TEXT, " +
            "UNIQUE ("+COLUMN_REGION_ID+","+COLUMN_LAYERPOINT_ID+"));";



    public static final int LPTYPE_STOPSIGN = 0;
    public static final int LPTYPE_JOURNEY = 1;
    public static final int LPTYPE_TIMETABLE = 2;

    /**
     * Used as the default region. The query methods treat it as "no region filter", and
     * getProtocolBufferOutput leaves it out.
     */
    public static final int REGION_ALL = -1;

    /**
     * The projection used by the queries here. The Cursor constructor looks columns up by name, so
     * their order does not affect it.
     */
    public static final String[] COLUMS = new String[]{"_id", COLUMN_NAME, COLUMN_REGION_ID, COLUMN_C1, COLUMN_C2, COLUMN_TYPE, COLUMN_COORD_TYPE, COLUMN_DISTANCE, COLUMN_LASTUSED, COLUMN_LAYERPOINT_ID};



    public String name;
    /**
     * getLocation divides by 1E6, so c1 = 59329300 is read as latitude 59.3293.
     */
    public int c1, c2;
    public int distance;
    public String layerpointId;
    public String type = TYPE_AUTO;
    public int region = REGION_ALL;
    public int coordType;
    public long lastUsed;
    /**
     * The transient field is not serialized and is rebuilt lazily by getLocation; once cached, it
     * does not follow later changes to c1 or c2.
     */
    private transient LatLng latLng;

    public LayerPoint(){

    }

	public LayerPoint(long id, int region, int c1, int c2, int distance, int coordType, String layerpointId, String name, String type, long lastUsed) {
        this.region = region;
        this.id = id;
		this.c1 = c1;
		this.c2 = c2;
		this.distance = distance;
		this.coordType = coordType;
		this.layerpointId = layerpointId;
		this.name = name;
		this.type = type;
        this.lastUsed = lastUsed;
	}

    /**
     * Fills every field by looking up each column by name in the cursor's current row; the caller
     * must already have moved the cursor onto a row.
     */
    public LayerPoint(SQLiteDatabase db, Cursor result){
        super(result);
        this.name = result.getString(result.getColumnIndex(COLUMN_NAME));
        this.c1 = result.getInt(result.getColumnIndex(COLUMN_C1));
        this.c2 = result.getInt(result.getColumnIndex(COLUMN_C2));
        this.layerpointId = result.getString(result.getColumnIndex(COLUMN_LAYERPOINT_ID));
        this.region = result.getInt(result.getColumnIndex(COLUMN_REGION_ID));
        this.type = result.getString(result.getColumnIndex(COLUMN_TYPE));
        this.coordType = result.getInt(result.getColumnIndex(COLUMN_COORD_TYPE));
        this.distance = result.getInt(result.getColumnIndex(COLUMN_DISTANCE));
        this.lastUsed = result.getLong(result.getColumnIndex(COLUMN_LASTUSED));
        this.name = this.toString();
    }

    /**
     * Copies every field, including the database id and the cached LatLng.
     */
    public LayerPoint(LayerPoint l){
        this.c1 = l.c1;
        this.c2 = l.c2;
        this.latLng = l.latLng;
        this.layerpointId = l.layerpointId;
        this.name = l.name;
        this.region = l.region;
        this.type = l.type;
        this.distance = l.distance;
        this.coordType = l.coordType;
        this.lastUsed = l.lastUsed;
        this.id = l.id;
    }

    /**
     * Reads c1 and c2, the id and the name in a fixed order. Region, type and coordinate system
     * each follow only if bytes remain, so a shorter record keeps REGION_ALL, TYPE_AUTO and the
     * coordinateSystem that was passed in.
     */
    protected LayerPoint(ByteArrayInput bi, byte coordinateSystem) {
        c1 = bi.readS32();
        c2 = bi.readS32();

        layerpointId = bi.readString();
        name = bi.readString();

        if(bi.remaining() > 0) {
            region = bi.readUPacked();
            if(bi.remaining() > 0) {

                type = bi.readString();
                if(bi.remaining() > 0) {
                    coordinateSystem = bi.readS8();
                }
            }
        }


        // The converted values are stored swapped relative to the output array (d[1] into c1, d[0]
        // into c2) and are scaled by 1E6 and rounded, so 59.3293 becomes 59329300.
        if(coordinateSystem == COORDINATE_TYPE_RT90) {
            double[] d = CoordinateSystem.toLatLongFromRT90(new double[] {c1, c2, 30 });

            c1 = (int)Math.round(d[1] * 1E6);
            c2 = (int)Math.round(d[0] * 1E6);

            this.coordType = COORDINATE_TYPE_WGS84;
        } else {
            this.coordType = coordinateSystem;
        }
    }
    /**
     * A missing region becomes REGION_ALL and a missing coordinate type becomes WGS84. Unlike the
     * ByteArrayInput path, this path does no RT90 conversion and no GPS substitution.
     */
    public LayerPoint(ProtocolBufferInput protocolBufferInput)
    {
        c1 = protocolBufferInput.getFixedInt32(LayerPoint.KEY_C1);
        c2 = protocolBufferInput.getFixedInt32(LayerPoint.KEY_C2);

        layerpointId = protocolBufferInput.getString(LayerPoint.KEY_ID);
        name = protocolBufferInput.getString(LayerPoint.KEY_NAME);
        region = protocolBufferInput.getInt32(LayerPoint.KEY_REGION, REGION_ALL);

        type = protocolBufferInput.getString(LayerPoint.KEY_TYPE);
        // The byte cast keeps only the low 8 bits of the stored integer.
        coordType = (byte)protocolBufferInput.getInt32(LayerPoint.KEY_COORDINATE_TYPE, COORDINATE_TYPE_WGS84);
    }

    /**
     * Queries the single table through the helper's factory, newest lastused first. The instanceof
     * filter turns the generic DBItem list into a typed one.
     */
    public static List<LayerPoint> getLayerPoints(MobiTimeDBOpenHelper db, int region)
    {
        String where = null;
        String[] whereArgs = null;
        if(region != REGION_ALL){
            where = "regionid = ?";
            whereArgs = new String[]{Integer.toString(region)};
        }
        List<DBItem> items = db.FindAll(
                LayerPoint.TABLE_NAME_SINGLE,
                where,
                whereArgs,
                null,
                "lastused DESC",
                new MobiTimeDBOpenHelper.IDBFactory() {
                    @Override
                    public String[] getColums() {
                        return LayerPoint.COLUMS;
                    }

                    @Override
                    public DBItem Construct(SQLiteDatabase db, Cursor result) {
                        return new LayerPoint(db,result);
                    }
                }
        );
        List<LayerPoint> lps = new ArrayList<>();


        for(DBItem item : items){
            if(item instanceof LayerPoint){
                lps.add((LayerPoint)item);
            }
        }
        return lps;
    }

    public static LayerPoint FindFromMulti(SQLiteDatabase db, long id){
        return Find(db,id,TABLE_NAME_MULTI);
    }
    public static LayerPoint FindFromSingle(SQLiteDatabase db, long id){
        return Find(db,id,TABLE_NAME_SINGLE);
    }

    /**
     * Returns at most one row, the one matching _id, or null when none matches; the cursor is
     * closed even if construction throws.
     */
    private static LayerPoint Find(SQLiteDatabase db, long id, String table){
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(table);
        Cursor c = q.query(db,COLUMS,"_id = ?",new String[]{Long.toString(id)},null,null,null,"1");
        LayerPoint lp = null;
        try{
            if(c.moveToNext()){
                lp = new LayerPoint(db,c);
            }
        } finally {
            c.close();
        }

        return lp;
    }

    /**
     * The limit string goes straight into SQL LIMIT, and null means no limit; results come back
     * newest first.
     */
    public static List<LayerPoint> FindAll(SQLiteDatabase db, int region, String limit){
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(TABLE_NAME_SINGLE);
        List<LayerPoint> lps = new ArrayList<>();
        String where = null;
        String[] whereArgs = null;
        if(region != REGION_ALL){
            where = "regionid = ?";
            whereArgs = new String[]{Integer.toString(region)};
        }
        Cursor c = q.query(db,COLUMS,where,whereArgs,null,null,"lastused DESC",limit);
        try{
            while(c.moveToNext()){
                lps.add(new LayerPoint(db,c));
            }
        } finally {
            c.close();
        }
        return lps;
    }


    @Override
    public long CreateSingleTable(SQLiteDatabase db) {
        return Create(db,false);
    }
    /**
     * Stamps lastUsed with the current time before the insert, so the saved point sorts first in
     * lastused DESC queries. id takes the insert result, which is -1 on failure.
     */
    private long Create(SQLiteDatabase db, boolean multi) {
        String tablename;
        int conflict;
        if(!multi){
            tablename = TABLE_NAME_SINGLE;
            // REPLACE deletes the conflicting row and inserts a new one, so the point gets a new
            // _id.
            conflict = SQLiteDatabase.CONFLICT_REPLACE;
        } else {
            tablename = TABLE_NAME_MULTI;
            conflict = SQLiteDatabase.CONFLICT_NONE;
        }
        ContentValues cv = new ContentValues();

        lastUsed = getTime();

        cv.put(COLUMN_NAME,name);
        cv.put(COLUMN_REGION_ID,region);
        cv.put(COLUMN_C1,c1);
        cv.put(COLUMN_C2,c2);
        cv.put(COLUMN_TYPE,type);
        cv.put(COLUMN_COORD_TYPE,coordType);
        cv.put(COLUMN_DISTANCE,distance);
        cv.put(COLUMN_LASTUSED,lastUsed);
        cv.put(COLUMN_LAYERPOINT_ID, layerpointId);

        id = db.insertWithOnConflict(tablename,null,cv,conflict);

        return id;
    }

    @Override
    public long Create(SQLiteDatabase db){
        return Create(db, true);
    }

    /**
     * Matches by region and layerpointId rather than by _id, and returns the number of rows
     * changed, which is 0 when the point is not stored. It also refreshes lastUsed.
     */
    public int UpdateSingleTable(SQLiteDatabase db) {
        return  Update(db,TABLE_NAME_SINGLE,"regionid = ? AND layerpointid = ?",new String[]{Integer.toString(region),layerpointId});
    }
    private int Update(SQLiteDatabase db, String table, String where, String[] whereArguments){
        ContentValues cv = new ContentValues();

        lastUsed = getTime();
        cv.put(COLUMN_NAME,name);
        cv.put(COLUMN_REGION_ID,region);
        cv.put(COLUMN_C1,c1);
        cv.put(COLUMN_C2,c2);
        cv.put(COLUMN_TYPE,type);
        cv.put(COLUMN_COORD_TYPE,coordType);
        cv.put(COLUMN_DISTANCE,distance);
        cv.put(COLUMN_LASTUSED,lastUsed);
        cv.put(COLUMN_LAYERPOINT_ID, layerpointId);

        return db.update(table,cv,where,whereArguments);
    }
    @Override
    public int Update(SQLiteDatabase db){
        // Updates the multi row whose _id is this object's id.
        return Update(db,TABLE_NAME_MULTI,"_id = ?",new String[]{Long.toString(id)});
    }

    @Override
    public int DeleteSingleTable(SQLiteDatabase database) {
        return Delete(database,TABLE_NAME_SINGLE);
    }

    @Override
    public int Delete(SQLiteDatabase db){
        return Delete(db,TABLE_NAME_MULTI);
    }

    /**
     * Deletes by _id alone, so id must come from the same table as tablename.
     */
    private int Delete(SQLiteDatabase db, String tablename){
        return db.delete(tablename,"_id = ?",new String[]{Long.toString(id)});
    }


    public static LayerPoint readLayerPoint(ByteArrayInput bi) {
        return readLayerPoint(bi, COORDINATE_TYPE_RT90);
    }

    public static LayerPoint readLayerPoint(ByteArrayInput bi, byte coordinateType) {


        LayerPoint lp = new LayerPoint(bi, coordinateType);


        return getLayerPoint(lp);
    }

    /**
     * Returns GPS only when both layerpointId and type equal the GPS instance's values; otherwise
     * it returns lp unchanged.
     */
    public static LayerPoint getLayerPoint(LayerPoint lp){


        return GPS.layerpointId.equals(lp.layerpointId) && GPS.type.equals(lp.type) ? GPS : lp;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Compares region, type (with AUTO and SAID treated as equal), layerpointId and name, and
     * ignores coordinates. hashCode uses only layerpointId, which every equal pair shares.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o instanceof LayerPoint) {
            LayerPoint l = (LayerPoint) o;
            return (
                    region == l.region &&
                    isTypeEquals(type,l.type) &&
                    XUtils.equals(layerpointId, l.layerpointId) &&
                    XUtils.equals(name, l.name)
            );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (this.layerpointId != null ? this.layerpointId.hashCode() : 0);
    }

    /**
     * Treats AUTO and SAID as equal to each other: ("AUTO", "SAID") gives true, and ("AUTO",
     * "AID") gives false.
     */
    public static boolean isTypeEquals(String type1, String type2){
        if(XUtils.equals(type1,type2)) return true;
        if(TYPE_AUTO.equals(type1)){
            return TYPE_SAID.equals(type2);
        } else if(TYPE_AUTO.equals(type2)){
            return TYPE_SAID.equals(type1);
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    public synchronized GeoPoint getLocationGeoPoint() {
        LatLng l = getLocation();

        return new GeoPoint(l.latitude, l.longitude);
    }

    /**
     * Builds the LatLng once under the object's lock, so concurrent callers share the same
     * instance.
     */
    public LatLng getLocation(){
        synchronized (this){
            if(this.latLng == null){
                this.latLng = new LatLng(
                        c1 / 1E6,
                        c2 / 1E6);
            }
            return this.latLng;
        }
    }

    /**
     * Writes the fields in the order the ByteArrayInput constructor reads them, always including
     * the optional trailing fields. On read, RT90 conversion therefore happens only when coordType
     * holds RT90.
     */
    public ByteArrayOutput getByteArrayOutput(){
        ByteArrayOutput bo = new ByteArrayOutput();

        bo.writeS32(c1);
        bo.writeS32(c2);

        bo.writeString(layerpointId);
        bo.writeString(name);
        bo.writeUPacked(region);
        bo.writeString(type);
        bo.writeS8((byte)coordType);

        return bo;
    }

    /**
     * Leaves out null strings, so a reader gets the ProtocolBufferInput result for an absent
     * field.
     */
    public ProtocolBufferOutput getProtocolBufferOutput(){
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();

        pbo.writeFixed(LayerPoint.KEY_C1, c1);
        pbo.writeFixed(LayerPoint.KEY_C2, c2);

        if(layerpointId != null) {
            pbo.write(LayerPoint.KEY_ID, layerpointId);
        }
        if(name != null) {
            pbo.write(LayerPoint.KEY_NAME, name);
        }

        // REGION_ALL is left out. The reader's default brings it back as REGION_ALL.
        if(region != REGION_ALL){
            pbo.write(LayerPoint.KEY_REGION, region);
        }

        if(type != null) {
            pbo.write(LayerPoint.KEY_TYPE, type);
        }

        // The coordinate type is always written, even when it equals the reader's WGS84 default.
        pbo.write(LayerPoint.KEY_COORDINATE_TYPE, coordType);

        return pbo;
    }

    /**
     * Map clustering reads each point's position here, through the same cached LatLng.
     */
    @Override
    public LatLng getPosition() {
        return getLocation();
    }
}
