/*
 * Exercises paying for a ticket against the stub server under Robolectric. buyIntent rebuilds the
 * intent Buy sends to PaymentActivity, pickMethod and payment open the list of payment methods,
 * and the Klarna and Swish tests drive those screens by calling the page's JavaScript bridge,
 * faking the Swish return link and recreating activities from saved state. waitFor idles the main
 * looper until a value appears, and payWithKlarna marks the session paid before reporting done, so
 * the ticket screen opens. Other tests cover refund crediting, the saved purchase preview, a
 * stored card, and opening the newest ticket from the menu and from the overlay service. Each test
 * starts the server and sets the app UUID before loading properties.
 */
package se.obvonia.android.mobitime.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.Reference;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketsTest;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.SwishActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.payment.Tasks.RefundTicketLoaderTask;
import se.obvonia.android.mobitime.payment.klarnapayments.JSInterface.KlarnaJSInterface;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

import stub.Payments;
import stub.StubServer;

/** P1-P5: paying for a ticket against the stub server, whose billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
	/**
	 * Descriptions the server gives for two tickets; screen headers and stored previews are
	 * checked against them.
	 */
	private static final String LAKESIDE_SINGLE = "Valid for changes on all buses and trams in the city for 90 minutes from purchase.";
	private static final String LAKESIDE_COUNTY = "Valid on all county lines for 2 hours from purchase.";
	/**
	 * Upper bound in milliseconds for AppDriver waits; waitFor has its own 20-second limit.
	 */
	private static final long WAIT = 10000;
	private final Context context = MobiTimeApplication.instance;

	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		// The UUID is set from the app's stored property before load, so properties are loaded
		// with it in place.
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(context, "uuid"));
		AppProperties.instance().load();
	}

	@After
	public void leaveApp()
	{
		AppDriver.leaveApp();
	}

	/** The intent BuyUrbanTicketActivity.onBuyTicket makes for a ticket code of region 1. */
	private Intent buyIntent(String code)
	{
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra("key_ticket_type", 1);
		// The request: region 1, field 22 as a long 1, the ticket code and the UUID; the same UUID
		// also goes in as its own extra so screen and request agree.
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.write(5, 1);
		pbo.write(22, 1L);
		pbo.write(26, code);
		String uuid = AbstractPaymentActivity.getUUID(new Intent());
		pbo.write(3, uuid);
		intent.putExtra("key_uuid", uuid);
		intent.putExtra("key_request", pbo);
		intent.putExtra("key_intent_class_name", "se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity");
		intent.putExtra("key_code", code);
		// A local price preview carried to the payment screens for their header.
		JourneyPrice journeyPrice = new JourneyPrice();
		journeyPrice.typename = "Adult single";
		journeyPrice.price = "32 SEK";
		journeyPrice.code = code;
		intent.putExtra("key_ticket_purchase_preview", new PurchaseTicketPreview(journeyPrice, "Urban ticket"));
		intent.putExtra("key_region_id", 1);
		intent.putExtra("key_region", Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1));
		// One price selection for region 1 with this code, alongside the flag that forbids price
		// changes.
		ArrayList<RegionJourneyTicketCode> priceSelections = new ArrayList<RegionJourneyTicketCode>();
		priceSelections.add(new RegionJourneyTicketCode(1, 1, 0, code, 1));
		intent.putExtra("key_dont_allow_pricechange", true);
		intent.putExtra("key_price_selections", priceSelections);
		return intent;
	}

	/** Runs the main looper until the value is there (not null, not false). */
	private static <T> T waitFor(Callable<T> value) throws Exception
	{
		// Loops for up to 20 seconds, sleeping 20 ms after each miss; idling the main looper first
		// lets posted callbacks run before the value is read. A Boolean counts only when true, so
		// one helper serves both conditions and nullable values.
		for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
		}
		// Reached only when the deadline passes without a value.
		throw new AssertionError("Timed out");
	}

	private static String waitForDialog(String message) throws Exception
	{
		// Looks only at the latest alert dialog, so an older dialog with the message does not
		// count; the message is returned so waitFor gets a non-null value.
		return waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? message : null;
		});
	}

	/** Opens the payment screen from Buy and picks the method at the index. */
	private Intent pickMethod(int index) throws Exception
	{
		// setup takes the activity through create, start and resume, which starts the fetch of
		// payment methods.
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, buyIntent("LS-A1")).setup().get();
		ListView list = payment.findViewById(android.R.id.list);
		// The adapter is set only once the server's methods arrive.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(index);
		// The chosen method starts its own screen; its intent is returned for the caller to build
		// that screen.
		return shadowOf(payment).getNextStartedActivity();
	}

	@Test
	public void buyShowsServerPaymentMethodsForTheOrder() throws Exception
	{
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, buyIntent("LS-A1")).setup().get();
		ListView list = payment.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// DIBS, also offered, is not supported by the app.
		assertEquals(2, list.getAdapter().getCount());
		// The server's order is kept, Klarna then Swish, which the indexes given to pickMethod
		// rely on.
		assertEquals("Klarna", list.getAdapter().getItem(0).toString());
		assertEquals("Swish", list.getAdapter().getItem(1).toString());
		// The header begins with the ticket's description.
		assertTrue(((TextView) payment.findViewById(R.id.tvTicketHeader)).getText().toString().startsWith(LAKESIDE_SINGLE));
	}

	private ActivityController<KlarnaPaymentsPaymentActivity> openKlarna() throws Exception
	{
		Intent intent = pickMethod(0);
		// Index 0 must be Klarna, as the list test shows.
		assertEquals(KlarnaPaymentsPaymentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(KlarnaPaymentsPaymentActivity.class, intent).setup();
	}

	/** Waits for the Klarna page and returns its authorization token, as the page reports it. */
	private static String tokenOfPage(String url) throws Exception
	{
		// The page is fetched directly from its URL, and the token is the first argument of the
		// Android.klarnaPaymentsDone call in its script; the assert prints the page if that call
		// is missing.
		String page = new String(IOUtils.readByteArray(new URL(url).openStream()), "UTF-8");
		Matcher m = Pattern.compile("Android\\.klarnaPaymentsDone\\('([^']+)'").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	@Test
	public void klarnaPurchaseBillingAnswersUnpaid() throws Exception
	{
		KlarnaPaymentsPaymentActivity klarna = openKlarna().get();
		WebView web = klarna.findViewById(R.id.webView);
		String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
		String token = tokenOfPage(url);
		// A purchase preview is saved while the payment is under way.
		assertNotNull(PurchaseTicketPreview.restore(context));

		((KlarnaJSInterface) shadowOf(web).getJavascriptInterface("Android")).klarnaPaymentsDone(token, null);
		waitForDialog(context.getString(R.string.payment_not_paid));
		// Once billing answers unpaid, the saved preview is deleted and no ticket screen opens.
		assertNull(PurchaseTicketPreview.restore(context));
		assertNull(shadowOf(klarna).getNextStartedActivity());
	}

	@Test
	public void klarnaPurchasePaidByTestShowsTicket() throws Exception
	{
		KlarnaPaymentsPaymentActivity klarna = openKlarna().get();
		WebView web = klarna.findViewById(R.id.webView);
		String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
		// The payment session is the session parameter of the Klarna page URL; marking it paid
		// makes billing answer paid.
		String session = Uri.parse(url).getQueryParameter("session");
		Payments.setPaid(session);

		((KlarnaJSInterface) shadowOf(web).getJavascriptInterface("Android")).klarnaPaymentsDone(tokenOfPage(url), null);
		Intent ticket = waitFor(() -> shadowOf(klarna).getNextStartedActivity());
		assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
		assertEquals(session, ticket.getStringExtra(TicketActivity.KEY_TICKET_SESSION));
		// The preview stored for the session carries the server's description.
		assertEquals(LAKESIDE_SINGLE, AppProperties.instance().getPatternTicketPreview(session).desc);
		// The Klarna screen finishes once it hands over to the ticket.
		assertTrue(klarna.isFinishing());
	}

	@Test
	public void klarnaPageWindowOpensOnlyATappedLinkInTheBrowser() throws Exception
	{
		KlarnaPaymentsPaymentActivity klarna = openKlarna().get();
		WebView web = klarna.findViewById(R.id.webView);
		// The page's script opens a window with no link under a touch: nothing opens, and the payment goes on.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		// onCreateWindow returns false when the hit test finds no link.
		assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
		assertNull(shadowOf(klarna).getNextStartedActivity());
		assertFalse(klarna.isFinishing());
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://www.stub.test/terms"));
		// A window opened by a user gesture over an anchor starts an activity with that link as
		// its data.
		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null);
		assertEquals("https://www.stub.test/terms", shadowOf(klarna).getNextStartedActivity().getDataString());
	}

	@Test
	public void klarnaReloadsOnceAfter45Hours() throws Exception
	{
		ActivityController<KlarnaPaymentsPaymentActivity> controller = openKlarna();
		WebView web = controller.get().findViewById(R.id.webView);
		String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());

		// Blanking the page makes a reload show as a change of the last loaded URL.
		web.loadUrl("about:blank");
		// Moving startTime back 46 hours puts it past the 45-hour limit, so resume loads the
		// original URL again.
		controller.get().startTime -= Duration.ofHours(46).toMillis();
		controller.pause().resume();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// A second pause and resume leaves the blank page: the reload happens once.
		web.loadUrl("about:blank");
		controller.pause().resume();
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void swishStateSurvivesSaveAndCallbackIsChecked() throws Exception
	{
		Intent intent = pickMethod(1);
		ActivityController<SwishActivity> controller = Robolectric.buildActivity(SwishActivity.class, intent).setup();
		// SwishActivity starts the Swish app with a swish link whose callbackurl parameter is the
		// return link.
		Intent swishApp = waitFor(() -> shadowOf(controller.get()).getNextStartedActivity());
		assertEquals("swish", swishApp.getData().getScheme());
		Uri callback = Uri.parse(swishApp.getData().getQueryParameter("callbackurl"));

		Bundle saved = new Bundle();
		// The saved bundle goes through a Parcel after the activity is destroyed, as it would when
		// the system keeps it across a lost process.
		controller.saveInstanceState(saved).pause().stop().destroy();
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Read back with SwishActivity's class loader so the app's parcelable classes in it can be
		// recreated.
		Bundle restored = parcel.readBundle(SwishActivity.class.getClassLoader());
		SwishActivity again = Robolectric.buildActivity(SwishActivity.class, intent).setup(restored).get();
		// The restored screen shows the waiting state and does not start the Swish app again.
		assertEquals("Pay in the Swish app.", ((TextView) again.findViewById(R.id.tvState)).getText().toString());
		assertNull(shadowOf(again).getNextStartedActivity());

		// A return link for another session must be rejected with the unknown-callback dialog.
		Uri other = callback.buildUpon().clearQuery().appendQueryParameter("session", "other").build();
		Robolectric.buildActivity(SwishActivity.class, new Intent(intent).setData(other)).setup();
		waitForDialog(context.getString(R.string.swish_unknown_callback));

		// The deep link opens a new screen with the callback and the header kept for the switch.
		Intent deepLink = new Intent(context, SwishActivity.class).setData(callback)
				.putExtra("key_swish_data", SwishData.tmpGetAndClear())
				.putExtras(intent);
		// With the callback for its own session, the screen checks billing, which answers unpaid,
		// and deletes the saved preview.
		SwishActivity returned = Robolectric.buildActivity(SwishActivity.class, deepLink).setup().get();
		assertTrue(((TextView) returned.findViewById(R.id.tvTicketHeader)).getText().toString().startsWith(LAKESIDE_SINGLE));
		waitForDialog(context.getString(R.string.payment_not_paid));
		assertNull(PurchaseTicketPreview.restore(context));
	}

	@Test
	public void paidTicketIsCreditedOnce() throws Exception
	{
		// A one-element array so the anonymous callback can set the session.
		String[] session = new String[1];
		FetchPaymentMethodsTask2.OnDataDownloaded callback = new FetchPaymentMethodsTask2.OnDataDownloaded()
		{
			public void onDownloaded(FetchPaymentMethodsTask2.PaymentMethodData data)
			{
				session[0] = data.session;
			}

			public void onError(Exception e)
			{
				throw new AssertionError(e);
			}
		};
		// Uses the request from buyIntent so the order matches Buy's.
		new FetchPaymentMethodsTask2(false, callback).execute((ProtocolBufferOutput) buyIntent("LS-A1").getSerializableExtra("key_request"));
		waitFor(() -> session[0]);
		// The task holds its callback weakly, as a screen that implements it would be held elsewhere.
		Reference.reachabilityFence(callback);
		PatternTicketPreview ticket = new PatternTicketPreview();
		ticket.session = session[0];

		// Before payment the task returns the same preview and leaves its flags at 0.
		assertSame(ticket, new RefundTicketLoaderTask(context, ticket).loadInBackground());
		assertEquals(0, ticket.flags);
		// Once paid, the refund sets FLAG_CREDITED on the given preview and on the one stored for
		// the session.
		Payments.setPaid(session[0]);
		new RefundTicketLoaderTask(context, ticket).loadInBackground();
		assertEquals(PatternTicketPreview.FLAG_CREDITED, ticket.flags);
		assertEquals(PatternTicketPreview.FLAG_CREDITED, AppProperties.instance().getPatternTicketPreview(session[0]).flags);
		// Clearing the flags and refunding again leaves them at 0: a ticket is credited only once.
		ticket.flags = 0;
		new RefundTicketLoaderTask(context, ticket).loadInBackground();
		assertEquals(0, ticket.flags);
	}

	@Test
	public void purchasePreviewIsReadSavedAndDeleted() throws Exception
	{
		// The price is a nested message with type name Adult and amount 3960, shown later as 39.60
		// SEK.
		ProtocolBufferOutput price = new ProtocolBufferOutput().write(JourneyPrice.KEY_TYPE_NAME, "Adult").write(JourneyPrice.KEY_AMOUNT, 3960L);
		PurchaseTicketPreview preview = new PurchaseTicketPreview(new ProtocolBufferInput(new ProtocolBufferOutput()
				.write(PurchaseTicketPreview.KEY_VALID_START, 0L).write(PurchaseTicketPreview.KEY_PRICE, price)
				.write(PurchaseTicketPreview.KEY_DESC, "Day ticket").write(53, 2).toByteArray()));
		// The preview is built from this message alone: a valid start of 0 and field 53 set to 2
		// give the values asserted here.
		assertFalse(preview.isActivated());
		assertFalse(preview.hasValidTime());
		assertTrue(preview.isActivatedInVehicle());
		assertEquals(1, preview.validCount);

		preview.save(context);
		// The restored text is the amount, currency and type name: 3960 becomes 39.60 SEK Adult.
		assertEquals("39.60 SEK Adult", PurchaseTicketPreview.restore(context).getSimpleTicketPriceText());
		preview.delete(context);
		assertNull(PurchaseTicketPreview.restore(context));
		// Saving after delete restores nothing, so a deleted preview stays gone even when saved
		// again.
		preview.save(context);
		assertNull(PurchaseTicketPreview.restore(context));
	}

	/** Buy on the ticket page opens the payment screen; returns its list of payment methods. */
	private static ListView payment(BuyUrbanTicketActivity buy) throws Exception
	{
		// Buy starts PaymentActivity through an intent AppDriver recorded; AppDriver then starts
		// it.
		buy.findViewById(R.id.btnBuy).performClick();
		PaymentActivity payment = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		ListView methods = payment.findViewById(android.R.id.list);
		AppDriver.idleUntil(() -> methods.getAdapter() != null, WAIT);
		return methods;
	}

	/** Pays with the Klarna row of the payment methods, billing answering paid; returns the opening of the ticket. */
	public static Intent payWithKlarna(ListView methods, int row) throws Exception
	{
		shadowOf(methods).performItemClick(row);
		KlarnaPaymentsPaymentActivity klarna = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		WebView web = klarna.findViewById(R.id.webView);
		String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
		// The session is marked paid before the page reports done, so billing answers paid and the
		// ticket screen opens.
		Payments.setPaid(Uri.parse(url).getQueryParameter("session"));
		((KlarnaJSInterface) shadowOf(web).getJavascriptInterface("Android")).klarnaPaymentsDone(tokenOfPage(url), null);
		Intent ticket = AppDriver.nextStartedActivity(WAIT);
		assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
		return ticket;
	}

	@Test
	public void theCardOfAPaidPurchaseIsOfferedNextTime() throws Exception
	{
		BuyUrbanTicketActivity buy = TicketsTest.buyTicket(AppDriver.launch());
		payWithKlarna(payment(buy), 0);
		ListView methods = payment(buy);
		// After one paid Klarna purchase the list gains a row for the stored card at the top,
		// shown as Klarna, four stars and four word characters.
		assertEquals(3, methods.getAdapter().getCount());
		assertTrue(methods.getAdapter().getItem(0).toString(), methods.getAdapter().getItem(0).toString().matches("Klarna \\*{4} \\w{4}"));
	}

	@Test
	public void swishReturnLinkContinuesThePaymentInPlace() throws Exception
	{
		BuyUrbanTicketActivity buy = TicketsTest.buyTicket(AppDriver.launch());
		// Runs once unpaid and once paid on the same Buy screen.
		for (boolean paid : new boolean[] {false, true})
		{
			shadowOf(payment(buy)).performItemClick(1);
			SwishActivity swish = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
			// The Swish app's intent is looked for among the application's started activities,
			// skipping any others.
			Intent swishApp = waitFor(() -> {
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started != null && "swish".equals(started.getScheme()) ? started : null;
			});
			// Before the switch the header shows the server's preview, with its price.
			String[] header = ((TextView) swish.findViewById(R.id.tvTicketHeader)).getText().toString().split("\n");
			assertEquals(LAKESIDE_COUNTY, header[0]);
			assertEquals("Price: 58.00 SEK Adult single", header[1]);
			Uri callback = Uri.parse(swishApp.getData().getQueryParameter("callbackurl"));
			if (paid)
				Payments.setPaid(callback.getQueryParameter("session"));

			// The Swish app opens the return link, which the app resolves through its manifest.
			Intent view = new Intent(Intent.ACTION_VIEW, callback).addCategory(Intent.CATEGORY_BROWSABLE);
			// resolveActivity finds the activity the manifest routes the browsable link to; that
			// activity then starts SwishActivity again.
			AppDriver.start(view.setClassName(context, context.getPackageManager().resolveActivity(view, 0).activityInfo.name));
			Intent returned = AppDriver.nextStartedActivity(WAIT);
			assertEquals(SwishActivity.class.getName(), returned.getComponent().getClassName());
			AppDriver.start(returned);
			// A paid return starts the ticket screen for the session; an unpaid one shows the
			// not-paid dialog.
			if (paid)
				assertEquals(callback.getQueryParameter("session"), AppDriver.nextStartedActivity(WAIT).getStringExtra(TicketActivity.KEY_TICKET_SESSION));
			else
				waitForDialog(context.getString(R.string.payment_not_paid));
		}
	}

	@Test
	public void theNewestBoughtTicketOpensFromTheMenuAndTheOverlay() throws Exception
	{
		// Overlay permission is granted and the service is bound by hand, so its overlay can be
		// added to its window manager.
		ShadowSettings.setCanDrawOverlays(true);
		TicketBlobbService service = Robolectric.buildService(TicketBlobbService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TicketBlobbService.class), service.onBind(null));
		PlanTripActivity start = AppDriver.launch();
		RecyclerView menu = start.findViewById(R.id.list);
		AppDriver.row(menu, MainMenu.MY_TICKET).performClick();
		// Before any purchase, My ticket shows the no-ticket dialog.
		waitForDialog(context.getString(R.string.my_ticket_none));

		BuyUrbanTicketActivity buy = TicketsTest.buyTicket(start);
		payWithKlarna(payment(buy), 0);
		// Two purchases are made so the newest can be told from an older one.
		String newest = payWithKlarna(payment(buy), 0).getStringExtra(TicketActivity.KEY_TICKET_SESSION);
		AppDriver.row(menu, MainMenu.MY_TICKET).performClick();
		assertEquals(newest, AppDriver.nextStartedActivity(WAIT).getStringExtra(TicketActivity.KEY_TICKET_SESSION));

		// The overlay is found among the window manager's views as a TextView reading Tickets.
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
		View[] overlay = new View[1];
		AppDriver.idleUntil(() -> {
			for (View view : windows.getViews())
				if (view instanceof TextView && "Tickets".equals(((TextView) view).getText().toString()))
					overlay[0] = view;
			return overlay[0] != null;
		}, WAIT);
		// Tapping the overlay opens the newest ticket as well.
		overlay[0].performClick();
		assertEquals(newest, AppDriver.nextStartedActivity(WAIT).getStringExtra(TicketActivity.KEY_TICKET_SESSION));
	}
}
