/*
 * Holds the summary of a bought ticket read from a protocol buffer message and answers what the
 * views ask: whether it is credited, activated, active or creditable, and how many periods it has
 * used. Static helpers turn times and durations into text. getValidText formats in the zone of the
 * ticket's region, while the start and before-activation texts use the phone's default zone. It is
 * Serializable and has an empty constructor besides the parsing one.
 */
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
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

/**
 * The short form of a bought ticket: its session on the server, flags, validity, price, the
 * periods of it that have been used, and the texts of its validity. The server sends it with the
 * field numbers of PurchaseTicketPreview, and these of its own.
 */
public class PatternTicketPreview implements Serializable {

    /** Flag: the ticket has been credited. */
    public static final int FLAG_CREDITED = 2;

    public static final int KEY_SESSION = 1, KEY_FLAGS = 2, KEY_VALID_START = 3, KEY_VALID_END = 4, KEY_TIME_ZONE = 5,
            KEY_PRICE = 8, KEY_DESC = 9, KEY_REAL_LAST_ACTIVATION = 26, KEY_VALID_COUNT = 49, KEY_VALID_USED = 50,
            KEY_EXPIRE_DURATION = 51, KEY_ACTIVATION_TYPE = 53;

    public String session;
    public int flags;
    public String desc;
    /** Valid from and to (ms); a start of 0 means not activated yet, and the end is then the last time to activate. */
    public long validstart;
    public long validend;
    /** The time zone (its id) of the ticket's region. */
    public String region;
    public JourneyPrice price;
    /**
     * Defaults to 1, a single-period ticket, also when the field is missing.
     */
    public int validCount = 1;
    /**
     * Null when the message has no used periods, which getValidUsedCount counts as 0.
     */
    public ArrayList<ValidInterval> validUsed;
    public long realLastActivation;
    public long expireDuration;
    public int activationType;

    public PatternTicketPreview() {
    }

    public PatternTicketPreview(ProtocolBufferInput in) {
        session = in.getString(KEY_SESSION);
        flags = in.getInt32(KEY_FLAGS, 0);
        // A missing start reads as 0, which isActivated treats as not activated.
        validstart = in.getInt64(KEY_VALID_START, 0);
        validend = in.getInt64(KEY_VALID_END, 0);
        region = in.getString(KEY_TIME_ZONE);
        ProtocolBufferInput p = in.getProtocolBufferInput(KEY_PRICE);
        if (p != null) {
            price = new JourneyPrice(p);
        }
        desc = in.getString(KEY_DESC);
        validCount = in.getInt32(KEY_VALID_COUNT, 1);
        ProtocolBufferInput[] used = in.getProtocolBufferInputArray(KEY_VALID_USED);
        if (used != null) {
            validUsed = new ArrayList<>();
            for (ProtocolBufferInput u : used) {
                validUsed.add(new ValidInterval(u));
            }
        }
        realLastActivation = in.getInt64(KEY_REAL_LAST_ACTIVATION, 0);
        expireDuration = in.getInt64(KEY_EXPIRE_DURATION, 0);
        activationType = in.getInt32(KEY_ACTIVATION_TYPE, 0);
    }

    public String getPriceText() {
        // Without a price, the text is a dash.
        return price != null ? price.toStringInverse() : "-";
    }

    public boolean isCredited() {
        return (flags & FLAG_CREDITED) != 0;
    }

    /** Only a start of 0 counts as not activated. */
    public boolean isActivated() {
        return validstart != 0;
    }

    /** A ticket of several periods, each activated on its own. */
    public boolean isPeriodsTicket() {
        return validCount > 1;
    }

    /** Not credited, and not past its end. */
    public boolean isActiveTicket() {
        // The end is inclusive, so the ticket is still active at exactly validend. Before
        // activation validend is the last time to activate, so an unactivated ticket counts as
        // active until then.
        return !isCredited() && XUtils.getTime() <= validend;
    }

    /** A ticket can be credited until the refund time, unless it is credited or a period of it has been used. */
    public boolean isCreditable(long refundTime) {
        // The refund time is exclusive, and any used period blocks crediting.
        return !isCredited() && getValidUsedCount() == 0 && XUtils.getTime() < refundTime;
    }

    public int getValidUsedCount() {
        int count = 0;
        if (validUsed != null) {
            for (ValidInterval v : validUsed) {
                // One interval can stand for several periods, so the counts are summed rather than
                // the entries.
                count += v.count;
            }
        }
        return count;
    }

    public String getValidText() {
        // Formatted in the zone of the ticket's region, without seconds.
        return getValidText(validstart, validend, false, XUtils.getTimeZone(region));
    }

    public String getBeforeActivationValidText(Context context) {
        return getBeforeActivationValidText(context, validend);
    }

    /** The date and time a period was started, in the phone's time zone. */
    public static String getValidStartText(long start) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(start));
    }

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
        // Only whole minutes count, and the rest is dropped. For example, 95,700,000 ms is 1595
        // minutes, which gives 1 day, 2 hours and 35 minutes. Under one minute gives an empty
        // string.
        long minutes = ms / 60000;
        long[] amounts = {minutes / (24 * 60), minutes / 60 % 24, minutes % 60};
        int[][] words = {{R.string.tr_3_5, R.string.tr_4_5}, {R.string.tr_3_4, R.string.tr_4_4}, {R.string.tr_3_3, R.string.tr_4_3}};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                // Each pair holds the word for 1 and the word for more than 1, lowercased after
                // lookup.
                parts.add(amounts[i] + " " + context.getString(words[i][amounts[i] > 1 ? 1 : 0]).toLowerCase());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                // Parts are joined by commas, except the last one, which is joined by the
                // lowercased R.string.tr_34_3 word between spaces.
                sb.append(i == parts.size() - 1 ? " " + context.getString(R.string.tr_34_3).toLowerCase() + " " : ", ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
