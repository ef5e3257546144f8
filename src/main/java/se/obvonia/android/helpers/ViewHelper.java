/*
 * Derives state colours from one base colour by scaling each RGB channel toward black or toward
 * white, always keeping the alpha channel as it is.
 */
package se.obvonia.android.helpers;

import android.graphics.Color;

/**
 * Colour shades for pressed, focused and disabled states.
 */
public class ViewHelper {

    /** Default share of white that bleach mixes in. */
    private static final float BLEACH = 0.4F;
    /** Share of the colour that darken keeps. */
    private static final float DARKEN = 0.8F;

    /** Returns the colour darkened towards black, keeping its alpha. */
    public static int darken(int color) {
        // Each channel is multiplied by 0.8 and truncated, e.g. red 200 becomes 160 and 255
        // becomes 204.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * DARKEN),
                (int) (Color.green(color) * DARKEN), (int) (Color.blue(color) * DARKEN));
    }

    /**
     * Mixes in the default share of 0.4 white.
     */
    public static int bleach(int color) {
        return bleach(color, BLEACH);
    }

    /** Returns the colour mixed with white; amount 0 keeps it, 1 gives white. */
    public static int bleach(int color, float amount) {
        return Color.argb(Color.alpha(color), mix(Color.red(color), amount),
                mix(Color.green(color), amount), mix(Color.blue(color), amount));
    }

    private static int mix(int channel, float amount) {
        // Moves the channel the given share of its distance to 255 and truncates, e.g. channel 100
        // with amount 0.4 gives 100 + 155 * 0.4 = 162.
        return (int) (channel + (255 - channel) * amount);
    }
}
