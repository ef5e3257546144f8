/*
 * Builds Android color state lists and drawables from a brand palette array and applies them to
 * widgets. The constructor checks the palette and turns it into four state lists (primary, accent,
 * text and inverse text). The Brand* methods set those lists as tints and pick ripple or flat
 * colors from the palette. BrandView chooses the right per-widget method by widget type. Static
 * helpers build state lists from one color or from explicit colors, tint drawables, and install
 * pressed/selected or ripple backgrounds, switching on API level.
 */
package se.obvonia.android.helpers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Custom Brand Helper
 */
public class BrandHelper {

    /**
     * These are the state sets a ColorStateList matches against a view's drawable state. A
     * negative id, as in DISABLED_STATE_SET, matches when that state is absent. EMPTY_STATE_SET
     * matches every state, so it only works as the last, fallback entry.
     */
    static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
    static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    static final int[] ACTIVATED_STATE_SET = new int[]{android.R.attr.state_activated};
    static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
    static final int[] SELECTED_STATE_SET = new int[]{android.R.attr.state_selected};
    static final int[] NOT_PRESSED_OR_FOCUSED_STATE_SET = new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};
    static final int[] ENABLED_STATE_SET = new int[]{android.R.attr.state_enabled};
    static final int[] EMPTY_STATE_SET = new int[]{};

    /**
     * These are fixed positions in the palette array given to the constructor: primary tones at 0
     * to 7, accent tones at 8 to 14, text at 15 and 16, and ripple colors at 17 and 18. Callers
     * must build the array in exactly this order.
     */
    private static int COLOR_PRIMARY = 0;
    private static int COLOR_PRIMARY_DARK = 1;
    private static int COLOR_PRIMARY_LIGHT = 2;
    private static int COLOR_PRIMARY_FOCUSED = 3;
    private static int COLOR_PRIMARY_CHECKED = 4;
    private static int COLOR_PRIMARY_SELECTOR = 5;
    private static int COLOR_PRIMARY_INVERSE = 6;
    private static int COLOR_PRIMARY_DISABLED = 7;

    private static int COLOR_ACCENT = 8;
    private static int COLOR_ACCENT_LIGHT = 9;
    private static int COLOR_ACCENT_FOCUSED = 10;
    private static int COLOR_ACCENT_CHECKED = 11;
    private static int COLOR_ACCENT_SELECTOR = 12;
    private static int COLOR_ACCENT_INVERSE = 13;
    private static int COLOR_ACCENT_DISABLED = 14;

    private static int COLOR_TEXT = 15;
    private static int COLOR_TEXT_DISABLED = 16;

    private static int COLOR_PRIMARY_RIPPLE = 17;
    private static int COLOR_ACCENT_RIPPLE = 18;

    /**
     * Only the length of this array is read, in the constructor, where it sets the minimum palette
     * size of 19 entries.
     */
    private static int[] COLOR_ITEM_LIST_IDS = {
            COLOR_PRIMARY,
            COLOR_PRIMARY_DARK,
            COLOR_PRIMARY_LIGHT,
            COLOR_PRIMARY_FOCUSED,
            COLOR_PRIMARY_CHECKED,
            COLOR_PRIMARY_SELECTOR,
            COLOR_PRIMARY_INVERSE,
            COLOR_PRIMARY_DISABLED,

            COLOR_ACCENT,
            COLOR_ACCENT_LIGHT,
            COLOR_ACCENT_FOCUSED,
            COLOR_ACCENT_CHECKED,
            COLOR_ACCENT_SELECTOR,
            COLOR_ACCENT_INVERSE,
            COLOR_ACCENT_DISABLED,

            COLOR_TEXT,
            COLOR_TEXT_DISABLED,

            COLOR_PRIMARY_RIPPLE,
            COLOR_ACCENT_RIPPLE,
    };

    /**
     * These lists are built once by the constructor and shared by the Brand* methods. An invalid
     * palette throws before any field is assigned.
     */
    private ColorStateList defaultColorStateList = null;
    private ColorStateList accentColorStateList = null;
    private ColorStateList defaultInverseTextStateList = null;
    private ColorStateList defaultTextStateList = null;
    /**
     * This holds the caller's palette array as passed. Methods that read colorList directly see
     * later changes to that array. The four state lists do not, because their colors were read
     * into new arrays at construction.
     */
    private int[] colorList = null;

    /**
     * Returns a ColorStateList with disabled color tone and standard pressed color tone
     *
     * @param color Base Color
     * @return ColorStateList
     */
    public static ColorStateList createStateList(int color) {
        // Pressed and focused both use ViewHelper.darken's result. Disabled keeps the color's RGB
        // at alpha 68 of 255, about 27 percent opacity, so 0xFF3366CC gives a disabled entry of
        // 0x443366CC.
        int darkened = ViewHelper.darken(color);
        return createStateList(Color.argb(68, Color.red(color),
                Color.green(color), Color.blue(color)),
                darkened,
                darkened,
                color);
    }

    public static ColorStateList createStateList(int disabled, int pressed, int focused, int enabled) {

        // ColorStateList returns the color of the first entry whose state set matches. Disabled
        // comes first so it wins over pressed or focused on a disabled view, and the empty set
        // must stay last because it matches anything.
        int[][] states = {
                DISABLED_STATE_SET,
                PRESSED_STATE_SET,
                FOCUSED_STATE_SET,
                EMPTY_STATE_SET
        };

        int colors[] = {
                disabled,
                pressed,
                focused,
                enabled
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Reads one color for the view's current drawable state and applies it to the existing
     * background as a SRC_ATOP filter. The filter is not recomputed when the state later changes.
     * A null view, null list or null background does nothing.
     */
    public static void tintBackground(View view, ColorStateList colorStateList) {
        if (view != null && colorStateList != null) {
            int color = colorStateList.getColorForState(view.getDrawableState(), colorStateList.getDefaultColor());
            Drawable background = view.getBackground();
            if (background != null)
                background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static ColorStateList createOnOffStateList(int colorEnabledOn, int colorDisabledOn,
                                                      int colorEnabledOff, int colorDisabledOff) {
        // Each row pins both enabled and checked, and a negative id matches an absent state. So
        // every combination of the two states hits exactly one row, and no fallback entry is
        // needed.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, // disabled Checked
                new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, // disabled UnChecked
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // enabled Checked
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // enabled UnChecked
        };

        // The colors follow the row order above, not the parameter order: colorDisabledOn pairs
        // with the disabled-checked row and colorEnabledOff with the enabled-unchecked row.
        int[] colors = new int[]{
                colorDisabledOn,
                colorDisabledOff,
                colorEnabledOn,
                colorEnabledOff,
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Helper class constructor
     *
     * @param colorList Color index list
     */
    public BrandHelper(int[] colorList) {

        // A null or too-short palette throws IllegalArgumentException. Longer arrays are accepted,
        // and entries past index 18 are never read.
        if (colorList != null && colorList.length >= COLOR_ITEM_LIST_IDS.length) {

            this.colorList = colorList;

            // Rows are matched first to last, so a disabled view gets the disabled tone even when
            // pressed. Every view is either enabled or not, so the first or the last row always
            // matches.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_focused}, // focused
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{android.R.attr.state_selected}, // selected
                    new int[]{android.R.attr.state_enabled}, // enabled
            };


            int[][] textStates = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled}, // enabled
            };

            // Pressed maps to the light tone. Checked and selected only show on enabled views that
            // are neither pressed nor focused, because earlier rows win.
            int[] colors = new int[]{
                    colorList[COLOR_PRIMARY_DISABLED],
                    colorList[COLOR_PRIMARY_LIGHT],
                    colorList[COLOR_PRIMARY_FOCUSED],
                    colorList[COLOR_PRIMARY_CHECKED],
                    colorList[COLOR_PRIMARY_SELECTOR],
                    colorList[COLOR_PRIMARY]
            };

            // The disabled inverse color keeps PRIMARY_INVERSE's RGB but takes PRIMARY_DISABLED's
            // alpha. With inverse 0xFFFFFFFF and disabled 0x80000000, the result is 0x80FFFFFF.
            int[] invers_colors = new int[]{
                    Color.argb(Color.alpha(colorList[COLOR_PRIMARY_DISABLED]),
                            Color.red(colorList[COLOR_PRIMARY_INVERSE]),
                            Color.green(colorList[COLOR_PRIMARY_INVERSE]),
                            Color.blue(colorList[COLOR_PRIMARY_INVERSE])),
                    colorList[COLOR_PRIMARY_INVERSE]
            };

            int[] text_colors = new int[]{
                    colorList[COLOR_TEXT_DISABLED],
                    colorList[COLOR_TEXT]
            };


            // Uses the same state order as the primary list, filled with accent tones.
            int[] colorAccent = new int[]{
                    colorList[COLOR_ACCENT_DISABLED],
                    colorList[COLOR_ACCENT_LIGHT],
                    colorList[COLOR_ACCENT_FOCUSED],
                    colorList[COLOR_ACCENT_CHECKED],
                    colorList[COLOR_ACCENT_SELECTOR],
                    colorList[COLOR_ACCENT]
            };


            // The primary list tints buttons and image views; the accent list tints check boxes,
            // radio buttons, edit texts, spinners and text views.
            this.defaultColorStateList = new ColorStateList(states, colors);
            this.accentColorStateList = new ColorStateList(states, colorAccent);
            // BrandButton uses this for text drawn on primary-tinted backgrounds.
            this.defaultInverseTextStateList = new ColorStateList(textStates, invers_colors);
            this.defaultTextStateList = new ColorStateList(textStates, text_colors);

        } else {
            throw new IllegalArgumentException("ColorList need to contain " + COLOR_ITEM_LIST_IDS.length + " items");
        }
    }

    /**
     * Compares the device's SDK_INT with buildLevel inclusively, so passing LOLLIPOP is true on
     * API 21 and up.
     */
    public static boolean isBuildLevelGreaterOrEqualTo(int buildLevel) {
        return Build.VERSION.SDK_INT >= buildLevel;
    }

    /**
     * The widget must be an AppCompatCheckBox, or the cast throws ClassCastException. The check
     * mark takes the accent list and the label takes the text list.
     */
    public void BrandCheckbox(CheckBox checkbox) {
        final AppCompatCheckBox view = (AppCompatCheckBox) checkbox;
        view.setSupportButtonTintList(this.accentColorStateList);
        view.setTextColor(this.defaultTextStateList);

        // From API 21 the background gets an accent ripple. Below that, RippleDrawable does not
        // exist, so the existing background is tinted with the light accent tone instead.
        if (BrandHelper.isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
            BrandSelector21(view, this.colorList[COLOR_ACCENT_RIPPLE]);
        } else {
            BrandDrawable(view.getBackground(), this.colorList[COLOR_ACCENT_LIGHT]);
        }
    }

    /**
     * The background follows the primary list and the text follows the inverse list, so labels
     * contrast with the fill. Below API 21 this method applies only the tints.
     */
    public void BrandButton(Button button) {
        final AppCompatButton view = (AppCompatButton) button;
        view.setSupportBackgroundTintList(this.defaultColorStateList);
        view.setTextColor(this.defaultInverseTextStateList);
        if (BrandHelper.isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
            BrandSelector21(view, this.colorList[COLOR_PRIMARY_RIPPLE]);
        }
    }

    /**
     * The background tint follows the accent list, then it adds a ripple or a light accent tint by
     * API level, as BrandCheckbox does.
     */
    public void BrandEditText(EditText editText) {
        final AppCompatEditText view = (AppCompatEditText) editText;
        view.setSupportBackgroundTintList(this.accentColorStateList);
        if (BrandHelper.isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
            BrandSelector21(view, this.colorList[COLOR_ACCENT_RIPPLE]);
        } else {
            BrandDrawable(view.getBackground(), this.colorList[COLOR_ACCENT_LIGHT]);
        }
    }

    /**
     * Same steps as BrandCheckbox, but requires an AppCompatRadioButton.
     */
    public void BrandRadioButton(RadioButton radioButton) {
        final AppCompatRadioButton view = (AppCompatRadioButton) radioButton;
        view.setSupportButtonTintList(this.accentColorStateList);
        view.setTextColor(this.defaultTextStateList);
        if (BrandHelper.isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
            BrandSelector21(view, this.colorList[COLOR_ACCENT_RIPPLE]);
        } else {
            BrandDrawable(view.getBackground(), this.colorList[COLOR_ACCENT_LIGHT]);
        }
    }

    /**
     * The background takes the primary list and the image itself is tinted with PRIMARY_INVERSE so
     * it stands out on that fill.
     */
    public void BrandImageButton(ImageButton imageButton) {
        final AppCompatImageButton view = (AppCompatImageButton) imageButton;
        view.setSupportBackgroundTintList(this.defaultColorStateList);
        BrandDrawable(view.getDrawable(), this.colorList[COLOR_PRIMARY_INVERSE]);
        if (BrandHelper.isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
            BrandSelector21(view, this.colorList[COLOR_PRIMARY_RIPPLE]);
        }
    }

    /**
     * Same tinting as BrandImageButton, with no ripple at any API level.
     */
    public void BrandImageView(ImageView imageView) {
        final AppCompatImageView view = (AppCompatImageView) imageView;
        view.setSupportBackgroundTintList(this.defaultColorStateList);
        BrandDrawable(view.getDrawable(), this.colorList[COLOR_PRIMARY_INVERSE]);
    }

    /**
     * Sets only the background tint, from the accent list.
     */
    public void BrandSpinner(Spinner spinner) {
        AppCompatSpinner view = (AppCompatSpinner) spinner;
        view.setSupportBackgroundTintList(this.accentColorStateList);
    }

    /**
     * Takes the accent list as background tint and the text list as text color.
     */
    public void BrandTextView(TextView textView) {
        final AppCompatTextView view = (AppCompatTextView) textView;
        view.setSupportBackgroundTintList(this.accentColorStateList);
        view.setTextColor(this.defaultTextStateList);
    }

    /**
     * Uses palette colors directly rather than state lists, so these colors do not change with
     * state. The navigation and overflow icons are tinted only when present, since BrandDrawable
     * skips null.
     */
    public void BrandToolbar(Toolbar toolbar) {
        toolbar.setBackgroundColor(this.colorList[COLOR_PRIMARY]);
        toolbar.setTitleTextColor(this.colorList[COLOR_PRIMARY_INVERSE]);
        toolbar.setSubtitleTextColor(this.colorList[COLOR_PRIMARY_INVERSE]);

        BrandDrawable(toolbar.getNavigationIcon(), this.colorList[COLOR_PRIMARY_INVERSE]);
        BrandDrawable(toolbar.getOverflowIcon(), this.colorList[COLOR_PRIMARY_INVERSE]);
    }

    /**
     * The order of tests follows the class hierarchy. CheckBox and RadioButton extend Button,
     * Button and EditText extend TextView, and ImageButton extends ImageView, so each subclass is
     * tested before its parent. A null view matches no test and throws NullPointerException at
     * setBackgroundColor.
     */
    public void BrandView(View view) {
        if (view instanceof CheckBox) {
            BrandCheckbox((CheckBox) view);
        } else if (view instanceof RadioButton) {
            BrandRadioButton((RadioButton) view);
        } else if (view instanceof EditText) {
            BrandEditText((EditText) view);
        } else if (view instanceof ImageButton) {
            BrandImageButton((ImageButton) view);
        } else if (view instanceof ImageView) {
            BrandImageView((ImageView) view);
        } else if (view instanceof Spinner) {
            BrandSpinner((Spinner) view);
        } else if (view instanceof Button) {
            BrandButton((Button) view);
        } else if (view instanceof TextView) {
            BrandTextView((TextView) view);
        } else if (view instanceof Toolbar) {
            BrandToolbar((Toolbar) view);
        } else {
            // Any other view gets a flat primary background, replacing its background drawable.
            view.setBackgroundColor(this.colorList[COLOR_PRIMARY]);
        }
    }

    /**
     * Set Drawable color
     *
     * @param drawable Drawable
     */
    public void BrandDrawable(Drawable drawable) {
        // Color of normal widget
        BrandDrawable(drawable, this.colorList[COLOR_PRIMARY_LIGHT]);
    }

    /**
     * Set Drawable color
     *
     * @param color int
     */

    public static void BrandDrawable(Drawable drawable, int color) {
        // Null drawables are skipped, so callers can pass getNavigationIcon or getDrawable results
        // without checking them.
        if (drawable != null) {
            try {
                // The tint is set on the drawable returned by DrawableCompat.wrap.
                Drawable wrapped = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapped, color);
            } catch (RuntimeException e) {
                // Runtime failures are printed and swallowed, so one failing drawable does not
                // stop the rest of a branding call.
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets the selected background state list.
     *
     * @param color Pressed and Select color
     */
    public static void setSelector(View view, int color) {
        // A transparent select color means only the pressed state shows a color.
        setSelector(view, color, Color.TRANSPARENT);
    }

    /**
     * Sets press and select state drawable
     *
     * @param pressColor  Pressed state color
     * @param selectColor Selected state color
     */
    public static void setSelector(View view, int pressColor, int selectColor) {
        // Pressed is added before selected, so a view that is both shows the press color. The
        // empty set goes last as the transparent fallback. The view's previous background is
        // replaced entirely.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressColor));
        sld.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectColor));
        sld.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        setBackground(view, sld);
    }

    /**
     * Sets the ripple color of the view background, wrapping it in a ripple if needed
     *
     * @param view        View
     * @param rippleColor Ripple color
     */
    public void BrandSelector21(View view, int rippleColor) {
        // RippleDrawable needs API 21, and the Brand* methods check that level before calling
        // here.
        Drawable current = view.getBackground();
        // A background that is already a ripple is only recolored, so calling twice on one view
        // does not nest ripples. ColorStateList.valueOf gives one color for every state.
        if (current instanceof RippleDrawable) {
            ((RippleDrawable) current).setColor(ColorStateList.valueOf(rippleColor));
        } else {
            // Otherwise the current background becomes the ripple's content with no mask layer, so
            // the ripple is clipped to that content when one exists. The ripple shows rippleColor
            // when pressed and transparent otherwise.
            view.setBackground(new RippleDrawable(
                    new ColorStateList(
                            new int[][]{{android.R.attr.state_pressed}, new int[0]},
                            new int[]{rippleColor, Color.TRANSPARENT}
                    ),
                    view.getBackground(),
                    null));
        }
    }

    /**
     * Set view drawable background
     *
     * @param view     View
     * @param drawable Drawable
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16. Older versions fall back to the deprecated
        // setBackgroundDrawable, whose warning the annotation silences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
