/*
 * Holds the part of a ticket barcode that changes each time it is made, and writes it in a fixed
 * order. PatternTicket.createMatrixBarcode writes it after the ticket's own data, so the order of
 * the writes here is the layout of the barcode's tail.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Models;

import se.obvonia.util.ByteArrayOutput;

/**
 * The part of a ticket's barcode that changes while it is shown: the device, the time it was made,
 * and where the device was (longitude and latitude times 10^7, Integer.MIN_VALUE when unknown).
 */
public class PatternTicketBarcodeV2Dynamic {

    public static final int VERSION = 2;

    public byte[] deviceId;
    public long time;
    public int longitudeE7 = Integer.MIN_VALUE;
    public int latitudeE7 = Integer.MIN_VALUE;

    public void setLocation(double longitude, double latitude) {
        // Degrees are scaled by 10^7 and rounded, so 18.0686 becomes 180686000. Valid coordinates,
        // at most ±180 degrees, fit in an int.
        longitudeE7 = (int) Math.round(longitude * 1e7);
        latitudeE7 = (int) Math.round(latitude * 1e7);
    }

    /** Writes the version, the device id (p-counted), the time, then longitude and latitude. */
    public void write(ByteArrayOutput out) {
        out.writeUPacked(VERSION);
        // A null device id is written as an empty p-counted array, so the fields after it keep
        // their place.
        out.writePCountedByteArray(deviceId != null ? deviceId : new byte[0]);
        out.writeS64(time);
        out.writeS32(longitudeE7);
        out.writeS32(latitudeE7);
    }
}
