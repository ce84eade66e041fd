// Stand-in for the support library's AppCompatActivity, written from its callers in this project:
// f() (the delegate: a() action bar, g() invalidate the options menu), a(Toolbar) (install the
// toolbar as action bar) and a_() (fragment manager).
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.widget.Toolbar;

public class e extends Activity {

    public final class Delegate {
        /** The action bar, or null when the activity has none. */
        public a a() {
            final ActionBar actionBar = getActionBar();
            return actionBar == null ? null : new a(actionBar, e.this);
        }

        public void g() {
            invalidateOptionsMenu();
        }
    }

    private final Delegate delegate = new Delegate();

    public Delegate f() {
        return delegate;
    }

    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
