/*
 * Shows the departures of one line and direction at a stop area, from the /cgi/mtc/sad list built
 * by StopAreaFragment.getDeparturesUri with at most ten rows. The fragment arguments give the stop
 * area, header colour, line and the departure to preselect; onRefresh loads on a background thread
 * and hands the rows to showDepartures on the UI thread. The checked departure and its direction
 * are kept in fields so the host can read them, and every user action goes to the attached context
 * through IOnAction.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;

/**
 * The departures of one line and direction from a stop area. One departure is selected (the one
 * the map had selected, else the next); a tap on a departure selects it and shows its details, and
 * the map button shows the line's vehicles.
 */
public class StopAreaDetailsFragment extends XFragment {

    public interface IOnAction {
        void onShowInformation();

        void onShowLargeMap(LayerPoint lp);

        void onRowSelected(StopAreaJourneyLink link, LayerPoint layerPoint);

        void onInvalidateOptionsMenu();

        void onChangeTitle(String title);

        void onShowMessage(String message, boolean isAlert);
    }

    private static final Logger logger = new Logger("StopAreaDetailsFragment");
    private static final int MAX_COUNT = 10;

    /**
     * Set only when the attaching context implements IOnAction; every callback below goes through
     * it.
     */
    private IOnAction listener;
    private LayerPoint stoparea;
    /**
     * Clock text of the checked row; it carries the choice across refreshes and is matched against
     * the loaded rows' deptime.
     */
    private String selectedDeparture;
    private String towards;
    private ListView list;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        if (context instanceof IOnAction) {
            listener = (IOnAction) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stoparea_details, container, false);
        Bundle args = getArguments();
        stoparea = (LayerPoint) args.getSerializable("key_stoparea");
        towards = args.getString("key_line_name");
        selectedDeparture = args.getString("key_selected_departure");

        TextView header = view.findViewById(R.id.tvHeader);
        header.setText(stoparea.name);
        header.setTextColor(args.getInt("key_headertextcolor"));
        header.setBackgroundColor(RegionColorExtractor.getColorHeader(getRegion()));

        list = view.findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener((parent, row, position, id) -> {
            StopAreaJourneyLink link = (StopAreaJourneyLink) parent.getItemAtPosition(position);
            // Remembering the tapped time keeps the same row checked when onRefresh reloads; the
            // ListView checks the row itself because of the single-choice mode.
            selectedDeparture = link.deptime;
            listener.onRowSelected(link, stoparea);
        });
        view.findViewById(R.id.btnMap).setOnClickListener(v -> listener.onShowLargeMap(stoparea));
        onRefresh();
        return view;
    }

    /** Loads the departures anew. */
    public void onRefresh() {
        startLoadingAnimation();
        Bundle args = getArguments();
        final String uri = StopAreaFragment.getDeparturesUri(args.getInt("key_region_id"), stoparea,
                args.getString("key_linedesc"), args.getString("key_line_name"), MAX_COUNT);
        Async.startWithRunnable(() -> {
            StopAreaJourneyLink[] links = null;
            try {
                links = StopAreaJourneyLink.read(XConnector.load(uri));
            } catch (Exception e) {
                logger.log(e);
            }
            final StopAreaJourneyLink[] loaded = links;
            // Back on the UI thread the animation stops before the isAdded check, so it never
            // stays on after the fragment has left. A null array means the load or parse threw and
            // raises an alert message; an empty reply gives an empty list with no message.
            Async.runOnUiThread(() -> {
                stopLoadingAnimation();
                if (!isAdded()) {
                    return;
                }
                if (loaded == null) {
                    listener.onShowMessage(getString(R.string.stoparea_load_failed), true);
                    return;
                }
                showDepartures(loaded);
                listener.onInvalidateOptionsMenu();
            });
        });
    }

    private void showDepartures(StopAreaJourneyLink[] links) {
        list.setAdapter(new StopAreaFragment.LinkAdapter(getActivity(), Arrays.asList(links), false));
        // Defaults to the first row; the loop overrides it with the last row whose time equals
        // selectedDeparture. For times 12:05, 12:15, 12:15 and a selection of 12:15 the result is
        // index 2; with no match it stays 0, and with no rows nothing is checked and both fields
        // keep their values.
        int selected = links.length > 0 ? 0 : -1;
        for (int i = 0; i < links.length; i++) {
            if (links[i].deptime.equals(selectedDeparture)) {
                selected = i;
            }
        }
        if (selected >= 0) {
            // The fields follow the checked row, so getTowards and getSelectedVehicleDeparture
            // report what is shown.
            towards = links[selected].towards;
            selectedDeparture = links[selected].deptime;
            list.setItemChecked(selected, true);
        }
    }

    /** The selected departure's time text, which the map selects its vehicle by. */
    public String getSelectedVehicleDeparture() {
        return selectedDeparture;
    }

    public String getTowards() {
        return towards;
    }
}
