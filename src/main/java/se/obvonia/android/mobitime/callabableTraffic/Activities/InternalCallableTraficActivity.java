/*
 * Drives the booking fragment. On first creation it copies the intent's extras, the region id and
 * the stored user session into the fragment's arguments, and afterwards it answers the fragment's
 * callbacks. Logging in takes two dialogs, first name and number and then the code. Each dialog is
 * followed by a server task on a worker thread, and an Exception result is shown as an error. A
 * registered session is written to storage and handed to the fragment, and a finished booking goes
 * back as the activity result.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.BookCallableTraficFragment;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RegisterAccountTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RequestAccountActivationCodeTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.tasks.WriteUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * Books a link of a journey in the app: hosts BookCallableTraficFragment with the saved user
 * session, logs the user in when asked (a code is texted to the number), and hands the booking
 * back to the caller.
 */
public class InternalCallableTraficActivity extends ActivityX implements BookCallableTraficFragment.IBookCallableTraficCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        setToolbarTitle(R.string.tr_16_465);
        // Only on a fresh start; after recreation the fragment manager restores the fragment under
        // its TAG.
        if (savedInstanceState == null) {
            // A copy of the extras, so adding keys leaves the intent unchanged; the intent must
            // carry extras.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putInt("key_region_id", getRegionID());
            args.putSerializable("key_usersession", UserSession.getUserSession());
            BookCallableTraficFragment booking = new BookCallableTraficFragment();
            booking.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, booking, BookCallableTraficFragment.TAG).commit();
        }
    }

    protected BookCallableTraficFragment getBookingFragment() {
        // Looked up by TAG each time rather than kept in a field, so the instance restored after
        // recreation is the one used.
        return (BookCallableTraficFragment) getSupportFragmentManager().findFragmentByTag(BookCallableTraficFragment.TAG);
    }

    protected JourneyBookingModel getBookingModel() {
        return (JourneyBookingModel) getIntent().getSerializableExtra(CallForTransportActivity.KEY_JOURNEY_BOOKING_MODEL);
    }

    /** The booking is made: it goes back to the journey, which shows it booked. */
    @Override
    public void onShowBooking(BookedJourney bookedJourney) {
        // The booked link's index goes with the booking so the caller knows which link of the
        // journey it covers.
        setResult(RESULT_OK, new Intent().putExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY, bookedJourney)
                .putExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY_LINK_INDEX, bookedJourney.getLinkIndex()));
        finish();
    }

    @Override
    public void onShowDialog(String message) {
        showDialog(this, message);
    }

    @Override
    public void onLoginLogout(UserSession userSession) {
        // The dialogs edit a new UserSession built from the given one; only the session the server
        // registers reaches the fragment.
        final UserSession user = new UserSession(userSession);
        final EditText name = field(R.string.booking_name, user.name);
        final EditText number = field(R.string.booking_number, user.number);
        // Cancelling either dialog ends the flow and sends nothing.
        ask(() -> {
            user.name = name.getText().toString();
            user.number = number.getText().toString();
            Async.startWithRunnable(() -> {
                // The code dialog follows only when the code request did not fail, and it is built
                // on the UI thread because the task ran on a worker.
                if (!failed(new RequestAccountActivationCodeTask(this, user, getRegionID()).loadInBackground())) {
                    Async.runOnUiThread(() -> {
                        EditText code = field(R.string.booking_code, null);
                        ask(() -> register(user, code.getText().toString()), code);
                    });
                }
            });
        }, name, number);
    }

    private void register(final UserSession user, final String code) {
        Async.startWithRunnable(() -> {
            Object reply = new RegisterAccountTask(this, user, code, getRegionID()).loadInBackground();
            if (!failed(reply)) {
                UserSession registered = ((RequestTransportMethodsReply) reply).userSession;
                // Written synchronously on this worker thread before the fragment gets it, so the
                // stored session is already current when the UI updates.
                new WriteUserSessionTask(registered).doWorkSync();
                Async.runOnUiThread(() -> getBookingFragment().setUserSession(registered));
            }
        });
    }

    private EditText field(int hint, String text) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(text);
        return field;
    }

    /**
     * Each call builds a new form. OK runs ok on the UI thread, so ok must move server work off
     * that thread, as both callers do.
     */
    private void ask(final Runnable ok, EditText... fields) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (EditText field : fields) {
            form.addView(field);
        }
        new AlertDialog.Builder(this).setTitle(R.string.booking_log_in).setView(form)
                .setPositiveButton(R.string.tr_0_0, (dialog, which) -> ok.run()).setNegativeButton(R.string.tr_0_5, null).show();
    }

    @Override
    public void onShowBookingTerms() {
        // Shows the terms text from the booking model's method.
        showDialog(this, getBookingModel().method.short_rtm_terms);
    }

    @Override
    public void onRequestUserAction(String string, final int requestCode) {
        // Both buttons report to the fragment with which, so the fragment tells the choices apart
        // by that button constant.
        new AlertDialog.Builder(this).setMessage(string)
                .setPositiveButton(R.string.tr_0_0, (dialog, which) -> getBookingFragment().onErrorUserAction(requestCode, which))
                .setNegativeButton(R.string.tr_0_5, (dialog, which) -> getBookingFragment().onErrorUserAction(requestCode, which)).show();
    }

    @Override
    public void onCompleteBooking() {
        // Hands the request back to the fragment; the version 2 subclass overrides this and books
        // itself.
        getBookingFragment().onCompleteBooking();
    }
}
