/*
 * Models a stop area in journey data, built either from a short byte stream or from a protocol
 * buffer message whose field numbers are the KEY_ constants. Equality and hashing use only name,
 * stoppoint and id, and getLocation turns the coordinate into a map point.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.journey.Coordinate;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class JourneyStopArea  implements Serializable {
	private static final long serialVersionUID = -8785860192961416388L;

	
	/**
	 * Field numbers of the protocol buffer message read by the ProtocolBufferInput constructor.
	 */
	private static final int KEY_ID = 1;
	private static final int KEY_POINT = 2;
	private static final int KEY_REGION_ID = 3;
	private static final int KEY_TYPE = 4;
	private static final int KEY_PRIO = 5;
	private static final int KEY_ZONE_ID = 6;
	private static final int KEY_NAME = 7;
	private static final int KEY_COORDINATE = 8;
	private static final int KEY_POINT_NAME = 9;

	public static final byte TYPE_SID = 0;
	public static final byte TYPE_SAID = 1;
	public static final byte TYPE_AID = 2;
	public static final byte TYPE_POI = 3;
	
	
	public String id;
	public String stoppoint;
	public String point_name;
	public int region_id;
	public int type;
	public int prio;
	public int zone_id;
	public String name;
	public Coordinate coordinate;
	
	public GeoPoint getLocation()
	{
		// Without a coordinate it returns (0, 0) instead of null.
		return coordinate != null ? new GeoPoint(coordinate.latitude, coordinate.longitude) : new GeoPoint( 0.0, 0.0);
	}
	
	@Override
	public boolean equals(Object anotherObject) {
		if (anotherObject == this)
		{
			return true;
		}
		
		// Region, type, prio, zone and coordinate are left out of the comparison.
		if (anotherObject instanceof JourneyStopArea)
		{
			JourneyStopArea other = (JourneyStopArea) anotherObject;

			if(!XUtils.equals(this.name, other.name))
				return false;

			if(!XUtils.equals(this.stoppoint, other.stoppoint))
				return false;
			
			if(!XUtils.equals(this.id, other.id))
				return false;
		
			return true;
		}
		return false;
	}

	/**
	 * Built from the same fields as equals, so equal stop areas hash alike.
	 */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{name, stoppoint, id});
	}
	
	public JourneyStopArea()
	{
	
	}
	
	/**
	 * Reads up to three strings, the third only if bytes remain; id, point_name and coordinate
	 * stay null and the numeric fields stay 0.
	 */
	public JourneyStopArea(ByteArrayInput in)
	{
		// The first stored string is skipped
		in.readString();
		this.name = in.readString();
		if(in.remaining() > 0)
		{
			this.stoppoint = in.readString();
		}
	}
	
	
	public JourneyStopArea(ProtocolBufferInput pb){
		// Absent string fields become null and absent numeric fields become -1, apart from type.
		this.id = pb.getString(KEY_ID, null);
		this.stoppoint = pb.getString(KEY_POINT, null);
		this.region_id = pb.getInt32(KEY_REGION_ID, -1);
		// An absent type defaults to TYPE_SAID.
		this.type = pb.getInt32(KEY_TYPE, TYPE_SAID);
		this.prio = pb.getInt32(KEY_PRIO, -1);
		this.zone_id = pb.getInt32(KEY_ZONE_ID, -1);
		this.name = pb.getString(KEY_NAME, null);
		this.point_name = pb.getString(KEY_POINT_NAME, null);
		
		// The coordinate is a nested message and is parsed only when present, otherwise coordinate
		// stays null.
		ProtocolBufferInput co = pb.getProtocolBufferInput(KEY_COORDINATE);
		if(co != null)
		{
			this.coordinate = new Coordinate(co);
		}
	}
}
