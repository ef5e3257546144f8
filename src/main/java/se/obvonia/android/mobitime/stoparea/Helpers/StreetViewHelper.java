/*
 * Puts a Street View panorama fragment on top of R.id.container and removes it again, with flip
 * animations. The activity passed in must be a FragmentActivity that implements
 * OnStreetViewPanoramaReadyCallback, or the casts throw; the panorama reaches it asynchronously.
 * The fragment is found again by TAG, so onBackPressed removes only what showStreetView added.
 */
package se.obvonia.android.mobitime.stoparea.Helpers;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.util.XAnimationUtils;

/**
 * Shows Street View over the screen's container, above the map it came from, and takes it away
 * again. The activity gets the panorama through OnStreetViewPanoramaReadyCallback.
 */
public class StreetViewHelper {

    public static final String TAG = "StreetViewHelper.tag";

    public static void showStreetView(Activity activity, boolean animate) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
        FragmentTransaction ft = fm.beginTransaction();
        if (animate) {
            XAnimationUtils.setFlipRightAnimation(ft);
        }
        // add rather than replace leaves the fragment below in place, so removing Street View
        // shows it again without recreating it.
        ft.add(R.id.container, fragment, TAG);
        // Allows the commit after the activity's state has been saved, at the cost of the change
        // not being restored with that state.
        ft.commitAllowingStateLoss();
        fragment.getStreetViewPanoramaAsync((OnStreetViewPanoramaReadyCallback) activity);
    }

    public static void onBackPressed(Activity activity) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        // Does nothing when no Street View fragment is present.
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            XAnimationUtils.setFlipLeftAnimation(ft);
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }
}
