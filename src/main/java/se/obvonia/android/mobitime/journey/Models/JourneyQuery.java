/*
 * Represents a journey search between two layer points in one region and moves it between four
 * forms: a row in the journeyqueries table, a byte stream, a URL query string and plain Java
 * objects. Create saves both end points through LayerPoint.Create, then inserts a row keyed by
 * region and the joined layer point ids. The cursor constructor reads that row back and reloads
 * the end points with LayerPoint.FindFromMulti, and getQueries lists stored rows newest first.
 * getQuery and createFromQueryStrings write and read the same parameter names. equals and hashCode
 * compare only the region and the two end points.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyQuery extends DBItem implements Serializable
{
	private static final long serialVersionUID = 957247146378905317L;
	
	public static final String TABLE_NAME = "journeyqueries";
	public static final String COLUMN_REGION_ID = "regionid";
	public static final String COLUMN_FROM_ID = "fromid";
	public static final String COLUMN_TO_ID = "toid";
	public static final String COLUMN_LASTUSED = "lastused";
	public static final String COLUMN_KEY = "key";
	
	public static final String ON_DELETE_TRIGGER_NAME = "delete_jq_layerpoints";
	/**
	 * After a query row is deleted, this removes the layerpointsmultible rows whose _id matches
	 * the deleted row's from and to ids, so the stored end points go with the query.
	 */
	public static final String TRIGGER_ON_DELETE_CREATE = "CREATE TRIGGER if not exists " + ON_DELETE_TRIGGER_NAME + " " +
										" AFTER DELETE " + 
										" ON[" + TABLE_NAME + "] " +
										" for each row " +
										" BEGIN " +
										"   delete from " + "layerpointsmultible" +
										"   WHERE _id IN (old." + COLUMN_FROM_ID + "," + "old." + COLUMN_TO_ID + ");" +
										"  END;";
	/**
	 * UNIQUE(regionid, key) is what makes the CONFLICT_REPLACE insert in Create overwrite an
	 * earlier row for the same region and point pair; rows with a null key never conflict, since
	 * SQLite treats NULLs as distinct in unique constraints.
	 */
	public static final String TABLE_CREATE = 
			"CREATE TABLE " + TABLE_NAME + " ( " + "_id " + "INTEGER PRIMARY KEY autoincrement," +
			COLUMN_REGION_ID + " INTEGER, " + 
			COLUMN_FROM_ID + " INTEGER, " +
			COLUMN_TO_ID + " INTEGER, " + 
			COLUMN_LASTUSED + " INTEGER, " +
			COLUMN_KEY + " TEXT, " +
			"UNIQUE (" +COLUMN_REGION_ID+", "+COLUMN_KEY+")"+
			");";
	
	/**
	 * The key column is not listed, so rows loaded through getQueries carry no key value; the
	 * cursor constructor reads only these columns.
	 */
	public static final String COLUMS[] = {"_id",COLUMN_REGION_ID,COLUMN_FROM_ID,COLUMN_TO_ID,COLUMN_LASTUSED};
	
	public static final String TIME_TYPE_DEP = "DEP";
	public static final String TIME_TYPE_ARR = "ARR";
	


	/**
	 * -1 marks a query whose region has not been set, as left by the no-argument constructor.
	 */
	public int regionId;
    public LayerPoint from;
    public LayerPoint to;
    /**
     * date, time and timeType have no table column; they survive only through the byte form and
     * the query string.
     */
    public String date;
    public String time;
    public String timeType;
    /**
     * Filled only by the cursor constructor from the lastused column.
     */
    public long lastUsed;
    
	public JourneyQuery()
	{
		regionId = -1;
	}
	
	/**
	 * The cursor must hold the COLUMS columns; a stored from or to id of -1, written by Create for
	 * a missing point, leaves that end point null.
	 */
	public JourneyQuery(SQLiteDatabase db,Cursor cur)
	{
		super(cur);
		regionId = cur.getInt(cur.getColumnIndex(COLUMN_REGION_ID));
		long fromID  = cur.getLong(cur.getColumnIndex(COLUMN_FROM_ID));
		long toID = cur.getLong(cur.getColumnIndex(COLUMN_TO_ID));
		lastUsed = cur.getLong(cur.getColumnIndex(COLUMN_LASTUSED));
		if(fromID != -1)
			from = LayerPoint.FindFromMulti(db,fromID);
		
		if(toID != -1)
			to = LayerPoint.FindFromMulti(db,toID);
		
	}
	
	@Override
	public long Create(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();

		// The older row of the same pair is deleted first, so that the trigger removes its end
		// points; the replace below does not fire it.
		if(getKey() != null)
			db.delete(TABLE_NAME, COLUMN_REGION_ID + " = ? AND " + COLUMN_KEY + " = ?", new String[]{Integer.toString(regionId), getKey()});

		// -1 is the marker for an absent end point that the cursor constructor checks for.
		long fid = -1, tid = -1;
		if(from != null)
			fid = from.Create(db);
		if(to != null)
			tid = to.Create(db);

		cv.put(COLUMN_REGION_ID, regionId);
		cv.put(COLUMN_FROM_ID,fid);
		cv.put(COLUMN_TO_ID ,tid);
		cv.put(COLUMN_LASTUSED,getTime());
		cv.put(COLUMN_KEY,getKey());
		
		// On a key conflict the old row is replaced, so id becomes the id of the newly inserted
		// row.
		this.id = db.insertWithOnConflict(TABLE_NAME, null, cv,SQLiteDatabase.CONFLICT_REPLACE);
		return this.id;
	}


	@Override
	public int Delete(SQLiteDatabase db)
	{
		// Deleting by _id also fires the trigger, which removes this query's two stored end
		// points.
		return db.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(this.id)});
	}


	@Override
	public int Update(SQLiteDatabase db) {
		return 0;
	}
	
	private String getKey()
	{
		if(from == null || to == null)
			return null;
		
		// Plain concatenation with no separator, e.g. layer point ids "12" and "345" give the key
		// "12345".
		return from.layerpointId + to.layerpointId;
	}

    public static List<JourneyQuery> getQueries(MobiTimeDBOpenHelper db)
    {

        // Rows come back ordered by lastused descending, so the most recently used query is first;
        // the factory names the columns and builds each row through the cursor constructor.
        List<DBItem> items = db.FindAll(TABLE_NAME, null, null, null, COLUMN_LASTUSED + " DESC", new MobiTimeDBOpenHelper.IDBFactory()
        {
            @Override
            public String[] getColums()
            {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase database, Cursor cursor)
            {
                return new JourneyQuery(database,cursor);
            }



        });

        List<JourneyQuery> queries = new ArrayList<>();
        for (DBItem i : items)
        {
            if(i instanceof  JourneyQuery)
            {
                queries.add((JourneyQuery)i);
            }
        }
        return queries;
    }
	
    
    /**
     * Copies references, so both queries share the same LayerPoint objects; lastUsed is not
     * copied.
     */
    public JourneyQuery(JourneyQuery other)
	{
		this.from = other.from;
		this.to = other.to;
		this.regionId = other.regionId;
		this.date = other.date;
		this.time =other. time;
		this.timeType = other.timeType;
		this.id = other.id;
	}

    /**
     * Reads the layout written by getByteArrayOutput in the same order: the from block, an empty
     * block that is read and discarded, the to block, the packed region, then the date, time and
     * timeType strings. The region is then copied into both points.
     */
    public JourneyQuery(ByteArrayInput in)
	{
		from = LayerPoint.readLayerPoint(in.readPCountedByteArrayInput());
		in.readPCountedByteArrayInput();
		to = LayerPoint.readLayerPoint(in.readPCountedByteArrayInput());
		regionId = in.readUPacked();
		from.region =this.regionId;
		to.region = this.regionId;
		date = in.readString();
		time = in.readString();
		timeType = in.readString();
	}
	
	/**
	 * Reads a layout made only of strings: from id, from name, to id, to name and the region as
	 * decimal text. Date, time and timeType are read only if bytes remain, and the two point types
	 * only if bytes still remain after that. Both points are then passed through
	 * LayerPoint.getLayerPoint.
	 */
	public void readOld(ByteArrayInput in)
	{
		
		
		this.from = new LayerPoint();
		this.from.layerpointId = in.readString();
		this.from.name = in.readString();
		this.to = new LayerPoint();
		this.to.layerpointId = in.readString();
		this.to.name = in.readString();
		
		regionId = Integer.parseInt(in.readString());
		from.region =this.regionId;
		to.region = this.regionId;
		if(in.remaining() > 0)
		{
			date = in.readString();
			time = in.readString();
			timeType = in.readString();
			if(in.remaining() > 0)
			{
				from.type = in.readString();
				this.to.type = in.readString();
			}
		}
		
		from = LayerPoint.getLayerPoint(from);
		to = LayerPoint.getLayerPoint(to);
	}
	
	/**
	 * from and to must both be set; the null block keeps the slot that the byte-stream constructor
	 * reads and discards.
	 */
	public ByteArrayOutput getByteArrayOutput()
	{
		ByteArrayOutput out = new ByteArrayOutput();
		out.writePCountedByteArrayOutput(from.getByteArrayOutput());
		out.writePCountedByteArrayOutput(null);
		out.writePCountedByteArrayOutput(to.getByteArrayOutput());
		out.writeUPacked(regionId);
		out.writeString(date);
		out.writeString(time);
		out.writeString(timeType);
		
		return out;
	}
	
	/**
	 * Keeps only region and end points, which are shared rather than copied; date, time, timeType
	 * and lastUsed stay unset.
	 */
	public JourneyQuery getQueryWithoutTime()
	{
		JourneyQuery q = new JourneyQuery();
		q.regionId = regionId;
		q.from = from;
		q.to = to;
		return q;
	}
	
	public JourneyQuery getReverseQuery()
	{
		JourneyQuery q = new JourneyQuery();
		q.regionId = regionId;
		q.from = to;
		q.to = from;
		q.date = date;
		q.time = time;
		q.timeType = timeType;
		return q;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof JourneyQuery)
		{
			JourneyQuery other = (JourneyQuery) o;
			// Date and time are ignored, so the same route searched at two different times counts
			// as equal.
			return XUtils.equals(from, other.from) && XUtils.equals(to, other.to) && regionId == other.regionId;
		}
		
		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the same three values as equals, so equal queries hash alike.
		return java.util.Arrays.hashCode(new Object[]{from, to, regionId});
	}
	
	@Override
	public String toString()
	{
		return "region=" + regionId + " from=" + from + " to=" + to + " date=" + date + " time=" + time + " timeType=" + timeType;
	}
	
	/**
	 * Builds a string starting with "?" that holds region, every field of both points, and date,
	 * time and timetype only when set. Both points must be non-null. activeRegion is consulted
	 * only when the lastUsed argument, which shadows the field, is nonzero. E.g. lastUsed 0 adds
	 * neither lt nor tm.
	 */
	public String getQuery(Region activeRegion,long lastUsed)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("?region=").append(regionId).append("&");
		
		sb.append("from-id=").append(StringUtils.urlEncode(Long.toString( from.id))).append("&");
		sb.append("from-r=").append(StringUtils.urlEncode(Integer.toString(from.region))) .append("&");
		sb.append("from-c1=").append(StringUtils.urlEncode(Integer.toString(from.c1))).append("&");
		sb.append("from-c2=").append(StringUtils.urlEncode(Integer.toString(from.c2))).append("&");
		sb.append("from-distance=").append(StringUtils.urlEncode(Integer.toString(from.distance))).append("&");
		sb.append("from-coordtype=").append(StringUtils.urlEncode(Integer.toString(from.coordType))).append("&");
		sb.append("from-lpid=").append(StringUtils.urlEncode(from.layerpointId)).append("&");
		sb.append("from-name=").append(StringUtils.urlEncode(from.name)).append("&");
		sb.append("from-type=").append(StringUtils.urlEncode(from.type)).append("&");
		sb.append("from-lastused=").append(StringUtils.urlEncode(Long.toString(from.lastUsed))).append("&");
				
		sb.append("to-id=").append(StringUtils.urlEncode(Long.toString(to.id))).append("&");
		sb.append("to-r=").append(StringUtils.urlEncode(Integer.toString(to.region))) .append("&");
		sb.append("to-c1=").append(StringUtils.urlEncode(Integer.toString(to.c1))).append("&");
		sb.append("to-c2=").append(StringUtils.urlEncode(Integer.toString(to.c2))).append("&");
		sb.append("to-distance=").append(StringUtils.urlEncode(Integer.toString(to.distance))).append("&");
		sb.append("to-coordtype=").append(StringUtils.urlEncode(Integer.toString(to.coordType))).append("&");
		sb.append("to-lpid=").append(StringUtils.urlEncode(to.layerpointId)).append("&");
		sb.append("to-name=").append(StringUtils.urlEncode(to.name)).append("&");
		sb.append("to-type=").append(StringUtils.urlEncode(to.type)).append("&");
		sb.append("to-lastused=").append(StringUtils.urlEncode(Long.toString(to.lastUsed)));
		if(date != null)
			sb.append("&date=").append(StringUtils.urlEncode(date));
		if(time != null)
			sb.append("&time=").append(StringUtils.urlEncode(time));
		if(timeType != null)
			sb.append("&timetype=").append(StringUtils.urlEncode(timeType));
		if(lastUsed != 0)
		{
			// Region flag 0x400 selects the "lt" parameter instead of "tm"
			if((activeRegion.flags & 0x400) != 0)
			{
				sb.append("&lt=");
			}
			else
			{
				sb.append("&tm=");
			}
			sb.append(lastUsed);
		}
		
		// Every query ends with the fixed pairs b=1 and a=9.
		sb.append("&b=").append(1);
		sb.append("&a=").append(9);
		
		return sb.toString();
	}

	/**
	 * Reverses getQuery by reading the first value of each parameter. region and every point
	 * parameter are required: a missing one makes get(0) run on null, and a non-numeric value
	 * throws NumberFormatException. lt, tm, b and a are not read.
	 */
	public static JourneyQuery createFromQueryStrings(
			Map<String, List<String>> qs)
	{
		int region_id = Integer.parseInt(qs.get("region").get(0));
		
		
		String date = null;
		String time = null;
		String timeType = null;
		
		// A missing date, time or timetype throws inside its try block, and the empty catch leaves
		// that field null.
		try
		{
			date = qs.get("date").get(0);
		}
		catch(Exception e)
		{ }
		
		try
		{
			time = qs.get("time").get(0);
		}
		catch(Exception e)
		{ }
		
		try
		{
			timeType = qs.get("timetype").get(0);
		}
		catch(Exception e)
		{ }
		
		
		// The argument order follows the parameter order that getQuery writes.
		LayerPoint from = new	LayerPoint(Long.parseLong(qs.get("from-id").get(0)),
							   Integer.parseInt(qs.get("from-r").get(0)),
							   Integer.parseInt(qs.get("from-c1").get(0)),
							   Integer.parseInt(qs.get("from-c2").get(0)),
							   Integer.parseInt(qs.get("from-distance").get(0)),
							   Integer.parseInt(qs.get("from-coordtype").get(0)),
							   qs.get("from-lpid").get(0),
							   qs.get("from-name").get(0),
							   qs.get("from-type").get(0),
							   Long.parseLong(qs.get("from-lastused").get(0)));
						   
		LayerPoint to = new LayerPoint(Long.parseLong(qs.get("to-id").get(0)),
				   					   Integer.parseInt(qs.get("to-r").get(0)),
				   					   Integer.parseInt(qs.get("to-c1").get(0)),
				   					   Integer.parseInt(qs.get("to-c2").get(0)),
				   					   Integer.parseInt(qs.get("to-distance").get(0)),
				   					   Integer.parseInt(qs.get("to-coordtype").get(0)),
				   					   qs.get("to-lpid").get(0),
				   					   qs.get("to-name").get(0),
				   					   qs.get("to-type").get(0),
				   					   Long.parseLong(qs.get("to-lastused").get(0)));
		
		
		JourneyQuery q = new JourneyQuery();
		q.regionId = region_id;
		q.date = date;
		q.time = time;
		q.timeType = timeType;
		q.from = from;
		q.to = to;
		
		return q;
	}
}
