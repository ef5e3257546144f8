/*
 * Lists stop areas from an abstract source: a subclass supplies the points through loadList() and
 * the row layout through getListItemLayoutID(), then calls load(), which builds a PointAdapter on
 * the UI thread and ends the loading animation. Each row shows a name and a distance, or a fixed
 * label with no distance for the GPS point, plus a map button. A row tap opens StopAreaActivity
 * and the map button opens StopAreaGoogleMapActivity, both carrying the point and ActivityX's
 * region id and region.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.Logger;

/**
 * A list of stop areas with their distances and map buttons. Subclasses say which points to list
 * (loadList) and call load() whenever they have changed; a stop area opens StopAreaActivity.
 */
public abstract class StopAreaListActivity extends ActivityX implements AdapterView.OnItemClickListener {

    private static final Logger logger = new Logger("StopAreaListActivity");

    /** The list shows one loading animation until its next points are in. */
    private boolean loadingShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoparea_list);
    }

    protected abstract LayerPoint[] loadList() throws Exception;

    protected abstract int getListItemLayoutID();

    /** Shows the points of loadList(); any thread may call. */
    protected void load() {
        // loadList() itself runs inside this UI-thread runnable. If it throws, the error is logged
        // and the list keeps its old adapter; the animation is stopped either way.
        runOnUiThread(() -> {
            try {
                ListView list = findViewById(android.R.id.list);
                list.setAdapter(new PointAdapter(loadList()));
            } catch (Exception e) {
                logger.log(e);
            }
            stopLoadingAnimation();
        });
    }

    @Override
    public void startLoadingAnimation() {
        if (!loadingShown) {
            loadingShown = true;
            super.startLoadingAnimation();
        }
    }

    @Override
    public void stopLoadingAnimation() {
        if (loadingShown) {
            loadingShown = false;
            super.stopLoadingAnimation();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LayerPoint lp = (LayerPoint) parent.getItemAtPosition(position);
        // The GPS point has no stop area to open, so taps on its row are ignored; its map button
        // still works.
        if (!LayerPoint.GPS.equals(lp)) {
            Intent intent = new Intent(this, StopAreaActivity.class);
            intent.putExtra("key_stoparea", lp);
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            startActivityOverride(intent);
        }
    }

    /** Shows the stop area on the map. */
    protected void onMapButtonClick(View v, LayerPoint lp) {
        Intent intent = new Intent(this, StopAreaGoogleMapActivity.class);
        intent.putExtra("key_stoparea", lp);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        startActivityOverride(intent);
    }

    private class PointAdapter extends ArrayAdapter<LayerPoint> {

        PointAdapter(LayerPoint[] points) {
            super(StopAreaListActivity.this, getListItemLayoutID(), points);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row must have every field set again, which is why the GPS branch writes
            // an empty distance instead of skipping it.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(getListItemLayoutID(), parent, false);
            final LayerPoint lp = getItem(position);
            boolean gps = LayerPoint.GPS.equals(lp);
            ((TextView) row.findViewById(R.id.tvName)).setText(gps ? getString(R.string.stoparea_my_position) : lp.name);
            ((TextView) row.findViewById(R.id.tvDistance)).setText(gps ? "" : distanceText(lp.distance));
            row.findViewById(R.id.btnMap).setOnClickListener(v -> onMapButtonClick(v, lp));
            return row;
        }
    }

    /** 350 gives "350 m", 1250 gives "1.3 km". */
    static String distanceText(int metres) {
        // Below 1000 the whole metres show; from 1000 up, one decimal in km, with Locale.US for a
        // dot: 999 gives "999 m", 1000 gives "1.0 km", 1049 gives "1.0 km".
        return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
    }
}
