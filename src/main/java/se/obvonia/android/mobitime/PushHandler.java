/*
 * Stores a received push message as a row in the notifications table and trims the table to the
 * LIMIT newest rows by ctime. It then starts a background thread that loads the regions, resolves
 * the user's saved region, and passes the message to NotificationActivity and to EventBus
 * subscribers. handleNotificationCommand is the entry point and takes the FCM data map.
 * fetchRegions runs only after the database has been closed.
 */
package se.obvonia.android.mobitime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

import se.obvonia.android.events.NewMessageEvent;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import se.obvonia.android.mobitime.notification.Helpers.NotificationsDatabase;

public class PushHandler {
	public static final String EXTRA_ALERT = "extra_alert";
	public static final String EXTRA_CTIME = "extra_ctime";
	protected static final int LIMIT = 30;
	public static final String KEY_ERROR_MESSAGE = "key_error_message";

	public PushHandler() {
	}

	public static final String[] ID_COLUMNS = new String[] { "id" };

	public static void handleNotificationCommand(final Context context, Map<String, String> map) {
		String title = map.get(MyFirebaseMessagingService.PARAM_ALERT);
		String body = map.get(MyFirebaseMessagingService.PARAM_BODY);
		String time = map.get(MyFirebaseMessagingService.PARAM_TIME);
		// A missing or non-numeric ct, r or et leaves -1 in place, so the row is still stored. For
		// example, r="abc" gives region -1.
		long ctime = -1;
		try {
			ctime = Long.parseLong(map.get(MyFirebaseMessagingService.PARAM_CTIME));
		} catch (Exception e) {
		}
		int region = -1;
		try {
			region = Integer.parseInt(map.get(MyFirebaseMessagingService.PARAM_REGION));
		} catch (Exception e) {
		}
		long endTime = -1;
		try {
			endTime = Long.parseLong(map.get(MyFirebaseMessagingService.PARAM_END_TIME));
		} catch (Exception e) {

		}

		ContentValues cv = new ContentValues();
		cv.putNull("id");
		cv.put("title", title);
		cv.put("body", body);
		cv.put("time", time);
		cv.put("ctime", ctime);
		cv.put("region", region);
		cv.put("endtime", endTime);

		NotificationsDatabase db = new NotificationsDatabase(context);
		try {
			SQLiteDatabase wdb = db.getWritableDatabase();
			// A failed insert (rowid -1) is only logged, and trimming and the broadcast still run.
			long rowid = wdb.insert("notifications", null, cv);
			if (rowid < 0)
				LogUtils.d("Failded to insert row!");
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("notifications");

			int count = 0;
			// The row count comes from fetching every id, and it decides whether trimming is
			// needed.
			Cursor cursor = queryBuilder.query(wdb, ID_COLUMNS, null, null, null, null, null);
			try {
				count = cursor.getCount();
			} finally {
				cursor.close();
			}
			// Keep only the LIMIT newest notifications
			if (count > LIMIT) {
				// The limit clause "30,N" skips the 30 rows with the highest ctime and returns the
				// N = count − 30 older ones, each deleted by id. For example, 33 rows give "30,3"
				// and three deletions. Rows with equal ctime, including -1, have no defined order.
				cursor = queryBuilder
						.query(wdb, ID_COLUMNS, null, null, null, null, "ctime desc", LIMIT + "," + (count - LIMIT));
				try {
					while (cursor.moveToNext()) {
						wdb.execSQL("delete from notifications where id = " + cursor.getInt(0));
					}
				} finally {
					cursor.close();
				}

			}
		} finally {
			// The finally block closes the helper even when a query throws. The exception still
			// reaches the caller, so the broadcast is skipped.
			db.close();
		}

		LogUtils.d("Got message");
		Bundle extras = new Bundle();
		extras.putString(EXTRA_ALERT, title);
		extras.putLong(EXTRA_CTIME, ctime);

		fetchRegions(context, extras);

	}

	private static void fetchRegions(final Context context, final Bundle extras) {
		// The region lookup and the updates run on a new thread. The message and ctime reach it
		// through the Bundle.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance(context));
				if (extras != null) {
					LogUtils.d("Got extras");
					String message = extras.getString(EXTRA_ALERT);
					long ctime = extras.getLong(EXTRA_CTIME);
					// The user's region is read from key_region in pref_file_main, which is -1
					// when unset. Whatever findRegion returns is passed on unchanged.
					Region userRegion = ActivityX.findRegion(regions, ActivityX.readSharedPrefsInt(context, "pref_file_main", "key_region", -1));
					NotificationActivity.updateNotifications(context, ctime, message, userRegion);
					EventBus.getDefault().post(new NewMessageEvent(message));
				}
			}
		}).start();
	}
}
