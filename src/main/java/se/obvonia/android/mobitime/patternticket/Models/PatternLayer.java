/*
 * Parses one node of a nested drawing description from protocol-buffer input and paints it, with
 * its child nodes, onto an Android Canvas for a ticket. The constructors run init, which reads
 * type, colors, geometry, animation parameters, text and a small int data table, then builds the
 * child layers recursively. Child layers inherit colors, time slice, line size and maxvalue from
 * their parent. draw turns the 0..maxvalue coordinates into pixels inside the parent's box, shifts
 * them by a time-driven animation function, and paints according to type. Buttons are collected
 * into a caller-owned list, and each layer reuses its own rect, paint and cache-key objects across
 * frames.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * The public fields hold the parsed values directly, and draw reads them on every frame.
 */
public class PatternLayer
{
	/**
	 * Action codes stored in data[DATA_BUTTON_ACTION] and handed to the TicketButton that a
	 * TYPE_BUTTON layer registers.
	 */
	public static final int BUTTON_ACTION_NONE = 0;
	public static final int BUTTON_ACTION_CREDIT = 1;
	public static final int BUTTON_ACTION_ACTIVATE = 2;
	public static final int BUTTON_ACTION_OPEN_DETAILS = 3;
	public static final int BUTTON_ACTION_RECEIPT = 4;
	public static final int BUTTON_ACTION_BUY = 5;
	
	/**
	 * These values equal Android's Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, so draw passes
	 * data[DATA_TEXT_TYPEFACE] straight to Typeface calls.
	 */
	public static final int TEXT_TYPEFACE_NORMAL = 0;
	public static final int TEXT_TYPEFACE_BOLD = 1;
	public static final int TEXT_TYPEFACE_ITALIC = 2;
	public static final int TEXT_TYPEFACE_BOLD_ITALIC = 3;
	
	/**
	 * Selects how draw fits text into the box: match the width, match the height, or (NONE) fit
	 * the height and squeeze the width.
	 */
	public static final int TEXT_ASPECT_RATIO_NONE = 0;
	public static final int TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH = 1;
	public static final int TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT = 2;
	
	/**
	 * Bit flags that can be ORed together, so CENTER is 3, HCENTER plus VCENTER.
	 */
	public static final int TEXT_ALIGNMENT_HCENTER = 0x1;
	public static final int TEXT_ALIGNMENT_VCENTER = 2;
	public static final int TEXT_ALIGNMENT_CENTER = TEXT_ALIGNMENT_HCENTER | TEXT_ALIGNMENT_VCENTER;
	public static final int TEXT_ALIGNMENT_LEFT = 4;
	public static final int TEXT_ALIGNMENT_RIGHT = 8;
	public static final int TEXT_ALIGNMENT_TOP = 0x10;
	public static final int TEXT_ALIGNMENT_BOTTOM = 0x20;
	
	/**
	 * Values of the type field that draw switches on; any other value paints nothing itself, but
	 * its children are still drawn.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_CHESS = 1;
	public static final int TYPE_RECT = 2;
	public static final int TYPE_ROUNDRECT = 3;
	public static final int TYPE_ELLIPSE = 4;
	public static final int TYPE_IMAGE = 8;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_CLIPRECT = 9;
	public static final int TYPE_SVG = 10;
	public static final int TYPE_ARC = 18;
	public static final int TYPE_VALID_TIME_ARC = 19;
	public static final int TYPE_BEFORE_VALID_TIME_ARC = 22;
	public static final int TYPE_VALID_TIME_LEFT = 17;
	public static final int TYPE_BEFORE_VALID_TIME_LEFT = 21;
	public static final int TYPE_VERIFY_TEXT = 16;
	public static final int TYPE_VERIFY_TIME = 15;
	public static final int TYPE_CLOCK = 12;
	public static final int TYPE_REAL_CLOCK = 13;
	public static final int TYPE_TIME_SLICE_CLONE = 14;
	public static final int TYPE_BARCODE = 20;
	public static final int TYPE_BUTTON = 23;
	
	/**
	 * Divisor for anim * t, so anim is the number of coordinate units moved per ANIM_TIMESLICE
	 * units of t.
	 */
	public static final double ANIM_TIMESLICE = 10000;
	
	/**
	 * Shapes used by getFunctionValue; NONE and any unknown value give a zero animation offset.
	 */
	public static final int ANIM_FUNC_NONE = 0;
	public static final int ANIM_FUNC_MODULUS = 1;
	public static final int ANIM_FUNC_MODULUS_INV = 2;
	public static final int ANIM_FUNC_TRIANGLE = 3;
	public static final int ANIM_FUNC_SINUS = 4;
	
	public static final int DEFAULT_LOCATION = 0;
	public static final int DEFAULT_SIZE = 0;
	public static final int DEFAULT_MAXVALUE = 127;
	public static final int DEFAULT_LINESIZE = 1;
	/**
	 * Stored alpha is XORed with 0xff in init, so this default of 0 becomes 255.
	 */
	public static final int DEFAULT_ALPHA = 0;
	public static final int DEFAULT_ARC_TIME_DURATION = 3600;
	public static final int DEFAULT_ANIM = 0;
	
