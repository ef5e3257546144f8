/*
 * Hosts either a VTM MapView or a Google SupportMapFragment, chosen by the type given to
 * initWithType, and draws a journey on it through addRoute, setSelectedLink, zoomToBounds and the
 * camera setters. Readiness needs two events, in either order: the first layout of the map view
 * and, for GOOGLE, onMapReady. The later of the two calls the host's onMapLoaded and may start a
 * VehicleOverlayReader3 that fills vehicles. The reader's callbacks are moved to the UI thread by
 * onMap, where the selected vehicle is kept and, on VTM only, vehicle markers are drawn.
 */
package se.obvonia.android.mobitime.map.Wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader3;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;

/**
 * A journey's map, drawn on Google's map (GOOGLE) or on the VTM map (VTM): the path of each link
 * in the region's colour (walks in grey), a sign where each link starts and a stop sign at the end.
 * The host is told through IOnAction once the map can be drawn on. In regions whose journey maps
 * show vehicles, the journey's vehicles (key_vehicle_params) come live from the vehicle stream, as
 * on the stop area's map; the first is selected and the host told of it.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, VehicleOverlayReader3.IOnAction {

    public enum MAP_TYPE {GOOGLE, VTM}

    public interface IOnAction {
        void onVehicleSelectionChanged(Vehicle oldSelected, Vehicle selected, boolean selectedByUser);

        void upDateSelectedLink(JourneyLinkData data);

        void onVehicleInformationUpdated(Vehicle info);

        void onSelectLink(String fromName, String toName, JourneyLinkData data, GeoPoint point);

        void onMapLoaded();

        void onSelectedVehicleRemoved(Vehicle info);

        void onVehicleUpdated(Vehicle info);
    }

    /**
     * Stays GOOGLE unless initWithType sets it; onCreateView reads it to decide which map is
     * built.
     */
    private MAP_TYPE type = MAP_TYPE.GOOGLE;
    private Region region;
    private IOnAction callback;
    private GoogleMap googleMap;
    private MapView vtmMap;
    private View mapView;
    /**
     * Set by the first layout of the map view; onMapLoaded waits for it.
     */
    private boolean laidOut;
    private GeoPoint center;
    /**
     * Kept so that setCenter and setZoom can each move the camera using the other's last value; it
     * is 14 until setZoom is called.
     */
    private int zoom = 14;
    /** What is drawn on Google's map, taken off before the route is drawn again. */
    public final List<Polyline> route = new ArrayList<>();
    public final List<Marker> signs = new ArrayList<>();
    /** The journey's vehicles from the stream, by id, and what shows each on the map. */
    public final IntegerMap<Vehicle> vehicles = new IntegerMap<>();
    /**
     * VTM markers by vehicle id, so a redraw or a removal can find the marker to take off.
     */
    private final IntegerMap<MapView.Marker> vehicleMarkers = new IntegerMap<>();
    private VehicleOverlayReader3 reader;
    /**
     * The vehicle shown as selected, compared by identity with the objects in vehicles.
     */
    private Vehicle selected;

    /**
     * The fields are set directly on the new fragment; the vehicle parameters are read later from
     * getArguments, not from here.
     */
    public static MapFragment initWithType(MAP_TYPE type, Journey journey, Region region, IOnAction callback) {
        MapFragment fragment = new MapFragment();
        fragment.type = type;
        fragment.region = region;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // VTM's MapView is itself the map view; for GOOGLE, an empty frame with id R.id.map
        // becomes the container the SupportMapFragment is put into in onViewCreated.
        if (type == MAP_TYPE.VTM) {
            vtmMap = new MapView(inflater.getContext());
            mapView = vtmMap;
        } else {
            mapView = new FrameLayout(inflater.getContext());
            mapView.setId(R.id.map);
        }
        // This outer frame is what makeWhite paints white behind the hidden map.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(mapView);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                // Removed at once so that only the first layout counts; later relayouts do not
                // call onMapLoaded again.
                v.removeOnLayoutChangeListener(this);
                laidOut = true;
                onMapLoaded();
            }
        });
        if (type == MAP_TYPE.GOOGLE) {
            SupportMapFragment map = new SupportMapFragment();
            // commitNow attaches the map fragment before getMapAsync is called on it, and that
            // callback then reaches onMapReady here.
            getChildFragmentManager().beginTransaction().replace(R.id.map, map).commitNow();
            map.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        onMapLoaded();
    }

    /** The map is loaded once it has its size, and for GOOGLE its GoogleMap, so bounds can be fitted. */
    private void onMapLoaded() {
        // Whichever comes second of the first layout and map readiness passes this check; for VTM,
        // vtmMap exists from onCreateView, so only the layout is awaited. Without a callback,
        // nothing is told and no reader starts.
        if (laidOut && (vtmMap != null || googleMap != null) && callback != null) {
            callback.onMapLoaded();
            String params = getArguments() != null ? getArguments().getString(JourneyDetailsFragment2.KEY_VEHICLE_PARAMS) : null;
            // reader == null stops a second pass from starting a second reader; vehicles are only
            // read when the arguments carry KEY_VEHICLE_PARAMS and the region shows journey
            // vehicles on its map.
            if (reader == null && params != null && JourneyDetailsFragment2.hasJourneyVehicleOnMap(region)) {
                reader = new VehicleOverlayReader3(params, this, vehicles);
                reader.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The reader is stopped first, then the maps it fills are emptied.
        if (reader != null) {
            reader.stop();
            reader = null;
        }
        vehicles.clear();
        vehicleMarkers.clear();
        selected = null;
        googleMap = null;
        vtmMap = null;
        laidOut = false;
        // The lists are only emptied here, without removing each shape, since the map view the
        // shapes were drawn on is being taken down.
        route.clear();
        signs.clear();
        super.onDestroyView();
    }

    /** The maps here show no position of the user, so there is nothing to turn on. */
    public void onLocationPermissionGranted() {
    }

    /** Blanks the map while another screen flips in over it; addRoute shows it again. */
    public void makeWhite() {
        if (mapView != null) {
            mapView.setVisibility(View.INVISIBLE);
            ((View) mapView.getParent()).setBackgroundColor(Color.WHITE);
        }
    }

    /** Draws the journey's path (journey.path) with the signs, instead of what was drawn before. */
    public void addRoute(Context context, Journey journey, Bitmap stop, Bitmap walk, Bitmap middle) {
        // Without a view or a path nothing changes, and whatever was drawn before stays.
        if (mapView == null || journey.path == null) {
            return;
        }
        mapView.setVisibility(View.VISIBLE);
        // Old lines and signs are taken off first so that redrawing does not stack routes; VTM's
        // clear does the same for its map.
        for (Polyline line : route) {
            line.remove();
        }
        route.clear();
        for (Marker sign : signs) {
            sign.remove();
        }
        signs.clear();
        if (vtmMap != null) {
            vtmMap.clear();
        }
        // When the path is split there is one child per link; otherwise the whole path is drawn as
        // a single part.
        JourneyMapPath[] parts = journey.path.childs != null ? journey.path.childs : new JourneyMapPath[]{journey.path};
        GeoPoint last = null;
        for (int i = 0; i < parts.length; i++) {
            GeoPoint[] points = parts[i].getVTMCoordinates();
            // A part without points gets no line and no sign, and last keeps the end of the
            // previous part.
            if (points == null || points.length == 0) {
                continue;
            }
            // Parts beyond the journey's links count as a change. For example, with 2 links and 3
            // children, parts 0 and 1 get their link's type from getPartType, and part 2 gets
            // PART_CHANGE, drawn in the header colour with the middle sign.
            int part = i < journey.links.length ? JourneyHelper.getPartType(i, journey) : JourneyHelper.PART_CHANGE;
            drawLine(points, part == JourneyHelper.PART_WALK ? Color.GRAY : RegionColorExtractor.getColorHeader(region));
            // The start part begins with the stop sign, a walk with the walk sign, and any other
            // part with the middle sign.
            drawSign(points[0], part == JourneyHelper.PART_START ? stop : part == JourneyHelper.PART_WALK ? walk : middle);
            last = points[points.length - 1];
        }
        if (last != null) {
            // The stop sign also marks the end of the last drawn part; if no part had points, no
            // end sign is added.
            drawSign(last, stop);
        }
    }

    private void drawLine(GeoPoint[] points, int color) {
        // Google's map is used when it exists, otherwise VTM; with neither ready, nothing is drawn
        // and nothing is kept for later.
        if (googleMap != null) {
            PolylineOptions options = new PolylineOptions().color(color).width(DrawUtils.getImageSize(4));
            for (GeoPoint point : points) {
                options.add(toLatLng(point));
            }
            route.add(googleMap.addPolyline(options));
        } else if (vtmMap != null) {
            vtmMap.addPath(Arrays.asList(points), color);
        }
    }

    private void drawSign(GeoPoint point, Bitmap icon) {
        if (googleMap != null) {
            signs.add(googleMap.addMarker(new MarkerOptions().position(toLatLng(point)).icon(BitmapDescriptorFactory.fromBitmap(icon))));
        } else if (vtmMap != null) {
            vtmMap.addMarker(point, icon);
        }
    }

    private static LatLng toLatLng(GeoPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /** Centres the map where the selected link starts, as near as it was. */
    public void setSelectedLink(JourneyLinkData data) {
        if (data.node == null || data.node.coordinate == null) {
            return;
        }
        GeoPoint point = new GeoPoint(data.node.coordinate.latitude, data.node.coordinate.longitude);
        if (googleMap != null) {
            // The current zoom is passed back in, so only the centre moves.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(point), googleMap.getCameraPosition().zoom));
        } else if (vtmMap != null) {
            MapPosition position = vtmMap.getMapPosition();
            position.setPosition(point);
            vtmMap.setMapPosition(position);
        }
    }

    /** Shows the whole path. */
    public void zoomToBounds(JourneyMapPath path, boolean animate) {
        LatLngBounds bounds = path.getBounds();
        if (googleMap != null) {
            // The bounds are padded by getImageSize(16) pixels on each side.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DrawUtils.getImageSize(16)));
        } else if (vtmMap != null) {
            MapPosition position = new MapPosition();
            position.setByBoundingBox(new BoundingBox(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude),
                    Math.max(vtmMap.getWidth(), 1), Math.max(vtmMap.getHeight(), 1));
            vtmMap.setMapPosition(position);
        }
    }

    /** Runs on the UI thread while the map is shown. */
    private void onMap(Runnable runnable) {
        Async.runOnUiThread(() -> {
            // Runs only while the view exists and a host is set; reader callbacks are moved here
            // before they touch the map or the host.
            if (mapView != null && callback != null) {
                runnable.run();
            }
        });
    }

    /** Shows the vehicle where it was last reported; the selected one as selected. */
    private void drawVehicle(Vehicle vehicle) {
        // Only VTM draws vehicles; on Google's map they reach the host through the callbacks
        // alone. The old marker is removed before the new one is added, so each vehicle has one
        // marker, drawn with the selected bitmap when it is the selected vehicle.
        if (vtmMap != null && vehicle.coords.size() > 0) {
            vtmMap.removeMarker(vehicleMarkers.get(vehicle.id));
            LatLng at = vehicle.coords.get(-1);
            vehicleMarkers.put(vehicle.id, vtmMap.addMarker(new GeoPoint(at.latitude, at.longitude), VehicleContainerObject.getBitmap(vehicle, vehicle == selected)));
        }
    }

    /**
     * Reader events this map has no use for are left empty.
     */
    @Override
    public void onNewSession() {
    }

    @Override
    public void onVehicleAdded(Vehicle vehicle) {
    }

    @Override
    public void onVehicleUpdated(final Vehicle vehicle) {
        onMap(() -> callback.onVehicleUpdated(vehicle));
    }

    @Override
    public void onVehicleRemoved(final Vehicle vehicle) {
        onMap(() -> {
            if (vtmMap != null) {
                // The marker is removed from the map and from vehicleMarkers together.
                vtmMap.removeMarker(vehicleMarkers.remove(vehicle.id));
            }
            // Clearing selected lets the next onRepaint pick another vehicle.
            if (vehicle == selected) {
                selected = null;
                callback.onSelectedVehicleRemoved(vehicle);
            }
        });
    }

    @Override
    public void onRepaint() {
        onMap(() -> {
            Object[] all = vehicles.values();
            // With nothing selected, the first vehicle in vehicles becomes selected and the host
            // is told the user did not choose it. For example, after the selected vehicle is
            // removed, the next repaint selects whichever vehicle comes first.
            if (selected == null && all.length > 0) {
                selected = (Vehicle) all[0];
                callback.onVehicleSelectionChanged(null, selected, false);
            }
            for (Object vehicle : all) {
                drawVehicle((Vehicle) vehicle);
            }
            // The host gets the selected vehicle's latest data on every repaint.
            if (selected != null) {
                callback.onVehicleInformationUpdated(selected);
            }
        });
    }

    @Override
    public void onNewRoute(int journeyID, JourneyMapPath journeyMapPath) {
        // The journey's own path is drawn already.
    }

    @Override
    public void onRemoveRoute(int journeyID) {
    }

    @Override
    public void onNewMinuteRoundingType(byte minuteRoundingType) {
    }

    @Override
    public void onNewSpeedDescriptionList(SpeedTextDescription[] speedTextDescriptionList) {
    }

    @Override
    public void onDataDownloaded() {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onSetVehicleRequestDone() {
    }

    public void setCenter(GeoPoint point) {
        center = point;
        moveCamera();
    }

    public void setZoom(int zoom) {
        // A zoom set before any centre is only stored, because moveCamera returns while center is
        // null.
        this.zoom = zoom;
        moveCamera();
    }

    private void moveCamera() {
        if (center == null) {
            return;
        }
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(center), zoom));
        } else if (vtmMap != null) {
            // A new MapPosition carries both the centre and the zoom, so VTM's previous scale is
            // not kept here.
            MapPosition position = new MapPosition();
            position.setPosition(center);
            position.setZoomLevel(zoom);
            vtmMap.setMapPosition(position);
        }
    }
}
