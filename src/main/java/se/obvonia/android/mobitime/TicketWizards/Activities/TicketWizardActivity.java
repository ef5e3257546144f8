package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.os.Bundle;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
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
}
