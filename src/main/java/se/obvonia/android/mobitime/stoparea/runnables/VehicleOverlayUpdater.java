/*
 * Polls the vehicle endpoint on its own thread, waking when wake is called or after 30 seconds.
 * Each pass builds a request from the session, parameters and selected vehicle that the weakly
 * held callback supplies, then passes the reply's server time to XUtils. start creates the thread,
 * and stop clears it and wakes the loop so it ends. locationChanged and getCoordinateRadiusParam
 * are protected helpers that compare a new position with the stored lastLocation and lastRadius
 * and format it as query parameters.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.location.Location;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnActionUpdate;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleOverlayUpdater implements Runnable {
    /**
     * Longest wait in milliseconds between polls when nothing calls wake.
     */
    public static final long IDLE_PACKET_TIMEOUT = 30000;
    public static final long LOCATION_UPDATE_CHECK = 5000;

    public static final int KEY_TIME = 1;

    /**
     * Static, so every instance of this class waits on and notifies the same object.
     */
    private static final Object updaterLock = new Object();

    private final Logger logger = new Logger("VehicleOverlayUpdater");
    private WeakReference<IOnActionUpdate> callbackRef;
    private Location lastLocation;
    private float lastRadius;
    private Thread updaterThread;

    /**
     * True when there is no stored location, when the radius moved by more than 50, or when the
     * position moved more than 100 metres. Example: radius 600 against a stored 500 gives true;
     * same radius and an 80 m move gives false.
     */
    protected boolean locationChanged(Location nLoc, float radius) {
        // inga koordinater, skicka inga koordinater
        if (nLoc == null) {
            return false;
        } else if (lastLocation == null) {
            return true;
        } else if (Math.abs(radius - lastRadius) > 50) {
            return true;
        } else {
            float diff = nLoc.distanceTo(lastLocation);
            if (diff > 100) {
                return true;
            }
        }

        return false;
    }

    /**
     * Produces "r=<resolution>&c=<lat>,<lon>&ra=<radius>" with the radius rounded, so a radius of
     * 499.6 becomes ra=500; the comma between the coordinates is left unencoded.
     */
    protected String getCoordinateRadiusParam(Location nLoc, float radius, int resolution) {
        // inga koordinater, skicka inga koordinater
        if (nLoc == null) {
            return "";
        }
        return "r=" + resolution
                + "&c=" + StringUtils.urlEncode(String.valueOf(nLoc.getLatitude()))
                + "," + StringUtils.urlEncode(String.valueOf(nLoc.getLongitude()))
                + "&ra=" + Math.round(radius);
    }

    public VehicleOverlayUpdater(IOnActionUpdate callback) {
        callbackRef = new WeakReference<IOnActionUpdate>(callback);
    }

    public void wake() {
        synchronized (updaterLock) {
            updaterLock.notify();
        }
    }

    public void start() {
        if (updaterThread == null) {
            updaterThread = new Thread(this);
            updaterThread.start();
        }
    }

    /**
     * Clearing the field before waking means the loop, once its wait returns, sees it is no longer
     * the updater thread and exits.
     */
    public void stop() {
        updaterThread = null;
        wake();
    }

    @Override
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();
            while (currentThread == updaterThread) {
                try {
                    synchronized (updaterLock) {
                        LogUtils.d("OverlayUpdater", "GOING INTO IDLE");
                        updaterLock.wait(IDLE_PACKET_TIMEOUT);
                        LogUtils.d("OverlayUpdater", "Im awake");
                    }

                    // Checked after waking, so a wake caused by stop ends the loop instead of
                    // sending one more request.
                    if (currentThread != updaterThread) {
                        break;
                    }

                    IOnActionUpdate callback = callbackRef.get();
                    if (callback != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(VehicleOverlayReader3.BASEURI).append("s=").append(StringUtils.urlEncode(callback.getSession()));
                        sb.append("&").append(callback.getParamseters());

                        int id = callback.getSelectedVehicleID();
                        // -1 means no selection, and then sv is left out.
                        if (id != -1) {
                            sb.append("&sv=").append(id);
                        }

                        // The local time is taken before the request so setServerTime can relate
                        // the server's clock to when the request was sent.
                        long start = System.currentTimeMillis();
                        ProtocolBufferInput in = new ProtocolBufferInput(XConnector.load(sb.toString()));
                        long serverTime = in.getFixedInt64(KEY_TIME);
                        XUtils.setServerTime(serverTime, start);
                    }
                } catch (Exception e) {
                    logger.log(e);
                }
            }
        } finally {
            logger.debug("Exiting");
        }
    }

}
