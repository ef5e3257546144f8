/*
 * Loads the stored regions off the UI thread and then posts them to the UI thread for display.
 * Program info is reloaded first when key_reload is set or when no regions are stored. A tap saves
 * the region id, posts an event carrying the region, and starts a fresh task at that region's
 * start screen. A loading error stops the spinner and shows a dialog.
 */
package se.obvonia.android.mobitime.changeregion.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Lists the regions in region-branded rows. The chosen one becomes the saved region, the widgets
 * on screen take its colours, and its start screen opens in place of every screen before.
 */
public class SwitchRegionActivity extends ActivityX {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.switch_region_title);
        list = new ListView(this);
        setContentView(list);
        // The spinner keeps going until show or the error path stops it.
        startLoadingAnimation();
        final boolean reload = getIntent().getBooleanExtra("key_reload", false);
        Async.startWithRunnable(() -> {
            try {
                List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
                // For example, a first run with no stored regions loads program info and then
                // reads the table again. If the table is still empty, the list shows no rows.
                if (reload || regions.isEmpty()) {
                    AppProperties.instance().load();
                    regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
                }
                // A separate final variable, because the lambda cannot capture regions, which may
                // have been reassigned above.
                final List<Region> shown = regions;
                Async.runOnUiThread(() -> show(shown));
            } catch (Exception e) {
                // This error path runs on the worker thread, whereas show is posted to the UI
                // thread.
                stopLoadingAnimation();
                showDialog(this, DialogMessages.getErrorMessage(e));
            }
        });
    }

    private void show(final List<Region> regions) {
        stopLoadingAnimation();
        list.setAdapter(new ArrayAdapter<>(this, R.layout.switch_region_row, regions));
        // position indexes the same list the adapter shows, so it maps directly to a region.
        list.setOnItemClickListener((parent, view, position, id) -> choose(regions.get(position)));
    }

    private void choose(Region region) {
        // The preference is saved before the event is posted and before the new task starts.
        saveToPreferences(this, PREFS, "key_region", region.regionId);
        // The widgets on screen take the chosen region's colours.
        EventBus.getDefault().post(new UpdateUIEvent(region));
        // The new start screen is the only screen left: the old region's screens close.
        startActivity(SplashActivity.getStartActivityForRegion(this, region)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
