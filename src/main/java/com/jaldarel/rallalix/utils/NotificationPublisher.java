/*
 * Posts a single reminder notification each time the broadcast arrives. It ensures the channel
 * exists first, then builds the notification with the app logo and title and text strings. A tap
 * opens MainActivity, and auto-cancel removes the notification after the tap.
 */
package com.jaldarel.rallalix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.rallalix.util.NotificationBuilders;
import app.rallalix.util.ReminderHelper;

import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.main_screen.MainActivity;

/**
 * Fired by the reminder alarm that ReminderHelper sets: posts the reminder on the app's channel,
 * and a tap on it opens the app.
 */
public class NotificationPublisher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created before the post.
        ReminderHelper.createNotificationChannel(context);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code 0
        // means every reminder reuses the same PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationBuilders.createBuilder(context, ReminderHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_transparent)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the broadcast's extra and defaults to 0. Posting again with the same
        // id replaces the earlier notification instead of adding a second one.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
