package se.obvonia.android.mobitime.patternticket.TicketBlobbService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's side of TicketBlobbService: binds it, and shows its overlay while the app is in the
 * foreground and no screen that hides the overlay is open.
 */
public class TicketBlobbServiceHelper {

    public interface IOnServiceConnected {
        void onConnected();
    }

    private TicketBlobbService service;
    private IOnServiceConnected listener;
    private boolean foreground;
    private int noTicketBlobbActivities;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that binds no real service (a test host) hands over no binder.
            if (!(binder instanceof TicketBlobbService.LocalBinder)) {
                return;
            }
            service = ((TicketBlobbService.LocalBinder) binder).getService();
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public void setDefaultListener(IOnServiceConnected listener) {
        this.listener = listener;
    }

    /** Starts out as for an app in the foreground, since an activity is being created. */
    public void onCreate() {
        foreground = true;
        noTicketBlobbActivities = 0;
    }

    public void bind(Context context) {
        context.bindService(new Intent(context, TicketBlobbService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void onResume() {
        update();
    }

    public void showOverlayView() {
        foreground = true;
        update();
    }

    public void hideOverlayView() {
        foreground = false;
        update();
    }

    public void onEnterNoTicketBlobbActivity() {
        noTicketBlobbActivities++;
        update();
    }

    public void onExitFromNoTicketBlobbActivity() {
        if (noTicketBlobbActivities > 0) {
            noTicketBlobbActivities--;
        }
        update();
    }

    private void update() {
        if (service != null) {
            service.setOverlayVisible(foreground && noTicketBlobbActivities == 0);
        }
    }
}
