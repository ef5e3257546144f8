/*
 * The owner is asked for these values again on every poll, so it may change them between polls.
 */
package se.obvonia.android.mobitime.stoparea.runnables.callbacks;

/**
 * What VehicleOverlayUpdater asks its owner for each poll: the stream's session, the vehicle
 * request's params and the selected vehicle (-1 for none).
 */
public interface IOnActionUpdate {
    String getSession();

    String getParamseters();

    int getSelectedVehicleID();
}
