/*
 * Draws one stop's departures as a scrollable grid of hour rows, with each row's minutes laid out
 * as cells across it. setData builds a StopDay from the timetable through createStopDay, sorts it
 * and starts a repaint timer. The first onDraw after that runs InitAllFirstDraw, which measures
 * cells, builds the note arrays and scrolls to the next departure; every later onDraw goes through
 * drawSTT. Touches reach both onTouch, which maps a press to a source row index and reports it on
 * release through StopTTClick, and the gesture detector, which moves the shared Scroller with an
 * axis lock. The timer fades the scroll bars and requests redraws until onPause or cleanup stops
 * it.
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
import java.util.Vector;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.Sorter;
import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopDay;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopRow;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTime;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTimetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.StringUtils;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

public class StopTTView extends View implements View.OnTouchListener {
    /**
     * Integer division gives 33 ms, so the timer ticks about 30 times a second.
     */
    private static final int   REPAINT_DELAY   = 1000 / 30;
    public static final int    SCROLL_COLOR    = 0x404040;
    public static final int    SCROLL_ALPHA    = 160;
    /**
     * A scroll step must be larger than this, in pixels on its dominant axis, before setHistory
     * records it.
     */
    private static final float TRESHHOLD       = 0.2f;
    private static final byte  SCROLL_HISTORY_SIZE = 5;
    private static final int   ALPHA_PASSED    = 120;
    private static final int   ALPHA_CURRENT   = 255;
    /**
     * Cell height is the text height multiplied by this value, both in InitAllFirstDraw and in
     * drawSTT.
     */
    public static final float  HEIGHT_MULTI = 2.0f;
    private static final float LINE_SIZE_MULTI = 2.7f;
    private static final float TXT_SIZE_MULTI = 1.1f;
    public static final float HOUR_TEXTSIZE_MULTI = 1.7f;
    /**
     * Milliseconds counted by the timer since the scroll bars were last reset; the fade starts
     * once this reaches MIN_DELAY.
     */
    int                        delay_timer;
    private String             directionHead;
    private float              phoneDensity;
    private Timer              timer;
    private TimerTask          timertask;
    private GestureDetectorCompat mGestureDetector;
    private Scroller           mScroller;
    private Path               path;
    private StopTTClick        onClick;
    /**
     * Cell size in pixels, set in InitAllFirstDraw; scroll limits, tap mapping and scroll bars all
     * depend on it.
     */
    float                      cellh;
    float                      cellw;
    int[]                      colors;
    /**
     * Press position, kept so that ACTION_MOVE can check how far the finger has moved since the
     * press.
     */
    private int                lastX;
    private int                lastY;
    private float              normalTextSize;
    protected Note[]           notes;
    private XPaint             textPaint;
    private XPaint             boldTextPaint;
    private XPaint             italicTextPaint;
    /**
     * Initial column and row indexes from setData; -1 in both asks InitAllFirstDraw to start at
     * the next departure.
     */
    private int                mScrollPositionX;
    private int                mScrollPositionY;
    protected StopDay          day;
    protected StopRow[]        rows;
    private Bitmap             wheelChair;
    /**
     * Note bit masks for note type 32 (times are underlined) and type 33 (a circle is drawn),
     * taken from the direction's notes and from the stop's own notes.
     */
    protected int              lowFloorNoteMask;
    protected int              lowFloorStopNoteMask;
    protected int              requestStopNoteMask;
    protected int              requestStopStopNoteMask;
    private float              currentTimeTextSize;
    /**
     * Direction history: horizontal steps write true and move the cursor forward, and vertical
     * steps write false and move it back.
     */
    boolean[]                  mScrollHistory     = new boolean[SCROLL_HISTORY_SIZE];
    enum SCROLL_DIR { VERTICAL, HORIZONTAL, DIAGONAL }
    private SCROLL_DIR current;
    private int                direction;
    private Timetable          tt;
    private int                stopID;
    /**
     * Cursor into mScrollHistory; setHistory keeps it within 0..4.
     */
    private int                mCurrentPosition    = 0;
    /**
     * With 33 ms ticks, delay_timer reaches 132 on the fourth tick, and that is the first tick
     * that fades the bar.
     */
    int MIN_DELAY      = 100;
    private float              DENSITY             = 1.0f;
    /**
     * Source row index of the pressed cell, or -1 when no cell is selected.
     */
    private int                selectedRowIndex;
    int                        scrollAlpha;
    private XPaint             boldMeasurePaint;
    private XPaint             textPaintCopy;
    boolean                    showScrollBar;
    private Stop               stop;
    /**
     * False until InitAllFirstDraw has run; setData clears it, so the next draw measures the
     * layout again.
     */
    boolean                    isInitiated         = false;
    /**
     * Visible table size used by the scroll bars; InitAllFirstDraw sets it and each drawSTT
     * overwrites it.
     */
    int                        screenw;
    int                        screenh;
    float                      paddingR            = 0.0f;
    private float              HOUR_TEXT_SIZE;
    float                      paddingL            = 0.0f;
    private XPaint             scaledBoldPaint;
    /**
     * Largest scroll offsets; zero when the content fits the view.
     */
    private float              maxW;
    private float              maxH;
    /**
     * Table size in cells (rows and longest row), and the table origin used by setSelected.
     */
    float                      tablew, tableh;
    float                      tablex, tabley;
    /**
     * Per row and per time: the note text with the wheelchair marker removed, and whether that
     * marker was present.
     */
    private String[][]         myNotes;
    private Boolean[][]        myNotesWheelchair;
    private float              mHeaderSize;
    /**
     * Width of the hour column plus left padding, recorded while drawing; presses at or left of it
     * are ignored.
     */
    private float              mHourSize;

    public void setOnTTClick(StopTTClick onTTClick) {
        onClick = onTTClick;
    }

    /**
     * Only this constructor turns the scroll bar on at full SCROLL_ALPHA; the other two
     * constructors reach it through this(...).
     */
    public StopTTView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showScrollBar = true;
        scrollAlpha = SCROLL_ALPHA;
        inits(context);
    }
    public StopTTView(Context context) {
        this(context, null, 0);
        inits(context);
    }

    public StopTTView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inits(context);
    }
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling, so a new touch holds the content in place.
            mScroller.forceFinished(true);
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because the scroll offset moves opposite to the finger.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Takes in the step before, which computeScroll may not have applied yet.
            mScroller.computeScrollOffset();
            // Bounds are checked with the raw distances, before the axis lock zeroes one of them.
            boolean canX = canScrollX(distanceX);
            boolean canY = canScrollY(distanceY);
            setHistory(Math.abs(distanceX), Math.abs(distanceY));
            updateDirection();
            if(current == SCROLL_DIR.HORIZONTAL) {
                distanceY = 0;
            } else if(current == SCROLL_DIR.VERTICAL) distanceX = 0;
            // A zero-duration startScroll moves the scroller straight to the new offset, and
            // computeScroll picks this up on the next frame. A step that would land at or past an
            // edge is dropped, not clamped, and when neither axis may move nothing happens.
            if(canY && canX) {
                mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), (int) distanceX, (int) distanceY, 0);
            } else if(!canX && canY) {
                mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, (int) distanceY, 0);
            } else if(!canY && canX) {
                mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), (int) distanceX, 0, 0);
            }
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }
    };
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Asks for 100 scaled pixels plus padding on each axis; resolveSize applies the parent's spec,
     * and the result never drops below the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int defaultDesiredSize = DrawUtils.getImageSize(100);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(),
                        resolveSize(defaultDesiredSize + getPaddingLeft() + getPaddingRight(),
                                widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(),
                        resolveSize(defaultDesiredSize+getPaddingTop()+getPaddingBottom(),
                                heightMeasureSpec)));
    }
    /**
     * Locks the axis only when both ends of the history agree, and leaves it unchanged otherwise.
     * Example: five horizontal steps fill slots 0 to 4 with true and give HORIZONTAL. After that,
     * vertical steps clear slots 4, 3, 2, 1 and 0 in turn, and the lock turns VERTICAL only once
     * slot 0 is cleared.
     */
    private void updateDirection() {
        if(mScrollHistory[0] && mScrollHistory[4]) current = SCROLL_DIR.HORIZONTAL;
        else if(!mScrollHistory[0] && !mScrollHistory[4]) current = SCROLL_DIR.VERTICAL;
    }

    /**
     * Records one step in the history. The cursor stays at 4 after filling the last slot and at 0
     * after clearing the first, so repeated steps on the same axis keep overwriting the end slot.
     */
    private void setHistory(float dx, float dy) {
        if(dx > dy) {
            if(dx > TRESHHOLD && mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition >= 0) {
                mScrollHistory[mCurrentPosition++] = true;
                if(mCurrentPosition == SCROLL_HISTORY_SIZE)
                    mCurrentPosition = SCROLL_HISTORY_SIZE -1;
            }
        } else  {
            if(dy > TRESHHOLD && mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition >= 0) {
                mScrollHistory[mCurrentPosition--] = false;
                if(mCurrentPosition < 0)
                    mCurrentPosition = 0;
            }
        }
    }
    /**
     * Either field may be null, so this can run when nothing is scheduled.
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
     * Calling stopTimer first means starting twice leaves only one timer running; stopTimer always
     * nulls the timer, so a new one is made here.
     */
    private void startTimer() {
        stopTimer();
        if (timer == null)
            timer = new Timer();
        // The task runs on the Timer's thread, so it requests a redraw with postInvalidate.
        // Redrawing 30 times a second also keeps the passed and current highlighting in step with
        // the clock.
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
     * Runs on the timer thread. Once delay_timer reaches MIN_DELAY, each tick lowers alpha by 14,
     * so 160 falls to 6 after eleven ticks and below zero on the twelfth, which hides the bar.
     */
    protected void showHideScrollBarDelayed() {
        delay_timer += REPAINT_DELAY;
        if (delay_timer >= MIN_DELAY) {
            scrollAlpha -= 14;
            if (scrollAlpha <= 0)
                showScrollBar = false;
        }
    }
    /**
     * Indexes of -1 and -1 make the first draw scroll to the next departure. A failed stop lookup
     * is ignored and the method carries on. Nothing here calls invalidate, so the timer's
     * postInvalidate triggers the draw that lays out the view.
     */
    public void setData(Timetable aTT, int aDirection, int aStopIndex, int aDayTypeIndex, int initialIndexX, int initialIndexY) {
        mScrollPositionX = initialIndexX;
        mScrollPositionY = initialIndexY;
        selectedRowIndex = -1;
        DENSITY = CompatHelper.getDisplayMetrics().density;
        // Forces InitAllFirstDraw on the next onDraw, because cell sizes depend on the new data.
        isInitiated = false;
        direction = aDirection;
        stopID = aStopIndex;
        try {
            stop = aTT.directions[aDirection].stops[aStopIndex];
        } catch(java.lang.Exception ignored) {}
        tt  = aTT;
        day = createStopDay(aTT, aStopIndex, aTT.directions[aDirection].daytypes[aDayTypeIndex]);
        directionHead = aTT.directions[aDirection].head;
        notes = aTT.directions[aDirection].notes;
        // No axis lock until the scroll history decides one.
        current = SCROLL_DIR.DIAGONAL;
        // After sorting, day.rows and rows refer to the same array.
        day.rows = Sorter.getInstance().sortStopTimeRows(day.rows, tt);
        rows     = day.rows;
        startTimer();
    }

    /**
     * Sets the text sizes from the subhead and stopTTHourTime dimensions, and the padding on both
     * sides from default_padding. Registering as touch listener lets onTouch see each event before
     * onTouchEvent does.
     */
    public void inits(Context context) {
        textPaint = new XPaint(XPaint.p);
        boldTextPaint = new XPaint(XPaint.pb);
        italicTextPaint = new XPaint(XPaint.pi);
        normalTextSize = context.getResources().getDimension(R.dimen.subhead);
        currentTimeTextSize = normalTextSize;
        HOUR_TEXT_SIZE = context.getResources().getDimension(R.dimen.stopTTHourTime);
        textPaint.setTextSize(normalTextSize);
        boldTextPaint.setTextSize(normalTextSize);
        italicTextPaint.setTextSize(normalTextSize);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScroller = new Scroller(context);
        phoneDensity = CompatHelper.getDisplayMetrics().density;
        scaledBoldPaint = new XPaint(boldTextPaint);
        boldMeasurePaint = new XPaint(boldTextPaint);
        textPaintCopy = new XPaint(textPaint);
        paddingR = getResources().getDimension(R.dimen.default_padding);
        paddingL = getResources().getDimension(R.dimen.default_padding);
        setOnTouchListener(this);
    }

    /**
     * Starts from the timetable colours. When day-specific colours exist, it scans tt.days for the
     * entry equal to day.daymask and uses daycolors at that index. If no entry matches, the scan
     * runs off the end, and the caught exception leaves the default colours.
     */
    public int[] getColors() {
        int[] colors = tt.colors;
        if(tt.daycolors != null) {
            int i = 0;
            try {
                while(day.daymask != tt.days[i]) i++;
                colors = tt.daycolors[i];
            } catch(java.lang.ArrayIndexOutOfBoundsException ignored) {}
        }
        return colors;
    }

    /**
     * Runs once per setData, on the first onDraw, and draws nothing itself. It measures every time
     * and note, sizes the cells, works out the scroll limits and jumps the scroller to the
     * starting cell. The next frame, posted by the repaint timer, is the first one actually
     * painted.
     */
    private void InitAllFirstDraw() {
        int w = (int)(getWidth()-paddingR);
        int h = getHeight();
        Note[] notes       = this.notes;
        StopRow[] rows     = day.rows;
        int notemaskbit    = StopTimetable.getNoteMaskForNoteType(notes, (byte) 32);
        lowFloorNoteMask   = notemaskbit;
        int lowFloorStopBits = 0;
        if(stop != null) {
            lowFloorStopBits   = StopTimetable.getNoteMaskForNoteType(stop.notes, (byte) 32);
            lowFloorStopNoteMask = lowFloorStopBits;
        }
        requestStopNoteMask = StopTimetable.getNoteMaskForNoteType(notes, (byte) 33);
        if(stop != null) {
            requestStopStopNoteMask = StopTimetable.getNoteMaskForNoteType(stop.notes, (byte) 33);
        }
        // Current time on the timetable's comparable minute scale, the same scale
        // getComparableMinutes uses below.
        int nowMinutes = tt.getComparableNowMinutes();
        int startX = mScrollPositionX;
        int startY = mScrollPositionY;
        // Per-row lists of note strings and wheelchair flags; they become myNotes and
        // myNotesWheelchair after the loop.
        Vector bags = new Vector();
        Vector wcrs = new Vector();
        int maxSize = 0;
        int wD = 0;
        int tW = 0;
        int sepW = 0;
        int sepW2 = 0;
        int noteW = 0;
        int wc = 0;
        for(int row=0; row < rows.length; row++) {
            StopRow aRow   = rows[row];
            Vector messages = new Vector();
            Vector wcrows = new Vector();
            StopTime[] times = aRow.times;
            maxSize = Math.max(maxSize, times.length);
            for(int timei=0; timei < times.length; timei++) {
                StopTime time = times[timei];
                // wD turns 1 at the first time with a day restriction and stays 1, so from then on
                // every time's weekday label is measured. tW keeps the widest label.
                wD       |= time.days != 0 ? 1:0;
                if(wD!=0) {
                    sepW = (int)textPaint.measureText(WeekdayCharacters.getInstance().getWeekdayNames(time.days));
                    if(sepW > tW)
                        tW = sepW;
                }
                sepW2    = Math.max(sepW2, XUtils.countOneBits((time.notes & ~notemaskbit)) + XUtils.countOneBits((time.stopNotes & ~lowFloorStopBits)));
                // The wheelchair marker is noted and stripped from the text, because drawSTT draws
                // it as a bitmap instead.
                String nt = TTUtils.getNotesAsText(time.notes, time.stopNotes, notes, stop);
                boolean wc2 = TTUtils.containsWheelChair(nt);
                wcrows.add(wc2);
                nt = TTUtils.removeWheelChairFrom(nt);
                messages.add(nt);
                // The bitmap is decoded only once, when the first marked time is seen.
                if(wheelChair == null && wc2) {
                    wheelChair = BitmapFactory.decodeResource(getResources(), R.drawable.wheel_chair);
                }
                if(wheelChair != null)    wc = wheelChair.getWidth();
                // Note width is the bold text width plus 1, plus the bitmap width when the time is
                // marked; noteW keeps the widest note.
                int s = (int) boldTextPaint.measureText(nt) + 1 + (wc2 ? wc : 0);
                if(s > noteW) noteW = s;
                // Only while no start cell has been found yet: the first later departure in
                // row-major order becomes the start cell.
                if(startX == -1 && startY == -1) {
                    if(tt.getComparableMinutes(aRow.hour*60+time.minute) > nowMinutes) {
                        startX = timei; startY = row;
                    }
                }
            }
            bags.add(messages); wcrs.add(wcrows);
        }
        this.rows = rows;
        // When no departure lies after now, the view starts at the top-left cell.
        if(startX == -1) {
            startX = 0; startY = 0;
        }
        tableh = rows.length;
        tablew = maxSize;
        // Cell width is three widths of "A" plus 1 plus the widest note, and the widest weekday
        // label is added below. Example: "A" at 10, noteW 20 and tW 15 give 30 + 1 + 20 + 15 = 66.
        cellw    = (int) XPaint.p.measureText("A") * 3 + 1 + noteW;
        myNotes = new String[bags.size()][];
        myNotesWheelchair = new Boolean[wcrs.size()][];
        for(int i=0;i<myNotes.length; i++) {
            Vector item = ((Vector) bags.elementAt(i));
            Vector wcro = ((Vector) wcrs.elementAt(i));
            myNotes[i] = new String[item.size()];
            myNotesWheelchair[i] = new Boolean[wcro.size()];
            item.copyInto(myNotes[i]);
            wcro.copyInto(myNotesWheelchair[i]);
        }
        cellw += tW;
        // The visible table excludes the hour label width "00:", one pixel and the left padding.
        // The height loses two bold text heights when a stop is known and one otherwise.
        screenw  = (int)(w-XPaint.p.measureText("00:") - 1) - (int)paddingL;
        screenh  = h - XPaint.pb.getTextHeight()*(stop != null?2:1);
        cellh = textPaint.getTextHeight() * HEIGHT_MULTI;
        // Same day-colour lookup as getColors.
        colors = tt.colors;
        if(tt.daycolors != null) {
            int i = 0;
            try {
                while(day.daymask != tt.days[i]) i++;
                colors = tt.daycolors[i];
            } catch(java.lang.ArrayIndexOutOfBoundsException ignored) {}
        }
        scaledBoldPaint.setTextSize(XPaint.textSize * LINE_SIZE_MULTI * DENSITY);
        int bTh = scaledBoldPaint.getTextHeight();
        // Scroll limit is the total content size minus the visible size. Example: 10 cells of 66
        // against screenw 400 give maxW 260. Negative values mean the content fits, and they
        // become 0.
        maxW  = cellw * maxSize - screenw;
        maxH  = cellh * day.rows.length - screenh + (bTh);
        if(maxW < 0) maxW = 0;
        if(maxH < 0) maxH = 0;
        // The start cell's offset is capped to the limit. Example: column 6 at 66 gives 396, which
        // CAP reduces to 260.
        int fy = CAP((int)(startY * cellh), (int)maxH);
        int fx = CAP((int)(startX * cellw), (int)maxW);
        // A zero-duration scroll from 0,0 places the scroller at the start offset.
        mScroller.startScroll(0, 0, fx,fy, 0);
        isInitiated = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(tt != null) {
            if(isInitiated) {
                drawSTT(canvas);
            } else InitAllFirstDraw();
        }
    }

    /**
     * Returns a single space when linenos is set. Otherwise it uses lineNumber, or else the name
     * up to its first space, or the whole name when it has no space (indexOf returns -1 and
     * substring throws). Labels of four or more characters keep their first three, so "12345"
     * becomes "123".
     */
    private String getLineNumber() {
        if(tt != null) {
            String line = null;
            if(tt.linenos != null) {
                line = " ";
            } else {
                line = tt.lineNumber;
                if(line == null) {
                    try {
                        line = tt.name.substring(0, tt.name.indexOf(" "));
                    } catch(java.lang.StringIndexOutOfBoundsException ex) {
                        line = tt.name;
                    }
                }
                if(line != null && line.length() >= 4) {
                    line = line.substring(0, 3);
                }
            }
            if(line == null) line = "   ";
            return line;
        } else return "   ";
    }
    /**
     * Uses the stop's toString when a stop is set, otherwise the name at stopID. When the first
     * word equals the line label, it is dropped, so "12 Central" with line "12" gives "Central". A
     * name without a space makes substring throw, and the name as set so far is returned.
     */
    public String getStopAreaName() {
        String name = "";
        Stop aStop = stop;
        try {
            name = tt.directions[direction].stops[stopID].name;
            if(aStop != null) {
                name = aStop.toString();
            }
            int nameStart = name.indexOf(" ");
            String line = name.substring(0, nameStart);
            if(line != null) {
                if(line.equals(getLineNumber())) {
                    name = name.substring(nameStart+1);
                }
            }
        } catch(Exception e) {}
        return name;
    }
    /**
     * Paints the background, then each visible hour row (minute cells, then the hour label), and
     * finally both scroll bars. Rows and cells before the visible area are still walked, so the
     * passed and current state can carry from cell to cell.
     */
    private void drawSTT(Canvas canvas) {
        int w = (int)(getWidth()-paddingR);
        int h = getHeight();
        AbstractTimetable tt = this.tt;
        int nowMins         = tt.getComparableNowMinutes();
        XPaint paintText    = textPaint;
        XPaint boldPaint    = boldTextPaint;
        // Integer cell height, used only for the request-stop circle size; the cellh field sets
        // the text baselines.
        int cellH           = (int)(paintText.getTextHeight() * HEIGHT_MULTI);
        paintText.setColor(colors[AbstractTimetable.COLOR_BACKGROUND]);
        canvas.drawPaint(paintText);
        int currx = mScroller.getCurrX();
        int curry = mScroller.getCurrY();
        float paddingL = this.paddingL;
        int headerHeight = 0;
        scaledBoldPaint.setTextSize(XPaint.textSize * LINE_SIZE_MULTI * DENSITY);
        int startX = (int) this.paddingL;
        DrawUtils.clipRect(canvas, startX, 0, w, headerHeight + scaledBoldPaint.getTextHeight() + 1);
        scaledBoldPaint.setColor(colors[AbstractTimetable.COLOR_TEXT]);
        scaledBoldPaint.setTextAlign(Paint.Align.LEFT);
        String line = getLineNumber();
        scaledBoldPaint.measureText(line);
        // Each DrawUtils.clipRect call in this method is matched by a canvas.restore.
        canvas.restore();
        StopRow[] rows = this.rows;
        int headerBgColor = colors[AbstractTimetable.COLOR_HEADER2];
        // Header colour at alpha 65, used to highlight the selected cells.
        int bgColor = Color.argb(65, Color.red(headerBgColor),   Color.green(headerBgColor), Color.blue(headerBgColor));
        int textColor = colors[AbstractTimetable.COLOR_TEXT];
        int passedTextColor = colors[AbstractTimetable.COLOR_PASSEDTEXT];
        int noteColor = colors[AbstractTimetable.COLOR_TIMENOTE];
        // When this flag is set, exact times are bold and approximate ones plain; otherwise
        // approximate times are italic and exact ones plain.
        int boldTimingPoints = (tt.flags & AbstractTimetable.FLAG_BOLD_TIMING_POINTS) != 0 ? 1:0;
        int separatorW = DrawUtils.getImageSize(1);
        int cellW = (int)(cellw - separatorW);
        // Half the width of "00". Minute texts narrower than this are drawn centred in a half-cell
        // slot.
        int spaceModulo = (int) paintText.measureText("00") / 2;
        boldPaint.setTextSize(HOUR_TEXT_SIZE);
        int hourTextW = (int)boldPaint.measureText("00 ");
        boldPaint.setTextSize(normalTextSize);
        // Index of the first column at least partly visible. Example: currx 150 and cellw 66 give
        // 2.
        int startPos = (int)Math.max(0, (currx / cellw));
        // The table starts after the hour column; setSelected reads the stored tablex to map taps.
        int tablex = hourTextW+separatorW;
        this.tablex = tablex;
        this.tabley = 0;
        int tableW = w - tablex;
        // The scroll bars use these per-draw sizes rather than the ones InitAllFirstDraw computed.
        screenw = tableW;
        screenh = h + 0;
        paintText.setAntiAlias(false);
        int lineColor = colors[AbstractTimetable.COLOR_TABLELINE];
        int lineRed = Color.red(lineColor); int lineGreen = Color.green(lineColor); int lineBlue = Color.blue(lineColor);
        lineColor = Color.argb(45, lineRed,lineGreen,lineBlue);
        paintText.setColor(lineColor);
        paintText.setAntiAlias(true);
        // Top of the current row on screen, starting above the view by the vertical scroll offset.
        int blockH = -curry;
        int nowRow = -1;
        int nowPos = -1;
        // Find the first departure after now; without one, the first departure is used
        for(int r = 0; nowRow == -1; r++) {
            StopRow aRow;
            StopTime[] times;
            try {
                aRow = rows[r];
                times = aRow.times;
            } catch(Exception ex) {
                nowRow = 0; nowPos = 0;
                break;
            }
            try {
                for(int timei=0; timei<times.length; timei++) {
                    StopTime time = times[timei];
                    int t = tt.getComparableMinutes(aRow.hour*60+time.minute);
                    if(t > nowMins) {
                        nowRow = r; nowPos = timei; break;
                    }
                }
            } catch(Exception ignored) {}
        }
        // Allows one extra pixel shift, only once per draw, in the row step below.
        int ync = 1;
        try {
            // Row 0 is always the first row walked; rows above the view are clipped away. The loop
            // ends when a row top passes the view height, or when rows run out and the outer catch
            // ends it.
            for(int row=0; blockH < h; row++) {
                String[] noteArr = myNotes[row];
                Boolean[] wheelArr = myNotesWheelchair[row];
                StopRow aRow = rows[row];
                StopTime[] times = aRow.times;
                DrawUtils.clipRect(canvas, tablex, Math.max(0, blockH), tableW, h);
                // Left edge of column startPos, shifted by the part of that column scrolled out of
                // view. Example: currx 150, cellw 66 and startPos 2 give a shift of 18.
                int x = (int)(tablex - (currx - startPos * cellw)) + (int) this.paddingL;
                int lastalpha = ALPHA_CURRENT;
                try {
                    // Stops when x passes the right edge, or at the end of the row through the
                    // catch below.
                    for(int timei=0; x < w; timei++) {
                        StopTime time = times[timei];
                        int alpha = ALPHA_CURRENT;
                        // Minute 60 marks a cell with no comparable time (t is -1). Such a cell
                        // copies the passed state of the cell before it through lastalpha.
                        int t = time.minute == 60 ? -1:tt.getComparableMinutes(aRow.hour*60+time.minute);
                        int diff = StopTimetable.getMinutesDiff(nowMins, t);
                        if((t == -1 && lastalpha == ALPHA_PASSED) || (t != -1 && diff < 0))
                            alpha = ALPHA_PASSED;
                        int nowCell = 0;
                        // When the next departure opens the following row, this row's last cell is
                        // marked passed. Otherwise the next-departure cell is marked current, and
                        // the cell just before it passed.
                        if(nowPos == 0 && row + 1 == nowRow) {
                            if(timei == times.length-1)
                                alpha = ALPHA_PASSED;
                        } else if((row == nowRow && timei == nowPos)) {
                            nowCell = 1;
                        } else if(row == nowRow && timei == nowPos -1) {
                            alpha = ALPHA_PASSED;
                        }
                        lastalpha = alpha;
                        // Cells left of the view still run the state logic above, so lastalpha is
                        // correct for the first drawn cell.
                        if(timei < startPos)  continue;
                        int cellStartX = x;
                        paintText = this.textPaint;
                        if(t != -1) {
                            if(boldTimingPoints != 0) {
                                paintText = time.approx ? this.textPaint : boldTextPaint;
                            }
                            else {
                                paintText = time.approx ? italicTextPaint : this.textPaint;
                            }
                        }
                        // setAlpha below overrides the alpha of these colours: non-current cells
                        // are drawn at alpha 120, and passed ones differ only by colour.
                        if(alpha == ALPHA_PASSED)
                            paintText.setColor(passedTextColor);
                        else paintText.setColor(textColor);
                        paintText.setUnderlineText(((time.notes&lowFloorNoteMask) != 0) || ((time.stopNotes & lowFloorStopNoteMask) != 0));
                        String s = time.getMinuteText();
                        int tLen  = (int) paintText.measureText(s);
                        // Narrow texts are centred on the slot's middle. The current cell is
                        // fake-bold at currentTimeTextSize and full alpha, and the paint's size,
                        // alignment and bold are restored afterwards.
                        if(tLen < spaceModulo) {
                            if(nowCell != 0) {
                                paintText.setAlpha(ALPHA_CURRENT);
                                paintText.setFakeBoldText(true);
                                paintText.setTextAlign(Paint.Align.CENTER);
                                float ts = paintText.getTextSize();
                                paintText.setTextSize(currentTimeTextSize);
                                canvas.drawText(s, x+spaceModulo+separatorW, cellh+blockH-paintText.getCorr()*2, paintText);
                                paintText.setTextSize(ts);
                                paintText.setTextAlign(Paint.Align.LEFT);
                                paintText.setFakeBoldText(false);
                                x += spaceModulo+tLen/2;
                            } else {
                                paintText.setTextAlign(Paint.Align.CENTER);
                                paintText.setAlpha(ALPHA_PASSED);
                                canvas.drawText(s, x+spaceModulo+separatorW, cellh+blockH-paintText.getCorr()*2, paintText);
                                paintText.setTextAlign(Paint.Align.LEFT);
                                x += spaceModulo+tLen/2;
                            }
                        } else {
                            if(nowCell == 0) {
                                paintText.setAlpha(ALPHA_PASSED);
                                canvas.drawText(s, x+separatorW, cellh+blockH-paintText.getCorr()*2, paintText);
                            } else {
                                paintText.setAlpha(ALPHA_CURRENT);
                                paintText.setFakeBoldText(true);
                                float ts = paintText.getTextSize();
                                paintText.setTextSize(currentTimeTextSize);
                                canvas.drawText(s, x+separatorW, cellh+blockH-paintText.getCorr()*2, paintText);
                                paintText.setTextSize(ts);
                                paintText.setFakeBoldText(false);
                            }
                            x += tLen;
                        }
                        // Cells from the selected source row get a translucent box over the minute
                        // text width; it is drawn after the text, so it tints the text.
                        if(time.rowIndex == selectedRowIndex) {
                            this.textPaint.setColor(bgColor);
                            int y2 = (int) (blockH + this.textPaint.getCorr()*2);
                            float x1 = cellStartX, x2 = cellStartX + tLen;
                            canvas.drawRect(x1, y2, x2, y2 + textPaintCopy.getTextHeight(), this.textPaint);
                            this.textPaint.setColor(textColor);
                        }
                        x += DrawUtils.getImageSize(1);
                        paintText.setUnderlineText(false);
                        // A request-stop note draws a ring of diameter cellH/3; x then moves past
                        // the ring and three separators.
                        if((time.notes & requestStopNoteMask) != 0 || (time.stopNotes & requestStopStopNoteMask) != 0) {
                            float r2 = cellH/3.0f;
                            float rh2 = r2 / 2.0f;
                            textPaint.setColor(alpha == ALPHA_PASSED? passedTextColor:noteColor);
                            textPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawCircle(x+rh2+separatorW*2, blockH+cellh-textPaint.getCorr()*2-rh2, rh2, textPaint);
                            textPaint.setStyle(Paint.Style.FILL);
                            x += r2+ separatorW*3;
                        }
                        // The note is drawn at 0.75 of the text size near the top of the cell.
                        // Colour and size are restored afterwards because boldTextPaint also draws
                        // the hour labels.
                        String aNote = noteArr[timei];
                        Boolean aWheel = wheelArr[timei];
                        if(aNote != null) {
                            int oldColor = boldTextPaint.getColor();
                            float oldSize = boldTextPaint.getTextSize();
                            boldTextPaint.setColor(alpha == ALPHA_PASSED ? passedTextColor:noteColor);
                            boldTextPaint.setTextSize(this.textPaint.getTextSize() * 0.75f);
                            int thHeight = boldTextPaint.getTextHeight();
                            canvas.drawText(aNote, x, blockH + thHeight + thHeight*0.5f, boldTextPaint);
                            x += boldTextPaint.measureText(aNote)+ separatorW;
                            boldTextPaint.setColor(oldColor);
                            boldTextPaint.setTextSize(oldSize);
                            // The wheelchair bitmap sits after the note, with its bottom on the
                            // note's baseline.
                            if(aWheel != null && aWheel && wheelChair != null) {
                                canvas.drawBitmap(wheelChair, x, blockH+thHeight+thHeight*0.5f-wheelChair.getHeight(), this.textPaint);
                                x += wheelChair.getWidth();
                            }
                        }
                        if(time.days != 0) {
                            String days = WeekdayCharacters.getInstance().getWeekdayNames(time.days);
                            this.textPaint.setColor(textColor);
                            this.textPaint.setColor(alpha == ALPHA_PASSED? passedTextColor:textColor);
                            canvas.drawText(days, x, blockH + cellh-this.textPaint.getCorr()*2, this.textPaint);
                        }
                        // The next cell always starts one cell width from this one, whatever was
                        // drawn, so the columns line up from row to row.
                        x = cellStartX + cellW + separatorW;
                    }
                } catch(ArrayIndexOutOfBoundsException ignored) {}
                canvas.restore();
                // Hour labels are zero-padded, so 7 becomes "07". mHourSize is recorded here for
                // setSelected.
                try {
                    int timeX = (int) paddingL;
                    DrawUtils.clipRect(canvas, 0, separatorW, w, h);
                    boldTextPaint.setTextSize(HOUR_TEXT_SIZE);
                    int hourw = (int)boldTextPaint.measureText("00 ");
                    boldTextPaint.setColor(textColor);
                    String hourStr = String.valueOf(aRow.hour);
                    if(aRow.hour < 10) {
                        hourStr = "0"+String.valueOf(aRow.hour);
                    }
                    canvas.drawText(hourStr, timeX, blockH + cellh-boldTextPaint.getCorr(), boldTextPaint);
                    boldTextPaint.setTextSize(normalTextSize);
                    boldTextPaint.setTextAlign(Paint.Align.LEFT);
                    mHourSize = hourw + this.paddingL;
                    canvas.restore();
                } catch (ArrayIndexOutOfBoundsException ignored) {}
                // Each row is one cell height plus one separator lower. Rows still above the top
                // take one pixel off, and the first such row takes a second. Example: -100 + 41
                // gives -59, which becomes -61.
                blockH = (int)(blockH+(cellh+separatorW));
                if(blockH < 0) {
                    blockH-=1;
                    if(ync != 0) {
                        blockH-=1;ync=0;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        float tx2 = w + paddingR;
        // Orientation 0 is the vertical bar at the right edge, and 1 is the horizontal bar along
        // the bottom of the table area.
        drawScrollBar(canvas, 0, this.tabley+separatorW, tx2, h - (this.tabley+separatorW), 0);
        drawScrollBar(canvas, tablex, 0, w - tablex + paddingR, h, 1);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scroll and fling gestures go to the detector; onTouch has already seen the event and
        // returned false.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The next offset must lie strictly inside 0..maxW. Example: currX 95, maxW 100 and dx 10 give
     * 105, so the step is refused.
     */
    private boolean canScrollX(float dx) {
        float nextX = mScroller.getCurrX() + dx;
        return nextX > 0 && nextX < maxW;
    }

    private boolean canScrollY(float dy) {
        float nextY = mScroller.getCurrY() + dy;
        return nextY > 0 && nextY < maxH;
    }

    /**
     * The axis lock also limits flings, and the fling is bounded to 0..maxW and 0..maxH. Posting
     * an animation frame starts the computeScroll loop.
     */
    private void fling(int velocityX, int velocityY) {
        if(current == SCROLL_DIR.HORIZONTAL) velocityY = 0;
        else if(current == SCROLL_DIR.VERTICAL) velocityX = 0;
        mScroller.forceFinished(true);
        mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), velocityX, velocityY, 0,  (int)maxW, 0, (int)maxH);
        ViewCompat.postInvalidateOnAnimation(StopTTView.this);
    }

    /**
     * While the scroller is still moving, each frame keeps the scroll bar fully visible and
     * schedules another frame; this loop animates flings.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            resetScrollVariables();
             ViewCompat.postInvalidateOnAnimation(StopTTView.this);
        }
    }

    protected void resetScrollVariables() {
        scrollAlpha = SCROLL_ALPHA;
        delay_timer = 0;
        showScrollBar = true;
    }
    public void drawScrollBar(Canvas canvas, float x, float y, float w1, float h, int orientation) {
        drawScrollBar(canvas, (int)x, (int)y, (int)w1, (int)h, orientation);
    }
    /**
     * Reads the offset, content length and cell size for the chosen axis. The remainder of the
     * visible length divided by the cell size is added to the total. Example: 20 rows of 40 seen
     * through 500 pixels give 800 + 20 = 820. The bar colour puts scrollAlpha in the top byte over
     * SCROLL_COLOR.
     */
    public void drawScrollBar(Canvas canvas, int x, int y, int w, int h, int orientation) {
        if(showScrollBar) {
            int screenw = this.screenw;
            int totalLength = 0;
            int displayLength = 0;
            int at = 0;
            float cH = 0;
            if(orientation == 0) {
                screenw = this.screenh;
                at = mScroller.getCurrY();
                totalLength = (int)getTableScreenHeight();
                displayLength = screenw;
                cH = getCellHeight();
            } else {
                at = mScroller.getCurrX();
                totalLength = (int)getTableScreenWidth();
                displayLength = screenw;
                cH = getCellWidth();
            }
            totalLength = (int)(totalLength + displayLength % cH);
            drawScrollBar0(canvas, x, y, w, h, orientation, totalLength, displayLength, at, scrollAlpha << 24 | SCROLL_COLOR);
        }
    }
    protected float getTableScreenHeight() {
        return getTableHeight()*getCellHeight();
    }
    protected float getTableScreenWidth() {
        return getTableWidth()*getCellWidth();
    }
    public float getCellHeight() { return cellh; }
    protected int getTableHeight() { return (int) tableh; }
    public float getCellWidth() { return cellw; }
    protected int getTableWidth() { return (int) tablew; }
    public void drawScrollBar(Canvas canvas, int x, int y, int w, int h, int orientation, int tableX, int screenWidth, int at, int col) {
        if(showScrollBar) {
            drawScrollBar0(canvas, x, y, w, h, orientation, tableX, screenWidth, at, scrollAlpha << 24 | col);
        }
    }
    /**
     * Draws only when the content is longer than the view. The thumb length is the track times
     * visible over total, shortened when the offset is beyond either end, and never below 6.
     * Example: a 400 track with 500 of 820 visible gives 243; at offset 160 of 320 it starts
     * 160*157/320 + 1 = 79 into the track.
     */
    protected void drawScrollBar0(Canvas canvas, int x, int y, int w, int h, int orientation, int tableX, int screenWidth, int at, int col) {
        if(tableX != 0 && screenWidth != 0) {
            if(screenWidth < tableX) {
                int totalOffset = orientation == 0 ? h-1:w-1;
                int length = totalOffset * screenWidth/tableX;
                int step;
                if(at < 0) {
                    step = -at*length/screenWidth;
                    length = length - step;
                } else if(at > tableX - screenWidth) {
                    step = (at - tableX + screenWidth) * length/screenWidth;
                    length = length - step;
                }
                if(length < 6) length = 6;
                int actualTotalLength = totalOffset - length;
                int stepS = (at * (actualTotalLength)/(tableX - screenWidth))+1;
                if(stepS < 1) stepS = 1; else if(stepS >= actualTotalLength) stepS = actualTotalLength;
                // The thumb is 4 pixels thick and sits 5 pixels in from the bottom or right edge.
                if(orientation == 0)
                    drawVerticalScroll(canvas, x +w-5, y+stepS, 4, length, col);
                else drawHorizontalScroll(canvas, x+stepS, y +h-5, length, 4, col);
            }
        }
    }
    /**
     * Three rectangles, with the end rows inset by a pixel, so the thumb's corners look cut.
     */
    protected void drawVerticalScroll(Canvas canvas, int x, int y, int w1, int h, int color) {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x+1, y, x+w1-1, y+1, textPaint);
        canvas.drawRect(x, y+1, x + w1, y+h-1, textPaint);
        canvas.drawRect(x+1, y+h-1, x+w1-1, y+h, textPaint);
    }
    protected void drawHorizontalScroll(Canvas canvas, int x, int y, int w1, int h, int color) {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y+1, x+1, y+h-1, textPaint);
        canvas.drawRect(x+1, y, x+w1-1, y+h, textPaint);
        canvas.drawRect(x+w1-1, y+1, x+w1, y+h-1, textPaint);
    }
    /**
     * Walks the day type's rows in order and takes this stop's valid time from each one. A new
     * StopRow starts whenever the hour changes. Example: 06:50, 07:05, 07:20 give an hour 6 row
     * {50} and an hour 7 row {05, 20}. Each time keeps its source row index for selection, and
     * notes combine row and time notes.
     */
    public static StopDay createStopDay(Timetable tt, int stopIndex, DayType dt) {
        StopDay day = new StopDay();
        day.daymask = dt.daymask;
        day.name    = dt.name;
        Vector times  = new Vector();
        Vector rows = new Vector();
        int lastHour = -1;
        for(short i2 = 0; i2 < dt.rows.length; i2++) {
            Row aRow = dt.rows[i2];
            Time time = aRow.findTime(stopIndex);
            if(time != null && time.isValidMinutes()) {
                int h = time.minutes / 60;
                int m = time.minutes % 60;
                if(h != lastHour) {
                    // On the first time, lastHour is -1 and the list is empty, so addStopRow adds
                    // nothing.
                    addStopRow(rows, lastHour, times);
                    times.removeAllElements();
                    lastHour = h;
                }
                StopTime stopTime = new StopTime();
                stopTime.rowIndex  = (short)i2;
                stopTime.approx    = time.approximate;
                stopTime.days      = aRow.daymask;
                stopTime.minute    = (byte)m;
                stopTime.notes     = aRow.notes | time.notes;
                stopTime.stopNotes = time.stopNotes;
                times.addElement(stopTime);
            }
        }
        // Flushes the final hour's times, which the loop leaves pending.
        if(lastHour != -1)
            addStopRow(rows, lastHour, times);
        day.rows = new StopRow[rows.size()];
        rows.copyInto(day.rows);
        return day;
    }

    /**
     * Empty lists are skipped, so no StopRow without times is made.
     */
    private static void addStopRow(Vector rows, int lastHour, Vector times) {
        if(times.size() > 0) {
            StopRow aRow = new StopRow();
            aRow.hour = (byte)lastHour;
            aRow.times = new StopTime[times.size()];
            times.copyInto(aRow.times);
            rows.addElement(aRow);
        }
    }

    /**
     * Pressing selects the cell under the finger. Moving more than 5 density pixels (10 at density
     * 2) clears the selection, and releasing reports the selection, -1 included, then clears it.
     * Returning false lets the gesture detector still get every event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int ex = (int)event.getX();
        int ey = (int)event.getY();
        if(action == MotionEvent.ACTION_DOWN) {
            setSelected(ex, ey);
            lastX = ex; lastY = ey;
        } else if(action == MotionEvent.ACTION_MOVE) {
            int dx = lastX - ex, dy = lastY - ey;
            int tresh = (int)(phoneDensity*5);
            if(dx < -tresh || dx > tresh || dy < -tresh || dy > tresh)
                selectedRowIndex = -1;
        } else if(action==MotionEvent.ACTION_UP) {
            if(onClick != null)
                onClick.onClick(selectedRowIndex);
            selectedRowIndex = -1;
        }
        return false;
    }

    /**
     * Example: scroll y 200, tap y 50 and rows 41 pixels apart give row 6. The column is the tap x
     * minus padding, minus tablex, plus scroll x, divided by the cell width. The press is ignored
     * when the stop is unknown, and a tap past the last row gives -1.
     */
    private void setSelected(int x, int y) {
        if(x <= mHourSize) return;
        if(y <= mHeaderSize) return;
        try {
            x -= paddingL;

            int cellH = (int) (getCellHeight());
            int cellW = (int) (getCellWidth());

            // Converts the tap to a row and column of the scrolled grid using the stored cell
            // sizes; drawn rows are a separator apart.
            float uy = mScroller.getCurrY() - tabley;
            int ty = (int) ((uy + y) / (cellH + DrawUtils.getImageSize(1)));

            float ux = mScroller.getCurrX() - tablex;
            int nowX = (int) ((ux + x) / cellW);

            StopRow[] rows = this.rows;

            if (stop == null)
                return;
            if (rows == null)
                return;
            int position = 0;
            for (int index = 0; index < rows.length; index++) {
                StopRow aRow = rows[index];
                int length = aRow.times.length;
                if (ty == index) {
                    if (nowX < length) {
                        int actualPosition = position + nowX;
                        StopTime time = aRow.times[nowX];
                        if (time.rowIndex != -1) {
                            selectedRowIndex = time.rowIndex;
                        } else
                            selectedRowIndex = actualPosition;
                    }
                    return;
                }
                position += length;
            }
            selectedRowIndex = -1;
        } catch(Exception e) {}
    }

    /**
     * Stops the repaint timer and drops the click listener.
     */
    public void cleanup() {
        stopTimer();
        onClick = null;
    }

    public void onPause() {
        stopTimer();
    }

    public void onResume() {
        startTimer();
    }

    /**
     * Combines every time's notes, stop notes and weekday bits. The array holds one entry per set
     * bit, plus one per line of the stop's info text. Note entries come first, then one per
     * weekday bit, then the info lines. Returns null when there is nothing to show.
     */
    public Note[] getNotes() {
        StopRow[] rows = day.rows;
        int notes = 0;
        int stopNotes = 0;
        int daymask = 0;
        for(int i=0;i<rows.length; i++) {
            StopRow aRow = rows[i];
            StopTime[] times = aRow.times;
            for(int timei=0; timei<times.length; timei++) {
                StopTime time = times[timei];
                notes   |= time.notes;
                stopNotes      |= time.stopNotes;
                daymask        |= time.days;
            }
        }
        int len = XUtils.countOneBits(notes) + XUtils.countOneBits(stopNotes) + XUtils.countOneBits(daymask);
        String[] lines = null;
        if(stop != null && stop.info != null) {
            lines = StringUtils.split(stop.info, '\n');
            len += lines.length;
        }
        if(len > 0) {
            Note[] nts = new Note[len];
            int nti = 0;
            nti = TTUtils.fillNotes(nts, nti, notes, this.notes);
            if(stop != null) {
                nti = TTUtils.fillNotes(nts, nti, stopNotes, stop.notes);
            }
            WeekdayCharacters sep = WeekdayCharacters.getInstance();
            // Bit 1 << day marks weekday index day, which also selects the label in DAY_IDS.
            for(byte day = 0, bit=1; day<7; day++, bit<<=1) {
                if((daymask & bit) != 0) {
                    String note = sep.getWeekdayNames(bit);
                    nts[nti++] = new Note(note, this.getResources().getString(AbstractTimetable.DAY_IDS[day]),(byte) -1);
                }
            }
            if(lines != null) {
                int li = 0;
                try {
                    // The loop ends when lines runs out and the index throws.
                    while(true) {
                        Note note = new Note(null, lines[li++]);
                        nts[nti++] = note;
                    }
                } catch (ArrayIndexOutOfBoundsException ignored) {}
            }
            return nts;
        } else return null;
    }
    /**
     * Rounds the offset to the nearest cell, so currX 100 with cellW 66 gives 133 / 66 = 2. These
     * indexes are the kind setData accepts as initialIndexX and initialIndexY.
     */
    public int getScrollXIndex() {
        int cellW = (int)getCellWidth();
        int scrollX = mScroller.getCurrX() + cellW/2;
        if (cellW == 0) return 0;
        return (int)(scrollX / cellW);
    }
    public int getScrollYIndex() {
        int cellH = (int)getCellHeight();
        int scrollY = mScroller.getCurrY() + cellH/2;
        if (cellH == 0) return 0;
        return (int)(scrollY / cellH);
    }
    /**
     * A value above cap becomes cap, floored at 0; values at or below cap are returned unchanged.
     * Examples: CAP(396, 260) is 260, and CAP(5, -3) is 0.
     */
    public static int CAP(int val, int cap) {
        if(val > cap) {
            val = val - (val - cap);
            if(val < 0) val = 0;
        }
        return val;
    }

    /**
     * Receives the selected source row index, or -1 when the release was not on a cell.
     */
    public interface StopTTClick {
        void onClick(int selected);
    }
}
