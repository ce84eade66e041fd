// Stand-in for the support library's ActivityCompat, written from its callers in this project:
// a(Activity, String[]) requests the permissions.
package android.support.v4.app;

import android.app.Activity;

public class a {
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 0);
    }
}
