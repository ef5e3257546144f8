/*
 * Carries the freshly fetched region list to EventBus subscribers, who receive the very list
 * object that was posted.
 */
package se.obvonia.android.events;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Posted on EventBus when program info has brought the regions anew.
 */
public class NewRegionsFetchedEvent {

    public final List<Region> regions;

    public NewRegionsFetchedEvent(List<Region> regions) {
        this.regions = regions;
    }
}
