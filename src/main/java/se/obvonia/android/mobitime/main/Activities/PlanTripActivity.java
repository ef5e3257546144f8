/*
 * Shows the region's main menu as a start screen, themed and titled after the current region.
 */
package se.obvonia.android.mobitime.main.Activities;

import android.os.Bundle;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;

/**
 * Start screen of a region with the trip planner: the region's main menu.
 */
public class PlanTripActivity extends ActivityX {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeChange(getRegion());
        setToolbarTitle(getRegion().name);
        // Called after the theme and title are set, it puts in the menu layout unless the screen
        // already has a list.
        MainMenu.show(this);
    }
}
