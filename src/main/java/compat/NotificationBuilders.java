package compat;

import android.app.Notification;
import android.content.Context;

/**
 * Notification builders on a channel; channels exist from API 26, so callers check the version.
 */
public final class NotificationBuilders {

    private NotificationBuilders() {
    }

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