	/**
	 * Each DATA_ value is an index into data and the bit number in dataMask; the same index means
	 * different things for different layer types, for example index 0 is typeface, image index or
	 * tile count.
	 */
	public static final int DATA_CLOCK_MODE = 1;
	public static final int DATA_CLOCK_MODE_MASK = 1 << DATA_CLOCK_MODE;
	public static final int DATA_CHESS_TILEX = 0;
	public static final int DATA_CHESS_TILEX_MASK = 1 << DATA_CHESS_TILEX;
	public static final int DATA_CHESS_TILEY = 1;
	public static final int DATA_CHESS_TILEY_MASK = 1 << DATA_CHESS_TILEY;
	public static final int DATA_SLICE_CLONE_TYPE = 0;
	public static final int DATA_SLICE_CLONE_TYPE_MASK = 1 << DATA_SLICE_CLONE_TYPE;
	public static final int DATA_TEXT_TYPEFACE = 0;
	public static final int DATA_TEXT_TYPEFACE_MASK = 1 << DATA_TEXT_TYPEFACE;
	public static final int DATA_TEXT_XTEXT_MAJOR = 2;
	public static final int DATA_TEXT_XTEXT_MAJOR_MASK = 1 << DATA_TEXT_XTEXT_MAJOR;
	public static final int DATA_TEXT_XTEXT_MINOR = 1;
	public static final int DATA_TEXT_XTEXT_MINOR_MASK = 1 << DATA_TEXT_XTEXT_MINOR;
	public static final int DATA_TEXT_ASPECT_RATIO = 3;
	public static final int DATA_TEXT_ASPECT_RATIO_MASK = 1 << DATA_TEXT_ASPECT_RATIO;
	public static final int DATA_TEXT_ALIGNMENT = 4;
	public static final int DATA_TEXT_ALIGNMENT_MASK = 1 << DATA_TEXT_ALIGNMENT;
	public static final int DATA_IMAGE_FILE_INDEX = 0;
	public static final int DATA_IMAGE_FILE_INDEX_MASK = 1 << DATA_IMAGE_FILE_INDEX;
	public static final int DATA_SVG_FILE_INDEX = 0;
	public static final int DATA_SVG_FILE_INDEX_MASK = 1 << DATA_SVG_FILE_INDEX;
	public static final int DATA_ARC_ANGLE = 1;
	public static final int DATA_ARC_ANGLE_MASK = 1 << DATA_ARC_ANGLE;
	public static final int DATA_ARC_START = 0;
	public static final int DATA_ARC_START_MASK = 1 << DATA_ARC_START;
	public static final int DATA_ARC_TIME_DURATION = 2;
	public static final int DATA_ARC_TIME_DURATION_MASK = 1 << DATA_ARC_TIME_DURATION;
	public static final int DATA_ROUNDRECT_ARC_WIDTH = 0;
	public static final int DATA_ROUNDRECT_ARC_WIDTH_MASK = 1 << DATA_ROUNDRECT_ARC_WIDTH;
	public static final int DATA_ROUNDRECT_ARC_HEIGHT = 1;
	public static final int DATA_ROUNDRECT_ARC_HEIGHT_MASK = 1 << DATA_ROUNDRECT_ARC_HEIGHT;
	public static final int DATA_BUTTON_ACTION = 5;
	public static final int DATA_BUTTON_ACTION_MASK = 1 << DATA_BUTTON_ACTION;

	/**
	 * The data table made from a key/value map has six slots, so only keys 0..5 can be stored.
	 */
	public static final int DATA_COUNT = 2 * 3;

	
	/**
	 * Field numbers read from the ProtocolBufferInput in init.
	 */
	public static final int KEY_TYPE = 1;
	public static final int KEY_CHILD = 2;
	public static final int KEY_BGCOLOR = 3;
	public static final int KEY_FGCOLOR = 4;
	public static final int KEY_ALPHA = 20;
	public static final int KEY_X = 6;
	public static final int KEY_Y = 7;
	public static final int KEY_WIDTH = 9;
	public static final int KEY_HEIGHT = 10;
	public static final int KEY_ANIM_X = 11;
	public static final int KEY_ANIM_Y = 12;
	public static final int KEY_LINESIZE = 18;
	public static final int KEY_MAXVALUE = 17;
	public static final int KEY_ANIM_FUNC_X = 13;
	public static final int KEY_ANIM_FUNC_Y = 14;
	public static final int KEY_INIT_X = 15;
	public static final int KEY_INIT_Y = 16;
	public static final int KEY_TEXT = 34;
	public static final int KEY_DATA_ARRAY = 33;
	public static final int KEY_DATA_MAP = 35;
	
	protected static final Logger logger = new Logger("PatternLayer");
	
	public int type;
	public int[] bgcolors;
	public int[] fgcolors;
	/**
	 * Parsed but not read by draw in this class.
	 */
	public int alpha;
	public int x;
	public int y;
	public int width;
	public int height;
	public int animx;
	public int animy;
	public int linesize = DEFAULT_LINESIZE;
	public int maxvalue = DEFAULT_MAXVALUE;
	public int animfuncx;
	public int animfuncy;
	/**
	 * Per-type parameters indexed by the DATA_ constants; null when the input had neither a map
	 * nor an array.
	 */
	public int[] data;
	/**
	 * Bit k is set when data[k] was supplied; hasData tests it so that a zero slot is not mistaken
	 * for a value.
	 */
	private int dataMask;
	/**
	 * Null for a top-level layer, which gets its timeslice from the constructor instead.
	 */
	public PatternLayer parent;
	public PatternLayer[] childs;
	/**
	 * Added to t before animating, which shifts the phase of the x and y motion.
	 */
	public long initx;
	public long inity;
	public String text;
	public PatternTimeSlice timeslice;
	/**
	 * Reused by getImageCacheKey so that each lookup does not need a new key object.
	 */
	protected PatternLayerImageCacheKey imageCacheKey;
	
	/**
	 * Sets parent before init, because init copies inherited values from it.
	 */
	public PatternLayer(PatternLayer parent, ProtocolBufferInput bytes) throws Exception
	{
		this.parent = parent;
		
		init(bytes);
	}
	
	/**
	 * Creates an empty top-level layer; fields keep their defaults until init runs.
	 */
	public PatternLayer(PatternTimeSlice timeslice)
	{
		this.timeslice = timeslice;
	}
	
	public PatternLayer(PatternTimeSlice timeslice, ProtocolBufferInput raw) throws Exception
	{
		this(timeslice);
		
		init(raw);
	}
	
