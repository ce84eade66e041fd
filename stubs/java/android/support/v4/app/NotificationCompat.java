// Stand-in for the support library's NotificationCompat, written from its callers in this
// project: the Builder, which builds the notification with the platform Notification.Builder,
// and BigTextStyle, which the builder turns into the platform Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Context context;
        private final String channelId;
        private int smallIcon;
        private CharSequence title;
        private CharSequence text;
        private CharSequence ticker;
        private boolean autoCancel;
        private int number;
        private NotificationCompat.BigTextStyle style;
        private PendingIntent contentIntent;
        private int priority;
        private int progressMax;
        private int progress;
        private boolean progressIndeterminate;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public Builder setSmallIcon(int icon) {
            smallIcon = icon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            this.ticker = ticker;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            progressMax = max;
            this.progress = progress;
            progressIndeterminate = indeterminate;
            return this;
        }

        public Builder setStyle(NotificationCompat.BigTextStyle style) {
            this.style = style;
            return this;
        }

        public Builder setNumber(int number) {
            this.number = number;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            final Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setAutoCancel(autoCancel)
                    .setContentIntent(contentIntent)
                    .setPriority(priority);
            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }
            if (number != 0) {
                builder.setNumber(number);
            }
            if (progressMax != 0 || progressIndeterminate) {
                builder.setProgress(progressMax, progress, progressIndeterminate);
            }
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle()
                        .setBigContentTitle(style.title)
                        .bigText(style.text));
            }
            return builder.build();
        }
    }

    public static class BigTextStyle {
        CharSequence title;
        CharSequence text;

        public BigTextStyle setBigContentTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            this.text = text;
            return this;
        }
    }
}
