/*
 * Polls the vehicle endpoint for the session it was built with, on its own thread, waking when
 * wake is called or after 30 seconds. VehicleOverlayReader3 creates it and pushes parameter,
 * selected-vehicle and node-mode changes into it. Each setter wakes the loop only when something
 * actually differs. The stayAwake flag makes a wake that arrives while a request is in progress
 * lead to another request instead of being lost. Each request passes the reply's server time to
 * XUtils.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.util.Log;

import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleOverlayUpdater3 implements Runnable {

    public static final long IDLE_PACKET_TIMEOUT = 30000;
    public static final int KEY_TIME = 1;
    /**
     * Static, so every instance waits on and notifies the same object.
     */
    private static final Object updaterLock = new Object();

    private final Logger logger = new Logger("VehicleOverlayUpdater");

    private Thread updaterThread;
    private String session;
    private String params;
    private boolean redirect;
    private int [] selectedVehicleIDs;
    /**
     * Set under the lock by wake and cleared under the lock by the loop; when true, the next pass
     * skips waiting.
     */
    private boolean stayAwake = false;
    private int nodeRequestMode;

    VehicleOverlayUpdater3(String session, String parameters, int nodeRequestMode) {
        logger.log("STARTING SESSION: " + session);
        this.session = session;
        this.params = parameters;
        this.nodeRequestMode = nodeRequestMode;
    }

    void setParams(String parameters, boolean redirect) {
        // Example: the same parameters with redirect false do nothing; changed parameters, or any
        // call with redirect true, store both and wake the loop.
        if (!XUtils.equals(this.params, parameters) || redirect) {
            this.redirect = redirect;
            this.params = parameters;
            wake();
        }
    }

    /**
     * Keeps the current node mode and changes only the IDs.
     */
    void setSelectVehicles(int [] selectedIDs){
        setExtraParameters(selectedIDs, nodeRequestMode);
    }

    /**
     * Keeps the current IDs and changes only the mode.
     */
    void setNodeRequestMode(int mode){
        setExtraParameters(selectedVehicleIDs,mode);
    }
    void setExtraParameters(int [] selectedIDs, int mode){
        // Wakes only when the mode or the IDs, compared with XUtils.equals, have changed.
        if (this.nodeRequestMode != mode || !XUtils.equals(this.selectedVehicleIDs, selectedIDs)){
            this.selectedVehicleIDs = selectedIDs;
            this.nodeRequestMode = mode;
            wake();
        }
    }

    /**
     * Setting stayAwake under the lock covers the case where the loop is not yet waiting, because
     * the loop then skips its wait.
     */
    private void wake() {
        synchronized (updaterLock) {
            stayAwake = true;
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
                        // Waits only if no wake came in since the last request.
                        if (!stayAwake) {
                            Log.d("OverlayUpdater", "GOING INTO IDLE");
                            updaterLock.wait(IDLE_PACKET_TIMEOUT);
                            Log.d("OverlayUpdater", "Im awake");
                        }
                        stayAwake = false;
                    }

                    // Checked after waking so that stop ends the loop without sending another
                    // request.
                    if (currentThread != updaterThread) {
                        break;
                    }

                    logger.debug("Updating.................................................. wake");
                    StringBuilder sb = new StringBuilder();
                    sb.append(VehicleOverlayReader3.BASEURI).append("s=").append(StringUtils.urlEncode(session)).append("&").append(params);
                    if (redirect) {
                        sb.append("&cmd=svr");
                        redirect = false;
                    }

                    boolean appendedSelectedIds = false;
                    // A null or empty array adds nothing; otherwise the IDs are joined with
                    // commas, as in sv=4,7.
                    if (selectedVehicleIDs != null && selectedVehicleIDs.length > 0){
                        sb.append("&sv=").append(StringUtils.join(selectedVehicleIDs, ','));
                        appendedSelectedIds = true;
                    }

                    // Mode 3 always adds nr=ALL; mode 1 adds nr=1 only when sv was appended; any
                    // other mode adds nothing.
                    appendNodesMode(sb, nodeRequestMode, appendedSelectedIds);

                    long start = System.currentTimeMillis();
                    logger.log(sb.toString());
                    ProtocolBufferInput in = new ProtocolBufferInput(XConnector.load(sb.toString()));
                    long serverTime = in.getFixedInt64(KEY_TIME);
                    XUtils.setServerTime(serverTime, start);
                } catch (Exception e) {
                    logger.log(e);
                }
            }
        } finally {
            logger.debug("Exiting: " + session);
        }
    }

    private void appendNodesMode(StringBuilder sb, int mode, boolean appendedSelectedIds){
        switch (mode){
            case 3: sb.append("&nr=ALL"); break;
            case 1: if (appendedSelectedIds) sb.append("&nr=1"); break;
        }
    }
}
