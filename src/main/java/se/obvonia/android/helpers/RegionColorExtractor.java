/*
 * Maps named color slots of a region theme to indexes in a color array and resolves them to ARGB
 * ints. getColor reads region.colors at a slot and falls back to COLORS_DEFAULT at the same slot
 * when that read fails. It returns a caller-given color when the slot is negative or lies beyond
 * the table. The resolve methods build four-color sets from index arrays, getColorIndexes reads
 * such arrays from layout attributes, and the createColorStateList methods pass the sets on to
 * BrandHelper. getColors and getColorBytes convert between color arrays and the XUtils byte form,
 * and each short getter fixes one slot.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.Random;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.XUtils;

//Don't change order in COLORS_DEFAULT !!

public class RegionColorExtractor {

    /**
     * Slot indexes into a region's color array and COLORS_DEFAULT. The constants are not declared
     * in numeric order, but each value must match its position in COLORS_DEFAULT; for example,
     * COLOR_TEXT is 3 and COLORS_DEFAULT[3] holds the text color.
     */
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_BACKGROUND1 = 1;
    public static final int COLOR_BACKGROUND2 = 2;
    public static final int COLOR_MENU = 40;
    public static final int COLOR_MENU_PRESSED_COLOR = 77;
    public static final int COLOR_MENU1 = 41;
    public static final int COLOR_MENU2 = 42;
    public static final int COLOR_MENUTEXT = 43;
    public static final int COLOR_TAB = 48;
    public static final int COLOR_TAB1 = 49;
    public static final int COLOR_TAB2 = 50;
    public static final int COLOR_TABTEXT = 51;
    public static final int COLOR_TABLE_HEADER = 24;
    public static final int COLOR_TABLE_HEADER1 = 25;
    public static final int COLOR_TABLE_HEADER2 = 26;
    public static final int COLOR_TABLE_HEADER_TEXT = 27;
    public static final int COLOR_TAB_SELECTED = 52;
    public static final int COLOR_TAB_SELECTED1 = 53;
    public static final int COLOR_TAB_SELECTED2 = 54;
    public static final int COLOR_TAB_SELECTED_TEXT = 55;
    public static final int COLOR_DARKER_SELECTED = 28;
    public static final int COLOR_DARKER_SELECTED1 = 29;
    public static final int COLOR_DARKER_SELECTED2 = 30;
    public static final int COLOR_DARKER_SELECTED_TEXT = 31;
    public static final int COLOR_COMMANDS = 12;
    public static final int COLOR_COMMANDS_TEXT = 15;
    public static final int COLOR_COMMANDS1 = 13;
    public static final int COLOR_COMMANDS2 = 14;
    public static final int COLOR_COMMANDS_SELECTED = 16;
    public static final int COLOR_COMMANDS_SELECTED1 = 17;
    public static final int COLOR_COMMANDS_SELECTED2 = 18;
    public static final int COLOR_COMMANDS_SELECTED_TEXT = 19;
    public static final int COLOR_TEXT = 3;
    public static final int COLOR_TEXT_ERROR = 4;
    public static final int COLOR_TEXT_LOADING = 5;
    public static final int COLOR_ROW1 = 6;
    public static final int COLOR_ROW2 = 7;
    public static final int COLOR_SELECTED = 8;
    public static final int COLOR_SELECTED1 = 9;
    public static final int COLOR_SELECTED2 = 10;
    public static final int COLOR_SELECTED_TEXT = 11;

    public static final int COLOR_HEADER = 20;
    public static final int COLOR_HEADER1 = 21;
    public static final int COLOR_HEADER2 = 22;
    public static final int COLOR_HEADER_TEXT = 23;

    public static final int COLOR_MENUHEADER = 44;
    public static final int COLOR_MENUHEADERTEXT = 47;
    public static final int COLOR_MENUHEADER1 = 45;
    public static final int COLOR_MENUHEADER2 = 46;

    public static final int COLOR_ROW = 32;
    public static final int COLOR_ROW_TEXT = 33;

    public static final int COLOR_TEXT_LINK = 34;

    public static final int COLOR_RTM_ORDER_BUTTON = 68;
    public static final int COLOR_RTM_ORDER_BUTTON_TEXT = 71;
    public static final int COLOR_RTM_ORDER_BUTTON1 = 69;
    public static final int COLOR_RTM_ORDER_BUTTON2 = 70;

    public static final int COLOR_RTM_ORDERED_BUTTON = 72;
    public static final int COLOR_RTM_ORDERED_BUTTON1 = 73;
    public static final int COLOR_RTM_ORDERED_BUTTON2 = 74;
    public static final int COLOR_RTM_ORDERED_BUTTON_TEXT = 75;

    public static final int COLOR_LIGHT_BACKGROUND = 35;

    public static final int COLOR_LIGHT_LINE = 36;

    public static final int COLOR_TEXT_LIKE_HEADER = 37;

    public static final int COLOR_TICKET_BUTTON = 56;
    public static final int COLOR_TICKET_BUTTON_TEXT = 59;
    public static final int COLOR_TICKET_BUTTON1 = 57;
    public static final int COLOR_TICKET_BUTTON2 = 58;
    public static final int COLOR_TICKET_BUTTON_BADGE = 60;
    public static final int COLOR_TICKET_BUTTON_BADGE_TEXT = 63;
    public static final int COLOR_TICKET_BUTTON_BADGE1 = 61;
    public static final int COLOR_TICKET_BUTTON_BADGE2 = 62;
    public static final int COLOR_TICKET_BUY_BUTTON = 64;
    public static final int COLOR_TICKET_BUY_BUTTON_TEXT = 67;
    public static final int COLOR_TICKET_BUY_BUTTON1 = 65;
    public static final int COLOR_TICKET_BUY_BUTTON2 = 66;

    public static final int COLOR_TEXT_HINT = 78;
    public static final int COLOR_ACCENT = 76;

    /**
     * These are aliases of the slots above. The accent default points at slot 66,
     * COLOR_TICKET_BUY_BUTTON2, not at COLOR_ACCENT (76). The main color resolves through slot 22,
     * COLOR_HEADER2, and its text through slot 23.
     */
    public static final int DEFAULT_ACCENT_INDEX = COLOR_TICKET_BUY_BUTTON2;
    public static final int DEFAULT_BORDERLESS_INDEX = COLOR_TEXT_LIKE_HEADER;
    public static final int DEFAULT_MAIN_COLOR_INDEX = COLOR_HEADER2;
    public static final int DEFAULT_MAIN_COLOR_TEXT_INDEX = COLOR_HEADER_TEXT;

    /**
     * Buttons reuse the main color slots, so changing DEFAULT_MAIN_COLOR_INDEX or
     * DEFAULT_MAIN_COLOR_TEXT_INDEX also moves the button defaults.
     */
    public static final int DEFAULT_BUTTON_INDEX = DEFAULT_MAIN_COLOR_INDEX;
    public static final int DEFAULT_BUTTON_TEXT_INDEX = DEFAULT_MAIN_COLOR_TEXT_INDEX;
    public static final int DEFAULT_TEXT_INDEX = COLOR_TEXT;

    public static final int DEFAULT_TEXT_HINT = COLOR_TEXT_HINT;
    /**
     * Fallback colors indexed by slot, with 79 entries covering slots 0 to 78; slots 38 and 39
     * have no named constant. A slot above 78 has no entry here, so getColor returns its caller's
     * fallback for it.
     */
    public static final int[] COLORS_DEFAULT = {
            0xFFFFFFFF, // Background                  - 0
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFF000000, // Text                        - 3
            0xFFFF0000, // Text error                  - 4
            0xFF808080, // Text loading                - 5
            0xFFF4F4F4, // Row 1                       - 6
            0xFFE0E0E0, // Row 2                       - 7
            0xFF5782D9, // Selected                    - 8
            0xFFD9ECFF,
            0xFF99BBFF,
            0xFF000000, // Selected text               - 11
            0xFF808080, // Commands                    - 12
            0xFF000000,
            0xFF707070,
            0xFFFFFFFF, // Commands text               - 15
            0xFF5782D9, // Commands selected           - 16
            0xFFD9ECFF,
            0xFF99BBFF,
            0xFF000000, // Commands selected text      - 19
            0xFF000000, // Header                      - 20
            0xFFDBDBDB,
            0xFFC6C6C6,
            0xFF000000, // Header text                 - 23
            0xFFFFFFFF, // Table header                - 24
            0xFFC6C6C6,
            0xFFB7B7B7,
            0xFF000000, // Table header text           - 27
            0xFF5782D9, // Darker selected             - 28
            0xFF99BBFF,
            0xFF5782D9,
            0xFF000000, // Darker selected text        - 31
            0xFFAAAAAA, // Row                         - 32
            0xFF000000, // Row text                    - 33
            0xFF0000FF, // Text link                   - 34
            0xFFEEEEEE, // Light background            - 35
            0xFFCCCCCC, // Light line                  - 36
            0xFF404040, // Text like header            - 37
            0xFFFFFFFF, // 38
            0xFFFFFFFF, // 39
            0xFF000000, // Menu                        - 40
            0xFFFFFFFF, // Menu background 1           - 41
            0xFFFFFFFF, // Menu background 2           - 42
            0xFF000000, // Menu text                   - 43
            0xFF000000, // Menu header                 - 44
            0xFFFFFFFF, // Menu header background 1    - 45
            0xFFFFFFFF, // Menu header background 2    - 46
            0xFFFFFFFF, // Menu header text            - 47
            0xFFFFFFFF, // Tab                         - 48
            0xFFFFFFFF, // Tab background 1            - 49
            0xFFFFFFFF, // Tab background 2            - 50
            0xFF000000, // Tab text color              - 51
            0xFFFFFFFF, // Tab selected                - 52
            0xFF000000, // Tab background 1 selected   - 53
            0xFF000000, // Tab background 2 selected   - 54
            0xFFFFFFFF, // Tab text color selected     - 55
            0xFFFFFFFF, // Ticket button               - 56
            0xFF000000, // Ticket button 1             - 57
            0xFF000000, // Ticket button 2             - 58
            0xFFFFFFFF, // Ticket button text color    - 59
            0xFFFFFFFF, // Badge                       - 60
            0xFFFF0000, // Badge 1                     - 61
            0xFFFF0000, // Badge 2                     - 62
            0xFFFFFFFF, // Badge text                  - 63
            0xFFFFFFFF, // Buy button                  - 64
            0xFF009F6B, // Buy button 1                - 65
            0xFF009F6B, // Buy button 2                - 66
            0xFFFFFFFF, // Buy button text             - 67
            0xFFFFFFFF, // Order button                - 68
            0xFF009F6B, // Order button 1              - 69
            0xFF009F6B, // Order button 2              - 70
            0xFFFFFFFF, // Order button text           - 71
            0xFFFFFFFF, // Ordered button              - 72
            0xFF009F6B, // Ordered button 1            - 73
            0xFF009F6B, // Ordered button 2            - 74
            0xFFFFFFFF, // Ordered button text         - 75
            0xFFAC9FBB, // Accent                      - 76
            0xFFAAAAAA, // MENU pressed item color     - 77
            0xFFA3A3A3  // TEXT Hint                   - 78
    };


    /**
     * Keeps the RGB channels and sets alpha to 0x42, about 26 percent opacity, so 0xFF5782D9
     * becomes 0x425782D9.
     */
    public static int getDisabledColor(final int colorNormal){
        return Color.argb(0x42, Color.red(colorNormal), Color.green(colorNormal), Color.blue(colorNormal));
    }

    /**
     * Focused and pressed variants come from ViewHelper.bleach and ViewHelper.darken respectively;
     * their exact values depend on that helper.
     */
    public static int getFocusedColor(final int colorNormal){
        return ViewHelper.bleach(colorNormal);
    }

    public static int getPressedColor(final int colorNormal){
        return ViewHelper.darken(colorNormal);
    }

    /**
     * Reads the attribute at each attrIdxs entry as a color slot index. Unset entries stay -1,
     * except the first, which becomes DEFAULT_INDEX: with four attributes and none set, the result
     * is [DEFAULT_INDEX, -1, -1, -1]. Returns null when attrs is null. A length mismatch between
     * attrIdxs and styleable only logs, and logging does nothing.
     */
    public static int[] getColorIndexes(Context context, AttributeSet attrs, int[] styleable, int[] attrIdxs, int DEFAULT_INDEX){
        if(attrs != null){
            // attrIdxs entries are positions within the styleable array, and each attribute there
            // is read as an integer slot index.
            final TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
            if(attrIdxs.length != styleable.length){
                LogUtils.e("Number of attrIdxs don't match number of declare-styleable. Update attrIdxs!");
            }
            final int[] extractedColorSet = new int[attrIdxs.length];
            final int defaultColorIdx = -1;
            // Reads exactly attrIdxs.length values, whatever the styleable length.
            for(int i = 0; i < extractedColorSet.length; i++){
                extractedColorSet[i] = ta.getInt(attrIdxs[i], defaultColorIdx);
            }
            if(extractedColorSet[0] == defaultColorIdx)
                extractedColorSet[0] = DEFAULT_INDEX;
            // Recycles the TypedArray only after every read, because it must not be used once
            // recycled.
            ta.recycle();
            return extractedColorSet;
        }
        return null;
    }

    /**
     * Each channel comes from nextInt(255), so it ranges from 0 to 254; alpha is fully opaque.
     */
    public static int getRandomColor(){
       Random rand = new Random();
       return Color.argb(0xFF, rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
    }

    /**
     * Returns Count random opaque colors built the same way as getRandomColor. A Count of zero
     * gives an empty array, and a negative Count throws NegativeArraySizeException.
     */
    public static int[] ScrambleColors(int Count){
        int[] Colors = new int[Count];
        Random rand = new Random();
        for(int i =0; i < Count; i++){
            Colors[i] = Color.argb(0xFF, rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
        }
        return Colors;
    }

    /**
     * Needs at least four indexes. Entry 0 is the normal color, and Color.CYAN replaces it when
     * indexes[0] is negative. Entries 1 to 3 fall back, when their index is negative or beyond the
     * table, to the disabled form, ViewHelper.darken and ViewHelper.bleach at 0.2 of the normal
     * color. Example: indexes [22, -1, -1, -1] give the slot 22 color, that color at alpha 0x42,
     * its darkened form and its bleached form.
     */
    public static int[] resolveClickableColors(Region region, final int[] indexes){
        final int normalColor = getColor(region, indexes[0]);
        return new int[]{
                normalColor,
                getColor(region, indexes[1], getDisabledColor(normalColor)),
                getColor(region, indexes[2], ViewHelper.darken(normalColor)),
                getColor(region, indexes[3], ViewHelper.bleach(normalColor, 0.2F))
        };
    }

    /**
     * Reads a normal color from indexes[0] and an off color from indexes[1], then pairs each with
     * its disabled form, giving [normal, normal disabled, off, off disabled]. Only the first two
     * indexes are used.
     */
    public static int[] resolveOnOffColors(Region region, final int[] indexes){
        final int normalColor = getColor(region, indexes[0]);
        final int colorOff = getColor(region, indexes[1]);
        return new int[]{
                normalColor,
                getDisabledColor(normalColor),
                colorOff,
                getDisabledColor(colorOff)
        };
    }

    /**
     * Reorders the set so that the normal color, colors[0], is the last argument to
     * BrandHelper.createStateList; the array needs at least four entries.
     */
    public static ColorStateList createColorStateList(final int[] colors){
        return BrandHelper.createStateList(
                colors[1],
                colors[2],
                colors[3],
                colors[0]
        );
    }

    /**
     * Passes the four colors unchanged, in the order that resolveOnOffColors produces.
     */
    public static ColorStateList createOnOffColorStateList(final int[] colors){
        return BrandHelper.createOnOffStateList(
                colors[0],
                colors[1],
                colors[2],
                colors[3]
        );
    }

    /**
     * Color.CYAN results for a negative index, or for an index beyond COLORS_DEFAULT that the
     * region also lacks.
     */
    public static int getColor(Region region, int ColorIndex){
        return getColor(region, ColorIndex, Color.CYAN);
    }

    /**
     * A negative index returns defaultColor at once. Otherwise region.colors[ColorIndex] is tried,
     * and any exception there, such as a short array or a null region or color array, falls
     * through to COLORS_DEFAULT[ColorIndex]. If that index is past slot 78 as well, the outer
     * catch returns defaultColor. With a region holding 40 colors, index 41 gives
     * COLORS_DEFAULT[41], and index 90 gives defaultColor.
     */
    public static int getColor(Region region, int ColorIndex, int defaultColor){
        if(ColorIndex < 0)
            return defaultColor;
        try{
            try{
                return region.colors[ColorIndex];
            }catch(Exception e){
                // Fall back to the built-in defaults when the region lacks this color.
                LogUtils.d("RegionColorExtractor", "ColorIndex: " + Integer.toString(ColorIndex) + " not in regionColors");
                return COLORS_DEFAULT[ColorIndex];
            }
        } catch(ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Logs each color as its index and hex value; a null array logs nothing.
     */
    public static void PrintColors(int[] Colors){
        if(Colors != null){
            for(int i = 0; i < Colors.length; i++){
                LogUtils.d("Color" , "Index[" + Integer.toString(i) + "] = " + Integer.toHexString(Colors[i]));
            }
        }
    }

    public static void PrintBytes(byte[] Bytes){
        // Logs every byte with its position while holding the class lock; a null array logs
        // nothing.
        synchronized (RegionColorExtractor.class) {
            if(Bytes != null){
                for(int i = 0; i < Bytes.length; i++){
                    LogUtils.d("Bytes", "[" + Integer.toString(i) + "] = " + Byte.toString(Bytes[i]));
                }
            }
        }
    }

    /**
     * A null buffer returns the defaultColors array itself without decoding. Otherwise
     * XUtils.readColors decodes the buffer and also receives defaultColors.
     */
    public static int[] getColors(byte[] buffer, int[] defaultColors){
       if(buffer == null) return defaultColors;
       return XUtils.readColors(new ByteArrayInput(buffer),defaultColors);
    }

    public static byte[] getColorBytes(int[] Colors){
        // A null array is encoded as COLORS_DEFAULT, so the output is never built from null.
        if(Colors == null) Colors = COLORS_DEFAULT;
        ByteArrayOutput out = new ByteArrayOutput();
        XUtils.writeColors(out,Colors);
        return out.toByteArray();
    }

    /**
     * Every slot used by the getters from here on lies within COLORS_DEFAULT, so a region lacking
     * one gets the table value rather than Color.CYAN.
     */
    public static int getColorText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TEXT);
    }

    public static int getColorTextLikeHeader(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TEXT_LIKE_HEADER);
    }

    public static int getColorTextLink(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TEXT_LINK);
    }

    public static int getColorHeaderText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_HEADER_TEXT);
    }

    public static int getColorHeader(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_HEADER);
    }

    public static int getColorHeader1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_HEADER1);
    }

    public static int getColorHeader2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_HEADER2);
    }

    public static int getColorAccent(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_ACCENT);
    }

    public static int getColorMenuBackground1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENU1);
    }

    public static int getColorMenuBackground2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENU2);
    }

    public static int getColorMenuText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENUTEXT);
    }
    public static int getColorMenuBackgroundHeader1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENUHEADER1);
    }

    public static int getColorMenuBackgroundHeader2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENUHEADER2);
    }

    public static int getColorMenuPressed(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_MENU_PRESSED_COLOR);
    }

    public static int getColorTicketButton1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON1);
    }

    public static int getColorTicketButton2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON2);
    }

    public static int getColorTicketButtonText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON_TEXT);
    }

    public static int getColorTicketButtonBadge1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON_BADGE1);
    }

    public static int getColorTicketButtonBadge2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON_BADGE2);
    }

    public static int getColorTicketButtonBadgeText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUTTON_BADGE_TEXT);
    }

    public static int getColorTicketBuyButton1(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUY_BUTTON1);
    }

    public static int getColorTicketBuyButton2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUY_BUTTON2);
    }

    public static int getColorTicketBuyButtonText(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TICKET_BUY_BUTTON_TEXT);
    }

    public static int getColorTab2(Region region){
        return RegionColorExtractor.getColor(region,RegionColorExtractor.COLOR_TAB2);
    }

    /**
     * Round-trips seven colors through getColorBytes and getColors, passing the original array as
     * the default set as well, and reports through LogUtils.d whether every color came back equal.
     */
    public static void test(){
        int[] colors = {Color.BLUE, Color.CYAN, Color.BLACK, Color.WHITE, Color.YELLOW,  Color.RED, Color.DKGRAY};
        byte[] buffer = getColorBytes(colors);
        int[] colorsNew = getColors(buffer,colors);
        for(int i = 0; i < colors.length; i++){
            LogUtils.d("ColorTest", "ColorArray[" + i + "] = " + Integer.toHexString(colors[i]));
        }
        for(int i = 0; i < colorsNew.length; i++){
            LogUtils.d("ColorTest", "ColorArrayNew[" + i + "] = " + Integer.toHexString(colorsNew[i]));
        }
        // Checks length before content and stops at the first mismatch, reporting the lowest index
        // that differs.
        if(colors.length != colorsNew.length){
            LogUtils.d("ColorTest", "Error len");
            return;
        }
        for(int i = 0; i < colors.length; i++){
            if(colors[i] != colorsNew[i]) {
                LogUtils.d("ColorTest", "Error color " + i);
                return;
            }
        }
        LogUtils.d("ColorTest", "Correct colors");
    }

    /**
     * Single-method callback interface, called through onNewColors with no arguments.
     */
    public interface IOnNewColors{
        void onNewColors();
    }
}
