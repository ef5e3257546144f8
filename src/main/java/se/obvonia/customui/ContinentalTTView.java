/*
 * Draws one trip of a timetable as a vertical list of stops. Each stop takes two text lines
 * holding the time, note markers, a dot-and-line route diagram and the stop name, below a header
 * with the line number, an arrow with the direction head and, when present, the valid weekdays.
 * setData stores the timetable, direction, day type, trip and preferred stop and clears
 * isInitiated, so the next onDraw only runs InitAllFirstDraw to derive masks, note texts, sizes,
 * colors and the start scroll; later frames run drawTT. A Timer started by setData and onResume
 * posts a redraw every REPAINT_DELAY ms and fades the scroll bar, while computeScroll restores the
 * bar during scroller animation. Vertical drags and flings move a Scroller bounded by maxH, and
 * onTouch reports a tap as a stop click and a wide horizontal swipe as a flip to the neighbouring
 * trip through CTTClick.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

public class ContinentalTTView extends View implements View.OnTouchListener {
	/**
	 * Combined in drawScrollBar as scrollAlpha << 24 | SCROLL_COLOR, so the bar is this grey with
	 * an alpha that starts at SCROLL_ALPHA and fades toward zero.
	 */
	public static final int SCROLL_COLOR 		= 0x404040;
	public static final int SCROLL_ALPHA 		= 160;
	public static final float HOUR_TEXTSIZE_MULTI	= 1.7f;
	public static final float HEIGHT_MULTI		= 2;

	/**
	 * Screen density, refreshed in setData; it scales the arrow, the header text sizes and the
	 * swipe distance.
	 */
	private float DENSITY = 1;

	/**
	 * Index into rows of the trip being shown; onFlip is offered rowIndex - 1 or rowIndex + 1.
	 */
	private int rowIndex = 0;


	enum SCROLL_DIR {
		VERTICAL, HORIZONTAL, DIAGONAL;
	}
	
	private final SCROLL_DIR current = SCROLL_DIR.VERTICAL;

	protected DayType day;
	private String directionHead;
	private int direction;
	private Timetable tt;
	private int[] colors;
	private XPaint textPaint, boldPaint, italicPaint;

	/**
	 * Milliseconds counted by the repaint timer since the scroll bar was last reset; fading starts
	 * once it reaches MIN_DELAY.
	 */
	int delay_timer;
	/**
	 * False after setData until InitAllFirstDraw has run; onDraw uses it to choose between
	 * initialising and drawing.
	 */
	boolean isInitiated;

	int MIN_DELAY = 100;//delay before scroll-bar starts to disappear

	/**
	 * Integer.MIN_VALUE means no override; InitAllFirstDraw applies any other value once and then
	 * resets it.
	 */
	private int mOverrideScroll = Integer.MIN_VALUE;

	protected Row[] rows;
	/**
	 * Bit masks of request-stop notes, for the direction and per stop index; such stops get a
	 * hollow dot and the note is left out of the note text.
	 */
	protected int requestStopNoteMask;
	protected int[] requestStopStopNoteMask;

	/**
	 * Low-floor masks in the same layout; a match underlines the time.
	 */
	protected int lowFloorNoteMask;
	protected int[] lowFloorStopNoteMask;

	float paddingR = 0;
	int paddingL = 0;//default_padding;

	/**
	 * tablew counts trips and tableh text lines (two per stop); cellw is the usable width, cellh
	 * one text line, and maxW and maxH bound the scroller.
	 */
	private float	tablew, tableh, cellw, cellh, maxW, maxH;
	/**
	 * Widest note text in pixels, including a wheelchair icon; the dot and stop-name columns are
	 * shifted right by it.
	 */
	private int largestNote;
	private Bitmap wheelChair;
	/**
	 * Note text and wheelchair flag per entry of the shown trip's times array, not per stop.
	 */
	private String[] myNotes;
	private boolean[] myNotesWheelchair;
	private XPaint scaledBoldPaint;
	/**
	 * LINE_SIZE_MULTI sizes the line number in the header, TXT_SIZE_MULTI the direction text
	 * beside the arrow.
	 */
	private final float LINE_SIZE_MULTI = 2.7f;
	private final float TXT_SIZE_MULTI = 1.1f;
	private XPaint scaledSmallBoldPaint;
	private XPaint scaledTextPaint;

	public ContinentalTTView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inits(context);
	};

	public void setTTOnClick(CTTClick onClick) {
		this.onClick = onClick;
	}

	public ContinentalTTView(Context context) {
		this(context, null, 0);
		inits(context);
	};

	public ContinentalTTView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		inits(context);
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a square of DrawUtils.getImageSize(100) plus padding, resolved against the
		// parent's specs and never below the suggested minimum size.
		int imageSize = DrawUtils.getImageSize(100);

		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(getPaddingLeft() + imageSize + getPaddingRight(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(), resolveSize(imageSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec)));
	}

	private Timer timer;
	private TimerTask timertask;
	private CTTClick onClick;
	private int selectedRowIndex;
	private float startX;
	/**
	 * About 30 repaints per second; also the step added to delay_timer on each tick.
	 */
	private static final int REPAINT_DELAY = 33;

	/**
	 * Nulls both fields after cancelling, so startTimer always builds a fresh Timer and calling
	 * this twice does nothing more.
	 */
	private void stopTimer()
	{
		if(timertask != null)
		{
			timertask.cancel();
			timertask = null;
		}

		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public int getRowIndex(){
		return this.rowIndex;
	}
	
	/**
	 * Zero row height returns 0 instead of dividing by zero. The byte cast wraps results above
	 * 127.
	 */
	public byte getSelectedStoparea(){
		byte ret = 0;
		// Two text lines per stop, so the scroll offset divided by that is the stop at the top:
		// with cellh 20 and a scroll of 130 the result is 3.
		int rowheight = (int) (getCellHeight() * 2);
		int y = mScroller.getCurrY();
		if (rowheight != 0){
			ret = (byte) (y / rowheight);
		}
		return ret;
	}
	
	/**
	 * The task runs on the Timer's own thread, which is why it repaints with postInvalidate rather
	 * than invalidate.
	 */
	private void startTimer()
	{
		stopTimer();

		if(timer == null)
			timer = new Timer();

		timertask = new TimerTask(){

			@Override
			public void run() {
				showHideScrollBarDelayed();
				postInvalidate();
			}};

			timer.schedule(timertask, REPAINT_DELAY, REPAINT_DELAY);
	}

	/**
	 * With REPAINT_DELAY 33 and MIN_DELAY 100, fading starts at 132 ms; from 160 the alpha drops
	 * 14 per tick and reaches -8 on the twelfth fading tick, which hides the bar.
	 */
	protected void showHideScrollBarDelayed() {
		delay_timer += REPAINT_DELAY;

		if(delay_timer < MIN_DELAY)
			return;

		scrollAlpha -= 14;

		if(scrollAlpha <= 0)
			showScrollBar = false;
	}
	
	/**
	 * Nothing is drawn before this call, since onDraw returns while tt is null; a direction or
	 * daysIndex outside the timetable's arrays throws ArrayIndexOutOfBoundsException.
	 */
	public void setData(Timetable _tt, int direction, int daysIndex, int rowOfToday, int startStop) {
		//store the supplied data
		this.prefscroll = startStop;
		// Clears any tapped stop; startStop becomes prefscroll, the highlighted stop and initial
		// scroll target.
		selectedRowIndex = -1;
		
		rowIndex = rowOfToday;
		DENSITY = CompatHelper.getDisplayMetrics().density;

		// Makes the next onDraw recompute the layout, and a null path makes drawTT rebuild the
		// arrow.
		isInitiated = false;
		path = null;
		this.direction = direction;
		this.tt = _tt;
		this.day = tt.directions[direction].daytypes[daysIndex];
		directionHead = this.tt.directions[direction].head;
		rows = day.rows;

		startTimer();//restart the repaint timer
	}

	/**
	 * The scaled paints are their own instances because drawTT changes their size and color on
	 * every frame.
	 */
	public void inits(Context context) {
		textPaint = new XPaint(XPaint.p);
		boldPaint = new XPaint(XPaint.pb);
		italicPaint = new XPaint(XPaint.pi);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);

		mScroller = new Scroller(context);
		scaledBoldPaint = new XPaint(boldPaint);
		scaledSmallBoldPaint = new XPaint(boldPaint);
		scaledTextPaint = new XPaint(textPaint);

		paddingR = getResources().getDimension(R.dimen.default_padding);
		paddingL = (int)getResources().getDimension(R.dimen.default_padding);

		// Android calls onTouch before onTouchEvent for each event and skips onTouchEvent when
		// onTouch returns true.
		setOnTouchListener(this);//handle touches on the timetable
	}

	private void InitAllFirstDraw() {
		int width = (int) (getWidth() - paddingR);
		int height = getHeight();

		Direction dir = tt.directions[direction];
		
		//check if there exists a note of this type
		Stop[] stops = dir.stops;
		// Per-stop masks are indexed by stop index, the same index Time.pos holds, which the loops
		// below rely on.
		lowFloorNoteMask = Timetable.getNoteMaskForNoteType(dir.notes, (byte) 32);//low floor
		lowFloorStopNoteMask = new int[stops.length];
		requestStopNoteMask = Timetable.getNoteMaskForNoteType(dir.notes, (byte) 33);//request stop
		requestStopStopNoteMask = new int[stops.length];
		int maxRows = 0;
		boolean hasDays = false;
		int maxNotes = 0;

		// Walks stops until the index runs past the end and the caught exception ends the loop, so
		// maxRows becomes two per stop, or 0 with no stops.
		try {
			int i = 0;
			do {
				Stop p = stops[i];
				lowFloorStopNoteMask[i] = Timetable.getNoteMaskForNoteType(p.notes, (byte) 32);
				requestStopStopNoteMask[i] = Timetable.getNoteMaskForNoteType(p.notes, (byte) 33);
				maxRows += 2;
			} while(++i >= 0);
		} catch(ArrayIndexOutOfBoundsException aioobe) {}

		int minutesNow = tt.getComparableNowMinutes();

		rows = day.rows;

		// Same loop over rows: hasDays is set if any trip has its own day mask, and maxNotes
		// tracks the most note bits on a trip or on one time once low-floor and request-stop bits
		// are removed.
		try {
			int z = 0;
			do {
				Row r = rows[z];

				if (r.daymask != 0){
					hasDays = true;
				}

				int ln = XUtils.countOneBits(r.notes);

				if(ln > maxNotes)
					maxNotes = ln;

				Time[] times = r.times;

				for (int i = 0; i < times.length; i++) {
					Time tim = times[i];
					int nn = tim.notes & ~lowFloorNoteMask & ~requestStopNoteMask;
					nn = XUtils.countOneBits(nn);
					int sn = tim.stopNotes & ~lowFloorStopNoteMask[tim.pos] & ~requestStopStopNoteMask[tim.pos];
					sn = XUtils.countOneBits(sn);
					int tot = nn + sn;

					if(tot > maxNotes) 
						maxNotes = tot;
				}
			} while(++z >= 0);
		} catch(ArrayIndexOutOfBoundsException aioobe) {}

		hasdays = hasDays;

		//note texts of the shown row and the widest of them
		Row row = rows[rowIndex];
		Time[] rowTimes = row.times;
		Note[] notes = tt.directions[direction].notes;
		myNotes = new String[stops.length];
		myNotesWheelchair = new boolean[stops.length];
		int wheelChairWidth = 0;
		// Results are stored at index, the position in the trip's times array, which is how drawTT
		// reads them back.
		for (int stop = stops.length - 1; stop >= 0; stop--) {
			int index = row.findTimeIndex(stop);
			Time t = index != -1 ? rowTimes[index] : null;

			if (t != null) {
				// Trip and time note IDs are built first and passed in, so the stop's own note IDs
				// join them in one string.
				StringBuffer rowNotes = Timetable.getNoteIDsStringBuffer(notes, (t.notes | row.notes) & ~requestStopNoteMask, true, null);
				StringBuffer allNotes = Timetable.getNoteIDsStringBuffer(stops[t.pos].notes, t.stopNotes & ~requestStopStopNoteMask[t.pos], true, rowNotes);

				if (allNotes != null) {
					myNotes[index] = allNotes.toString();
					myNotesWheelchair[index] = TTUtils.containsWheelChair(myNotes[index]);
					myNotes[index] = TTUtils.removeWheelChairFrom(myNotes[index]);

					// The icon is decoded the first time any note carries it and then kept for
					// later setData calls.
					if (wheelChair == null && myNotesWheelchair[index]) {
						wheelChair = BitmapFactory.decodeResource(getResources(), R.drawable.wheel_chair);
					}
					if (wheelChair != null)
						wheelChairWidth = wheelChair.getWidth();

					// One extra pixel plus the icon width when the note had a wheelchair; the
					// widest result becomes largestNote.
					int noteWidth = (int) boldPaint.measureText(myNotes[index]) + 1 + (myNotesWheelchair[index] ? wheelChairWidth : 0);
					if (noteWidth > largestNote)
						largestNote = noteWidth;
				}
			}
		}

		//first row that passes the preferred stop after now
		int startRow = 0;
		// Looks for the first trip whose first valid time at or after the preferred stop is later
		// than now. With no such time the inner loop ends through the exception, leaving -1, and
		// the next trip is tried; if none qualifies the outer index runs past rows and startRow
		// falls back to 0.
		try {
			while (true) {
				Time[] times = rows[startRow].times;
				short firstMinutes = -1;

				try {
					int i = 0;
					while (true) {
						Time tim = times[i];
						if (tim.pos >= prefscroll && tim.isValidMinutes()) {
							firstMinutes = tim.minutes;
							break;
						}
						i++;
					}
				} catch (ArrayIndexOutOfBoundsException aioobe) {}

				if (firstMinutes != -1 && tt.getComparableMinutes(firstMinutes) > minutesNow) {
					startRow = Math.max(startRow, 0);
					break;
				}
				startRow++;
			}
		} catch (Exception e) {
			startRow = 0;
		}

		//the table is...
		tablew = rows.length;
		tableh = maxRows;

		//... and contains this big rectangle
		float density = DENSITY;
		int textHeight = XPaint.p.getTextHeight();
		cellw = width;
		cellh = textHeight;
		screenw = width - paddingL;
		// The visible table height is the view minus one header line, and one more line each when
		// days or several line numbers are shown.
		screenh = height - ((hasDays ? textHeight:0) + textHeight + (tt.linenos != null ? textHeight:0));

		// tt.colors is kept unless daycolors exists and tt.days holds this day type's mask; no
		// match, or a shorter daycolors array, ends in the caught exception and keeps the
		// defaults.
		int[] colors = tt.colors;
		{
			int d;
			int[] [] daycolors = tt.daycolors;
			do {
				if(daycolors == null) break;
				try {
					for(d = 0; day.daymask != tt.days[d]; ) {
						d++;
					}						

					colors = daycolors[d];
				} catch(ArrayIndexOutOfBoundsException aioobe) {
				}
			} while(false);
		}
		this.colors = colors;

		/* Header */
		scaledBoldPaint.setTextSize(XPaint.textSize * LINE_SIZE_MULTI * density);
		int headh = scaledBoldPaint.getTextHeight();
		if (hasDays){
			headh += textPaint.getTextHeight();
		}

		maxW = cellw;
		// Two cells per stop, less the visible area, plus the header: with cellh 20, 10 stops,
		// screenh 300 and headh 60, maxH is 400 - 300 + 60 = 160. Negatives clamp to 0, so short
		// tables do not scroll.
		maxH = (cellh + cellh) * stops.length - screenh + headh;

		if(maxW < 0)
			maxW = 0;

		if(maxH < 0)
			maxH = 0;

		// A position from setScrollPositionY then replaces the final Y.
		setRowAndStopScroll(startRow, prefscroll);
		int yOff = mOverrideScroll;

		if(yOff != Integer.MIN_VALUE) {
			mScroller.setFinalY(yOff);
			mOverrideScroll = Integer.MIN_VALUE;
		}

		// Nothing is drawn on this frame; the repaint timer's next invalidate brings the first
		// drawTT.
		isInitiated = true;
	}

	/**
	 * The stop index y sets the position: 2*y text lines times cellh, passed with maxH to
	 * StopTTView.CAP. The zero-duration startScroll from (0, 0) lands x on paddingL and y on that
	 * value at the next computeScrollOffset; with y 3 and cellh 20 the request is 120 px.
	 */
	public void setRowAndStopScroll(int x, int y){
		//two text lines per stop
		int docY = 0;
		for (int i = 0; y != i; i++) {
			docY += 2;
		}

		try {
			int mi = StopTTView.CAP((int) (docY * getCellHeight()), (int) maxH);
			mScroller.startScroll(0, 0, paddingL, mi, 0);
		} catch (ArrayIndexOutOfBoundsException e){}
	}

	/**
	 * Read only at the end of InitAllFirstDraw, so it takes effect on the first draw after a
	 * setData.
	 */
	public void setScrollPositionY(int docY) {
		mOverrideScroll = docY;
	}

	public int getScrollPositionY() {
		return mScroller.getCurrY();
	}

	/**
	 * The first frame after setData only initialises, so new data appears one frame later.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (tt == null){
			return;
		}

		if(!isInitiated)
			InitAllFirstDraw();

		else
			drawTT(canvas);
	}

	private int prefscroll;
	private Path path;
	//Text / colors / iterations
	private void drawTT(Canvas canvas) {
		int w = (int) (getWidth() - paddingR);

		int h = getHeight();
		int now = tt.getNowMinutes();

		Direction dir = tt.directions[direction];
		int btxt = colors[Timetable.COLOR_BACKGROUND];
		int txt = colors[Timetable.COLOR_TEXT];
		int txtPast = colors[Timetable.COLOR_PASSEDTEXT];
		int selected = colors[Timetable.COLOR_TIMENOTE];

		boolean boldTimingPoints = (tt.flags & Timetable.FLAG_BOLD_TIMING_POINTS) != 0;
		float density = DENSITY;
		int h1 = textPaint.getTextHeight();
		int dy = textPaint.getTextTop();
		textPaint.setColor(btxt);
		// Fills the whole canvas with the background color.
		canvas.drawPaint(textPaint);
		int scrollx = mScroller.getCurrX();
		int scrolly = mScroller.getCurrY();
		float xoff = paddingL;

		//First y is the line number
		float textSize2 = XPaint.textSize * LINE_SIZE_MULTI * density;//header 2nd line

		scaledBoldPaint.setTextSize(textSize2);
		DrawUtils.clipRect(canvas, paddingL, 0, w, scaledBoldPaint.getTextHeight() + 1);
		scaledBoldPaint.setColor(colors[Timetable.COLOR_TEXT]);
		scaledBoldPaint.setTextAlign(Paint.Align.LEFT);
		int tmpH2Height = (scaledBoldPaint.getTextHeight());
		String lineNumber = getLineNumber();
		float lineNumberWidth = scaledBoldPaint.measureText(lineNumber);
		float y = tmpH2Height;

		// The baseline sits a quarter of the header height above its bottom edge.
		canvas.drawText(lineNumber, xoff, y - (tmpH2Height >>> 2), scaledBoldPaint);

		scaledSmallBoldPaint.setColor(colors[Timetable.COLOR_TEXT]);
		float textSize = XPaint.textSize * TXT_SIZE_MULTI * density;
		scaledSmallBoldPaint.setTextSize(textSize);

		float spaceWidth = scaledBoldPaint.measureText(" ");

		scaledTextPaint.setTextSize(textSize);
		scaledTextPaint.setColor(colors[Timetable.COLOR_TEXT]);
		float arrowWidth = 33*DENSITY;

		// The arrow path is built once per setData, at the position from its first draw, and reused
		// on later frames.
		if (path != null){
			canvas.drawPath(this.path, scaledTextPaint);
		} else {
			path = new Path();
			drawArrow(canvas, path, scaledTextPaint, (int)(lineNumberWidth + spaceWidth), (int)(13*DENSITY+scaledSmallBoldPaint.getTextTop()), (int)arrowWidth, (int) (23*DENSITY));
		}
		canvas.drawText(" " +this.directionHead, (int)(lineNumberWidth + spaceWidth)+arrowWidth, scaledSmallBoldPaint.getTextTop()+scaledTextPaint.getTextHeight(), scaledTextPaint);
		canvas.restore();

		/* Header 2 : Days. */
		if (hasdays){
			DrawUtils.clipRect(canvas, 0, scaledBoldPaint.getTextHeight() + 1, w, h1);

			float x = paddingL;

			// The trip's own day mask wins; a zero mask falls back to the day type's.
			byte daymask = rows[rowIndex].daymask;
			if (daymask == 0)
				daymask = day.daymask;

			float y2 = dy + y;
			textPaint.setColor(colors[Timetable.COLOR_TEXT]);
			String  daysOfWeek = WeekdayCharacters.getInstance().getWeekdayNames(daymask);
			String text = this.getResources().getString(R.string.tr_16_160);
			text += ": "+daysOfWeek;

			canvas.drawText(text, x, y2, textPaint);
			
			//Now pos top at header + daysheader
			y+=h1;
			canvas.restore();
		}

		//line under the header from paddingL to w
		canvas.drawRect(paddingL, y-2*density, w, y+density, scaledBoldPaint);

		Stop[] stops = dir.stops;
		float evcw = getCellWidth() - 1;
		// Time column width in bold; each time is centred in it at twmid.
		float tw = XPaint.pb.measureText("00:00 ");
		float twmid = tw/2f;
		float th =  h1;
		// Gap between the note column and the stop name: two spaces plus one text height, leaving
		// room for the dot.
		float twoPaded = boldPaint.measureText("  ") + th;

		//Calc the col of stops that need to be drawn.
		int leftCol = Math.max(0, scrollx / (int)cellw);

		int yPreColor = colors[Timetable.COLOR_HEADER2];
		int rectGray = Color.argb(65, Color.red(yPreColor), Color.green(yPreColor), Color.blue(yPreColor));

		tablex = paddingL;
		// setSelected and drawScrollBar read tabley, so it holds the table top only after a frame
		// has been drawn.
		tabley = y;

		screenw = w - paddingL;
		screenh = (int) (h - y);

		// With x scrolled to paddingL, as setRowAndStopScroll leaves it, and cellw larger than
		// paddingL, leftCol is 0 and this is 0, so rcx equals paddingL.
		float unitsUpToPaddingLeft = paddingL - (scrollx - leftCol * cellw);
		float rcx = unitsUpToPaddingLeft + paddingL;

		DrawUtils.clipRect(canvas, paddingL, y, w, h);

		Row row = rows[rowIndex];
		Time[] times = row.times;

		// Rows start under the header and move up by the scroll offset; each stop advances rcy by
		// two text lines.
		float rcy = y + DENSITY - scrolly;
		int j = 0;
		boolean isPast = false;
		boolean lastTimeWasPast = false;
		// Sentinel meaning no timed stop has been drawn yet, so no connecting line is needed.
		float prevTimeMiddleY = (float) (-Integer.MAX_VALUE + 1);
		// With h1 32, diaCenter is 24, rCircle 12, yStep 4, xStep 3 and the drawn radius 9.
		float diaCenter = h1 * 3 / 4f;
		float rCircle = diaCenter / 2f;
		float yStep = diaCenter / 6f;
		float xStep = diaCenter / 8f;		
		try {
			// Runs until stops[j] throws; the return further down ends it sooner once rows leave
			// the screen.
			do {
				Stop p = stops[j];

				DrawUtils.clipRect(canvas, rcx, 0, evcw + 1, h);

				// Both the tapped stop and the preferred stop get a band of the header color at
				// alpha 65 across their two lines.
				if(selectedRowIndex != -1 && j == selectedRowIndex) {
					textPaint.setColor(rectGray);
					canvas.drawRect(rcx, rcy, w, rcy + th + th, textPaint);
					textPaint.setColor(txt);
				}

				if(prefscroll == j) {
					textPaint.setColor(rectGray);
					canvas.drawRect(rcx, rcy, w, rcy + th + th, textPaint);
					textPaint.setColor(txt);
				}

				XPaint paint = textPaint;
				int index = row.findTimeIndex(j);
				Time t = index != -1 ? times[index] : null;
				int evNotes;

				if(t != null) {
					// notes of -2 forces bold; otherwise valid times are bold unless approximate
					// when timing points are bold, or italic when approximate.
					if(t.notes == -2)
						paint = boldPaint;
					else if(t.isValidMinutes()) {
						if(boldTimingPoints) {
							paint = !t.approximate ? boldPaint : textPaint;
						} else
							paint = t.approximate ? italicPaint : textPaint;
					}

					//a time with invalid minutes keeps the previous past state
					if(t.isValidMinutes())
						isPast = Timetable.getMinutesDiff(now, t.minutes) < 0;

					evNotes = row.notes | t.notes;
				} else {
					// A stop the trip does not serve gets only its name, in the past color, with
					// no time, dot or note.
					evNotes = 0;
					isPast = true;
				}

				paint.setColor(isPast ? txtPast : txt);
				float ry = rcy + dy + h1/2 - 1;
				String c = p.toString();

				int highest = largestNote;
				float timeX = rcx + tw;
				float dotX = timeX + diaCenter;
				// Columns: time centred in tw from rcx, note text from timeX, dot at dotX +
				// largestNote, name after twoPaded + largestNote.
				canvas.drawText(c, timeX + twoPaded + highest, ry, paint);
				if (t != null){

					// The paint is reused for later rows, so the underline is turned off right
					// after the time is drawn.
					boolean lowFloor = (evNotes & lowFloorNoteMask) != 0 || (t.stopNotes & lowFloorStopNoteMask[j]) != 0;
					paint.setUnderlineText(lowFloor);

					if(isPast) {
						paint.setColor( txtPast);
					} else {
						paint.setColor(txt);
					}

					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(t.toString(), rcx + twmid, ry, paint);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setUnderlineText(false);

					String note = myNotes[index];
					boolean wheelChair = myNotesWheelchair[index];
					if(note != null) {
						// Notes use the time-note color until their time has passed.
						textPaint.setColor(isPast ?  txtPast : selected);
						textPaint.setTextAlign(Paint.Align.LEFT);
						canvas.drawText(note, timeX, ry, textPaint);
						if(wheelChair && this.wheelChair != null) {
							int refx = (int)textPaint.measureText(note);
							// The icon follows the note text with its bottom on the baseline.
							canvas.drawBitmap(this.wheelChair, refx + timeX,  ry - this.wheelChair.getHeight(), textPaint);

						}
						textPaint.setTextAlign(Paint.Align.LEFT);
					}

					float circleRadius = rCircle * 0.75f;

					float prevLineWidth = textPaint.getStrokeWidth();
					textPaint.setStrokeWidth(3);
					// With h1 32 the dot centre is ry - 5 and the next line starts at ry + 2.5.
					float topY = ry - rCircle * 2;					
					if(prevTimeMiddleY != (float) (-Integer.MAX_VALUE + 1)) {
						//line from the previous stop's dot to this one
						textPaint.setColor(lastTimeWasPast ? txtPast: txt);
						// The bar runs from the previous dot to this one, 2*xStep wide, in the
						// previous stop's past state; stops without a time are bridged.
						canvas.drawRect(dotX - xStep + largestNote, prevTimeMiddleY, dotX + xStep + largestNote, topY + yStep + xStep + circleRadius/2f, textPaint);
					}

					textPaint.setColor(isPast ? txtPast: txt);
					// The outline is always drawn; the fill over it is skipped for request stops,
					// leaving them hollow.
					textPaint.setStyle(Paint.Style.STROKE);

					float dotY = topY + rCircle + yStep + xStep;
					canvas.drawCircle(largestNote + dotX, dotY, circleRadius, textPaint);
					textPaint.setStyle(Paint.Style.FILL);
					//filled dot unless it is a request stop
					if ((evNotes & requestStopNoteMask) == 0 && (t.stopNotes & requestStopStopNoteMask[t.pos]) == 0) {
						canvas.drawCircle(dotX + largestNote, dotY, circleRadius, textPaint);
					}

					prevTimeMiddleY = topY + diaCenter + yStep + xStep - circleRadius/2f;

					textPaint.setStrokeWidth(prevLineWidth);
					lastTimeWasPast = isPast;
				}

				rcy += h1 + h1;

				//Draw line under Stop
				textPaint.setColor(colors[Timetable.COLOR_TABLELINE]);
				// Anti-aliasing is off for the one-pixel separator and back on for the text of
				// later rows.
				textPaint.setAntiAlias(false);

				canvas.drawLine(timeX + twoPaded + highest, 
						rcy - 1, 
						w, 
						rcy - 1, textPaint);
				textPaint.setAntiAlias(true);

				// Ends this stop's clip; the table clip from before the loop is still active.
				canvas.restore();

				if (t!= null) {
					// Only a timed stop can end the loop early; the extra restore closes the table
					// clip before the scroll bar is drawn.
					if(rcy > h + th) {
						canvas.restore();
						drawScrollBar(canvas, 0, tabley + 1, w + paddingR, h - (tabley+1), 0);
						return;
					}
				}
			} while(++j >= 0);
		} catch(ArrayIndexOutOfBoundsException aioobe) {}

		// Reached after the last stop; closes the table clip the same way.
		canvas.restore();
		this.drawScrollBar(canvas, 0, tabley + 1, w + paddingR, h - (tabley+1), 0);
	}

	/**
	 * Returns the line number. If there is none, the first word of the name is used,
	 * or the whole name. With multiple line numbers "X" is returned.
	 * */
	private String getLineNumber() {
		String lineNumber = "   ";
		if (tt == null){
			return lineNumber;
		} else {
			if (tt.linenos != null){
				//Multiple linenumbers, return X
				lineNumber = "X";
			} else {
				lineNumber = tt.lineNumber;
				if (lineNumber == null){
				//No linenumber exists, just use first word in name
					try {
						// A name without a space makes indexOf return -1, so substring throws and
						// the whole name is used; four or more characters are then cut to three,
						// so "Green line" gives "Gre".
						lineNumber = tt.name.substring(0, tt.name.indexOf(" "));
					} catch (StringIndexOutOfBoundsException e){
						//Default to full name
						lineNumber = tt.name;
					}
				}
			if (lineNumber != null){
				if (lineNumber.length() >= 4)
					lineNumber = lineNumber.substring(0, 3);
				}
			}
		}
		return lineNumber == null ? "   " : lineNumber;
	}

	/**
	 * Traces a right-pointing arrow into path within a width by height box at (xoff, yoff), closes
	 * it and fills it with paint. The shaft spans 0.44 to 0.56 of the height and the tip sits at
	 * 0.8 of the width, half the height down: with width 33 and height 23 the tip is at x 26, y
	 * 11.
	 */
	public static void drawArrow(Canvas context, Path path, Paint paint, int xoff, int yoff, int width, int height) {
		int topLeftY = Math.round(height*0.44f);
		int topRightX = Math.round(height*0.24f);
		int middleY = Math.round(height/2);
		int bottomRightY = Math.round(height*0.76f);
		int bottomLeftY = Math.round(height*0.56f);
		int bottomX = Math.round(width*0.56f);
		int rightX = Math.round(width*0.32f);
		int topX = Math.round(width/2);
		int leftX = Math.round(width*0.8f);

		
		path.moveTo(xoff,yoff+topLeftY);
		path.lineTo(xoff + bottomX, yoff + topLeftY);
		path.lineTo(xoff + rightX, yoff + topRightX);
		path.lineTo(xoff + topX, yoff + topRightX);
		path.lineTo(xoff + leftX , yoff + middleY);
		path.lineTo(xoff + topX, yoff + bottomRightY);
		path.lineTo(xoff + rightX, yoff + bottomRightY);
		path.lineTo(xoff + bottomX, yoff + bottomLeftY);
		path.lineTo(xoff, yoff + bottomLeftY);
		path.close();
		context.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onDown always returns true, so the detector claims each event stream that reaches here.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private GestureDetectorCompat mGestureDetector;

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any fling in progress.
			mScroller.forceFinished(true);
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Takes in the step before, which computeScroll may not have applied yet.
			mScroller.computeScrollOffset();
			// A step that would leave the open range 0..maxH is dropped rather than clamped: from
			// y 10, a drag of -15 is ignored.
			if(canScrollY(distanceY)) {
				mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, (int)distanceY, 0);  			
			}
			// Clearing the tapped stop here means a release after a drag does not report a click.
			selectedRowIndex = -1;
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Negated because scroll Y grows as the finger moves up.
			fling((int) -velocityY);

			selectedRowIndex = -1;
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	};

	/**
	 * Visible table size in pixels, recomputed in drawTT on each frame.
	 */
	private int screenw;

	private int screenh;

	private float tablex;

	private float tabley;

	/**
	 * Set in InitAllFirstDraw; enables the weekday line in the header.
	 */
	private boolean hasdays;
	/**
	 * Faded by the repaint timer and reset by computeScroll.
	 */
	int scrollAlpha = SCROLL_ALPHA;
	boolean showScrollBar = true;

	@SuppressWarnings("unused")
	private boolean canScrollX(float diff) {
		float x = mScroller.getCurrX() + diff;
		return x > 0 && x < maxW;
	}

	private boolean canScrollY(float diff) {
		float y = mScroller.getCurrY() + diff;
		return y > 0 && y < maxH;
	}

	private void fling(int velocityY) {
		mScroller.forceFinished(true);
		// Only Y gets velocity; bounds are 0..maxW and 0..maxH.
		mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), 0, velocityY,  0, (int)maxW, 0, (int)maxH);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the scroller moves, the bar is shown at full alpha and another frame is requested.
		if(mScroller.computeScrollOffset()) {
			resetScrollVariables();
			
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	protected void resetScrollVariables() {
		scrollAlpha = SCROLL_ALPHA;
		delay_timer = 0;
		showScrollBar = true;
	}



	public void drawScrollBar(Canvas canvas, float x, float y, float w, float h, int dir) {
		drawScrollBar(canvas, (int) x, (int) y, (int) w, (int) h, dir);

	}

	//dir 0 is vertical, anything else horizontal
	public void drawScrollBar(Canvas canvas, int x, int y, int w, int h, int dir) {
		if(showScrollBar){
			// Vertical uses the visible height against the table height plus the visible height
			// modulo cellh: with cellh 20, 10 stops and screenh 300 that is 400 total and 300
			// visible.
			int contentSize = dir == 0 ? screenh : screenw;
			int scroll = dir == 0 ? mScroller.getCurrY() : mScroller.getCurrX();
			int size = dir == 0 ? (int) getTableScreenHeight() : (int) getTableScreenWidth();
			int plus = (int) (size + (contentSize % (dir == 0 ? getCellHeight() : getCellWidth())));
			drawScrollBar0(canvas, x, y, w, h, dir, plus, contentSize, scroll,  scrollAlpha << 24 | SCROLL_COLOR);
		}
	}

	protected float getTableScreenHeight() {
		return getTableHeight() * getCellHeight();
	}

	protected float getTableScreenWidth() {
		return getTableWidth() * getCellWidth();
	}

	public float getCellHeight() {
		return cellh;
	}

	protected int getTableHeight() {
		return (int)tableh;
	}

	public float getCellWidth() {
		return cellw;
	}

	protected int getTableWidth() {
		return (int)tablew;
	}

	/**
	 * ORs the current alpha into the top byte of color.
	 */
	public void drawScrollBar(Canvas c, int rx, int ry, int rw, int rh, int dir, int screenw, int screenh, int scrolly, int color) {
if(showScrollBar){
		drawScrollBar0(c, rx, ry, rw, rh, dir, screenw, screenh, scrolly, scrollAlpha << 24 | color);
}
	}

	protected void drawScrollBar0(Canvas c, int rx, int ry, int rw, int rh, int dir, int screenw, int screenh, int scrolly, int color) {
		// Here screenw is the full content length and screenh the visible part; nothing is drawn
		// when either is zero or everything fits.
		if(screenw == 0 || screenh == 0 || screenh >= screenw)
			return;

		int sw = (dir == 0 ? rh : rw) - 1;
		int maxSw = sw;
		// Thumb is the track times visible over total: a 300 px track with 300 of 400 visible
		// gives 225.
		sw = (sw * screenh) / screenw;

		int offset = 0;
		// Overscroll past either end shortens the thumb by the overshoot, scaled the same way.
		if(scrolly < 0) {
			offset = (-scrolly*sw)/screenh;
			sw -= offset;
		} else if(scrolly > screenw - screenh) {
			offset = ((scrolly - (screenw - screenh))*sw)/screenh;
			sw -= offset;
		}

		if(sw < 6) sw = 6;

		int mx1 = maxSw - sw;
		// Maps scroll over the scrollable range onto the free track: a scroll of 50 gives 1 + 75 *
		// 50 / 100 = 38, then clamped to 1..mx1.
		int pScrollxy = 1 + ((mx1 * scrolly) / (screenw - screenh));

		if(pScrollxy < 1) pScrollxy = 1;
		else if(pScrollxy >= mx1) pScrollxy =mx1;



		// The bar is 4 px thick and 5 px in from the right or bottom edge.
		if(dir == 0)
			drawVerticalScroll(c, rx + rw - 5, ry + pScrollxy, 4, sw, color);
		else
			drawHorizontalScroll(c, rx + pScrollxy, ry + rh - 5, sw, 4, color);

	}

	/**
	 * The end rows are one pixel narrower on each side, which rounds the corners.
	 */
	protected void drawVerticalScroll(Canvas canvas, int dx, int dy, int dw, int dh, int color) {
		textPaint.setColor(color);

		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(dx + 1, dy, dx + dw - 1, dy + 1, textPaint);
		canvas.drawRect(dx, dy + 1, dx + dw, dy + dh - 1, textPaint);
		canvas.drawRect(dx + 1, dy + dh - 1, dx + dw - 1, dy + dh, textPaint);

	}

	protected void drawHorizontalScroll(Canvas canvas, int dx, int dy, int dw, int dh, int color) {
		textPaint.setColor(color);

		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(dx, dy + 1, dx + 1, dy + dh - 1, textPaint);
		canvas.drawRect(dx + 1, dy, dx + dw - 1, dy + dh, textPaint);
		canvas.drawRect(dx + dw - 1, dy + 1, dx + dw, dy + dh - 1, textPaint);

	}

	private Scroller mScroller;
	/**
	 * Scaled by DENSITY in onTouch, so 200 px at density 2.
	 */
	static final int TRESHHOLD = 100;

	/**
	 * Down records the tapped stop and start x. Up reports a swipe wider than the threshold as a
	 * flip, or else a stored stop as a click, and returns true so the detector does not get that
	 * event; everything else returns false and passes on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int X = (int) event.getX();
		int Y = (int) event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			setSelected(X, Y);

			startX = X;

		} else if (action == MotionEvent.ACTION_MOVE) {
		} else if (action == MotionEvent.ACTION_UP) {
			if (onClick != null) {
				float flipDistance = DENSITY * TRESHHOLD;
				// A rightward swipe asks for the previous trip (LEFT), a leftward one for the next
				// (RIGHT); at either end of rows the click check still runs.
				if(startX < X) {
					if (X - flipDistance > startX) {
						if (rowIndex >= 1){
							onClick.onFlip(CTTClick.LEFT, rowIndex - 1);
							return true;
						}
					}
				} else if(X + flipDistance < startX) {
					if (rowIndex < rows.length - 1){
						onClick.onFlip(CTTClick.RIGHT, rowIndex + 1);
						return true;
					}
				}

				if (selectedRowIndex != -1){
					// selectedRowIndex is kept, so its highlight stays until a drag or fling
					// clears it.
					prefscroll = selectedRowIndex;
					onClick.onClick(prefscroll);
					
					return true;
				}
			}

			selectedRowIndex = -1;
		}

		return false;
	}

	/**
	 * Maps the touch to a stop in content coordinates, two cell heights per stop: scroll 120,
	 * tabley 80, Y 200 and cellh 20 give (120 - 80 + 200) / 40 = 6. Out-of-range touches leave the
	 * selection unchanged.
	 */
	private void setSelected(int X, int Y) {
		int optimalRowHeight = (int) getCellHeight() * 2;
		int rowposition = (int) ((mScroller.getCurrY() - tabley + Y) / optimalRowHeight);
		if (rowposition >= 0 && rowposition< tt.directions[direction].stops.length){
			selectedRowIndex = rowposition;
		}
	}

	/**
	 * Stops the repaint timer and drops the listener so no further callbacks are made.
	 */
	public void cleanup() {
		stopTimer();
		onClick = null;
	}


	/**
	 * onClick receives the tapped stop index; onFlip receives LEFT or RIGHT with the neighbouring
	 * trip index.
	 */
	public interface CTTClick {
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
		public void onClick(int rowIndex);
		public void onFlip(int direction, int rowIndex);
	}

	/**
	 * Ties the repaint timer to the host's lifecycle; onResume starts it again.
	 */
	public void onPause() {
		stopTimer();
	}

	public void onResume() {
		startTimer();
	}

}
