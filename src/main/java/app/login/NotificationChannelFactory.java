/*
 * Wraps the NotificationChannel constructor in a static call; that class needs API level 26 or
 * higher.
 */
package app.login;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
