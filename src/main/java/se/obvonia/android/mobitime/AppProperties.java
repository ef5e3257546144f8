/*
 * A process-wide singleton that fetches program info over the network. It stores the regions in
 * the database, the popup message and time zones in PbDB stores, and resource validities in
 * ResourceValidity, then posts NewRegionsFetchedEvent. loadedAt records the last complete load:
 * load skips the fetch while that load is younger than CHECK_INTERVAL, and invalidateProgramInfo
 * forces the next one. A main-thread Handler repeats invalidate-and-reload every interval between
 * startAutoChecker and stopAutoChecker. It also keeps ticket sessions as JSON in the global PbDB,
 * and the push token and user id in preferences.
 */
package se.obvonia.android.mobitime;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Program info from the server: the regions, a popup link message, the validity of the server's
 * resources and the regions' time zones. It is loaded at start and checked again while the app is in the foreground.
 */
public class AppProperties {

    public static final String PROGRAM_INFO_URI = MobitimeRequests.BASEURI + "/pinfo";
    /** Field numbers of program info. */
    public static final int KEY_REGION = 1, KEY_POPUP_LINK_MESSAGE = 2, KEY_RESOURCE_VALIDITY = 3, KEY_TIME_ZONE = 4;
    /** Field numbers of a time zone in program info: its index, and the zone as RegionTimeZone reads it. */
    public static final int KEY_TIME_ZONE_INDEX = 1, KEY_TIME_ZONE_ZONE = 2;
    public static final String KEY_POPUP = "key_popup_link_message";
    /** The key of the newest bought ticket's session in the global PbDB. */
    public static final String KEY_NEWEST_BOUGHT_TICKET = "newest_bought_ticket";
    /** How old program info may get before it is loaded again, and how often the checker loads it. */
    public static final long CHECK_INTERVAL = 5 * 60 * 1000;

    private static AppProperties instance;

