// Stand-in for the support library's ActivityCompat, written from its callers in this project:
// only a permission request without a request code. The real ActivityCompat has
// requestPermissions(Activity, String[], int); this two-argument form asks with code 0.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissionsWithCodeZero(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 0);
    }
}
