// Stand-in for the support library's ContextCompat, written from its callers in this project:
// a(Context, String) checks a permission.
package android.support.v4.content;

import android.content.Context;

public class a {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
