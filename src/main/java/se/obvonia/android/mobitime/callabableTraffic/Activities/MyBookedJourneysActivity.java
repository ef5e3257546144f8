/*
 * Lists the user's bookings in a RecyclerView built in code, fetching them on a worker thread when
 * the screen is created and again after a cancellation. Choosing a row fetches that order again,
 * from its own region and with the row's user session, and shows a summary in a dialog whose
 * negative button cancels the booking. Each server task returns its result or an Exception, and
 * failed() turns an Exception into an error dialog.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Adapters.BookedJourneysAdapter;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.CancelReservationTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FetchReservedBookingTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FetchReservedJourneysTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * The user's bookings in the region. A chosen booking is fetched anew and shown, and can be
 * cancelled.
 */
public class MyBookedJourneysActivity extends ActivityX implements BookedJourneysAdapter.IBookedJourneysAdapterCallbacks {

    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.my_bookings);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        setContentView(list);
        // Runs on every creation, recreation included, since the list is not saved.
        load();
    }

    private void load() {
        startLoadingAnimation();
        Async.startWithRunnable(() -> {
            Object data = new FetchReservedJourneysTask(this, getRegionID(), UserSession.getUserSession()).loadInBackground();
            // Stopped before the result is checked, so the spinner also goes away on failure.
            stopLoadingAnimation();
            if (failed(data)) {
                return;
            }
            // Without bookings (or logged out) there is nothing to list.
            List<RecyclerRow> rows = new ArrayList<>();
            List<Region> regions = new ArrayList<>();
            if (data != null) {
                FetchReservedJourneysTask.ReservedJourneysData reserved = (FetchReservedJourneysTask.ReservedJourneysData) data;
                for (BookedJourney booked : reserved.bookedJourneys) {
                    rows.add(new RecyclerRow(BookedJourneysAdapter.TYPE_ORDER, booked));
                }
                // The regions from the reply go to the adapter along with the rows.
                regions = reserved.regions;
            }
            final List<Region> known = regions;
            // The adapter is set on the UI thread; an empty row list still replaces any earlier
            // adapter.
            Async.runOnUiThread(() -> list.setAdapter(new BookedJourneysAdapter(this, rows, known, this)));
        });
    }

    @Override
    public void onShowBookedOrder(final BookedJourney bookedJourney) {
        Async.startWithRunnable(() -> {
            // The order is fetched from its own region rather than the screen's, with the session
            // stored on the row.
            final Object fetched = new FetchReservedBookingTask(this, bookedJourney.order.regionID, bookedJourney.order.order, bookedJourney.userSession).loadInBackground();
            if (failed(fetched)) {
                return;
            }
            Journey journey = ((BookedJourney) fetched).order.journey;
            // First line is the order number, second the departure date and time, first stop,
            // arrival time and last stop; links must hold at least one link.
            final String text = getString(R.string.booking_number_label, bookedJourney.order.order) + "\n" + journey.depdate + " "
                    + journey.getDepTime() + " " + journey.links[0].from.getName() + " - " + journey.getArrTime() + " " + journey.links[journey.links.length - 1].to.getName();
            Async.runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.tr_0_0, null)
                    .setNegativeButton(R.string.booking_cancel, (dialog, which) -> cancel((BookedJourney) fetched)).show());
        });
    }

    private void cancel(final BookedJourney booked) {
        Async.startWithRunnable(() -> {
            if (!failed(new CancelReservationTask(this, booked).loadInBackground())) {
                // After a cancellation the whole list is fetched again rather than dropping one
                // row.
                Async.runOnUiThread(this::load);
            }
        });
    }
}
