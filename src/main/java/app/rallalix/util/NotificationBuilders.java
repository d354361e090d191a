/*
 * Creates a Notification.Builder tied to the given channel id; the channel itself has to be
 * registered separately.
 */
package app.rallalix.util;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String CHANNEL_ID) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
