/*
 * Picks how to commit a fragment transaction by whether the manager has already saved its state,
 * so commits made from late callbacks don't crash.
 */
package se.obvonia.android.helpers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Commits fragment transactions, also after the activity's state is saved, when a plain commit
 * would throw.
 */
public class TransactionCommitHelper {

    public static void commit(FragmentManager fragmentManager, FragmentTransaction transaction) {
        // After the state is saved, a plain commit throws IllegalStateException;
        // commitAllowingStateLoss goes through, but the change can be lost if the activity is
        // recreated.
        if (fragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
