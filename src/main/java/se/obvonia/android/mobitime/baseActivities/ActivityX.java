/*
 * Gives every screen its region, kept as region_id and resolved into a cached Region on demand,
 * along with the shared plumbing that screens and their XFragments call on: a loading spinner
 * whose calls nest, error dialogs for step results that are exceptions, slide transitions, the
 * coarse location permission flow, and static readers and writers of shared preferences. onCreate
 * fixes region_id and the shared ticket overlay helper before subclasses build their views.
 * onStart and onStop keep the screen on the EventBus only while it is started. onResume shows the
 * popup link message at most once per application instance.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbServiceHelper;

/**
 * Base of the app's screens: the region the screen shows (intent extras "key_region_id" and
 * "key_region"), its colours in the action bar, a loading animation, the popup link message, and
 * the app's preference helpers.
 */
public class ActivityX extends ActivityXBase implements XFragment.IXFragmentCallbacks {

    /** The preference file the static helpers use. */
    public static final String PREFS = "pref_file_main";

    @State
    public int region_id;

    /** The screen's own trail of fragment navigations. */
    @State
    public ArrayList<Payload> fragmentBackStack = new ArrayList<>();

    /**
     * Every screen holds the same helper, the one kept on the application; the first screen to
     * find none creates it.
     */
    protected TicketBlobbServiceHelper ticketBlobbServiceHelper;

    public PopupLinkMessage popupLinkMessage;

    /**
     * Request code that onRequestPermissionsResult matches, so it only calls the callback for
     * answers to askForCoarseLocationPermission.
     */
    private static final int REQUEST_LOCATION = 4711;

