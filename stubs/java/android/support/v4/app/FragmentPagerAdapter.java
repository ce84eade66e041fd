// Stand-in for the support library's FragmentPagerAdapter, written from its callers in this
// project: getItem(int) the page's fragment, getCount() the count; it keeps the fragment manager
// the pager adds the pages through.
package android.support.v4.app;

public abstract class FragmentPagerAdapter {
    /** The fragment manager for the pages. */
    public final FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment for a page. */
    public abstract Fragment getItem(int position);

    /** The number of pages. */
    public abstract int getCount();
}
