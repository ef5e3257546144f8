/*
 * Shows the departures of one line at one stop area, switching the single container between a list
 * fragment, a large map fragment and a Street View panorama. currentFragment records which of the
 * three is showing, and both the options menu and back handling read it. Back steps go from Street
 * View to the map, from the map to the list, and from the list out of the activity; the map's
 * selected departure is carried back into the list. Location updates are registered on resume when
 * permission is held and cleared on pause, and a new fix only rebuilds the menu.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;

import se.obvonia.android.dialogfragments.IconDescriptionDialogFragment;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaMapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StopAreaDetailsActivity extends ActivityX implements XFragment.IXFragmentCallbacks, StopAreaDetailsFragment.IOnAction, JourneyDetailsMapFragment.IMapTypeChangeListener, OnStreetViewPanoramaReadyCallback, LocationHandler.OnLocationChangedCallback, PermissionHelper.IOnLocationPermissionGranted {

    /**
     * Static, so it is shared by every instance of the activity; onCreate sets it to true.
     */
    public static boolean hasPoints;
    /**
     * LIST, MAP or STREET_VIEW, set by createListFragment, onShowLargeMap and onShowStreetView;
     * onCreateOptionsMenu and onBackPressed branch on it.
     */
    private StopAreaActivity.EFRAGMENT currentFragment;
    /**
     * Set by onShowStreetView and read by onStreetViewPanoramaReady, which may run after the
     * activity is recreated, so it is kept in the saved state.
     */
    private LatLng streetViewPosition;
    /**
     * Time of the last accepted reload in milliseconds; it starts at 0, so the first reload always
     * passes the throttle.
     */
    private long lastRefresh;
    /**
     * Fix time of the last location that was accepted by OnNewLocation.
     */
    private long lastLocationTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_for_list);
        ButterKnife.bind(this);

        hasPoints = true;
        // Restores the position so a panorama that becomes ready after recreation still has a
        // place to show.
        if (savedInstanceState != null) {
            streetViewPosition = savedInstanceState.getParcelable("key_streetview_pos");
        }

        Intent intent = getIntent();
        setToolbarTitle(intent.getStringExtra("key_line_nr") + " " + intent.getStringExtra("key_line_name"));
        // The first list is shown without the flip animation and with no preselected departure.
        createListFragment(false, null);

        // Passes this activity as the listener whose onLocationPermissionGranted registers for
        // location updates.
        askForCoarseLocationPermission(this, getString(R.string.tr_16_737));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("key_streetview_pos", streetViewPosition);
    }

    /**
     * Replaces the container with a new details fragment built from the intent extras. reverse is
     * true when coming back from the map, which adds the flip-left animation, and selectedDepature
     * lets the list keep the departure picked on the map.
     */
    private void createListFragment(boolean reverse, String selectedDepature) {

        StopAreaMapFragment mapFragment = (StopAreaMapFragment) getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
        if (mapFragment != null) {
            mapFragment.makeMapViewWhite();
        }

        // Set before invalidateOptionsMenu below, so that the rebuilt menu gets the info and
        // reload items.
        currentFragment = StopAreaActivity.EFRAGMENT.LIST;

        Intent intent = getIntent();

        StopAreaDetailsFragment detailsFragment = new StopAreaDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());
        args.putSerializable("key_stoparea", intent.getSerializableExtra("key_stoparea"));
        args.putString("key_linedesc", intent.getStringExtra("key_line_nr"));
        args.putString("key_line_name", intent.getStringExtra("key_line_name"));
        args.putInt("key_headertextcolor", getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
        args.putString("key_selected_departure", selectedDepature);
        detailsFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (reverse) {
            XAnimationUtils.setFlipLeftAnimation(ft);
        }

        ft.replace(R.id.container, detailsFragment, "StopAreaDetailsFragment.tag");
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean returnValue = false;
        boolean result = super.onCreateOptionsMenu(menu);
        if (StopAreaActivity.EFRAGMENT.LIST.equals(currentFragment)) {
            getMenuInflater().inflate(R.menu.menu_info_reload, menu);
            MenuItem infoItem = menu.findItem(R.id.menu_help);
            infoItem.setTitle(getString(R.string.tr_16_603));
            ActivityX.brandMenuItem(infoItem, getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
            returnValue = true;
        } else {
            returnValue = result;
        }

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                onShowInformation();
                return true;
            case R.id.menu_reload_reload:

                // Refreshes are throttled to one every five seconds
                final long currentTime = System.currentTimeMillis();
                // True while fewer than 5000 ms have passed since lastRefresh. With lastRefresh
                // 10000 and now 13000, 10000 - 13000 + 5000 = 2000 > 0, so a toast is shown and
                // the timestamp is left alone; at 15000 the sum is 0 and the reload runs.
                if (lastRefresh - currentTime + 5000 > 0) {
                    Toast.makeText(this, getString(R.string.tr_16_471), Toast.LENGTH_SHORT).show();
                } else {
                    lastRefresh = currentTime;

                    // The timestamp is updated even if no details fragment is attached under its
                    // tag, in which case nothing is reloaded.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag");
                    if (fragment instanceof StopAreaDetailsFragment) {
                        final StopAreaDetailsFragment fragmentDetails = (StopAreaDetailsFragment) fragment;
                        fragmentDetails.onRefresh();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onChangeTitle(String title) {

    }

    @Override
    public void onShowMessage(String message, boolean isAlert) {

    }

    @Override
    public void onShowInformation() {
        Region region = getRegion();
        ArrayList infoList = new ArrayList<>();
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_425)));
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_426)));
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_427)));
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_428)));
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_429)));
        infoList.add(StopAreaActivity.parseString(getString(R.string.tr_16_455)));
        infoList.add(new String[]{getString(R.string.tr_16_489)});

        if (region.featuresVehicleMap > 0) {
            infoList.add(new String[]{getString(R.string.tr_16_486)});
            infoList.add(new String[]{getString(R.string.tr_16_483)});
            infoList.add(new String[]{getString(R.string.tr_16_484)});
            infoList.add(new String[]{getString(R.string.tr_16_485)});
            infoList.add(new String[]{getString(R.string.tr_16_487)});
            infoList.add(new String[]{getString(R.string.tr_16_488)});
            infoList.add(new String[]{getString(R.string.tr_16_482)});
        }

        IconDescriptionDialogFragment dialog = new IconDescriptionDialogFragment(
                getString(R.string.tr_16_603), StopAreaFragment.viewType, infoList, getString(R.string.tr_0_0));
        dialog.show(getSupportFragmentManager(), "icon_description_dialog");
    }

    /**
     * Describes how old a vehicle's position is. A diff of up to 15000 ms, which includes a
     * negative one, gives the first text. Up to 59000 ms gives whole seconds rounded to tens:
     * 34500 ms gives 34, 3.4, then 30, and 45000 ms gives 4.5, then 50. Anything older gives a
     * prefix plus the hour and minute. A null vehicle gives an empty string.
     */
    public static String getUpdatedText(Vehicle vehicle) {
        String updatedText = "";
        if (vehicle != null) {
            final long time = XUtils.getTime();

            long diff = time - vehicle.time;
            if (diff <= 15000) {
                updatedText = MobiTimeApplication.instance.getString(R.string.tr_16_475);
            } else if (diff > 15000 && diff <= 59000) {
                updatedText = String.format(MobiTimeApplication.instance.getString(R.string.tr_16_474), (int) (Math.round(((double) (diff / 1000)) / 10d) * 10));
            } else {
                updatedText = MobiTimeApplication.instance.getString(R.string.tr_16_183) + " " + StringUtils.dateToText(vehicle.time, StringUtils.HOURS | StringUtils.MINUTES);
            }
        }

        return updatedText;
    }

    /**
     * Line name and destination joined by a space, or an empty string for a null vehicle.
     */
    public static String getLineName(Vehicle vehicle) {
        String lineName = "";
        if (vehicle != null) {
            lineName = vehicle.lineName + " " + vehicle.lineTowards;
        }

        return lineName;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        stopLoadingAnimation();

        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                if (streetViewPanoramaLocation == null || streetViewPanoramaLocation.links == null) {
                    // Set first, so that back handling and the menu treat the map as current once
                    // the panorama is gone.
                    currentFragment = StopAreaActivity.EFRAGMENT.MAP;

                    Toast.makeText(StopAreaDetailsActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT).show();
                    StreetViewHelper.onBackPressed(StopAreaDetailsActivity.this);

                    onReturnFromStreetView();
                }
            }
        });

        // The listener is registered before the position is set, so the change this call causes is
        // already seen.
        streetViewPanorama.setPosition(streetViewPosition);
    }

    /**
     * Tells the map fragment, when it is attached under its tag, that Street View has closed.
     */
    private void onReturnFromStreetView() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
        if (fragment instanceof StopAreaMapFragment) {
            StopAreaMapFragment mapFragment = (StopAreaMapFragment) fragment;
            mapFragment.onReturnFromStreetView();
        }
    }

    @Override
    public void onShowStreetView(LatLng latLng) {
        startLoadingAnimation();

        currentFragment = StopAreaActivity.EFRAGMENT.STREET_VIEW;
        streetViewPosition = latLng;

        StreetViewHelper.showStreetView(this, true);

        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // From Street View, returns to the map just as a missing panorama does in
        // onStreetViewPanoramaReady.
        if (StopAreaActivity.EFRAGMENT.STREET_VIEW.equals(currentFragment)) {
            StreetViewHelper.onBackPressed(StopAreaDetailsActivity.this);
            currentFragment = StopAreaActivity.EFRAGMENT.MAP;

            onReturnFromStreetView();
        } else if (StopAreaActivity.EFRAGMENT.MAP.equals(currentFragment)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
            // Stays null when no map fragment is found, so the list then opens with no departure
            // selected.
            String selectedDepature = null;
            if (fragment instanceof StopAreaMapFragment) {
                LogUtils.d("SADA", "Is instance");
                StopAreaMapFragment mapFragment = (StopAreaMapFragment) fragment;
                selectedDepature = mapFragment.getSelectedVehicleDeparture();
            }
            LogUtils.d("SADA", "Selected == null ? " + Boolean.toString(selectedDepature == null));
            createListFragment(true, selectedDepature);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        // Starts location updates and routes them to OnNewLocation; onPause undoes both.
        LocationHandler.getInstance().onResume(this);
        LocationHandler.getInstance().setOnLocationChangedCallback(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        String[] tags = new String[]{"StopAreaDetailsFragment.tag", "StopAreaMapFragment.tag"};

        for (String tag : tags) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment instanceof StopAreaDetailsFragment) {

            } else if (fragment instanceof StopAreaMapFragment) {

            }
        }

    }

    @Override
    public void OnNewLocation(Location location) {
        final long time = location.getTime();
        if (lastLocationTime + 10000 > time) return;
        lastLocationTime = time;

        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // What onPause removes is registered again on return.
        if (PermissionHelper.canAccessLocation(this)) {
            onLocationPermissionGranted();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A SecurityException from the location handler is only printed, so onPause still
        // completes. Clearing the callback stops OnNewLocation after pausing, until onResume.
        try {
            LocationHandler.getInstance().onPause(this);
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShowLargeMap(LayerPoint lp) {
        currentFragment = StopAreaActivity.EFRAGMENT.MAP;

        String vehicleParams = getVehicleParams(lp);

        StopAreaMapFragment mapFragment = new StopAreaMapFragment();
        Bundle args = new Bundle();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag");
        String selectedDeparture = null;
        String stopareaName = null;
        if (fragment instanceof StopAreaDetailsFragment) {
            StopAreaDetailsFragment details = (StopAreaDetailsFragment) fragment;
            selectedDeparture = details.getSelectedVehicleDeparture();
            stopareaName = details.getTowards();
        }

        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());
        args.putString("key_vehicle_params", vehicleParams);
        args.putSerializable("key_layerpoint", lp);
        args.putSerializable("key_selected_departure", selectedDeparture);
        args.putSerializable("key_line_name", stopareaName);
        mapFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setFlipRightAnimation(ft);

        ft.replace(R.id.container, mapFragment, "StopAreaMapFragment.tag");
        // Unlike createListFragment, this commits with commitAllowingStateLoss, which does not
        // throw if called after the state has been saved.
        ft.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }

    /**
     * Builds the vehicle query from the region id, the layer point id and the line number and name
     * taken from the intent, each URL-encoded except the region id.
     */
    private String getVehicleParams(LayerPoint lp) {
        Intent intent = getIntent();
        String lineNr = intent.getStringExtra("key_line_nr");
        String lineName = intent.getStringExtra("key_line_name");

        return "region=" + getRegionID() + "&said=" + StringUtils.urlEncode(lp.layerpointId) + "&no=" + StringUtils.urlEncode(lineNr) + "&to=" + StringUtils.urlEncode(lineName);
    }

    @Override
    public void onRowSelected(StopAreaJourneyLink link, LayerPoint layerPoint) {
        Intent intent = new Intent(StopAreaDetailsActivity.this, StopAreaDetailsDeviationsActivity.class);
        intent.putExtra("key_journey_link", link);
        intent.putExtra("key_stoparea", layerPoint);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_line_nr", getIntent().getStringExtra("key_line_nr"));
        intent.putExtra("key_line_name", getIntent().getStringExtra("key_line_name"));
        startActivityOverride(intent);
    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
