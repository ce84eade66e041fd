// Stand-in for the support library's FragmentManager, written from its callers in this project:
// beginTransaction() (see FragmentTransaction). It wraps the platform FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    /** The platform manager (used by the pager). */
    public final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
