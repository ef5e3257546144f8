/*
 * Draws a line's vehicles and routes on a Google map centred on the stop area and keeps them live.
 * The map is requested in onViewCreated, and only once it is ready does a VehicleOverlayReader3
 * start; its callbacks add, remove and repaint VehicleContainerObjects and route polylines, each
 * posted through onMap so it runs on the UI thread and only while the map exists. A vehicle is
 * selected by a marker tap or, on repaint, by the departure from key_selected_departure, and the
 * selection is passed to the reader. onDestroyView stops the reader, then clears the markers.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader3;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.XUtils;

/**
 * The large map of a line at a stop area: the line's route and its vehicles, live from the
 * vehicle stream (VehicleOverlayReader3 with key_vehicle_params). A tapped vehicle is selected:
 * it gets its track and an information line, and the stream is told. Street View opens at the
 * selected vehicle, or else at the stop area.
 */
public class StopAreaMapFragment extends XFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, VehicleOverlayReader3.IOnAction {

    public static final float ZOOM = 15;

    /** The vehicles of the stream, by id, as the reader keeps them. */
    public final IntegerMap<Vehicle> vehicleContainer = new IntegerMap<>();
    /** The vehicles shown on the map, by id. */
    public final IntegerMap<VehicleContainerObject> vehicleObjects = new IntegerMap<>();

