/*
 * Handles two broadcasts. After boot it asks CertNotificationManager to re-arm every stored
 * reminder. On the certificate-expiry action it turns the alarm's string extras into a visible
 * notification. The action constant and the extra keys are shared with CertNotificationManager,
 * which builds the alarm intents this receiver reads. Tapping a notification opens MainActivity.
 */
package tw.org.norsavia.mobilecert.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.activity.MainActivity;
import tw.org.norsavia.mobilecert.util.CertNotificationManager;

public class CertNotificationReceiver extends BroadcastReceiver {

    /**
     * Set on every alarm intent CertNotificationManager schedules. Cancellation also matches on
     * it, so changing the value changes which pending alarms can be found.
     */
    public static final String ACTION_CERT_EXPIRY = "tw.org.norsavia.mobilecert.CERT_EXPIRY";

    /**
     * Used both to create the channel on Android O and later and to attach each notification to
     * it.
     */
    private static final String CHANNEL_ID = "cert_expiry";
    private static final String TAG = "CertNotif";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "onReceive action=" + action);
        // Alarms set through AlarmManager do not survive a reboot, so boot rebuilds them from the
        // schedule saved in preferences.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CertNotificationManager.getInstance(context).rescheduleAll();
            return;
        }
        // Any other action is ignored. getStringExtra returns null for a missing key, and such
        // nulls pass straight to the builder.
        if (ACTION_CERT_EXPIRY.equals(action)) {
            String title = intent.getStringExtra(CertNotificationManager.EXTRA_TITLE);
            String body = intent.getStringExtra(CertNotificationManager.EXTRA_BODY);
            String branchNo = intent.getStringExtra(CertNotificationManager.EXTRA_BRANCH_NO);
            String tag = intent.getStringExtra(CertNotificationManager.EXTRA_TAG);
            showNotification(context, title, body, branchNo, tag);
        }
    }

    private void showNotification(Context context, String title, String body,
                                  String branchNo, String tag) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so running this for each notification keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel_cert_expiry),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.notif_channel_cert_expiry_desc));
            nm.createNotificationChannel(channel);
        }

        Intent openApp = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP brings an
        // existing MainActivity forward by removing activities above it.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is used for every notification, so all of them share one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_dash_wallet)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent);

        NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
        Log.d(TAG, "notificationsEnabled=" + nmc.areNotificationsEnabled());
        // When the user has turned notifications off, nothing is posted and the alarm is simply
        // consumed.
        if (nmc.areNotificationsEnabled()) {
            // The id depends only on branch and tag. A repeated alarm for the same pair replaces
            // its earlier notification, while different tags show side by side.
            int notificationId = (branchNo + "_" + tag).hashCode();
            nmc.notify(notificationId, builder.build());
        }
    }
}
