/*
 * Drives the app through booking a ride on a line that runs only when booked, from a journey link
 * sent as a browser sends it to the result handed back to the journey screen. setUp starts the
 * stub server and launches the app, then open resolves the link and waits for the journey details
 * screen. Each test goes from bookButton to ways to pick to reach CallForTransportActivity and its
 * list of ways to book. Finished screens hand their results up one level at a time through
 * giveBack, so each child must be finishing before its parent receives anything. logIn fills the
 * login dialog and, for a non-empty number, the code dialog with the code the stub recorded.
 */
package se.obvonia.android.mobitime.callabableTraffic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.callabableTraffic.Activities.CallForTransportActivity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.InternalCallableTrafic2Activity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.InternalCallableTraficActivity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.WebSiteOrderActivity;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.BookCallableTraficFragment;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import stub.Bookings;
import stub.StubServer;

/** C1-C3: booking the Hill Line, which runs when booked, from the book button of a journey link. */
@RunWith(RobolectricTestRunner.class)
public class CallForTransportTest
{
	/**
	 * Time limit in milliseconds handed to every idle and next-activity wait in this class.
	 */
	private static final long WAIT = 10000;
	private final Context context = MobiTimeApplication.instance;
	/**
	 * The journey screen every helper reads from; setUp opens one, and a test may replace it with
	 * another journey before calling bookButton.
	 */
	private JourneyDetailsActivity details;