    /**
     * Cache for getRegion; onThemeChange may also set it directly.
     */
    private Region region;
    /**
     * Pending callback of askForCoarseLocationPermission, cleared once called so a later result
     * does not call it again.
     */
    private PermissionHelper.IOnLocationPermissionGranted locationPermissionGranted;
    /**
     * Number of startLoadingAnimation calls not yet matched by stopLoadingAnimation; only read and
     * written inside UI-thread runnables.
     */
    private int loading;
    /**
     * The spinner shown while loading is above zero, null otherwise.
     */
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The intent extra wins, then the region stored under key_region in PREFS, then -1
            // when neither exists. This runs only on a fresh start, so recreation keeps the
            // restored id and the intent goes onto IntentStack once.
            region_id = getIntent().getIntExtra("key_region_id", readSharedPrefsInt(this, PREFS, "key_region", -1));
            IntentStack.add(getIntent(), this);
        }
        popupLinkMessage = (PopupLinkMessage) getIntent().getSerializableExtra("key_popup_link_message");

        MobiTimeApplication app = MobiTimeApplication.instance;
        // The helper lives on the application, so the first screen to start creates it and later
        // screens reuse it.
        if (app.getTicketBlobbServiceHelper() == null) {
            app.createTicketBlobService(this);
        }
        ticketBlobbServiceHelper = app.getTicketBlobbServiceHelper();
    }

    /** Shows the popup link message the screen was opened with (Splash passes it on). */
    @Override
    protected void onResume() {
        super.onResume();
        showPopupLinkMessageIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEventMainThread only reaches screens between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Told when program info has changed the validity of the server's resources. */
    public void onEventMainThread(ResourceValidityUpdatedEvent event) {
    }

    @Override
    public Region getRegion() {
        // Re-resolves when nothing is cached or when the cache belongs to another id. The
        // key_region extra is used only if its id matches, then the database is asked, and finally
        // a bare Region(region_id) is made, so this never returns null. E.g. with region_id 3 and
        // an extra of id 5, the extra is skipped and the database is asked for region 3.
        if (region == null || region.regionId != region_id) {
            Region extra = (Region) getIntent().getSerializableExtra("key_region");
            region = extra != null && extra.regionId == region_id ? extra : Region.getRegion(MobiTimeDBOpenHelper.getInstance(), region_id);
            if (region == null) {
                region = new Region(region_id);
            }
        }
        return region;
    }

    public int getRegionID() {
        return region_id;
    }

    /** Colours the action bar after the region. */
    public void onThemeChange(Region region) {
        // This also replaces getRegion's cache; if this region's id differs from region_id, the
        // next getRegion call replaces it again.
        this.region = region;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(RegionColorExtractor.getColor(region, RegionColorExtractor.COLOR_HEADER)));
        }
    }

    @Override
    public int getRegionColor(int index, XFragment.IXFragmentCallbacks.EColoring coloring) {
        // coloring is ignored; the colour is picked only by index from the current region.
        return RegionColorExtractor.getColor(getRegion(), index);
    }

    public void setToolbarTitle(String title) {
        // Falls back to the window title when the theme has no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public void setToolbarTitle(int title) {
        setToolbarTitle(getString(title));
    }

    /** Shows the loading animation; calls nest, and any thread may call. */
    @Override
    public void startLoadingAnimation() {
        // The counter and the view are touched only in these UI-thread runnables, so calls from
        // worker threads are serialised and the count cannot race.
        runOnUiThread(() -> {
            // Post-increment: only the call that raises the count from 0 to 1 adds a view. E.g.
            // start, start, stop leaves the count at 1 and the spinner still shown.
            if (loading++ == 0) {
                ViewGroup content = findViewById(android.R.id.content);
                ProgressBar progress = new ProgressBar(this);
                progress.setId(R.id.loading_animation);
                // Added to the content frame, centred, so it lies over whatever layout the screen
                // set.
                content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                loadingView = progress;
            }
        });
    }

    @Override
    public void stopLoadingAnimation() {
        runOnUiThread(() -> {
            // The loading > 0 guard keeps an unmatched stop from pushing the count below 0; the
            // view goes only when the last nested call stops.
            if (loading > 0 && --loading == 0 && loadingView != null) {
                ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                loadingView = null;
            }
        });
    }

    /** Shows the error that a step gave instead of its result; true when it failed. */
    public boolean failed(Object result) {
        // Work steps hand back either their result or the Exception that stopped them. showDialog
        // posts the dialog to the UI thread, so this may be called from a worker thread.
        if (result instanceof Exception) {
            showDialog(this, DialogMessages.getErrorMessage((Exception) result));
            return true;
        }
        return false;
    }

    /** Runs the work on a new thread, a daemon thread if asked. */
    public void startThreadWithRunnable(Runnable runnable, boolean daemon) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(daemon);
        thread.start();
    }

    /**
     * Told while a screen shows times in its region's time zone. The timetable views read the
     * clock in the region's zone themselves (AbstractTimetable.getNowMinutes), so nothing else
     * changes here.
     */
    public void setUseRegionTimeZone(boolean useRegionTimeZone) {
    }

    /** Told that the user accepted a notification dialog (SimpleNotificationDialogFragment) of the screen. */
    public void onAccept(int request) {
    }

    public boolean isActivityDestoyedOrFinishing() {
        // True from the moment finish() is called, so late callbacks can skip touching the UI.
        return isFinishing() || isDestroyed();
    }

    @Override
    public void startActivityOverride(Intent intent) {
        startActivity(intent);
        // Takes effect because it follows startActivity directly: the new screen slides in from
        // the left while this one fades.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public void startActivityForResultOverride(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /** The transition of a screen that is leaving. */
    public void onOverridePendingExit() {
        // The reverse of startActivityOverride's animation; it takes effect when called right
        // after finish().
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    /** Told when the ticket overlay service has connected. */
    public void onBlobbServiceConnected() {
    }

    public void setPopupLinkMessage(PopupLinkMessage popupLinkMessage) {
        this.popupLinkMessage = popupLinkMessage;
    }

    /** Shows the popup link message once each time the app comes to the foreground. */
    public void showPopupLinkMessageIfNeeded() {
        MobiTimeApplication app = MobiTimeApplication.instance;
        // The flag lives on the application object, so it stays set across screens. A finishing
        // screen returns without setting it, which leaves the message for the next screen.
        if (popupLinkMessage == null || app.hasShownPopUpLinkForAppInstance || isActivityDestoyedOrFinishing()) {
            return;
        }
        // Set before the dialog shows, so another screen resuming meanwhile does not show it too.
        app.hasShownPopUpLinkForAppInstance = true;
        // Captured so the button uses the message shown here even if setPopupLinkMessage later
        // replaces the field.
        final PopupLinkMessage message = popupLinkMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Theme)
                .setTitle(message.title)
                .setMessage(message.text)
                .setNegativeButton(R.string.tr_0_0, (dialog, which) -> dialog.dismiss());
        // Without a url there is only the dismiss button; the link button's label falls back from
        // linkText to the url itself.
        if (message.url != null) {
            builder.setPositiveButton(message.linkText != null ? message.linkText : message.url,
                    (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.url))));
        }
        builder.show();
    }

    /** Hides the soft keyboard that the view has open. */
    public static void hideKeyboard0(android.app.Activity activity, View view) {
        // A null activity or view does nothing; flags 0 hides the keyboard however it was opened.
        if (activity != null && view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tells the callback once the app may use the coarse location: at once when it may, otherwise
     * after the user grants it. The rationale is shown first when the system advises it.
     */
    public void askForCoarseLocationPermission(final PermissionHelper.IOnLocationPermissionGranted callback, String rationale) {
        // Already granted: the callback runs synchronously and nothing is stored.
        if (PermissionHelper.canAccessLocation(this)) {
            callback.onLocationPermissionGranted();
            return;
        }
        // Kept until onRequestPermissionsResult; a second request made before the answer replaces
        // the first callback.
        locationPermissionGranted = callback;
        final String[] permissions = {android.Manifest.permission.ACCESS_COARSE_LOCATION};
        // When the system advises a rationale, the dialog's only button asks for the permission;
        // dismissing the dialog asks nothing and leaves the callback pending.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            new AlertDialog.Builder(this, R.style.Dialog_Theme)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.tr_0_0, (dialog, which) -> ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever grantResults holds, the callback is called only if the permission is actually
        // held now; a denial leaves it stored and uncalled.
        if (requestCode == REQUEST_LOCATION && locationPermissionGranted != null && PermissionHelper.canAccessLocation(this)) {
            locationPermissionGranted.onLocationPermissionGranted();
            locationPermissionGranted = null;
        }
    }

    /** Tints a menu item's icon. */
    public static void brandMenuItem(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() comes first so the tint does not spread to other users of the same
            // drawable; wrap lets DrawableCompat tint it.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }
    }

    /** True when features has every bit of feature. */
    public static boolean regionHasFeature(int features, int feature) {
        // E.g. features 0b0110 with feature 0b0010 gives true, but feature 0b0011 gives false
        // because bit 0 is missing; a feature of 0 is always true.
        return (features & feature) == feature;
    }

    /** Returns the first region with the id, or null. */
    public static Region findRegion(List<Region> regions, int id) {
        // A null list, null entries or no match all end in null.
        if (regions != null) {
            for (Region region : regions) {
                if (region != null && region.regionId == id) {
                    return region;
                }
            }
        }
        return null;
    }

    /**
     * Every helper opens its store by name in private mode; the helpers without a context always
     * use PREFS through the application instance.
     */
    private static SharedPreferences prefs(Context context, String store) {
        return context.getSharedPreferences(store, Context.MODE_PRIVATE);
    }

    public static long readFromPrefs(String key, long otherwise) {
        return prefs(MobiTimeApplication.instance, PREFS).getLong(key, otherwise);
    }

    public static String readFromPrefs(String key, String otherwise) {
        return prefs(MobiTimeApplication.instance, PREFS).getString(key, otherwise);
    }

    public static void saveToPrefs(String key, long value) {
        // apply() writes to disk in the background; a read right after it already sees the new
        // value.
        prefs(MobiTimeApplication.instance, PREFS).edit().putLong(key, value).apply();
    }

    public static void saveToPrefs(String key, int value) {
        prefs(MobiTimeApplication.instance, PREFS).edit().putInt(key, value).apply();
    }

    public static void saveToPrefs(String key, boolean value) {
        prefs(MobiTimeApplication.instance, PREFS).edit().putBoolean(key, value).apply();
    }

    public static void saveToPrefs(String key, String value) {
        prefs(MobiTimeApplication.instance, PREFS).edit().putString(key, value).apply();
    }

    public static int readSharedPrefsInt(Context context, String store, String key) {
        // Gives 0 when the key is missing.
        return readSharedPrefsInt(context, store, key, 0);
    }

    public static int readSharedPrefsInt(Context context, String store, String key, int otherwise) {
        // A key stored with another type makes getInt throw ClassCastException.
        return prefs(context, store).getInt(key, otherwise);
    }

    public static String readSharedPrefsString(Context context, String store, String key, String otherwise) {
        return prefs(context, store).getString(key, otherwise);
    }

    public static void saveToPreferences(Context context, String store, String key, String value) {
        prefs(context, store).edit().putString(key, value).apply();
    }

    public static void saveToPreferences(Context context, String store, String key, int value) {
        prefs(context, store).edit().putInt(key, value).apply();
    }
}
