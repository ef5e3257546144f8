/*
 * Keeps a ticket's matrix barcode fresh on a background thread and asks the on-screen view to
 * redraw after each rebuild. start() creates the worker once; later calls only wake it. run()
 * loops while the thread field still points at the running thread, so stop() ends it by clearing
 * that field and waking the wait. Each pass stamps location and time into the one reused dynamic
 * object, builds the barcode from it, then waits on the static lock until the next refresh
 * boundary or a wake(). If the view has been garbage-collected, the loop stops itself.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.legacy.app.ActivityCompat;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.util.Logger;
import se.obvonia.util.XUtils;

public class PatternTicketBarcodeThread implements Runnable {

	protected static final Logger logger = new Logger("PatternTicketBarcodeThread");

	protected Thread thread;

	protected PatternTicketBarcodeV2Dynamic dynamic;
	protected PatternTicket ticket;
	protected WeakReference<View> viewWeakReference;

	/**
	 * Shared by every instance, so wake() on any instance wakes every thread waiting on this one
	 * monitor; the others just build their barcode early.
	 */
	private static final Object buildLock = new Object();

	protected Context context;

	public PatternTicketBarcodeThread(Context context, PatternTicket ticket, View view) {
		// Created once per instance and reused for every rebuild; only location and time are
		// overwritten on each pass.
		dynamic = new PatternTicketBarcodeV2Dynamic();
		dynamic.deviceId = Unit.getInstance().deviceid;
		this.context = context;
		this.ticket = ticket;
		viewWeakReference = new WeakReference<View>(view);
	}

	public void setTicket(PatternTicket ticket) {
		this.ticket = ticket;
		wake();
	}

	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		else
			wake();
	}

	public void stop() {
		thread = null;
		wake();
	}

	public void wake() {
		synchronized (buildLock) {
			buildLock.notifyAll();
		}
	}

	/**
	 * Build failures are logged and swallowed, so one bad build doesn't end the refresh loop.
	 */
	public void buildBarcode() {
		setLocation(dynamic);
		dynamic.time = XUtils.getTime();

		try {
			ticket.createMatrixBarcode(dynamic);
		}
		catch (Exception e) {
			logger.log(e);
		}
	}

	@Override
	public void run() {
		final Thread currentThread = Thread.currentThread();

		// A new start() after stop() gets a new thread, so an old loop that is still sleeping
		// fails this check when it wakes and exits.
		while (thread == currentThread) {
			// The wait below uses the refresh interval of the ticket read here, even if setTicket
			// swaps the field during the build.
			final PatternTicket currentTicket = ticket;

			// Do the work
			buildBarcode();

			View view = viewWeakReference.get();
			if (view!=null) view.postInvalidate();
			else {
				stop();
				logger.debug("View is not longer referenced, stopping update");
			}

			// Sleep until the next refresh boundary, or until woken
			synchronized (buildLock) {
				try {
					long refresh = currentTicket.matrixBarcodeConfig.refreshDuration*1000;
					long time = XUtils.getTime();
					
					// Aligns waits to clock multiples of the interval: refresh 30000 ms and time
					// 65000 give next (2+1)*30000 = 90000 and a wait of 25000. For positive time
					// and refresh, t lies between 1 and refresh, so it never reaches wait(0),
					// which would block until notified.
					long next = ((time/refresh)+1)*refresh;
					
					long t = next - time;
					
					// wait releases the lock, so wake() from another thread can notify and return
					// this wait early.
					buildLock.wait(t);
				}
				catch (InterruptedException e) {
					// An interrupt is only printed; the loop keeps going, so just stop() ends it.
					e.printStackTrace();
				}
			}
		}
	}

	protected void setLocation(PatternTicketBarcodeV2Dynamic dynamic) {
		// Integer.MIN_VALUE is kept as the no-location value when permission is missing, there is
		// no GPS provider, there is no fix, the fix is too old, or an exception occurs.
		dynamic.longitudeE7 = Integer.MIN_VALUE;
		dynamic.latitudeE7 = Integer.MIN_VALUE;

		try {
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;

			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				if (lm!=null && lm.getAllProviders() != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
					location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				return;

			// Check if location is too old
			long locationMaxAge = ticket.matrixBarcodeConfig.locationMaxAge;
			// The age limit is in seconds: a fix at 1000000 ms with locationMaxAge 60 stays usable
			// until 1060000 ms.
			long locationMaxAgeValidTill = location.getTime() + (locationMaxAge * 1000);
			long now = XUtils.getTime();
			if (locationMaxAgeValidTill < now)
				return;

			dynamic.setLocation(location.getLongitude(), location.getLatitude());
		}
		catch (Exception e) {
			logger.log(e);
		}
	}
}
