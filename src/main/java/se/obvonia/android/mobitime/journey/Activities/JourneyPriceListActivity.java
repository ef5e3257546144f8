/*
 * Reads a serialized JourneyQuery and a time value from the intent, then runs the search on a
 * background thread through JourneyDetailsFetch.getList. The result is handed back to the UI
 * thread, where show fills a plain ListView with one text row per journey. The loading animation
 * starts in onCreate and is stopped either by show or by the failure path. Tapping a row opens
 * JourneyDetailsActivity with the whole result list, the tapped row counted from 1, and the
 * region.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.deeplink.JourneyDetailsFetch;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;

/**
 * Searches the journeys of a query (key_journey, at key_extra_jtm when set) and lists them with
 * their prices; a chosen one opens its details.
 */
public class JourneyPriceListActivity extends ActivityX {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.journeys_title);
        list = new ListView(this);
        setContentView(list);
        startLoadingAnimation();
        final JourneyQuery query = (JourneyQuery) getIntent().getSerializableExtra("key_journey");
        // The value is 0 when the intent has no key_extra_jtm, and it is passed to getQuery
        // unchanged.
        final long jtm = getIntent().getLongExtra("key_extra_jtm", 0);
        final Region region = getRegion();
        Async.startWithRunnable(() -> {
            try {
                // The first character of the built query is dropped before the fetch. An empty
                // query string would throw here, as would a missing key_journey extra, and both
                // end in the catch below.
                final JourneyResultList result = JourneyDetailsFetch.getList(query.getQuery(region, jtm).substring(1));
                Async.runOnUiThread(() -> show(result));
            } catch (Exception e) {
                // Any failure of the build or the fetch ends the loading and shows the error's
                // message instead of a list.
                stopLoadingAnimation();
                showDialog(this, DialogMessages.getErrorMessage(e));
            }
        });
    }

    private void show(final JourneyResultList result) {
        stopLoadingAnimation();
        List<String> rows = new ArrayList<>();
        for (Journey journey : result.journeys) {
            // Each journey's times are moved into the region's zone before getDepTime and
            // getArrTime format them for the row.
            journey.setTimeZone(RegionTimeZone.getTimeZoneForRegion(getRegion()));
            // The row shows the cart's default price when the journey has prices. Otherwise it
            // shows the server's no_prices_label, and falls back to the app's own text when the
            // settings or the label are missing.
            String price = journey.hasPrices() ? journey.getPrice(null).toStringInverse()
                    : result.clientSettings != null && result.clientSettings.no_prices_label != null ? result.clientSettings.no_prices_label : getString(R.string.tr_16_104);
            rows.add(journey.getDepTime() + " - " + journey.getArrTime() + " (" + journey.getDuration() + ")\n" + price);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The index sent is counted from 1, so tapping the first row sends 1.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, JourneyDetailsActivity.class)
                .putExtra("key_result_list", result)
                .putExtra("key_selected_journey_index", position + 1)
                .putExtra("key_region_id", getRegionID())
                .putExtra("key_region", getRegion())));
    }
}
