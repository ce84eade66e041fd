// Stand-in for the support library's ActionBar, written from its callers in this project:
// a(boolean) home-as-up, a() show title, a(int) title, e() open the options menu. It wraps the
// platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class a {
    private final ActionBar actionBar;
    private final Activity activity;

    public a(ActionBar actionBar) {
        this(actionBar, null);
    }

    public a(ActionBar actionBar, Activity activity) {
        this.actionBar = actionBar;
        this.activity = activity;
    }

    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void a() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    public void e() {
        if (activity != null) {
            activity.openOptionsMenu();
        }
    }
}
