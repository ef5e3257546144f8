package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.os.Bundle;

import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;

/**
 * Start screen of a region that sells tickets: the region's main menu.
 */
public class TicketWizardActivity extends ActivityX {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeChange(getRegion());
        setToolbarTitle(getRegion().name);
        MainMenu.show(this);
    }

    /** The colour of text on the region's header. */
    public static int getHeaderTextColor(Region region) {
        return RegionColorExtractor.getColorHeaderText(region);
    }
}
