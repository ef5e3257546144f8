/*
 * Draws a scrollable timetable grid for one direction and day type of a Timetable, with trips as
 * columns and stops as rows, or the other way round when orient is set. setData stores the data
 * and clears isInitiated. The next onDraw then runs InitAllFirstDraw to size cells, set scroll
 * limits, build note masks and pick colors, and to place the scroller near the next departure.
 * Later draws go to drawVertical or drawHorizontal. Touch gestures move a Scroller whose offset
 * each draw reads, and recent drag directions can lock scrolling to one axis. A repeating Timer
 * repaints and fades the scrollbars, and onTouch hit-tests taps to report a stop index or note
 * text through TTOnClick.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import java.util.Timer;
import java.util.TimerTask;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.ViewHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.WordWrap;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

/**
 * The view sets itself as its own OnTouchListener in inits, so onTouch sees each event before
 * onTouchEvent hands it to the gesture detector.
 */
public class TTView extends View implements View.OnTouchListener {
	/**
	 * Milliseconds of idle time before the scrollbar fade starts. With 33 ms ticks, delay_timer
	 * reads 33, 66 and 99, so fading begins on the fourth tick, at 132.
	 */
	private static final int MIN_DELAY = 100;
	private static final int REPAINT_DELAY = 33;
	/**
	 * updateDirection reads slots 0 and 4, so it relies on this size being five.
	 */
	private static final byte SCROLL_HISTORY_SIZE = 5;
	/**
	 * Minimum absolute drag step, in pixels, that counts as a sample in setHistory.
	 */
	private static final float TRESHHOLD = 0.2f;
	public static final int SCROLL_COLOR = 0x404040;
	/**
	 * Starting scrollbar alpha. It drops by 14 per tick once fading begins, so 160 reaches -8 on
	 * the twelfth fading tick and the bars are hidden.
	 */
	public static final int SCROLL_ALPHA = 160;
	private static final float TXTSIZE_RED = 0.9f;
	/**
	 * Recent drag samples: true for a mostly horizontal step and false for a mostly vertical one.
	 * mCurrentPosition moves right on true and left on false.
	 */
	private boolean[] mScrollHistory = new boolean[SCROLL_HISTORY_SIZE];
	private int mCurrentPosition;
	private Timetable tt;
	private Direction direction; // Current direction in timetable.
	private DayType day; // Current day in timetable.
	/**
	 * Start index along the trip axis passed to setData, or -1 to use the computed next departure.
	 */
	private int mScrollIndex;
	private Row[] rows;
	private XPaint paint;
	private XPaint boldPaint;
	private XPaint italicPaint;
	/**
	 * True when stops are columns and trips are rows, drawn by drawHorizontal.
	 */
	private boolean orient;
	/**
	 * Set when any row carries its own daymask. It adds a weekday header row in vertical mode and
	 * rules out orient.
	 */
	private boolean hasdays;

	/**
	 * Callbacks are fired from onTouch on ACTION_UP, for a selected stop or for collected note
	 * text.
	 */
	public interface TTOnClick {
		public void onClickStop(int stopIndex);

		public void onClickNote(String description);
	}

	private TTOnClick onClick;

	/**
	 * Passing null turns off callbacks, since onTouch checks for null before calling.
	 */
	public void setTTOnClick(TTOnClick onClick) {
		this.onClick = onClick;
	}

	/**
	 * DIAGONAL means no axis lock. setData sets it, and updateDirection replaces it only with
	 * HORIZONTAL or VERTICAL.
	 */
	enum SCROLL_DIR {
		VERTICAL, HORIZONTAL, DIAGONAL
	};

	private SCROLL_DIR current;

	private Scroller mScroller;

	/**
	 * Cell size in pixels, computed in InitAllFirstDraw. Touch hit-testing and index getters
	 * divide scroll offsets by these.
	 */
	private float cellh;
	private float cellw;
	/**
	 * Largest number of set bits in any row's notes mask. It sets the width of the row-note column
	 * in horizontal mode.
	 */
	private int noteCount;
	/**
	 * Mask from Timetable.getNoteMaskForNoteType for type 32 over the direction's notes. A time
	 * sharing a bit with it is drawn underlined. The per-stop array below does the same for each
	 * stop's notes, indexed by stop position.
	 */
	private int lowFloorNoteMask;
	private int[] lowFloorStopNoteMask;

	/**
	 * Largest scroll offset on each axis: the table extent minus one cell, never below zero. It
	 * bounds drag steps and flings.
	 */
	private float maxW;
	private float maxH;

	/**
	 * Screen origin of the time grid, after headers and the side column. The draw methods set it,
	 * and onPointerClicked reads it.
	 */
	private float tablex;
	private float tabley;
	private float tablew;
	/**
	 * Table size counted in cells, not pixels.
	 */
	private float tableh;
	private boolean isInitiated;
	/**
	 * Stop position from the preferences for the focus time, used as the starting stop.
	 */
	private int prefsScroll;
	// Variables calculating scrollbars
	private int delay_timer;
	/**
	 * Pixel size of the visible grid area. Each draw recomputes it, and drawScrollBar uses it as
	 * the visible span.
	 */
	private int screenw;
	private int screenh;

	int scrollAlpha = SCROLL_ALPHA;
	private TimerTask timertask;
	private Timer timer;

	public TTView(Context context) {
		this(context, null, 0);
		inits(context);
	}