	@Before
	public void setUp() throws Exception
	{
		// The server runs before anything else, since open builds its link from
		// StubServer.HTTPS_PORT.
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(context, "uuid"));
		AppDriver.launch();
		// Every test starts on the Hill Town Square to Hill Church journey in region 2.
		details = open("2001", "Hill Town Square", "2002", "Hill Church");
	}

	/** Sends the link to the journey between two Hill County stops as a browser does, and returns the journey's screen. */
	private JourneyDetailsActivity open(String from, String fromName, String to, String toName) throws Exception
	{
		JourneyQuery query = new JourneyQuery();
		query.regionId = 2;
		// Both ends are stops in region 2 with zero coordinates; the link carries the stop id and
		// name.
		query.from = new LayerPoint(0, 2, 0, 0, 0, LayerPoint.COORDINATE_TYPE_WGS84, from, fromName, LayerPoint.TYPE_SAID, 0);
		query.to = new LayerPoint(0, 2, 0, 0, 0, LayerPoint.COORDINATE_TYPE_WGS84, to, toName, LayerPoint.TYPE_SAID, 0);
		// The next Wednesday strictly after today, so the date is always a future weekday; run on
		// a Wednesday, it moves a full week ahead.
		query.date = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY)).toString();
		query.time = "10:00";
		query.timeType = "DEP";
		// The region is read from the database so that getQuery can shape the query string by that
		// region's settings.
		String link = "https://d0.api.stub.test:" + StubServer.HTTPS_PORT + "/app/se.obvonia.android.mobitime.r.jlt/deeplink/journey"
				+ query.getQuery(Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 2), 0);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolves the activity that would handle the browsable VIEW intent and makes it the
		// explicit target, so the test enters through the app's own link handler.
		AppDriver.start(view.setClassName(context, context.getPackageManager().resolveActivity(view, 0).activityInfo.name));
		// The link may start several screens in turn; intents are skipped until the journey
		// details screen's intent comes up, and only that one is started.
		Intent next;
		do
			next = AppDriver.nextStartedActivity(WAIT);
		while (!next.getComponent().getClassName().equals(JourneyDetailsActivity.class.getName()));
		return AppDriver.start(next);
	}

	@After
	public void tearDown()
	{
		AppDriver.leaveApp();
	}

	private View bookButton()
	{
		// The details fragment is looked up only after the wait has seen it added, so the lookup
		// on the next line never returns null here.
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG) != null, WAIT);
		View page = details.getSupportFragmentManager().findFragmentByTag(JourneyDetailsFragment2.TAG).getView();
		// The book button belongs to the first link row of the journey, which is the bookable ride
		// in every journey opened in this class.
		return ((ViewGroup) page.findViewById(R.id.mainContents)).getChildAt(0).findViewById(R.id.btnCalltrafic);
	}

	/** Taps Book on the ride; returns the transport screen once it lists the ways to book. */
	private CallForTransportActivity ways() throws Exception
	{
		bookButton().performClick();
		CallForTransportActivity ways = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		ListView list = ways.findViewById(android.R.id.list);
		// The screen counts as ready only once its adapter lists five entries, so every way to
		// book is present when pick searches them.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, WAIT);
		return ways;
	}

	/** Taps Book on the ride and picks the way to book that is named so; returns the transport screen. */
	private CallForTransportActivity pick(String way) throws Exception
	{
		CallForTransportActivity ways = ways();
		ListView list = ways.findViewById(android.R.id.list);
		// The search starts at index 1, so entry 0 is never clicked, and every later entry whose
		// text starts with the given name is clicked.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().startsWith(way))
				shadowOf(list).performItemClick(i);
		return ways;
	}

	private static AlertDialog dialog()
	{
		// Requires the latest dialog to be showing, so a dialog that was already dismissed is not
		// returned.
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), WAIT);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	private static void giveBack(Activity from, Activity to, Intent started)
	{
		assertTrue(from.isFinishing());
		// Delivers the child's result code and intent to the parent for the intent that started
		// the child, as the system would on return.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Logs in on the booking page with the name and number, answering with the code texted to the number. */
	private static void logIn(View page, String number)
	{
		page.findViewById(R.id.btnLoginLogout).performClick();
		AlertDialog form = dialog();
		LinearLayout fields = (LinearLayout) shadowOf(form).getView();
		((EditText) fields.getChildAt(0)).setText("Anna");
		((EditText) fields.getChildAt(1)).setText(number);
		// After the form is confirmed, the wait ends only when some dialog other than the form is
		// the latest one: either an error or the code dialog.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != form, WAIT);
		// An empty number leads to an error dialog rather than a code dialog, so the code step is
		// skipped and the caller reads the error.
		if (number.isEmpty())
			return;
		// The code entered is the one the stub recorded as texted to this number.
		AlertDialog code = dialog();
		((EditText) ((LinearLayout) shadowOf(code).getView()).getChildAt(0)).setText(Bookings.textedCode(number));
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The user counts as logged in once the complete-booking button becomes enabled.
		AppDriver.idleUntil(() -> page.findViewById(R.id.btnCompleteBooking).isEnabled(), WAIT);
	}

	@Test
	public void waysToBookComeBackWithTheirHelpAndThePhoneOneDials() throws Exception
	{
		// The help tells what the server says of booking the ride.
		shadowOf(ways()).clickMenuItem(R.id.menu_help);
		assertEquals("The Hill Line runs only when booked; book at the latest an hour before the trip.", shadowOf(dialog()).getMessage().toString());
		// dialog() returns the same help dialog that is still showing, so that dialog is the one
		// dismissed.
		dialog().dismiss();
		CallForTransportActivity ways = pick("Call");
		// Choosing Call finishes the ways screen and only opens the dialler with the line's
		// number; ACTION_DIAL places no call by itself.
		Intent dial = shadowOf(ways).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+46520100210", dial.getData().toString());
		assertTrue(ways.isFinishing());
		// The server's session for the user is kept for the booking.
		assertNotNull(UserSession.getUserSession().session);
		// A session object exists before any login, but it is not yet a logged-in one.
		assertFalse(UserSession.getUserSession().isLoggedIn());
	}

	@Test
	public void lineBookedOneWayOnlyDialsAtOnce() throws Exception
	{
		// The Farm Line is booked by phone only: Book dials without listing the ways.
		details = open("2002", "Hill Church", "2003", "Hill Farm");
		// This journey starts on the Farm Line, which has a single way to book, so ways() is not
		// used: its wait for five entries would not be met.
		bookButton().performClick();
		CallForTransportActivity ways = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		// The ways screen finishes by itself, and only then is the dial intent it started read.
		AppDriver.idleUntil(ways::isFinishing, WAIT);
		Intent dial = shadowOf(ways).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+46520100211", dial.getData().toString());
	}

	@Test
	public void webOrderEndsOnItsLastPage() throws Exception
	{
		CallForTransportActivity ways = pick("Book on the web");
		Intent started = shadowOf(ways).getNextStartedActivity();
		WebSiteOrderActivity web = AppDriver.start(started);
		WebView view = web.findViewById(R.id.webView1);
		// The URL the order screen was given must be exactly the one its web view loaded.
		String url = started.getStringExtra(WebSiteOrderActivity.EXTRA_URL);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// The page's form leads to the last page, which ends the order.
		String page;
		// The page is fetched directly from the stub server, outside the web view, only to find
		// its form's target.
		try (InputStream in = new URL(url).openStream())
		{
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the first quoted action attribute in the page; the pattern stops at the closing
		// quote.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find());
		// The form target is resolved against the page URL, given a jlc parameter, and reported to
		// the web view client as a starting page. That page start is what makes the order screen
		// finish with RESULT_OK.
		shadowOf(view).getWebViewClient().onPageStarted(view, new URL(new URL(url), action.group(1) + "?jlc=x").toString(), null);
		AppDriver.idleUntil(web::isFinishing, WAIT);
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		giveBack(web, ways, started);
		// Once the web result is handed back, the ways screen finishes as well.
		assertTrue(ways.isFinishing());
	}

	@Test
	public void rideIsBookedOnceTheUserHasLoggedIn() throws Exception
	{
		CallForTransportActivity ways = pick("Book the ride");
		Intent started = shadowOf(ways).getNextStartedActivity();
		InternalCallableTraficActivity booking = AppDriver.start(started);
		View page = booking.getSupportFragmentManager().findFragmentByTag(BookCallableTraficFragment.TAG).getView();
		// Booking stays disabled until the user logs in.
		assertFalse(page.findViewById(R.id.btnCompleteBooking).isEnabled());

		// No code is texted without a number: the server's refusal is shown.
		logIn(page, "");
		// The error text is the app's server-error string formatted with the status 400.
		assertEquals(context.getString(R.string.error_server, 400), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		// The user logs in with the code texted to the number.
		logIn(page, "+46701234567");
		assertEquals(context.getString(R.string.tr_16_640) + ": Anna", ((TextView) page.findViewById(R.id.tvCustomer)).getText().toString());

		page.findViewById(R.id.btnCompleteBooking).performClick();
		AppDriver.idleUntil(booking::isFinishing, WAIT);
		// The booked journey comes back in the result under KEY_BOOKED_JOURNEY.
		BookedJourney booked = (BookedJourney) shadowOf(booking).getResultIntent().getSerializableExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY);
		// Link index 0 is the single ride booked here, while booking the whole journey below gives
		// -1.
		assertEquals(0, booked.getLinkIndex());
		giveBack(booking, ways, started);
		// The ways screen's result goes to the details screen for the intent that details started
		// for a result.
		giveBack(ways, details, shadowOf(details).getNextStartedActivityForResult().intent);
		// The book button's text changes only after both results have travelled back to the
		// journey screen.
		AppDriver.idleUntil(() -> context.getString(R.string.tr_16_662).equals(((TextView) bookButton()).getText().toString()), WAIT);
	}

	@Test
	public void loginHoldsForTheNextBookingsWhichAreListedFetchedAndCancelled() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			// Each pass taps Book on the same ride and picks the in-app booking.
			InternalCallableTraficActivity booking = AppDriver.start(shadowOf(pick("Book the ride")).getNextStartedActivity());
			View page = booking.getSupportFragmentManager().findFragmentByTag(BookCallableTraficFragment.TAG).getView();
			// The user logs in once; the next booking is made without a new code.
			if (i == 0)
				logIn(page, "+46701234568");
			// On the second pass this shows that the first pass's login is still in force.
			assertTrue(page.findViewById(R.id.btnCompleteBooking).isEnabled());
			// Only the first booking waits for its screen to finish; the second is answered by the
			// already-booked question below.
			page.findViewById(R.id.btnCompleteBooking).performClick();
			if (i == 0)
				AppDriver.idleUntil(booking::isFinishing, WAIT);
		}
		// The ride is booked already: the user may go to the bookings.
		String question = context.getString(R.string.tr_16_677);
		// String.valueOf keeps the comparison from failing on a dialog that has no message.
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), WAIT);
		AlertDialog already = ShadowAlertDialog.getLatestAlertDialog();
		already.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MyBookedJourneysActivity mine = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		// The bookings list is the first child of the screen's content view.
		RecyclerView list = (RecyclerView) ((ViewGroup) mine.findViewById(android.R.id.content)).getChildAt(0);
		// Exactly one booking is listed, although Book was tapped twice.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, WAIT);
		View row = AppDriver.row(list, 0);
		assertEquals("Hill County", ((TextView) row.findViewById(R.id.tvRegionName)).getText().toString());
		// 10:15 is the first Hill Line departure after the 10:00 search.
		assertEquals("10:15 Hill Town Square", ((TextView) row.findViewById(R.id.tvStart)).getText().toString());
		// The row shows the region's icon.
		AppDriver.idleUntil(() -> ((ImageView) row.findViewById(R.id.imageView)).getDrawable() != null, WAIT);

		row.performClick();
		AlertDialog shown = dialog();
		assertTrue(shadowOf(shown).getMessage().toString().startsWith("Booking B"));
		// The negative button cancels the booking, and afterwards the list is either cleared or
		// empty.
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() == null || list.getAdapter().getItemCount() == 0, WAIT);
	}

	@Test
	public void wholeJourneyIsReservedThenBooked() throws Exception
	{
		CallForTransportActivity ways = pick("Book the journey");
		Intent started = shadowOf(ways).getNextStartedActivity();
		InternalCallableTrafic2Activity booking = AppDriver.start(started);
		View page = booking.getSupportFragmentManager().findFragmentByTag(BookCallableTraficFragment.TAG).getView();
		// The whole-journey booking hides the group-size increase button and keeps a group of one.
		assertFalse(page.findViewById(R.id.btnIncrease).isShown());
		assertEquals("1", ((TextView) page.findViewById(R.id.tvGroupCount)).getText().toString());
		logIn(page, "+46701234569");
		page.findViewById(R.id.btnCompleteBooking).performClick();
		AppDriver.idleUntil(booking::isFinishing, WAIT);
		BookedJourney booked = (BookedJourney) shadowOf(booking).getResultIntent().getSerializableExtra(CallForTransportActivity.KEY_BOOKED_JOURNEY);
		// -1 stands for the whole journey rather than one of its links.
		assertEquals(-1, booked.getLinkIndex());
		assertEquals(1, booked.order.state);
		assertTrue(booked.order.journey.isJourneyBooked());
	}
}
