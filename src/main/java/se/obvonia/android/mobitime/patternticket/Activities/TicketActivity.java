/*
 * Loads a bought ticket from the server for the session in the intent, draws its pattern in
 * PatternView and reacts to the pattern's buttons. onCreate fetches the ticket off the UI thread
 * and showTicket installs it; after that a barcode thread runs only between onResume and onPause,
 * and the resumed flag covers the ticket arriving either before or after resume. Button taps go
 * from PatternView to onTicketButton, which credits the ticket, opens its details or starts a
 * purchase. The static helpers load, credit and keep tickets and journeys in the global PbDB as
 * JSON, under KEY_TICKET or KEY_JOURNEY plus the session.
 */
package se.obvonia.android.mobitime.patternticket.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.layer.LayerListener;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.patternticket.Barcode.Tasks.PatternTicketBarcodeThread;
import se.obvonia.android.mobitime.patternticket.Details.Fragments.UrbanTicketTicketDetailsFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.PatternTimeSlice;
import se.obvonia.android.mobitime.payment.Tasks.RefundTicketLoaderTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Shows a bought ticket (extra "key_ticket_session"): its pattern as the server gives it, with the
 * dynamic barcode made anew while the screen shows, and the details page that the pattern's
 * buttons open. The bought tickets are kept as JSON in the global PbDB, one key for each ticket
 * session, and so is the journey a ticket was bought for: its details are that journey's receipt.
 */
public class TicketActivity extends ActivityX implements UrbanTicketTicketDetailsFragment.IOnAction, LayerListener {

    public static final String KEY_TICKET_SESSION = "key_ticket_session";
    public static final String KEY_TICKET = "ticket_";
    /**
     * Keys are a prefix plus the session: session abc is kept as ticket_abc, and its journey as
     * journey_abc.
     */
    public static final String KEY_JOURNEY = "journey_";

    /** The ticket of a session: "?s=session". */
    public static final String TICKET_URI = MobitimeRequests.BASEURI + "/ptt";
    /** Sends the receipt of a ticket: "?s=session&e=address". */
    public static final String RECEIPT_URI = MobitimeRequests.BASEURI + "/ptr";

    /** Draws a ticket's pattern and tells the screen which of its buttons is tapped. */
    public static class PatternView extends View {

        /** How often the pattern is drawn again, for its clocks and animations (ms). */
        private static final long REDRAW = 100;

        private final XPaint paint = new XPaint();
        private final List<TicketButton> buttons = new ArrayList<>();
        private PatternTicket ticket;
        private Region region;
        /**
         * The button held down since ACTION_DOWN, or null.
         */
        private TicketButton pressed;

        public PatternView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setAntiAlias(true);
        }

        public void setTicket(PatternTicket ticket, Region region) {
            this.ticket = ticket;
            this.region = region;
            // Buttons of the previous ticket are dropped until the new ticket is drawn.
            buttons.clear();
            invalidate();
        }

