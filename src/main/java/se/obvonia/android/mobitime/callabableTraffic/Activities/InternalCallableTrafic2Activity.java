/*
 * Reuses InternalCallableTraficActivity but marks the booking fragment as version 2. It completes
 * bookings itself on a worker thread, in two server steps that share one XSession.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.os.Bundle;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.BookCallableTraficFragment;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FinishBookingLoaderTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RegisterBookingLoaderTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XSession;

/**
 * Books a whole journey with its tickets: the journey is reserved (lj), then the reservation is
 * made a booking (oj) with the journey's ticket, in one server session.
 */
public class InternalCallableTrafic2Activity extends InternalCallableTraficActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Put on the intent before super.onCreate, since the parent copies the intent's extras
        // into the fragment's arguments there.
        getIntent().putExtra(BookCallableTraficFragment.KEY_BOOKING_TYPE_VERSION, 2);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCompleteBooking() {
        final JourneyBookingModel model = getBookingModel();
        final UserSession user = UserSession.getUserSession();
        startLoadingAnimation();
        Async.startWithRunnable(() -> {
            XSession session = new XSession();
            // Both tasks get the same session, so the finishing step continues this reservation;
            // each task returns its result or an Exception.
            Object reserved = new RegisterBookingLoaderTask(this, getRegionID(), model, user, model.ticketCodes, session).loadInBackground();
            if (!failed(reserved)) {
                ((BookedJourney) reserved).setTicketSession(model.journey.ticketSession);
                Object booked = new FinishBookingLoaderTask(this, getRegionID(), (BookedJourney) reserved, session).loadInBackground();
                if (!failed(booked)) {
                    // Only a finished booking reaches onShowBooking, which returns it to the
                    // caller and closes the screen.
                    Async.runOnUiThread(() -> onShowBooking((BookedJourney) booked));
                }
            }
            stopLoadingAnimation();
        });
    }
}
