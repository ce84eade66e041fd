// Stand-in for the support library's NotificationCompat, written from its callers in this
// project: only BigTextStyle (a(..) big content title, b(..) big text), which the builder y.c
// turns into the platform Notification.BigTextStyle.
package android.support.v4.app;

public class NotificationCompat {

    public static class BigTextStyle {
        CharSequence title;
        CharSequence text;

        /** Big content title. */
        public BigTextStyle a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Big text. */
        public BigTextStyle b(CharSequence text) {
            this.text = text;
            return this;
        }
    }
}
