/*
 * Keeps one streaming HTTP connection to the vehicle endpoint open on a background thread and
 * reads protocol-buffer packets from it. Each packet is dispatched on its operator key: vehicles
 * are added, updated or removed in the shared container, routes and config values are passed on,
 * and repaint requests are forwarded, all as callbacks on the reader thread. A session packet
 * starts a VehicleOverlayUpdater3 built from that session and the current params and node mode,
 * and the public setters forward later changes to it. The thread reconnects, pausing three seconds
 * after a failure, until stop clears readerThread or the weakly held callback is collected.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader3 implements Runnable {
    /**
     * Receives every decoded event. It is called on the reader thread, and it is held only through
     * a WeakReference, so the reader winds down once the listener is no longer strongly referenced
     * elsewhere.
     */
    public interface IOnAction {
        void onNewSession();
        void onVehicleAdded(Vehicle vehicle);
        void onVehicleUpdated(Vehicle vehicle);
        void onVehicleRemoved(Vehicle vehicle);
        void onRepaint();
        void onNewRoute(int journeyID, JourneyMapPath journeyMapPath);
        void onRemoveRoute(int journeyID);
        void onNewMinuteRoundingType(byte minuteRoundingType);
        void onNewSpeedDescriptionList(SpeedTextDescription[] speedTextDescriptionList);
        void onDataDownloaded();
        void onError(Exception e);
        void onSetVehicleRequestDone();
    }

    /**
     * Path prefix shared with the updater classes, which send their requests to the same endpoint
     * with a session parameter added.
     */
    public static final String BASEURI = "/cgi/mtc/vhcls?";

    /**
     * Values of KEY_ID inside an OPERATOR_CONFIG_PARAMETER packet; they decide how KEY_VALUE is
     * read.
     */
    private static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    private static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    private static final int KEY_TIME = 1;
    private static final int KEY_OPERATOR = 2;
    private static final int KEY_ID = 3;
    private static final int KEY_VALUE = 4;

    /**
     * Values read from KEY_OPERATOR. Any other value falls through the switch, as does a packet
     * without the key (read as -1), and such a packet has no effect.
     */
    private static final int OPERATOR_SESSION = 0;
    private static final int OPERATOR_VEHICLE_UPDATE = 1;
    private static final int OPERATOR_VEHICLE_REMOVE = 2;

    private static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    private static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;

    private static final int OPERATOR_REPAINT = 5; //When telling the client to repaint map
    private static final int OPERATOR_CONFIG_PARAMETER = 6;
    private static final int OPERATOR_SET_VEHICLE_REQUEST_DONE = 9; //SVR

    /**
     * Query string appended after BASEURI and handed to each new updater; setParams calls equals
     * on it, so it must not be null.
     */
    private String params;
    private int nodeRequestMode;
    private VehicleOverlayUpdater3 updater;
    private WeakReference<IOnAction> callbackRef;
    /**
     * Volatile so the running thread sees stop's write; a reader thread keeps looping only while
     * this field still points at itself.
     */
    private volatile Thread readerThread;
    /**
     * Owned by the caller and changed here from the reader thread as vehicles arrive and leave.
     */
    private IntegerMap<Vehicle> vehicleContainer;

    public VehicleOverlayReader3(String params, IOnAction callback, IntegerMap<Vehicle> vehicleContainer) {
        // Mode 0 adds no nr parameter to the stream request.
        this(params, 0, callback, vehicleContainer);
    }

    public VehicleOverlayReader3(String params, int nodeRequestMode, IOnAction callback, IntegerMap<Vehicle> vehicleContainer) {
        this.params = params;
        this.nodeRequestMode = nodeRequestMode;
        this.callbackRef = new WeakReference<IOnAction>(callback);
        this.vehicleContainer = vehicleContainer;
    }

    /**
     * Starts at most one thread, and only while the listener is still reachable; calling it again
     * while running does nothing.
     */
    public synchronized void start() {
        if (readerThread == null && callbackRef.get() != null) {
            LogUtils.d("Reader", "START");
            readerThread = new Thread(this);
            readerThread.start();
        }
    }

    /**
     * Does not interrupt the thread or close the connection; the reader notices the cleared field
     * after its current readPacket returns, including on an idle packet.
     */
    public synchronized void stop() {
        stopUpdater();
        readerThread = null;
        LogUtils.d("Reader", "STOP");
    }

    public synchronized void setParams(String params) {
        // redirect is true only when the query string actually changed, and it makes the updater
        // add cmd=svr to its next request.
        boolean redirect = !this.params.equals(params);
        this.params = params;
        if (updater != null) {
            updater.setParams(params, redirect);
        }
    }

    /**
     * Has an effect only while an updater exists, because the IDs are not stored here.
     */
    public synchronized void selectVehicles(int [] ids){
        if (updater != null){
            updater.setSelectVehicles(ids);
        }
    }

    public synchronized void requestNodes(int mode){
        this.nodeRequestMode = mode;
        if (updater != null){
            updater.setNodeRequestMode(mode);
        }
    }

    /**
     * The mode is kept for updaters created later, but the IDs reach only an existing updater.
     */
    public synchronized void setExtraParameters(int [] selectedIDs, int mode){
        this.nodeRequestMode = mode;
        if (updater != null){
            updater.setExtraParameters(selectedIDs, mode);
        }
    }

    /**
     * Runs on the reader thread when a session packet arrives; any earlier updater is stopped
     * first, so each reader drives at most one updater.
     */
    private synchronized void startUpdater(String session) {
        stopUpdater();
        updater = new VehicleOverlayUpdater3(session, params, nodeRequestMode);
        updater.start();
    }

    private synchronized void stopUpdater() {
        if (updater != null) {
            updater.stop();
        }
        updater = null;
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        // Each pass opens a new connection, so a dropped stream is reopened until the reader is
        // stopped or the listener is gone.
        while (thisThread == readerThread && callbackRef.get() != null) {
            try {
                main();
            } catch (Exception e) {
                try {
                    // Three-second pause after a failed connection before the next attempt.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                }
            }
        }
        LogUtils.d("Reader", "Exit");
    }

    private void main() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(BASEURI);
        sb.append(params);
        // Example: params "a=1" with mode 3 gives "/cgi/mtc/vhcls?a=1&nr=ALL&res=1E6&bt=100".
        appendNodesMode(sb, nodeRequestMode);
        sb.append("&res=1E6&bt=100");
        final HttpURLConnection connection = XConnector.loadHttpURLConnection(sb.toString());
        InputStream stream = connection.getInputStream();
        try {
            ProtocolBufferInputStreamReader r = new ProtocolBufferInputStreamReader(stream);
            Thread thisThread = Thread.currentThread();
            while (thisThread == readerThread) {
                // Fetched again for every packet, so a collected listener is noticed between
                // packets rather than only at connect time.
                IOnAction callback = callbackRef.get();
                ProtocolBufferInput in = r.readPacket();

                // A null packet is logged as idle and skipped; because the loop still cycles, it
                // also lets a pending stop take effect while no data flows.
                if (in == null) {
                    LogUtils.d("Reader", "Idle-packet");
                    continue;
                } else if (callback == null) {
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    break;
                }

                boolean repaint = false;
                int operator = in.getInt32(KEY_OPERATOR, -1);
                switch (operator) {
                    case OPERATOR_REPAINT: {
                        repaint = true;
                        break;
                    }
                    case OPERATOR_VEHICLE_UPDATE: {
                        // The first packet for an ID creates the vehicle and stores it before
                        // reading, so it reports onVehicleAdded; later packets for that ID update
                        // the same object and report onVehicleUpdated.
                        int id = in.getInt32(KEY_ID);
                        Vehicle vehicle = vehicleContainer.get(id);
                        boolean isNewVehicle = false;
                        if (vehicle == null) {
                            isNewVehicle = true;
                            vehicle = new Vehicle(id);
                            vehicleContainer.put(id, vehicle);
                        }
                        vehicle.read(in.getProtocolBufferInput(KEY_VALUE));
                        if (isNewVehicle) {
                            callback.onVehicleAdded(vehicle);
                        } else {
                            callback.onVehicleUpdated(vehicle);
                        }
                        break;
                    }
                    case OPERATOR_VEHICLE_REMOVE: {
                        int id = in.getInt32(KEY_ID);
                        // Removing an unknown or already removed ID is silent.
                        Vehicle vehicle = vehicleContainer.remove(id);
                        if (vehicle != null) {
                            callback.onVehicleRemoved(vehicle);
                        }
                        break;
                    }
                    case OPERATOR_SESSION: {
                        // The listener hears of the new session before startUpdater replaces the
                        // polling updater with one bound to this session.
                        String session = in.getString(KEY_VALUE);
                        callback.onNewSession();
                        startUpdater(session);
                        break;
                    }
                    case OPERATOR_JOURNEY_MAP_ROUTE: {
                        int journeyID = in.getInt32(KEY_ID);
                        JourneyMapPath journeyMapPath = new JourneyMapPath(in.getProtocolBufferInput(KEY_VALUE));
                        callback.onNewRoute(journeyID, journeyMapPath);
                        break;
                    }
                    case OPERATOR_JOURNEY_MAP_ROUTE_REMOVE: {
                        int journeyID = in.getInt32(KEY_ID);
                        callback.onRemoveRoute(journeyID);
                        break;
                    }
                    case OPERATOR_SET_VEHICLE_REQUEST_DONE: {
                        callback.onSetVehicleRequestDone();
                        break;
                    }
                    case OPERATOR_CONFIG_PARAMETER: {
                        int key = in.getInt32(KEY_ID);
                        switch (key) {
                            case PARAMETER_MINUTE_ROUNDING_TYPE: {
                                // The cast keeps only the low 8 bits of the int value.
                                byte minuteRoundingType = (byte) in.getInt32(KEY_VALUE);
                                callback.onNewMinuteRoundingType(minuteRoundingType);
                                break;
                            }
                            case PARAMETER_SPEED_DESCRIPTION_LIST: {
                                ProtocolBufferInput[] vector = in.getProtocolBufferInputArray(KEY_VALUE);
                                // With no list in the packet the callback receives null, not an
                                // empty array.
                                SpeedTextDescription[] speedTextDescriptionList = null;
                                if (vector != null) {
                                    speedTextDescriptionList = new SpeedTextDescription[vector.length];
                                    for (int i = 0; i < speedTextDescriptionList.length; ++i) {
                                        speedTextDescriptionList[i] = new SpeedTextDescription(vector[i]);
                                    }
                                }
                                callback.onNewSpeedDescriptionList(speedTextDescriptionList);
                                break;
                            }
                        }
                        break;
                    }
                }

                // Only a repaint packet triggers onRepaint and onDataDownloaded; updates from
                // other packets wait for it.
                if (repaint) {
                    callback.onRepaint();
                    callback.onDataDownloaded();
                }
            }
        } catch (Exception e) {
            // The error is reported to a live listener and then rethrown, so run pauses and
            // reconnects.
            IOnAction callback = callbackRef.get();
            if (callback != null) {
                callback.onError(e);
            }
            e.printStackTrace();
            throw e;
        } finally {
            // The updater is stopped whenever the stream ends, so its session never outlives the
            // connection. After a reconnect, a new session packet starts a fresh updater. A thread
            // left behind by a restart leaves the new thread's updater running.
            synchronized (this) {
                // The updater is stopped when the reader was stopped, or when this thread is still
                // the current reader.
                if (readerThread == null || readerThread == Thread.currentThread()) {
                    stopUpdater();
                }
            }
            LogUtils.d("Reader", "Closing");
            // The stream is closed first, then the connection.
            stream.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            connection.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }

    /**
     * Only mode 3 adds a parameter; any other mode leaves the request unchanged.
     */
    private void appendNodesMode(StringBuilder sb, int mode) {
        switch (mode){
            case 3: sb.append("&nr=ALL"); break;
        }
    }
}
