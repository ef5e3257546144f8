/*
 * Builds the main menu's rows into a RecyclerView on the given activity and opens the chosen
 * screen. show adds eight rows in the order of the index constants, keeps a full copy, and may
 * then drop the event-ticket row. A tap is mapped from its place on screen back to its place in
 * the full copy, and open switches on that index. Each screen is started with the region id and
 * the region as extras; the personal-data screen first loads agreements off the UI thread.
 */
package se.obvonia.android.mobitime.main.Helpers;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.BuyEventTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.main.Adapters.MainMenuRecyclerAdapter;
import se.obvonia.android.mobitime.main.Models.MobiTimeMenuItem;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGPSActivity;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

/**
 * The main menu of the start screens: a row for each screen of the app.
 */
public class MainMenu {

    /**
     * Each constant is a row's index in the full list built by show, so the order of the add calls
     * there must match these values; open switches on them.
     */
    public static final int BUY_TICKET = 0, EVENT_TICKET = 1, PERSONAL_DATA = 2, REGION = 3, MESSAGES = 4, TIMETABLES = 5, STOPS_NEAR_ME = 6, MY_TICKET = 7;

    /** Shows the menu as the activity's content, or in the list of the activity's own layout when it has one. */
    public static void show(final ActivityX activity) {
        // A screen with a list of its own keeps its layout; otherwise main_menu supplies the list
        // that is filled below.
        if (activity.findViewById(R.id.list) == null) {
            activity.setContentView(R.layout.main_menu);
        }
        List<RecyclerRow> rows = new ArrayList<>();
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_ticket, activity.getString(R.string.menu_buy_ticket))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_event, activity.getString(R.string.event_ticket_title))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_about, activity.getString(R.string.menu_personal_data))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_region, activity.getString(R.string.menu_region))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_notification, activity.getString(R.string.menu_messages))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_timetable, activity.getString(R.string.tr_16_615))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_stops, activity.getString(R.string.menu_stops_near_me))));
        rows.add(new RecyclerRow(MainMenuRecyclerAdapter.TYPE_ITEM, new MobiTimeMenuItem(R.drawable.ic_ticket, activity.getString(R.string.menu_my_ticket))));
        // Taken before any removal, so taps can still be mapped to the constants after a row is
        // dropped.
        final List<RecyclerRow> all = new ArrayList<>(rows);
        // Event tickets only where the region has them (a resource without a checksum now is not on the server).
        if (ResourceIdentifier.getIdentifier(activity.getRegionID(), 0, "eventtickets.xml").getValidityChecksum(0).length == 0) {
            // EVENT_TICKET is an int, so this removes by index: the second row goes and every row
            // after it moves up by one.
            rows.remove(EVENT_TICKET);
        }

        RecyclerView list = activity.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A tap gives the position in rows, and indexOf finds that row in all. For example, with
        // the event row gone, position 1 is the personal-data row, which sits at index 2 in all,
        // so open gets PERSONAL_DATA.
        list.setAdapter(new MainMenuRecyclerAdapter(rows, RegionColorExtractor.getColor(activity.getRegion(), RegionColorExtractor.COLOR_SELECTED),
                (item, position) -> open(activity, all.indexOf(rows.get(position)))));
    }

    /** Opens the screen of a row. */
    static void open(final ActivityX activity, int position) {
        switch (position) {
            case BUY_TICKET:
                activity.startActivityOverride(regionIntent(activity, BuyUrbanTicketActivity.class));
                break;
            case EVENT_TICKET:
                activity.startActivityOverride(regionIntent(activity, BuyEventTicketActivity.class));
                break;
            case PERSONAL_DATA:
                // The agreements load on a background thread while the loading animation shows;
                // once they are loaded, the screen opens on the UI thread with them.
                activity.startLoadingAnimation();
                Async.startWithRunnable(() -> {
                    GDPRResourceAgreement gdpr = GDPRResourceAgreement.instanceAndLoadAgreements();
                    Async.runOnUiThread(() -> {
                        activity.stopLoadingAnimation();
                        activity.startActivityOverride(PersonalInformationActivity.getIntent(activity, gdpr, new Vector<>(),
                                activity.getRegion(), null, PersonalInformationActivity.PI_STATE.KNOWN, true));
                    });
                });
                break;
            case REGION:
                activity.startActivityOverride(regionIntent(activity, SwitchRegionActivity.class).putExtra("key_reload", true));
                break;
            case MESSAGES:
                activity.startActivityOverride(regionIntent(activity, NotificationActivity.class));
                break;
            case TIMETABLES:
                activity.startActivityOverride(regionIntent(activity, TimeTableBrowseActivity.class));
                break;
            case STOPS_NEAR_ME:
                activity.startActivityOverride(regionIntent(activity, StopAreaGPSActivity.class));
                break;
            case MY_TICKET:
                // This is the session of the newest bought ticket; when none has been bought the
                // user gets a dialog instead of a ticket screen.
                String session = AppProperties.instance().getNewestBoughtTicket();
                if (session == null) {
                    ActivityX.showDialog(activity, activity.getString(R.string.my_ticket_none));
                } else {
                    activity.startActivityOverride(regionIntent(activity, TicketActivity.class).putExtra(TicketActivity.KEY_TICKET_SESSION, session));
                }
                break;
        }
    }

    /**
     * Every screen opened from the menu gets the current region id and the region under
     * key_region_id and key_region.
     */
    private static Intent regionIntent(ActivityX activity, Class<?> screen) {
        return new Intent(activity, screen).putExtra("key_region_id", activity.getRegionID()).putExtra("key_region", activity.getRegion());
    }
}
