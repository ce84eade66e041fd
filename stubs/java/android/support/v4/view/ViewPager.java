// Stand-in for the support library's ViewPager, written from its callers in this project: a
// FrameLayout that shows the adapter's fragment for the current page. Fragments for the current
// page and its neighbours are asked from the adapter once, added through the adapter's fragment
// manager into this view's id, and only the current one is visible.
package android.support.v4.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.f;
import android.support.v4.app.o;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class ViewPager extends FrameLayout {

    /** Page change listener. */
    public interface e {
        /** Page selected. */
        void a(int position);

        /** Scroll state changed. */
        void b(int state);
    }

    private o adapter;
    private int currentItem;
    private e listener;
    private final Map<Integer, f> pages = new HashMap<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(o adapter) {
        if (this.adapter != null) {
            final FragmentTransaction transaction = this.adapter.manager.manager.beginTransaction();
            for (final f page : pages.values()) {
                transaction.remove(page);
            }
            transaction.commitAllowingStateLoss();
            pages.clear();
            currentItem = 0;
        }
        this.adapter = adapter;
        populate();
    }

    public o getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        if (adapter != null) {
            final int count = adapter.c();
            if (count <= 0) {
                return;
            }
            if (item >= count) {
                item = count - 1;
            }
        }
        if (item < 0) {
            item = 0;
        }
        final boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed && listener != null) {
            listener.a(item);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Same as setCurrentItem; there is no scrolling. */
    public void a(int item, boolean smoothScroll) {
        setCurrentItem(item);
    }

    public void setOnPageChangeListener(e listener) {
        this.listener = listener;
    }

    private void populate() {
        if (adapter == null || getId() == View.NO_ID) {
            return;
        }
        final int count = adapter.c();
        final FragmentManager manager = adapter.manager.manager;
        FragmentTransaction transaction = null;
        for (int position = currentItem - 1; position <= currentItem + 1; position++) {
            if (position < 0 || position >= count || pages.containsKey(position)) {
                continue;
            }
            final f page = adapter.a(position);
            pages.put(position, page);
            if (transaction == null) {
                transaction = manager.beginTransaction();
            }
            transaction.add(getId(), page);
        }
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
        }
        updateVisibility();
    }

    private void updateVisibility() {
        for (final Map.Entry<Integer, f> entry : pages.entrySet()) {
            final View view = entry.getValue().getView();
            if (view != null) {
                view.setVisibility(entry.getKey() == currentItem ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateVisibility();
    }
}
