package app.rallalix.util;

/**
 * Called by ReminderHelper before it creates the reminder channel. Channels are native from API 26
 * on, the only level the app runs at, so there is nothing to set up first.
 */
public abstract class ChannelSupport {
    public static void prepare() {
    }
}
