/*
 * Holds one drawable route line as a LatLng array, plus optional corner bounds and nested child
 * paths. It is decoded either from a length-prefixed key/value byte stream or from a protocol
 * buffer message, and both forms recurse into children through the same constructor. The protocol
 * buffer form carries delta-encoded longitude/latitude pairs in micro degrees that are summed into
 * absolute points. The byte stream and Java serialization carry absolute latitude/longitude pairs.
 * Because gps is transient, writeObject and readObject move the points through an int array, and
 * the two GeoPoint arrays are lazily built caches of gps.
 */
package se.obvonia.android.mobitime.journey.Models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.oscim.core.GeoPoint;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
* A map path of a journey with optional child paths.
* Coordinates are stored in micro degrees.
*/
public class JourneyMapPath implements Serializable {

	public static final int VERSION = 1;

	public static final byte KEY_BOUNDS							= 0;
	public static final byte KEY_COORDINATES					= 1;

	public static final byte KEY_CHILD							= 5;
	public static final byte KEY_PB_BOUNDS						= 6;
	

	public JourneyMapPath[] childs;

	/*
	* The bounds are two corners, each given as
	*   Latitude
	*   Longitude
	*/
	public int[] bounds;
	public transient LatLng[] gps;

	private int[] coords;

	private transient GeoPoint[] gpsVtm;
	/*
	 * not serialized
	 */
	public transient GeoPoint[] gpsConverted;

	private static final long serialVersionUID = -3888252358132985077L;

	public JourneyMapPath(LatLng[] gps) {
		this.gps = gps;
	}

	/**
	 * Reads one counted block of key/value records. Each value is itself a counted block, so keys
	 * other than bounds and coordinates are consumed and dropped. If bytes remain, a second
	 * counted block holds the children, each in its own counted block parsed by this same
	 * constructor.
	 */
	public JourneyMapPath(ByteArrayInput in) {
		ByteArrayInput content = in.readPCountedByteArrayInput();
		while(content.remaining() > 0) {

			int key = content.readUPacked();
			ByteArrayInput value = content.readPCountedByteArrayInput();

			if(key == KEY_BOUNDS) {
				bounds = readIntegerArray(value);
			}
			else if(key == KEY_COORDINATES) {
				gps = getLatLngArray(readIntegerArray(value));
			}
		}

		if( in.remaining() > 0 ) {
			ByteArrayInput inChild = in.readPCountedByteArrayInput();
			if( inChild != null ) {
				Vector children = new Vector();

				while( inChild.remaining() > 0 ) {
					children.addElement( new JourneyMapPath(
							inChild.readPCountedByteArrayInput() ) );
				}

				childs = new JourneyMapPath[children.size()];
				children.copyInto(childs);
			}
		}

	}

	private void swap(int[] pCoord, int idx1, int idx2) {
		int tmp = pCoord[idx1];
		pCoord[idx1] = pCoord[idx2];
		pCoord[idx2] = tmp;
	}

