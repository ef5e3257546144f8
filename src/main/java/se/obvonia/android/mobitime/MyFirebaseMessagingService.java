/*
 * Handles Firebase Cloud Messaging callbacks for the app. Each data message is sorted by its cmd
 * value. A "2" goes to scheduleJob. Anything else is shown right away as a system notification
 * built from its alert and body, and the whole data map then goes to PushHandler to be stored and
 * broadcast. Refreshed tokens are saved to AppProperties. The notification path wakes the screen,
 * registers a per-title channel on Android 8.0 and later, and tints the icon with the color of the
 * configured region.
 */
package se.obvonia.android.mobitime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * These keys are read from the FCM data map, and PushHandler reads the same keys through these
     * constants, so changing a value changes what both classes parse.
     */
    public static final String PARAM_SESSIONS = "sessions";
    public static final String PARAM_ALERT = "alert";
    public static final String PARAM_SOUND = "sound";
    public static final String PARAM_BODY = "body";
    public static final String PARAM_CTIME = "ct";
    public static final String PARAM_BADGE = "badge";
    public static final String PARAM_REGION = "r";
    public static final String PARAM_TIME = "t";
    public static final String PARAM_EXTRA_ALERT = "extra-alert";
    public static final String PARAM_ID = "id";
    public static final String PARAM_END_TIME = "et";
    public static final String PARAM_CMD = "cmd";


    private static final String MESSAGE_TYPE_NOTIFICATION = "1";
    /**
     * A cmd value of "2" sends the message to scheduleJob instead of showing and storing a
     * notification.
     */
    private static final String MESSAGE_TYPE_VERIFY_TICKETS = "2";



    public MyFirebaseMessagingService(){

    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any Throwable from parsing, building the notification or storing it is caught and
        // printed, so a malformed message cannot crash the service, but every step after the
        // failure is skipped.
        try {

            LogUtils.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                LogUtils.d(TAG, "Message data payload: " + remoteMessage.getData());

                // The constant is compared against the map value, so a message with no cmd key
                // (null) counts as no match and goes to the notification branch.
                if (MESSAGE_TYPE_VERIFY_TICKETS.equals(remoteMessage.getData().get(PARAM_CMD))) {
                    scheduleJob();

                } else {
                    String title = remoteMessage.getData().get(PARAM_ALERT);

                    // The notification is shown before the message is stored. If sendNotification
                    // throws, the catch below skips PushHandler as well.
                    sendNotification(this, title, remoteMessage.getData().get(PARAM_BODY));

                    PushHandler.handleNotificationCommand(this, remoteMessage.getData());
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    private void scheduleJob() {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(Context context, String title, String messageBody) {
        // The screen is woken before the notification is posted, so the alert appears on a lit
        // display.
        wakeScreenIfNeeded(context);

        Intent intent = new Intent(this, NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // The request code is the body's hash, and 0 for a null body. Messages with equal bodies
        // get the same code here and the same notification ID below, so a later one replaces the
        // earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(messageBody),
                intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each distinct title gets its own channel, named after the title. For example, the title
        // "Delay" gives the channel ID "id-Delay". A null title gives "id-null".
        String channelId = "id-" + title;


        // Channels exist only from Android 8.0. On older releases the channel ID passed to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }


        }

        // notification shall play notification sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        // The regionid resource must parse as an int. Otherwise a NumberFormatException reaches
        // the catch in onMessageReceived and nothing is posted. A value of -1 keeps the default
        // accent color.
        int regionId = Integer.parseInt(getString(R.string.regionid));
        if (regionId != -1) {
            Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), regionId);
            int color = RegionColorExtractor.getColor(region, RegionColorExtractor.COLOR_MENUHEADER2);
            notificationBuilder.setColor(color);
        }

        if (null != notificationManager) {
            notificationManager.notify(Objects.hashCode(messageBody) /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * If the screen is off, it is turned on for at most one second. ACQUIRE_CAUSES_WAKEUP forces
     * it on, and ON_AFTER_RELEASE keeps it lit briefly after the timed lock expires.
     */
    private void wakeScreenIfNeeded(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (!isScreenOn(powerManager)) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mobitime:mylock");
            wakeLock.acquire(1000);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenOn(PowerManager powerManager) {
        // isInteractive is used on Lollipop and later, and the deprecated isScreenOn on earlier
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    /**
     * Used to check what name an application has got.
     *
     * @param context A {@link Context} object.
     *
     * @return A {@link String} containing the name of the app.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text rather than a string resource,
        // so the non-localized label is returned instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
        LogUtils.d(TAG, "Refreshed token: " + token);

        // A failure while saving the token is logged and swallowed, so the service keeps running
        // but the new token is not stored.
        try {
            AppProperties.instance().setDeviceTokenTypeFcm(token);
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        }

    }
}
