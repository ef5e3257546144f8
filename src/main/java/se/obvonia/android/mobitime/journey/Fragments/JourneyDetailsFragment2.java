/*
 * Shows one journey in detail: a header with the region name and trip times, change and zone
 * icons, a price area with purchase or booking actions (or, for a bought ticket, a receipt area),
 * one row per journey link plus a destination row, and an embedded map. onCreate reads the Journey
 * from the arguments, and onCreateView reads the rest of the bundle and builds every section. The
 * arguments bundle is the shared state: setters such as setJourney, setTicketListCodes and
 * onTicketRefunded write back to it. The map child fragment is created when the page becomes
 * visible or resumes; when the map reports it is loaded, or on resume with a map in place, initMap
 * downloads or reuses the journey path, then GenerateSignsTask produces the route bitmaps that
 * onCreated hands to the map. User actions go to the host through IOnAction and IOnReciptAction,
 * cast from the attaching context, and work from other threads is posted through the Handler h and
 * rechecked with isAdded.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Adapters.JourneyDetailsExpandableAdapter;
import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.JourneyNode;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.journey.Tasks.FetchJourneyPathTask;
import se.obvonia.android.mobitime.journey.Tasks.GenerateSignsTask;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.XViews.XButton;
import se.obvonia.customui.XViews.XImageButton;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;

/**
 * Receives route bitmaps through GenerateSignsTask.IBitmapCreated and map events through
 * MapFragment.IOnAction. Its own onClick handles taps on the booking summary layout, the only view
 * that registers this fragment as its listener.
 */
public class JourneyDetailsFragment2 extends XFragment implements GenerateSignsTask.IBitmapCreated, OnClickListener, MapFragment.IOnAction {
    public static final String TAG = "JourneyDetailsFragment2.TAG";

    /**
     * Argument keys. The arguments bundle outlives the view, so values that setters write back
     * under these keys are what onCreateView reads when the view is rebuilt. The map fragment is
     * given this same Bundle instance as its arguments.
     */
    public static final String KEY_JOURNEY = "key_journey";
    public static final String KEY_VEHICLE_PARAMS = "key_vehicle_params";
    public static final String KEY_JOURNEY_PATH_PARAMS = "key_journey_path_params";
    public static final String KEY_PURCHASE_BUTTON_OVERRIDE = "key_purchase_button_override";
    public static final String KEY_ORDER_TICKET_MODEL = "key_order_ticket_model";
    public static final String KEY_EXTRA_INFORMATION = "key_extra_information";
    public static final String KEY_SHOW_RECIPT = "key_show_recipt";
    public static final String KEY_STORENAME = "key_storename";
    public static final String KEY_COORP_ID = "key_coorpid";
    public static final String KEY_TICKET_ID = "key_ticketid";
    public static final String KEY_TICKET_PREVIEW = "key_ticket_prev";
    public static final String KEY_CLIENT_SETTINGS = "key_client_settings";
    public static final String KEY_TERMS_LABEL = "key_terms_label";
    public static final String KEY_PRICE_LIST = "key_price_list";
    public static final String MAP_TAG = "mapfragment";
    public static final int REQUEST_REFUND_TICKET = 0x42;
    public static final int PADDING = 48;
    /**
     * Keys of the map returned by the main row builder: the book button, the row's TableRow
     * container and the expand arrow image. They are private and only need to differ from each
     * other.
     */
    private static final int KEY_BOOK_BUTTON = 796;
    private static final int KEY_CONTAINERVIEW_MIDDLE_HPL = 795;
    private static final int KEY_ARROW = 797;
    /**
     * Route bitmaps stored by onCreated and passed to the map; the fragment recycles them in
     * onDestroy.
     */
    private Bitmap stopSignIcon, walkingSignIcon, manInTheMiddleIcon;
    private Journey journey;
    private Region currentRegion;

    /**
     * Numeric region id from the "key_region_id" argument, placed into the vehicle and path query
     * strings; currentRegion is the Region object returned by getRegion.
     */
    private int region;
    protected MapFragment mapFragment;
    /**
     * Kept, like fetchJourneyPathTask, so that onDestroyView can cancel whichever task is still
     * running.
     */
    private GenerateSignsTask signTask;
    /**
     * Link highlighted on the map. The map sets it through upDateSelectedLink, a finished path
     * load resets it to the first non-walking link, and onCreated applies it once the route is
     * drawn.
     */
    private JourneyLinkData selectedLink;
    private FetchJourneyPathTask fetchJourneyPathTask;
    private ClientSettings clientSettings;
    private TextView informationTextView;
    private View loadingMapProgress;
    private FragmentManager mFragmentManager;
    private ViewGroup linksRootView;
    /**
     * Created in onCreateView on the main thread. The vehicle text, the enabling of book buttons,
     * the email lookup result and the path-reuse branch of initMap are all posted through it.
     */
    private Handler h;
    /**
     * Counter advanced on each tap of the booking summary and taken modulo the number of bookable
     * links to pick the next row to scroll to; it is not reset between taps.
     */
    private int currentShowingCallForTraficIndex;
    /**
     * Maps a row index from addJourneyLinks to that row's book button, holding only rows that got
     * one. Row indices equal journey.links indices here, because the extra destination row never
     * receives a button.
     */
    private IntegerMap bookableLinkList = new IntegerMap();
    private ScrollView scrollView;
    protected Button btnCancelOrder;
    protected Button btnRefundTicket;
    public static final int REQUEST_BUY_CONTAINS_CALLABLE = 0xf00f;
    public static final int REQUEST_BUY_MIGHT_PASSED = 0xfeff;

    private View mView;
    protected TextView tvPriceHint;
    protected ImageView ivPriceChevron;

    /**
     * Rebuilt on every initMap call and shared by the download task and the reuse branch, so both
     * paths run the same completion code.
     */
    private FetchJourneyPathTask.IOnPathDownloaded onPathDownloaded;
    private ViewGroup mapfooter;
    /**
     * Overlay in the map footer; it gets a listener that opens the large map only after a path has
     * loaded.
     */
    private View toutchView;
    protected TextView tvPrice;
    protected LinearLayout llPriceBackground;
    private PatternTicketPreview preview;
    private IOnReciptAction onReciptAction;
    protected TextView tvBuyButtonHelpText;
    protected Button buttonBuy;
    protected XImageButton calendarShareButton;
    private IOnAction callback;
    protected TextView tvRefundMsg;
    private float oldX;
    private float SHOW_NEXT_TRESHHOLD = 100.0F;
    private float SHOW_NEXT_TRESHHOLD_DP = DrawUtils.getImageSize((int) SHOW_NEXT_TRESHHOLD);