	/**
	 * Coordinates arrive as longitude/latitude deltas. With {18000000, 59000000, 100, -50}, the
	 * running sums give the points (59.0, 18.0) and (58.99995, 18.0001). An odd trailing value is
	 * ignored because the loop runs over length / 2 pairs.
	 */
	public JourneyMapPath(ProtocolBufferInput in) {
		coords = in.getSInt32Array(KEY_COORDINATES);
		if (coords != null) {
			gps = new LatLng[coords.length >> 1];
			int ix = 0;
			int x = 0;
			int y = 0;
			int pEnd = coords.length / 2;
			while( ix < pEnd ) {
				x += coords[2*ix];
				y += coords[2*ix + 1];
				gps[ix] = new LatLng((double) y / 1000000, (double) x / 1000000);
				ix++;
			}
		}


		// The loop stops when i reaches childs.length and the array access throws; only then is
		// the filled copy stored in the field. Inside this block the local childs shadows the
		// field.
		ProtocolBufferInput childs[] = in.getProtocolBufferInputArray(KEY_CHILD);
		if (childs != null) {
			JourneyMapPath cpy[] = new JourneyMapPath[childs.length];
			int i = 0;
			try {
				while (true) {
					cpy[i] = new JourneyMapPath(childs[i]);
					i++;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				this.childs = cpy;
			}
		}

		// Bounds are delta-encoded like the coordinates, so the second corner is the first corner
		// plus its offsets. The swaps then put each corner in the latitude, longitude order that
		// getBounds reads.
		int bnds[] =  in.getSInt32Array(KEY_PB_BOUNDS);
		if (bnds != null) {
			this.bounds = getAbsoluteCoordinates(bnds);
			// protobuf order is longitude, latitude
			swap(this.bounds, 0, 1);
			swap(this.bounds, 2, 3);
		}
	}

	/**
	 * Needs bounds with at least four entries. The builder includes both corners, so it does not
	 * matter which corner comes first. Values are micro degrees, so 59329300 becomes 59.3293.
	 */
	public LatLngBounds getBounds() {
		LatLng c1 = new LatLng( ( (double)bounds[0] )/1000000d, ( (double)bounds[1] )/1000000d );
		LatLng c2 = new LatLng( ( (double)bounds[2] )/1000000d, ( (double)bounds[3] )/1000000d );
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		b.include(c1);
		b.include(c2);
		return b.build();
	}

	/**
	 * Builds the GeoPoint copy on the first call and returns the same cached array afterwards; the
	 * cache is not refreshed if gps is later replaced. getVTMCoordinates keeps a separate cache
	 * with the same contents.
	 */
	public GeoPoint[] getCoordinates() {
		if(gps == null) return null;

		if(gpsConverted == null) {
			int ix = 0;
			gpsConverted = new GeoPoint[gps.length];
			for(LatLng g : gps) {
				gpsConverted[ix++] = new GeoPoint(g.latitude, g.longitude);
			}
		}
		return gpsConverted;
	}

	public GeoPoint[] getVTMCoordinates() {
		if(gps == null) return null;

		if(gpsVtm == null) {
			int ix = 0;
			gpsVtm = new GeoPoint[gps.length];
			for(LatLng g : gps) {
				gpsVtm[ix++] = new GeoPoint(g.latitude, g.longitude);
			}
		}
		return gpsVtm;
	}

	/**
	 * Turns pairs of deltas into absolute pairs by keeping a running sum for each slot, so {10,
	 * 20, 3, -4} becomes {10, 20, 13, 16}. The loop ends when an index runs past the array.
	 */
	public static int[] getAbsoluteCoordinates(int[] c) {
		int[] result = new int[c.length];
		int i = 0;
		int a = 0;
		int b = 0;
		try {
			do {
				a = result[i] = (c[   i] + a);
				b = result[i+1] = (c[ i+1] + b);
				i += 2;
			}
			while (true);
		} catch (ArrayIndexOutOfBoundsException ignored) {}
		return result;
	}

	/**
	 * Sizes the result as one int per four remaining bytes and fills it with signed 32-bit reads.
	 * An IndexOutOfBoundsException ends the loop, whether the read or the array store raises it.
	 */
	protected static int[] readIntegerArray(ByteArrayInput in) {
		int[] values = new int[in.remaining()>>2];
		int i = 0;
		try {
			while(true) {
				int value = in.readS32();
				values[i++] = value;
			}
		} catch (IndexOutOfBoundsException ex) {}
		return values;
	}

	// Serializable
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		int[] values = null;

		if(gps != null) {
			int val = 0;
			values = new int[gps.length*2];
			try {
				while(true) {
					LatLng cur = gps[val>>1];
					values[val] = (int)(cur.latitude*1000000.0);
					values[val+1] = (int)(cur.longitude*1000000.0);
					val += 2;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {}
		}
		out.writeObject(values);

		return;
	}

	// Serializable
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int[] vals = (int[]) in.readObject();
		if(vals != null) {
			gps = getLatLngArray(vals);
		}
		return;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o == this)
			return true;
		if (!(o instanceof JourneyMapPath))
			return false;
		JourneyMapPath jmp = (JourneyMapPath) o;
		// Paths without children, or with different numbers of them, compare their own points.
		if (childs == null || jmp.childs == null || childs.length != jmp.childs.length)
			return childs == jmp.childs && java.util.Arrays.equals(gps, jmp.gps);
		// Paths with children are equal when each paired child has equal first points or equal
		// lengths.
		for (int i = 0; i < this.childs.length; i++) {
			JourneyMapPath p = this.childs[i];
			JourneyMapPath op = jmp.childs[i];
			// Calling getVTMCoordinates fills each child's cache as a side effect.
			GeoPoint[] gp1 = p.getVTMCoordinates();
			GeoPoint[] gp2 = op.getVTMCoordinates();
			// A child without coordinates equals only another without them.
			if (gp1 == null || gp2 == null) {
				if (gp1 != gp2)
					return false;
			} else if (gp1.length > 0 && gp2.length > 0) {
				if (!gp1[0].equals(gp2[0]))
					return false;
			} else if (gp1.length != gp2.length)
				return false;
			equal = true;
		}
		return equal;
	}

	/**
	 * Reads absolute pairs, taking the first value as latitude, and divides each by one million.
	 * An odd trailing value is skipped because reading its missing partner throws and ends the
	 * loop.
	 */
	private LatLng[] getLatLngArray(int[] values) {
		LatLng[] result = new LatLng[values.length>>1];
		int a = 0;
		try {
			while(true) {
				double x = ((double)values[a])/1000000.0;
				double y = ((double)values[a+1])/1000000.0;
				result[a>>1] = new LatLng(x, y);
				a += 2;
			}
		} catch (ArrayIndexOutOfBoundsException ignored) {}
		return result;
	}

}
