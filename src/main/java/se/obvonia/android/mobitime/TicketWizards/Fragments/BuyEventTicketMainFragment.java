/*
 * Shows the event ticket screen for the current region. It downloads the region's event ticket
 * resource, builds the event and departure area lists, and passes selections, help text, errors
 * and purchases to the host activity through IOnAction. Data moves from fetchEventTicketsData
 * through process, which decompresses and parses the bytes, to onSuccess, which stores the
 * SMSTicketType tree in regiontype and builds the events and departure_areas name arrays. The two
 * selected indexes are shared state: the host changes them through the setters, they survive
 * recreation through the saved bundle, and every value lookup and the buy action read regiontype
 * at those indexes.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Fragments.Urban_ticket_fragment;
import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

/**
 * Implements the task's pre-process hook to parse the raw bytes and its download callbacks to
 * receive the result.
 */
public class BuyEventTicketMainFragment extends XFragment implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
    public static final String TAG = "BuyEventTicketMainFragment.TAG";
    public static final String KEY_INDEX_EVENT = "key_index_event";
    public static final String KEY_INDEX_DEPARTURE = "key_index_departure";

    /**
     * -1 marks that no departure area is chosen; it is also stored in selectedEventIndex when
     * there are no events.
     */
    private static final int DEPARTURE_NOT_SELECTED = -1;


    // keep track of selected items
    private int selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;
    /**
     * Starts at 0, the first event.
     */
    private int selectedEventIndex;

    /**
     * Names listed in the same order as the tree's children, so a list index is also a child
     * index.
     */
    private String[] events;
    private String[] departure_areas;

    /**
     * Parsed tree whose children are events, each with departure areas as children; null until the
     * download succeeds.
     */
    private SMSTicketType regiontype;

    private IOnAction listener;

    protected View mainContents;

    // ButterKnife UI elements
    @BindView(R.id.urbanTicketSelectionTextView)
    protected EditText typeSelection;

    @BindView(R.id.urbanTypeSelectionTextView)
    protected EditText ticketSelection;

    @BindView(R.id.urbanBuyButton)
    protected Button buyButton;

    @BindView(R.id.textView1)
    protected TextView tvDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.buy_event_ticket_fragment_layout, container, false);
        ButterKnife.bind(this, v);
        setHasOptionsMenu(true);
        mainContents = v;
        // Kept invisible until updateUI runs with data.
        mainContents.setVisibility(View.INVISIBLE);

        // showing headline
        Region r = ((ActivityX) this.getActivity()).getRegion();
        ((TextView) v.findViewById(R.id.tvRegionHeadline)).setText(r.name);
        // A recreated fragment keeps the event and departure area that were chosen.
        if (savedInstanceState != null) {
            // Restored indexes are range-checked against the downloaded data before use.
            selectedDepartureAreaIndex = savedInstanceState.getInt(KEY_INDEX_DEPARTURE, DEPARTURE_NOT_SELECTED);
            selectedEventIndex = savedInstanceState.getInt(KEY_INDEX_EVENT);
        }
        fetchEventTicketsData(r);

        return v;
    }

    private void fetchEventTicketsData(Region region)
    {
        startLoadingAnimation();
        FetchResourceTask task = new FetchResourceTask(region.regionId, this, this);
        // Fetches eventtickets.xml for the region id; process and then onSuccess or onError are
        // called on this fragment.
        task.execute("eventtickets.xml");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INDEX_DEPARTURE, selectedDepartureAreaIndex);
        outState.putInt(KEY_INDEX_EVENT, selectedEventIndex);
    }

    public void setSelectedDepartureAreaIndex(int index)
    {
        // Persists the chosen area's value before redrawing.
        selectedDepartureAreaIndex = index;
        saveDepartureAreaToPrefs();
        updateUI();
    }

    public void setSelectedEventIndex(int index)
    {
        // reset departure when a new event is selected
        if (selectedEventIndex != index)
        {
            selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;
        }

        selectedEventIndex = index;
        // Rebuilding the area list also resets an area index that is out of range for the new
        // event.
        updateDepartureAreas();
        updateUI();
    }

    @Override
    public void onSuccess(Object data)
    {
        stopLoadingAnimation();
        if (data instanceof SMSTicketType)
        {
            regiontype = (SMSTicketType) data;
            parseSmsTicketTypeAndUpdateUI(regiontype);
        }
    }

    private void parseSmsTicketTypeAndUpdateUI(SMSTicketType smsTicketType)
    {
        try
        {
            // LOAD DATA FROM PERSISTENT PREF
            ActivityX.readFromPrefs("key_event_ticket_departure", null);
            int di = selectedDepartureAreaIndex;
            int ei = selectedEventIndex;
            int index = 0;
            String[] eventsTmp = new String[smsTicketType.childs.length];
            try
            {
                // The loop has no bound of its own: it ends when index passes the last child and
                // the access throws, which the empty catch swallows, leaving one name per child.
                while (index >= 0)
                {
                    SMSTicketType entry = smsTicketType.childs[index];
                    eventsTmp[index++] = entry.getValue(SMSTicketType.VALUE_NAME);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            events = eventsTmp;

            selectedDepartureAreaIndex = di;
            selectedEventIndex = ei;
            // An index past the list, such as 5 restored when only 3 events exist, falls back to
            // the first event.
            if (selectedEventIndex >= eventsTmp.length)
            {
                LogUtils.d("Event", "Eventindex > len");
                selectedEventIndex = 0;
            }
            // With no events the index becomes -1, so updateDepartureAreas leaves departure_areas
            // null.
            if (eventsTmp.length == 0)
            {
                selectedEventIndex = DEPARTURE_NOT_SELECTED;
            }

            updateDepartureAreas();

            updateUI();
        }
        catch (Exception e)
        {
            // Parse failures are reported the same way as download errors.
            onError(e);
        }
    }

    /**
     * Save departure area section to Persistent Preference when this section is changed
     */
    private void saveDepartureAreaToPrefs()
    {
        // Runs only when an event is selected; an area index out of range for it, including -1,
        // throws and is caught, so nothing is saved.
        if (selectedEventIndex != DEPARTURE_NOT_SELECTED)
        {
            SMSTicketType event = regiontype.childs[selectedEventIndex];
            try
            {
                // Stores the area's value at index 3 under the same key that
                // parseSmsTicketTypeAndUpdateUI reads.
                ActivityX.saveToPrefs("key_event_ticket_departure", event.childs[selectedDepartureAreaIndex].getValue(3));
            }catch(ArrayIndexOutOfBoundsException e) {e.printStackTrace();}
        }
    }

    private void updateDepartureAreas()
    {
        // Here we determine the departure areas based on the selected event.
        String[] areaTemp = null;
        // With no event, departure_areas becomes null.
        if (selectedEventIndex != DEPARTURE_NOT_SELECTED)
        {
            SMSTicketType event = regiontype.childs[selectedEventIndex];
            int index = 0;
            areaTemp = new String[event.childs.length];
            try
            {
                while (index >= 0)
                {
                    SMSTicketType entry = event.childs[index];
                    areaTemp[index++] = entry.getValue(SMSTicketType.VALUE_NAME);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        departure_areas = areaTemp;

        // An event with 2 areas and a stored index of 4 resets to -1, so an area must be picked
        // again.
        if (departure_areas == null || selectedDepartureAreaIndex >= departure_areas.length)
        {
            LogUtils.d("Event", "AreaIndex >= len");
            selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;
        }
    }

    @Override
    public void onError(Exception e)
    {
        stopLoadingAnimation();
        // Without an attached host, only the loading animation is stopped.
        if (listener != null)
            listener.onShowMessage(DialogMessages.getErrorMessage(e), true);
    }

    @Override
    public Object process(byte[] data) throws Exception
    {
        // uncompress the data before parsing it
        ByteArrayInput inputStream = new ByteArrayInput(IOUtils.uncompress(data));
        // onSuccess accepts the result only if it is an SMSTicketType.
        return BuyUrbanTicketActivity.parseData(inputStream);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context)
    {
        super.onHandleFragmentAttatch(context);
        try
        {
            // The host must implement IOnAction; otherwise listener stays null and every callback
            // to it is skipped.
            listener = (IOnAction) context;
        } catch (ClassCastException e)
        {
            // TODO handle this case
        }
    }

    private void updateUI()
    {
        try {
            // Calls made while the fragment is not added do nothing; any exception below is
            // printed instead of thrown.
            if (this.isAdded()) {
                mainContents.setVisibility(View.VISIBLE);
                String location = null;
                try {
                    // Guarded on its own so a failed lookup still lets the rest of the screen
                    // update.
                    location = getValue(SMSTicketType.VALUE_LOCATION);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // update event text
                if (events != null && events.length > 0) {
                    // The index is in range here because parsing resets it when it is too large.
                    String selection = events[selectedEventIndex];
                    ticketSelection.setText(selection);
                } else {
                    ticketSelection.setText("-");
                }


                // update departure text
                if (departure_areas != null && departure_areas.length > 0) {
                    // Location A and area B show as A - B; with no area chosen, a prompt string is
                    // shown in black.
                    if (selectedDepartureAreaIndex != DEPARTURE_NOT_SELECTED) {
                        StringBuilder text = new StringBuilder();
                        if (location != null && location.length() > 0) {
                            text.append(location);
                            text.append(" - ");
                        }
                        text.append(departure_areas[selectedDepartureAreaIndex]);

                        typeSelection.setText(text.toString());
                    } else {
                        typeSelection.setText(getString(R.string.tr_16_152));
                        typeSelection.setTextColor(Color.BLACK);
                    }
                } else {
                    typeSelection.setText("-");
                }

                // A picker opens only when there is more than one choice; otherwise the field's
                // background is removed.
                if (departure_areas != null && departure_areas.length > 1) {
                    typeSelection.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (listener != null)
                                listener.onSelectDepartureLocation(SingleChoiseItem.createFromStringArray(departure_areas), selectedDepartureAreaIndex);
                        }
                    });
                } else {
                    BrandHelper.setBackground(typeSelection, null);
                }

                if (events != null && events.length > 1) {
                    ticketSelection.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (listener != null)
                                listener.onSelectEvent(SingleChoiseItem.createFromStringArray(events), selectedEventIndex);
                        }
                    });
                } else {
                    BrandHelper.setBackground(ticketSelection, null);
                }

                // The buy button is disabled when either list is missing or empty, and enabled again
                // once both have entries.
                buyButton.setEnabled(!(events == null || events.length == 0 || departure_areas == null || departure_areas.length == 0));

                tvDescription.setText(getNoteText());
                // Rebuilds the options menu so the help item appears once regiontype is set.
                this.getActivity().invalidateOptionsMenu();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String getInformationText()
    {
        if (regiontype != null) {
            // Joins the short and long info with a blank line, and falls back to a default string
            // when both are missing or no data has loaded.
            StringBuffer info = new StringBuffer();
            String tmp = getValue(SMSTicketType.VALUE_SHORT_INFO);

            if (tmp != null) {
                info.append(tmp);
            }
            tmp = getValue(SMSTicketType.VALUE_LONG_INFO);
            if (tmp != null) {
                if (info.length() > 0) {
                    info.append("\n\n");
                }
                info.append(tmp);
            }
            if (info.length() == 0) {
                info.append(getString(R.string.tr_16_135));
            }
            return info.toString();
        } else {
            return getString(R.string.tr_16_135);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_help)
        {
            if (listener != null)
                listener.onShowMessage(getInformationText(), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The help item is added only after data has loaded.
        if (isAdded() && regiontype != null)
        {
            inflater.inflate(R.menu.information, menu);
            ActivityX.brandMenuItem(menu.findItem(R.id.menu_help),
            getColor(RegionColorExtractor.COLOR_HEADER_TEXT, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
        }
    }

    private String getNoteText()
    {
        StringBuilder brandingString = new StringBuilder();

        // Only the long info is shown below the fields; the result is empty when it is missing.
        String val = getValue(SMSTicketType.VALUE_LONG_INFO);
        if (val != null) {
            brandingString.append(val);
        }
        return brandingString.toString();
    }

    @OnClick(R.id.urbanBuyButton)
    protected void onBuyButtonClick()
    {
        if (listener != null) {
            // With an area chosen, the values at indexes 0 and 3, the location, and the event and
            // area names go to onBuyTicket; without one, the area picker opens with index 0 as the
            // current choice.
            if (selectedDepartureAreaIndex != DEPARTURE_NOT_SELECTED) {
                String user = getValue(0);
                String pass = getValue(3);
                String location = getValue(SMSTicketType.VALUE_LOCATION);

                SMSTicketType event = regiontype.childs[selectedEventIndex];
                SMSTicketType departureArea = event.childs[selectedDepartureAreaIndex];
                String eventname = event.getValue(SMSTicketType.VALUE_NAME);
                String areaname = departureArea.getValue(SMSTicketType.VALUE_NAME);

                listener.onBuyTicket(user, pass, location, eventname, areaname);
            } else {
                listener.onSelectDepartureLocation(SingleChoiseItem.createFromStringArray(departure_areas), 0);
            }
        }
    }

    protected String getValue(int index)
    {
        // Every lookup goes through the static helper with the current tree and both indexes.
        return Urban_ticket_fragment.getValue(regiontype, selectedEventIndex, selectedDepartureAreaIndex, index);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so no callback reaches a detached activity.
        listener = null;
    }

    /**
     * Implemented by the host activity; it receives picker requests, messages and the purchase
     * details.
     */
    public interface IOnAction
    {
        void onSelectDepartureLocation(final SingleChoiseItem[] departure_areas, int selectedDepartureAreaIndex);

        void onSelectEvent(final SingleChoiseItem[] events, int selectedEventindex);

        void onShowMessage(String string, boolean error);

        void onBuyTicket(String username, String password, String departure, String event, String departureAreaName);
    }
}
