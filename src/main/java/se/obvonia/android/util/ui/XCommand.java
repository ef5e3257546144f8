/*
 * Keeps a string resource id instead of a label and looks the text up through the application
 * instance on every getLabel call, so the label follows the app's current language.
 */
package se.obvonia.android.util.ui;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * A command whose label is a string resource, read in the app's language when it is shown.
 */
public class XCommand extends Command {

    private final int labelResource;

    public XCommand(int labelResource, int type, int priority) {
        super(null, type, priority);
        this.labelResource = labelResource;
    }

    @Override
    public String getLabel() {
        return MobiTimeApplication.instance.getString(labelResource);
    }
}
