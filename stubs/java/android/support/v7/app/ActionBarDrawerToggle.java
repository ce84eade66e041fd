// Stand-in for the support library's ActionBarDrawerToggle, written from its callers in this
// project: a DrawerLayout.DrawerListener that sets the home-as-up indicator of the activity's
// action bar. The real toggle keeps its fields, setActionBarUpIndicator and setPosition private;
// they are public here because the caller reaches them directly, in the bodies of the toggle's
// syncState(), setDrawerIndicatorEnabled(true) and home-button toggling.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    /** The drawer layout. */
    public DrawerLayout drawerLayout;
    /** The drawer indicator drawable. */
    public Drawable drawerIndicator;
    /** Open / close drawer content descriptions (string res ids, 0 for none). */
    public int openDrawerContentDescRes;
    public int closeDrawerContentDescRes;
    /** Drawer indicator enabled. */
    public boolean drawerIndicatorEnabled;

    private final Activity activity;
    private float position;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        final TypedArray attrs = activity.getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        this.drawerIndicator = attrs.getDrawable(0);
        attrs.recycle();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setPosition(1.0F);
        if (drawerIndicatorEnabled) {
            setActionBarUpIndicator(drawerIndicator, closeDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setPosition(0.0F);
        if (drawerIndicatorEnabled) {
            setActionBarUpIndicator(drawerIndicator, openDrawerContentDescRes);
        }
    }

    /** Sets the home-as-up indicator and its content description on the action bar, if any. */
    public void setActionBarUpIndicator(Drawable indicator, int contentDescRes) {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(indicator);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }

    /** Indicator position, 0 closed .. 1 open. */
    public void setPosition(float position) {
        this.position = position;
    }
}
