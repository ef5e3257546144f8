/*
 * Receives a link from its launching intent, drops a trailing all-digit segment from the path, and
 * dispatches on what is left. The three routes are a Swish payment callback, a journey-details
 * view and a journey search; any other path, or a missing URI, shows an error dialog and then
 * opens the default start screen. The journey routes hand their work to Async runnables. They
 * parse the query into a multi-valued map, look up the region, and then, on the UI thread, build a
 * back stack with the default screen under the target. The Swish route runs in the caller and can
 * replay a stack saved in IntentStack. The activity finishes itself once it has handed off.
 */
package se.obvonia.android.mobitime.deeplink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyPriceListActivity;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.SwishActivity;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Models.SwishServerResponse;

public class DeeplinkActivity extends Activity
{
    /**
     * The only key hasStackFor knows. It decides whether the Swish callback replays the saved
     * stack instead of putting just the default screen under it.
     */
    private static final String KEY_SWISH = "Swish";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogUtils.print_trace();

        // The link arrives as the intent's data. A launch without data has nothing to route, so it
        // goes straight to the error path.
        final Uri uri = getIntent().getData();
        // Show an error and start the default activity if uri is null.
        if (uri == null)
        {
            displayErrorLaunchDefault();
            return;
        }

        route(uri);
    }

    // AlertDialog must be shown on the UI thread.
    private void displayErrorLaunchDefault()
    {
        LogUtils.e("URI was Null during deeplinking");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final AlertDialog.Builder alert = new AlertDialog.Builder(DeeplinkActivity.this);
                alert.setMessage(getString(R.string.tr_16_977));
                alert.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startDefault();
                    }
                });
                // Dismissing the dialog goes on to the default screen too.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        startDefault();
                    }
                });
                alert.show();
            }
        });
    }

    private void route(Uri uri)
    {
        // Stripping the numeric tail lets ".../deeplink/journey/3" match the journey case. The
        // index itself is read back later from the unstripped path by getIndex.
        String path = removeLastIndex(uri.getPath());

        // Paths are matched as exact strings, so a link for another package prefix or any other
        // suffix falls to the default error branch.
        switch (path)
        {
            case "/app/se.obvonia.android.mobitime.r.jlt/deeplink/swish/callback":
                startSwishActivity(uri);
                break;
            case "/app/se.obvonia.android.mobitime.r.jlt/deeplink/journey":
                startJourneyDetailsActivity(uri);
                break;
            case "/app/se.obvonia.android.mobitime.r.jlt/deeplink/search":
                startJourneySearchActivity(uri);
                break;
            default:
                displayErrorLaunchDefault();
        }
    }

    /**
     * Returns the path without its last segment only when that segment is all digits. For example,
     * "/x/journey/3" gives "/x/journey", while "/x/search" comes back unchanged.
     */
    private String removeLastIndex(final String path)
    {
        final String index = path.substring(path.lastIndexOf("/") + 1);
        LogUtils.d(index);
        String retval = path;
        if (TextUtils.isDigitsOnly(index))
        {
            LogUtils.d(path.substring(0, path.lastIndexOf("/")));
            retval = path.substring(0, path.lastIndexOf("/"));
        }
        return retval;

    }

    /**
     * Builds an insertion-ordered map in which each key keeps every value, so "a=1&a=2&b" gives
     * {a:[1,2], b:[null]}. A pair with no "=" or with "=" first is kept whole as an undecoded key.
     * An empty value is stored as null, and a link without a query gives an empty map. The query
     * is split while still encoded, so encoded "&", "=" and "%" stay in their values.
     */
    public static Map<String, List<String>> splitQuery(Uri uri) throws UnsupportedEncodingException
    {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();

        final String query = uri.getEncodedQuery();
        if (query == null)
        {
            return query_pairs;
        }

        // String.split drops trailing empty pieces, so "a=1&" yields one pair. An inner "&&"
        // yields an empty pair, which is stored under the key "" with a null value.
        final String[] pairs = query.split("&");
        for (String pair : pairs)
        {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            // Repeated keys append to the same list, so callers reading get(0) see the first
            // occurrence.
            if (!query_pairs.containsKey(key))
            {
                query_pairs.put(key, new LinkedList<String>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    /**
     * Building the default intent loads app properties and reads regions from the database, so it
     * is done inside the Async runnable together with the start and finish.
     */
    private void startDefault()
    {
        Async.startWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent homeIntent = getDefaultIntent();
                LogUtils.d("Starting default indent...");
                startActivity(homeIntent);
                finish();
            }
        });
    }

    /**
     * Search route. The query becomes a JourneyQuery for JourneyPriceListActivity. If splitQuery
     * or createFromQueryStrings fails, the activity finishes without starting anything.
     */
    private void startJourneySearchActivity(final Uri uri)
    {
        Async.startWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent intent = new Intent(DeeplinkActivity.this, JourneyPriceListActivity.class);
                try
                {
                    final Map<String, List<String>> map = splitQuery(uri);
                    final JourneyQuery journeyQuery = JourneyQuery.createFromQueryStrings(map);
                    intent.putExtra("key_journey", journeyQuery);
                    intent.putExtra("key_region_id", journeyQuery.regionId);

                    Region mRegion = null;
                    try
                    {
                        // Program info is loaded before regions are read. A failure in either is
                        // only logged and leaves the region null, which is still put under
                        // "key_region".
                        AppProperties.instance().loadProgramInfo();
                        mRegion = ActivityX.findRegion(Region.getRegions(MobiTimeDBOpenHelper.getInstance()), journeyQuery.regionId);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                    }
                    intent.putExtra("key_region", mRegion);

                    // The start time comes from "lt" when the region has flag bit 0x400 set,
                    // otherwise from "tm". For example, flags 0x401 with lt=42 gives 42. A null
                    // region, a missing key or a non-numeric value leaves 0.
                    long jtm = 0;
                    if (mRegion != null)
                    {
                        try
                        {
                            if ((mRegion.flags & 0x400) != 0)
                            {
                                jtm = Long.parseLong(map.get("lt").get(0));
                            }
                            else
                            {
                                jtm = Long.parseLong(map.get("tm").get(0));
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    intent.putExtra("key_extra_jtm", jtm);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    finish();
                    return;
                }

                // The default screen sits below the target, so backing out of the target lands on
                // the start screen instead of leaving the app.
                final List<Intent> intents = new ArrayList<>();
                intents.add(getDefaultIntent());
                LogUtils.d("Starting...");
                // The stack is started on the UI thread only after all extras are filled in this
                // runnable.
                Async.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startWithStack(intents, intent);
                    }
                });
            }
        });
    }

    /**
     * Details route. The region id comes from the "region" parameter and falls back to -1 when it
     * is missing, non-numeric or undecodable. The journey list is fetched from the server before
     * navigating, and a failed fetch finishes the activity without opening anything.
     */
    private void startJourneyDetailsActivity(final Uri uri)
    {
        Async.startWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent detailIntent = new Intent(DeeplinkActivity.this, JourneyDetailsActivity.class);
                // The original link rides along as data on the details intent.
                detailIntent.setData(uri);

                int parsedRegionId;
                try
                {
                    final Map<String, List<String>> map = splitQuery(uri);
                    try
                    {
                        parsedRegionId = Integer.parseInt(map.get("region").get(0));
                    }
                    catch (Exception ignored)
                    {
                        parsedRegionId = -1;
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    parsedRegionId = -1;
                }
                final int regionId = parsedRegionId;
                try
                {
                    // The encoded query is passed on unchanged, so it reaches the server exactly
                    // as it appeared in the link.
                    detailIntent.putExtra("key_result_list", JourneyDetailsFetch.getList(uri.getEncodedQuery()));
                    // getIndex reads the full path, including the numeric segment that
                    // removeLastIndex stripped for routing.
                    detailIntent.putExtra("key_selected_journey_index", getIndex(uri.getPath()));
                    detailIntent.putExtra("key_region_id", regionId);
                    Region mRegion = null;
                    try
                    {
                        AppProperties.instance().loadProgramInfo();
                        mRegion = ActivityX.findRegion(Region.getRegions(MobiTimeDBOpenHelper.getInstance()), regionId);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                    }
                    detailIntent.putExtra("key_region", mRegion);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    finish();
                    return;
                }

                final List<Intent> intents = new ArrayList<>();
                intents.add(getDefaultIntent());
                Async.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LogUtils.d("Starting...");
                        startWithStack(intents, detailIntent);
                    }
                });
            }

            private int getIndex(String path)
            {
                // The journey index is the last path segment; 1 if it can't be parsed.
                try
                {
                    final String index = path.substring(path.lastIndexOf("/") + 1);
                    return Integer.parseInt(index);
                }
                catch (Exception e)
                {
                    return 1;
                }
            }
        });
    }

    /**
     * Swish route. Unlike the journey routes, it runs directly in the caller. A link rejected by
     * isValidCallbackUri with IllegalArgumentException shows the error dialog and goes to the
     * default screen.
     */
    private void startSwishActivity(final Uri uri)
    {
        SwishServerResponse swishServerResponse = new SwishServerResponse();

        try
        {
            swishServerResponse.isValidCallbackUri(uri);
        }
        catch (IllegalArgumentException exception)
        {
            LogUtils.e("Parameter error in swish callback" + exception);
            displayErrorLaunchDefault();
            return;
        }
        final Intent swishIntent = new Intent(this, SwishActivity.class);
        swishIntent.setData(uri);
        swishIntent.putExtra("key_swish_data", SwishData.tmpGetAndClear());

        // When other activities sit below this one and the last saved screen was PaymentActivity,
        // the Swish screen is started on top of the existing task. It takes over the saved payment
        // intent's extras, with the region looked up again.
        if (!isTaskRoot() && IntentStack.getLastClassName(this).equals(PaymentActivity.class.getSimpleName()))
        {
            final Intent lastIntent = IntentStack.get(this, IntentStack.lastIndex());
            if (lastIntent != null)
            {
                // Bundle.getInt gives 0 when "key_region_id" is absent, so the lookup then
                // searches for region 0.
                final Region mRegion = ActivityX.findRegion(Region.getRegions(MobiTimeDBOpenHelper.getInstance()), lastIntent.getExtras().getInt("key_region_id"));
                lastIntent.putExtra("key_region", mRegion);
                swishIntent.putExtras(lastIntent);
            }
            startActivity(swishIntent);
            finish();
            return;
        }

        // This runs before the saved stack is read below, so any replayed stack is whatever
        // removeNonRoot leaves.
        IntentStack.removeNonRoot(this);

        final List<Intent> intents;
        // If a ticket-wizard or trip-planning screen was saved last, the saved stack is replayed
        // under the Swish screen. Otherwise only the default screen goes beneath it.
        if (hasStackFor(KEY_SWISH))
        {
            intents = IntentStack.get(this);
        }
        else
        {
            intents = new ArrayList<>();
            intents.add(getDefaultIntent());
        }
        startWithStack(intents, swishIntent);

    }

    /**
     * Only KEY_SWISH has a rule, and any other key returns false.
     */
    private boolean hasStackFor(final String key)
    {
        switch (key)
        {
            case KEY_SWISH:
                final String name = IntentStack.getLastClassName(DeeplinkActivity.this);
                if (name.equals(TicketWizardActivity.class.getSimpleName()) ||
                        name.equals(PlanTripActivity.class.getSimpleName()))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Intents are added in list order with the target last, so the target ends up on top.
     * startActivities launches them as one back stack before this activity finishes.
     */
    private void startWithStack(final List<Intent> intents, final Intent intent)
    {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(DeeplinkActivity.this);
        for (final Intent appIntent : intents)
        {
            stackBuilder.addNextIntent(appIntent);
        }
        stackBuilder.addNextIntent(intent);
        stackBuilder.startActivities();
        finish();
    }

    /**
     * Load failures are only logged. The region falls back as in SplashActivity: "key_region" in
     * "pref_file_main", then the default region id, then a placeholder built from -1.
     */
    private Intent getDefaultIntent()
    {
        try
        {
            AppProperties.instance().load();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        final List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
        Region region = ActivityX.findRegion(regions, ActivityX.readSharedPrefsInt(DeeplinkActivity.this, "pref_file_main", "key_region", -1));
        if (region == null)
        {
            region = ActivityX.findRegion(regions, Integer.parseInt(getString(R.string.regionid)));
        }
        return SplashActivity.getStartActivityForRegion(DeeplinkActivity.this, region != null ? region : new Region(-1));
    }

    /**
     * Starts the intent for a result with request code 1 and finishes the given activity. It then
     * logs that activity's launching intent as a URI and saves the intent stack through
     * IntentStack.save.
     */
    public static void startExternalIntent(final Activity activity, final Intent intent)
    {
        activity.startActivityForResult(intent, 1);
        activity.finish();
        LogUtils.d(activity.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        IntentStack.save(activity);
    }
}
