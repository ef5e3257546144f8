/*
 * Applies fixed sets of animator resources to a fragment transaction and returns that same
 * transaction, so calls can be chained before commit. Most setters pass enter, exit, pop-enter and
 * pop-exit resources behind an SDK level check of 13. getEnterRightAnimation returns the same
 * four-resource order as an array.
 */
package se.obvonia.android.mobitime.util;

import android.os.Build;

import androidx.fragment.app.FragmentTransaction;

import se.obvonia.android.mobitime.R;

public class XAnimationUtils {

    /**
     * Passes the four caller-supplied resources straight through. Below SDK 13 the transaction
     * comes back unchanged.
     */
    public static FragmentTransaction setCustomAnimations(FragmentTransaction transaction, int enter, int exit, int popEnter, int popExit) {
        if(Build.VERSION.SDK_INT>=13){
            transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        }
        return transaction;
    }
    public static FragmentTransaction setFlipRightAnimation(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13){
            // The pop pair is the left-flip pair, which setFlipLeftAnimation uses as its forward
            // pair, so going back reverses the flip.
            transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        }
        return transaction;
    }
    public static FragmentTransaction setFlipLeftAnimation(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13){
            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        }
        return transaction;
    }

    public static FragmentTransaction setEnterLeftAnimation(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13){
            transaction.setCustomAnimations(R.animator.fragment_enter_left, R.animator.fragment_exit_right, R.animator.fragment_enter_right, R.animator.fragment_exit_left);
        }
        return transaction;
    }
    public static FragmentTransaction setEnterRightAnimation(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13){
            transaction.setCustomAnimations(R.animator.fragment_enter_right, R.animator.fragment_exit_left, R.animator.fragment_enter_left, R.animator.fragment_exit_right);
        }
        return transaction;
    }

    /**
     * Holds the same four resources, in the same order, as setEnterRightAnimation, for callers
     * that apply them elsewhere.
     */
    public static int[] getEnterRightAnimation(){
        return new int[]{R.animator.fragment_enter_right, R.animator.fragment_exit_left, R.animator.fragment_enter_left, R.animator.fragment_exit_right};
    }
    public static FragmentTransaction setEnterRightAnimationNoReturn(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13){
            // Only enter and exit are set, so popping this transaction from the back stack runs no
            // custom animation.
            transaction.setCustomAnimations(R.animator.fragment_enter_right, R.animator.fragment_exit_left);
        }
        return transaction;
    }
    public static FragmentTransaction setEnterBottomAnimation(FragmentTransaction transaction) {
        if(Build.VERSION.SDK_INT>=13) {
            transaction.setCustomAnimations(R.animator.fragment_enter_bottom, R.animator.fragment_exit_top, R.animator.fragment_enter_top, R.animator.fragment_exit_bottom);
        }else {
            transaction.setCustomAnimations(R.animator.fragment_enter_bottom, R.animator.fragment_exit_top);
        }
        return transaction;
    }

}
