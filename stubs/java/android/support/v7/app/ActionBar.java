// Stand-in for the support library's ActionBar, written from its callers in this project:
// home-as-up, showing the title, the title and opening the options menu. It wraps the platform
// action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {
    private final android.app.ActionBar actionBar;
    private final Activity activity;

    public ActionBar(android.app.ActionBar actionBar) {
        this(actionBar, null);
    }

    public ActionBar(android.app.ActionBar actionBar, Activity activity) {
        this.actionBar = actionBar;
        this.activity = activity;
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Shows the title (the real class has setDisplayShowTitleEnabled(boolean)). */
    public void showTitle() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }

    public void openOptionsMenu() {
        if (activity != null) {
            activity.openOptionsMenu();
        }
    }
}