    /**
     * Route polylines by journey id, so a new route for the same journey replaces the one drawn.
     */
    private final IntegerMap<Polyline> routes = new IntegerMap<>();
    private GoogleMap map;
    private VehicleOverlayReader3 reader;
    /**
     * The vehicle with the track and info line; null when none is selected or the selected one was
     * removed.
     */
    private VehicleContainerObject selected;
    /**
     * Departure clock text to select by: the argument at first, then the time of the last selected
     * vehicle.
     */
    private String selectedDeparture;
    /**
     * Comes from the reader's config; until then it is null and the info line has no speed.
     */
    private SpeedTextDescription[] speedTexts;
    private LayerPoint stoparea;
    private View mapView;
    private TextView info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stoparea_map, container, false);
        stoparea = (LayerPoint) getArguments().getSerializable("key_layerpoint");
        selectedDeparture = getArguments().getString("key_selected_departure");
        mapView = view.findViewById(R.id.map);
        info = view.findViewById(R.id.tvVehicleInfo);
        view.findViewById(R.id.btnStreetView).setOnClickListener(v -> {
            // With no selected marker Street View opens at the stop area. The map view is hidden
            // so it cannot show through, and onReturnFromStreetView shows it again; the activity
            // must implement JourneyDetailsMapFragment.IMapTypeChangeListener.
            LatLng position = stoparea.getLocation();
            if (selected != null && selected.marker != null) {
                position = selected.marker.getPosition();
            }
            mapView.setVisibility(View.INVISIBLE);
            ((JourneyDetailsMapFragment.IMapTypeChangeListener) getActivity()).onShowStreetView(position);
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = new SupportMapFragment();
        // commitNow attaches the map fragment at once, so getMapAsync is called on an added
        // fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commitNow();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stoparea.getLocation(), ZOOM));
        map.setOnMarkerClickListener(this);
        startLoadingAnimation();
        // Starting the reader here rather than in onCreateView means no vehicle callback can
        // arrive before map is set.
        reader = new VehicleOverlayReader3(getArguments().getString("key_vehicle_params"), this, vehicleContainer);
        reader.start();
    }

    @Override
    public void onDestroyView() {
        // The reader is stopped first so no new callbacks are queued while markers are cleaned up;
        // setting map to null then makes onMap drop any callback already posted.
        if (reader != null) {
            reader.stop();
            reader = null;
        }
        for (Object vco : vehicleObjects.values()) {
            ((VehicleContainerObject) vco).cleanUp();
        }
        vehicleObjects.clear();
        map = null;
        super.onDestroyView();
    }

    /** Runs on the UI thread while the map is shown. */
    private void onMap(Runnable runnable) {
        // The check runs on the UI thread when the work runs, not when it is posted, so work
        // queued before onDestroyView is skipped.
        Async.runOnUiThread(() -> {
            if (map != null) {
                runnable.run();
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Object o : vehicleObjects.values()) {
            VehicleContainerObject vco = (VehicleContainerObject) o;
            // Each vehicle object decides whether the marker is its own; returning true consumes
            // the tap so the map does not do its default marker handling.
            if (vco.onMarkerClick(marker)) {
                select(vco);
                return true;
            }
        }
        return false;
    }

    private void select(VehicleContainerObject vco) {
        // Selecting the already selected vehicle again skips onUnselected and only refreshes it.
        if (selected != null && selected != vco) {
            selected.onUnselected();
        }
        selected = vco;
        selectedDeparture = vco.vehicle.deptime;
        vco.onSelected();
        // Updated at once with the selected flag so the track appears without waiting for the next
        // repaint; the reader is then given the selected id.
        vco.update(XUtils.getTime(), true);
        if (reader != null) {
            reader.selectVehicles(new int[]{vco.vehicle.id});
        }
        showInfo();
    }

    private void showInfo() {
        if (selected == null) {
            info.setText("");
            return;
        }
        Vehicle vehicle = selected.vehicle;
        // The info line is the line name, then the speed band text when one matches, then the
        // updated text, joined by commas.
        String speed = SpeedTextDescription.getText(speedTexts, vehicle.speed);
        info.setText(StopAreaDetailsActivity.getLineName(vehicle) + (speed != null ? ", " + speed : "")
                + ", " + StopAreaDetailsActivity.getUpdatedText(vehicle));
    }

    @Override
    public void onNewSession() {
    }

    @Override
    public void onVehicleAdded(final Vehicle vehicle) {
        onMap(() -> vehicleObjects.put(vehicle.id, new VehicleContainerObject(vehicle, map)));
    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {
        // The vehicle has changed in place; the next repaint shows it.
    }

    @Override
    public void onVehicleRemoved(final Vehicle vehicle) {
        onMap(() -> {
            VehicleContainerObject vco = vehicleObjects.remove(vehicle.id);
            if (vco != null) {
                // Clearing the selection before cleanUp blanks the info line; selectedDeparture
                // stays, so a later vehicle with the same departure time is selected again on
                // repaint.
                if (vco == selected) {
                    selected = null;
                    showInfo();
                }
                vco.cleanUp();
            }
        });
    }

    @Override
    public void onRepaint() {
        onMap(() -> {
            long now = XUtils.getTime();
            for (Object o : vehicleObjects.values()) {
                VehicleContainerObject vco = (VehicleContainerObject) o;
                // The departure chosen in the list selects its vehicle once it shows up.
                if (selected == null && vco.vehicle.deptime != null && vco.vehicle.deptime.equals(selectedDeparture)) {
                    select(vco);
                }
                vco.update(now, vco == selected);
            }
            showInfo();
        });
    }

    @Override
    public void onNewRoute(final int journeyID, final JourneyMapPath journeyMapPath) {
        onMap(() -> {
            Polyline old = routes.remove(journeyID);
            if (old != null) {
                old.remove();
            }
            // A route without gps points only removes the old line.
            if (journeyMapPath.gps != null) {
                routes.put(journeyID, map.addPolyline(new PolylineOptions().add(journeyMapPath.gps)
                        .color(RegionColorExtractor.getColorHeader(getRegion())).width(DrawUtils.getImageSize(3))));
            }
        });
    }

    @Override
    public void onRemoveRoute(final int journeyID) {
        onMap(() -> {
            Polyline old = routes.remove(journeyID);
            if (old != null) {
                old.remove();
            }
        });
    }

    @Override
    public void onNewMinuteRoundingType(byte minuteRoundingType) {
        // The map shows no departure times to round.
    }

    @Override
    public void onNewSpeedDescriptionList(SpeedTextDescription[] speedTextDescriptionList) {
        speedTexts = speedTextDescriptionList;
    }

    @Override
    public void onDataDownloaded() {
        // Only the loading animation waits for the first download; it is stopped on the UI thread.
        Async.runOnUiThread(this::stopLoadingAnimation);
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onSetVehicleRequestDone() {
    }

    /** Blanks the map before the list flips in over it. */
    public void makeMapViewWhite() {
        if (mapView != null) {
            mapView.setVisibility(View.INVISIBLE);
            ((View) mapView.getParent()).setBackgroundColor(Color.WHITE);
        }
    }

    /** Shows the map again after Street View. */
    public void onReturnFromStreetView() {
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /** The selected vehicle's departure time text, which the list selects its departure by. */
    public String getSelectedVehicleDeparture() {
        // Prefers the live vehicle's time, which the stream can change, over the remembered text.
        return selected != null ? selected.vehicle.deptime : selectedDeparture;
    }
}
