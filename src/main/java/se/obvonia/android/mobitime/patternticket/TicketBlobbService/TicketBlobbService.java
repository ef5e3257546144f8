package se.obvonia.android.mobitime.patternticket.TicketBlobbService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;

/**
 * Shows the ticket overlay, a small badge over other apps, while the app asks for it and the user
 * allows drawing over other apps. A tap on it opens the newest bought ticket.
 */
public class TicketBlobbService extends Service {

    /** Hands the bound service to TicketBlobbServiceHelper. */
    public class LocalBinder extends Binder {
        TicketBlobbService getService() {
            return TicketBlobbService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private View overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        setOverlayVisible(false);
        super.onDestroy();
    }

    /** Adds the overlay view to the window manager, or removes it. */
    void setOverlayVisible(boolean visible) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (visible && overlay == null && MobiTimeApplication.canDrawOverlays(this)) {
            TextView badge = new TextView(this);
            badge.setText(R.string.ticket_overlay);
            badge.setBackgroundResource(R.drawable.ticket_overlay);
            badge.setTextColor(0xFFFFFFFF);
            badge.setPadding(24, 24, 24, 24);
            badge.setOnClickListener(v -> showNewestTicket());
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            windowManager.addView(badge, params);
            overlay = badge;
        } else if (!visible && overlay != null) {
            windowManager.removeView(overlay);
            overlay = null;
        }
    }

    /** A tap on the overlay opens the newest bought ticket, in the saved or the default region. */
    private void showNewestTicket() {
        String session = AppProperties.instance().getNewestBoughtTicket();
        if (session == null) {
            Toast.makeText(this, R.string.my_ticket_none, Toast.LENGTH_SHORT).show();
            return;
        }
        int region = ActivityX.readSharedPrefsInt(this, ActivityX.PREFS, "key_region", Integer.parseInt(getString(R.string.regionid)));
        startActivity(new Intent(this, TicketActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TicketActivity.KEY_TICKET_SESSION, session).putExtra("key_region_id", region));
    }
}