	/**
	 * Reads every field from the input, with inherited values first and explicit keys second, and
	 * then builds the children last so they inherit this layer's final values.
	 */
	protected void init(ProtocolBufferInput bytes) throws Exception
	{
		int[] colors;
		// Inheritance step: a child that omits colors, line size or maxvalue uses the parent's
		// values, and the time slice always comes from the parent.
		if(parent != null)
		{
			bgcolors = parent.bgcolors;
			fgcolors = parent.fgcolors;
			timeslice = parent.timeslice;
			linesize = parent.linesize;
			maxvalue = parent.maxvalue;
		}
		
		type = bytes.getInt32(KEY_TYPE);
		
		colors = bytes.getFixedInt32Array(KEY_BGCOLOR);
		if(colors != null) bgcolors = XUtils.convertColors(colors);
		
		colors = bytes.getFixedInt32Array(KEY_FGCOLOR);
		if(colors != null) fgcolors = XUtils.convertColors(colors);
		
		// Example: a missing key gives 0 ^ 0xff = 255, and a stored 0xff gives 0.
		alpha = 0xff ^ bytes.getInt32(KEY_ALPHA, DEFAULT_ALPHA);
		
		x = bytes.getInt32(KEY_X, DEFAULT_LOCATION);
		y = bytes.getInt32(KEY_Y, DEFAULT_LOCATION);
		
		width = bytes.getInt32(KEY_WIDTH, DEFAULT_SIZE);
		height = bytes.getInt32(KEY_HEIGHT, DEFAULT_SIZE);

		animx = bytes.getInt32(KEY_ANIM_X, DEFAULT_ANIM);
		animy = bytes.getInt32(KEY_ANIM_Y, DEFAULT_ANIM);
		
		animfuncx = bytes.getInt32(KEY_ANIM_FUNC_X, ANIM_FUNC_NONE);
		animfuncy = bytes.getInt32(KEY_ANIM_FUNC_Y, ANIM_FUNC_NONE);
		
		initx = bytes.getSInt64(KEY_INIT_X, 0);
		inity = bytes.getSInt64(KEY_INIT_Y, 0);
		
		// Read with the inherited value as the default, so a child overrides only when the key is
		// present.
		linesize = bytes.getInt32(KEY_LINESIZE, linesize);
		maxvalue = bytes.getInt32(KEY_MAXVALUE, maxvalue);
		
		text = bytes.getString(KEY_TEXT);
		
		// The map form allows sparse keys; the array form below fills slots 0..length-1.
		ProtocolBufferInput dataMap = bytes.getProtocolBufferInput(KEY_DATA_MAP);
		if(dataMap != null)
		{
			data = new int[DATA_COUNT];
			
			int[] map = dataMap.getKeys();
			for(int i = 0; i < map.length; ++i)
			{
				try {
					int key = map[i];
					// A key of 6 or more, or a negative key, throws here and is caught below, so
					// that entry is skipped and its mask bit stays clear.
					data[key] = dataMap.getInt32(key);
					
					dataMask |= (1 << key);
				}
				catch(ArrayIndexOutOfBoundsException e) {}
			}
		}
		else
		{
			// For the array form every slot counts as present: a length of 3 gives dataMask (1 <<
			// 3) - 1 = 0b111.
			data = bytes.getInt32Array(KEY_DATA_ARRAY);
			if(data != null)
				dataMask = (1 << (data.length)) - 1;
		}
		
		// Each child is parsed with this layer as its parent, which lets it inherit from this
		// layer's completed fields.
		ProtocolBufferInput[] childbytes = bytes.getProtocolBufferInputArray(KEY_CHILD);
		if(childbytes != null)
		{
			childs = new PatternLayer[childbytes.length];
			int i = 0;
			// The loop has no bound check; it ends when childs[i] passes the array end and the
			// exception is caught.
			try {
				while(true)
				{
					childs[i] = new PatternLayer(this, childbytes[i]);
					
					++i;
				}
			}
			catch(ArrayIndexOutOfBoundsException e) {}
		}
	}
	
	/**
	 * True only when every bit in mask is set, so callers can demand several data slots at once.
	 */
	public boolean hasData(int mask)
	{
		return (dataMask & mask) == mask;
	}

	/**
	 * Maps a time-scaled value onto 0..modulus (or the given shape) for animation; modulus is the
	 * layer's maxvalue.
	 */
	public static double getFunctionValue(int func, double x, int modulus)
	{
		switch(func)
		{
		// Sawtooth. With modulus 127, x = 130 gives 130 % 128 = 2.
		case ANIM_FUNC_MODULUS:
			x = x % (modulus + 1.);
			break;
		// Reversed sawtooth. With modulus 127, x = 130 gives 127 - 2 = 125.
		case ANIM_FUNC_MODULUS_INV:
			x = modulus - (x % (modulus + 1.));
			break;
		// Triangle wave that starts mid-range. With modulus 127 (total 128, half 64, quarter 32):
		// x=0→64, x=31→126, x=32→128, x=95→2, x=96→0, x=127→62.
		case ANIM_FUNC_TRIANGLE:
			int totalrange = (modulus + 1);
			int halfrange = totalrange / 2;
			int quarterrange = totalrange / 4;
			
			x = x % totalrange;
			
			if(x < quarterrange)
			{
				// 0 -> quarterrange
				x = halfrange + 2 * x;
			}
			else if((x >= quarterrange) && (x < 3 * quarterrange))
			{
				// quarterrange -> 3 * quarterrange
				x = totalrange + halfrange - 2 * x;
			}
			else
			{
				// 3 * quarterrange -> totalrange
				x = 2 * x - totalrange - halfrange;
			}
			break;
		// Sine wave around the middle. With modulus 127 the middle is 64, and x = 31.75 gives 64 +
		// 64 = 128; the period here is modulus, not modulus + 1.
		case ANIM_FUNC_SINUS:
			halfrange = (modulus + 1) / 2;
			x = halfrange +  halfrange * Math.sin((2 * Math.PI * x) / modulus);
			break;
		default:
			x = 0;
			break;
		}
		
		return x;
	}
	
	/**
	 * Scales a 0..maxvalue coordinate to 0..range-1 pixels. Example: maxvalue 127 and range 255
	 * give 127 → 254.
	 */
	private float getScreenLocation(double x, float range)
	{
		return (float)((x * (range - 1)) / maxvalue);
	}
	
