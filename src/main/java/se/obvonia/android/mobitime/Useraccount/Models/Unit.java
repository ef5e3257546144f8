/*
 * Keeps one Unit per process, holding the device id bytes read once from the application.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * This device as the server knows it: its id (a hash of the device's Android id).
 */
public class Unit {

    private static Unit instance;

    /**
     * Read once when the instance is made and never replaced.
     */
    public final byte[] deviceid;

    private Unit(byte[] deviceid) {
        this.deviceid = deviceid;
    }

    /**
     * Synchronized so that two threads calling this together for the first time still create only
     * one instance.
     */
    public static synchronized Unit getInstance() {
        if (instance == null) {
            instance = new Unit(MobiTimeApplication.instance.getDeviceId_2());
        }
        return instance;
    }
}
