package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationCompat (not served by the registries here): the builder
 * calls the app makes, on the framework's Notification.Builder.
 */
public class NotificationCompat {

    public static final int PRIORITY_DEFAULT = 0;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The framework constructor with a channel id exists only from API 26, while
            // NotificationCompat's builder also works on older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
