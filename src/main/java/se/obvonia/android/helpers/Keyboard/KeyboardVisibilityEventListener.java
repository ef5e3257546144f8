/*
 * The callback for the keyboard's open state, fired only when that state changes.
 */
package se.obvonia.android.helpers.Keyboard;

/**
 * Told when the soft keyboard opens or closes.
 */
public interface KeyboardVisibilityEventListener {
    void onVisibilityChanged(boolean isOpen);
}
