/*
 * Schedules and cancels a single exact reminder alarm that broadcasts to NotificationPublisher,
 * and registers the channel the reminder uses. scheduleReminder and cancelReminder build the same
 * broadcast PendingIntent, with request code 0 and notification id extra 1, so a cancel matches
 * the alarm that was set. Both record the current state under "isReminderAdded" in default
 * preferences, and the channel is created before each schedule so it exists when the broadcast
 * arrives.
 */
package app.rallalix.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaldarel.rallalix.utils.NotificationPublisher;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class ReminderHelper {

    // The id of the channel.
    public static String CHANNEL_ID = "jaldarel_abs_id";
    private static  String CHANNEL_NAME = "Nimbus Studio ABS";


    /**
     * AlarmManager matches alarms by request code and intent equality, which ignores extras, so
     * this rebuilt PendingIntent finds the scheduled one. Any exception is swallowed, and then the
     * preference is left unchanged.
     */
    public static void cancelReminder(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
            preferences.edit().putBoolean("isReminderAdded", false).apply();
        } catch (Exception e) {
        }
    }

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // High importance lets the reminder appear as a heads-up; calling this again with
                // the same id keeps the user's existing settings for the channel.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                // The first value is the delay before vibrating and the second is how long to
                // vibrate: wait 1 s, then vibrate 1 s.
                long[] pattern = {1000, 1000};
                channel.setVibrationPattern(pattern);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void scheduleReminder(Context context, Calendar targetCal) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        createNotificationChannel(context);

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        long currentTimeLong = System.currentTimeMillis();

        // A time already passed is moved to the next day
        long timeDifference = targetCal.getTimeInMillis() - currentTimeLong;
        // Example: with a target of 07:00 and the time now 09:00 the difference is negative, so
        // the alarm moves to 07:00 tomorrow; the caller's Calendar is changed in place.
        if (timeDifference < 0) targetCal.setTimeInMillis(targetCal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
        AppUtils.logFloat(targetCal.getTimeInMillis());

        // The alarm fires once, even in idle mode, and does not repeat, so each following reminder
        // needs another call.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);

        preferences.edit().putBoolean("isReminderAdded", true).apply();
    }
}
