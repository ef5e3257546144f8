/*
 * Runs the app's launch sequence. It may first ask for the draw-over-other-apps permission, then
 * loads app properties and stored regions on background threads, and finally picks the first
 * screen on the UI thread. onCreate either finishes an instance that is not the task root or
 * starts loading, directly or after the permission dialog; startLoad and continueLoad chain two
 * Async tasks that end in a startActivity call followed by finish. The static helpers choose the
 * start activity by combining a region's feature mask with the last-used starting point kept in
 * the backpress_store preferences, and getStartActivityForRegion writes its choice back there.
 */
package se.obvonia.android.mobitime;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;

public class SplashActivity extends AppCompatActivity {

    /**
     * Minimum splash time in ms, counted from just before app properties start loading;
     * continueLoad sleeps for whatever part of it remains.
     */
    private static final long SPLASH_DELAY = 200;
    /**
     * Filled on a background thread in continueLoad and read afterwards in the UI-thread callback
     * posted from that same task.
     */
    private List<Region> regions;
    /**
     * Preferences file and key holding the last starting-point value, written by
     * updateStartingPoint and getStartActivityForRegion.
     */
    public static final String BACKPRESS_STORE = "backpress_store";
    public static final String BACKPRESS_KEY = "backpress_key";
    private static final String KEY_LAST_OVERLAY_CHECK = "key_last_overlay_check";
    private static final long DURATION_BETWEEN_CHECKS = 30 * DateUtils.DAY_IN_MILLIS; // Compare to about a month
    /**
     * Intent extra; when true, startLoad first kills this app's other processes.
     */
    public static final String SHOULD_KILL = "should_kill";
    private boolean shouldKill = false;

    static public final int REQUEST_DRAW_OVERLAY = 24;
    static public final String EXTRA_REQUEST_STARTINGPOINT = "extra_request_startingpoint";

    // Should we ask (True) or should we NOT ask (False)?
    public static boolean shouldAskIfCanDrawOverlays() {
        // The value is read from and saved to ActivityX's default preferences, and a stored 0 on
        // first run makes the first call return true. A true result also saves the current time,
        // so true comes back at most once per 30-day window.
        long last = ActivityX.readFromPrefs(KEY_LAST_OVERLAY_CHECK, 0L);
        long now = System.currentTimeMillis();

        if ((last + DURATION_BETWEEN_CHECKS) <= now) {
            ActivityX.saveToPrefs(KEY_LAST_OVERLAY_CHECK, now);
            return true;
        }

        return false;
    }

    /**
     * Ask if {@code activity} can draw overlays. If the user declines, or the settings screen can not be opened,
     * the fallback is run instead.
     *
     * @param activity The activity calling for permission to draw over other apps.
     * @param code     The request code.
     */
    public static void askIfCanDrawOverlays(final Activity activity, int code) {
        askIfCanDrawOverlays(activity, code, null);
    }

