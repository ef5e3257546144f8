/*
 * Checks the timetable screens under Robolectric with native graphics, against a stub server whose
 * timetables a test can withdraw or revise. Before each test the server starts and Timetables
 * resets; program info is dropped and loaded again. After each test the app is left and the server
 * clock is set back to the device's. Helpers read list rows through the adapter, tap rows by their
 * text, and find showing AlertDialogs by title, message or view. Other helpers send touches to the
 * custom timetable views at points computed from the app's paints and dimension resources. Opened
 * timetables are kept in the local database, and stored looks them up to check what was kept.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.TTContinentalActivity;
import se.obvonia.android.mobitime.timetable.Activities.TTMatixActivity;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableContinentalDaySelectionActivity;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.ContinentalTTView;
import se.obvonia.customui.StopTTView;
import se.obvonia.customui.TTView;
import se.obvonia.util.XUtils;
import stub.StubServer;
import stub.Timetables;

/** T1-T7: the timetable screens against the stub server's timetables. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetablesTest
{
	/**
	 * The one limit handed to every AppDriver wait, whether for a started screen, a row text or a
	 * dialog.
	 */
	private static final long WAIT = 10000;

	@Before
	public void loadProgramInfo() throws Exception
	{
		StubServer.start();
		// Reset so that withdrawals and revisions made by an earlier test do not carry over.
		Timetables.reset();
		AppProperties.instance().invalidateProgramInfo();
		// Invalidating and then loading fetches program info from the freshly started stub before
		// any screen opens.
		AppProperties.instance().load();
	}

	@After
	public void leaveApp()
	{
		AppDriver.leaveApp();
		// Passing the current time for both arguments undoes earlyMorning, which set the server
		// time to 04:00 against the device's current time.
		XUtils.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
	}

	private static Intent browse()
	{
		// Region 1 is read from the database and passed both as an id and as the Region itself.
		Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1);
		return new Intent(MobiTimeApplication.instance, TimeTableBrowseActivity.class).putExtra("key_region_id", 1).putExtra("key_region", region);
	}

	/** The rows of the screen's list as shown, once one reads text. */
	private static List<String> rows(Activity activity, String text)
	{
		ListView list = activity.findViewById(android.R.id.list);
		// Row texts are polled until the text shows, then read once more for the result, in
		// adapter order.
		AppDriver.idleUntil(() -> texts(list).contains(text), WAIT);
		return texts(list);
	}

	private static List<String> texts(ListView list)
	{
		List<String> texts = new ArrayList<>();
		// The loop condition allows an adapter that is not yet set and then yields an empty list,
		// so the caller's wait keeps polling. getView with a null convertView builds a fresh row,
		// and each row is cast to TextView.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return texts;
	}

	/** Taps the first row showing the text. */
	private static void tap(Activity activity, String text)
	{
		// indexOf picks the first match. In the day list, mon-fri is at rows 1 and 4, so the one
		// under Towards Hospital is tapped.
		int i = rows(activity, text).indexOf(text);
		ListView list = activity.findViewById(android.R.id.list);
		// The view, the position and the id are all those of that row, with the position used as
		// the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static Intent tapAndNext(Activity activity, String text, Class<?> next)
	{
		tap(activity, text);
		Intent intent = AppDriver.nextStartedActivity(WAIT);
		// Fails at once if the tap started any screen other than the expected class.
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens a timetable of region 1 from the folders, as the user does. */
	private static TimeTableContinentalDaySelectionActivity open(String... path) throws Exception
	{
		Activity browse = AppDriver.start(browse());
		for (int i = 0; i < path.length - 1; i++)
			tap(browse, path[i]);
		return AppDriver.start(tapAndNext(browse, path[path.length - 1], TimeTableContinentalDaySelectionActivity.class));
	}

	/** The showing dialog whose title or message is the text. */
	private static AlertDialog dialog(String text)
	{
		// String.valueOf turns a missing title or message into "null", so the comparison never
		// throws.
		return dialog(d -> text.equals(String.valueOf(shadowOf(d).getTitle())) || text.equals(String.valueOf(shadowOf(d).getMessage())));
	}

	private static AlertDialog dialog(Predicate<AlertDialog> which)
	{
		// A one-element array, because the lambda cannot assign a local. If several showing
		// dialogs match, the last one in the shown list wins.
		AlertDialog[] found = new AlertDialog[1];
		AppDriver.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && which.test((AlertDialog) d))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		}, WAIT);
		return found[0];
	}

	/** The message of the dialog with the title, which is then closed with its positive button. */
	private static String message(String title)
	{
		AlertDialog dialog = dialog(title);
		// The message is read before the positive button closes the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message;
	}

	private static void touch(View view, float x, float y, float upX)
	{
		// A down at (x, y), then an up 10 ms later at (upX, y). An equal x makes a tap, and a
		// smaller upX makes a swipe to the left, such as 300 to 50 in the continental test.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, upX, y, 0));
	}

	/** Draws the screen twice: the timetable views lay out on their first draw. */
	private static void draw(Activity activity, String name) throws Exception
	{
		// The loading animation being gone marks the data as loaded; only after that are the two
		// draws taken.
		AppDriver.idleUntil(() -> activity.findViewById(R.id.loading_animation) == null, WAIT);
		AppDriver.screenshot(activity, name);
		AppDriver.screenshot(activity, name);
	}

	/** The app's clock reads 04:00 today, before the first trips. */
	private static void earlyMorning()
	{
		// Only the hour and minute are set, so the date is today and the seconds carry over from
		// now, giving 04:00 and some seconds.
		Calendar four = Calendar.getInstance();
		four.set(Calendar.HOUR_OF_DAY, 4);
		four.set(Calendar.MINUTE, 0);
		XUtils.setServerTime(four.getTimeInMillis(), System.currentTimeMillis());
	}

	private static TimetableReference stored(String id)
	{
		// Looks the timetable up by the identifier built from 1, 6 and its id; the result is null
		// once it is no longer stored, which the removal test waits for.
		return TimetableReference.Find(MobiTimeDBOpenHelper.getInstance(), ResourceIdentifier.getIdentifier(1, 6, id));
	}

	@Test
	public void menuRowBrowsesFoldersLevelByLevelAndBack() throws Exception
	{
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance, "uuid"));
		ActivityX.saveToPrefs("key_last_overlay_check", System.currentTimeMillis());
		// The launch intent starts the app's launcher screen, which in turn starts the start
		// screen as the next Intent.
		AppDriver.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("se.obvonia.android.mobitime"));
		PlanTripActivity start = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		RecyclerView menu = start.findViewById(R.id.list);
		assertEquals("Timetables", ((TextView) AppDriver.row(menu, MainMenu.TIMETABLES).findViewById(R.id.title)).getText().toString());
		AppDriver.row(menu, MainMenu.TIMETABLES).performClick();
		TimeTableBrowseActivity browse = AppDriver.start(AppDriver.nextStartedActivity(WAIT));

		// The top level lists the region's name first, then its folders.
		assertEquals(List.of("Lakeside", "Buses", "Trams"), rows(browse, "Trams"));
		tap(browse, "Buses");
		assertEquals(List.of("Lakeside", "Buses", "City buses", "Regional buses"), rows(browse, "City buses"));
		tap(browse, "City buses");
		// Inside a folder, the first row is the path above it, here Lakeside > Buses.
		assertEquals(List.of("Lakeside > Buses", "City buses", "1 Line 1"), rows(browse, "1 Line 1"));
		// Back goes up one folder rather than leaving the screen.
		browse.onBackPressed();
		assertEquals(List.of("Lakeside", "Buses", "City buses", "Regional buses"), rows(browse, "Regional buses"));

		// The server drops a folder the list still shows: opening it shows the error and no timetables.
		Timetables.withdraw(1, "40");
		tap(browse, "Regional buses");
		// message closes the error dialog, so the list beneath can be read.
		assertEquals("The server answered with error 404.", message("Error"));
		assertEquals(List.of("Lakeside > Buses", "Regional buses", "No timetables"), rows(browse, "No timetables"));
		// The first back returns from Regional buses to Buses, the second to the top level; the
		// third, at the top, finishes the screen.
		browse.onBackPressed();
		browse.onBackPressed();
		assertEquals(List.of("Lakeside", "Buses", "Trams"), rows(browse, "Trams"));
		browse.onBackPressed();
		assertTrue(browse.isFinishing());
	}

	@Test
	public void openedTimetableShowsDirectionsAndDayTypesAndIsKept() throws Exception
	{
		TimeTableContinentalDaySelectionActivity days = open("Buses", "City buses", "1 Line 1");
		// Each direction is followed by its day types, then the Other section lists the commands.
		assertEquals(List.of("Towards Hospital", "mon-fri", "sat-sun", "Towards Harbour", "mon-fri", "sat-sun",
				"Other", "Weekend deviations", "Information", "Traffic information", "Check for updates"), rows(days, "Check for updates"));
		// The copy is stored after the list shows, so the wait covers both the row and its
		// checksum appearing.
		AppDriver.idleUntil(() -> stored("1") != null && stored("1").timeTablePreferences.checksum != null, WAIT);
		// The stored checksum must equal the one the identifier computes for index 0.
		assertArrayEquals(ResourceIdentifier.getIdentifier(1, 6, "1").getValidityChecksum(0), stored("1").timeTablePreferences.checksum);

		// Opened again, the kept copy is shown: the server no longer has the timetable.
		Timetables.withdraw(1, "1");
		// The same Intent is started again, but the server no longer has the timetable.
		assertEquals("Towards Hospital", rows(AppDriver.start(days.getIntent()), "Towards Hospital").get(0));
	}

	@Test
	public void stopScreenOpensItsTimetablesAndTheNamedStopTimetable() throws Exception
	{
		// The device's fix is at Market Square.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The fix time is set to now, just before the simulated location is delivered to the
		// location manager.
		here.setLatitude(57.7836);
		here.setLongitude(14.1664);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance, "uuid"));
		PlanTripActivity start = AppDriver.launch();
		AppDriver.menuRow(start.findViewById(R.id.list), "Stops near me").performClick();
		Activity near = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		ListView stops = near.findViewById(android.R.id.list);
		// Market Square is the row at index 1, so the list must hold more than one row before it
		// is read.
		AppDriver.idleUntil(() -> stops.getAdapter() != null && stops.getAdapter().getCount() > 1, WAIT);
		assertEquals("Market Square", ((LayerPoint) stops.getAdapter().getItem(1)).name);
		stops.performItemClick(null, 1, 1);
		Activity stoparea = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		shadowOf(stoparea).clickMenuItem(R.id.menu_timetables);
		Intent timetables = AppDriver.nextStartedActivity(WAIT);
		assertEquals(TimeTableBrowseActivity.class.getName(), timetables.getComponent().getClassName());
		Activity browse = AppDriver.start(timetables);
		assertEquals(List.of("Lakeside", "1 Line 1"), rows(browse, "1 Line 1"));
		// Set before the timetable opens, so the times shown start from the first trips of the
		// day.
		earlyMorning();
		Activity days = AppDriver.start(tapAndNext(browse, "1 Line 1", TimeTableContinentalDaySelectionActivity.class));
		// The first mon-fri row lies under Towards Hospital, which matches the subtitle Hospital >
		// mon-fri checked below.
		Intent atStop = tapAndNext(days, "mon-fri", StopTTActivity.class);
		// Market Square is the third stop towards Hospital.
		assertEquals(2, atStop.getIntExtra("key_stop_area_id", -1));

		StopTTActivity stop = AppDriver.start(atStop);
		draw(stop, "stop-timetable");
		assertEquals("Market Square", String.valueOf(stop.getSupportActionBar().getTitle()));
		assertEquals("Hospital > mon-fri", String.valueOf(stop.getSupportActionBar().getSubtitle()));
		// The stop timetable view is the first child of the content frame.
		StopTTView view = (StopTTView) ((ViewGroup) stop.findViewById(android.R.id.content)).getChildAt(0);
		XPaint hour = XPaint.pb.clone();
		hour.setTextSize(stop.getResources().getDimension(R.dimen.stopTTHourTime));
		// x0 is where the time cells begin: the width of the hour text "00 " at the hour size,
		// truncated to an int, plus one image size and the default padding. Adding 1.5 cell widths
		// gives the middle of the second cell, and 0.5 cell heights the middle of the first row;
		// down and up at the same x make a tap.
		float x0 = (int) hour.measureText("00 ") + DrawUtils.getImageSize(1) + stop.getResources().getDimension(R.dimen.default_padding);
		// The second time of the first hour, 05:52, is the second trip; it opens in the matrix.
		touch(view, x0 + 1.5f * view.getCellWidth(), 0.5f * view.getCellHeight(), x0 + 1.5f * view.getCellWidth());
		Intent matrix = AppDriver.nextStartedActivity(WAIT);
		assertEquals(TTMatixActivity.class.getName(), matrix.getComponent().getClassName());
		// The index counts from zero, so 1 is the second trip.
		assertEquals(1, matrix.getIntExtra(TTMatixActivity.KEY_FIRST_VISIBLE_INDEX, -1));
	}

	@Test
	public void matrixShowsNotesAndOpensATappedStop() throws Exception
	{
		earlyMorning();
		Activity days = open("Buses", "City buses", "1 Line 1");
		TTMatixActivity matrix = AppDriver.start(tapAndNext(days, "mon-fri", TTMatixActivity.class));
		TextView descriptor = matrix.findViewById(R.id.tvTimetableDescriptor);
		// The descriptor fills in once the timetable is loaded; this must happen before the notes
		// menu can list anything.
		AppDriver.idleUntil(() -> descriptor.getText().toString().equals("Hospital > mon-fri"), WAIT);
		shadowOf(matrix).clickMenuItem(R.id.menu_notes);
		assertEquals("f - Waits for the ferry at Harbour", message("Notes"));

		draw(matrix, "matrix");
		TTView view = matrix.findViewById(R.id.ttView1);
		XPaint paint = XPaint.p.clone();
		paint.setTextSize(matrix.getResources().getDimension(R.dimen.subhead));
		// The width of that sample text at subhead size marks where the trip columns start. Half a
		// cell width further, at y 2, the touch hits the head of the first trip.
		float tablex = paint.measureText("00:00A0000");
		// The head of the first trip, 05:30, holds its note.
		touch(view, tablex + view.getCellWidth() / 2, 2, tablex + view.getCellWidth() / 2);
		assertEquals("f - Waits for the ferry at Harbour", message("Notes"));
		// x 5 lies in the left column at half height, a stop row. Tapping it starts that stop's
		// timetable and finishes the matrix.
		touch(view, 5, view.getHeight() / 2f, 5);
		Intent stop = AppDriver.nextStartedActivity(WAIT);
		assertEquals(StopTTActivity.class.getName(), stop.getComponent().getClassName());
		assertTrue(matrix.isFinishing());
	}

	@Test
	public void continentalViewFlipsTripsAndKeepsTheTappedStop() throws Exception
	{
		earlyMorning();
		Activity days = open("Trams", "3 Line 3");
		TTContinentalActivity trip = AppDriver.start(tapAndNext(days, "mon-sun", TTContinentalActivity.class));
		draw(trip, "continental");
		ContinentalTTView view = (ContinentalTTView) ((ViewGroup) trip.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0, view.getRowIndex());
		// A swipe from 300 to 50 moves the view from trip row 0 to row 1.
		touch(view, 300, 200, 50);
		assertEquals(1, view.getRowIndex());

		draw(trip, "continental-flipped");
		XPaint header = XPaint.pb.clone();
		// The header size is the base text size times 2.7 times the display density. y adds five
		// body text heights (2.5 times 2) below the header, and tapping there picks a stop.
		header.setTextSize(XPaint.textSize * 2.7f * trip.getResources().getDisplayMetrics().density);
		float y = header.getTextHeight() + 2.5f * 2 * XPaint.p.getTextHeight();
		touch(view, 100, y, 100);
		// The tapped stop is saved as the stored scroll for index 0, which reaches 2.
		AppDriver.idleUntil(() -> stored("3").timeTablePreferences.getScroll(0) == 2, WAIT);
	}

	@Test
	public void commandsShowTrafficInfoAndDeviationsAndVerifyTheTimetable() throws Exception
	{
		Activity days = open("Buses", "City buses", "1 Line 1");
		tap(days, "Traffic information");
		// The traffic text ends with a newline.
		assertEquals("1 Line 1: Market Square: the stop is moved 50 metres north during roadworks.\n", message("Traffic information"));
		tap(days, "Weekend deviations");
		assertTrue(message("Weekend deviations").startsWith("Weekend 19-20 December"));
		tap(days, "Check for updates");
		// An unchanged timetable gives the Valid dialog. After revise, the same command fetches
		// the new copy and shows Updated.
		assertEquals("The timetable is up to date.", message("Valid"));

		Timetables.revise(1, "1");
		tap(days, "Check for updates");
		assertEquals("The new timetable has been fetched.", message("Updated"));
		// The stored checksum still matches the identifier's after the new copy is saved.
		assertArrayEquals(ResourceIdentifier.getIdentifier(1, 6, "1").getValidityChecksum(0), stored("1").timeTablePreferences.checksum);

		Timetables.withdraw(1, "1");
		tap(days, "Check for updates");
		dialog("This timetable no longer exists. Remove it?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the removal finishes the screen and deletes the stored copy; the wait needs
		// both.
		AppDriver.idleUntil(() -> days.isFinishing() && stored("1") == null, WAIT);
	}

	@Test
	public void nextTimetableIsOfferedAndADateChosen() throws Exception
	{
		Activity days = open("Buses", "Regional buses", "40 Airport Express");
		// Its timetable changes in six days, so the user is asked; Next shows the next one.
		dialog("New timetable").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListView list = days.findViewById(android.R.id.list);
		// After the dialog closes, the list gains one header and a Choose date row.
		AppDriver.idleUntil(() -> list.getHeaderViewsCount() == 1 && texts(list).contains("Choose date"), WAIT);

		tap(days, "Choose date");
		// The date picker dialog has no title to find it by, so it is found by its view type.
		AlertDialog picker = dialog(d -> shadowOf(d).getView() instanceof DatePicker);
		Calendar date = Calendar.getInstance();
		// Eight days ahead lies past the change in six days, so the next timetable applies. Month
		// numbers are zero-based in both Calendar and DatePicker, so they are passed unchanged.
		date.add(Calendar.DAY_OF_MONTH, 8);
		((DatePicker) shadowOf(picker).getView()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent matrix = AppDriver.nextStartedActivity(WAIT);
		assertEquals(TTMatixActivity.class.getName(), matrix.getComponent().getClassName());
		// The matrix title is the chosen date formatted in English as year-month-day and weekday.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.ENGLISH).format(date.getTime()), matrix.getStringExtra("key_title"));
		// The start time passed to the matrix lies in the future, taken from the chosen date.
		assertTrue(matrix.getLongExtra(TimeTableContinentalDaySelectionActivity.KEY_TIME, 0) > System.currentTimeMillis());
	}
}
