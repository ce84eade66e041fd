// Stand-in for the support library's NotificationCompat.Builder (y.c), written from its callers
// in this project. It builds the notification with the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class y {

    public static class c {
        private final Context context;
        private final String channelId;
        private int smallIcon;
        private CharSequence title;
        private CharSequence text;
        private CharSequence ticker;
        private boolean autoCancel;
        private int number;
        private NotificationCompat.BigTextStyle style;

        /** Content intent. */
        public PendingIntent f;
        /** Priority. */
        public int l;
        /** Progress max, value and indeterminate. */
        public int r;
        public int s;
        public boolean t;

        public c(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Small icon. */
        public c a(int icon) {
            smallIcon = icon;
            return this;
        }

        /** Content title. */
        public c a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Content text. */
        public c b(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Ticker. */
        public c c(CharSequence ticker) {
            this.ticker = ticker;
            return this;
        }

        /** Auto-cancel. */
        public c a() {
            autoCancel = true;
            return this;
        }

        public c setStyle(NotificationCompat.BigTextStyle style) {
            this.style = style;
            return this;
        }

        public c setNumber(int number) {
            this.number = number;
            return this;
        }

        /** Builds the notification. */
        @SuppressWarnings("deprecation")
        public Notification c() {
            final Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setAutoCancel(autoCancel)
                    .setContentIntent(f)
                    .setPriority(l);
            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }
            if (number != 0) {
                builder.setNumber(number);
            }
            if (r != 0 || t) {
                builder.setProgress(r, s, t);
            }
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle()
                        .setBigContentTitle(style.title)
                        .bigText(style.text));
            }
            return builder.build();
        }
    }
}