    public PopupLinkMessage popupLinkMessage;
    /**
     * Milliseconds of the last complete loadProgramInfo; 0 when nothing is loaded yet or after
     * invalidation.
     */
    private long loadedAt;
    /**
     * Bound to the main looper, so the checker runs on the UI thread whatever thread started it;
     * the checker only schedules work, and the fetch itself runs in the background.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Invalidating first makes load ignore the age check, so every run fetches; the checker then
     * posts itself again and repeats every CHECK_INTERVAL until it is removed.
     */
    private final Runnable checker = new Runnable() {
        @Override
        public void run() {
            invalidateProgramInfo();
            reloadLoadProginfo();
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    /**
     * Created lazily; synchronized, so two threads cannot create two instances.
     */
    public static synchronized AppProperties instance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    /** The version of the app, sent with the ticket requests. */
    public static int getProgramVersion() {
        return BuildConfig.VERSION_CODE;
    }

    /** Returns the kept ticket of the session, or a new preview of it when none is kept. */
    public PatternTicketPreview getPatternTicketPreview(String session) {
        // The ticket is stored as JSON under KEY_TICKET followed by the session. When nothing is
        // stored, Gson yields null and the fallback preview carries only the session.
        PatternTicketPreview ticket = new Gson().fromJson(new PbDB(PbDB.NAME.GLOBAL).getJson(TicketActivity.KEY_TICKET + session), PatternTicketPreview.class);
        if (ticket == null) {
            ticket = new PatternTicketPreview();
            ticket.session = session;
        }
        return ticket;
    }

    /** Keeps the session of a ticket just bought, as the newest. */
    public void addBoughtTicket(String session) {
        // Only one session is kept, as a JSON string; each purchase overwrites the previous one.
        new PbDB(PbDB.NAME.GLOBAL).putJson(KEY_NEWEST_BOUGHT_TICKET, new Gson().toJson(session)).commit();
    }

    /** The session of the newest bought ticket, or null when none is bought. */
    public String getNewestBoughtTicket() {
        return new Gson().fromJson(new PbDB(PbDB.NAME.GLOBAL).getJson(KEY_NEWEST_BOUGHT_TICKET), String.class);
    }

    /** Loads program info unless it is loaded and still current. */
    public void load() throws Exception {
        // Fetches when nothing is loaded yet (0) or the last load is at least CHECK_INTERVAL old,
        // e.g. a load six minutes ago gives 360000 >= 300000 and fetches.
        if (loadedAt == 0 || System.currentTimeMillis() - loadedAt >= CHECK_INTERVAL) {
            loadProgramInfo();
        }
    }

    /** Loads program info from the server and stores what it holds. */
    public synchronized void loadProgramInfo() throws Exception {
        // A blocking network call, and the first step, so a failure throws before anything is
        // stored. The method is synchronized, so two loads never interleave their database and
        // store writes.
        ProtocolBufferInput in = new ProtocolBufferInput(XConnector.load(PROGRAM_INFO_URI));

        // A reply without regions gives an empty list, and then every stored region is deleted
        // below.
        List<Region> regions = new ArrayList<>();
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(KEY_REGION);
        if (entries != null) {
            for (ProtocolBufferInput entry : entries) {
                regions.add(new Region(entry));
            }
        }
        MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
        // Stored regions that the reply no longer lists are deleted, matched by regionId.
        for (Region old : Region.getRegions(db)) {
            if (ActivityX.findRegion(regions, old.regionId) == null) {
                db.Delete(old);
            }
        }
        // Every region in the reply goes to Create, including those already stored.
        for (Region region : regions) {
            db.Create(region);
        }

        ProtocolBufferInput popup = in.getProtocolBufferInput(KEY_POPUP_LINK_MESSAGE);
        PbDB progInfo = new PbDB(PbDB.NAME.PROG_INFO);
        // When the reply has no popup, both the field and the stored copy are cleared, so no
        // earlier message survives in memory or in the store.
        if (popup != null) {
            popupLinkMessage = new PopupLinkMessage(popup);
            progInfo.putProtocolBufferOutput(KEY_POPUP, popupLinkMessage.getProtocolBufferOutput());
        } else {
            popupLinkMessage = null;
            progInfo.remove(KEY_POPUP);
        }
        progInfo.commit();

        // Time zones are written only when the reply has some; a reply without them leaves the
        // stored zones untouched.
        ProtocolBufferInput[] zones = in.getProtocolBufferInputArray(KEY_TIME_ZONE);
        if (zones != null) {
            PbDB timeZones = new PbDB(PbDB.NAME.TIME_ZONES);
            for (ProtocolBufferInput zone : zones) {
                // Each zone is keyed by "time_zone" plus its index, e.g. index 3 gives time_zone3,
                // which replaces any zone stored under that index.
                timeZones.putProtocolBufferOutput("time_zone" + zone.getInt32(KEY_TIME_ZONE_INDEX),
                        new RegionTimeZone(zone.getProtocolBufferInput(KEY_TIME_ZONE_ZONE)).getProtocolBufferOutput());
            }
            timeZones.commit();
        }

        ResourceValidity.setValidities(in.getProtocolBufferInputArray(KEY_RESOURCE_VALIDITY));
        // Stamped only after every store is written; an exception earlier leaves the old stamp, so
        // the next load fetches again.
        loadedAt = System.currentTimeMillis();
        // Posted last, so subscribers see the regions already in the database.
        EventBus.getDefault().post(new NewRegionsFetchedEvent(regions));
    }

    /** Makes the next load fetch program info again. */
    public void invalidateProgramInfo() {
        // 0 is the value load treats as never loaded.
        loadedAt = 0;
    }

    /** Loads program info in the background if it is not current. */
    public void reloadLoadProginfo() {
        // Runs load off the calling thread. Errors are only printed, so a failed reload quietly
        // leaves the previous program info in place.
        Async.startWithRunnable(() -> {
            try {
                load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void startAutoChecker() {
        // Removing first keeps repeated calls from scheduling the checker twice. The first run
        // comes after one full interval, not at once.
        handler.removeCallbacks(checker);
        handler.postDelayed(checker, CHECK_INTERVAL);
    }

    public void stopAutoChecker() {
        handler.removeCallbacks(checker);
    }

    /** Keeps the push token, so the server can reach this device. */
    public void setDeviceTokenTypeFcm(String token) {
        ActivityX.saveToPrefs("key_fcm_token", token);
    }

    /** Sets the device's user id, sent with every request. */
    public static void setUUID(String uuid) {
        ActivityX.saveToPrefs("key_uuid", uuid);
        // Besides being saved to preferences, the id is set on XConnector for the running process.
        XConnector.setExtraParam("uuid", uuid);
    }
}