	/**
	 * A size of 0 means fill the whole parent range. Otherwise it is scaled like a location but
	 * capped at range: range 200, wh 64 and maxvalue 127 give 64*200/127 ≈ 100.8.
	 */
	private float getSize(int wh, float range)
	{
		if(wh == 0)
		{
			return range;
		}
		
		return Math.min(range, getScreenLocation(wh, range + 1));
	}
	
	/**
	 * Returns the pixel position of one axis as the parent origin plus a scaled offset made of the
	 * static coordinate xy and the animation value.
	 */
	private float getLocation(int animfunc, int anim, long t, int xy, float parentloc, int wh, float range, float thickness)
	{
		// parentloc: parent.x
		// range: parent.width
		// thickness: fix.width
		
		if(wh == 0)
		{
			return parentloc;
		}
		
		// anim * t is computed in long arithmetic because t is long, and is then converted to
		// double before dividing by ANIM_TIMESLICE.
		double a = anim * t;
		double x = (a / ANIM_TIMESLICE);
		x = getFunctionValue(animfunc, x, maxvalue);
		
		// Sawtooth motion starts one thickness before the parent edge and scales over range +
		// thickness, so the layer slides in from outside. Example: range 200 and thickness 50 give
		// parentloc - 50 at 0 and parentloc + 199 at 127.
		if(animfunc == ANIM_FUNC_MODULUS || animfunc == ANIM_FUNC_MODULUS_INV)
		{
			parentloc -= thickness;
			x = xy + x;
			x = getScreenLocation(x, range + thickness);
		}
		else
		{
			// Other functions scale over range - thickness so the layer stays inside. Example:
			// range 200, thickness 50 and a value of 127 give an offset of 149, so the layer's
			// right edge lands at 199.
			x = xy + x;
			x = getScreenLocation(x, range - thickness);
		}

		// Offsets are relative to the parent box, so nested layers compose their positions.
		x = parentloc + x;

		return (float)x;
	}
	
