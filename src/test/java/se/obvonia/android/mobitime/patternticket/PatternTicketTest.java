/*
 * Drives a paid ticket end to end against the stub server under Robolectric with native graphics.
 * paidTicket orders a ticket through FetchPaymentMethodsTask2 and marks its session paid,
 * openTicket starts TicketActivity with that session, and drawUntilLoaded redraws the pattern view
 * into bitmaps until its files and barcode show. The tests then check pixel colours, tap the
 * details button, move the server time to change the time-left arc, run the barcode thread with a
 * faked GPS location, and load layers and images through the file cache. Each test starts the
 * server and reloads program info first, and afterwards leaves the app and sets the server time
 * back to the current clock.
 */
package se.obvonia.android.mobitime.patternticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.layer.CachedImage;
import se.obvonia.android.layer.MapURL;
import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Barcode.Tasks.PatternTicketBarcodeThread;
import se.obvonia.android.mobitime.patternticket.Details.Fragments.UrbanTicketTicketDetailsFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;
import stub.Payments;
import stub.PatternTickets;
import stub.StubServer;

/** X1-X4: a bought ticket's pattern, barcode, details page, and the layer and image caches. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PatternTicketTest
{
	/**
	 * Upper bound in milliseconds for each idleUntil wait in these tests.
	 */
	private static final long WAIT = 10000;
	/**
	 * Application context; the barcode test uses it for the location service and for the view the
	 * barcode thread watches.
	 */
	private final Context context = MobiTimeApplication.instance;

	/**
	 * Program info is invalidated before load so that load reads it anew from the stub server
	 * started just before.
	 */
	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
	}

	/**
	 * Setting both times to the current moment undoes the server time the arc test moves, so it
	 * cannot leak into later tests.
	 */
	@After
	public void leaveApp()
	{
		AppDriver.leaveApp();
		XUtils.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
	}

	/** Orders the Lakeside single ticket as Buy does and has billing answer paid; returns its session. */
	private static String paidTicket()
	{
		// Set from the task's callback and polled by idleUntil, hence an AtomicReference rather
		// than a plain local.
		AtomicReference<String> session = new AtomicReference<>();
		// The task holds its callback weakly, as a screen that implements it would be held elsewhere.
		FetchPaymentMethodsTask2.OnDataDownloaded callback = new FetchPaymentMethodsTask2.OnDataDownloaded()
		{
			public void onDownloaded(FetchPaymentMethodsTask2.PaymentMethodData data)
			{
				session.set(data.session);
			}

			public void onError(Exception e)
			{
				throw new AssertionError(e);
			}
		};
		// The same request fields Buy writes for region 1 and code LS-A1, plus a fresh UUID from
		// getUUID; the field numbers match buyIntent in PaymentTest.
		new FetchPaymentMethodsTask2(false, callback).execute(new ProtocolBufferOutput().write(5, 1).write(22, 1L).write(26, "LS-A1")
				.write(3, AbstractPaymentActivity.getUUID(new Intent())));
		// Returns once the server has answered with a session, or fails after WAIT.
		AppDriver.idleUntil(() -> session.get() != null, WAIT);
		// Keeps the callback strongly reachable until here; without it the weakly held callback
		// could be collected and the session never set.
		Reference.reachabilityFence(callback);
		// Billing must answer paid before the ticket screen opens it.
		Payments.setPaid(session.get());
		return session.get();
	}

	/** Opens a bought ticket as the payment screens do once it is paid. */
	private static TicketActivity openTicket(String session) throws Exception
	{
		// Region 1 is read from the app database and passed both by id and as an object, as the
		// payment screens pass it.
		Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1);
		return AppDriver.start(new Intent(MobiTimeApplication.instance, TicketActivity.class)
				.putExtra(TicketActivity.KEY_TICKET_SESSION, session).putExtra("key_region_id", 1).putExtra("key_region", region));
	}

	/**
	 * Renders the view at its current layout size into an ARGB bitmap; the view must already be
	 * laid out, since createBitmap rejects a zero width or height.
	 */
	private static Bitmap draw(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Scans row by row and returns at the first pixel exactly equal to the colour; there is no
	 * tolerance, so blended edge pixels do not count.
	 */
	private static boolean has(Bitmap bitmap, int color)
	{
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}

	/**
	 * Counts exact matches over the whole bitmap; the arc test uses it as the area painted in one
	 * colour.
	 */
	private static int count(Bitmap bitmap, int color)
	{
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	/**
	 * A down and an up at the same point 50 ms apart make a tap; the idle afterwards lets work the
	 * view posted run before the caller checks the result.
	 */
	public static void tap(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleUntil(() -> true, 0);
	}

	/** The ticket's view, drawn until its files and barcode are in; returns its details button. */
	public static TicketButton drawUntilLoaded(TicketActivity activity)
	{
		// Polled by redrawing, since the files and barcode arrive in the background and show only
		// in a fresh draw.
		TicketActivity.PatternView view = activity.findViewById(R.id.ticketView);
		// The files of patterns.txt are one colour each, made from their names; the barcode is black on white.
		AppDriver.idleUntil(() -> {
			Bitmap bitmap = draw(view);
			// Each colour is an opaque alpha OR'd with the low 24 bits of the name's hashCode, so
			// the check needs nothing from the files' bytes.
			return has(bitmap, 0xff000000 | ("logo.png".hashCode() & 0xffffff)) && has(bitmap, 0xff000000 | ("seal.svg".hashCode() & 0xffffff))
					&& has(bitmap, Color.BLACK);
		}, WAIT);
		// A loaded pattern has exactly one button, returned for tapping.
		assertEquals(1, view.getButtons().size());
		return view.getButtons().get(0);
	}

	@Test
	public void boughtTicketPatternIsDrawnAndItsButtonOpensTheDetails() throws Exception
	{
		TicketActivity activity = openTicket(paidTicket());
		TicketButton details = drawUntilLoaded(activity);
		assertEquals(PatternLayer.BUTTON_ACTION_OPEN_DETAILS, details.action);
		// A fresh draw after loading, read for fixed colours at chosen points.
		Bitmap bitmap = draw(activity.findViewById(R.id.ticketView));
		// The button's background, and the background of the whole ticket (its top left is the chess layer's first tile).
		assertEquals(0xff083f6e, bitmap.getPixel((details.x0 + details.x1) / 2, details.y0 + 3));
		assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
		assertEquals(0xff0b5fa5, bitmap.getPixel(1, bitmap.getHeight() - 2));
		// Saves a picture of the screen under the name ticket.
		AppDriver.screenshot(activity, "ticket");

		// Tapping the centre of the button's box, halfway between x0 and x1 and between y0 and y1,
		// opens the details fragment.
		tap(activity.findViewById(R.id.ticketView), (details.x0 + details.x1) / 2f, (details.y0 + details.y1) / 2f);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UrbanTicketTicketDetailsFragment.TAG));
	}

	@Test
	public void arcOfTheTimeLeftIsDrawnAllThroughTheValidity() throws Exception
	{
		String session = paidTicket();
		TicketActivity activity = openTicket(session);
		drawUntilLoaded(activity);
		// The stored preview gives validstart and validend to set the time from.
		PatternTicketPreview preview = AppProperties.instance().getPatternTicketPreview(session);
		// Degrees of the arc left: 180.5 is just over half the validity, 271.5 about three
		// quarters. For a 90-minute validity (5,400,000 ms), 180.5 puts the time 2,707,500 ms
		// before validend.
		double[] degreesLeft = {180.5, 271.5};
		int[] arc = new int[2];
		for (int i = 0; i < 2; i++)
		{
			// The phone's time is when the arc of the time left spans so many degrees.
			XUtils.setServerTime(preview.validend - (long) ((preview.validend - preview.validstart) * degreesLeft[i] / 360), System.currentTimeMillis());
			// Counts the pixels in the arc's background colour at each of the two times.
			arc[i] = count(draw(activity.findViewById(R.id.ticketView)), 0xff083f6e);
		}
		// With a quarter of the validity gone, the arc's background covers more than with half of it gone.
		assertTrue(arc[0] + " " + arc[1], arc[1] > arc[0]);
	}

	@Test
	public void detailsShowValidityRefundAndSendTheReceipt() throws Exception
	{
		String session = paidTicket();
		TicketActivity activity = openTicket(session);
		TicketButton details = drawUntilLoaded(activity);
		tap(activity.findViewById(R.id.ticketView), (details.x0 + details.x1) / 2f, (details.y0 + details.y1) / 2f);
		PatternTicketPreview preview = AppProperties.instance().getPatternTicketPreview(session);
		assertEquals(preview.getValidText(), ((TextView) activity.findViewById(R.id.tvValid)).getText().toString());
		assertEquals("Ticket ID: " + session.substring(0, 8).toUpperCase(), ((TextView) activity.findViewById(R.id.tvTicketID)).getText().toString());

		((EditText) activity.findViewById(R.id.etRecipt)).setText("traveller@example.com");
		activity.findViewById(R.id.btnSendRecipt).performClick();
		AppDriver.idleUntil(() -> "traveller@example.com".equals(PatternTickets.receiptSentTo(session)), WAIT);

		View refund = activity.findViewById(R.id.btnRefundTicket);
		assertEquals(View.VISIBLE, refund.getVisibility());
		refund.performClick();
		AppDriver.idleUntil(() -> activity.findViewById(R.id.tvRefundMsg).getVisibility() == View.VISIBLE, WAIT);
		assertFalse(refund.isEnabled());
		assertTrue(AppProperties.instance().getPatternTicketPreview(session).isCredited());
	}

	@Test
	public void barcodeIsMadeAnewEachPeriodWithTimeAndLocationUntilStopped() throws Exception
	{
		String session = paidTicket();
		shadowOf(MobiTimeApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(14.5);
		fix.setLatitude(57.75);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		PatternTicketPreview preview = new PatternTicketPreview();
		preview.session = session;
		PatternTicket ticket = TicketActivity.loadTicketFromServer(preview, null);
		// A refresh duration of 1 gives the one-second periods the rest of the test relies on.
		assertEquals(1, ticket.matrixBarcodeConfig.refreshDuration);
		View view = new View(context);
		PatternTicketBarcodeThread thread = new PatternTicketBarcodeThread(context, ticket, view);

		thread.start();
		// The thread makes its first barcode soon after it starts.
		AppDriver.idleUntil(() -> ticket.matrixBarcode != null, WAIT);
		PatternTicket.MatrixBarcode first = ticket.matrixBarcode;
		// Waits up to 2.5 s for a new barcode object, which must come within one period of a
		// second.
		AppDriver.idleUntil(() -> ticket.matrixBarcode != first, 2500);
		thread.stop();
		PatternTicket.MatrixBarcode last = ticket.matrixBarcode;
		// The data is read in order: session bytes, a packed value that must be 2, a byte array,
		// the time as a signed 64-bit value, then longitude and latitude.
		ByteArrayInput in = new ByteArrayInput(last.data);
		assertEquals(session, new String(in.readByteArray(), StandardCharsets.UTF_8));
		assertEquals(2, in.readUPacked());
		in.readByteArray();
		long time = in.readS64();
		// A new barcode is made at the start of each period of a second.
		assertTrue(time / 1000 > readTime(first) / 1000);
		// Longitude and latitude are stored as degrees times 10^7: 14.5 gives 145000000 and 57.75
		// gives 577500000.
		assertEquals(145000000, in.readS32());
		assertEquals(577500000, in.readS32());
		// After stop, 1.5 s spans more than one period, so an unchanged barcode shows the thread
		// made no more.
		Thread.sleep(1500);
		assertSame(last, ticket.matrixBarcode);
		// The thread holds its view weakly, and stops once the view is gone.
		Reference.reachabilityFence(view);
	}

	/**
	 * Skips the fields before the time in the order the test reads them, and returns the time.
	 */
	private static long readTime(PatternTicket.MatrixBarcode barcode)
	{
		ByteArrayInput in = new ByteArrayInput(barcode.data);
		in.readByteArray();
		in.readUPacked();
		in.readByteArray();
		return in.readS64();
	}

	@Test
	public void layersAndImagesLoadFromTheServerThenFromTheFileCache() throws Exception
	{
		MapURL logo = new MapURL(PatternTicket.FILE_URI + "?f=logo.png", "pt", 0);
		AtomicReference<Object> loaded = new AtomicReference<>();
		// The callback records whatever layer finished loading, so the test can wait for it.
		PatternTicket.Files files = new PatternTicket.Files((resource, layer) -> loaded.set(layer), 2);
		// getLayer returns null while the file is not loaded and starts the load; once the
		// callback has a Bitmap, the same object comes back from the cache.
		assertNull(files.getLayer(logo));
		AppDriver.idleUntil(() -> loaded.get() instanceof Bitmap, WAIT);
		assertSame(loaded.get(), files.getLayer(logo));

		// A new cache that may not download has it from the file cache.
		loaded.set(null);
		PatternTicket.Files offline = new PatternTicket.Files((resource, layer) -> loaded.set(layer), 2);
		// With download off, only the file cache written by the first Files can supply the layer.
		offline.downloadDisabled = true;
		assertNull(offline.getLayer(logo));
		AppDriver.idleUntil(() -> loaded.get() instanceof Bitmap, WAIT);
		// The width of 16 confirms a bitmap decoded from the cached file.
		assertEquals(16, ((Bitmap) loaded.get()).getWidth());

		AtomicReference<Bitmap> image = new AtomicReference<>();
		// A ticket image addressed by a resource identifier for region 1 and the LS-A1 path.
		CachedImage ticketImage = new CachedImage(ResourceIdentifier.getIdentifier(1, 0, "g/t/LS-A1/48x48.jpg"));
		ticketImage.setOnImageDownloadCallback(image::set);
		// The first call returns null and starts the download; the callback then gets the bitmap,
		// and later calls return that same bitmap.
		assertNull(ticketImage.getImage(null));
		AppDriver.idleUntil(() -> image.get() != null, WAIT);
		assertEquals(48, image.get().getHeight());
		assertSame(image.get(), ticketImage.getImage(null));
	}
}
