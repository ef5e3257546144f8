/*
 * Shows one departure passed in as extras: the stop area's name, the departure time and a status
 * text. link.realtime selects an entry in REALTIME_TEXTS; that string is a legend row, parsed with
 * StopAreaActivity.parseString, and only its description part is shown.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.os.Bundle;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;

/**
 * One departure of a line from a stop area and how it deviates from the timetable.
 */
public class StopAreaDetailsDeviationsActivity extends ActivityX {

    /** The legend texts of the real-time states, by state. */
    private static final int[] REALTIME_TEXTS = {R.string.tr_16_425, R.string.tr_16_426, R.string.tr_16_427,
            R.string.tr_16_428, R.string.tr_16_429, R.string.tr_16_455};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoparea_deviations);
        StopAreaJourneyLink link = (StopAreaJourneyLink) getIntent().getSerializableExtra("key_journey_link");
        LayerPoint stoparea = (LayerPoint) getIntent().getSerializableExtra("key_stoparea");
        // The title joins the line number and line name extras with a space.
        setToolbarTitle(getIntent().getStringExtra("key_line_nr") + " " + getIntent().getStringExtra("key_line_name"));

        ((TextView) findViewById(R.id.tvStopArea)).setText(stoparea.name);
        ((TextView) findViewById(R.id.tvTime)).setText(link.deptime);
        TextView status = findViewById(R.id.tvStatus);
        // A realtime value outside the table, negative or too large, leaves the status view as the
        // layout set it.
        if (link.realtime >= 0 && link.realtime < REALTIME_TEXTS.length) {
            String[] row = StopAreaActivity.parseString(getString(REALTIME_TEXTS[link.realtime]));
            // The last element is the description when the text has a '|' and the whole text when
            // it has none; "2|A little late" shows "A little late".
            status.setText(row[row.length - 1]);
        }
    }
}