	/**
	 * Paints this layer into the parent box (ix, iy, width, height) at time t, then paints the
	 * children inside this layer's own box; buttons collects hit areas across the whole tree.
	 */
	public void draw(Canvas canvas, XPaint defaultpaint, long t, float ix, float iy, float width, float height, Region region, List<TicketButton> buttons)
	{
		// Outline drawing changes style and stroke width on this copy, so defaultpaint keeps its
		// fill style for sibling layers.
		XPaint strokepaint = defaultpaint.clone();
		
		float w = getSize(this.width, width);
		float h = getSize(this.height, height);
		// Each axis is located using its own size as the thickness, so the animation knows how far
		// the layer must travel.
		float xx = getLocation(animfuncx, animx, initx + t, x, ix, this.width, width, w);
		float yy = getLocation(animfuncy, animy, inity + t, y, iy, this.height, height, h);
		
		// Line width is scaled against the smaller side of the parent, so borders stay uniform on
		// both axes.
		float ls = Math.min(width, height);
		float l, b;
		
		
		// l is half the border width rounded up, and b is the full width. Example: ls 200,
		// linesize 1 and maxvalue 127 give 199/127 ≈ 1.57, so l = ceil(0.78) = 1 and b = 2.
		if((fgcolors != null) && ((fgcolors.length > 0)))
		{
			l = getScreenLocation(linesize, ls);
			l = (float)Math.ceil(l / 2);
			b = l * 2;
		}
		else
		{
			l = 0;
			b = 0;
		}
		
		
		
		// Children are laid out against the parent box, not the clip box; the clip only limits
		// what they paint. The return skips the drawChilds call at the end of this method.
		if(type == TYPE_CLIPRECT)
		{
			DrawUtils.clipRect(canvas, xx, yy, w, h);
			
			drawChilds(canvas, defaultpaint, t, ix, iy, width, height, region, buttons);
			
			canvas.restore();
			
			return;
		}
		
		// Each layer reached here needs a timeslice, set by the constructor or inherited from the
		// parent, to reach the ticket.
		PatternTicket ticket = timeslice.ticket;
		
		switch(type)
		{
		case TYPE_CHESS:
			drawChess(canvas, defaultpaint, xx, yy, w, h);
			break;
			
		// The foreground is filled l pixels larger on every side and the background l pixels
		// smaller, so a border of width b straddles the box edge.
		case TYPE_RECT:
			if(fgcolors != null && fgcolors.length > 0)
			{
				DrawUtils.fillRect(canvas, xx - l, yy - l, w + b, h + b, fgcolors[0]);
			}
			
			if(bgcolors != null && bgcolors.length > 0)
			{
				if(l == 0)
				{
					DrawUtils.fillRect(canvas, xx, yy, w, h, bgcolors[0]);
				}
				else
				{
					DrawUtils.fillRect(canvas, xx + l, yy + l, w - b, h - b, bgcolors[0]);
				}
			}
			break;
		// Drawn only when both corner sizes are present; data[0] and data[1] are the arc width and
		// height slots.
		case TYPE_ROUNDRECT:
			if(hasData(DATA_ROUNDRECT_ARC_WIDTH_MASK | DATA_ROUNDRECT_ARC_HEIGHT_MASK))
			{
				float arc_w = getScreenLocation(data[0], width);
				float arc_h = getScreenLocation(data[1], height);
				
				if(bgcolors != null && bgcolors.length > 0)
				{
					if(_bgrect == null)
					{
						_bgrect = new RectF();
					}
					
					if(l == 0)
					{
						_bgrect.set(xx, yy, xx + w, yy + h);
					}
					else
					{
						_bgrect.set(xx + l, yy + l, xx + w - l, yy + h - l);
					}
					
					defaultpaint.setColor(bgcolors[0]);
					// drawRoundRect takes radii, so the corner sizes are halved.
					canvas.drawRoundRect(_bgrect, arc_w / 2, arc_h / 2, defaultpaint);
				}
				
				if(fgcolors != null && fgcolors.length > 0)
				{
					if(_fgrect == null)
					{
						_fgrect = new RectF();
					}
					
					_fgrect.set(xx, yy, xx + w, yy + h);

					// Android strokes are centered on the path, so a stroke of width b on the
					// unshrunk rect meets the fill that was inset by l.
					strokepaint.setStyle(Paint.Style.STROKE);
					strokepaint.setStrokeWidth(b);
					strokepaint.setColor(fgcolors[0]);
					canvas.drawRoundRect(_fgrect, arc_w / 2, arc_h / 2, strokepaint);
				}
			}
			break;
		// Same fill-then-outline layering as the rounded rectangle, without corner data.
		case TYPE_ELLIPSE:
			if(bgcolors != null && bgcolors.length > 0)
			{
				if(_bgrect == null)
				{
					_bgrect = new RectF();
				}
				
				if(l == 0)
				{
					_bgrect.set(xx, yy, xx + w, yy + h);
				}
				else
				{
					_bgrect.set(xx + l, yy + l, xx + w - l, yy + h - l);
				}
				
				defaultpaint.setColor(bgcolors[0]);
				canvas.drawOval(_bgrect, defaultpaint);
			}

			if(fgcolors != null && fgcolors.length > 0)
			{
				if(_fgrect == null)
				{
					_fgrect = new RectF();
				}
				
				_fgrect.set(xx, yy, xx + w, yy + h);

				strokepaint.setStyle(Paint.Style.STROKE);
				strokepaint.setStrokeWidth(b);
				strokepaint.setColor(fgcolors[0]);
				canvas.drawOval(_fgrect, strokepaint);
			}
			break;
		case TYPE_IMAGE:
			if(hasData(DATA_IMAGE_FILE_INDEX_MASK))
			{
				Bitmap image = ticket.getImage(this, data[0], (int)w, (int)h);
				if(image != null)
				{
					// The bitmap may not match the box, so it is centered on the box center.
					canvas.drawBitmap(image, xx + (w / 2) - (image.getWidth() / 2), yy + (h / 2) - (image.getHeight() / 2), null);
				}
			}
			break;
		// Unlike TYPE_IMAGE, the SVG bitmap is placed at the top-left corner of the box.
		case TYPE_SVG:
			if(hasData(DATA_SVG_FILE_INDEX_MASK))
			{
				Bitmap svg = ticket.getSVGBitmap(this, data[0], (int)w, (int)h);
				if(svg != null)
				{
					canvas.drawBitmap(svg, xx, yy, null);
				}
			}
			break;
		case TYPE_TEXT:
		case TYPE_VERIFY_TEXT:
		case TYPE_VALID_TIME_LEFT:
		case TYPE_BEFORE_VALID_TIME_LEFT:
		case TYPE_VERIFY_TIME:
		case TYPE_CLOCK:
		case TYPE_REAL_CLOCK:
			String s;
			int locale;
			int aspectRatio;
			// Picks the string: a resolved resource when a minor id is present (major defaults to
			// MOBITIME), otherwise the parsed text.
			if(type == TYPE_TEXT)
			{
				if(hasData(DATA_TEXT_XTEXT_MINOR_MASK))
				{
					int minor = data[DATA_TEXT_XTEXT_MINOR];
					int major = hasData(DATA_TEXT_XTEXT_MAJOR_MASK) ? data[DATA_TEXT_XTEXT_MAJOR]
																	: MobiTimeApplication.MOBITIME;

					s = MobiTimeApplication.instance.resolveString(major, minor);
				}
				else
				{
					s = text;
				}
			}
			else if(type == TYPE_VERIFY_TEXT)
			{
				if(ticket.lastVerifyLogEvent != null)
				{
					s = ticket.lastVerifyLogEvent.text;
				}
				else
				{
					s = text;
				}
			}
			else
			{
				// The time types take the locale id from the minor slot, otherwise from a fixed
				// default that depends on the type.
				locale = hasData(DATA_TEXT_XTEXT_MINOR_MASK) ? data[DATA_TEXT_XTEXT_MINOR]
						: ((type == TYPE_VALID_TIME_LEFT || type == TYPE_BEFORE_VALID_TIME_LEFT) ? 2062 : 14);
				
				// TYPE_CLOCK shows the device's current time in the region's zone, while
				// TYPE_REAL_CLOCK shows t in the zone of the ticket preview's region.
				if(this.type == TYPE_CLOCK)
				{
					s = StringUtils.dateToText(System.currentTimeMillis(), locale, RegionTimeZone.getTimeZoneForRegion(region));
				}
				else if(this.type == TYPE_REAL_CLOCK)
				{
					s = StringUtils.dateToText(t, locale, XUtils.getTimeZone(ticket.preview.region));
				}
				else if(this.type == TYPE_VERIFY_TIME)
				{
					PTLogEvent logevent = ticket.lastVerifyLogEvent;
					if(logevent != null)
					{
						s = StringUtils.dateToText(logevent.time, locale, RegionTimeZone.getTimeZoneForRegion(region));
					}
					else
					{
						s = text;
					}
				}
				else if(this.type == TYPE_VALID_TIME_LEFT)
				{
					// Time left until validend; once it is negative s is null and nothing is
					// drawn.
					long duration = ticket.preview.validend - t;
					
					if(duration >= 0)
					{
						s = StringUtils.durationToText(duration, locale);
					}
					else
					{
						s = null;
					}
				}
				else if(this.type == TYPE_BEFORE_VALID_TIME_LEFT)
				{
					long duration = ticket.preview.validstart - t;
					
					if(duration >= 0)
					{
						s = StringUtils.durationToText(duration, locale);
					}
					else
					{
						s = null;
					}
				}
				else
				{
					s = null;
				}
			}

			// The text is drawn only when a foreground color exists, and s is null for expired
			// durations.
			aspectRatio = hasData(DATA_TEXT_ASPECT_RATIO_MASK) ? data[DATA_TEXT_ASPECT_RATIO] : TEXT_ASPECT_RATIO_NONE;
			
			if((fgcolors != null) && (fgcolors.length > 0))
			{
				if(s != null)
				{
					// The fitted paint is rebuilt only when the box size changes, so a new string
					// in an unchanged box is drawn with the size fitted to the earlier string.
					if((_textp == null) || (w != _lastwidth) || (h != _lastheight))
					{
						XPaint p = XPaint.p.clone();
						
						// Slot 0 is read without hasData, so a data table from a map without that
						// key gives style 0, normal.
						if(data != null && data.length >= 1)
						{
							int style = data[DATA_TEXT_TYPEFACE];
							if((style & Typeface.ITALIC) != 0)
							{
								p.setTypeface(Typeface.create(Typeface.SERIF, style));
							}
							else
							{
								p.setTypeface(Typeface.defaultFromStyle(style));
							}
						}
						
						p.setColor(this.fgcolors[0]);

						// Scales the size so the string width equals w. Example: a width of 100 at
						// size 20 with w 150 gives size 30.
						if(aspectRatio == TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH)
						{
							p.setTextSize((w / DrawUtils.getStringWidth(p, s)) * p.getTextSize());
						}
						else if(aspectRatio == TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT)
						{
							p.setTextSize((h / DrawUtils.getStringHeight(p, s)) * p.getTextSize());
						}
						else
						{
							// Fits the height first, then sets the horizontal scale to w / width,
							// which can also stretch text that is too narrow.
							p.setTextSize((h / DrawUtils.getStringHeight(p, s)) * p.getTextSize());
							float scalex = w / DrawUtils.getStringWidth(p, s);
							
							
							// Measured width may not scale exactly with scaleX, so up to three
							// attempts shrink the scale by 5% each until the string fits; the last
							// scale is kept even if it still overflows.
							for(int i = 0; i < 3; ++i)
							{
								p.setTextScaleX(scalex);
								
								if(DrawUtils.getStringWidth(p, s) <= w)
								{
									break;
								}
								
								scalex = (float)(scalex * 0.95);
							}
						}

						_textwidth = DrawUtils.getStringWidth(p, s);
						_textheight = DrawUtils.getStringHeight(p, s);
						_textp = p;
						_lastwidth = w;
						_lastheight = h;
					}
					
					float textx = xx;
					float texty = yy;
					
					// Alignment is applied only when an aspect ratio is set; without data the
					// default is CENTER.
					if(aspectRatio != TEXT_ASPECT_RATIO_NONE)
					{
						int alignment;
						if(hasData(DATA_TEXT_ALIGNMENT_MASK))
						{
							alignment = data[DATA_TEXT_ALIGNMENT];
						}
						else
						{
							alignment = TEXT_ALIGNMENT_CENTER;
						}
						
						
						// Metrics are taken at (xx, yy) so the TOP and BOTTOM offsets below can
						// use absolute text edges.
						DrawUtils.XMetrics metrics = DrawUtils.getXMetrics(_textp, s, xx, yy);
						
						if(aspectRatio == TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH)
						{
							if((alignment & TEXT_ALIGNMENT_VCENTER) != 0)
							{
								texty = yy - ((_textheight - h) / 2);
							}
						}
						else if(aspectRatio == TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT)
						{
							// The checks run in order, so LEFT overrides HCENTER and RIGHT
							// overrides both. The alignment stays set on the cached paint for
							// later frames.
							if((alignment & TEXT_ALIGNMENT_HCENTER) != 0)
							{
								textx = xx + (w / 2);
								_textp.setTextAlign(Paint.Align.CENTER);
							}

							if((alignment & TEXT_ALIGNMENT_LEFT) != 0)
							{
								_textp.setTextAlign(Paint.Align.LEFT);
								textx = xx;
							}

							if((alignment & TEXT_ALIGNMENT_RIGHT) != 0)
							{
								textx = xx + w;
								_textp.setTextAlign(Paint.Align.RIGHT);
							}
						}
						
						// TOP and BOTTOM are checked after the axis-specific step; BOTTOM wins
						// when both are set.
						if((alignment & TEXT_ALIGNMENT_TOP) != 0)
						{
							texty = yy - (metrics.getTextTop() - yy);
						}
						
						if((alignment & TEXT_ALIGNMENT_BOTTOM) != 0)
						{
							texty = yy + h - metrics.getTextBottom() + yy;
						}
					}
					
					DrawUtils.drawString(canvas, _textp, s, textx, texty);
				}
			}
			break;
			
		// Draws another time slice, chosen by type and t, inside this layer's box. The equality
		// check keeps a slice from redrawing itself through its own clone layer.
		case TYPE_TIME_SLICE_CLONE:
			if(hasData(DATA_SLICE_CLONE_TYPE_MASK))
			{
				PatternTimeSlice slice = ticket.findTimeSlice((byte)data[DATA_SLICE_CLONE_TYPE], t);
				if((slice != null) && (!slice.equals(timeslice)))
				{
					slice.draw(canvas, defaultpaint, t, xx, yy, w, h, region, buttons);
				}
			}
			break;
			
		// arc stays -1 when a time arc has run out, which suppresses drawing below.
		case TYPE_ARC:
		case TYPE_VALID_TIME_ARC:
		case TYPE_BEFORE_VALID_TIME_ARC:
			int presentationSize;
			int ang = -1;
			int arc = -1;
			boolean useCenter = true;
			if(type == TYPE_ARC)
			{
				if(hasData(DATA_ARC_START_MASK | DATA_ARC_ANGLE_MASK))
				{
					// Converts counter-clockwise data angles to Android's clockwise sweep.
					// Example: start 0 and angle 90 give ang 270 with sweep 90, from the top to
					// three o'clock on screen.
					ang =  360 - data[DATA_ARC_START] - data[DATA_ARC_ANGLE];
					arc = data[DATA_ARC_ANGLE];
				}
				else
				{
					ang = 0;
					arc = 360;
				}
			}
			else
			{
				long useDate;
				if(type == TYPE_VALID_TIME_ARC)
				{
					useDate = ticket.preview.validend;
				}
				else
				{
					useDate = ticket.preview.validstart;
				}
				
				// Remaining time in the units of t and validstart/validend; the data duration in
				// seconds is multiplied by 1000 to match.
				long validEnd = useDate - t;
				
				// 270 degrees is the top of the arc
				int startAngle = 270;

				if(validEnd > 0)
				{
					if(hasData(DATA_ARC_START_MASK))
					{
						startAngle += data[DATA_ARC_START];
					}
					
					long duration;
					
					// The duration comes from data in seconds, else from the validity period for
					// TYPE_VALID_TIME_ARC, else one hour.
					if(hasData(DATA_ARC_TIME_DURATION_MASK))
					{
						duration = data[DATA_ARC_TIME_DURATION] * 1000l;
					}
					else
					{
						if(type == TYPE_VALID_TIME_ARC)
						{
							duration = ticket.preview.validend - ticket.preview.validstart;
						}
						else
						{
							// default to one hour
							duration = 60 * 60 * 1000;
						}
					}
					
					// The sweep shrinks with the remaining time and is capped at a full circle.
					// Example: 15 minutes left of one hour gives arc 90 and ang 270 - 90 = 180, so
					// the sweep ends at the top.
					arc = (int)(validEnd * 360 / duration);
					
					if(arc > 360) arc = 360;
					ang = (startAngle - arc);
				}
			}

			// Only arc marks that nothing is drawn: a start angle of -1 is a real one.
			if(arc != -1)
			{
				if(bgcolors != null && bgcolors.length > 0)
				{
					if(_bgrect == null)
					{
						_bgrect = new RectF();
					}
					
					if(l == 0)
					{
						_bgrect.set(xx, yy, xx + w, yy + h);
					}
					else
					{
						_bgrect.set(xx + l, yy + l, xx + w - l, yy + h - l);
					}
					
					defaultpaint.setColor(bgcolors[0]);
					// useCenter is true here, so the fill is a pie wedge that reaches the center.
					canvas.drawArc(_bgrect, ang, arc, useCenter, defaultpaint);
				}

				if(fgcolors != null && fgcolors.length > 0)
				{
					if(_fgrect == null)
					{
						_fgrect = new RectF();
					}
					
					_fgrect.set(xx, yy, xx + w, yy + h);

					// The outline strokes only the curved edge, not the radii to the center.
					useCenter = false;
					strokepaint.setStyle(Paint.Style.STROKE);
					strokepaint.setStrokeWidth(b);
					strokepaint.setColor(fgcolors[0]);
					canvas.drawArc(_fgrect, ang, arc, useCenter, strokepaint);
				}
			}
			break;
			
		// Uses the configured physical size in millimeters when one is set; otherwise the barcode
		// fills the box.
		case TYPE_BARCODE:
			int size = 0;
			
			if((ticket.matrixBarcodeConfig != null) && (ticket.matrixBarcodeConfig.realPresentationSize > 0))
			{
				size = ticket.matrixBarcodeConfig.realPresentationSize;
			}
			else
			{
				size = 0;
			}
			
			if(size > 0)
			{
				// Converts millimeters to pixels with the system display metrics, so the printed
				// size stays constant across screen densities.
				presentationSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, size, Resources.getSystem().getDisplayMetrics()));
				
				int presentationHeight = presentationSize;
				if(presentationHeight > h) presentationHeight = (int)h;
				
				int presentationWidth = presentationSize;
				if(presentationWidth > w) presentationWidth = (int)w;
				
				int ph = 0;
				int pw = 0;
				if((ticket.matrixBarcode != null))
				{
					ph = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ticket.matrixBarcode.height, Resources.getSystem().getDisplayMetrics()));
					pw = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ticket.matrixBarcode.width, Resources.getSystem().getDisplayMetrics()));
				}
				
				// After being capped to the box, the size is raised to the barcode's own dp size,
				// so the barcode can end up larger than the box.
				if(presentationHeight < ph)
				{
					presentationHeight = ph;
				}
				
				if(presentationWidth < pw)
				{
					presentationWidth = pw;
				}
				
				// Centers the barcode; a barcode larger than the box gives negative offsets and
				// overhangs it equally on both sides.
				float barcodex = xx + ((w - presentationWidth) / 2);
				float barcodey = yy + ((h - presentationHeight) / 2);
				
				Bitmap bm = ticket.getBarcodeBitmap(this, presentationWidth, presentationHeight);
				
				if(bm != null)
				{
					canvas.drawBitmap(bm, barcodex, barcodey, null);
				}
			}
			else
			{
				Bitmap bm = ticket.getBarcodeBitmap(this, (int)w, (int)h);
				
				if(bm != null)
				{
					canvas.drawBitmap(bm, xx, yy, null);
				}
			}
			break;
			
		// The label is resolved the same way as TYPE_TEXT; a missing action slot gives 0,
		// BUTTON_ACTION_NONE.
		case TYPE_BUTTON:
			String buttonText;
			if(hasData(DATA_TEXT_XTEXT_MINOR_MASK))
			{
				int minor = data[DATA_TEXT_XTEXT_MINOR];
				int major = hasData(DATA_TEXT_XTEXT_MAJOR_MASK) ? data[DATA_TEXT_XTEXT_MAJOR]
																: MobiTimeApplication.MOBITIME;

				buttonText = MobiTimeApplication.instance.resolveString(major, minor);
			}
			else
			{
				buttonText = text;
			}
			
			int action = hasData(DATA_BUTTON_ACTION_MASK) ? data[DATA_BUTTON_ACTION] : 0;
			
			int buttonX0 = (int)xx;
			int buttonX1 = (int)(xx + w);
			int buttonY0 = (int)yy;
			int buttonY1 = (int)(yy + h);
			// A button is matched by its exact truncated pixel edges, so each frame reuses the
			// registered button while the layout is stable and adds a new one when it moves.
			TicketButton ticketbutton = getTicketButton(buttons, buttonX0, buttonY0, buttonX1, buttonY1);
			
			if(ticketbutton == null)
			{
				buttons.add(new TicketButton(buttonX0, buttonY0, buttonX1, buttonY1, action));
			}
			
			if(bgcolors != null && bgcolors.length > 0)
			{
				if(l == 0)
				{
					// The corner radius is a fixed 20 pixels; a second background color, when
					// present, is painted over the first while the button is touched.
					DrawUtils.fillRoundRect(canvas, xx, yy, w, h, 20, 20, bgcolors[0]);
					
					if(ticketbutton != null && ticketbutton.isTouching() && bgcolors.length > 1)
					{
						DrawUtils.fillRoundRect(canvas, xx, yy, w, h, 20, 20, bgcolors[1]);
					}
				}
				else
				{
					DrawUtils.fillRoundRect(canvas, xx + l, yy + l, w - b, h - b, 20, 20, bgcolors[0]);
					if(ticketbutton != null && ticketbutton.isTouching() && bgcolors.length > 1)
					{
						DrawUtils.fillRoundRect(canvas, xx + l, yy + l, w - b, h - b, 20, 20, bgcolors[1]);
					}
				}
			}
			
			if((fgcolors != null) && (fgcolors.length > 0))
			{
				if(buttonText != null)
				{
					if((_textp == null) || (w != _lastwidth) || (h != _lastheight))
					{
						XPaint p = XPaint.p.clone();
						
						if(data != null && data.length >= 1)
						{
							int style = data[DATA_TEXT_TYPEFACE];
							if((style & Typeface.ITALIC) != 0)
							{
								p.setTypeface(Typeface.create(Typeface.SERIF, style));
							}
							else
							{
								p.setTypeface(Typeface.defaultFromStyle(style));
							}
						}
						
						p.setColor(this.fgcolors[0]);

						// Scales the text so its height is a third of the button height.
						p.setTextSize((h / 3 / DrawUtils.getStringHeight(p, buttonText)) * p.getTextSize());

						_textwidth = DrawUtils.getStringWidth(p, buttonText);
						_textheight = DrawUtils.getStringHeight(p, buttonText);
						_textp = p;
						_lastwidth = w;
						_lastheight = h;
					}
					
					float textx = xx + (w / 2);
					_textp.setTextAlign(Paint.Align.CENTER);

					// Centered horizontally through the paint's CENTER alignment and placed half
					// the text height above the vertical middle.
					float texty = yy + (h / 2) - (_textheight / 2);
					
					DrawUtils.drawString(canvas, _textp, buttonText, textx, texty);
				}
			}
			break;
		}
		
		// Children use this layer's computed box, so their coordinates are relative to it.
		drawChilds(canvas, defaultpaint, t, xx, yy, w, h, region, buttons);
	}

	
	/**
	 * The last two arguments receive the right and bottom edges, not sizes; when several buttons
	 * match, the last one in the list is returned.
	 */
	protected TicketButton getTicketButton(List<TicketButton> buttons, int x, int y, int w, int h)
	{
		TicketButton result = null;
		for(TicketButton button : buttons)
		{
			if(button.equals(x, y, w, h))
			{
				result = button;
			}
		}
		
		return result;
	}
	
	protected void drawChilds(Canvas canvas, XPaint defaultpaint, long t, float xx, float yy, float w, float h, Region region, List<TicketButton> buttons)
	{
		if(childs != null)
		{
			try
			{
				int i = 0;
				// Children paint in array order, so later ones cover earlier ones; the loop ends
				// through the caught exception past the last index.
				while(true)
				{
					childs[i].draw(canvas, defaultpaint, t, xx, yy, w, h, region, buttons);
					
					++i;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				// intentionally caught
			}
		}
	}
	
	/**
	 * Drawing objects kept across frames so that draw does not allocate them each time.
	 */
	private RectF _bgrect;
	private RectF _fgrect;
	/**
	 * Cached fitted text paint, shared by the text and button branches, together with the box size
	 * it was fitted to and its measured text size.
	 */
	private XPaint _textp;
	private float _lastwidth;
	private float _lastheight;
	private float _textwidth;
	private float _textheight;

	/**
	 * Fills a grid of xtiles by ytiles cells, cycling through bgcolors in row-major order across
	 * rows. Example: two colors and three columns give c0 c1 c0 and then c1 c0 c1, while an even
	 * column count repeats the same row.
	 */
	public void drawChess(Canvas canvas, XPaint paint, float x, float y, float width, float height)
	{
		if(bgcolors != null && bgcolors.length > 0)
		{
			if(hasData(DATA_CHESS_TILEX_MASK | DATA_CHESS_TILEY_MASK))
			{
				int f = paint.getFlags();
				// Anti-aliasing is turned off so that adjacent tiles do not blend at their shared
				// edges; the original flags are restored afterwards.
				paint.setAntiAlias(false);
				int xtiles = data[DATA_CHESS_TILEX];
				int ytiles = data[DATA_CHESS_TILEY];
				float blockwidth = width / xtiles;
				float blockheight = height / ytiles;
				int bgIndex = 0;
				for(int i = 0; i < ytiles; ++i)
				{
					float currX = x;
					for(int j = 0; j < xtiles; ++j)
					{
						paint.setColor(bgcolors[bgIndex]);
						
						canvas.drawRect(currX, y, currX + blockwidth, y + blockheight, paint);
						
						++bgIndex;
						if(bgIndex >= bgcolors.length) bgIndex = 0;
						currX += blockwidth;
					}
					y += blockheight;
				}
				paint.setFlags(f);
			}
		}
	}
	
	/**
	 * Returns this layer's cache key for an index and size, creating it on the first call and
	 * afterwards taking whatever instance(index, w, h) returns.
	 */
	protected PatternLayerImageCacheKey getImageCacheKey(int index, int w, int h)
	{
		if(imageCacheKey == null)
		{
			imageCacheKey = new PatternLayerImageCacheKey(index, w, h);
		}
		else
		{
			imageCacheKey = imageCacheKey.instance(index, w, h);
		}
		
		return imageCacheKey;
	}
}
