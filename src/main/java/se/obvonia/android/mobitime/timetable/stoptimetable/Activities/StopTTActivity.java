/*
 * Shows one stop's times for a direction and day type, and on a tap opens the line's timetable
 * scrolled to the tapped trip. onCreate reads the request from the intent extras into fields, sets
 * the view and starts the load. onTimetableLoaded then fills the view and titles on the UI thread,
 * because Android views may only be touched there. onClick sends the same extras on, plus the
 * tapped row. The view is resumed, paused and cleaned up along with the activity.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Activities;

import android.content.Intent;
import android.os.Bundle;

import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.AbstractTimetableActivity;
import se.obvonia.android.mobitime.timetable.Activities.TTContinentalActivity;
import se.obvonia.android.mobitime.timetable.Activities.TTMatixActivity;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableContinentalDaySelectionActivity;
import se.obvonia.customui.StopTTView;

/**
 * One stop's times for a direction and day type, as hours and minutes (StopTTView), titled with the
 * stop, the direction and the day type. A tapped time
 * opens its trip in the line's timetable: the matrix, or the continental view when
 * key_use_continental is set.
 */
public class StopTTActivity extends AbstractTimetableActivity implements StopTTView.StopTTClick {

    private StopTTView view;
    /**
     * The request's values from the intent; onClick forwards them unchanged, so the opened
     * timetable loads the same line, direction and day type.
     */
    private int direction;
    private int day;
    private int stopArea;
    private int selectedLine;
    private String title;
    private boolean useContinental;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new StopTTView(this);
        setContentView(view);

        Bundle extras = getIntent().getExtras();
        // rid and time are inherited fields, set here before loadTimetable runs at the end of
        // onCreate.
        rid = (ResourceIdentifier) extras.getSerializable("key_resource_id");
        time = extras.getLong(TimeTableContinentalDaySelectionActivity.KEY_TIME, 0);
        direction = extras.getInt("key_direction");
        day = extras.getInt("key_day");
        stopArea = extras.getInt("key_stop_area_id");
        selectedLine = extras.getInt("key_selected_line");
        title = extras.getString("key_title");
        // With the key absent this is false, so a tap opens the matrix view.
        useContinental = extras.getBoolean("key_use_continental", false);
        setToolbarTitle(title);

        loadTimetable();
    }

    /** Shows the stop's times. */
    @Override
    protected void onTimetableLoaded() {
        runOnUiThread(() -> {
            // The values read in onCreate pick which part of the loaded timetable the view shows.
            view.setData(timetable, direction, stopArea, day, -1, -1);
            view.setOnTTClick(this);
            // The stop, then the direction and day type as the matrix names them.
            setToolbarTitle(view.getStopAreaName());
            getSupportActionBar().setSubtitle(timetable.directions[direction].head + " > " + title);
            stopLoadingAnimation();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The region's time zone is used only while the screen is in front; onPause turns it off
        // again.
        setUseRegionTimeZone(true);
        view.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setUseRegionTimeZone(false);
        view.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view.cleanup();
    }

    /** selected is the trip's row in the day type. */
    @Override
    public void onClick(int selected) {
        // A negative row stands for no trip, and nothing is opened.
        if (selected < 0) {
            return;
        }
        Intent intent = new Intent(this, useContinental ? TTContinentalActivity.class : TTMatixActivity.class);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_resource_id", rid);
        intent.putExtra(TimeTableContinentalDaySelectionActivity.KEY_TIME, time);
        intent.putExtra("key_direction", direction);
        intent.putExtra("key_day", day);
        intent.putExtra("key_selected_line", selectedLine);
        intent.putExtra("key_title", title);
        // The tapped row goes in as the first visible index, so the timetable opens scrolled to
        // that trip.
        intent.putExtra(TTMatixActivity.KEY_FIRST_VISIBLE_INDEX, selected);
        startActivityOverride(intent);
    }
}
