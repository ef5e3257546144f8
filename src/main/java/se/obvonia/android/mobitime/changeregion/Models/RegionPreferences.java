/*
 * Stores one region's saved settings in the regionpreferences table, one row per region id, and
 * also turns them into and back from a packed byte form. Rows are read through Find and the cursor
 * constructor, and written with Create or Update; the chosen stop area is kept as a separate
 * LayerPoint row linked by stopAreaId. The map point lives in c1 and c2 as degrees scaled by one
 * million, with Integer.MIN_VALUE meaning no point, and getLocation caches a LatLng built from
 * them. The ticket-activation state uses -1 for "not chosen", so callers fall back to a default.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

public class RegionPreferences extends DBItem implements Serializable
{
    public int regionid;

	public long journeyTransportModes;
	public int mapZoom;
	public LayerPoint stoparea;
	/**
	 * -1 means no linked stop-area row; the cursor constructor only loads a LayerPoint when this
	 * differs from -1.
	 */
	public long stopAreaId = -1;
	
	public static int ACTIVATION_STATE_DIRECTLY = 0;
	public static int ACTIVATION_STATE_MANUALLY = 1;
	public static int ACTIVATION_STATE_NOT_SELECTED = -1;
	/**
	 * Any state other than NOT_SELECTED and MANUALLY is treated as "activate directly" by
	 * shouldActivateTicketManually.
	 */
	public int manually_activate_ticket_state = ACTIVATION_STATE_NOT_SELECTED;
	
	
	public String ticketCode;
	public int c1;
	public int c2;
	public LatLng mapPoint;
	
	public static final String TABLE_NAME = "regionpreferences";
	public static final String COLUMN_REGION_ID = "regionid";
	public static final String COLUMN_JTM = "jtm";

	public static final String COLUMN_TICKET_CODE = "ticketcode";

	public static final String COLUMN_C1 = "c1";
	public static final String COLUMN_C2 = "c2";
	
	public static final String COLUMN_MAP_ZOOM = "mapzoom";
	public static final String COLUMN_STOP_AREA_ID = "stopareaid";
	public static final String COLUMN_ACTIVATE_MANUALY= "activatemanualy";
	public static final String[] COLUMS = {"_id", COLUMN_REGION_ID, COLUMN_JTM, COLUMN_MAP_ZOOM, COLUMN_STOP_AREA_ID, COLUMN_TICKET_CODE, COLUMN_C1, COLUMN_C2,COLUMN_ACTIVATE_MANUALY};

    /**
     * The UNIQUE constraint on regionid allows at most one row per region, which is what lets
     * Create replace the row and Update match on regionid.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " +TABLE_NAME +" ( _id INTEGER PRIMARY KEY autoincrement,"+COLUMN_REGION_ID+" INTEGER, "+COLUMN_JTM+" INTEGER, "+COLUMN_MAP_ZOOM+" INTEGER, "+COLUMN_STOP_AREA_ID+" INTEGER, "+COLUMN_TICKET_CODE+" TEXT, "+COLUMN_C1+" INTEGER, "+COLUMN_C2+" INTEGER, "+COLUMN_ACTIVATE_MANUALY+" INTEGER DEFAULT "+ACTIVATION_STATE_NOT_SELECTED+",UNIQUE ("+COLUMN_REGION_ID+"));";

	public static final String ON_DELETE_TRIGGER_NAME = "delete_regionpreferences_data";
	/**
	 * After a preferences row is deleted, the trigger removes the layerpointsmultible row whose
	 * _id equals that row's stopareaid, so the linked stop area goes with it.
	 */
	public static final String TRIGGER_ON_DELETE_CREATE = "CREATE TRIGGER if not exists "+ON_DELETE_TRIGGER_NAME+
	"  AFTER DELETE  ON["+TABLE_NAME+"]" +
	"  for each row  BEGIN"+
	"    delete from layerpointsmultible"+
	"   WHERE _id = old."+COLUMN_STOP_AREA_ID+";"+
	"  END;";
	
	public RegionPreferences(int regionid)
	{
		super();
		// Integer.MIN_VALUE in both coordinates is the "no map point" marker checked by
		// validMapPoint and getLocation.
		this.c1 = Integer.MIN_VALUE;
		this.c2 = Integer.MIN_VALUE;
		this.regionid = regionid;
	}
	
	/**
	 * Reads fields in the same order getByteArrayOutput writes them: 64-bit value, c1, c2,
	 * mapZoom, a counted stop-area block, then the ticket code; regionid is not in the bytes and
	 * must be passed in.
	 */
	public RegionPreferences(int regionid,ByteArrayInput byteArrayInput)
	{
		this(regionid);
		this.journeyTransportModes = byteArrayInput.readS64();
		this.journeyTransportModes = 0;
		// With only the 64-bit field present, c1 and c2 keep the no-point marker, and mapZoom,
		// stoparea and ticketCode their Java defaults (0 and null).
		if (byteArrayInput.remaining()>0)
		{
			this.c1 = byteArrayInput.readS32();
			this.c2 = byteArrayInput.readS32();
			this.mapZoom = byteArrayInput.readS32();
			
			ByteArrayInput stopAreaInput = byteArrayInput.readPCountedByteArrayInput();
			// A null block stands for "no stop area", matching the null written by
			// getByteArrayOutput.
			if (stopAreaInput!=null)
			{
				this.stoparea = LayerPoint.readLayerPoint(stopAreaInput, LayerPoint.COORDINATE_TYPE_WGS84);
			}
			
			this.ticketCode = byteArrayInput.readString();
		}
	}
	
	public RegionPreferences(SQLiteDatabase db, Cursor cursor)
	{
		super(cursor);

		this.journeyTransportModes = cursor.getLong(cursor.getColumnIndex(COLUMN_JTM));
		this.mapZoom = cursor.getInt(cursor.getColumnIndex(COLUMN_MAP_ZOOM));
		this.stopAreaId = cursor.getLong(cursor.getColumnIndex(COLUMN_STOP_AREA_ID));
		this.ticketCode = cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_CODE));
		this.c1 = cursor.getInt(cursor.getColumnIndex(COLUMN_C1));
		this.c2 = cursor.getInt(cursor.getColumnIndex(COLUMN_C2));
		this.regionid = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
		// The stop area is loaded from its own table by id, so the db handle is needed here as
		// well as the cursor.
		if (this.stopAreaId!=-1)
			this.stoparea = LayerPoint.FindFromMulti(db, stopAreaId);
		
		this.manually_activate_ticket_state = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVATE_MANUALY));
	}
	
	public static RegionPreferences Find(SQLiteDatabase db, int regionId)
	{
		RegionPreferences p = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_NAME);
        // Limit "1" with the regionid filter; returns null when the region has no saved row.
        Cursor cursor = builder.query(db, COLUMS, COLUMN_REGION_ID + " = ?", new String[] { Integer.toString(regionId) },null, null, null,"1");

        try
        {
        	if(cursor.moveToNext())
        	{
        		p = new RegionPreferences(db, cursor);
        	}
        }
        finally
        {
        	cursor.close();
        }
        return p;
	}
	
	@Override
	public long Create(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();
		
		if (this.stoparea!=null)
		{
			// The stop area is inserted first so its new row id can be stored in this row's
			// stopareaid column.
			this.stopAreaId = this.stoparea.Create(db);
		}
		
		cv.put(COLUMN_JTM, this.journeyTransportModes);
		cv.put(COLUMN_MAP_ZOOM, this.mapZoom);
		cv.put(COLUMN_STOP_AREA_ID, this.stopAreaId);
		cv.put(COLUMN_TICKET_CODE, this.ticketCode);
		cv.put(COLUMN_C1, this.c1);
		cv.put(COLUMN_C2, this.c2);
		cv.put(COLUMN_REGION_ID, this.regionid);
		cv.put(COLUMN_ACTIVATE_MANUALY, this.manually_activate_ticket_state);
		
		// With CONFLICT_REPLACE, inserting for a regionid that already has a row replaces that row
		// instead of failing on the UNIQUE constraint.
		this.id = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		return this.id;
	}

	@Override
	public int Update(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();
		
		if (this.stoparea!=null)
		{
			// The stop area row is updated in place and stopAreaId is written back unchanged, so
			// Update never links a new stop-area row.
			this.stoparea.Update(db);
		}
		
		cv.put(COLUMN_JTM, this.journeyTransportModes);
		cv.put(COLUMN_MAP_ZOOM, this.mapZoom);
		cv.put(COLUMN_STOP_AREA_ID, this.stopAreaId);
		cv.put(COLUMN_TICKET_CODE, this.ticketCode);
		cv.put(COLUMN_C1, this.c1);
		cv.put(COLUMN_C2, this.c2);
		cv.put(COLUMN_REGION_ID, this.regionid);
		cv.put(COLUMN_ACTIVATE_MANUALY, this.manually_activate_ticket_state);
		// Matches on regionid rather than _id; returns the number of rows changed, 0 when the
		// region has no row yet.
		return db.update(TABLE_NAME, cv, COLUMN_REGION_ID + " = ?",new String[] {Integer.toString(regionid)});
	}

	@Override
	public int Delete(SQLiteDatabase db)
	{
		// Deletes by the _id held in id, so it only affects a row that was created or loaded.
		return db.delete(TABLE_NAME, "_id = ?", new String[] {Long.toString(id)});
	}

	public  boolean validMapPoint()
	{
		return this.c1 != Integer.MIN_VALUE && this.c2 != Integer.MIN_VALUE;
	}
	
	public synchronized void setLocation(LatLng latLng)
    {
    	// Degrees are scaled by one million and truncated to int, e.g. latitude 59.329323 becomes
    	// 59329323. Clearing mapPoint makes getLocation rebuild it from the new values.
    	this.c1 = (int) (latLng.latitude * 1000000);
		this.c2 = (int) (latLng.longitude * 1000000);
		this.mapPoint = null;
    }
	
	/**
	 * Returns null when no point is set; synchronized with setLocation so c1, c2 and the cached
	 * mapPoint are read as one consistent set.
	 */
	public LatLng getLocation()
	{
		synchronized (this) {
			LatLng l = null;
			
			if(this.c1 != Integer.MIN_VALUE && this.c2 != Integer.MIN_VALUE){
				
				// Built once from c1 and c2, then the same object is returned until setLocation.
				if(this.mapPoint == null){
					this.mapPoint = new LatLng((double)this.c1/1000000D,(double)this.c2/1000000D);
				}
				
				l = this.mapPoint;
			}
			
			return l;
		}
	}
	
    public ByteArrayOutput getByteArrayOutput()
    {
    	ByteArrayOutput byteArrayOutput = new ByteArrayOutput();
		byteArrayOutput.writeS64(this.journeyTransportModes);
		byteArrayOutput.writeS32(c1);
		byteArrayOutput.writeS32(c2);
		
		byteArrayOutput.writeS32(mapZoom);
		if (this.stoparea!=null)
		{
			// The stop area is written as a length-prefixed block so the reader can tell its end,
			// and a null block marks its absence.
			byteArrayOutput.writePCountedByteArrayOutput(this.stoparea.getByteArrayOutput());
		}
		else
		{ 
			byteArrayOutput.writePCountedByteArray(null);
		}
		
		byteArrayOutput.writeString(ticketCode);
		return byteArrayOutput;
    }
    
    /**
     * Returns defaultValue when no state has been chosen, true for MANUALLY, and false for any
     * other stored value.
     */
    public boolean shouldActivateTicketManually(boolean defaultValue)
    {
    	if (this.manually_activate_ticket_state == RegionPreferences.ACTIVATION_STATE_NOT_SELECTED)
    	{
    		//Default value
    		LogUtils.d("RegPref", "Using default: "+Boolean.toString(defaultValue));
    		return defaultValue;
    	}
    	
		LogUtils.d("RegPref", "Current state is: "+Integer.toString(this.manually_activate_ticket_state));
    	return (this.manually_activate_ticket_state == RegionPreferences.ACTIVATION_STATE_MANUALLY);
    }
}
