package se.obvonia.android.mobitime.journey.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Activities.CallForTransportActivity;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;

/**
 * The details of one journey of a search result (key_result_list), the one numbered
 * key_selected_journey_index from 1. The screen's extras go on to the details page, so a receipt
 * (key_show_recipt and its keys) shows the same way.
 */
public class JourneyDetailsActivity extends ActivityX implements JourneyDetailsFragment2.IOnAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        setToolbarTitle(R.string.journey_details_title);
        if (savedInstanceState == null) {
            JourneyResultList list = (JourneyResultList) getIntent().getSerializableExtra("key_result_list");
            int index = getIntent().getIntExtra("key_selected_journey_index", 1);
            Journey journey = list.journeys[Math.min(Math.max(index, 1), list.journeys.length) - 1];
            journey.setTimeZone(RegionTimeZone.getTimeZoneForRegion(getRegion()));
            Bundle args = new Bundle(getIntent().getExtras());
            args.remove("key_result_list");
            args.putSerializable(JourneyDetailsFragment2.KEY_JOURNEY, journey);
            args.putSerializable(JourneyDetailsFragment2.KEY_CLIENT_SETTINGS, list.clientSettings);
            args.putString("key_jrk", list.resultKey);
            args.putString("key_journey_list_code", list.resultKey);
            args.putInt("key_region_id", getRegionID());
            JourneyDetailsFragment2 details = new JourneyDetailsFragment2();
            details.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, details, JourneyDetailsFragment2.TAG).commit();
        }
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
        JourneyResultList list = (JourneyResultList) getIntent().getSerializableExtra("key_result_list");
        ArrayList<RegionJourneyTicketCode> tickets = new ArrayList<>();
        if (journey.hasPrices()) {
            JourneyPriceCart cart = new JourneyPriceCart(journey.priceList.prices);
            cart.init(null);
            cart.addToList(getRegionID(), 0, tickets);
        }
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
        if (requestCode == CallForTransportActivity.REQUEST_BOOKING && data != null) {
            BookedJourney booked = (BookedJourney) data.getSerializableExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY);
            ((JourneyDetailsFragment2) getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG)).setJourney(booked.order.journey);
        }
    }

    /** There is no larger journey map than the one on the page. */
    @Override
    public void onShowLargeMap(Journey journey) {
    }

    /** Buys the price shown, as a single ticket is bought. */
    @Override
    public void onBuyJourney(Journey journey) {
        JourneyPrice price = journey.getPrice(null);
        BuyUrbanTicketActivity.onBuyTicket(this, getRegionID(), null, price.code, price.price, journey.getDepTime() + " - " + journey.getArrTime(), price.typename);
    }

    @Override
    public void onShareToCalendar(Journey journey) {
        startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, journey.deptime.time)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, journey.arrtime.time)
                .putExtra(CalendarContract.Events.TITLE, journey.links[0].from.getName() + " - " + journey.links[journey.links.length - 1].to.getName()));
    }

    /** The price shown is the one bought. */
    @Override
    public void onChangePrice() {
    }
}
