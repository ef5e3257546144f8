/*
 * Fragments get their host's region, colours, loading spinner and animated activity start through
 * IXFragmentCallbacks, which onAttach picks up when the host implements it. Most wrappers do
 * nothing when there is no such host or no activity. The background helper pairs starting and
 * stopping the spinner around the work.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Base of the app's fragments. The hosting activity gives them their region, colours and loading
 * animation through IXFragmentCallbacks.
 */
public class XFragment extends Fragment {

    public interface IXFragmentCallbacks {

        /**
         * Only NORMAL exists, and ActivityX ignores the value.
         */
        enum EColoring {
            NORMAL
        }

        Region getRegion();

        int getRegionColor(int index, EColoring coloring);

        void startLoadingAnimation();

        void stopLoadingAnimation();

        void startActivityOverride(Intent intent);
    }

    /** Takes a fragment's request to show another one. */
    public interface XFragmentNavigation {
        void onNavigate(Payload payload, boolean addToTrail);
    }

    protected IXFragmentCallbacks callbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface leaves callbacks null, and the wrappers that check for it
        // then do nothing.
        if (context instanceof IXFragmentCallbacks) {
            callbacks = (IXFragmentCallbacks) context;
        }
        // Called after callbacks is set, whether or not the host implements the interface.
        onHandleFragmentAttatch(context);
    }

    /** Lets a fragment pick up its own listeners from the context it is attached to. */
    protected void onHandleFragmentAttatch(Context context) {
    }

    public Region getRegion() {
        // Null when the fragment is not attached to an IXFragmentCallbacks host.
        return callbacks != null ? callbacks.getRegion() : null;
    }

    public int getColor(int index, IXFragmentCallbacks.EColoring coloring) {
        return callbacks.getRegionColor(index, coloring);
    }

    public void startLoadingAnimation() {
        if (callbacks != null) {
            callbacks.startLoadingAnimation();
        }
    }

    public void stopLoadingAnimation() {
        if (callbacks != null) {
            callbacks.stopLoadingAnimation();
        }
    }

    /** Runs the work off the UI thread, with the loading animation while it runs when asked. */
    public void startThreadAndWithRunnable(final Runnable runnable, final boolean showLoading) {
        if (showLoading) {
            // Started on the calling thread before the work is queued, so the spinner shows even
            // if the work ends at once.
            startLoadingAnimation();
        }
        Async.startWithRunnable(() -> {
            try {
                runnable.run();
            } finally {
                // The finally stops the spinner even if the work throws, which keeps the host's
                // nesting count balanced; the host moves the stop to the UI thread itself.
                if (showLoading) {
                    stopLoadingAnimation();
                }
            }
        });
    }

    public void startActivityOverride(Intent intent) {
        callbacks.startActivityOverride(intent);
    }

    /** Shows a message; with close set, its OK also closes the screen. */
    public void showMessage(String message, boolean close) {
        // Without close, OK only dismisses the message.
        Alert.show(getActivity(), null, message, close ? (dialog, which) -> finish() : null, null);
    }

    /** Has the host rebuild its options menu. */
    public void requestInvalidateOptionMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
