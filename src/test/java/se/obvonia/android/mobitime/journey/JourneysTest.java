/*
 * Drives the app end to end through deep links against the stub server: journey and search links
 * that open the details screen, a link the app does not handle, and the details screen's rows,
 * zones, maps, vehicles, booking header and its use as a ticket's receipt. setUp launches the app
 * from a plain first start, and open resolves the browsable VIEW intent to the app's own handler,
 * then skips started screens until the wanted one appears. Tests that change the default time zone
 * or the stub and app clocks rely on tearDown to put them back, so nothing carries over into the
 * next test. The helpers wait for fragments and map views to exist before reading them.
 */
package se.obvonia.android.mobitime.journey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyPriceListActivity;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.PatternTicketTest;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.PaymentTest;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.XUtils;
import stub.PatternTickets;
import stub.StopAreas;
import stub.StubServer;

/** J1, J2, J4, J5, J7: journey and search links, a link the app does not know, and a journey's details with its map and vehicles, and as a receipt of its ticket. */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest
{
	private static final long WAIT = 10000;
	/**
	 * Package-visible so that other tests can build links on the same base.
	 */
	static final String LINKS = "https://d0.api.stub.test:" + StubServer.HTTPS_PORT + "/app/se.obvonia.android.mobitime.r.jlt/deeplink/";
	private final Context context = MobiTimeApplication.instance;
	/** A weekday, when every line runs. */
	private final String date = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY)).toString();
	/**
	 * Captured before any test changes the zone, so that tearDown can restore it.
	 */
	private final TimeZone phoneZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(context, "uuid"));
		// A plain first start: the launcher opens the default region, and no region is saved.
		assertTrue(AppDriver.launch() instanceof PlanTripActivity);
		// -1 is the default passed in, so the check holds only when no region has been stored.
		assertEquals(-1, ActivityX.readSharedPrefsInt(context, "pref_file_main", "key_region", -1));
	}

	@After
	public void tearDown()
	{
		AppDriver.leaveApp();
		TimeZone.setDefault(phoneZone);
		// Both the stub's clock and the app's server-time pairing go back to real time, undoing
		// the vehicle test.
		StopAreas.setTime(System.currentTimeMillis());
		XUtils.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
	}

	private static LayerPoint stop(String id, String name, int region)
	{
		// Zero coordinates, so any positions shown on the map come from the server's answers.
		return new LayerPoint(0, region, 0, 0, 0, LayerPoint.COORDINATE_TYPE_WGS84, id, name, LayerPoint.TYPE_SAID, 0);
	}

	/** The query the app makes for a search between two stops at 10:00. */
	private String query(int region, LayerPoint from, LayerPoint to)
	{
		JourneyQuery query = new JourneyQuery();
		query.regionId = region;
		query.from = from;
		query.to = to;
		query.date = date;
		query.time = "10:00";
		query.timeType = "DEP";
		// The region's row from the database shapes the query string; 0 is passed as getQuery's
		// second argument.
		return query.getQuery(Region.getRegion(MobiTimeDBOpenHelper.getInstance(), region), 0);
	}

	/** Sends the link to the app as a VIEW intent, as a browser does, and returns the screen it opens in the end. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(String link, Class<T> screen) throws Exception
	{
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolved the way the system would resolve it, so the link enters through whichever
		// activity the app declares for it.
		ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
		AppDriver.start(view.setClassName(context, target.activityInfo.name));
		// Intents for screens other than the wanted one are discarded without being started.
		Intent next;
		do
			next = AppDriver.nextStartedActivity(WAIT);
		while (!next.getComponent().getClassName().equals(screen.getName()));
		return AppDriver.start(next);
	}

	private static JourneyDetailsFragment2 details(JourneyDetailsActivity screen)
	{
		// The details fragment is read only after it is seen, so the cast and getView below get a
		// real fragment.
		AppDriver.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG) != null, WAIT);
		return (JourneyDetailsFragment2) screen.getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void journeyLinkOpensTheChosenJourney() throws Exception
	{
		// A name with a % in it comes through the link as it was.
		String link = LINKS + "journey/2" + query(1, stop("1003", "Library 50%", 1), stop("1007", "Arena", 1));
		// The number after journey/ in the path selects the journey from the result, here the
		// 10:15 one.
		JourneyDetailsActivity screen = open(link, JourneyDetailsActivity.class);
		View page = details(screen).getView();
		assertEquals("Lakeside", text(page, R.id.tvRegionHeadline));
		// Line 1 leaves the library every 15 minutes, so the second journey is at 10:15, with a change to the tram.
		assertTrue(text(page, R.id.tvTripTime), text(page, R.id.tvTripTime).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d \\(26 minutes\\)"));
		// Row 0 is the first ride's start, at the library.
		ViewGroup rows = page.findViewById(R.id.mainContents);
		assertEquals("10:15", text(rows.getChildAt(0), R.id.tvTime));
		assertEquals("Library", text(rows.getChildAt(0), R.id.tvStopArea));
		assertEquals("1 change", text(page, R.id.tvNumChanges));
	}

	@Test
	public void searchLinkListsJourneysWithPricesAndOpensTheChosenOneInTheRegionsTime() throws Exception
	{
		// A phone set to New York's time shows the Hill County journeys in their region's time, wherever it shows them.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		String link = LINKS + "search" + query(2, stop("2001", "Hill Town Square", 2), stop("2002", "Hill Church", 2));
		JourneyPriceListActivity search = open(link, JourneyPriceListActivity.class);
		// The list is the first child of the screen's content view.
		ListView list = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		AppDriver.idleUntil(() -> list.getAdapter() != null, WAIT);
		// The Hill Line leaves every hour from 06:15: the journeys at 10:15 and 11:15 come first, each with its price.
		assertTrue(String.valueOf(list.getAdapter().getItem(1)), String.valueOf(list.getAdapter().getItem(1)).matches("(?s)11:15 - 11:24 \\(9 minutes\\)\n.*SEK.*"));
		// List position 1 is the 11:15 journey; the (?s) in the pattern above lets .* run across
		// the line break to the price.
		shadowOf(list).performItemClick(1);
		Intent opened = AppDriver.nextStartedActivity(WAIT);
		// Clicking list position 1 sends journey index 2, one more than the list position.
		assertEquals(2, opened.getIntExtra("key_selected_journey_index", 0));
		View page = details(AppDriver.start(opened)).getView();
		assertEquals("11:15", text(((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0), R.id.tvTime));
		// Both the timetable time and the live time show 11:15 in the region's time, although the
		// phone's default zone is New York.
		assertEquals("11:15", text(((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0), R.id.tvRealTime));
		assertTrue(text(page, R.id.tvTripTime), text(page, R.id.tvTripTime).startsWith("11:15 - 11:24 "));
	}

	@Test
	public void unknownLinkShowsTheErrorThenTheStartScreen() throws Exception
	{
		// DeeplinkActivity is started directly by its class name, without resolving the intent.
		Activity link = AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + "unknown")).setClassName(context, "se.obvonia.android.mobitime.deeplink.DeeplinkActivity"));
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.tr_16_977), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the error starts the plan-trip screen, and the link screen finishes after it.
		assertEquals(PlanTripActivity.class.getName(), AppDriver.nextStartedActivity(WAIT).getComponent().getClassName());
		AppDriver.idleUntil(link::isFinishing, WAIT);

		// A journey link without its query finds no journey and closes without opening anything.
		Activity empty = AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + "journey")).setClassName(context, link.getClass().getName()));
		// The screen only has to finish; no next activity is waited for.
		AppDriver.idleUntil(empty::isFinishing, WAIT);
	}

	private static MapFragment map(JourneyDetailsFragment2 details)
	{
		// The map lives in a child fragment of the details fragment, added under MAP_TAG.
		AppDriver.idleUntil(() -> details.getChildFragmentManager().findFragmentByTag(JourneyDetailsFragment2.MAP_TAG) != null, WAIT);
		return (MapFragment) details.getChildFragmentManager().findFragmentByTag(JourneyDetailsFragment2.MAP_TAG);
	}

	@Test
	public void detailsShowLinkRowsIntermediateStopsAndThePathOnTheVtmMap() throws Exception
	{
		JourneyDetailsFragment2 details = details(open(LINKS + "journey" + query(1, stop("1003", "Library", 1), stop("1007", "Arena", 1)), JourneyDetailsActivity.class));
		ViewGroup rows = details.getView().findViewById(R.id.mainContents);
		// The bus to Central Station passes Market Square, then the tram goes on to the Arena.
		assertEquals("Bus 1 Towards Harbour", text(rows.getChildAt(0), R.id.tvLinkDescription));
		// Row 1's container holds the stop the bus passes, and it stays hidden until row 0's
		// container is tapped.
		View passed = rows.getChildAt(1).findViewById(R.id.container);
		assertEquals("Market Square", text(passed, R.id.tvStopArea));
		assertFalse(passed.isShown());
		rows.getChildAt(0).findViewById(R.id.container).performClick();
		assertTrue(passed.isShown());
		// Row 3 is Central Station, where the tram ride starts.
		assertEquals("Central Station", text(rows.getChildAt(3), R.id.tvStopArea));
		assertEquals("Tram 3 Towards Arena", text(rows.getChildAt(3), R.id.tvLinkDescription));
		assertEquals("Arena", text(rows.getChildAt(rows.getChildCount() - 1), R.id.tvStopArea));
		// From the city's zone A to the Arena in zone B.
		assertEquals("2 zones", text(details.getView(), R.id.tvNumZones));
		// One view in the zone layout for each zone.
		assertEquals(2, ((ViewGroup) details.getView().findViewById(R.id.linearLayoutZones)).getChildCount());

		// Lakeside shows vehicles on its map, so the path is drawn on the VTM map: a line for each ride, a sign where each starts and at the end.
		MapView vtm = (MapView) ((ViewGroup) map(details).getView()).getChildAt(0);
		// The markers are counted first; the paths are checked only after all three markers exist.
		AppDriver.idleUntil(() -> vtm.markers.size() == 3, WAIT);
		assertEquals(2, vtm.paths.size());
		// The first ride's path has three points, and its first point's latitude is 57.7862.
		assertEquals(3, vtm.paths.get(0).points.size());
		assertEquals(57.7862, vtm.paths.get(0).points.get(0).getLatitude(), 1e-6);
		assertEquals(14.1860, vtm.markers.get(2).point.getLongitude(), 1e-6);
		// Marker 0 and marker 2 share one icon, while marker 1 has a different one.
		assertSame(vtm.markers.get(0).icon, vtm.markers.get(2).icon);
		assertNotSame(vtm.markers.get(0).icon, vtm.markers.get(1).icon);
		// The map is centred near the first point, within 0.001 degree.
		assertEquals(57.7862, vtm.getMapPosition().getLatitude(), 1e-3);
	}

	private static MapView vtm(MapFragment map)
	{
		// The fragment's view may not exist yet; the MapView is its first child.
		AppDriver.idleUntil(() -> map.getView() != null, WAIT);
		return (MapView) ((ViewGroup) map.getView()).getChildAt(0);
	}

	/** Chooses the journey's second price (the youth single) on its price list, which opens from the price row. */
	private static void chooseSecondPrice(JourneyDetailsActivity screen, JourneyDetailsFragment2 details)
	{
		details.getView().findViewById(R.id.llPriceBackground).performClick();
		// The price row replaces the screen's container with a ListFragment of prices.
		AppDriver.idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ListFragment, WAIT);
		ListView prices = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
		// Two prices are listed; the second one is clicked, and the wait on isResumed ensures the
		// list has closed back to the details.
		AppDriver.idleUntil(() -> prices.getChildCount() == 2, WAIT);
		prices.getChildAt(1).performClick();
		AppDriver.idleUntil(() -> details.isResumed(), WAIT);
	}

	@Test
	public void priceRowChoosesWhatBuyBuysAndTheMapOpensLarge() throws Exception
	{
		JourneyDetailsActivity screen = open(LINKS + "journey" + query(1, stop("1003", "Library", 1), stop("1007", "Arena", 1)), JourneyDetailsActivity.class);
		JourneyDetailsFragment2 details = details(screen);
		// The journey's prices to choose from: the youth single is chosen, shown, and bought.
		chooseSecondPrice(screen, details);
		assertTrue(text(details.getView(), R.id.tvPrice), text(details.getView(), R.id.tvPrice).endsWith("Youth single"));
		details.getView().findViewById(R.id.btnPurchase).performClick();
		// The started screen receives the chosen price's code under key_code.
		assertEquals("LS-Y1", AppDriver.nextStartedActivity(WAIT).getStringExtra("key_code"));

		// A tap on the small map opens it full size with the journey's path; back returns to the details with their map drawn.
		MapView small = vtm(map(details));
		AppDriver.idleUntil(() -> small.markers.size() == 3, WAIT);
		// The touch view over the small map opens the map at full size in the screen's container.
		details.getView().findViewById(R.id.toutchView).performClick();
		AppDriver.idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment, WAIT);
		MapView large = vtm((MapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container));
		AppDriver.idleUntil(() -> large.markers.size() == 3 && large.paths.size() == 2, WAIT);
		assertTrue(large.isShown());
		// Back removes the large map and resumes the details, whose own map is drawn again.
		screen.onBackPressed();
		AppDriver.idleUntil(() -> details.isResumed(), WAIT);
		MapView again = vtm(map(details));
		AppDriver.idleUntil(() -> again.markers.size() == 3, WAIT);
		assertTrue(again.isShown());
	}

	@Test
	public void journeysVehicleShowsOnItsMapInsteadOfTheWaitingText() throws Exception
	{
		// The server's clock, and the phone's after it, at 10:05 on the journey's day: the bus that left the library at 10:00 is under way, the tram not yet.
		StopAreas.setTime(LocalDate.parse(date).atTime(10, 5).atZone(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli());
		// Pairs the stub's time with the phone's real time, so the app's server clock runs from
		// 10:05.
		XUtils.setServerTime(StopAreas.now(), System.currentTimeMillis());
		JourneyDetailsFragment2 details = details(open(LINKS + "journey" + query(1, stop("1003", "Library", 1), stop("1007", "Arena", 1)), JourneyDetailsActivity.class));
		// The waiting text gives way to how fresh the bus's position is.
		TextView position = details.getView().findViewById(R.id.textView1);
		MapFragment map = map(details);
		// Both conditions must hold together: one vehicle is known and the text has changed.
		AppDriver.idleUntil(() -> map.vehicles.size() == 1 && position.getText().toString().equals(context.getString(R.string.tr_16_475)), WAIT);
		// values() is an array here, and its only entry is the bus.
		Vehicle bus = (Vehicle) map.vehicles.values()[0];
		assertEquals("1 Harbour", bus.lineName + " " + bus.lineTowards);
		// On the VTM map beside the path's signs, between Market Square and Central Station.
		MapView vtm = vtm(map);
		// Some marker's latitude must fall inside this band; the path's signs lie outside it.
		AppDriver.idleUntil(() -> vtm.markers.stream().anyMatch(m -> m.point.getLatitude() > 57.7816 && m.point.getLatitude() < 57.7834), WAIT);
	}

	@Test
	public void bookableJourneyShowsBookButtonsAndThePathOnTheGoogleMap() throws Exception
	{
		JourneyDetailsFragment2 details = details(open(LINKS + "journey" + query(2, stop("2001", "Hill Town Square", 2), stop("2002", "Hill Church", 2)), JourneyDetailsActivity.class));
		View page = details.getView();
		// The Hill Line must be booked: its row has a book button and the header counts the rides to book.
		View ride = ((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0);
		// The ride row's book button and the booking header are both shown.
		assertTrue(ride.findViewById(R.id.btnCalltrafic).isShown());
		assertTrue(page.findViewById(R.id.callForTraficLayout).isShown());
		assertEquals("1X", text(page, R.id.tvNumCalls));

		MapFragment map = map(details);
		// Two signs and one route of two points; the second sign is at latitude 57.6100.
		AppDriver.idleUntil(() -> map.signs.size() == 2, WAIT);
		assertEquals(1, map.route.size());
		assertEquals(2, map.route.get(0).getPoints().size());
		assertEquals(57.6100, map.signs.get(1).getPosition().latitude, 1e-6);
		// Once the map is drawn, its loading progress is hidden.
		assertFalse(page.findViewById(R.id.loadingMapProgress).isShown());
	}

	@Test
	public void bookingHeaderScrollsToEachRideToBookInTurn() throws Exception
	{
		// The Farm Line passes Hill Mill to Hill Church, where the Hill Line goes on: both rides must be booked.
		View page = details(open(LINKS + "journey" + query(2, stop("2003", "Hill Farm", 2), stop("2001", "Hill Town Square", 2)), JourneyDetailsActivity.class)).getView();
		// Two rides to book.
		assertEquals("2X", text(page, R.id.tvNumCalls));
		android.widget.ScrollView scroll = page.findViewById(R.id.scrollView);
		ViewGroup rows = page.findViewById(R.id.mainContents);
		// Each tap on the header brings the next ride's row to the top: the Farm Line's, then, below the stop it passes, the Hill Line's.
		page.findViewById(R.id.callForTraficLayout).performClick();
		// The scroll position is the rows' top plus the row's top within them, so that row sits at
		// the top of the scroll view.
		assertEquals(rows.getTop() + rows.getChildAt(0).getTop(), scroll.getScrollY());
		page.findViewById(R.id.callForTraficLayout).performClick();
		assertEquals("Hill Church", text(rows.getChildAt(3), R.id.tvStopArea));
		// The second tap scrolls to row 3, the Hill Church row, where the Hill Line ride starts.
		assertEquals(rows.getTop() + rows.getChildAt(3).getTop(), scroll.getScrollY());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // The ticket's pattern is drawn, with its information button.
	public void ticketBoughtFromAJourneyShowsTheJourneyAsItsReceipt() throws Exception
	{
		JourneyDetailsActivity screen = open(LINKS + "journey" + query(1, stop("1003", "Library", 1), stop("1007", "Arena", 1)), JourneyDetailsActivity.class);
		JourneyDetailsFragment2 details = details(screen);
		chooseSecondPrice(screen, details);
		details.getView().findViewById(R.id.btnPurchase).performClick();
		// The purchase opens payment, which is paid with the first method, and that payment opens
		// the ticket.
		PaymentActivity payment = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		ListView methods = payment.findViewById(android.R.id.list);
		AppDriver.idleUntil(() -> methods.getAdapter() != null, WAIT);
		TicketActivity ticket = AppDriver.start(PaymentTest.payWithKlarna(methods, 0));
		String session = ticket.getIntent().getStringExtra(TicketActivity.KEY_TICKET_SESSION);
		TicketButton information = PatternTicketTest.drawUntilLoaded(ticket);
		// Taps the centre of the information button: the midpoint of x0 and x1 and the midpoint of
		// y0 and y1.
		PatternTicketTest.tap(ticket.findViewById(R.id.ticketView), (information.x0 + information.x1) / 2f, (information.y0 + information.y1) / 2f);

		// The journey bought is the ticket's receipt, with the price bought: the store's details and terms instead of Buy.
		View page = details(AppDriver.start(AppDriver.nextStartedActivity(WAIT))).getView();
		// The price chosen before buying, rather than the journey's first price.
		assertEquals("20.00 SEK Youth single", text(page, R.id.tvPrice));
		// Without a journey number in the link, the 10:00 journey opens, not the 10:15 one.
		assertEquals("10:00", text(((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0), R.id.tvTime));
		assertEquals("Library", text(((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0), R.id.tvStopArea));
		assertFalse(page.findViewById(R.id.btnPurchase).isShown());
		assertEquals("Lakeside Transit", text(page, R.id.tvStoreName));
		// The ticket id shown is the first eight characters of the ticket session, in upper case.
		assertEquals(context.getString(R.string.tr_16_591) + ": " + session.substring(0, 8).toUpperCase(), text(page, R.id.tvTicketID));
		page.findViewById(R.id.btnTerms).performClick();
		// The terms button opens a dialog whose message is the store's terms.
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Tickets are personal"), WAIT);
		((EditText) page.findViewById(R.id.etRecipt)).setText("traveller@example.com");
		// Sending the receipt is checked by the address the stub recorded for this session.
		page.findViewById(R.id.btnSendRecipt).performClick();
		AppDriver.idleUntil(() -> "traveller@example.com".equals(PatternTickets.receiptSentTo(session)), WAIT);
		page.findViewById(R.id.btnRefundTicket).performClick();
		AppDriver.idleUntil(() -> page.findViewById(R.id.tvRefundMsg).isShown(), WAIT);
		// After a refund, the stored preview of the ticket is marked as credited.
		assertTrue(AppProperties.instance().getPatternTicketPreview(session).isCredited());
	}
}
