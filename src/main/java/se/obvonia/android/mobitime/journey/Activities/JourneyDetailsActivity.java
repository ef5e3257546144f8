/*
 * Hosts JourneyDetailsFragment2 in a single container and answers its callbacks. onCreate picks
 * the journey, sets its time zone, and passes the fragment the screen's extras plus the result
 * list's settings. Later handlers read those fragment arguments back, so the arguments are the
 * state the activity and fragment share. The price list and the large map replace the details with
 * back-stack entries. A finished booking comes back through onActivityResult and replaces the
 * fragment's journey.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Adapters.SinglePriceSelectionAdapter;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Activities.CallForTransportActivity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.journey.Tasks.GenerateSignsTask;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

/**
 * The details of one journey of a search result (key_result_list), the one numbered
 * key_selected_journey_index from 1, or of the journey a ticket was bought for (key_journey). The
 * screen's extras go on to the details page, so a receipt (key_show_recipt and its keys) shows the
 * same way, and its actions reach the ticket as its details page reaches it. The price choice and
 * the large map show over the details, and back returns to them.
 */
public class JourneyDetailsActivity extends ActivityX implements JourneyDetailsFragment2.IOnAction, JourneyDetailsFragment2.IOnReciptAction, MapFragment.IOnAction {

    private Journey largeMapJourney;
    private MapFragment largeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        setToolbarTitle(R.string.journey_details_title);
        // Only on a fresh start; after recreation the fragment manager brings the details fragment
        // back with its arguments.
        if (savedInstanceState == null) {
            JourneyResultList list = (JourneyResultList) getIntent().getSerializableExtra("key_result_list");
            Journey journey = (Journey) getIntent().getSerializableExtra(JourneyDetailsFragment2.KEY_JOURNEY);
            // Copies every extra, so receipt keys and any others reach the fragment unchanged.
            Bundle args = new Bundle(getIntent().getExtras());
            if (list != null) {
                int index = getIntent().getIntExtra("key_selected_journey_index", 1);
                // Clamps the 1-based index into range. With 3 journeys, 0 gives journey 1, 5 gives
                // journey 3, and 2 gives journey 2. An empty list gives index -1 and throws.
                journey = list.journeys[Math.min(Math.max(index, 1), list.journeys.length) - 1];
                // The whole list is not passed on; only its client settings and result key are.
                args.remove("key_result_list");
                args.putSerializable(JourneyDetailsFragment2.KEY_CLIENT_SETTINGS, list.clientSettings);
                args.putString("key_jrk", list.resultKey);
                // The same result key goes in under two names, key_jrk and key_journey_list_code.
                args.putString("key_journey_list_code", list.resultKey);
            }
            // Needs a journey from one of the two extras. The time zone comes from the screen's
            // region.
            journey.setTimeZone(RegionTimeZone.getTimeZoneForRegion(getRegion()));
            args.putSerializable(JourneyDetailsFragment2.KEY_JOURNEY, journey);
            args.putInt("key_region_id", getRegionID());
            JourneyDetailsFragment2 details = new JourneyDetailsFragment2();
            details.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, details, JourneyDetailsFragment2.TAG).commit();
        }
    }

    private JourneyDetailsFragment2 details() {
        // Looked up by tag on every call rather than kept in a field, so after recreation it is
        // the restored instance.
        return (JourneyDetailsFragment2) getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG);
    }

    /** The tickets chosen on the details page; null until a price is chosen, which means the first. */
    @SuppressWarnings("unchecked")
    private List<RegionJourneyTicketCode> chosenTickets() {
        return (List<RegionJourneyTicketCode>) details().getArguments().getSerializable(JourneyDetailsFragment2.KEY_PRICE_LIST);
    }

    /** Shows a screen over the details; back returns to them. */
    private void showOverDetails(Fragment screen) {
        // replace plus addToBackStack means back pops this screen and the details fragment
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).addToBackStack(null).commit();
    }

    @Override
    public void onShowMessage(String ms) {
        showDialog(this, ms);
    }

    /** There is one journey on the screen, so no page to update. */
    @Override
    public void onUpdatePage(int pos) {
    }

    /** Opens the ways to book the link (or the whole journey, for a negative index) with one ticket of the price shown. */
    @Override
    public void onCallForTrafic(Journey journey, int linkIndex) {
        // Needs the result list among the extras, because it supplies the list code and client
        // settings for the booking model.
        JourneyResultList list = (JourneyResultList) getIntent().getSerializableExtra("key_result_list");
        ArrayList<RegionJourneyTicketCode> tickets = new ArrayList<>();
        // A journey without prices is booked with an empty ticket list.
        if (journey.hasPrices()) {
            JourneyPriceCart cart = new JourneyPriceCart(journey.priceList.prices);
            cart.init(chosenTickets());
            // Only one ticket is added to the list, of the chosen price or, with no choice yet,
            // the first.
            cart.addToList(getRegionID(), 0, tickets);
        }
        // A negative index books the whole journey, and the title then names the first link's
        // stops.
        JourneyLink link = journey.links[Math.max(linkIndex, 0)];
        startActivityForResultOverride(new Intent(this, CallForTransportActivity.class)
                .putExtra(CallForTransportActivity.KEY_JOURNEY_BOOKING_MODEL, new JourneyBookingModel(list.resultKey, linkIndex, journey, tickets, list.clientSettings))
                .putExtra(CallForTransportActivity.KEY_TITLE, link.from.getName() + " - " + link.to.getName())
                .putExtra("key_region_id", getRegionID()).putExtra("key_region", getRegion()), CallForTransportActivity.REQUEST_BOOKING);
    }

    /** A booking made shows on the journey. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; any booking result that carries data is read and shown.
        if (requestCode == CallForTransportActivity.REQUEST_BOOKING && data != null) {
            BookedJourney booked = (BookedJourney) data.getSerializableExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY);
            ((JourneyDetailsFragment2) getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG)).setJourney(booked.order.journey);
        }
    }

    /** Opens the journey's map full size, of the page's map type, with its path and vehicles. */
    @Override
    public void onShowLargeMap(Journey journey) {
        // Kept for onMapLoaded, which draws this journey once the map is ready.
        largeMapJourney = journey;
        // VTM when the region shows journey vehicles on the map, otherwise Google, matching the
        // details page.
        largeMap = MapFragment.initWithType(JourneyDetailsFragment2.hasJourneyVehicleOnMap(getRegion()) ? MapFragment.MAP_TYPE.VTM : MapFragment.MAP_TYPE.GOOGLE,
                journey, getRegion(), this);
        // The map gets a copy of the details' arguments, so keys added to one bundle do not appear
        // in the other.
        largeMap.setArguments(new Bundle(details().getArguments()));
        showOverDetails(largeMap);
    }

    /** The large map can be drawn on: the path with its signs, all of it in view. */
    @Override
    public void onMapLoaded() {
        // Once the signs come back, the route is drawn with them and then the camera fits the
        // whole path.
        new GenerateSignsTask((stop, walk, middle, userCurrentLocation) -> {
            largeMap.addRoute(this, largeMapJourney, stop, walk, middle);
            largeMap.zoomToBounds(largeMapJourney.path, false);
        }).execute(getRegion());
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle oldSelected, Vehicle selected, boolean selectedByUser) {
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData data) {
    }

    @Override
    public void onVehicleInformationUpdated(Vehicle info) {
    }

    @Override
    public void onSelectLink(String fromName, String toName, JourneyLinkData data, GeoPoint point) {
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle info) {
    }

    @Override
    public void onVehicleUpdated(Vehicle info) {
    }

    /** Buys the price chosen (the first until one is chosen), as a single ticket is bought; the ticket keeps the journey. */
    @Override
    public void onBuyJourney(Journey journey) {
        // chosenTickets is null until a price is picked, and then the first price is bought.
        JourneyPrice price = journey.getPrice(chosenTickets());
        // The purchase takes the journey from the screen's intent, as it takes the purchase id.
        getIntent().putExtra(JourneyDetailsFragment2.KEY_JOURNEY, journey);
        BuyUrbanTicketActivity.onBuyTicket(this, getRegionID(), null, price.code, price.price, journey.getDepTime() + " - " + journey.getArrTime(), price.typename);
    }

    @Override
    public void onShareToCalendar(Journey journey) {
        // Opens the calendar's new-event form, spanning departure to arrival and titled from the
        // first link's start to the last link's end.
        startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, journey.deptime.time)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, journey.arrtime.time)
                .putExtra(CalendarContract.Events.TITLE, journey.links[0].from.getName() + " - " + journey.links[journey.links.length - 1].to.getName()));
    }

    /** Lists the journey's prices to choose one; the chosen price shows on the page and is bought. */
    @Override
    public void onChangePrice() {
        final JourneyDetailsFragment2 details = details();
        Journey journey = (Journey) details.getArguments().getSerializable(JourneyDetailsFragment2.KEY_JOURNEY);
        // With no prices, nothing opens.
        if (!journey.hasPrices()) {
            return;
        }
        ListFragment prices = new ListFragment();
        // Choosing a price stores a one-ticket list on the details page and pops back to it, so
        // later calls to chosenTickets and getPrice see that price.
        prices.setListAdapter(new SinglePriceSelectionAdapter(this, journey.priceList.prices, (price, index) -> {
            ArrayList<RegionJourneyTicketCode> chosen = new ArrayList<>();
            chosen.add(new RegionJourneyTicketCode(getRegionID(), 1, index, price.type, 0));
            details.setTicketListCodes(chosen);
            getSupportFragmentManager().popBackStack();
        }, Arrays.asList(journey.priceList.prices).indexOf(journey.getPrice(chosenTickets())), R.layout.price_selection_row, getRegionID(), 1));
        showOverDetails(prices);
    }

    /** The ticket of the receipt. */
    private PatternTicketPreview receiptTicket() {
        // Only a receipt carries this argument, and the receipt handlers below depend on it.
        return (PatternTicketPreview) details().getArguments().getSerializable(JourneyDetailsFragment2.KEY_TICKET_PREVIEW);
    }

    @Override
    public void onSendRecipt(String mailto) {
        TicketActivity.sendReceipt(this, receiptTicket().session, mailto);
    }

    /** The ticket is credited: the receipt shows it. */
    @Override
    public void onTicketRefunded() {
        details().onTicketRefunded(receiptTicket());
    }

    @Override
    public void onShowTerms() {
        Bundle information = details().getArguments().getBundle(JourneyDetailsFragment2.KEY_EXTRA_INFORMATION);
        // Needs the extra information bundle among the details' arguments.
        showDialog(this, information.getString(JourneyDetailsFragment2.KEY_TERMS_LABEL), information.getString("key_terms"));
    }

    @Override
    public void onRefundTicket() {
        // onTicketRefunded is handed over as the callback, so the receipt updates once the refund
        // finishes.
        TicketActivity.refundTicket(this, receiptTicket(), this::onTicketRefunded);
    }

    /** Opens the bookings of the order's region, where the order is shown. */
    @Override
    public void onShowOrder(OrderTicketModel model) {
        // The region is read from the database by the order's region id; it is null when that
        // region is not stored.
        startActivityOverride(new Intent(this, MyBookedJourneysActivity.class).putExtra("key_region_id", model.region)
                .putExtra("key_region", Region.getRegion(MobiTimeDBOpenHelper.getInstance(), model.region)));
    }
}
