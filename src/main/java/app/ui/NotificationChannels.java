/*
 * Creates a NotificationChannel by passing the id, name and importance straight to the platform
 * constructor.
 */
package app.ui;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
