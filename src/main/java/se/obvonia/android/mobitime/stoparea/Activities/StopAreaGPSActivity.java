/*
 * Lists stop areas near the device, optionally headed by a GPS entry. onResume registers for
 * location updates and starts a loader thread; onPause unregisters and cancels it. The loader
 * fetches up to ten nearest stop areas for the last known location from the server, stores them in
 * gpslist and calls load(), which rebuilds the list through loadList. New fixes, at most one per
 * ten seconds of fix time, wake the loader to fetch again.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Vector;

import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.gps.CoordinateSystem;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.StringUtils;

public class StopAreaGPSActivity extends StopAreaListActivity implements LocationHandler.OnLocationChangedCallback, PermissionHelper.IOnLocationPermissionGranted {

    private static final Logger logger = new Logger("StopAreaGPSActivity");
    /**
     * Sent as the mc parameter, the number of stop areas asked for.
     */
    private static final int MAX_COUNT = 10;
    private static final String BASEURI_SALL = "/cgi/mtc/sall";

    /**
     * Minimum gap in fix time, in milliseconds, between location-triggered fetches.
     */
    private static final long LOCATION_UPDATE = 10000;

    /**
     * The running loader. A loader thread keeps looping only while this field points at it, so
     * setting it to null in cancel ends the thread. getGPSLoader creates a new one when it is
     * null.
     */
    private StopAreaGPSLoader gpsloader;
    /**
     * Replaced whole by the loader thread after each successful fetch and read by loadList.
     */
    private Vector gpslist = new Vector();

    /**
     * From the intent; when true, the GPS entry is left out of the list.
     */
    private boolean stopareasOnly;
    private long lastLocationUpdate;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        stopareasOnly = getIntent().getBooleanExtra("key_only_stopareas", false);

        ListView listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        askForCoarseLocationPermission(this, getString(R.string.tr_16_736));
    }

    @Override
    public void onLocationPermissionGranted() {
        registerLocationListener();
    }

    /**
     * Restarts location updates and the loader if coarse location permission is already held.
     */
    protected void onResume() {
        super.onResume();
        if (PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            registerLocationListener();
        }
    }

    protected void onPause() {
        super.onPause();
        unregisterLocationListener();
    }

    /**
     * The GPS entry comes first unless stopareasOnly is set, then the fetched stops in server
     * order. With stopareasOnly and nothing fetched yet, the array is empty.
     */
    protected LayerPoint[] loadList() throws Exception {
        Vector v = new Vector();
        if (!stopareasOnly) {
            v.add(LayerPoint.GPS);
        }
        v.addAll(gpslist);

        LayerPoint[] layerpoints = new LayerPoint[v.size()];

        v.copyInto(layerpoints);

        return layerpoints;
    }

    protected void onMapButtonClick(View v, LayerPoint lp) {
        Region region = getRegion();
        // The map button does nothing unless the region has feature bit 0x400.
        if (region == null || (region.features & 0x400) == 0) {
            return;
        }

        if (LayerPoint.GPS.equals(lp)) {
            Intent intent = new Intent(this, StopAreaGoogleMapActivity.class);

            Location location = null;
            if (PermissionHelper.canAccessLocation(this)) {
                location = LocationHandler.getInstance().getLastKnownLocation(this);
            }

            if (location != null) {
                // The conversion is given longitude, latitude and altitude, in that order.
                double[] rt90 = CoordinateSystem.toRT90FromLatLong(new double[]{
                        location.getLongitude(), location.getLatitude(), location.getAltitude()
                });

                intent.putExtra("key_location_rt90", rt90);

                // Stored as microdegrees, truncated by the int cast: latitude 59.3293 becomes
                // 59329300.
                lp.c1 = (int) ((location.getLatitude()) * 1000000.0D);
                lp.c2 = (int) ((location.getLongitude()) * 1000000.0D);
            }
            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", region);
            startActivityForResultOverride(intent, 1);

        } else {
            super.onMapButtonClick(v, lp);
        }
    }

    /**
     * Makes sure a loader exists. With a last known location, it also asks for an immediate fetch;
     * otherwise a new loader's own first pass finds no location and waits.
     */
    protected void registerLocationListener() {
        LocationHandler.getInstance().onResume(this);
        LocationHandler.getInstance().setOnLocationChangedCallback(this);

        Location loc = LocationHandler.getInstance().getLastKnownLocation(this);
        startLoadingAnimation();

        if (loc != null) {
            getGPSLoader().updateGPSList();
        } else {
            getGPSLoader();
        }
    }

    protected void unregisterLocationListener() {
        try {
            LocationHandler.getInstance().onPause(this);
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
        }

        // cancel sets gpsloader to null, so the thread ends its loop once woken.
        StopAreaGPSLoader loader = gpsloader;
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Synchronized on the activity, so two callers cannot start two loader threads.
     */
    protected synchronized StopAreaGPSLoader getGPSLoader() {
        if (gpsloader == null) {
            gpsloader = new StopAreaGPSLoader();
            gpsloader.start();
        }
        return gpsloader;
    }

    @Override
    public void OnNewLocation(Location location) {
        final long time = location.getTime();

        if (time > lastLocationUpdate + LOCATION_UPDATE) {
            getGPSLoader().updateGPSList();
            lastLocationUpdate = time;
        }
    }

    /**
     * Loader thread; its own monitor guards updatePending, and updateGPSList and cancel wake it
     * through notify.
     */
    class StopAreaGPSLoader extends Thread {

        /** An update asked for while the loader was busy, so that it is not lost. */
        private boolean updatePending;

        public void run() {

            // A loader exits once cancel() or a replacement has taken the field. This check runs
            // after each pass, once it wakes from wait() or skips it.
            while (gpsloader == this) {
                Location loc = null;
                try {
                    synchronized (this) {
                        updatePending = false;
                    }
                    if (PermissionHelper.canAccessLocation(StopAreaGPSActivity.this)) {
                        loc = LocationHandler.getInstance().getLastKnownLocation(StopAreaGPSActivity.this);
                    }

                    // A fresh loader does one fetch before its first wait(). An update asked for
                    // while it fetches is kept, and it fetches again at once. A failed fetch waits
                    // like a finished one.
                    if (loc != null) {
                        try {
                            gpslist = getStopAreaListByLocation(loc);
                            load();
                        } catch (Exception e) {
                            logger.log(e);
                        }
                    }
                    // Sleeps until updateGPSList() or cancel() wakes the loader, unless cancel()
                    // came while it fetched.
                    synchronized (this) {
                        if (!updatePending && gpsloader == this) {
                            wait();
                        }
                    }
                } catch (Throwable e) {
                    logger.log(e);
                }
            }

        }

        /**
         * Sets the flag under the lock, so a request made during a fetch is not lost to the next
         * wait().
         */
        protected void updateGPSList() {
            synchronized (this) {
                updatePending = true;
                notify();
            }
        }

        /**
         * Clears the field under the loader's lock and wakes it, so the loop check fails and the
         * thread exits.
         */
        protected void cancel() {
            synchronized (this) {
                gpsloader = null;
                notify();
            }
        }

    }

    protected Vector getStopAreaListByLocation(Location loc) throws Exception {
        return getStopAreaListByLocationServer(loc);
    }

    /**
     * Queries by region, latitude and longitude in WGS84. The reply is uncompressed and a leading
     * packed value is read and discarded. Each remaining counted block then holds a 32-bit
     * distance followed by a WGS84 layer point, which gets that distance.
     */
    protected Vector getStopAreaListByLocationServer(Location loc) throws Exception {
        String uri = BASEURI_SALL + "?r=" + getRegionID() + "&la="
                + StringUtils.urlEncode(String.valueOf(loc.getLatitude())) + "&lo="
                + StringUtils
                .urlEncode(String.valueOf(loc.getLongitude())) + "&mc="
                + MAX_COUNT + "&ct=WGS84";

        byte[] buffer = XConnector.load(uri);
        ByteArrayInput bi = new ByteArrayInput(IOUtils.uncompress(buffer));

        bi.readUPacked();
        Vector v = new Vector();

        while (bi.remaining() > 0) {
            ByteArrayInput bi1 = bi.readPCountedByteArrayInput();

            int distance = (int) bi1.readU32();

            LayerPoint lp = LayerPoint.readLayerPoint(bi1, LayerPoint.COORDINATE_TYPE_WGS84);
            lp.distance = distance;

            v.addElement(lp);
        }

        return v;
    }

    protected int getListItemLayoutID() {
        // Row layout used by the parent list for this screen.
        return R.layout.salistitemgps;
    }

    /**
     * No-op provider callbacks.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
