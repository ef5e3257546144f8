/*
 * Builds a small compressed timetable message by hand with ProtocolBufferOutput, checks that
 * Timetable parses it, then drives TTView, StopTTView and ContinentalTTView over the same data.
 * Each view test lays its view out and draws it through show, then feeds it touch sequences
 * through tap or swipe. The views' callbacks append strings to the shared clicks list, whose
 * contents and order are asserted. setUp pins the server clock to 07:00 today before any view is
 * built, and resetClock puts it back after each test so the fixed time does not carry into other
 * tests.
 */
package se.obvonia.customui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopDay;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/** The model and view halves of T3-T6: a timetable read from its bytes, and the three timetable views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetableViewsTest
{
	/**
	 * Filled by the click listeners in the order the touches are dispatched; JUnit makes a new
	 * instance per test, so it starts empty each time.
	 */
	private final List<String> clicks = new ArrayList<>();
	private Activity activity;

	/**
	 * Default fixture: the first weekday trip gets note mask 1, bit 0, which is the first note, a.
	 */
	private static byte[] timetableBytes() throws Exception
	{
		return timetableBytes(1);
	}

	/** Direction 0 runs Harbour, Square, Library, Station: four weekday trips and one weekend trip. */
	private static byte[] timetableBytes(int firstTripNotes) throws Exception
	{
		// This day type has the mask 0x1F and no name field, yet the test expects Timetable to
		// name it mon-fri. Times after midnight start again from 0 instead of going past 1440: the
		// third trip runs 1430, 1435, 2, 10, that is 23:50, 23:55, 00:02, 00:10.
		ProtocolBufferOutput weekdays = new ProtocolBufferOutput().write(3, 0x1FL)
				.write(4, row(firstTripNotes, 0, 370, 0, 0, 0, 375, 1, 0, 0, 382, 0, 0, 0, 390, 0, 0))
				.write(4, row(0, 0, 460, 0, 0, 1, 472, 0, 2, 0, 480, 0, 0))
				.write(4, row(0, 0, 1430, 0, 0, 0, 1435, 0, 0, 0, 2, 0, 0, 0, 10, 0, 0))
				.write(4, row(0, 0, 15, 0, 0, 0, 20, 0, 0, 0, 27, 0, 0, 0, 35, 0, 0));
		// Direction layout: field 1 the head sign, field 2 the notes as symbol and text, indexed
		// by mask bit, field 3 the day types, field 5 the stops; the second day type holds one row
		// with a single time at 600, 10:00.
		ProtocolBufferOutput direction = new ProtocolBufferOutput().write(1, "Station")
				.write(2, new ProtocolBufferOutput().write(1, "a").write(2, "School days only"))
				.write(2, new ProtocolBufferOutput().write(1, "\u267F").write(2, "Wheelchair accessible"))
				.write(3, weekdays)
				.write(3, new ProtocolBufferOutput().write(1, "Weekend").write(3, 0x60L).write(4, row(0, 0, 600, 0, 0)));
		// Stops are indexed 0 to 3 in this order, so Library is stop 2 in every test below.
		for (String stop : new String[] {"Harbour", "Square", "Library", "Station"})
			direction.write(5, new ProtocolBufferOutput().write(1, stop));
		// A first trip with the top note bit has all 32 notes.
		for (int i = 2; firstTripNotes < 0 && i < 32; i++)
			direction.write(2, new ProtocolBufferOutput().write(1, "n" + i).write(2, "Note " + i));
		// Field 9 comes back as flags 4, and field 16 repeats once per direction; the second
		// direction has only its head, so it parses with null day types. Timetable is given the
		// compressed bytes, not the raw message.
		ProtocolBufferOutput tt = new ProtocolBufferOutput().write(2, "12 Harbour - Station").write(18, "12")
				.write(9, 4L).write(16, direction).write(16, new ProtocolBufferOutput().write(1, "Harbour"));
		return IOUtils.compress(tt.toByteArray());
	}

	/** A row with its note mask; each time is {skipped stops, minutes, approximate, note mask}. */
	private static ProtocolBufferOutput row(int notes, int... times)
	{
		ByteArrayOutput out = new ByteArrayOutput();
		for (int i = 0; i < times.length; i += 4)
		{
			// Each time is a UPacked header, then the minutes, then the note mask only when it is
			// non-zero; the header holds skipped stops from bit 3 up, bit 1 for a following mask
			// and bit 0 for approximate. For {1, 472, 0, 2} that is 1 << 3 | 0 | 2 = 10, then 472,
			// then 2, which Timetable reads as 07:52 at stop 2 with notes 2.
			out.writeUPacked(times[i] << 3 | times[i + 2] | (times[i + 3] != 0 ? 2 : 0));
			out.writeUPacked(times[i + 1]);
			if (times[i + 3] != 0)
				out.writeUPacked(times[i + 3]);
		}
		// Field 1 holds the packed times as bytes and field 4 the row's own note mask; the int is
		// widened with its sign, so 1 << 31 is written as a negative long.
		return new ProtocolBufferOutput().write(1, out.toByteArray()).write(4, (long) notes);
	}

	@Before
	public void setUp()
	{
		// The clock reads 07:00 today, so the 06:10 trip has passed and the 07:40 one is next.
		Calendar seven = Calendar.getInstance();
		seven.set(Calendar.HOUR_OF_DAY, 7);
		seven.set(Calendar.MINUTE, 0);
		// Only hour and minute are moved; seconds and milliseconds stay as now, and the current
		// local time is passed alongside.
		XUtils.setServerTime(seven.getTimeInMillis(), System.currentTimeMillis());
		// setup() takes the activity through create, start and resume, so views can be laid out in
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void resetClock()
	{
		// Passing now as both times leaves later tests on the real clock instead of 07:00.
		XUtils.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
	}

	@Test
	public void timetableBytesParseIntoDirectionsDayTypesRowsAndTimes() throws Exception
	{
		Timetable tt = new Timetable(timetableBytes());
		assertEquals("12 Harbour - Station", tt.name);
		assertEquals(4, tt.flags);
		assertEquals(2, tt.directions.length);
		Direction d = tt.directions[0];
		assertEquals("Station", d.head);
		assertEquals("Library", d.stops[2].toString());
		assertEquals("Wheelchair accessible", d.notes[1].text);
		assertEquals("mon-fri", d.daytypes[0].name);
		assertEquals("Weekend", d.daytypes[1].name);
		assertEquals(1, d.daytypes[1].index);
		// The second weekday trip skips Square, so it has three times and times[1] sits at
		// position 2, Library.
		Row r = d.daytypes[0].rows[1];
		assertEquals(3, r.times.length);
		assertEquals(2, r.times[1].pos);
		assertEquals("07:52", r.times[1].toString());
		assertEquals(2, r.times[1].notes);
		// The first trip's second time was written with approximate set; the row note mask 1 is
		// kept apart from the per-time masks.
		assertTrue(d.daytypes[0].rows[0].times[1].approximate);
		assertEquals(1, d.daytypes[0].rows[0].notes);
		// The second direction was written without field 3.
		assertNull(tt.directions[1].daytypes);
	}

	@Test
	public void ttViewShowsGridAndReportsTappedStopAndNote() throws Exception
	{
		TTView view = new TTView(activity);
		view.setTTOnClick(new TTView.TTOnClick() {
			public void onClickStop(int stopIndex) { clicks.add("stop " + stopIndex); }
			public void onClickNote(String description) { clicks.add(description); }
		});
		view.setData(new Timetable(timetableBytes()), 0, 0, new TimeTablePreferences(), 0, -1);
		show(view, "target/ttview.png");

		// Rebuilds the view's geometry: the header is one text line tall and each stop row two
		// lines plus one pixel, so tabley + 1.5 cellh is the middle of stop row 1, and x = 5 lies
		// left of the table start at tablex.
		XPaint paint = XPaint.p.clone();
		paint.setTextSize(activity.getResources().getDimension(R.dimen.subhead));
		float cellh = 2 * paint.getTextHeight() + 1;
		float tabley = paint.getTextHeight();
		float tablex = paint.measureText("00:00A0000");
		tap(view, 5, tabley + 1.5f * cellh);
		// Column 1, row 2 is the 07:52 time with note mask 2; bit 1 picks note index 1, reported
		// as its symbol, a dash and its text.
		tap(view, tablex + view.getCellWidth() * 1.5f, tabley + 2.5f * cellh);
		assertEquals(List.of("stop 1", "\u267F - Wheelchair accessible"), clicks);
		view.cleanup();
	}

	@Test
	public void ttViewDrawsATripWithTheLastNote() throws Exception
	{
		TTView view = new TTView(activity);
		// Mask 1 << 31 sets only the top bit, so drawing the first trip has to reach note index
		// 31, which exists only because this mask is negative.
		view.setData(new Timetable(timetableBytes(1 << 31)), 0, 0, new TimeTablePreferences(), 0, -1);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// The first draw lays the table out; it runs aside, so that a draw that never ends fails.
		Thread first = new Thread(() -> view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))));
		// A daemon thread, so a draw stuck in a loop does not keep the JVM running after the test
		// has failed.
		first.setDaemon(true);
		first.start();
		first.join(10000);
		assertFalse(first.isAlive());
		show(view, "target/ttview-note31.png");
		view.cleanup();
	}

	@Test
	public void stopTimetableHasHourRowsInServiceDayOrder() throws Exception
	{
		Timetable tt = new Timetable(timetableBytes());
		// Stop 2 in the weekday day type has 06:22, 07:52, 00:02 and 00:27; grouped by hour they
		// give 06, 07, then 00, the hours after midnight last.
		StopDay day = StopTTView.createStopDay(tt, 2, tt.directions[0].daytypes[0]);
		assertEquals(3, day.rows.length);
		assertEquals(7, day.rows[1].hour);
		assertEquals("52", day.rows[1].times[0].getMinuteText());
		assertEquals(1, day.rows[1].times[0].rowIndex);
		assertEquals(2, day.rows[1].times[0].notes);
		// The 06:22 entry has no per-time mask yet reports 1, the first trip's row mask; the 07:52
		// entry reports its own per-time mask 2.
		assertEquals(1, day.rows[0].times[0].notes);
		assertEquals(0, day.rows[2].hour);
		// 00:02 from trip 2 and 00:27 from trip 3.
		assertEquals(2, day.rows[2].times.length);

		StopTTView view = new StopTTView(activity);
		view.setOnTTClick(selected -> clicks.add("row " + selected));
		view.setData(tt, 0, 2, 0, -1, -1);
		show(view, "target/stopttview.png");
		// Hour rows 06, 07, 00 past the hour column: the second minute of the last row is the fourth trip.
		XPaint hour = XPaint.pb.clone();
		hour.setTextSize(activity.getResources().getDimension(R.dimen.stopTTHourTime));
		// Minute cells start at x0: the width of "00 " at the hour text size, cut to whole pixels,
		// plus one image size and the default padding.
		float x0 = (int) hour.measureText("00 ") + DrawUtils.getImageSize(1) + activity.getResources().getDimension(R.dimen.default_padding);
		tap(view, x0 + 1.5f * view.getCellWidth(), 2.5f * view.getCellHeight());
		// The right part of a time, and the bottom of the 07 row, past a separator per row.
		tap(view, x0 + 0.9f * view.getCellWidth(), 2.5f * view.getCellHeight());
		tap(view, x0 + 0.5f * view.getCellWidth(), 2 * view.getCellHeight());
		assertEquals(List.of("row 3", "row 2", "row 1"), clicks);
		// Shown again, the wheelchair times keep their width.
		float cellw = view.getCellWidth();
		view.setData(tt, 0, 2, 0, -1, -1);
		show(view, "target/stopttview.png");
		assertEquals(cellw, view.getCellWidth(), 0);
		view.cleanup();
	}

	@Test
	public void continentalViewFlipsTripsAndReportsTappedStop() throws Exception
	{
		ContinentalTTView view = new ContinentalTTView(activity);
		view.setTTOnClick(new ContinentalTTView.CTTClick() {
			public void onClick(int stop) { clicks.add("stop " + stop); }
			public void onFlip(int direction, int rowIndex) { clicks.add("flip " + direction + " " + rowIndex); }
		});
		view.setData(new Timetable(timetableBytes()), 0, 0, 1, 0);
		show(view, "target/continentalttview.png");

		// The header is one bold line at 2.7 times XPaint.textSize in pixels, and each stop takes
		// two lines measured with XPaint.p, so 2.5 stops down is the middle of stop 2.
		XPaint header = XPaint.pb.clone();
		header.setTextSize(XPaint.textSize * 2.7f * activity.getResources().getDisplayMetrics().density);
		// A leftward then a rightward swipe, each one down and up pair; they report flip 1 2 and
		// flip 0 0, in that order, before the tap's stop 2.
		swipe(view, 300, 50);
		swipe(view, 50, 300);
		tap(view, 100, header.getTextHeight() + 2.5f * 2 * XPaint.p.getTextHeight());
		assertEquals(List.of("flip 1 2", "flip 0 0", "stop 2"), clicks);
		// Scrolled two stops (four text lines) down, the third stop is the selected one.
		view.setScrollPositionY(4 * XPaint.p.getTextHeight());
		view.setData(new Timetable(timetableBytes()), 0, 0, 1, 0);
		show(view, "target/continentalttview.png");
		assertEquals(2, view.getSelectedStoparea());
		view.cleanup();
	}

	/** Lays the view out in the activity, draws it twice (the first pass only measures) and writes the PNG. */
	private void show(View view, String png) throws Exception
	{
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The bitmap is the size of the whole decor view, so the PNG also holds the window around
		// the view; the path is relative to the working directory.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void tap(View view, float x, float y)
	{
		// Down at event time 0 and up at 10 on the same point with no move between, so the view
		// sees a short tap that does not travel.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void swipe(View view, float fromX, float toX)
	{
		// The height is fixed at 200, and the horizontal travel appears only in the up event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