        /** The buttons the pattern has drawn, in the view's pixels. */
        public List<TicketButton> getButtons() {
            return buttons;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Hit areas measured at the old size are dropped; the next draw records them again.
            buttons.clear();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (ticket == null) {
                return;
            }
            // The slice is chosen by the current time, so the pattern changes as time moves
            // through the ticket's slices; when no slice covers the current time nothing is drawn,
            // but redraws keep coming.
            long t = XUtils.getTime();
            PatternTimeSlice slice = ticket.findTimeSlice(PatternTimeSlice.TYPE_TICKET, t);
            if (slice != null) {
                // buttons is passed in so that drawing records where each button is, which
                // onTouchEvent then tests against.
                slice.draw(canvas, paint, t, 0, 0, getWidth(), getHeight(), region, buttons);
            }
            // Each draw schedules the next one, a loop of about ten draws a second that lasts as
            // long as a ticket is set and the view keeps drawing.
            postInvalidateDelayed(REDRAW);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every button containing the touch is tested, so when buttons overlap, the
                    // last one in the list wins.
                    for (TicketButton button : buttons) {
                        if (button.contains(event.getX(), event.getY())) {
                            pressed = button;
                        }
                    }
                    if (pressed == null) {
                        // Returning false on a miss means this view gets no further events of that
                        // touch.
                        return false;
                    }
                    pressed.setTouching(true);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pressed != null) {
                        TicketButton button = pressed;
                        pressed = null;
                        button.setTouching(false);
                        invalidate();
                        // The action fires only on a release that is still inside the button; a
                        // cancel, or a release outside, just unpresses it.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && button.contains(event.getX(), event.getY())
                                && getContext() instanceof TicketActivity) {
                            ((TicketActivity) getContext()).onTicketButton(button.action);
                        }
                    }
                    return true;
            }
            // Moves are consumed while a button is held down.
            return pressed != null;
        }
    }

    private PatternTicketPreview preview;
    private PatternTicket ticket;
    private PatternView patternView;
    private PatternTicketBarcodeThread barcodeThread;
    /**
     * True between onResume and onPause; showTicket starts the barcode thread only while it is
     * set.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeChange(getRegion());
        setToolbarTitle(R.string.ticket_title);
        setContentView(R.layout.ticket_activity);
        patternView = findViewById(R.id.ticketView);
        // The kept preview supplies the session to load; showTicket later replaces it with the
        // server's preview.
        preview = AppProperties.instance().getPatternTicketPreview(getIntent().getStringExtra(KEY_TICKET_SESSION));
        startLoadingAnimation();
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final PatternTicket loaded = loadTicketFromServer(preview, TicketActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTicket(loaded);
                        }
                    });
                } catch (Exception e) {
                    // Errors show as a dialog; the finally block stops the animation whether
                    // loading worked or not.
                    showDialog(TicketActivity.this, DialogMessages.getErrorMessage(e));
                } finally {
                    stopLoadingAnimation();
                }
            }
        });
    }

    private void showTicket(PatternTicket loaded) {
        // The ticket can arrive after the screen has been closed, and is then dropped.
        if (isActivityDestoyedOrFinishing()) {
            return;
        }
        ticket = loaded;
        preview = loaded.preview;
        patternView.setTicket(loaded, getRegion());
        barcodeThread = new PatternTicketBarcodeThread(this, loaded, patternView);
        // If the screen is not resumed yet, onResume starts the thread instead.
        if (resumed) {
            barcodeThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (barcodeThread != null) {
            barcodeThread.start();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (barcodeThread != null) {
            // Barcodes are made only while the screen is in front.
            barcodeThread.stop();
        }
        super.onPause();
    }

    /** A file of the pattern has loaded. */
    @Override
    public void layerLoaded(Object resource, Object layer) {
        // Pattern files load after the ticket does, and postInvalidate redraws the view from
        // whichever thread calls this.
        patternView.postInvalidate();
    }

    /** A button of the pattern was tapped. */
    public void onTicketButton(int action) {
        switch (action) {
            case PatternLayer.BUTTON_ACTION_CREDIT:
                onRefundTicket();
                break;
            case PatternLayer.BUTTON_ACTION_OPEN_DETAILS:
            // A receipt button opens the same details as the details button.
            case PatternLayer.BUTTON_ACTION_RECEIPT:
                showDetails();
                break;
            case PatternLayer.BUTTON_ACTION_BUY:
                startActivityOverride(new Intent(this, BuyUrbanTicketActivity.class).putExtra("key_region_id", getRegionID()).putExtra("key_region", getRegion()));
                break;
        }
    }

    private void showDetails() {
        // Before the ticket has loaded there is nothing to show.
        if (ticket == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putString("key_storename", ticket.storeName);
        extra.putString("key_coorpid", ticket.corpId);
        extra.putString("key_ticketid", ticket.ticketId);
        extra.putString("key_terms_label", ticket.termsLabel);
        extra.putString("key_terms", ticket.terms);
        Bundle args = new Bundle();
        args.putSerializable("key_ticket_preview", preview);
        args.putBundle("key_extra_information", extra);
        args.putLong("key_refund_time", ticket.refundTime);
        args.putLong(UrbanTicketTicketDetailsFragment.KEY_REAL_LAST_ACTIVATION, preview.realLastActivation);
        args.putLong(UrbanTicketTicketDetailsFragment.KEY_EXPIRE_DURATION, preview.expireDuration);
        args.putInt(UrbanTicketTicketDetailsFragment.KEY_ACTIVATION_TYPE, preview.activationType);
        // A ticket bought with a journey shows that journey's details with the receipt; otherwise
        // the ticket's own details fragment replaces the container, and Back returns to the
        // pattern.
        Journey journey = getJourney(preview.session);
        if (journey != null) {
            // The ticket as it is kept: an earlier receipt may have credited it.
            startActivityOverride(new Intent(this, JourneyDetailsActivity.class).putExtras(args)
                    .putExtra(JourneyDetailsFragment2.KEY_SHOW_RECIPT, true).putExtra(JourneyDetailsFragment2.KEY_JOURNEY, journey)
                    .putExtra(JourneyDetailsFragment2.KEY_TICKET_PREVIEW, AppProperties.instance().getPatternTicketPreview(preview.session))
                    .putExtra(JourneyDetailsFragment2.KEY_ORDER_TICKET_MODEL, OrderTicketModel.FindTicket(MobiTimeDBOpenHelper.getInstance(), preview.session))
                    .putExtra("key_region_id", getRegionID()).putExtra("key_region", getRegion()));
            return;
        }
        UrbanTicketTicketDetailsFragment fragment = new UrbanTicketTicketDetailsFragment();
        fragment.setArguments(args);
        TransactionCommitHelper.commit(getSupportFragmentManager(), getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, UrbanTicketTicketDetailsFragment.TAG).addToBackStack(null));
    }

    @Override
    public void onTerms() {
        showDialog(this, ticket.termsLabel, ticket.terms);
    }

    @Override
    public void onSendRecipt(final String emailRecipt) {
        sendReceipt(this, preview.session, emailRecipt);
    }

    /** Has the server send the receipt of the ticket of the session to the address, and tells the user. */
    public static void sendReceipt(final ActivityX screen, final String session, final String emailRecipt) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Session and address are URL-encoded so that characters such as & cannot
                    // break the query.
                    XConnector.load(RECEIPT_URI + "?s=" + StringUtils.urlEncode(session) + "&e=" + StringUtils.urlEncode(emailRecipt));
                    showDialog(screen, screen.getString(R.string.ticket_receipt_sent, emailRecipt));
                } catch (Exception e) {
                    showDialog(screen, DialogMessages.getErrorMessage(e));
                }
            }
        });
    }

    @Override
    public void onRefundTicket() {
        // The preview is captured now, so the details fragment is told about the ticket that was
        // credited even if preview changes in the meantime.
        final PatternTicketPreview refunded = preview;
        refundTicket(this, refunded, new Runnable() {
            @Override
            public void run() {
                UrbanTicketTicketDetailsFragment details = (UrbanTicketTicketDetailsFragment) getSupportFragmentManager()
                        .findFragmentByTag(UrbanTicketTicketDetailsFragment.TAG);
                // The fragment is found by its tag and may already be gone; the pattern is redrawn
                // either way.
                if (details != null) {
                    details.onTicketRefunded(refunded);
                }
                patternView.invalidate();
            }
        });
    }

    /** Credits the ticket while the screen shows it loading, then runs done on the UI thread. */
    public static void refundTicket(final ActivityX screen, final PatternTicketPreview refunded, final Runnable done) {
        screen.startLoadingAnimation();
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // done runs only when crediting did not throw; on failure an error dialog
                    // shows. The animation stops in both cases.
                    RefundTicketLoaderTask.creditTicket(refunded);
                    screen.runOnUiThread(done);
                } catch (Exception e) {
                    showDialog(screen, DialogMessages.getErrorMessage(e));
                } finally {
                    screen.stopLoadingAnimation();
                }
            }
        });
    }

    /**
     * Loads the ticket of the preview's session from the server and keeps its preview. The listener
     * is told when a file of its pattern has loaded. Call off the UI thread.
     */
    public static PatternTicket loadTicketFromServer(PatternTicketPreview preview, LayerListener listener) throws Exception {
        byte[] data = XConnector.load(TICKET_URI + "?s=" + StringUtils.urlEncode(preview.session));
        PatternTicket ticket = new PatternTicket(new ProtocolBufferInput(data), listener);
        // The kept copy is replaced by the preview the server returned.
        syncAddOrUpdateTicket(ticket.preview);
        return ticket;
    }

    /** Stores the flags of a kept ticket. */
    public static void storeFlags(String session, int flags) {
        // The kept preview is read, changed and written back whole under the same key.
        PatternTicketPreview ticket = AppProperties.instance().getPatternTicketPreview(session);
        ticket.flags = flags;
        syncAddOrUpdateTicket(ticket);
    }

    /**
     * Keeps the journey a ticket was bought for, by the ticket's session (journey.ticketSession).
     * Its map path is left out, as JSON would keep none of its points.
     */
    public static void keepJourney(Journey journey) {
        // This sets path to null on the caller's journey object as well, not only on the stored
        // copy.
        journey.path = null;
        new PbDB(PbDB.NAME.GLOBAL).putJson(KEY_JOURNEY + journey.ticketSession, new Gson().toJson(journey)).commit();
    }

    /** The journey the ticket of the session was bought for, or null. */
    public static Journey getJourney(String session) {
        // For example, session abc reads the JSON kept under journey_abc and turns it back into a
        // Journey, without its path.
        return new Gson().fromJson(new PbDB(PbDB.NAME.GLOBAL).getJson(KEY_JOURNEY + session), Journey.class);
    }

    /** Keeps the ticket, or updates the kept copy, at once. */
    public static void syncAddOrUpdateTicket(PatternTicketPreview ticket) {
        // A ticket kept again under the same session overwrites its earlier copy, so there is
        // never more than one copy per session.
        new PbDB(PbDB.NAME.GLOBAL).putJson(KEY_TICKET + ticket.session, new Gson().toJson(ticket)).commit();
    }
}
