package se.obvonia.android.events;

/**
 * Posted on EventBus when the region-coloured widgets should colour themselves again.
 */
public class UpdateUIEvent {
}
