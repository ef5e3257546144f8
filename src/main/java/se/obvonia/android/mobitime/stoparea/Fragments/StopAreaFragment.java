/*
 * Lists each line and direction leaving a stop area once, with its next departure, from one
 * /cgi/mtc/sad request of up to 30 departures. The request and the dropping of duplicates run on a
 * background thread, and the adapter is set on the UI thread. Tapping a row opens
 * StopAreaDetailsActivity for that line and direction. getDeparturesUri and LinkAdapter are shared
 * with StopAreaDetailsFragment, which shows one line's departures in the same row view.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.StringUtils;

/**
 * The lines leaving a stop area, each with its next departure. A line opens
 * StopAreaDetailsActivity.
 */
public class StopAreaFragment extends XFragment {

    /** The row view of the stop-area lists; the legend shows its icons in the same rows. */
    public static final int viewType = R.layout.stoparea_row;

    public static final String BASEURI_SAD = "/cgi/mtc/sad";

    private static final Logger logger = new Logger("StopAreaFragment");
    private static final int MAX_COUNT = 30;

    private LayerPoint stoparea;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stoparea_list, container, false);
        stoparea = (LayerPoint) getArguments().getSerializable("key_stoparea");
        list = view.findViewById(android.R.id.list);
        list.setOnItemClickListener((parent, row, position, id) -> {
            StopAreaJourneyLink link = (StopAreaJourneyLink) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), StopAreaDetailsActivity.class);
            intent.putExtra("key_line_nr", link.lineNr);
            intent.putExtra("key_line_name", link.towards);
            intent.putExtra("key_stoparea", stoparea);
            intent.putExtra("key_region_id", getArguments().getInt("key_region_id"));
            intent.putExtra("key_region", getRegion());
            startActivityOverride(intent);
        });
        load();
        return view;
    }

    private void load() {
        startLoadingAnimation();
        final String uri = getDeparturesUri(getArguments().getInt("key_region_id"), stoparea, null, null, MAX_COUNT);
        Async.startWithRunnable(() -> {
            // Built on the worker thread and handed to the UI thread only once complete. If
            // loading or parsing throws, whatever was collected so far is shown, empty when the
            // load itself failed, and no message is given.
            List<StopAreaJourneyLink> lines = new ArrayList<>();
            try {
                // The first departure of each line and direction.
                for (StopAreaJourneyLink link : StopAreaJourneyLink.read(XConnector.load(uri))) {
                    // Scans the rows already kept, so a row is kept only when no earlier row in
                    // the reply has the same line number and direction; later departures of that
                    // pair are dropped.
                    boolean seen = false;
                    for (StopAreaJourneyLink line : lines) {
                        seen |= line.lineNr.equals(link.lineNr) && line.towards.equals(link.towards);
                    }
                    if (!seen) {
                        lines.add(link);
                    }
                }
            } catch (Exception e) {
                logger.log(e);
            }
            Async.runOnUiThread(() -> {
                stopLoadingAnimation();
                // The animation stops even after the fragment has been detached, but the list is
                // touched only while it is added.
                if (isAdded()) {
                    list.setAdapter(new LinkAdapter(getActivity(), lines, true));
                }
            });
        });
    }

    /** The departures of a stop area, of one line and direction when lineNr and towards are given. */
    public static String getDeparturesUri(int region, LayerPoint stoparea, String lineNr, String towards, int count) {
        // Region 5, stop area id A1, no line and count 30 give /cgi/mtc/sad?r=5&said=A1&mc=30;
        // with a line number the no and to parameters come before mc. The id, line number and
        // direction are URL-encoded; region and count are appended as numbers.
        StringBuilder sb = new StringBuilder(BASEURI_SAD).append("?r=").append(region)
                .append("&said=").append(StringUtils.urlEncode(stoparea.layerpointId));
        if (lineNr != null) {
            sb.append("&no=").append(StringUtils.urlEncode(lineNr)).append("&to=").append(StringUtils.urlEncode(towards));
        }
        return sb.append("&mc=").append(count).toString();
    }

    /** Departure rows: line, (towards,) time and real-time state. */
    public static class LinkAdapter extends ArrayAdapter<StopAreaJourneyLink> {

        /**
         * True in the line list, where rows of several directions share the screen; false in the
         * details list, which holds a single direction.
         */
        private final boolean showTowards;

        public LinkAdapter(Context context, List<StopAreaJourneyLink> links, boolean showTowards) {
            super(context, viewType, links);
            this.showTowards = showTowards;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view in the row is set on each call, including the
            // icon's visibility in both branches.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            StopAreaJourneyLink link = getItem(position);
            TextView line = row.findViewById(R.id.tvLine);
            line.setText(link.lineNr);
            line.setBackgroundColor(link.lineColor);
            ((TextView) row.findViewById(R.id.tvText)).setText(showTowards ? link.towards + "  " + link.deptime : link.deptime);
            ImageView icon = row.findViewById(R.id.ivIcon);
            // Only indices inside RES_RTIMAGE get an icon; the unknown value Integer.MIN_VALUE and
            // any other out-of-range state hide it. INVISIBLE rather than GONE keeps the icon's
            // space so the texts line up across rows.
            if (link.realtime >= 0 && link.realtime < DrawUtils.RES_RTIMAGE.length) {
                icon.setImageResource(DrawUtils.RES_RTIMAGE[link.realtime]);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }
}
