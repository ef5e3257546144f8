/*
 * Carries the region whose colours subscribers should apply when they restyle themselves.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Posted on EventBus when the region-coloured widgets should colour themselves again, from region.
 */
public class UpdateUIEvent {

    public final Region region;

    public UpdateUIEvent(Region region) {
        this.region = region;
    }
}
