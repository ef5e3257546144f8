/*
 * Describes a time zone by id, display name, offsets in seconds and daylight-saving flag, and
 * converts it to and from protocol-buffer fields keyed 1 to 5. Static helpers resolve a region's
 * zone through its timeZoneIndex, loading stored zone data from the TIME_ZONES store and keeping
 * each result in a static map. Date and time strings are shifted between the device zone and a
 * region's zone by adding the difference of the two zones' offsets. A flag saying whether the user
 * has been told about time zones is kept in the same store.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class RegionTimeZone implements Serializable
{
	public String id;
	public String name;
	/**
	 * rawOffset and offset are in seconds, because the constructors divide Java's millisecond
	 * offsets by 1000.
	 */
	public int rawOffset;
	public int offset;
	public boolean useDaylightTime;
    private static HashMap<Integer, Region> regionHashMap = null;
	private static HashMap<Integer,RegionTimeZone> regionTimeZoneHashMap = null;
	
	static public final int KEY_ID = 1;
	static public final int KEY_NAME = 2;
	static public final int KEY_RAW_OFFSET = 3;
	static public final int KEY_OFFSET = 4;
	static public final int KEY_USE_DAYLIGHT_TIME = 5;
	
	/**
	 * Snapshots the device's default zone; offset is the offset at the moment of construction, so
	 * it includes daylight saving if active then.
	 */
	public RegionTimeZone()
	{
		long now = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		this.id = timeZone.getID();
		this.name = timeZone.getDisplayName();
		this.rawOffset = timeZone.getRawOffset()/1000;
		this.offset = timeZone.getOffset(now)/1000;
		this.useDaylightTime = timeZone.useDaylightTime();
	}
	
	public RegionTimeZone(ProtocolBufferInput protocolBufferInput)
	{
		this.id = protocolBufferInput.getString(KEY_ID);
		this.name = protocolBufferInput.getString(KEY_NAME);
		this.rawOffset = protocolBufferInput.getSInt32(KEY_RAW_OFFSET);
		this.offset = protocolBufferInput.getSInt32(KEY_OFFSET);
		this.useDaylightTime = protocolBufferInput.getBoolean(KEY_USE_DAYLIGHT_TIME, false);
	}
	
	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput protocolBufferOutput = new ProtocolBufferOutput();
		
		protocolBufferOutput.writeIfNotNull(KEY_ID, this.id);
		protocolBufferOutput.writeIfNotNull(KEY_NAME, this.name);
		protocolBufferOutput.writeS32(KEY_RAW_OFFSET, this.rawOffset);
		protocolBufferOutput.writeS32(KEY_OFFSET, this.offset);
		protocolBufferOutput.write(KEY_USE_DAYLIGHT_TIME, this.useDaylightTime);
		return protocolBufferOutput;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("id="); sb.append(this.id); sb.append(" ");
		sb.append("name="); sb.append(this.name); sb.append(" ");
		sb.append("rawOffset="); sb.append(this.rawOffset); sb.append(" ");
		sb.append("offset="); sb.append(this.offset); sb.append(" ");
		sb.append("useDaylightTime="); sb.append(this.useDaylightTime); sb.append(" ");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * True when the ids match or when this zone's stored offset equals the device's current
	 * offset, so two different zones both at +3600 seconds count as equal.
	 */
	public boolean isEqualToPhoneTimezone() {
		TimeZone phoneTimeZone = TimeZone.getDefault();
		LogUtils.d("TimeZone   "+phoneTimeZone.getDisplayName(false, TimeZone.SHORT) +" Timezon id :: " +phoneTimeZone.getID()); 	
		RegionTimeZone timeZone = new RegionTimeZone();
		LogUtils.d(this.id + "==" + timeZone.id + "||" +timeZone.offset + "==" + this.offset);
		if(timeZone.id.equals(this.id) || ((timeZone.offset)==this.offset))
			return true;
		return false;
	}
	
	/**
	 * Only the region lookup runs here; a null region makes getTimeZoneForRegion fall back to the
	 * device zone.
	 */
	static public TimeZone getTimeZoneForRegionId(int regionId) {
		if (regionHashMap == null)
			regionHashMap = new HashMap<Integer, Region>();
		Region region = regionHashMap.get(regionId);
		if (region == null)
			region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), regionId);
		return getTimeZoneForRegion(region);
	}
	
	/**
	 * 	Should be used when we have already fetched the region from db
	 * 
	 */
	static public TimeZone getTimeZoneForRegion(Region region) {
		TimeZone timeZone = TimeZone.getDefault();
		if (region != null)
			timeZone = TimeZone.getTimeZone(RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex).id);
		return timeZone;
	}
	
	/**
	 * Loads the entry stored under "time_zone" plus the index, e.g. index 3 reads "time_zone3".
	 * When nothing is stored, the device zone is used. Either result is cached in the static map,
	 * so later lookups of that index return the same object.
	 */
	static public RegionTimeZone getTimeZoneForIndex(int index) {

		if(regionTimeZoneHashMap == null){
			regionTimeZoneHashMap = new HashMap<Integer, RegionTimeZone>();
		}
		
		RegionTimeZone regionTimeZone = regionTimeZoneHashMap.get(index);
		
		if(regionTimeZone == null){

			ProtocolBufferInput timeZoneBuffer = new PbDB(MobiTimeApplication.instance, PbDB.NAME.TIME_ZONES).getProtocolBufferInput("time_zone"+Integer.toString(index));
			if (timeZoneBuffer!= null) {
				regionTimeZone = new RegionTimeZone(timeZoneBuffer);
			}
			else{
				regionTimeZone = new RegionTimeZone();
			}
			
			regionTimeZoneHashMap.put(index, regionTimeZone);
		}
		
		return regionTimeZone;
	}
	
	/**
	 * Reads the query's date and time as device-local wall time, shifts it to the region's wall
	 * time, and returns "&date=...&time=..." with URL-encoded values. Returns null on any null
	 * input or a parse failure.
	 */
	static public String getDateTime(JourneyQuery query, Region region) {
		
		if (query == null || query.time == null || query.date == null || region == null)
			return null;
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		try {
			Date date = simpleDateFormat.parse(query.date+" "+query.time);
			StringBuilder stringBuilder = new StringBuilder();
			long time = date.getTime();
			time = convertDateTimeZone(time,TimeZone.getDefault().getID(),RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex).id);
			date.setTime(time);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// These formatters use the device zone, which prints the shifted instant as the
			// region's wall-clock time.
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			stringBuilder.append("&date=").append(StringUtils.urlEncode(dateFormat.format(date)));
			stringBuilder.append("&time=").append(StringUtils.urlEncode(timeFormat.format(date)));
			return stringBuilder.toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Does the reverse of getDateTime: reads region wall time and returns device wall time in the
	 * same pattern. On a parse error, or a NullPointerException from a null region, the input
	 * string comes back unchanged.
	 */
	static public String translateTimeStringToLocalTime(String stringPattern,String stringToTranslate, Region region){
		String timeString = stringToTranslate;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(stringPattern);
		TimeZone timeZone = TimeZone.getDefault();
		simpleDateFormat.setTimeZone(timeZone);
		try {
			Date date = simpleDateFormat.parse(stringToTranslate);
			long time = date.getTime();
			time = RegionTimeZone.convertDateTimeZone(time, RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex).id, timeZone.getID());
			date.setTime(time);
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(stringPattern);
			timeString = simpleDateFormat2.format(date);
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
		return timeString;
	}
	
	/**
	 * Shifts the instant by the target offset minus the source offset, both taken at the input
	 * time. For example, with the source at +3600000 ms and the target at +10800000 ms, 12:00
	 * becomes 14:00 when formatted in the source zone.
	 */
	private static long convertDateTimeZone(long time, String timeZoneFrom, String timeZoneTo) {
		
		
		Calendar calendarTo =  Calendar.getInstance(TimeZone.getTimeZone(timeZoneTo));
		Calendar calendarFrom =  Calendar.getInstance(TimeZone.getTimeZone(timeZoneFrom));
		
		calendarFrom.setTimeInMillis(time); 
		
		calendarTo.setTimeInMillis(calendarFrom.getTimeInMillis());
		 
		long offsetTo = TimeZone.getTimeZone(timeZoneTo).getOffset(calendarFrom.getTimeInMillis());
		long offsetFrom = TimeZone.getTimeZone(timeZoneFrom).getOffset(calendarFrom.getTimeInMillis());
		
		calendarTo.setTimeInMillis(calendarTo.getTimeInMillis()+offsetTo-offsetFrom);
		
		return calendarTo.getTimeInMillis();
	}
	
	
	public static boolean  isUserNotified(Context context)
	{
		return new PbDB(context, PbDB.NAME.TIME_ZONES).getBoolean("time_zone_user_is_notified", false);
	}

	/**
	 * The write and commit run inside the Runnable given to Async.startWithRunnable rather than
	 * directly in this call.
	 */
	public static void setUserIsNotified(final Context context,final boolean b)
	{
		Async.startWithRunnable(new Runnable() {
			
			@Override
			public void run() {
				PbDB pbDb = new PbDB(context, PbDB.NAME.TIME_ZONES);
				pbDb.putBoolean("time_zone_user_is_notified", b);
				pbDb.commit();
			}
		});
	}
}
