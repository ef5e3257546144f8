package se.obvonia.android.helpers;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Compat Helper
 */
public class CompatHelper {

    /**
     * Returns a context.
     *
     * @param fragment framework fragment
     * @return context reference
     */
    public static Context getContext(Fragment fragment) {
        // Fragment.getContext exists only from API 23, so older versions fall back to the
        // activity; both return null when the fragment is not attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return fragment.getContext();
        } else {
            return fragment.getActivity();
        }
    }

    /**
     * Returns a context.
     *
     * @param fragment support fragment
     * @return context reference
     */
    public static Context getContext(androidx.fragment.app.Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return fragment.getContext();
        } else {
            return fragment.getActivity();
        }
    }

    /**
     * Inflate menu
     *
     * @param popupMenu PopupMenu
     * @param menuRes   int
     */
    public static void inflateMenu(PopupMenu popupMenu, int menuRes) {
        // PopupMenu.inflate exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            popupMenu.inflate(menuRes);
        } else {
            popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        }
    }


    /**
     * Hard Menu Key
     */
    public static boolean hasPermanentMenuKey(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewConfiguration.get(context).hasPermanentMenuKey();
        } else {
            // Versions before API 14 are treated as always having a hardware menu key.
            return true;
        }
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Needs the application instance to be set, otherwise this throws NullPointerException.
        WindowManager window = (WindowManager) MobiTimeApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Resolve Theme Color
     *
     * @param context   Context (Ensure that @android:attr is added on top of a style file)
     * @param attribute int (@attr/name)
     * @return integer color
     */
    public static int resolveAttributeColor(Context context, int attribute) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[]{attribute});
            // The value 0 (transparent) is returned when the attribute is unset or on error, so it
            // cannot be told apart from a real transparent color.
            return a.getColor(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The TypedArray is recycled on every path, including the early return.
            if (a != null) {
                a.recycle();
            }
        }

        return 0;
    }

    /**
     * Resolve Theme resource id array
     *
     * @param context   Context (Ensure that @android:attr is added on top of a style file)
     * @param attribute int (@attr/name)
     * @return resource ids
     */
    public static int[] resolveAttributeIntegerArray(Context context, int attribute) {

        int[] idArray = null;
        TypedArray a = null;
        try {
            // The attribute names an array resource; its entries are the ids returned.
            TypedArray attr = context.obtainStyledAttributes(new int[]{attribute});
            int arrayId = attr.getResourceId(0, 0);
            attr.recycle();
            a = context.getResources().obtainTypedArray(arrayId);
            int length = a.length();
            idArray = new int[length];

            for (int n = 0; n < length; n++) {
                // Falls back to the about icon when an entry holds no resource id.
                idArray[n] = a.getResourceId(n, R.drawable.ic_about);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // Null if obtaining the attributes failed.
        return idArray;
    }

    public static ColorStateList resolveAttributeColorStateList(Context context, int attribute) {
        ColorStateList colorStateList = null;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[]{attribute});
            colorStateList = a.getColorStateList(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // Null when the attribute is unset or on error.
        return colorStateList;
    }

    /**
     * Clears the child fragment manager of a support fragment through reflection.
     */
    public static void detatchChildFragmentManager(Object frag) {
        Field childFragmentManager = null;
        try {
            // Relies on the private field name in the fragment library, and a missing or renamed
            // field is only logged.
            childFragmentManager = androidx.fragment.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // A frag that is not a support Fragment makes set throw IllegalArgumentException,
            // which is not caught here.
            childFragmentManager.set(frag, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Is the current thread main?
     *
     * @return true if the current thread is main
     */
    public static boolean isOnUIThread() {
        // Threads without a looper get null from myLooper and so count as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
