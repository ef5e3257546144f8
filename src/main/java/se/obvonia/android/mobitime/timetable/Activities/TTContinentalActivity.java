/*
 * Shows one trip at a time for a chosen direction and day type. onCreate reads the resource, time,
 * direction, day, line index and optional starting row from the intent extras, then loads the
 * timetable. onTimetableLoaded reads the stored TimetableReference to get the saved stop, picks
 * the next departing trip when no row was given, and hands everything to the view on the UI
 * thread. Flips update row, and stop taps update stop and also persist it.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.os.Bundle;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.customui.ContinentalTTView;

/**
 * A direction and day of a timetable one trip at a time (ContinentalTTView): the trip given
 * (TTMatixActivity.KEY_FIRST_VISIBLE_INDEX) or the next one to leave. A swipe flips to the
 * previous or next trip; a tapped stop is selected, kept through flips and saved as the day
 * type's start stop.
 */
public class TTContinentalActivity extends AbstractTimetableActivity implements ContinentalTTView.CTTClick {

    private ContinentalTTView view;
    private int direction;
    private int day;
    /**
     * Index into the preferences' scroll array, where this screen's stop is both read and saved.
     */
    private int selectedLine;
    private int row;
    private int stop;
    private TimetableReference ttref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new ContinentalTTView(this);
        setContentView(view);

        Bundle extras = getIntent().getExtras();
        rid = (ResourceIdentifier) extras.getSerializable("key_resource_id");
        time = extras.getLong(TimeTableContinentalDaySelectionActivity.KEY_TIME, 0);
        direction = extras.getInt("key_direction");
        day = extras.getInt("key_day");
        selectedLine = extras.getInt("key_selected_line");
        row = extras.getInt(TTMatixActivity.KEY_FIRST_VISIBLE_INDEX, TTMatixActivity.NOT_SELECTED);
        setToolbarTitle(extras.getString("key_title"));

        loadTimetable();
    }

    /** Reads the stored reference, then shows the trip. */
    @Override
    protected void onTimetableLoaded() {
        ttref = TimetableReference.Find(MobiTimeDBOpenHelper.getInstance(), rid);
        // When no reference is stored, the view starts at stop 0.
        stop = ttref != null ? ttref.timeTablePreferences.getScroll(selectedLine) : 0;
        if (row == TTMatixActivity.NOT_SELECTED) {
            // This runs only when the intent gave no row, so an explicit row always wins.
            row = nextTrip();
        }
        runOnUiThread(() -> {
            view.setData(timetable, direction, day, row, stop);
            view.setTTOnClick(this);
            stopLoadingAnimation();
        });
    }

    /** The first trip whose first time is later than now, or the first trip. */
    private int nextTrip() {
        // Each row is judged by its first time with valid minutes. For example, with now at 600, a
        // row whose first valid time compares as 590 is skipped and one at 605 is returned. Rows
        // with no valid time are passed over.
        Row[] rows = timetable.directions[direction].daytypes[day].rows;
        int now = timetable.getComparableNowMinutes();
        for (int r = 0; r < rows.length; r++) {
            for (Time t : rows[r].times) {
                if (t.isValidMinutes()) {
                    if (timetable.getComparableMinutes(t.minutes) > now) {
                        return r;
                    }
                    // Later times in the same row are never checked; only the trip's first valid
                    // time counts.
                    break;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The region's time zone is in force only while the screen is visible.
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

    @Override
    public void onFlip(int side, int rowIndex) {
        row = rowIndex;
        view.setData(timetable, direction, day, row, stop);
    }

    @Override
    public void onClick(int stopIndex) {
        stop = stopIndex;
        try {
            // The index is stored as a byte and read back with & 0xFF, so indexes 0 to 255
            // round-trip.
            ttref.timeTablePreferences.scroll[selectedLine] = (byte) stopIndex;
            TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, ttref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