	public TTView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		inits(context);
	}

	/**
	 * Every constructor path reaches this one, so inits always runs before the view is used.
	 */
	public TTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inits(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Asks for at least DrawUtils.getImageSize(100) plus padding on each axis. resolveSize lets an
	 * exact spec win and an at-most spec cap it, and the result never drops below the suggested
	 * minimum.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minimumSize = DrawUtils.getImageSize(100);
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), 
				resolveSize((minimumSize + 
						getPaddingLeft() + getPaddingRight()), 
						widthMeasureSpec)), 
						Math.max(getSuggestedMinimumHeight(), 
								resolveSize((minimumSize + 
										getPaddingTop() + getPaddingBottom()), 
										heightMeasureSpec)));
	}

	/**
	 * Uses mScroller as a position store. Drag steps call startScroll with zero duration, so the
	 * offset jumps to its target on the next computeScrollOffset.
	 */
	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Stops a running fling so that a touch catches the table where it is.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true consumes the double tap, so it does nothing here.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Takes in the step before, which computeScroll may not have applied yet.
			mScroller.computeScrollOffset();
			// Each axis is allowed only if the new offset stays strictly inside (0, max). A step
			// landing exactly on 0 or the max is dropped, while a fling may reach them.
			boolean x = canScrollX(distanceX);
			boolean y = canScrollY(distanceY);
			setHistory(Math.abs(distanceX), Math.abs(distanceY));
			updateDirection();
			float _distX = distanceX;
			float _distY = distanceY;

			// With a lock, the other axis's step is zeroed. Under DIAGONAL both steps pass
			// through.
			if (current == SCROLL_DIR.HORIZONTAL) {
				_distX = distanceX;
				_distY = 0;
			} else if (current == SCROLL_DIR.VERTICAL) {
				_distX = 0;
				_distY = distanceY;
			}

			// The int casts truncate, so a step under one pixel moves nothing on that axis.
			// onScroll requests no redraw; the timer's repaint shows the new offset.
			if (y && x) {
				mScroller.startScroll(mScroller.getCurrX(),
						mScroller.getCurrY(), (int) _distX, (int) _distY, 0);
			} else {
				if (!x && y)
					mScroller.startScroll(mScroller.getCurrX(),
							mScroller.getCurrY(), 0, (int) _distY, 0);
				else if (!y && x) {
					mScroller.startScroll(mScroller.getCurrX(),
							mScroller.getCurrY(), (int) _distX, 0, 0);
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Velocities are negated because the content offset moves opposite to the finger.
			fling((int) -velocityX, (int) -velocityY);
			return true;
		}
	};
	private GestureDetectorCompat mGestureDetector;
	private float phoneDensity;

	/**
	 * Locks horizontal only when slots 0 and 4 are both true, and vertical only when both are
	 * false. Otherwise the previous direction stays. Starting from a horizontal lock with the
	 * cursor at 4, one vertical step clears slot 4 but slot 0 is still true, so the lock holds
	 * until five vertical steps clear slot 0.
	 */
	private void updateDirection() {
		if (mScrollHistory[0] && mScrollHistory[4])
			current = SCROLL_DIR.HORIZONTAL;
		else {
			if (!mScrollHistory[0] && !mScrollHistory[4])
				current = SCROLL_DIR.VERTICAL;
		}
	}

	/**
	 * Only the larger of the two step sizes is recorded, and only above the threshold. Five
	 * horizontal steps from position 0 fill slots 0 to 4 with true and pin the cursor at 4.
	 * Vertical steps write false while walking back to 0.
	 */
	private void setHistory(float dx, float dy) {
		if (dx > dy) {
			if (dx > TRESHHOLD) {
				if (mCurrentPosition < SCROLL_HISTORY_SIZE
						&& mCurrentPosition >= 0) {
					mScrollHistory[mCurrentPosition++] = true;
					if (mCurrentPosition == SCROLL_HISTORY_SIZE)
						mCurrentPosition = SCROLL_HISTORY_SIZE - 1;
				}

			}
		} else {
			if (dy > TRESHHOLD) {
				if (mCurrentPosition < SCROLL_HISTORY_SIZE
						&& mCurrentPosition >= 0) {
					mScrollHistory[mCurrentPosition--] = false;
					if (mCurrentPosition < 0)
						mCurrentPosition = 0;
				}

			}
		}
	}

	/**
	 * This can be called when nothing runs. Both references are nulled so that startTimer builds
	 * fresh objects, since a cancelled java.util.Timer cannot schedule again.
	 */
	private void stopTimer() {
		if (timertask != null) {
			timertask.cancel();
			timertask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The task fires every 33 ms until stopTimer, whether or not the user is scrolling. It runs on
	 * the Timer thread, which is why it uses postInvalidate.
	 */
	private void startTimer() {
		stopTimer();		
		if (timer == null) {
			timer = new Timer();
		}
		timertask = new TimerTask() {

			@Override
			public void run() {
				showHideScrollBarDelayed();
				postInvalidate();
			}
		};
		timer.schedule(timertask, REPAINT_DELAY, REPAINT_DELAY);
	}

	/**
	 * Runs on the timer thread. Once delay_timer passes MIN_DELAY, each tick lowers alpha by 14
	 * until showScrollBar goes false. computeScroll restores both while the scroller moves.
	 */
	protected void showHideScrollBarDelayed() {
		delay_timer += REPAINT_DELAY;
		if (delay_timer < MIN_DELAY) {
			return;
		}
		scrollAlpha -= 14;
		if (scrollAlpha <= 0)
			showScrollBar = false;
	}

	/**
	 * dir and day_type index the timetable's direction and day type arrays. Nothing is invalidated
	 * here; the restarted timer posts a redraw within one period, and that draw runs
	 * InitAllFirstDraw.
	 */
	public void setData(Timetable tt, int dir, int day_type,
			TimeTablePreferences prefs, int focustime, int scrollIndex) {
		// Recalculate on the next draw
		isInitiated = false;
		mScrollIndex = scrollIndex;
		this.tt = tt;
		direction = this.tt.directions[dir];
		this.day = direction.daytypes[day_type];
		current = SCROLL_DIR.DIAGONAL;
		rows = this.day.rows;
		prefsScroll = prefs.getScroll(focustime);
		startTimer();
	}

	/**
	 * Works on clones of the XPaint prototypes so text size can be set on them. Registering the
	 * touch listener here routes taps to onTouch, whose false return still lets onTouchEvent run
	 * the gesture detector.
	 */
	public void inits(Context context) {
		paint = XPaint.p.clone();
		boldPaint = XPaint.pb.clone();
		italicPaint = XPaint.pi.clone();
		float txt_subhead = context.getResources().getDimension(R.dimen.subhead);

		paint.setTextSize(txt_subhead);
		boldPaint.setTextSize(txt_subhead);
		italicPaint.setTextSize(txt_subhead);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		mScroller = new Scroller(context);

		phoneDensity = CompatHelper.getDisplayMetrics().density;
		setOnTouchListener(this);
	}

	private void InitAllFirstDraw() {
		int nowtime = tt.getComparableNowMinutes();
		hasdays = false;
		int mnotecnt = 0; // Max note count.
		int mitemcnt = 0; // Max item count in row.

		try {
			// The loop has no end test. Reading past the last row throws
			// ArrayIndexOutOfBoundsException, and the empty catch turns that into the loop exit.
			// Later loops in this class end the same way.
			for (int r = 0; true; r++) {
				Row row = rows[r];
				if (row.daymask != 0)
					hasdays = true;
				int notes = row.notes;
				int cnt = 0;
				// Counts set bits by unsigned shifting, which also ends for negative masks. For
				// notes 0b1011, cnt becomes 3.
				for (; notes != 0; notes = notes >>> 1) {
					// Look at last bit
					if ((notes & 1) != 0)
						cnt++; // Found another note.
				}
				if (cnt > mnotecnt)
					mnotecnt = cnt;

				int noteicount = 0;
				Time[] times = row.times;
				for (int i = 0; i < times.length; i++) {
					Time t = times[i];
					// Times whose notes or stopNotes equal -2 are left out of the note-width
					// count. The draw methods show notes == -2 times in bold.
					if (t.notes != -2 && t.stopNotes != -2) {
						noteicount = XUtils.countOneBits(t.notes)
								+ XUtils.countOneBits(t.stopNotes);
						if (noteicount > mitemcnt)
							mitemcnt = noteicount;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		noteCount = mnotecnt;
		// Check if the timetable is drawn with the stops as columns
		orient = ((tt.flags & Timetable.FLAG_ORIENTATION) != 0 && tt.linenos == null && !hasdays);
		int position = 0;
		Row row = null;
		int start_row = 0;
		// Find the first row departing after now
		for (int i = 0; true; i++) {
			try {
				row = rows[i];
				Time[] times = row.times;
				short pos = -1;
				try {
					for (int j = 0; true; j++) {
						Time local_tm = times[j];
						// Picks the first time at or past the preferred stop position that holds
						// valid minutes. If the row has none, pos stays -1 and the row is skipped.
						if (local_tm.pos >= prefsScroll
								&& local_tm.isValidMinutes()) {
							pos = local_tm.minutes;
							break;
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {

				}
				if (pos != -1 && tt.getComparableMinutes(pos) > nowtime) {
					position = prefsScroll;
					// The trip index goes on the y axis when trips are rows and on the x axis
					// otherwise, which is why the two variables swap roles.
					if (orient) {
						position = Math.max(i - 1, 0);
						start_row = prefsScroll;
					} else {
						start_row = Math.max(i - 1, 0);
					}
					break;
				}
			} catch (Exception e) {
				position = 0;
				start_row = 0;
				break;
			}
		}
		// Initiate logic variables
		if (orient) {
			tableh = rows.length;
			tablew = direction.stops.length;
		} else {
			tablew = rows.length;
			tableh = direction.stops.length;
		}

		int sielemh = paint.getTextHeight();
		int sielemw = (int) paint.measureText("A");

		int width = getWidth();
		int height = getHeight();
		if (orient) {
			// A stop column is eight 'A' widths plus one pixel, and a trip row is two text lines
			// high. The visible width leaves out the row-note column.
			cellw = 8 * sielemw + 1;
			int rowh = sielemh + sielemh;
			cellh = rowh;
			// Calculate free space in the draw area
			screenw = width
					- (Math.max(sielemw / 2, sielemw * mnotecnt) + 1);
			screenh = height - (rowh + sielemh);
			maxW = cellw * direction.stops.length - cellw;
			maxH = cellh * this.day.rows.length - cellh;

		} else {
			// A trip column fits a wide time pattern, plus two 'A' widths for each note id on the
			// busiest time. Two ids add four 'A' widths. Visible height leaves out one text line
			// per shown header row.
			cellw = paint.measureText("00000:00A") + 1;
			if (mitemcnt > 0)
				cellw += mitemcnt * sielemw * 2;
			cellh = sielemh + sielemh + 1;
			screenw = (int) (width - (cellw + paint.measureText("0000") + 1));
			screenh = height
					- (sielemh
							+ (hasdays ? sielemh : 0)
							+ (tt.linenos != null ? sielemh : 0) + (mnotecnt > 0 ? sielemh
								: 0));
			maxH = cellh * direction.stops.length - cellh;
			maxW = cellw * this.day.rows.length - cellw;
		}

		// We have to take into note that inside coordinates may be bigger than
		// screen coordinates in the absolute coordinate system
		maxW = (maxW < 0 ? 0 : maxW);
		maxH = (maxH < 0 ? 0 : maxH);

		// Builds the underline masks read by both draw methods. The per-stop array has one entry
		// per stop, in the order of direction.stops.
		lowFloorNoteMask = Timetable.getNoteMaskForNoteType(direction.notes,
				(byte) 32);
		Stop[] stops = direction.stops;
		lowFloorStopNoteMask = new int[stops.length];
		try {
			for (int i = 0; true; i++) {
				Stop stop = stops[i];
				lowFloorStopNoteMask[i] = Timetable.getNoteMaskForNoteType(
						stop.notes, (byte) 32);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		colors = tt.colors;
		// tt.daycolors runs parallel to tt.days. The first entry whose mask equals this day type's
		// daymask is used, and if none matches, the exception keeps tt.colors.
		if (tt.daycolors != null) {
			int i = 0;
			try {
				for (; this.day.daymask != tt.days[i]; i++) {
				}

				colors = tt.daycolors[i];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		// startScroll from the origin with zero duration places the initial offset. A given
		// mScrollIndex replaces the computed index only on the trip axis.
		if (mScrollIndex == -1) {
			int dx = CAPX((int) (start_row * getCellWidth()));
			int dy = CAPY((int) (position * getCellHeight()));
			mScroller.startScroll(0, 0, dx, dy, 0);
		} else {
			if (orient) {
				int dx = CAPX((int) (start_row * getCellWidth()));
				int dy = CAPY((int) (mScrollIndex * getCellHeight()));
				mScroller.startScroll(0, 0, dx, dy, 0);
			} else {
				int dx = CAPX((int) (mScrollIndex * getCellWidth()));
				int dy = CAPY((int) (position * getCellHeight()));
				mScroller.startScroll(0, 0, dx, dy, 0);
			}
		}
		// After this, the call that ran it draws nothing; the next repaint shows the table.
		isInitiated = true;
		return;
	}

	/**
	 * If x plus tablew would exceed maxW, returns maxW minus tablew, otherwise x. With maxW 1900
	 * and tablew 20, x = 2000 gives 1880.
	 */
	private int CAPX(int x) {
		return (int) ((x + tablew) > (maxW) ? (maxW - tablew) : x);
	}

	private int CAPY(int y) {
		return (int) ((y + tableh) > (maxH) ? (maxH - tableh) : y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tt != null) {
			// The first draw after setData only initializes. Each later draw picks the layout from
			// orient.
			if (!isInitiated)
				InitAllFirstDraw();
			else if (orient)
				drawHorizontal(canvas);
			else
				drawVertical(canvas);
		}
	}

	/**
	 * Draws stop names across the top and one trip per row, with the row-note column on the left.
	 * It also sets the tablex, tabley, screenw and screenh values used by hit-testing and
	 * scrollbars.
	 */
	private void drawHorizontal(Canvas canvas) {
		int scroll_x = mScroller.getCurrX();
		int scroll_y = mScroller.getCurrY();

		int width = getWidth();
		int height = getHeight();

		int now = tt.getNowMinutes();

		int cellh = paint.getTextHeight() * 2;
		int baseoffy = paint.getTextTop();

		paint.setColor(colors[Timetable.COLOR_BACKGROUND]);
		canvas.drawPaint(paint);

		Note[] notes = direction.notes;
		Stop[] stops = direction.stops;

		int textcolor = colors[Timetable.COLOR_TEXT];
		int passedfill = colors[Timetable.COLOR_PASSED];
		int notedesc = colors[Timetable.COLOR_TIMENOTE];

		boolean bold = (tt.flags & Timetable.FLAG_BOLD_TIMING_POINTS) != 0;

		// Calculate important column positions
		float basex = paint.measureText("A");
		float delimw = paint.measureText(",");
		float timecellw = 8 * basex;

		float timecellbase = paint.measureText("00:00") / 2;
		// The row-note column is wide enough for noteCount ids and the commas between them, or
		// half an 'A' when there are none. basex2 doubles that width.
		float mainbase = Math.max(basex / 2, basex * noteCount
				+ (noteCount - 1) * delimw);

		float basex2 = mainbase * 2;
		// Calculate the upperleft point in the timetable, given the current
		// screen coordinates of timetable

		int visfirstX = Math.max(0, scroll_x / (int) this.cellw);
		int visIdx = Math.max(0, scroll_y / (int) this.cellh);
		// Draw background rectangle for the stop row
		paint.setColor(colors[Timetable.COLOR_HEADER1]);

		int dark = ViewHelper.darken(colors[Timetable.COLOR_HEADER1]);

		paint.setAntiAlias(false);
		canvas.drawRect(0, 0, width, cellh, paint);
		paint.setAntiAlias(true);
		int currpos = visfirstX;
		float adjustx = basex2
				- (scroll_x - this.cellw * (float) currpos);
		// Paint all the cells in the stop row (stoprow)
		paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);
		float ts = paint.getTextSize();
		paint.setTextSize(TXTSIZE_RED * ts);

		while (adjustx < width) {
			Stop stop;
			try {
				// The stop chosen by a tap is backed with a darker header color until the tap is
				// released or moved.
				if (currpos == selectedStopIndex) {
					if (selectedRect == null)
						selectedRect = new RectF();

					selectedRect.set(adjustx, 0, adjustx + timecellw - 6, cellh);
					int ptc = paint.getColor();
					paint.setColor(dark);
					canvas.drawRect(selectedRect, paint);
					paint.setColor(ptc);
				}
				stop = stops[currpos];
				canvas.save();
				// Clips each stop name to its column so wrapped text cannot spill into the next
				// header cell.
				canvas.clipRect(adjustx, 0, adjustx + timecellw, cellh);
				WordWrap.drawWrapString(canvas, paint, stop.toString(),
						adjustx, 0, timecellw - 6, 0, 2);
				canvas.restore();

				adjustx += timecellw;
				currpos++;
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}
		paint.setTextSize(ts);

		tablex = basex2;
		tabley = cellh;
		screenw = width - (int) basex2;
		screenh = height - (int) tabley;

		currpos = visIdx;
		float adjusty = cellh
				- (scroll_y - this.cellh * (float) currpos);
		float itemoffx = timecellbase;

		while (adjusty < height) {
			Row row;
			Time[] times;
			try {
				row = rows[currpos];
				times = row.times;
				// Each DrawUtils.clipRect call here is followed by a canvas.restore after the
				// row's cells are drawn.
				DrawUtils.clipRect(canvas, basex2, Math.max(tabley,
						adjusty), width, height);
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
			adjustx = basex2
					- (scroll_x - this.cellw * (float) visfirstX);
			boolean old = false;
			boolean itemRowPaint = false;
			int i = 0;
			int j = 0;
			// i walks stop positions while j walks the row's times, which list only stops with a
			// departure in ascending pos. Columns left of visfirstX are stepped through without
			// drawing or advancing adjustx.
			while (adjustx < width) {
				try {
					Time time = times[j];
					// old carries over from the last valid time, so gap cells after a passed
					// departure are also shaded.
					if (time.isValidMinutes())
						old = Timetable.getMinutesDiff(now,
								time.minutes) < 0;
					// A "-" marks a skipped stop only after the trip's first departure. Stops
					// before it stay blank, and stops after the last time are never reached.
					if (time.pos > i) {
						// No departure at this stop
						if (i >= visfirstX) {
							if (itemRowPaint) {
								if (old) {
									DrawUtils.fillRect(canvas, adjustx,
											adjusty, timecellw, cellh,
											passedfill);
								}
								paint.setColor(textcolor);
								paint.setTextAlign(Paint.Align.CENTER);
								canvas.drawText("-", adjustx + itemoffx,
										adjusty + baseoffy, paint);
								paint.setTextAlign(Paint.Align.LEFT);
							}
							adjustx += timecellw;
						}
					} else {
						if (i >= visfirstX) {
							if (old) {
								DrawUtils.fillRect(canvas, adjustx,
										adjusty, timecellw, cellh,
										passedfill);
							}
							XPaint mpaint = paint;
							// Paint choice: notes == -2 uses bold. With the bold-timing flag,
							// exact times are bold and approximate ones regular. Without it,
							// approximate times are italic and exact ones regular.
							if (time.notes == -2)
								mpaint = boldPaint;
							else if (time.isValidMinutes()) {
								if (bold)
									mpaint = time.approximate ? paint
											: boldPaint;
								else
									mpaint = time.approximate ? italicPaint
											: paint;
							}
							mpaint.setColor(textcolor);

							boolean underline = (time.notes & lowFloorNoteMask) != 0
									|| (time.stopNotes & lowFloorStopNoteMask[i]) != 0;
							mpaint.setUnderlineText(underline);

							String text = time.toString();
							float timew = mpaint.measureText(text);
							canvas.drawText(text, adjustx + itemoffx,
									adjusty + baseoffy
											+ (baseoffy / 2), mpaint);
							float adjustxtxt = adjustx + itemoffx + timew / 2;

							mpaint.setUnderlineText(false);

							// The second call receives buff1. Its result, when non-null, is drawn
							// after the time in the note color.
							StringBuffer buff1 = Timetable
									.getNoteIDsStringBuffer(notes,
											time.notes, true, null);

							StringBuffer buff2 = Timetable
									.getNoteIDsStringBuffer(
											stops[time.pos].notes,
											time.stopNotes, true, buff1);

							if (buff2 != null) {
								String noteschar = buff2.toString();
								paint.setColor(notedesc);
								canvas.drawText(noteschar, adjustxtxt,
										adjusty + baseoffy, paint);
							}
							adjustx += timecellw;
						}
						j++;
						itemRowPaint = true;
					}
					i++;
				} catch (ArrayIndexOutOfBoundsException e) {
					break;
				}
			}
			try {
				canvas.restore();
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
			try {
				DrawUtils.clipRect(canvas, 0, tabley, width, height);
				// Redraws the left column for this row in the header color and centers the row's
				// note ids in it.
				DrawUtils.fillRect(canvas, 0, adjusty, basex2, cellh,
						colors[Timetable.COLOR_HEADER1]);
				String nstring = Timetable.getNoteIDsText(notes, row.notes);
				if (nstring != null) {
					paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);
					canvas.drawText(nstring, paint.measureText(nstring) / 2,
							adjusty + baseoffy + baseoffy / 2, paint);
				}
				canvas.restore();
			} catch (ArrayIndexOutOfBoundsException e) {
			}

			currpos++;
			adjusty += cellh;
		}
		// Covers the top-left corner where the header row and note column meet.
		DrawUtils.fillRect(canvas, 0, 0, basex2, cellh, colors[Timetable.COLOR_HEADER1]);

		// Orientation 0 draws the vertical bar at the right edge, and 1 draws the horizontal bar
		// at the bottom.
		drawScrollBar(canvas, 0, tabley + 1, width,
				height - (tabley + 1), 0);
		drawScrollBar(canvas, tablex, 0, width - tablex, height, 1);

		return;
	}

	/**
	 * Draws one trip per column and one stop per row. Optional header rows for weekdays, line
	 * numbers and row notes are stacked at the top, with a stop-name column on the left.
	 */
	private void drawVertical(Canvas canvas) {
		int tmph = paint.getTextHeight();
		int ttoffy = tmph / 2;
		int baseoffy0 = paint.getTextTop();

		int width = getWidth();
		int height = getHeight();

		int scroll_x = mScroller.getCurrX();
		int scroll_y = mScroller.getCurrY();

		Note[] notes = direction.notes;
		Stop[] stops = direction.stops;
		int now = tt.getNowMinutes();

		int textcolor = colors[Timetable.COLOR_TEXT];
		int passedfill = colors[Timetable.COLOR_PASSED];
		int notedesc = colors[Timetable.COLOR_TIMENOTE];

		boolean bold = (tt.flags & Timetable.FLAG_BOLD_TIMING_POINTS) != 0;

		int baseoffy2 = tmph + tmph;
		float basex = this.cellw - 1;
		float basex2 = basex / 2;

		float stopcellw = paint.measureText("00:00A0000");
		int timecellw = (int) stopcellw;
		int visfirstX = Math.max(0, scroll_x / (int) this.cellw);
		int visIdx = Math.max(0, scroll_y / (int) this.cellh);

		float adjusty;
		float adjustxtmp;
		int currpos;

		// Rows without their own daymask show the day type's mask instead.
		if (hasdays) {
			paint.setColor(colors[Timetable.COLOR_HEADER1]);
			adjusty = tmph;
			canvas.drawRect(0, 0, width, adjusty, paint);
			paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);
			canvas.drawText(getResources().getString(R.string.tr_16_160), 0, baseoffy0, paint);

			DrawUtils.clipRect(canvas, timecellw, 0, width, height);
			adjustxtmp = timecellw - (scroll_x - visfirstX * this.cellw);

			paint.setTextAlign(Paint.Align.CENTER);
			currpos = visfirstX;
			try {
				while (adjustxtmp < width) {

					byte m = rows[currpos].daymask;
					if (m == 0)
						m = this.day.daymask;
					canvas.drawText(WeekdayCharacters.getInstance().getWeekdayNames(m), adjustxtmp
							+ basex2, baseoffy0, paint);

					adjustxtmp += basex;
					currpos++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			paint.setTextAlign(Paint.Align.LEFT);

			canvas.restore();
		} else {
			adjusty = 0;
		}
		String[] linenos = tt.linenos;
		if (linenos != null) {
			paint.setColor(colors[Timetable.COLOR_HEADER1]);
			canvas.drawRect(0, adjusty, width, adjusty + tmph, paint);
			paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);

			canvas.drawText(getResources().getString(R.string.tr_16_146), 0, adjusty + baseoffy0, paint);

			DrawUtils.clipRect(canvas, timecellw, 0, width, height);
			adjustxtmp = timecellw - (scroll_x - visfirstX * this.cellw);

			paint.setTextAlign(Paint.Align.CENTER);
			currpos = visfirstX;
			try {
				while (adjustxtmp < width) {
					String str;

					// A lineno of -1 shows the timetable name in place of a line number.
					byte m = rows[currpos].lineno;
					if (m == -1)
						str = tt.name;
					else
						str = linenos[m];

					canvas.drawText(str, adjustxtmp + basex2, adjusty + baseoffy0,
							paint);

					adjustxtmp += basex;
					currpos++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			paint.setTextAlign(Paint.Align.LEFT);

			canvas.restore();

			adjusty += tmph;
		}
		if (notes != null) {
			paint.setColor(colors[Timetable.COLOR_HEADER1]);

			canvas.drawRect(0, adjusty, width, adjusty + tmph, paint);
			paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);

			canvas.drawText(getResources().getString(R.string.tr_16_159), 0, adjusty + baseoffy0, paint);

			DrawUtils.clipRect(canvas, timecellw, 0, width, height);
			adjustxtmp = timecellw - (scroll_x - visfirstX * this.cellw);

			paint.setTextAlign(Paint.Align.CENTER);
			currpos = visfirstX;
			try {
				while (adjustxtmp < width) {
					String n_string = Timetable.getNoteIDsText(notes,
							rows[currpos].notes);

					if (n_string != null)
						canvas.drawText(n_string, adjustxtmp + basex2,
								adjusty + baseoffy0, paint);

					adjustxtmp += basex;
					currpos++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			paint.setTextAlign(Paint.Align.LEFT);

			canvas.restore();

			adjusty += tmph;
		}

		// Top of the table, below the header rows
		float headerh = adjusty;

		paint.setColor(colors[Timetable.COLOR_HEADER1]);
		canvas.drawRect(0, headerh, stopcellw, headerh + height, paint);

		paint.setAntiAlias(true);
		adjusty = headerh - (scroll_y - this.cellh * visIdx);

		int dark = ViewHelper.darken(colors[Timetable.COLOR_HEADER1]);

		DrawUtils.clipRect(canvas, 0, headerh, stopcellw, height);

		paint.setColor(colors[Timetable.COLOR_HEADERTEXT]);

		float ts = paint.getTextSize();
		paint.setTextSize(ts * TXTSIZE_RED);

		currpos = visIdx;
		while (adjusty < height) {
			try {
				if (currpos == selectedStopIndex) {
					if (selectedRect == null)
						selectedRect = new RectF();
					selectedRect.set(0, adjusty, stopcellw - 5, adjusty + baseoffy2);
					int ptc = paint.getColor();
					paint.setColor(dark);
					canvas.drawRect(selectedRect, paint);
					paint.setColor(ptc);
				}

				Stop stop = stops[currpos];
				String stopName = stop.toString();

				// A name that fits is drawn on one line, offset half a line down. Longer names go
				// through WordWrap.
				if (paint.measureText(stopName) < stopcellw) {
					canvas.drawText(stopName, 0, adjusty + ttoffy
							+ baseoffy0, paint);
				} else {
					WordWrap.drawWrapString(canvas, paint, stopName, 0,
							adjusty, stopcellw - 5, 0, 2);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
			adjusty += baseoffy2;
			currpos++;
		}

		canvas.restore();
		paint.setTextSize(ts);

		// Sets the grid origin and visible size that onPointerClicked and drawScrollBar read.
		tablex = timecellw;
		tabley = headerh;
		screenw = width - timecellw;
		screenh = (int) (height - headerh);

		currpos = visfirstX;
		adjustxtmp = tablex - (scroll_x - visfirstX * this.cellw);

		// This clip is undone by the canvas.restore after the scrollbars, so the bars are clipped
		// to the grid area.
		DrawUtils.clipRect(canvas, tablex, headerh, width, height);
		try {
			while (adjustxtmp < width) {
				Time[] times = rows[currpos].times;
				adjusty = headerh + ttoffy - (scroll_y - this.cellh * visIdx);

				boolean old = false, itemRowPaint = false;
				int i = 0, j = 0;
				try {
					// Same walk as the horizontal layout, turned on its side: i runs down stop
					// positions and j through the trip's times, and "|" marks a skipped stop after
					// the first departure.
					while (adjusty < height) {
						Time time = times[j];
						if (time.isValidMinutes())
							old = Timetable.getMinutesDiff(now, time.minutes) < 0;
						if (time.pos > i) {
							// No departure at this stop
							if (i >= visIdx) {
								if (itemRowPaint) {
									if (old)
										DrawUtils.fillRect(canvas, adjustxtmp, adjusty
												- ttoffy, basex, baseoffy2,
												passedfill);

									paint.setColor(textcolor);
									paint.setTextAlign(Paint.Align.CENTER);
									canvas.drawText("|", adjustxtmp + basex2, adjusty
											+ baseoffy0, paint);
									paint.setTextAlign(Paint.Align.LEFT);
								}
								adjusty += baseoffy2;
							}
						} else {
							if (i >= visIdx) {
								if (old)
									DrawUtils.fillRect(canvas, adjustxtmp, adjusty
											- ttoffy, basex, baseoffy2,
											passedfill);

								XPaint mpaint = paint;
								if (time.notes == -2)
									mpaint = boldPaint;
								else if (time.isValidMinutes()) {
									if (bold)
										mpaint = time.approximate ? paint
												: boldPaint;
									else
										mpaint = time.approximate ? italicPaint
												: paint;
								}
								String str = time.toString();
								float timew = mpaint.measureText(str);
								float centerx = adjustxtmp + basex2;
								float timex = centerx - timew / 2;

								StringBuffer buff1 = Timetable
										.getNoteIDsStringBuffer(notes, time.notes,
												true, null);
								StringBuffer buff2 = Timetable
										.getNoteIDsStringBuffer(
												stops[time.pos].notes,
												time.stopNotes, true, buff1);

								if (buff2 != null) {
									String noteschar = buff2.toString();

									// Center the time together with its note ids
									timex = centerx - (paint.measureText(noteschar) + timew) / 2;

									float notey = baseoffy2 > tmph ? adjusty - ttoffy : adjusty;

									paint.setColor(notedesc);
									canvas.drawText(noteschar, timex + timew,
											notey + baseoffy0, paint);
								}

								mpaint.setColor(textcolor);

								boolean underline = (time.notes & lowFloorNoteMask) != 0
										|| (time.stopNotes & lowFloorStopNoteMask[i]) != 0;
								mpaint.setUnderlineText(underline);

								// A time wider than its column is wrapped and centered, in place
								// of a single line.
								if (baseoffy2 > tmph && timew >= basex) {
									mpaint.setTextAlign(Paint.Align.CENTER);
									WordWrap.drawWrapString(canvas, mpaint, str,
											centerx, adjusty - ttoffy, basex - 5, 0, 2);
									mpaint.setTextAlign(Paint.Align.LEFT);
								} else {
									canvas.drawText(str, timex, adjusty
											+ baseoffy0, mpaint);
								}
								mpaint.setUnderlineText(false);

								adjusty += baseoffy2;
							}
							j++;
							itemRowPaint = true;
						}
						i++;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
				adjustxtmp += basex;
				currpos++;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		drawScrollBar(canvas, 0, tabley + 1, width,
				height - (tabley + 1), 0);
		drawScrollBar(canvas, tablex, 0, width - tablex, height, 1);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gestures are handled first. The parent's handler runs only when the detector does not
		// consume the event.
		boolean gesture_processed = mGestureDetector.onTouchEvent(ev);
		return gesture_processed || super.onTouchEvent(ev);
	}

	private boolean canScrollX(float distX) {
		float x = (mScroller.getCurrX() + distX);
		return x > 0 && x < maxW;
	}

	private boolean canScrollY(float distY) {
		float y = (mScroller.getCurrY() + distY);
		return y > 0 && y < maxH;
	}

	/**
	 * Applies the axis lock, then flings within 0 and the max offsets. postInvalidateOnAnimation
	 * starts the frames in which computeScroll advances it.
	 */
	private void fling(int velX, int velY) {

		if (current == SCROLL_DIR.HORIZONTAL) {
			velY = 0;
		} else if (current == SCROLL_DIR.VERTICAL) {
			velX = 0;
		}
		mScroller.forceFinished(true);
		mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), velX, velY,
				0, (int) maxW, 0, (int) maxH);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// While the scroller is moving, each frame restores full scrollbar opacity and asks for
		// another frame. A zero-duration drag step reports true on the one call that completes it.
		if (mScroller.computeScrollOffset()) {
			resetScrollVariables();
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	protected void resetScrollVariables() {
		scrollAlpha = SCROLL_ALPHA;
		delay_timer = 0;
		showScrollBar = true;

	}

	public void drawScrollBar(Canvas canvas, float startX, float startY,
			float w, float h, int orientation) {
		drawScrollBar(canvas, (int) startX, (int) startY, (int) w, (int) h, orientation);
	}

	/**
	 * Written by the UI thread in resetScrollVariables and by the timer thread when the fade ends.
	 */
	boolean showScrollBar = true;

	/**
	 * The scroll range is the table size in pixels plus the visible span modulo one cell. With
	 * tableh 20, cellh 60 and screenh 500, that is 1200 plus 20, or 1220.
	 */
	public void drawScrollBar(Canvas canvas, int startX, int startY, int w,
			int h, int orientation) {
		if (showScrollBar) {
			// Screen which can be visible, from X to maxX
			int dist = 0;
			float totalDist = 0;
			float currX = 0;

			if (orientation == 0) {
				dist = screenh;
				currX = mScroller.getCurrY();
				totalDist = (int) getTableScreenHeight();
				totalDist += dist % getCellHeight();
			} else {
				dist = screenw;
				currX = mScroller.getCurrX();
				totalDist = (int) getTableScreenWidth();
				totalDist += dist % getCellWidth();
			}

			// The fade alpha goes in the top byte of the color. Once it reaches zero or below,
			// showScrollBar is false and nothing is drawn.
			drawScrollBar0(canvas, startX, startY, w, h, orientation,
					(int) totalDist, dist, (int) currX,
					SCROLL_COLOR | (scrollAlpha << 24));
		}
	}

	protected float getTableScreenHeight() {
		return getTableHeight() * getCellHeight();

	}

	protected float getTableScreenWidth() {
		return getTableWidth() * getCellWidth();
	}

	protected int getTableHeight() {
		return (int) (tableh);
	}

	public float getCellWidth() {
		return cellw;
	}

	protected int getTableWidth() {
		return (int) (tablew);
	}

	public float getCellHeight() {
		return cellh;
	}

	public void drawScrollBar(Canvas canvas, int startX, int startY, int w,
			int h, int orientation, int totalWidth, int width, int currX,
			int color) {
		if (showScrollBar)
			drawScrollBar0(canvas, startX, startY, w, h, orientation,
					totalWidth, width, currX, color | (scrollAlpha << 24));
	}

	protected void drawScrollBar0(Canvas canvas, int startX, int startY, int w,
			int h, int orientation, int totalWidth, int width, int currX,
			int color) {
		// A zero size would divide by zero below. A view that shows the whole range gets no bar.
		if (totalWidth == 0 || width == 0) {
			return;
		}

		if (width >= totalWidth)
			return;

		// Length of scrollbar
		int l = (orientation == 0 ? h : w) - 1;

		// Length of deleted scroll
		int ll = l * width / totalWidth;

		// Top or bottom adjustment
		int topBottomAdjust = 0;

		// Decrement length, if user scrolls out of the screen
		if (currX < 0) {
			// Beyond either end, the thumb shrinks by the overshoot in proportion, but never below
			// 6 px.
			topBottomAdjust = -currX * ll / width;
			ll -= topBottomAdjust;
		} else {
			if (currX > totalWidth - width) {
				topBottomAdjust = (currX - totalWidth + width) * ll
						/ width;

				ll -= topBottomAdjust;
			}
		}

		if (ll < 6)
			ll = 6;

		// Calculate scrollbar visual position
		int l2 = l - ll;
		// Maps the offset onto the free track. With ll 204, l2 is 296, and currX 360 of 720 gives
		// 360*296/720 + 1 = 149, then clamped to 1..l2.
		int off = currX * l2 / (totalWidth - width) + 1;

		if (off < 1)
			off = 1;
		else if (off >= l2)
			off = l2;

		// The thumb is 4 px thick, set 5 px in from the right or bottom edge of the given area.
		if (orientation == 0)
			drawVerticalScroll(canvas, startX + w - 5, startY + off, 4, ll,
					color);
		else
			drawHorizontalScroll(canvas, startX + off, startY + h - 5, ll, 4,
					color);
	}

	protected void drawVerticalScroll(Canvas canvas, int x, int y, int w,
			int ll, int color) {
		// Draw scrollbar with shadows
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		// The first and last one-pixel strips are one pixel shorter at each side, which trims the
		// thumb's corners.
		canvas.drawRect(x + 1, y, x + w - 1, y + 1, paint);
		canvas.drawRect(x, y + 1, x + w, y + ll - 1, paint);
		canvas.drawRect(x + 1, y + ll - 1, x + w - 1, y + ll, paint);
	}

	protected void drawHorizontalScroll(Canvas canvas, int x, int y, int ll,
			int w, int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// Draw horizontal scroll
		canvas.drawRect(x, y + 1, x + 1, y + w - 1, paint);
		canvas.drawRect(x + 1, y, x + ll - 1, y + w, paint);
		canvas.drawRect(x + ll - 1, y + 1, x + ll, y + w - 1, paint);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false keeps the event flowing to onTouchEvent, so taps here and drags in the
		// gesture detector both see it.
		int x = (int) event.getX();
		int y = (int) event.getY();
		int actionMask = event.getAction();
		switch (actionMask) {
		case MotionEvent.ACTION_DOWN:
			onPointerClicked(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (lastX - x);
			int dy = (lastY - y);
			// Movement beyond 5 dp on either axis cancels the pending tap. At density 2 that is 10
			// px.
			double threshhold = (5 * phoneDensity);
			int mdx = (int) threshhold;
			if (dx < -mdx || dx > mdx || dy < -mdx || dy > mdx) {
				selectedStopIndex = -1;
				notedescription = null;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A selected stop takes priority over note text. Both are cleared after release.
			if (onClick != null) {
				if (selectedStopIndex != -1) {
					onClick.onClickStop(selectedStopIndex);
				} else if (notedescription != null) {
					onClick.onClickNote(notedescription);
				}
			}
			selectedStopIndex = -1;
			notedescription = null;
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Down position of the current touch, used for the movement threshold.
	 */
	private int lastX;
	private int lastY;

	/**
	 * Turns screen coordinates into absolute cell indexes with the current scroll and grid origin.
	 * stopIndex comes from y and rowIndex from x. In orient mode they therefore hold a trip row
	 * and a stop column.
	 */
	private void onPointerClicked(int x, int y) {

		// Absolute positions
		int stopIndex = (int) ((mScroller.getCurrY() - tabley + y) / cellh);
		int rowIndex = (int) ((mScroller.getCurrX() - tablex + x) / cellw);

		Row row;
		String nRow = null, nCell = null, nStop = null;

		try {
			Note[] notes = direction.notes;
			// Fetching notes information
			if (orient) {
				// In orient mode: a tap in the left column gives row notes, a tap in the header
				// selects a stop column, and any other tap gives the cell's time notes and stop
				// notes.
				row = rows[stopIndex];
				if (x < tablex) {
					nRow = Timetable.getNotesDesc(notes, row.notes);
				} else {
					if (x >= tablex) {
						if (y < tabley) {
							if (rowIndex >= 0
									&& rowIndex < direction.stops.length)
								selectedStopIndex = rowIndex;
							return;
						}
					}
					Time time = getTime(row, rowIndex);
					nCell = Timetable.getNotesDesc(notes, time.notes);
					nStop = Timetable.getNotesDesc(
							direction.stops[rowIndex].notes, time.stopNotes);
				}

			} else {
				// In vertical mode: a tap in the stop column below the headers selects that stop,
				// a tap in the headers gives row notes, and a tap in the grid gives cell and stop
				// notes.
				if (x < tablex && y >= tabley) {
					if (stopIndex >= 0
							&& stopIndex < direction.stops.length) {
						selectedStopIndex = stopIndex;
					}
					return;
				}
				if (x >= tablex) {
					row = rows[rowIndex];
					if (y < tabley) {
						nRow = Timetable.getNotesDesc(notes, row.notes);
					} else {
						Time time = getTime(row, stopIndex);
						nCell = Timetable.getNotesDesc(notes, time.notes);
						nStop = Timetable.getNotesDesc(
								direction.stops[stopIndex].notes, time.stopNotes);
					}
				}
			}

			// Joins the non-null parts with "\n-\n". Row text "A" and stop text "B" give
			// "A\n-\nB". Empty results leave notedescription unchanged.
			StringBuffer buff = new StringBuffer();
			if (nRow != null) {
				buff.append(nRow);
			}
			if (nCell != null) {
				if(buff.length() > 0){
					buff.append("\n-\n");
				}
				buff.append(nCell);
			}
			if (nStop != null) {
				if(buff.length() > 0){
					buff.append("\n-\n");
				}
				buff.append(nStop);
			}
			if (buff.length() > 0) {
				this.notedescription = buff.toString();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Searches from the end for the time at the given stop position and returns null when the trip
	 * has none there.
	 */
	private Time getTime(Row row, int stopIndexAbsolute) {
		Time[] times = row.times;
		for (int i = times.length - 1; 0 <= i; i--) {
			Time time = times[i];
			if (time.pos == stopIndexAbsolute) {
				return time;
			}
		}
		return null;
	}

	/**
	 * Indexed by the Timetable.COLOR_ constants. It comes from tt.colors or from the matching day
	 * colors.
	 */
	private int[] colors;
	/**
	 * -1 when no stop is selected. It is set by onPointerClicked and cleared on movement and on
	 * release.
	 */
	private int selectedStopIndex = -1;
	private String notedescription = null;
	private RectF selectedRect;

	public void cleanup() {
		stopTimer();
		onClick = null;
	}

	/**
	 * The view has no lifecycle of its own, so the host calls these to stop and restart the
	 * repaint timer.
	 */
	public void onPause() {
		stopTimer();
	}

	public void onResume() {
		startTimer();		
	}

	/**
	 * Rounds to the nearest trip index at the leading edge. With cellw 100, scroll_x 149 gives 1
	 * and 150 gives 2.
	 */
	public int getFirstVisibleIndex() {
		int scroll_x = mScroller.getCurrX();
		int scroll_y = mScroller.getCurrY();

		if (orient)
			return (int) ((scroll_y + (int) cellh / 2) / cellh);
		else
			return (int) ((scroll_x + (int) cellw / 2) / cellw);
	}
	/**
	 * Stop counterpart of getFirstVisibleIndex. The byte cast holds stop indexes up to 127.
	 */
	public byte getFirstVisibleStop() {
		int scroll_x = mScroller.getCurrX();
		int scroll_y = mScroller.getCurrY();

		if (orient)
			return (byte) ((scroll_x + (int) cellw / 2) / cellw);
		else
			return (byte) ((scroll_y + (int) cellh / 2) / cellh);
	}

}
