/*
 * Runs when the daily alarm set by EmergencyLogView fires, and checks the pending-logs preferences
 * file. If the file is empty, it cancels the alarm. Otherwise it posts a notification showing how
 * many entries are pending, and tapping it opens StartActivity. Android O and later build the
 * notification on a channel; older versions use the compat builder with a high priority instead.
 */
package elvovio.android.bibliofil.emergency;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.startUp.StartActivity;

import java.util.Map;

/**
 * BroadcastReceiver for alarm of unresolved logs
 */
public class LogsNotSentAlarm extends BroadcastReceiver {

    /**
     * Broadcast Receiver for unresolved logs alarm that is triggered when the next scheduled alarm time is reached and
     * logs are unresolved
     * @param context The context
     * @param intent The intent to be received
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = context.getSharedPreferences(
                context.getResources().getString(R.string.pendingLogsFile),
                Context.MODE_PRIVATE);
        // Each key in the pending-logs file counts as one unsent log, so the map size is the
        // number of entries that mergeStoredData has stored and not yet cleared.
        Map<String, ?> settingsMap = settings.getAll();
        if(settingsMap.values().size() == 0) {

            // With nothing left to send, the repeating alarm has no work, so it is stopped and no
            // notification is shown.
            EmergencyHelper.cancelAlarm(context);

        } else {

            int entries = settingsMap.values().size();

            // From O on, a notification must name a channel, so the platform builder is given the
            // channel id string.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(context.getApplicationContext(), StartActivity.class);
                // The extra tells StartActivity that the launch came from this notification;
                // SINGLE_TOP reuses an instance already on top rather than stacking a second one.
                i.putExtra("elvovio.android.emergencyNotification", 1);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent p = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder mBuilder = new Notification.Builder(context,
                        "elvovio.android.ebokbib.notificationChannelLogs");

                mBuilder.setSmallIcon(R.drawable.ic_unsent);
                mBuilder.setContentTitle(context.getResources().getString(R.string.logsNotSentTitle));
                // The plural form is chosen by the count, and the count is also inserted into the
                // text, e.g. 3 pending entries gives the plural form with 3.
                mBuilder.setContentText(context.getResources().getQuantityString(R.plurals.logsNotSent, entries, entries));
                mBuilder.setNumber(entries);
                mBuilder.setContentIntent(p);

                if (mNotificationManager != null) {
                    // A fixed notification ID means each day's alarm replaces the previous
                    // notification instead of adding another.
                    mNotificationManager.notify(EmergencyHelper.LOGS_NOTIFICATION_ID, mBuilder.build());
                }

            } else {
                Intent i = new Intent(context.getApplicationContext(), StartActivity.class);
                i.putExtra("elvovio.android.emergencyNotification", 1);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent p = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);

                mBuilder.setSmallIcon(R.drawable.ic_unsent);
                mBuilder.setContentTitle(context.getResources().getString(R.string.logsNotSentTitle));
                mBuilder.setContentText(context.getResources().getQuantityString(R.plurals.logsNotSent, entries, entries));
                mBuilder.setNumber(entries);
                // The priority only matters before O, where there is no channel importance.
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setContentIntent(p);

                if (mNotificationManager != null) {
                    mNotificationManager.notify(EmergencyHelper.LOGS_NOTIFICATION_ID, mBuilder.build());
                }
            }
        }
    }
}
