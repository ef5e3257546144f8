package se.obvonia.android.mobitime.patternticket.Models;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.obvonia.android.mobitime.R;

/**
 * The short form of a bought ticket: its session on the server, flags, and the texts of its
 * validity.
 */
public class PatternTicketPreview implements Serializable {

    /** Flag: the ticket has been credited. */
    public static final int FLAG_CREDITED = 2;

    public String session;
    public int flags;
    public String desc;

    /** Returns "start - end" in the zone, as dates and times; with seconds when asked. */
    public static String getValidText(long start, long end, boolean seconds, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(seconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(start)) + " - " + format.format(new Date(end));
    }

    /** Returns the text of a ticket that must be activated before the time end. */
    public static String getBeforeActivationValidText(Context context, long end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return context.getString(R.string.ticket_activate_before, format.format(new Date(end)));
    }

    /** Returns a duration in words: "1 day, 2 hours and 5 minutes". Units that are 0 are left out. */
    public static String getValidTextDuration(Context context, long ms) {
        long minutes = ms / 60000;
        long[] amounts = {minutes / (24 * 60), minutes / 60 % 24, minutes % 60};
        int[][] words = {{R.string.tr_3_5, R.string.tr_4_5}, {R.string.tr_3_4, R.string.tr_4_4}, {R.string.tr_3_3, R.string.tr_4_3}};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                parts.add(amounts[i] + " " + context.getString(words[i][amounts[i] > 1 ? 1 : 0]).toLowerCase());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(i == parts.size() - 1 ? " " + context.getString(R.string.tr_34_3).toLowerCase() + " " : ", ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
