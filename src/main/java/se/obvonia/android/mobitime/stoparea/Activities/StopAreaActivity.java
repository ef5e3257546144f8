/*
 * Opens the screen for the stop area passed as the "key_stoparea" extra. onCreate sets the toolbar
 * title to the stop area's name and, on first creation only, adds a StopAreaFragment with the
 * region id and the stop area as arguments. On recreation the fragment manager restores the
 * fragment itself, which is why it is not added again. The menu forwards the same stop area and
 * region to TimeTableBrowseActivity. parseString splits legend texts for other screens, such as
 * the deviation screen.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;

/**
 * One stop area: the next departure of each line from it (StopAreaFragment). A line opens
 * StopAreaDetailsActivity; the Timetables item opens the timetables of the lines at the stop.
 */
public class StopAreaActivity extends ActivityX {

    /** The views a stop-area screen shows in its container. */
    public enum EFRAGMENT {
        LIST, MAP, STREET_VIEW
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_for_list);
        // The caller must pass key_stoparea, because its name is read straight away.
        LayerPoint stoparea = (LayerPoint) getIntent().getSerializableExtra("key_stoparea");
        setToolbarTitle(stoparea.name);

        if (savedInstanceState == null) {
            StopAreaFragment fragment = new StopAreaFragment();
            Bundle args = new Bundle();
            args.putInt("key_region_id", getRegionID());
            args.putSerializable("key_stoparea", stoparea);
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "StopAreaFragment.tag");
            TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stoparea, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_timetables) {
            Intent intent = new Intent(this, TimeTableBrowseActivity.class);
            // The stop area is taken from this activity's own intent and passed on under
            // TimeTableBrowseActivity's key.
            intent.putExtra(TimeTableBrowseActivity.EXTRA_LAYER_POINT, getIntent().getSerializableExtra("key_stoparea"));
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            startActivityOverride(intent);
            return true;
        }
        // Items not handled here are passed to ActivityX.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A legend row from its text: "2|A little late" gives {"2", "A little late"}, the index of the
     * real-time image and its description; a text without '|' gives {text}.
     */
    public static String[] parseString(String text) {
        // Only the first '|' splits: "2|a|b" gives {"2", "a|b"}. Both parts are trimmed, but text
        // without a bar is returned untrimmed.
        int bar = text.indexOf('|');
        if (bar < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, bar).trim(), text.substring(bar + 1).trim()};
    }
}
