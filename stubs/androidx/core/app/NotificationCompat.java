// Stand-in for AndroidX NotificationCompat (not served as a jar): Builder and BigTextStyle over the platform
// android.app.Notification.Builder and Notification.BigTextStyle.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;

    public static class Builder {
        private final Notification.Builder platformBuilder;

        /**
         * Notification.Builder(Context, String) exists only from API 26, whereas the AndroidX
         * builder takes a channel id on any API level.
         */
        public Builder(Context context, String channelId) {
            platformBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentText(CharSequence text) {
            platformBuilder.setContentText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            platformBuilder.setStyle(style.platformStyle);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platformBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setPriority(int priority) {
            platformBuilder.setPriority(priority);
            return this;
        }

        public Notification build() {
            return platformBuilder.build();
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle platformStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            platformStyle.bigText(text);
            return this;
        }
    }
}
