// Stand-in for the support library's AppCompatDelegate, written from its callers in this project:
// the activity's action bar and invalidating its options menu.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** The action bar, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = activity.getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar, activity);
    }

    public void invalidateOptionsMenu() {
        activity.invalidateOptionsMenu();
    }
}
