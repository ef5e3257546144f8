/*
 * Polls the vehicle endpoint on its own thread, waking when wake is called or after 30 seconds.
 * The session and parameters are held here rather than asked from the callback, and the callback
 * only supplies the selected vehicle. Each request passes the reply's server time to XUtils. A
 * redirect flag set through setParams adds cmd=svr to exactly one request. runOnce sends a single
 * request through Async with an explicit vehicle ID, outside the loop.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.util.Log;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleOverlayUpdater2 implements Runnable {
    public static final long IDLE_PACKET_TIMEOUT = 30000;
    public static final long LOCATION_UPDATE_CHECK = 5000;

    public static final int KEY_TIME = 1;

    /**
     * Static, so all instances of this class share one wait and notify object.
     */
    private static final Object updaterLock = new Object();

    private final Logger logger = new Logger("VehicleOverlayUpdater");
    private WeakReference<IOnActionUpdate> callbackRef;

    private Thread updaterThread;
    private String session;
    private String params;
    /**
     * Set by setParams and cleared by whichever request appends cmd=svr first, either the loop or
     * runOnce.
     */
    private boolean redirect;

    /**
     * Only the selected vehicle comes from the callback; session and parameters live in this
     * object.
     */
    public interface IOnActionUpdate {
        int getSelectedVehicleID();
    }

    public VehicleOverlayUpdater2(String session, String parameters, IOnActionUpdate callback) {
        callbackRef = new WeakReference<IOnActionUpdate>(callback);
        logger.log("STARTING SESSION: " + session);
        this.session = session;
        this.params = parameters;
    }

    /**
     * Replaces both session and parameters and wakes the loop for an immediate request.
     */
    public void setParams(String session, String parameters) {
        this.session = session;
        this.params = parameters;
        wake();
    }

    public String getParams(){
        return this.params;
    }

    /**
     * Keeps the session and sets redirect; the flag is consumed by the next request sent.
     */
    public void setParams(String parameters, boolean redirect) {
        this.params = parameters;
        this.redirect = redirect;
        wake();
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
                        Log.d("OverlayUpdater", "GOING INTO IDLE");
                        updaterLock.wait(IDLE_PACKET_TIMEOUT);
                        Log.d("OverlayUpdater", "Im awake");
                    }

                    // Nothing is requested while the listener has been collected, but the loop
                    // keeps waiting until stopped.
                    IOnActionUpdate callback = callbackRef.get();
                    if (callback != null) {
                        logger.debug("Updating.................................................. wake");
                        StringBuilder sb = new StringBuilder();
                        sb.append(VehicleOverlayReader3.BASEURI).append("s=").append(StringUtils.urlEncode(session)).append("&").append(params);
                        if (redirect){
                            sb.append("&cmd=svr");
                            redirect = false;
                        }
                        // A selection of -1 is sent as "&sv=0"; 42 becomes "&sv=42". The sv
                        // parameter is always present.
                        int id = callback.getSelectedVehicleID();
                        logger.log("wake selectedIndex is:" + Integer.toString(id));
                        if (id != -1) {
                            sb.append("&sv=").append(id);
                        }else{
                            sb.append("&sv=").append(0);
                        }

                        // Taken before the request so setServerTime can relate server time to the
                        // local send time.
                        long start = System.currentTimeMillis();
                        logger.log(sb.toString());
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

    /**
     * Sends one request right away with the given ID rather than the callback's, using the same
     * session, parameters and redirect flag as the loop.
     */
    public void runOnce(final int selectedVehicleId){
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callbackRef.get() != null) {
                        logger.debug("Updating.................................................. wake");
                        StringBuilder sb = new StringBuilder();
                        sb.append(VehicleOverlayReader3.BASEURI).append("s=").append(StringUtils.urlEncode(session)).append("&").append(params);
                        if (redirect){
                            sb.append("&cmd=svr");
                            redirect = false;
                        }
                        if (selectedVehicleId != -1) {
                            sb.append("&sv=").append(selectedVehicleId);
                        }else{
                            sb.append("&sv=").append(0);
                        }

                        long start = System.currentTimeMillis();
                        logger.log(sb.toString());
                        ProtocolBufferInput in = new ProtocolBufferInput(XConnector.load(sb.toString()));
                        long serverTime = in.getFixedInt64(KEY_TIME);
                        XUtils.setServerTime(serverTime, start);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
