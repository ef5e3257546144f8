/*
 * Decodes a compressed, key-tagged timetable header into public fields, and supplies shared
 * helpers for display text, note bitmasks, weekday bitmasks and minute-of-day arithmetic. The
 * constructor sets defaults for colors, region and day limit, uncompresses the bytes and passes
 * the parsed tree to readInput, which subclasses can override. The note helpers walk a Note array
 * together with an int mask, where bit i selects notes[i]. The minute helpers shift times by
 * daylimit, so a service day that runs past midnight sorts as one increasing range.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

public abstract class AbstractTimetable implements Serializable {

    private static final long serialVersionUID = 184749078114300201L;

    /* Keys of params */
    public static final byte KEY_VERSION = 1;
    public static final byte KEY_NAME = 2;
    public static final byte KEY_VALID_FROM = 3;
    public static final byte KEY_VALID_TO = 4;
    public static final byte KEY_VALID_FROM_TEXT = 5;
    public static final byte KEY_VALID_TO_TEXT = 6;
    public static final byte KEY_VALID_TEXT = 7;
    public static final byte KEY_REGION = 8;
    public static final byte KEY_FLAGS = 9;
    public static final byte KEY_DAYLIMIT = 10;
    public static final byte KEY_COLORS = 11;
    public static final byte KEY_DAYCOLORS = 12;
    public static final byte KEY_LINENO = 13;
    public static final byte KEY_LINE_TYPE = 14;
    public static final byte KEY_LINE_TYPE_XTEXT = 15;
    public static final byte KEY_LINE_DESC = 17;
    public static final byte KEY_TIMETABLE_LINE_NO = 18;
    public static final byte KEY_DIRECTION = 16;
    public static final byte KEY_VIEW = 19;
    /* Flags */
    public static final byte FLAG_ORIENTATION = 1;
    /**
     * Bit flags combined in the flags field; in this class only FLAG_BOLD_TIMING_POINTS is tested,
     * by getInformationText.
     */
    public static final byte FLAG_SHOW_DAYS = 1 << 1;
    public static final byte FLAG_BOLD_TIMING_POINTS = 1 << 2;
    /* Constants */
    public static final int COLOR_BACKGROUND = 0;
    /**
     * Indices into the colors array, matching the positions in COLORS_DEFAULT.
     */
    public static final int COLOR_TEXT = 1;
    public static final int COLOR_HEADER1 = 2;
    public static final int COLOR_HEADER2 = 3;
    public static final int COLOR_TABLEHEADER1 = 4;
    public static final int COLOR_TABLELINE = 5;
    public static final int COLOR_PASSED = 6;
    public static final int COLOR_TIMENOTE = 7;
    public static final int COLOR_TABLEHEADER2 = 8;
    public static final int COLOR_HEADERTEXT = 9;
    public static final int COLOR_PASSEDTEXT = 10;
    public static final int COLOR_TEXT_LIKE_HEADER = 11;

    public static final byte VIEW_REGULAR = 0;
    public static final byte VIEW_CONTINENTAL = 1;

    /**
     * Seven day-name string resources; DAY_IDS[i] belongs to bit i of a day mask in getDayName and
     * getWeekdayDescription.
     */
    public static final int[] DAY_IDS = {R.string.tr_16_161, R.string.tr_16_162, R.string.tr_16_163, R.string.tr_16_164, R.string.tr_16_165, R.string.tr_16_166, R.string.tr_16_167};

    /**
     * Default ARGB colors, used as the initial colors array and as the fallback passed to
     * XUtils.readColors; it has thirteen entries, one more than the COLOR_ constants name.
     */
    public static final int[] COLORS_DEFAULT = {0xFFFFFFFF, 0xFF000000, 0xFFD1D1D1, 0xFF939393, 0xFFEEEEEE, 0xFFBBBBBB,
            0xFFDDDDDD, 0xFF800000, 0xFFEEEEEE, 0xFF000000, 0xFF000000, 0xFFBBBBBB, 0xFFFF0000};

    public static final byte[] EMPTY_CHECKSUM = new byte[0];
    protected static final Logger logger = new Logger("AbstractTimetable");

    /* Minuter per dygn */
    public static final int DAYMINUTES = 1440;
    /* Gränsen mellan eftermiddag/kväll och natt */
    public static final int DAYLIMIT = 210;

    /**
     * Half of DAYMINUTES; getMinutesDiff uses it to decide when a difference has wrapped past
     * midnight.
     */
    public static final short HALF_DAY = 720;
    public String name;
    public String validtext;
    public String validFromText;
    public String validToText;
    /**
     * Milliseconds, converted from the seconds stored in the tree; 0 when the key is absent.
     */
    public long validfrom, validto;
    public int flags;
    public int region;
    /**
     * Minute of the day at which the service day starts; the default DAYLIMIT of 210 is 03:30.
     */
    public short daylimit;
    public int[] colors;
    public int[][] daycolors;
    /**
     * Parallel to daycolors: days[i] is the byte read just before the color block daycolors[i].
     */
    public byte[] days;
    public String[] linenos;
    public String lineType;
    public int lineTypeXTextID;
    public String lineDesc;
    public String lineNumber;
    public byte view;

    /**
     * Defaults are set first because readInput only overwrites region, flags and daylimit when
     * reading them succeeds. Since readInput runs inside this constructor, a subclass override
     * executes before that subclass's own field initializers.
     */
    public AbstractTimetable(byte[] data) throws IOException {
        colors = COLORS_DEFAULT;
        region = -1;
        daylimit = DAYLIMIT;
        // An IOException from uncompressing is passed on to the caller, and no object is created.
        ProtocolBufferInput tree = new ProtocolBufferInput(IOUtils.uncompress(data));
        readInput(tree);

    }

    /**
     * Each key is read on its own, so a missing or bad value affects only its own field; the try
     * blocks keep the constructor's default when getInt32 throws IllegalArgumentException.
     */
    protected void readInput(ProtocolBufferInput tree) {
        name = tree.getString(KEY_NAME);
        lineType = tree.getString(KEY_LINE_TYPE);
        // -1 marks "no line-type text", which getInformationText checks before resolving it.
        lineTypeXTextID = tree.getInt32(KEY_LINE_TYPE_XTEXT, -1);
        lineDesc = tree.getString(KEY_LINE_DESC);
        lineNumber = tree.getString(KEY_TIMETABLE_LINE_NO);

        // On failure region stays -1, and that value is then handed to RegionTimeZone in
        // getNowMinutes.
        try {
            region = tree.getInt32(KEY_REGION);
        } catch (IllegalArgumentException iae) {

        }
        try {
            flags = tree.getInt32(KEY_FLAGS);
        } catch (IllegalArgumentException iae) {

        }
        try {
            // The 32-bit value is narrowed to short, keeping only its low 16 bits.
            daylimit = (short) tree.getInt32(KEY_DAYLIMIT);
        } catch (IllegalArgumentException iae) {

        }
        view = (byte) tree.getInt32(KEY_VIEW, VIEW_REGULAR);

        // Multiplying by 1000L makes the product long, so large second counts do not overflow int;
        // for example 1,000,000,000 s becomes 1,000,000,000,000 ms.
        validfrom = tree.getInt32(KEY_VALID_FROM, 0) * 1000L;
        validto = tree.getInt32(KEY_VALID_TO, 0) * 1000L;
        validFromText = tree.getString(KEY_VALID_FROM_TEXT);
        validToText = tree.getString(KEY_VALID_TO_TEXT);
        validtext = tree.getString(KEY_VALID_TEXT);
        ByteArrayInput colorsIn = tree.getByteArrayInput(KEY_COLORS);
        if (colorsIn != null) {
            colors = XUtils.readColors(colorsIn, COLORS_DEFAULT);
        }
        colorsIn = tree.getByteArrayInput(KEY_DAYCOLORS);
        if (colorsIn != null) {
            // The block holds pairs of a day byte and a length-prefixed color block. daysBuffer
            // has room for seven pairs; an eighth throws at daysBuffer[7] before its colors are
            // added, and the catch keeps what was read, so days and daycolors stay the same
            // length.
            byte[] daysBuffer = new byte[7];
            Vector<int[]> tempDaycolors = new Vector<int[]>();
            int index = 0;
            try {
                while (colorsIn.remaining() > 0) {
                    daysBuffer[index] = (byte) colorsIn.readU8();
                    tempDaycolors.addElement(XUtils.readColors(colorsIn.readPCountedByteArrayInput(), COLORS_DEFAULT));
                    index++;
                }
            } catch (IndexOutOfBoundsException e) {
            }
            // Both arrays are trimmed to the number of color blocks actually read.
            days = new byte[tempDaycolors.size()];
            System.arraycopy(daysBuffer, 0, days, 0, tempDaycolors.size());
            daycolors = new int[tempDaycolors.size()][];
            tempDaycolors.copyInto(daycolors);
        }
        linenos = tree.getStringArray(KEY_LINENO);
    }

    /**
     * Prefers the from/to pair, formatted into the localized pattern tr_16_291 as its first and
     * second arguments, then the single validity text; null when neither is present.
     */
    public String getValidText() {
        if (validFromText != null && validToText != null) {
            return String.format(MobiTimeApplication.instance.getString(R.string.tr_16_291), validFromText, validToText);
        } else if (validtext != null) {
            return validtext;
        }
        return null;
    }

    /**
     * Builds the info text as the validity line, a fixed text, one of two timing-point
     * explanations chosen by FLAG_BOLD_TIMING_POINTS, and then the line-type text and line
     * description, each after a blank line and only when present.
     */
    public String getInformationText() {
        StringBuffer infotext = new StringBuffer();
        // A missing validity text is left out, with its line break.
        if (getValidText() != null) {
            infotext.append(getValidText());
            infotext.append("\n");
        }
        infotext.append(MobiTimeApplication.instance.getString(R.string.tr_16_441));
        infotext.append("\n\n");
        if ((flags & FLAG_BOLD_TIMING_POINTS) != 0) {
            infotext.append(MobiTimeApplication.instance.getString(R.string.tr_16_314));
        } else {
            infotext.append(MobiTimeApplication.instance.getString(R.string.tr_16_313));
        }
        if (lineTypeXTextID != -1) {
            infotext.append("\n\n");
            infotext.append(MobiTimeApplication.instance.resolveString(16, lineTypeXTextID));
        }
        if (lineDesc != null) {
            infotext.append("\n\n");
            infotext.append(lineDesc);
        }
        return infotext.toString();
    }

    /**
     * Returns a text containing all note IDs in the notemask, comma-separated.
     *
     * @param mask notes bitmap
     * @return comma separated ID string
     */
    public static String getNoteIDsText(Note[] notes, int mask) {
        // null only when notes is null or mask is 0, because then the buffer method returns its
        // null sb argument.
        StringBuffer sb = getNoteIDsStringBuffer(notes, mask, false, null);
        return sb != null ? sb.toString() : null;
    }

    /**
     * Returns a StringBuffer with all note IDs in the notemask listed and comma-separated. Skips notes of type 0x20
     * depending on parameter value.
     *
     * @param notes        Notes to examine
     * @param mask         Mask of notes to use
     * @param skipFlagNote if true, notes of type 0x20 are not added to the string
     * @param sb           If not null, use this StringBuffer as destination
     * @return a StringBuffer with new string appended
     */

    public static StringBuffer getNoteIDsStringBuffer(Note[] notes, int mask, boolean skipFlagNote, StringBuffer sb) {
        // When notes is null or mask is 0, the sb passed in is returned untouched, and that may be
        // null.
        if (notes != null && mask != 0) {
            if (sb == null) {
                sb = new StringBuffer();
            }
            // a indexes notes and b is the matching mask bit; the loop ends when notes[a] runs
            // past the array end. After 32 shifts b becomes 0, so only bits 0 to 31 can select
            // notes. Example: mask 0b101 over ids A, B, C gives "A,C".
            int a = 0;
            int b = 1;
            try {
                while (true) {
                    Note n = notes[a];

                    if ((mask & b) != 0) {
                        // Notes of type 32 (0x20) are left out only when skipFlagNote is set.
                        if (!skipFlagNote || n.type != 32) {
                            // A comma also comes before the first new id when the caller's sb
                            // already holds text.
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(n.id);
                        }
                    }

                    b <<= 1;
                    a++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        return sb;
    }

    /**
     * Joins getNoteDesc of each selected note with newlines, using the same bit-to-index walk as
     * getNoteIDsStringBuffer; null when notes is null or mask is 0.
     */
    public static String getNotesDesc(Note[] notes, int mask) {
        if (notes != null && mask != 0) {
            StringBuffer sb = new StringBuffer();
            int a = 0;
            int b = 1;
            try {
                while (true) {
                    Note n = notes[a];

                    if ((mask & b) != 0) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(n.getNoteDesc());
                    }

                    b <<= 1;
                    a++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // The loop's only exit is this exception, raised once a passes the last note, so
                // the result is returned here.
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Returns the single mask bit of the first note with the given type, or 0 if there is none.
     * Example: types 1, 32, 5 and type 32 give 0b10 = 2.
     */
    public static int getNoteMaskForNoteType(Note[] notes, byte type) {
        if (notes != null) {
            int a = 0;
            int m = 1;
            try {
                while (notes[a].type != type) {
                    m <<= 1;
                    a++;
                }
                return m;
            } catch (ArrayIndexOutOfBoundsException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Maps a minute of the day to minutes after daylimit. With daylimit 210, 04:00 (240) becomes
     * 30 and 01:00 (60) becomes 60 - 210 + 1440 = 1290, so night times sort after evening times.
     */
    public int getComparableMinutes(int min) {
        if ((min -= daylimit) < 0) {
            min += DAYMINUTES;
        }
        return min;
    }

    public int getComparableNowMinutes() {
        return getComparableMinutes(getNowMinutes());
    }

    /**
     * Current hour and minute in the region's time zone, using the calendar from
     * XUtils.getCalendar.
     */
    public int getNowMinutes() {
        Calendar cal = XUtils.getCalendar();
        cal.setTimeZone(RegionTimeZone.getTimeZoneForRegionId(region));
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * Same as getNowMinutes, but uses the device's default time zone and clock through
     * Calendar.getInstance.
     */
    public int getNowMinutesNoServer() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * Signed minutes from min1 to min2, taking the forward path over midnight when the plain
     * difference is below -720. Example: 1430 (23:50) to 10 (00:10) gives -1420 + 1440 = 20. Large
     * positive differences are not adjusted, so 10 to 1430 gives 1420.
     */
    public static int getMinutesDiff(int min1, int min2) {
        int diff = min2 - min1;
        if (diff < -HALF_DAY) {
            diff += DAYMINUTES;
        }
        return diff;
    }

    /**
     * One Note per node, in node order, so note positions line up with mask bits; notenodes must
     * not be null.
     */
    public static Note[] readNotes(ProtocolBufferInput[] notenodes) {
        Note[] notes = new Note[notenodes.length];
        for (int a = 0; a < notenodes.length; a++) {
            notes[a] = new Note(notenodes[a]);
        }
        return notes;
    }

    /**
     * For a seven-bit day mask, returns "first-last" when the set bits form one unbroken run, a
     * single name when only one bit is set, and otherwise a comma-separated list; all in lower
     * case. An empty mask gives an empty string.
     */
    public static String getDayName(int days) {
        int a = 0;
        int m = 1;

        int sf = -1;
        int sl = -1;

        boolean f = false;

        // sf and sl track the first and last set bit; f records a clear bit after the run has
        // started, and a set bit after that gap resets sf to -1 to force the list form. Example:
        // 0b0011111 gives day0-day4, while 0b1000001 gives a list of day0 and day6.
        for (a = 0; a < 7; a++) {
            boolean b = (days & m) != 0;

            if (sf == -1 && b) {
                sf = a;
                sl = sf;
            } else if (b) {
                if (f) {
                    sf = -1;
                    break;
                }
                sl = a;
            } else if (sl != -1) {
                f = true;
            }

            m <<= 1;
        }

        if (sf == -1 || sl == -1) {
            StringBuffer sb = new StringBuffer();
            m = 1;

            for (a = 0; a < DAY_IDS.length; a++) {
                if ((days & m) != 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(MobiTimeApplication.instance.getString(DAY_IDS[a]));
                }
                m <<= 1;
            }

            return sb.toString().toLowerCase();
        } else {
            if (sf == sl) {
                return MobiTimeApplication.instance.getString(DAY_IDS[sf]).toLowerCase();
            } else {
                return MobiTimeApplication.instance.getString(DAY_IDS[sf]).toLowerCase() + "-" + MobiTimeApplication.instance.getString(DAY_IDS[sl]).toLowerCase();
            }
        }
    }

    /**
     * One line per set bit among the seven, each with the weekday characters for that bit value in
     * parentheses, followed by the full day name.
     */
    public static String getWeekdayDescription(byte weekdays) {

        WeekdayCharacters chars = WeekdayCharacters.getInstance();
        StringBuffer sb = new StringBuffer();
        byte a = 0;
        byte m = 1;
        while (a < 7) {
            if ((weekdays & m) != 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }

                sb.append('(');
                // The bit value m, not the index a, is what gets passed to getWeekdayNames.
                sb.append(chars.getWeekdayNames(m));
                sb.append(") ");
                sb.append(MobiTimeApplication.instance.getString(DAY_IDS[a]));
            }

            a++;
            m <<= 1;
        }
        return sb.toString();
    }

}