    /**
     * On API 23 and above this shows a dialog that cannot be cancelled; on older versions it runs
     * the fallback at once. On the accept path the fallback does not run, and the caller continues
     * in onActivityResult with the given code.
     */
    public static void askIfCanDrawOverlays(final Activity activity, int code, final Runnable fallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Theme);
            builder.setMessage(R.string.tr_16_772);
            builder.setPositiveButton(R.string.tr_0_0, (dialog, which) -> {
                dialog.dismiss();

                try {
                    // The fallback runs only if the settings screen cannot be started; otherwise
                    // control returns through onActivityResult.
                    activity.startActivityForResult(
                            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())),
                            code);
                } catch (Exception e) {
                    if (fallback != null) fallback.run();
                }
            });

            builder.setNegativeButton(R.string.tr_0_5, (dialog, which) -> {
                dialog.dismiss();
                if (fallback != null) fallback.run();
            });

            // With cancel disabled, the dialog closes only through its two buttons, and each
            // button leads to a continuation path.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();

            RunSafe.setDebugContentDescription(R.string.runsafe_cancel, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

        } else {
            if (fallback != null) fallback.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Stored in a field because startLoad reads it later on a background thread.
        shouldKill = intent.getBooleanExtra(SHOULD_KILL, false);

        //If this activity is not the root of the task then close it.
        if (!isTaskRoot()) {
            // No loading happens in this case.
            finish();

        } else {
            try {
                // The thrown exception jumps straight to the catch block, so loading starts at
                // once when overlays are already allowed or the 30-day check says not to ask.
                // shouldAskIfCanDrawOverlays is evaluated only when overlays are not allowed, so
                // its timestamp is updated only then. Any Throwable raised while building the
                // dialog also ends up in startLoad.
                if (MobiTimeApplication.canDrawOverlays(this) || !shouldAskIfCanDrawOverlays())
                    throw new Exception("Start load");
                // While the dialog is shown, loading waits. Declining, or failing to open
                // settings, runs startLoad through this fallback; accepting continues in
                // onActivityResult.
                askIfCanDrawOverlays(this, REQUEST_DRAW_OVERLAY, new Runnable() {
                    @Override
                    public void run() {
                        startLoad();
                    }
                });
            } catch (Throwable e) {
                startLoad();
            }
        }
    }

    /**
     * Reached only after the overlay settings screen returns. It starts TicketBlobbService before
     * loading, which the other paths into startLoad do not do.
     */
    private void onStartUp() {
        startService(new Intent(this, TicketBlobbService.class));
        startLoad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code continues startup, whether or not the permission was granted.
        switch (requestCode) {
            case REQUEST_DRAW_OVERLAY:
                onStartUp();
                break;
        }
    }

    /**
     * Returns the int last stored under backpress_key, or the caller's default when none is
     * stored.
     */
    public static int getStartingPoint(Context context, int defaultvalue) {
        return ActivityX.readSharedPrefsInt(context, BACKPRESS_STORE, BACKPRESS_KEY, defaultvalue);
    }

    public static int getStartingPoint(Context context) {
        return ActivityX.readSharedPrefsInt(context, BACKPRESS_STORE, BACKPRESS_KEY);
    }

    public static void updateStartingPoint(int newVal) {
        updateSharedPrefsInt(MobiTimeApplication.instance.getApplicationContext(),
                BACKPRESS_STORE, BACKPRESS_KEY, newVal);
    }

    /**
     * commit writes synchronously, so the stored value is in place when this returns; it is called
     * from the UI thread in getStartActivityForRegion.
     */
    public static void updateSharedPrefsInt(Context context, String store, String key, int newVal) {
        SharedPreferences activityState = context.getSharedPreferences(store, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activityState.edit();

        editor.putInt(key, newVal);
        editor.commit();
    }

    protected void startLoad() {
        // Runs off the UI thread. Killing processes happens before startTime is taken, so its cost
        // does not count against the splash delay, but loading the properties does.
        Async.startWithRunnable(() -> {
            if (shouldKill)
                killProcessesAround();
            final long startTime = System.currentTimeMillis();
            final AppProperties appProperties = loadAppProperties();
            continueLoad(startTime, appProperties.popupLinkMessage);
        });
    }

    /**
     * A load failure is only logged, and the shared instance is still returned, so startup goes on
     * with whatever state that instance holds.
     */
    private AppProperties loadAppProperties() {
        AppProperties appProperties = AppProperties.instance();
        try {
            appProperties.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appProperties;
    }

    private void continueLoad(final long startTime, final PopupLinkMessage popupLinkMessage) {
        Async.startWithRunnable(() -> {

            // The database read happens on this background thread, and the field is read
            // afterwards in the UI-thread callback.
            regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());

            // The sleep is what is left of 200 ms, capped at 200. Elapsed 50 ms sleeps 150, and
            // elapsed 350 ms does not sleep.
            long deltaTime = SPLASH_DELAY - (System.currentTimeMillis() - startTime);
            deltaTime = Math.max(deltaTime, 0);
            deltaTime = (deltaTime > SPLASH_DELAY) ? SPLASH_DELAY : deltaTime;

            try {
                // An interrupt only ends the wait early.
                Thread.sleep(deltaTime);
            } catch (InterruptedException e) {
            }

            final GDPRResourceAgreement resourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
            // When agreements is null, the pending updates are looked up; when it is non-null,
            // updates is an empty vector, and only the agreements branch below uses it.
            Vector agreements = resourceAgreement.agreementNeeded(false);
            Vector updates = (agreements == null)
                    ? resourceAgreement.getUpdateNeeded()
                    : new Vector<>();


            Async.runOnUiThread(() -> {
                Region mRegion = null;

                // Region resolution order: the stored key_region id, then the id from the regionid
                // string resource, then a placeholder Region built with -1. The placeholder case
                // also clears the stored ticket code and resets the stored region to -1.
                int regionID = ActivityX.readSharedPrefsInt(SplashActivity.this, "pref_file_main", "key_region", -1);
                mRegion = findRegion(regions, regionID);


                if (mRegion == null) {
                    // Integer.parseInt throws if the resource text is not a number.
                    int defaultRegionID = Integer.parseInt(MobiTimeApplication.instance.getApplicationContext().getString(R.string.regionid));
                    mRegion = findRegion(regions, defaultRegionID);
                }

                if (mRegion == null) {
                    mRegion = new Region(-1);
                    ActivityX.saveToPreferences(SplashActivity.this, "recent_cache_store", "recent_ticketCode", null);
                    ActivityX.saveToPreferences(SplashActivity.this, "pref_file_main", "key_region", -1);
                }

                Intent intent = getStartActivityForRegion(mRegion);

                // The popup message is attached to the start intent and also, when it is used, to
                // the personal-information intent.
                intent.putExtra("key_popup_link_message", popupLinkMessage);

                // The start screen opens directly for a placeholder region (id -1) or when
                // agreements and updates are both null. Otherwise PersonalInformationActivity is
                // opened, carrying the start intent to continue to afterwards. It uses the
                // KNOWN_NO_AGREEMENT state when agreements is non-null and KNOWN_UPDATE_AGREEMENT
                // when only updates is non-null. Every branch finishes this activity.
                if (agreements == null || mRegion.id == -1) {
                    if (updates == null || mRegion.id == -1) {
                        startActivity(intent);
                        LogUtils.d("Finishing splashActivity");
                        finish();
                    } else {
                        Intent personalIntent = PersonalInformationActivity.getIntent(SplashActivity.this,
                                resourceAgreement, updates, mRegion, intent, PersonalInformationActivity.PI_STATE.KNOWN_UPDATE_AGREEMENT, false);

                        personalIntent.putExtra("key_popup_link_message", popupLinkMessage);
                        startActivity(personalIntent);
                        finish();
                    }
                } else {
                    Intent personalIntent = PersonalInformationActivity.getIntent(SplashActivity.this,
                            resourceAgreement, agreements, mRegion, intent, PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT, false);

                    personalIntent.putExtra("key_popup_link_message", popupLinkMessage);
                    startActivity(personalIntent);
                    finish();
                }
            });

        });
    }

    /**
     * Linear search that returns the first region whose regionId equals id, skipping null entries.
     * It returns null for a null list or when nothing matches.
     */
    public static Region findRegion(List<Region> regions, int id) {
        Region returnval = null;
        if (regions != null) {
            for (Region reg : regions) {
                if (reg != null && reg.regionId == id) {
                    returnval = reg;
                    break;

                }
            }

        }
        return returnval;
    }

    /**
     * Returns the first of 8196, 512 and 1, in that priority, that ActivityX.regionHasFeature
     * reports for the mask, or 0 when none is reported. For example, if both 512 and 1 are
     * reported, the result is 512.
     */
    public static int getPlannerStartingFeature(int displayMask) {
        if (ActivityX.regionHasFeature(displayMask, 8196))
            return 8196;

        if (ActivityX.regionHasFeature(displayMask, 512))
            return 512;


        if (ActivityX.regionHasFeature(displayMask, 1))
            return 1;

        return 0;
    }

    public Intent getStartActivityForRegion(Region region) {
        return getStartActivityForRegion(this, region);
    }

    /**
     * Method for fetching the activity to start with for a specific region. Steps:
     * 1. Check the region for supported values. These values will tell us where the route planner can begin (map, table, route planner)
     * 2. Also check what the user last time was using. If he has used the map, then start there. If he has used table or route planner last time then continue from there
     *
     * @return Calculated activity to start at.
     */
    public static Intent getStartActivityForRegion(Activity activity, Region region) {
        Intent intent;

        final int fromRegion = region.features;
        int fromLastRunning = getStartingPoint(activity);


        // A check to see if the region is undefined
        if (region.regionId != -1) {
            // Uses the region's feature mask unless it shares a bit with the stored starting
            // point, in which case the stored value alone is used. For example, features 8192|2048
            // with a stored 2048 give allowedValues 2048.
            int allowedValues = fromRegion;
            if ((allowedValues & fromLastRunning) != 0) {
                allowedValues = fromLastRunning;
            }

            // Each branch saves its chosen value as the new starting point, so the next launch
            // prefers the same screen when the region allows it. Both planner branches compute the
            // value the same way, and a 2048 feature routes to the ticket wizard instead.
            if (ActivityX.regionHasFeature(allowedValues, 8192)) {
                intent = new Intent(activity, PlanTripActivity.class);
                int newVal = getPlannerStartingFeature(allowedValues);
                intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, newVal);
                updateSharedPrefsInt(activity, BACKPRESS_STORE, BACKPRESS_KEY, newVal);
            } else if (ActivityX.regionHasFeature(allowedValues, 2048)) {
                intent = new Intent(activity, TicketWizardActivity.class);
                updateSharedPrefsInt(activity, BACKPRESS_STORE, BACKPRESS_KEY, 2048);
            } else {
                intent = new Intent(activity, PlanTripActivity.class);
                int newVal = getPlannerStartingFeature(allowedValues);
                intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, newVal);
                updateSharedPrefsInt(activity, BACKPRESS_STORE, BACKPRESS_KEY, newVal);
            }


            // Pass the region along to the started activity
            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", region);
            intent.putExtra("key_is_root", true);

        } else {
            // For the placeholder region the user goes to region selection, marked as coming from
            // the splash screen, and no starting point is saved.
            intent = new Intent(activity, SwitchRegionActivity.class);
            intent.putExtra("key_reload", false);
            intent.putExtra("key_from_splash", true);
            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", region);
        }
        return intent;
    }

    /**
     * Works like getStartActivityForRegion but only reads: nothing is saved, a stored value of 0
     * or less is ignored, and no -1 placeholder case or key_is_root extra exists. Bit 0x800 is
     * tested with a plain AND, and the key_urban_ticket_branch preference then chooses between the
     * ticket wizard (the default) and BuyUrbanTicketActivity.
     */
    public static Intent getStartingActivity(Activity activity, Region region) {
        final int fromRegion = region.features;
        final int fromLastRunning = getStartingPoint(activity);
        Intent intent;

        int allowedValues = fromRegion;
        if (fromLastRunning > 0 && (allowedValues & fromLastRunning) != 0) {
            allowedValues = fromLastRunning;
        }

        if ((allowedValues & 0x800) != 0) {
            if ("ticketwizard".equals(ActivityX.readFromPrefs("key_urban_ticket_branch", "ticketwizard"))) {
                intent = new Intent(activity, TicketWizardActivity.class);
            } else {
                intent = new Intent(activity, BuyUrbanTicketActivity.class);
            }
        } else {
            intent = new Intent(activity, PlanTripActivity.class);
            intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, getPlannerStartingFeature(allowedValues));
        }

        intent.putExtra("key_region_id", region.regionId);
        intent.putExtra("key_region", region);
        return intent;
    }



    /**
     * Kills each running process whose name starts with this app's process name, except the
     * process hosting this activity. A NullPointerException or missing activity info is only
     * logged.
     */
    private void killProcessesAround() {

        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            String currentProcessPackage = getApplicationInfo().processName;
            // Read from this activity's component entry, so it names the process this activity was
            // started in, which the loop spares.
            String startedprocessPackage = getPackageManager().getActivityInfo(getComponentName(), 0).processName;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
                if (runningAppProcessInfo.processName.startsWith(currentProcessPackage) && !runningAppProcessInfo.processName.equals(startedprocessPackage))
                    android.os.Process.killProcess(runningAppProcessInfo.pid);

            }
        } catch(NullPointerException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
