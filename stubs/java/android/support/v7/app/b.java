// Stand-in for the support library's ActionBarDrawerToggle, written from its callers in this
// project: it listens to a DrawerLayout (a(int) state changed, a(View) opened, b(View) closed)
// and sets the home-as-up indicator of the activity's action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class b {
    /** The drawer layout. */
    public DrawerLayout a;
    /** The indicator drawable. */
    public Drawable b;
    /** Open / close content descriptions (string res ids, 0 for none). */
    public int d;
    public int e;
    /** Indicator enabled. */
    public boolean c_3;

    private final Activity activity;
    private float position;

    public b(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.a = drawerLayout;
        final TypedArray attrs = activity.getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        this.b = attrs.getDrawable(0);
        attrs.recycle();
    }

    /** Drawer state changed. */
    public void a(int newState) {
    }

    /** Drawer opened. */
    public void a(View drawerView) {
        b(1.0F);
        if (c_3) {
            a(b, e);
        }
    }

    /** Drawer closed. */
    public void b(View drawerView) {
        b(0.0F);
        if (c_3) {
            a(b, d);
        }
    }

    /** Sets the home-as-up indicator and its content description on the action bar, if any. */
    public void a(Drawable indicator, int contentDescRes) {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(indicator);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }

    /** Indicator position, 0 closed .. 1 open. */
    public void b(float position) {
        this.position = position;
    }
}