    /**
     * Creates the map child fragment only when none exists. setUserVisibleHint calls
     * initMapOrRemoveIfNotAvailable directly, which replaces any map already in the container.
     */
    public void initMap() {
        if (mapFragment == null) {
            initMapOrRemoveIfNotAvailable(mView, currentRegion);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method reads journey, so it is loaded here, before any view exists; the
        // fragment must be created with arguments holding KEY_JOURNEY.
        journey = (Journey) getArguments().getSerializable(KEY_JOURNEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.journey_details_fragment, container, false);
        mView = v;

        // Cached for removing the map in setUserVisibleHint, which only proceeds while this is
        // set, that is, after the view was created.
        mFragmentManager = getChildFragmentManager();

        // A Handler built with no looper argument binds to the current thread's looper, here the
        // main thread, so runnables posted from background work run on the UI thread.
        h = new Handler();

        TextView tvRegionHeadline = (TextView) v.findViewById(R.id.tvRegionHeadline);
        TextView tvTripTime = (TextView) v.findViewById(R.id.tvTripTime);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);

        tvRefundMsg = (TextView) v.findViewById(R.id.tvRefundMsg);
        btnRefundTicket = (Button) v.findViewById(R.id.btnRefundTicket);
        llPriceBackground = (LinearLayout) v.findViewById(R.id.llPriceBackground);
        tvPriceHint = (TextView) v.findViewById(R.id.tvPriceHint);
        tvPrice = (TextView) v.findViewById(R.id.tvPrice);
        ivPriceChevron = (ImageView) v.findViewById(R.id.ivPriceChevron);
        tvBuyButtonHelpText = (TextView) v.findViewById(R.id.tvBuyButtonHelpText);
        calendarShareButton = (XImageButton) v.findViewById(R.id.share_calendar_btn);
        // The share button forwards to shareToCalendar, which does nothing without a host
        // callback.
        calendarShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToCalendar();
            }
        });

        // The map footer holds the vehicle information text, the map loading progress and the
        // touch overlay; hiding the footer hides the whole map section.
        mapfooter = (ViewGroup) v.findViewById(R.id.map_footer_layout);
        informationTextView = (TextView) mapfooter.findViewById(R.id.textView1);
        loadingMapProgress = mapfooter.findViewById(R.id.loadingMapProgress);
        toutchView = mapfooter.findViewById(R.id.toutchView);

        Bundle bundle = getArguments();
        region = bundle.getInt("key_region_id");
        preview = (PatternTicketPreview) bundle.getSerializable(KEY_TICKET_PREVIEW);

        clientSettings = (ClientSettings) bundle.getSerializable(KEY_CLIENT_SETTINGS);

        // Receipt mode decides below which price text, buttons and options menu the page gets.
        boolean showRecipt = bundle.getBoolean(KEY_SHOW_RECIPT, false);

        // The Region must be non-null: its name, feature bits and accent colour drive the header,
        // the choice of map and the row colours below.
        currentRegion = getRegion();

        tvRegionHeadline.setText(currentRegion.name);

        tvTripTime.setText(journey.getDepTime() + " - " + journey.getArrTime() + " (" + journey.getDuration() + ")");

        // Regions with vehicles on the journey map show the information text at once. The null
        // vehicle selects the default string until the map reports a vehicle.
        if (hasVehicleOnMap()) {
            onVehicleInformationUpdated(null);
        }
        initChangesLayout(v);
        initZonesLayout(v);

        buttonBuy = (Button) v.findViewById(R.id.btnPurchase);

        // May be null when prices are not known yet; setTicketListCodes supplies the list later
        // and stores it under the same key.
        List<RegionJourneyTicketCode> listCodes = (List<RegionJourneyTicketCode>) bundle.getSerializable(KEY_PRICE_LIST);

        // Runs before the receipt setup. For receipts, enableReciptLayout then hides the purchase
        // and share buttons this call may show, and makes the price area unclickable again after
        // the listener set here made it clickable.
        initPurchaseLayoutIfPurchasable(currentRegion, listCodes);

        if (showRecipt) {
            enableReciptLayout(v);
        } else {
            // Only the normal journey view contributes an options menu; receipts do not.
            setHasOptionsMenu(true);
        }

        // Receipt mode is passed as hideButtons, so no call-for-traffic listeners are built and
        // bookableLinkList stays empty for receipts.
        addJourneyLinks(v, showRecipt);

        // Must follow addJourneyLinks, because it counts the book buttons that call collected.
        initBookingHeaderInformation(v);

        return v;
    }

    /**
     * Reads currentRegion, which is null before onCreateView; setUserVisibleHint checks for that
     * before calling.
     */
    public boolean hasVehicleOnMap() {
        return hasJourneyVehicleOnMap(currentRegion);
    }

    /**
     * Tests bit 0x4 of the region's featuresVehicleMap. The static form lets other code check a
     * region without an instance.
     */
    public static boolean hasJourneyVehicleOnMap(Region currentRegion) {
        return (currentRegion.featuresVehicleMap & 0x4) != 0;
    }

    public void setTicketListCodes(List<RegionJourneyTicketCode> list) {
        // The list is stored in the arguments so that onCreateView uses it after recreation. The
        // layout is only refreshed now if the fragment is attached and not a receipt, whose
        // layout shows the price bought and no purchase.
        getArguments().putSerializable(KEY_PRICE_LIST, (Serializable) list);
        if (isAdded() && !getArguments().getBoolean(KEY_SHOW_RECIPT, false)) {
            initPurchaseLayoutIfPurchasable(getRegion(), list);
        }
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle oldSelected, Vehicle selected, boolean selectedByUser) {
        // Refreshes the options menu when the map's selected vehicle changes, but only while the
        // fragment is attached.
        if (isAdded()) {
            requestInvalidateOptionMenu();
        }
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData data) {
        // Stores the map's choice so that onCreated can reapply it after the route is redrawn.
        selectedLink = data;
    }

    @Override
    public void onVehicleInformationUpdated(final Vehicle info) {

        // Posted through h, and isAdded is checked when the runnable runs, because the fragment
        // may detach between posting and running. A null vehicle shows a default string instead of
        // the text from StopAreaDetailsActivity.getUpdatedText.
        h.post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    informationTextView.setVisibility(View.VISIBLE);
                    if(info!=null) {
                        informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(info));
                    }else{
                        informationTextView.setText(getString(R.string.tr_16_573));
                    }
                }

            }
        });

    }

    @Override
    public void onSelectLink(String fromName, String toName, JourneyLinkData data, GeoPoint point) {
    }

    @Override
    public void onMapLoaded() {
        // The map signals it is ready, and only then does initMap centre it and start loading the
        // path. initMap calls methods on mapFragment when the region has a stop area, so a map
        // must exist by this point.
        LogUtils.print_trace();
        initMap(currentRegion);
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle info) {
    }

    @Override
    public void onVehicleUpdated(Vehicle info) {
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // The host may implement either interface, both or neither. A failed cast leaves that
        // field null, and every listener that uses these fields checks for null first.
        try {
            callback = (IOnAction) context;
        } catch (ClassCastException ex) {

        }
        try {
            onReciptAction = (IOnReciptAction) context;

        } catch (ClassCastException ex) {

        }
    }

    public void onLocationPermissionGranted() {

        // With no map yet there is nothing to update; onResume calls this again whenever location
        // access is available.
        if (mapFragment != null) {
            mapFragment.onLocationPermissionGranted();

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        //Initialize map when user swipes to this fragments.
        if (isVisibleToUser) {
            // Each time the page becomes visible, a new map fragment replaces whatever is in the
            // container. The null checks skip calls that arrive before onCreateView.
            if (currentRegion != null && mView != null)
                initMapOrRemoveIfNotAvailable(mView, currentRegion);
        }
        // When the page is hidden, only vehicle maps are removed, found by MAP_TAG; other map
        // types stay in place. commitAllowingStateLoss lets the removal run after state is saved,
        // and any failure is logged and swallowed.
        if (currentRegion != null && hasVehicleOnMap() && !isVisibleToUser) {

            try {
                Fragment frag = getChildFragmentManager().findFragmentByTag(MAP_TAG);
                if (frag != null && mFragmentManager != null) {
                    mFragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            } catch (Throwable e) {
                LogUtils.d("Fragment failed");

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An existing map only reloads its centre and path. Otherwise a map is created if the page
        // is visible, matching what setUserVisibleHint does.
        if (mapFragment != null) {
            initMap(getRegion());
        } else if(getUserVisibleHint()){
            initMapOrRemoveIfNotAvailable(mView,currentRegion);
        }

        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this))) {
            onLocationPermissionGranted();
        }

        // Booking state is rechecked on each resume: book buttons are enabled, then relabelled
        // from the current journey's links.
        if (journey.containsCallForTrafic()) {
            enableBookingButtons();
            setBookButtonInformation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same makeWhite call precedes opening the large map and the price screen.
        if (mapFragment != null) {
            mapFragment.makeWhite();
        }
    }

    private String getVehicleParams() {
        // A stored query wins. Otherwise one is built, for example region 12, code "abc" and seqno
        // 3 give "region=12&jlc=abc&js=3"; a missing list code is URL-encoded as an empty string.
        String vehiclesParam = getArguments().getString(KEY_VEHICLE_PARAMS);
        if (vehiclesParam != null) {
            return vehiclesParam;

        } else {
            String jlc = getArguments().getString("key_journey_list_code");

            vehiclesParam = "region=" + region + "&jlc=" +

                    StringUtils.urlEncode(jlc == null ? "" : jlc) + "&js=" +
                    journey.seqno;
        }
        return vehiclesParam;
    }

    private void setBookButtonInformation() {

        // Relies on bookableLinkList keys being link indices, and skips links without a stored
        // button. Booked links get colour indices 74 and 75 and one label; unbooked links get 70
        // and 71 and another.
        for (int i = 0; i < journey.links.length; i++) {
            JourneyLink link = journey.links[i];
            if (link.isBookable()) {
                XButton bookButton = (XButton) bookableLinkList.get(i);
                if (bookButton != null) {
                    if (link.isBooked()) {

                        bookButton.setEnabledColorIndex(74);
                        bookButton.setEnabledTextColorIndex(75);


                        bookButton.setText(getString(R.string.tr_16_662));
                    } else {
                        bookButton.setEnabledColorIndex(70);
                        bookButton.setEnabledTextColorIndex(71);

                        bookButton.setText(getString(R.string.tr_16_492));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) asks each task to stop and interrupts work in progress. Their callbacks,
        // onDownloaded and onCreated, also check isAdded before touching views.
        if (fetchJourneyPathTask != null) {
            fetchJourneyPathTask.cancel(true);
        }
        if (signTask != null) {
            signTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Host references are dropped. Listeners created earlier check them for null, so taps
        // after detaching do nothing.
        callback = null;
        onReciptAction = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles the icons onCreated stored; bitmaps that arrive after the fragment detached are
        // recycled in onCreated instead. System.gc is only a hint to reclaim memory.
        if (stopSignIcon != null) {
            stopSignIcon.recycle();
            stopSignIcon = null;
        }
        if (walkingSignIcon != null) {
            walkingSignIcon.recycle();
            walkingSignIcon = null;
        }
        if (manInTheMiddleIcon != null) {
            manInTheMiddleIcon.recycle();
            manInTheMiddleIcon = null;
        }
        System.gc();
    }

    /**
     * Hides the given view when no map is available.
     *
     * @param noMap View to hide if no map found.
     */
    private void onShowNoMap(View noMap) {
        noMap.setVisibility(View.GONE);
    }

    private void initMapOrRemoveIfNotAvailable(View view, Region region) {

        // Three outcomes. Feature 8 of region.features hides the map footer and creates no map.
        // Otherwise the vehicle-map bit picks the VTM map type, or else the other type, whose
        // header background is hidden. Both map branches store the vehicle query in the shared
        // arguments, pass that same Bundle to the map, and replace the container's content under
        // MAP_TAG so that setUserVisibleHint can find it.
        if (ActivityX.regionHasFeature(region.features, 8)) {
            onShowNoMap(mapfooter);
        } else if (!hasVehicleOnMap()) {
            mapfooter.findViewById(R.id.headerbackground).setVisibility(View.GONE);
            mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.GOOGLE, journey, region, this);
            Bundle args = getArguments();
            args.putString(KEY_VEHICLE_PARAMS, getVehicleParams());

            mapFragment.setArguments(args);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.mapFragmentContainer, mapFragment, MAP_TAG).commitAllowingStateLoss();
        } else {
            mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, journey, region, this);
            Bundle args = getArguments();
            args.putString(KEY_VEHICLE_PARAMS, getVehicleParams());

            mapFragment.setArguments(args);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.mapFragmentContainer, mapFragment, MAP_TAG).commitAllowingStateLoss();
        }
    }


    private void initZonesLayout(View v) {
        LinearLayout zonesLayout = (LinearLayout) v.findViewById(R.id.linearLayoutZones);
        TextView tvNumZones = (TextView) v.findViewById(R.id.tvNumZones);

        // Example: 5 zones show the count with the plural label, three zone icons and the
        // more-zones marker; 1 zone uses the singular label; 0 zones hides the count and adds no
        // icons.
        if (journey.zones > 0) {
            tvNumZones.setText(Integer.toString(journey.zones)
                    + " " + (journey.zones == 1 ? getString(R.string.tr_16_571).toLowerCase() : getString(R.string.tr_16_82).toLowerCase()));
        }else{
            tvNumZones.setVisibility(View.GONE);
        }

        if (journey.zones <= 3) {
            for (int i = 0; i < journey.zones; i++)
                addZoneToContainer(zonesLayout);
        } else {
            for (int i = 0; i < 3; i++) {
                addZoneToContainer(zonesLayout);
            }
            v.findViewById(R.id.moreZones).setVisibility(View.VISIBLE);
        }
    }

    private void initChangesLayout(View v) {


        LinearLayout changesLayout = (LinearLayout) v.findViewById(R.id.linearLayoutChanges);
        TextView tvNumChanges = (TextView) v.findViewById(R.id.tvNumChanges);
        // Unlike zones, zero changes shows a separate label instead of hiding the count. Above
        // three changes, only three walk icons are drawn and the more-changes marker appears.
        if (journey.changes > 0) {
            tvNumChanges.setText(Integer.toString(journey.changes)
                    + " " + (journey.changes == 1 ? getString(R.string.tr_16_58).toLowerCase() : getString(R.string.tr_16_80).toLowerCase()));
        } else {
            tvNumChanges.setText(getString(R.string.tr_16_570));
        }

        if (journey.changes <= 3) {
            for (int i = 0; i < journey.changes; i++)
                addChangeToContainer(changesLayout);
        } else {
            for (int i = 0; i < 3; i++) {
                addChangeToContainer(changesLayout);
            }
            v.findViewById(R.id.moreChanges).setVisibility(View.VISIBLE);
        }

    }


    private void updatePriceText(List<RegionJourneyTicketCode> listCodes) {
        if (journey.hasPrices()) {

            // Outside receipts, a cart built from the price list and the chosen codes decides the
            // format: a total count above one shows the quantity-and-type string, otherwise the
            // single price is shown. A receipt shows the journey's own price string.
            if (!getArguments().getBoolean(KEY_SHOW_RECIPT, false)) {
                JourneyPriceCart priceCart = new JourneyPriceCart(journey.priceList.prices);
                priceCart.init(listCodes);

                if (priceCart.getTotalCount() > 1) {

                    tvPrice.setText(journey.getQuantityTypeAndPriceString(listCodes));

                } else {
                    tvPrice.setText(journey.getPrice(listCodes).toStringInverse());

                }

            } else {
                tvPrice.setText(journey.getJourneyPriceString());
            }
        } else {

            // Without prices, the client's no-prices label takes precedence over the default
            // string.
            if (clientSettings != null && clientSettings.no_prices_label != null) {
                tvPrice.setText(clientSettings.no_prices_label);

            } else {

                tvPrice.setText(getString(R.string.tr_16_104));
            }
        }
    }

    private void initPurchaseLayoutIfPurchasable(Region currentRegion, List<RegionJourneyTicketCode> resultData) {

        // Starts from a hidden buy button and a visible share button, because setTicketListCodes
        // can call this again on a view that is already built.
        buttonBuy.setVisibility(View.GONE);
        calendarShareButton.setVisibility(View.VISIBLE);
        if (journey.hasPrices()) {

            // Bit 0x2000 of the region features enables direct purchase through the host's
            // onBuyJourney.
            if ((currentRegion.features & 0x2000) != 0) {
                buttonBuy.setVisibility(View.VISIBLE);
                buttonBuy.setEnabled(true);
                buttonBuy.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onBuyJourney(journey);
                        }
                    }
                });


            }

            if (clientSettings != null) {
                if (clientSettings.max_tickets > 1) {
                    tvPriceHint.setText(getString(R.string.tr_16_715));
                }

                // With details view 2 and call-for-traffic links, the buy button is relabelled by
                // booking state and its listener replaced, passing link index -2 to
                // onCallForTrafic. Without bit 0x2000 the button stays hidden even so.
                if (journeyHasBookableLinksAndDetailsViewIs((byte) 2)) {
                    String txt = getString(journey.isJourneyBooked() ? R.string.tr_16_662 : R.string.tr_16_776);

                    buttonBuy.setText(txt);

                    buttonBuy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.onCallForTrafic(journey, -2);
                            }
                        }
                    });
                }
            }
        }

        // Tapping the price area first whitens the map when there are prices and a map, then asks
        // the host to change the price.
        llPriceBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    if (journey.hasPrices() && mapFragment != null)
                        mapFragment.makeWhite();
                    callback.onChangePrice();
                }
            }
        });
        if (clientSettings != null && clientSettings.max_tickets > 1) {
            tvPriceHint.setText(getString(R.string.tr_16_715));
        }

        updatePriceText(resultData);
    }

    private boolean journeyHasBookableLinksAndDetailsViewIs(byte value) {

        return clientSettings != null && journey.containsCallForTrafic() && clientSettings.details_view == value;
    }


    public void onTicketRefunded(PatternTicketPreview result) {
        // The new preview goes into both the field and the arguments, so a rebuilt receipt uses
        // it. While attached, the refund button is disabled once the ticket is no longer
        // creditable at the stored refund time (0 when absent), and the refunded message shows if
        // the ticket was credited.
        preview = result;
        getArguments().putSerializable(KEY_TICKET_PREVIEW, result);
        if (isAdded()) {
            long cancelTime = getArguments().getLong("key_refund_time", 0);
            if (!result.isCreditable(cancelTime)) {
                btnRefundTicket.setEnabled(false);
            }
            if (result.isCredited()) {
                tvRefundMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onBookingUndone() {

        // Clears the order so that a rebuilt receipt shows refund mode, then switches the current
        // button to refund mode, which needs preview to be set.
        getArguments().putSerializable(KEY_ORDER_TICKET_MODEL, null);
        setupRefundButton(null);
    }

    private void setupRefundButton(final OrderTicketModel model) {

        // Does nothing while not attached. With an order, the button opens that order through the
        // host. Without one, it shows only when the preview is creditable at the stored refund
        // time and then requests a refund; otherwise it is hidden and disabled, and the refunded
        // message appears if the ticket was credited.
        if (isAdded()) {
            if (model != null) {

                btnRefundTicket.setText(getString(R.string.tr_16_662));
                btnRefundTicket.setVisibility(View.VISIBLE);
                btnRefundTicket.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (onReciptAction != null) {
                            onReciptAction.onShowOrder(model);
                        }
                    }
                });
            } else {
                long cancelTime = getArguments().getLong("key_refund_time", 0);

                boolean creditAble = preview.isCreditable(cancelTime);

                int vis = creditAble ? View.VISIBLE : View.GONE;
                btnRefundTicket.setVisibility(vis);
                if (creditAble) {
                    btnRefundTicket.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (onReciptAction != null) {
                                onReciptAction.onRefundTicket();
                            }
                        }
                    });
                } else {

                    btnRefundTicket.setEnabled(false);
                    if (preview.isCredited()) {
                        tvRefundMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void enableReciptLayout(View v) {
        Button btnPurchase = (Button) v.findViewById(R.id.btnPurchase);
        XImageButton btnShareToCalendar = (XImageButton) v.findViewById(R.id.share_calendar_btn);
        TextView tvTripTime = (TextView) v.findViewById(R.id.tvTripTime);
        LinearLayout llPriceContainer = (LinearLayout) v.findViewById(R.id.llPriceBackground);
        ImageView ivExpandPrice = (ImageView) v.findViewById(R.id.ivPriceChevron);
        TextView tvValidHeader = (TextView) v.findViewById(R.id.tvValid);
        // Receipts hide the trip time, and the refund button is set up from the stored order if
        // there is one.
        tvTripTime.setVisibility(View.GONE);

        setupRefundButton(((OrderTicketModel) getArguments().getSerializable(KEY_ORDER_TICKET_MODEL)));

        // Makes the price area inert. This runs after the purchase setup, so it overrides the
        // clickability the area's click listener gave it.
        llPriceContainer.setFocusable(false);
        llPriceContainer.setClickable(false);
        ivExpandPrice.setVisibility(View.GONE);
        btnPurchase.setVisibility(View.GONE);
        btnShareToCalendar.setVisibility(View.GONE);
        Bundle information = getArguments().getBundle(KEY_EXTRA_INFORMATION);
        // Store, company and ticket details appear only with the extra information bundle. preview
        // must be set here because its valid text fills the header.
        if (information != null) {
            View layout = v.findViewById(R.id.information);
            layout.setVisibility(View.VISIBLE);
            TextView tvStoreName = (TextView) layout.findViewById(R.id.tvStoreName);
            TextView tvCoorp = (TextView) layout.findViewById(R.id.tvCoorpID);
            TextView tvTicketID = (TextView) layout.findViewById(R.id.tvTicketID);
            TextView btnTerms = (TextView) layout.findViewById(R.id.btnTerms);
            final EditText etRecipt = (EditText) layout.findViewById(R.id.etRecipt);

            initEmail(layout);

            tvValidHeader.setText(this.preview.getValidText());
            tvStoreName.setText(information.getString(KEY_STORENAME));
            tvCoorp.setText(getString(R.string.tr_16_370) + ": " + information.getString(KEY_COORP_ID));
            tvTicketID.setText(getString(R.string.tr_16_591) + ": " + information.getString(KEY_TICKET_ID));
            String str = information.getString(KEY_TERMS_LABEL);
            btnTerms.setText(str);
            btnTerms.setContentDescription(str);
            btnTerms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityX.hideKeyboard0(getActivity(), etRecipt);
                    if (onReciptAction != null) {
                        onReciptAction.onShowTerms();
                    }
                }
            });

        }
    }

    private void initEmail(View v) {
        final EditText etRecipt = (EditText) v.findViewById(R.id.etRecipt);
        Button btnSendRecipt = (Button) v.findViewById(R.id.btnSendRecipt);


        String email = ActivityX.readSharedPrefsString(etRecipt.getContext(), "pref_file_main", "key_email", null);

        // A saved address fills the field at once. Otherwise the user session is read on a worker
        // thread, and its first email is posted back to the UI thread and applied only if the
        // fragment is still attached.
        if (email == null) {

            startThreadAndWithRunnable(new Runnable() {
                @Override
                public void run() {
                    UserSession session = AccountActivity.getUserSession();
                    if (session != null) {

                        final String sessionText = session.getFirstEmail();

                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    etRecipt.setText(sessionText);
                                }
                            }
                        });
                    }
                }
            }, false);

        } else {
            etRecipt.setText(email);
        }


        // Sending also saves the typed address under the same preference key, so the next receipt
        // starts with it.
        btnSendRecipt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReciptAction != null) {
                    ActivityX.hideKeyboard0(getActivity(), etRecipt);
                    String string = etRecipt.getText().toString();
                    onReciptAction.onSendRecipt(string);
                    ActivityX.saveToPreferences(v.getContext(), "pref_file_main", "key_email", string);
                }
            }
        });


    }

    private void addJourneyLinks(View v, boolean hideButtons) {

        linksRootView = (ViewGroup) v.findViewById(R.id.mainContents);
        // The region's accent colour tints each row's line and ring images.
        int colorBrand = RegionColorExtractor.getColorAccent(getRegion());


        // The rows array has one more entry than journey.links, and the extra entry repeats the
        // final link. The extra row is rendered as the destination row, using link.to and the
        // arrival time. With 3 links, rowLinks has length 4 and rowLinks[3] is links[2]. An empty
        // links array throws ArrayIndexOutOfBoundsException one line below.
        JourneyLink rowLinks[] = new JourneyLink[journey.links.length + 1];
        System.arraycopy(journey.links, 0, rowLinks, 0, journey.links.length);

        rowLinks[rowLinks.length - 1] = journey.links[journey.links.length - 1];

        for (int i = 0; i < rowLinks.length; i++) {
            boolean lastLink = i == rowLinks.length - 1;

            // This is true for the last real link and for the destination row. With rowLinks.length
            // 4 it is true for i = 2 and i = 3. The final link's arrival is shown on the
            // destination row, so that link's own arrival time and arrival real time are hidden,
            // which avoids showing them twice.
            boolean isThereNoSecondToLastLink = i + 1 >= rowLinks.length - 1;

            final int linkIndex = i;
            JourneyLink link = rowLinks[i];

            OnClickListener onCallBtnClickListener = null;
            // Receipts get no listener, so no row receives a book button.
            if (!hideButtons) {
                onCallBtnClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onCallForTrafic(journey, linkIndex);
                        }
                    }
                };
            }

            final HashMap<Integer, Object> insertedViews = inflateLinklayoutAndAddToContainer(link, linksRootView, lastLink, isThereNoSecondToLastLink, colorBrand, clientSettings, onCallBtnClickListener, true);
            final XButton bookButton = (XButton) insertedViews.get(KEY_BOOK_BUTTON);
            // Only rows that received a book button are recorded, keyed by row index.
            if (bookButton != null) {
                bookableLinkList.put(i, bookButton);
            }

            //Add intermediate nodes
            final List<LinearLayout> extraRows = new ArrayList<LinearLayout>();
            // Each intermediate node adds one collapsed secondary row, collected in extraRows. A
            // bottom row then carries the link's arrival details, which the main row leaves out
            // for links with intermediate nodes.
            if (!lastLink && link.hasIntermediateNodes()) {
                for (int j = 0; j < link.intermediate_node.length; j++) {
                    final LinearLayout midRows = (LinearLayout) inflateLinklayoutAndAddToContainer(link, link.intermediate_node[j], linksRootView, colorBrand, clientSettings, true).get(KEY_CONTAINERVIEW_MIDDLE_HPL);
                    extraRows.add(midRows);

                }
                inflateLinklayoutAndAddToContainer(link, linksRootView, lastLink, isThereNoSecondToLastLink);

            }

            final LinearLayout innerContainer = (LinearLayout) insertedViews.get(KEY_CONTAINERVIEW_MIDDLE_HPL);

            final ImageView arrowImage = (ImageView) insertedViews.get(KEY_ARROW);

            if (!lastLink && link.intermediate_node != null) {
                arrowImage.setVisibility(View.VISIBLE);
            } else {
                arrowImage.setVisibility(View.GONE);
            }
            // A tap toggles all of this link's intermediate rows together. The first row decides:
            // if it is hidden or absent the rows expand, otherwise they collapse, and the arrow
            // image flips to match.
            innerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    LinearLayout row = null;
                    try {
                        row = extraRows.get(0);
                    } catch (Exception ex) {

                    }
                    final boolean setVis = row == null || row.getVisibility() != View.VISIBLE;
                    if (setVis) {
                        arrowImage.setImageResource(R.mipmap.ic_collapse_arrow);
                    } else {
                        arrowImage.setImageResource(R.mipmap.ic_expand_arrow);
                    }

                    for (LinearLayout row1 : extraRows) {
                        row1.setVisibility(setVis ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    private void initBookingHeaderInformation(View parent) {
        int numberOfLinks = bookableLinkList.size();
        // Example with two bookable links: in details view 2 the help text is formatted with "2";
        // otherwise the summary layout shows the client's rtm_char and "2X", and tapping it steps
        // the scroll through the bookable rows via onClick.
        if (numberOfLinks > 0) {
            if (journeyHasBookableLinksAndDetailsViewIs((byte) 2)) {
                tvBuyButtonHelpText.setText(String.format(getString(R.string.tr_16_777), Integer.toString(numberOfLinks)));
                tvBuyButtonHelpText.setVisibility(View.VISIBLE);

            } else {

                // Without client settings there is no mark of links to book to show.
                String booking = clientSettings != null ? clientSettings.rtm_char : null;
                View callForTraficLayout = parent.findViewById(R.id.callForTraficLayout);
                TextView tvBooking = (TextView) callForTraficLayout.findViewById(R.id.tvBooking);
                TextView tvNumCalls = (TextView) callForTraficLayout.findViewById(R.id.tvNumCalls);
                callForTraficLayout.setVisibility(View.VISIBLE);
                tvBooking.setText(
                        booking);
                tvNumCalls.setText(Integer.toString(numberOfLinks) + "X");
                callForTraficLayout.setOnClickListener(this);
            }
        }
    }

    private void addChangeToContainer(LinearLayout container) {
        // Each icon is inserted at index 0, in front of the layout's existing children; changes
        // use the walk drawable.
        ImageView image = new ImageView(container.getContext());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        image.setLayoutParams(lParams);
        container.addView(image, 0);
        image.setImageResource(R.drawable.ic_walk);
    }

    private void addZoneToContainer(LinearLayout container) {
        // Same as for changes, using the zone drawable.
        ImageView image = new ImageView(container.getContext());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        image.setLayoutParams(lParams);
        container.addView(image, 0);
        image.setImageResource(R.drawable.zone);
    }

    private void enableBookingButtons() {

        // Enables every book button recorded in bookableLinkList.
        enableBookingButtons(bookableLinkList.keys());
    }

    private void enableBookingButtons(final int[] keys) {
        // The enabling is posted and rechecked with isAdded, so it runs after the current UI work
        // and is skipped on a detached fragment.
        if (keys != null) {

            h.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        for (int key : keys) {
                            View btnForKey = (View) bookableLinkList.get(key);
                            if (btnForKey != null) {
                                btnForKey.setEnabled(true);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onCreated(Bitmap stop, Bitmap walk, Bitmap middle, int userCurrentLocation) {
        // Called by GenerateSignsTask. When attached, the bitmaps become fields, the route is
        // drawn and the remembered link is reselected. When detached, the bitmaps are recycled
        // here, because they are never stored and onDestroy cannot reach them.
        if (isAdded()) {

            stopSignIcon = stop;
            walkingSignIcon = walk;
            manInTheMiddleIcon = middle;
            if (mapFragment != null) {
                mapFragment.addRoute(CompatHelper.getContext(this),
                        journey,
                        stopSignIcon,
                        walkingSignIcon,
                        manInTheMiddleIcon
                );
                if (selectedLink != null) {
                    mapFragment.setSelectedLink(selectedLink);
                }
            }
        } else {

            //Recycle bitmaps
            if (stop != null && !stop.isRecycled()) stop.recycle();
            if (walk != null && !walk.isRecycled()) walk.recycle();
            if (middle != null && !middle.isRecycled()) middle.recycle();
        }
    }


    /**
     * @return Index of the first link that is not a walking link, or 0 if there is none.
     */
    private int getFirstIndexOfStopArea() {
        // Example: links walk, bus, walk return 1. An all-walking journey returns 0, the same as a
        // journey that starts with a non-walking link.
        for (int i = 0; i < journey.links.length; i++) {
            if (!journey.links[i].journeyLine.isWalkingLink()) {
                return i;
            }
        }
        return 0;

    }

    private void initMap(final Region currentRegion) {

        // Builds the completion shared by download and reuse. Result code 1, which the reuse
        // branch also builds, starts sign generation for the region, stores the path in journey so
        // later calls reuse it, selects the first non-walking link, zooms to the path bounds and
        // wires the overlay to the large map. Any other code hides the map footer. Null results
        // and a detached fragment are ignored.
        onPathDownloaded = new FetchJourneyPathTask.IOnPathDownloaded() {
            @Override
            public void onDownloaded(JourneyPathTaskResult result) {
                if (isAdded() && result != null) {
                    if (result.resultCode == 1) {
                        signTask = new GenerateSignsTask(JourneyDetailsFragment2.this);
                        signTask.execute(new Region[]{currentRegion});
                        journey.path = (JourneyMapPath) result.data;
                        int firstLinkIndex = getFirstIndexOfStopArea();
                        selectedLink = new JourneyLinkData(
                                firstLinkIndex,
                                journey.links[firstLinkIndex].from,
                                journey.links[firstLinkIndex].getDeptime(),
                                JourneyHelper.getPartType(firstLinkIndex, journey),
                                firstLinkIndex,
                                journey.links[firstLinkIndex],
                                false);
                        if (mapFragment != null && journey.path.bounds != null) {
                            mapFragment.zoomToBounds(journey.path, false);
                        }
                        hideLoadingMapProgress();

                        if (toutchView != null) {
                            toutchView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (callback != null) {
                                        if (mapFragment != null) {
                                            mapFragment.makeWhite();
                                        }
                                        callback.onShowLargeMap(journey);
                                    }
                                }
                            });
                        }
                    } else {
                        if (mapfooter != null) {
                            mapfooter.setVisibility(View.GONE);
                        }
                        hideLoadingMapProgress();

                    }
                }
            }
        };
        //Center the map on the region's stop area when one is set

        if (currentRegion.stoparea != null) {
            // Centring needs mapFragment to exist. Zoom 14 is fixed, and the progress is hidden
            // whether or not the stop area has a location.
            GeoPoint p = currentRegion.stoparea.getLocationGeoPoint();
            if (p != null) {
                mapFragment.setCenter(p);
                mapFragment.setZoom(14);
            }
            hideLoadingMapProgress();
        }

        // Without a stored path, either the ready path query or the "key_jrk" value is required;
        // with neither, the map section is hidden and nothing is fetched.
        if (journey.path == null) {
            String pathParam = getArguments().getString(KEY_JOURNEY_PATH_PARAMS);
            String jrk = getArguments().getString("key_jrk");
            if (jrk == null && pathParam == null) {
                if (mapfooter != null) {
                    mapfooter.setVisibility(View.GONE);
                }
                hideLoadingMapProgress();
                return;
            }

            if (pathParam == null) {
                // Example: region 5, key "x" and seqno 2 give
                // "/cgi/mtc/jmp?r=5&t=WGS84&rk=x&s=2&ver=3".
                final StringBuffer buffer = new StringBuffer("/cgi/mtc/jmp");
                buffer.append("?r=" + region);
                buffer.append("&t=WGS84");
                buffer.append("&rk=" + StringUtils.urlEncode(jrk));
                buffer.append("&s=" + journey.seqno);
                buffer.append("&ver=3");
                pathParam = buffer.toString();
            }

            // The task reports through onPathDownloaded, which is built above for this call.
            fetchJourneyPathTask = new FetchJourneyPathTask(onPathDownloaded);
            fetchJourneyPathTask.execute(new String[]{pathParam});
        } else {
            // An existing path is replayed through the same callback. It is posted, so it runs
            // after initMap returns, as a download result would.
            h.post(new Runnable() {
                @Override
                public void run() {
                    JourneyPathTaskResult result = new JourneyPathTaskResult(1, journey.path);
                    onPathDownloaded.onDownloaded(result);
                }
            });
        }
    }

    private void hideLoadingMapProgress() {
        loadingMapProgress.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        ArrayList<Integer> indices = journey.getBookableLinkIndexes();

        // This cycles through the bookable links on each tap: with indices [1, 3], taps scroll to
        // 1, 3, 1 and so on. An empty index list makes the modulo throw ArithmeticException. The
        // chosen link's row in linksRootView is the one holding its book button, since
        // intermediate and bottom rows sit between the link rows.
        int viewIndex = indices.get(currentShowingCallForTraficIndex++ % indices.size());

        View view = (View) bookableLinkList.get(viewIndex);
        // Climbs from the book button to its row, the direct child of linksRootView, so that the
        // scroll targets the whole row.
        while (view.getParent() != linksRootView)
            view = (View) view.getParent();
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        int[] windowLocation = new int[2];

        scrollView.getLocationInWindow(windowLocation);
        // The target offset is the current scroll plus the row's vertical position minus the
        // scroll view's own top. The first is read on screen and the second in the window.
        scrollView.scrollTo(0, scrollView.getScrollY() + viewLocation[1] - windowLocation[1]);


    }

    public void setJourney(Journey journey) {
        // Replaces the journey and its stored argument. Link rows are not rebuilt; while attached,
        // only the book buttons are re-enabled and relabelled.
        this.journey = journey;
        getArguments().putSerializable(KEY_JOURNEY, journey);
        if (isAdded()) {
            if (journey.containsCallForTrafic()) {

                enableBookingButtons();
                setBookButtonInformation();
            }
        }
    }


    public static HashMap<Integer, Object> inflateLinklayoutAndAddToContainer(JourneyLink link, ViewGroup containerView, boolean lastLink, boolean isThereNoSecondToLastLink, int brandColor,
                                                                              ClientSettings settings, OnClickListener callTraficClickListener, boolean isLastOfStopArea) {
        HashMap<Integer, Object> viewsForLocate = new HashMap<Integer, Object>();
        final Context context = containerView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.main_journey_row, containerView, false);
        final TableRow containerViewMiddleHpl = (TableRow) viewGroup.findViewById(R.id.container);

        final ImageView plusImage = (ImageView) viewGroup.findViewById(R.id.expand_collase);

        final ImageView ringImage = (ImageView) viewGroup.findViewById(R.id.journey_ring_image);
        final ImageView lineImage = (ImageView) viewGroup.findViewById(R.id.imageViewLine);
        final TextView timeText = (TextView) viewGroup.findViewById(R.id.tvTime);
        final TextView realTime = (TextView) viewGroup.findViewById(R.id.tvRealTime);
        final TextView location = (TextView) viewGroup.findViewById(R.id.tvLocation);
        final TextView areaText = (TextView) viewGroup.findViewById(R.id.tvStopArea);
        final TextView tvDepEstimated = (TextView) viewGroup.findViewById(R.id.tvEstimatedDescription);

        final TextView lineDescription = (TextView) viewGroup.findViewById(R.id.tvLinkDescription);
        TextView tvArrival = (TextView) viewGroup.findViewById(R.id.tvArrival);
        final TextView arrivalRealtime = (TextView) viewGroup.findViewById(R.id.tvArrivalRealtime);
        final LinearLayout devContainer = (LinearLayout) viewGroup.findViewById(R.id.devContainerTexts);
        Button callTraficBtn = (Button) viewGroup.findViewById(R.id.btnCalltrafic);
        TextView tvRTM = (TextView) viewGroup.findViewById(R.id.tvRTM);

        // Dotted links swap the line image for the dotted line view when isLastOfStopArea is set;
        // other links get the line image tinted with the brand colour.
        View mJourneyDottedLineView = viewGroup.findViewById(R.id.journey_dotted_line);
        // Dotted links show a dotted line instead of the line image
        if (JourneyDetailsExpandableAdapter.isLinkDotted(link) && isLastOfStopArea) {
            lineImage.setVisibility(View.GONE);
            mJourneyDottedLineView.setVisibility(View.VISIBLE);
        } else {
            BrandHelper.BrandDrawable(lineImage.getDrawable(), brandColor);
        }
        BrandHelper.BrandDrawable(ringImage.getDrawable(), brandColor);
        areaText.setSelected(true);

        areaText.setText(link.from.getName());


        // Without a stop point, the location text is INVISIBLE rather than GONE, so it still
        // reserves its space in the row.
        if (link.from.getStopPoint() != null) {
            location.setVisibility(View.VISIBLE);
            location.setText(context.getString(R.string.tr_16_294) + " " + link.from.getStopPoint());
        } else {
            location.setVisibility(View.INVISIBLE);
        }

        // A null line string hides the description while keeping its space.
        String lineString = JourneyDetailsExpandableAdapter.getLineString(link, lastLink);
        if (lineString != null) {
            lineDescription.setVisibility(View.VISIBLE);
            lineDescription.setText(lineString);

        } else {
            lineDescription.setVisibility(View.INVISIBLE);
        }

        RealTime realtime;
        String realRealTime = null;
        String estimatedStatus;
        int arrivalRealTimeColor = 0;
        realtime = link.getDepRealtime();

        timeText.setTypeface(Typeface.DEFAULT);

        // Departure realtime applies only to non-destination rows. Type 0 uses the inTime colour;
        // 2 and 3 use smallDeviation and criticalDeviation with the same status text; 1 uses
        // departed. Other types keep colour 0 and no status. The client's minute rounding is used
        // when settings exist.
        if (realtime != null && !lastLink) {

            realRealTime = settings != null ? realtime.toClock(settings.minute_rounding_type) : realtime.toClock();

            if (realtime.type == 0) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.inTime);
                estimatedStatus = context.getString(R.string.tr_16_594);
            } else if (realtime.type == 2) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.smallDeviation);
                estimatedStatus = context.getString(R.string.tr_16_600);
            } else if (realtime.type == 3) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.criticalDeviation);
                estimatedStatus = context.getString(R.string.tr_16_600);
            } else if (realtime.type == 1) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.departed);
                estimatedStatus = context.getString(R.string.tr_16_599);
            } else {
                estimatedStatus = null;
            }
        } else {

            estimatedStatus = null;
        }
        // The destination row checks the arrival flag and other rows the departure flag; an
        // approximated time is drawn in italic serif.
        if (lastLink ? link.isArrApproximated() : link.isDepApproximated()) {
            timeText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        }

        // A cancelled link gets a struck-through bold time and stop name in the criticalDeviation
        // colour, and its line image is hidden.
        if (link.is_canceled) {
            int accentColor = ContextCompat.getColor(context, R.color.criticalDeviation);
            ringImage.setColorFilter(accentColor);
            timeText.setTextColor(accentColor);
            timeText.setPaintFlags(timeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            timeText.setTypeface(Typeface.DEFAULT_BOLD);
            lineImage.setVisibility(View.INVISIBLE);
            areaText.setPaintFlags(areaText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Without departure realtime, both the realtime text and its status are removed from the
        // layout.
        if (realRealTime != null) {

            tvDepEstimated.setText(estimatedStatus);
            realTime.setText(realRealTime);
            realTime.setTextColor(arrivalRealTimeColor);
            tvDepEstimated.setTextColor(arrivalRealTimeColor);
        } else {
            realTime.setVisibility(View.GONE);
            tvDepEstimated.setVisibility(View.GONE);
        }

        // The destination row shows the arrival time, while other rows show the departure time.
        final String departureTime = lastLink ? link.getArrtime() : link.getDeptime();
        timeText.setText(departureTime);

        // The destination row names the link's end stop and hides all departure, line and arrival
        // details; any arrival realtime is shown later in the departure slots.
        if (lastLink) {
            areaText.setText(link.to.getName());
            timeText.setText(link.getArrtime());
            lineImage.setVisibility(View.GONE);
            location.setVisibility(View.GONE); //tvStopPoint
            realTime.setVisibility(View.GONE);
            arrivalRealtime.setVisibility(View.GONE);
            lineDescription.setVisibility(View.GONE);
            tvDepEstimated.setVisibility(View.GONE);
            tvArrival.setVisibility(View.GONE);

            mJourneyDottedLineView.setVisibility(View.GONE);
        }
        else if(isThereNoSecondToLastLink) {
            arrivalRealtime.setVisibility(View.GONE);
        }

        final XButton bookLinkBtn;
        // A book button exists only with a listener, rtm_avail and a non-destination row. In
        // details view 2 the button is hidden and the tvRTM label shown instead, yet the button is
        // still returned, so such links are counted in bookableLinkList.
        if (callTraficClickListener != null && link.rtm_avail && !lastLink) {
            bookLinkBtn = (XButton) callTraficBtn;
            if (settings != null && settings.details_view == 2) {
                callTraficBtn.setVisibility(View.GONE);
                tvRTM.setVisibility(View.VISIBLE);
            } else {
                callTraficBtn.setOnClickListener(callTraficClickListener);
                callTraficBtn.setVisibility(View.VISIBLE);
            }
        } else {
            callTraficBtn.setVisibility(View.GONE);
            tvRTM.setVisibility(View.GONE);
            bookLinkBtn = null;

        }

        if (!lastLink) {
            Deviation[] deviations = link.deviations;

            // Each deviation adds two rows: a bold header with the info icon, then its body text.
            if (deviations != null) {
                for (Deviation deviation : deviations) {

                    String headerString = deviation.header;


                    String bodyText = deviation.body;

                    View deviationView = inflater.inflate(R.layout.journey_icon_text_row, devContainer, false);

                    ImageView deviationImage = (ImageView) deviationView.findViewById(R.id.image);
                    TextView deviationHeader = (TextView) deviationView.findViewById(R.id.tvText);
                    deviationImage.setImageResource(R.drawable.info_2);
                    deviationHeader.setTypeface(null, Typeface.BOLD);
                    deviationHeader.setText(headerString);
                    devContainer.addView(deviationView);
                    View deviationBodyView = inflater.inflate(R.layout.journey_icon_text_row, devContainer, false);
                    deviationHeader = (TextView) deviationBodyView.findViewById(R.id.tvText);
                    deviationHeader.setText(bodyText);
                    devContainer.addView(deviationBodyView);
                }
            }
            // A cancelled link replaces the departure realtime with a cancellation text in the
            // critical colour; INVISIBLE keeps the realtime's space.
            if (link.is_canceled) {
                realTime.setVisibility(View.INVISIBLE);

                tvDepEstimated.setVisibility(View.VISIBLE);
                int color = ContextCompat.getColor(context, R.color.criticalDeviation);
                tvDepEstimated.setText(context.getString(R.string.tr_16_878));
                tvDepEstimated.setTextColor(color);
            }

            //Notes for links
            Note[] notes = link.getNotes();

            // Notes with an id are prefixed by it, so id "A" and text "t" give "A - t".
            if (notes != null) {
                for (Note note : notes) {

                    String noteText;
                    if (note.id != null) {
                        noteText = note.id + " - " + note.text;
                    } else {
                        noteText = note.text;
                    }

                    View noteView = inflater.inflate(R.layout.journey_icon_text_row, devContainer, false);

                    ImageView image = (ImageView) noteView.findViewById(R.id.image);
                    TextView noteHeader = (TextView) noteView.findViewById(R.id.tvText);
                    noteHeader.setText(noteText);
                    image.setImageResource(R.drawable.note);
                    devContainer.addView(noteView);

                }
            }

            // The arrival line shows only without intermediate nodes, with an arrival time and
            // away from the journey's end. With intermediate nodes, the bottom row shows it
            // instead.
            if (!link.hasIntermediateNodes() && link.getArrtime() != null && !isThereNoSecondToLastLink) {

                if (link.is_canceled) {
                    tvArrival.setTextColor(ContextCompat.getColor(context, R.color.criticalDeviation));
                    tvArrival.setTypeface(Typeface.DEFAULT_BOLD);
                    tvArrival.setPaintFlags(tvArrival.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvArrival.setText(JourneyDetailsExpandableAdapter.getArrivalTime(context, link));
                } else {
                    tvArrival.setTextColor(ContextCompat.getColor(context, R.color.hintgray));

                    tvArrival.setText(JourneyDetailsExpandableAdapter.getArrivalTime(context, link));
                }

            } else {
                tvArrival.setVisibility(View.GONE);
            }

        }

        realtime = link.getArrRealtime();

        // Skipped for non-destination links with intermediate nodes, whose bottom row shows
        // arrival realtime instead. Types map to the same colours as departure, and
        // non-destination prefixes get a trailing colon; for example, type 0 on a middle link
        // gives the status string, a colon, a space and the clock.
        if (!(link.hasIntermediateNodes() && !lastLink) && realtime != null) {

            String realTimeDateString = settings != null ? realtime.toClock(settings.minute_rounding_type) : realtime.toClock();

            String prefixString;
            if (realtime.type == 0) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.inTime);
                prefixString = lastLink ? context.getString(R.string.tr_16_594) : context.getString(R.string.tr_16_594) + ":";
            } else if (realtime.type == 2) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.smallDeviation);

                prefixString = lastLink ? context.getString(R.string.tr_16_760) : context.getString(R.string.tr_16_579) + ":";
            } else if (realtime.type == 3) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.criticalDeviation);

                prefixString = lastLink ? context.getString(R.string.tr_16_760) : context.getString(R.string.tr_16_579) + ":";
            } else if (realtime.type == 1) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.departed);

                prefixString = lastLink ? context.getString(R.string.tr_16_601) : context.getString(R.string.tr_16_601) + ":";
            } else {
                arrivalRealTimeColor = 0;
                prefixString = "";
            }

            // The destination row shows arrival realtime in the departure slots; the last real
            // link hides its own arrival realtime, as the destination row shows it.
            if (lastLink || isThereNoSecondToLastLink) {
                if (lastLink) {
                    arrivalRealtime.setVisibility(View.GONE);
                    realTime.setVisibility(View.VISIBLE);
                    tvDepEstimated.setVisibility(View.VISIBLE);
                    realTime.setTextColor(arrivalRealTimeColor);
                    tvDepEstimated.setTextColor(arrivalRealTimeColor);
                    realTime.setText(realTimeDateString);
                    tvDepEstimated.setText(prefixString);
                } else {
                    arrivalRealtime.setVisibility(View.GONE);
                }
            } else {
                arrivalRealtime.setText(prefixString + " " + realTimeDateString);
                arrivalRealtime.setTextColor(arrivalRealTimeColor);
            }
        } else if (!lastLink) {

            arrivalRealtime.setVisibility(View.GONE);

        }
        // Destination rows have nothing to expand, so the arrow is hidden.
        if (lastLink) {
            plusImage.setVisibility(View.GONE);
        }
        // The row is attached before returning, and callers then read its views through the
        // returned map.
        containerView.addView(viewGroup);

        viewsForLocate.put(KEY_BOOK_BUTTON, bookLinkBtn);
        viewsForLocate.put(KEY_CONTAINERVIEW_MIDDLE_HPL, containerViewMiddleHpl);
        viewsForLocate.put(KEY_ARROW, plusImage);

        return viewsForLocate;
    }

    private HashMap<Integer, Object> inflateLinklayoutAndAddToContainer(JourneyLink link, JourneyNode node, ViewGroup containerView, int colorBrand, ClientSettings settings, boolean lastLink) {


        HashMap<Integer, Object> viewsForLocate = new HashMap<Integer, Object>();
        final Context context = containerView.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.sec_journey_row, containerView, false);

        TableRow containerViewMiddleHpl = (TableRow) viewGroup.findViewById(R.id.container);

        final ImageView ringImage = (ImageView) viewGroup.findViewById(R.id.journey_ring_image);
        final ImageView lineImage = (ImageView) viewGroup.findViewById(R.id.imageViewLine);
        final TextView timeText = (TextView) viewGroup.findViewById(R.id.tvTime);

        BrandHelper.BrandDrawable(lineImage.getDrawable(), colorBrand);
        BrandHelper.BrandDrawable(ringImage.getDrawable(), colorBrand);

        final TextView areaText = (TextView) viewGroup.findViewById(R.id.tvStopArea);

        areaText.setSelected(true);

        areaText.setText(node.getName());
        timeText.setText(node.getTime());
        containerView.addView(viewGroup);

        if (link.is_canceled) {
            ringImage.setColorFilter(ContextCompat.getColor(context, R.color.criticalDeviation));
            lineImage.setVisibility(View.INVISIBLE);
        }

        containerViewMiddleHpl.setVisibility(View.GONE);
        viewsForLocate.put(KEY_CONTAINERVIEW_MIDDLE_HPL, containerViewMiddleHpl);

        return viewsForLocate;
    }

    private HashMap<Integer, Object> inflateLinklayoutAndAddToContainer(JourneyLink link, ViewGroup containerView, boolean lastLink, boolean isThereNoSecondToLastLink) {

        final Context context = containerView.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.main_journey_bottom_row, containerView, false);

        final TextView tvArrival = (TextView) viewGroup.findViewById(R.id.tvArrival);
        final TextView arrivalRealtime = (TextView) viewGroup.findViewById(R.id.tvArrivalRealtime);

        containerView.addView(viewGroup);

        // Near the journey's end the arrival line is hidden, as in the main row, because the
        // destination row carries it.
        if (link.getArrtime() != null && !isThereNoSecondToLastLink) {


            if (link.is_canceled) {
                tvArrival.setTextColor(ContextCompat.getColor(context, R.color.criticalDeviation));
                tvArrival.setTypeface(Typeface.DEFAULT_BOLD);
                tvArrival.setPaintFlags(tvArrival.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvArrival.setText(JourneyDetailsExpandableAdapter.getArrivalTime(context, link));
            } else {
                tvArrival.setTextColor(ContextCompat.getColor(context, R.color.hintgray));

                tvArrival.setText(JourneyDetailsExpandableAdapter.getArrivalTime(context, link));
            }

        } else {
            tvArrival.setVisibility(View.GONE);
        }

        final RealTime realtime = link.getArrRealtime();

        // Colours and prefixes follow the same type mapping as the main row; when lastLink or
        // isThereNoSecondToLastLink is set, the arrival realtime text is hidden.
        if (realtime != null) {

            String realTimeDateString = clientSettings != null ? realtime.toClock(clientSettings.minute_rounding_type) : realtime.toClock();

            int arrivalRealTimeColor = 0;
            String prefixString;
            if (realtime.type == 0) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.inTime);
                prefixString = lastLink ? context.getString(R.string.tr_16_594) : context.getString(R.string.tr_16_594) + ":";
            } else if (realtime.type == 2) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.smallDeviation);

                prefixString = lastLink ? context.getString(R.string.tr_16_760) : context.getString(R.string.tr_16_579) + ":";
            } else if (realtime.type == 3) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.criticalDeviation);

                prefixString = lastLink ? context.getString(R.string.tr_16_760) : context.getString(R.string.tr_16_579) + ":";
            } else if (realtime.type == 1) {
                arrivalRealTimeColor = ContextCompat.getColor(context, R.color.departed);

                prefixString = lastLink ? context.getString(R.string.tr_16_601) : context.getString(R.string.tr_16_601) + ":";
            } else {
                prefixString = "";
            }

            if (lastLink || isThereNoSecondToLastLink) {
                arrivalRealtime.setVisibility(View.GONE);

            } else {

                arrivalRealtime.setText(prefixString + " " + realTimeDateString);
                arrivalRealtime.setTextColor(arrivalRealTimeColor);
            }
        } else {

            arrivalRealtime.setVisibility(View.GONE);

        }

        return null;
    }

    public void shareToCalendar() {
        // Without a host callback this does nothing.
        if (callback != null) {
            callback.onShareToCalendar(journey);
        }
    }

    /**
     * Host actions. onCallForTrafic receives either a row index from a link's book button or -2
     * from the buy button in details view 2.
     */
    public interface IOnAction {
        void onShowMessage(String ms);

        void onUpdatePage(int pos);

        void onCallForTrafic(Journey journey, int linkIndex);

        void onShowLargeMap(Journey journey);

        void onBuyJourney(Journey journey);

        void onShareToCalendar(Journey journey);

        void onChangePrice();
    }

    /**
     * Receipt actions from the host: sending the receipt to an address, showing terms, requesting
     * a refund and opening an existing order.
     */
    public interface IOnReciptAction {
        void onSendRecipt(String mailto);


        void onTicketRefunded();

        void onShowTerms();


        void onRefundTicket();

        void onShowOrder(OrderTicketModel model);
    }

}
