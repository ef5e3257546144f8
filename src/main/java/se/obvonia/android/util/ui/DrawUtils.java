package se.obvonia.android.util.ui;

import android.util.DisplayMetrics;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Drawing helpers sized by the screen's density.
 */
public class DrawUtils {

    public static float density = 1;
    public static int widthPixels;
    public static int heightPixels;

    /** Reads the screen's metrics from the application's resources. */
    public static void initDisplayMetrics() {
        DisplayMetrics metrics = MobiTimeApplication.instance.getResources().getDisplayMetrics();
        density = metrics.density;
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
    }

    /** The name of a server image under the prefix, in pixels of this screen for a size in dp: "g/pm/5/128x48.png". */
    public static String getImageName(String prefix, int width, int height) {
        return prefix + Math.round(width * density) + "x" + Math.round(height * density) + ".png";
    }
}
