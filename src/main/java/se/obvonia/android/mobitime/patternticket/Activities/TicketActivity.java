package se.obvonia.android.mobitime.patternticket.Activities;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;

/**
 * Shows a bought ticket (extra "key_ticket_session"), as the app keeps it. The bought tickets are
 * kept as JSON in the global PbDB, one key for each ticket session.
 */
public class TicketActivity extends ActivityX {

    public static final String KEY_TICKET_SESSION = "key_ticket_session";
    public static final String KEY_TICKET = "ticket_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeChange(getRegion());
        setToolbarTitle(R.string.ticket_title);
        PatternTicketPreview ticket = AppProperties.instance().getPatternTicketPreview(getIntent().getStringExtra(KEY_TICKET_SESSION));
        setContentView(R.layout.ticket_activity);
        ((TextView) findViewById(R.id.tvTicket)).setText(ticket.desc != null ? ticket.desc : ticket.session);
    }

    /** Stores the flags of a kept ticket. */
    public static void storeFlags(String session, int flags) {
        PatternTicketPreview ticket = AppProperties.instance().getPatternTicketPreview(session);
        ticket.flags = flags;
        syncAddOrUpdateTicket(ticket);
    }

    /** Keeps the ticket, or updates the kept copy, at once. */
    public static void syncAddOrUpdateTicket(PatternTicketPreview ticket) {
        new PbDB(PbDB.NAME.GLOBAL).putJson(KEY_TICKET + ticket.session, new Gson().toJson(ticket)).commit();
    }
}
