// Stand-in for the support library's FragmentPagerAdapter, written from its callers in this
// project: a(int) the page's fragment, c() the count; it keeps the fragment manager the pager
// adds the pages through.
package android.support.v4.app;

public abstract class o {
    /** The fragment manager for the pages. */
    public final k manager;

    public o(k manager) {
        this.manager = manager;
    }

    /** The fragment for a page. */
    public abstract f a(int position);

    /** The number of pages. */
    public abstract int c();
}
