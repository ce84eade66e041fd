// Stand-in for the support library's ViewPager, written from its callers in this project: a
// FrameLayout that shows the adapter's fragment for the current page. Fragments for the current
// page and its neighbours are asked from the adapter once, added at once through the adapter's
// fragment manager into this view's id (so a page is in place before it is reported selected),
// and only the current one is visible. A sideways fling turns to the neighbouring page, unless
// a view under the point where the finger went down can still scroll that way.
package android.support.v4.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private FragmentPagerAdapter adapter;
    private int currentItem;
    private OnPageChangeListener listener;
    private final Map<Integer, Fragment> pages = new HashMap<>();
    private float downX;
    private float downY;

    private final GestureDetector flingDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    downX = e.getX();
                    downY = e.getY();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    return ViewPager.this.onFling(velocityX, velocityY);
                }
            });

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        if (this.adapter != null) {
            final FragmentTransaction transaction = this.adapter.manager.manager.beginTransaction();
            for (final Fragment page : pages.values()) {
                transaction.remove(page);
            }
            transaction.commitAllowingStateLoss();
            pages.clear();
            currentItem = 0;
        }
        this.adapter = adapter;
        populate();
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        if (adapter != null) {
            final int count = adapter.getCount();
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
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Same as setCurrentItem; there is no scrolling. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItem(item);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void populate() {
        if (adapter == null || getId() == View.NO_ID) {
            return;
        }
        final int count = adapter.getCount();
        final FragmentManager manager = adapter.manager.manager;
        FragmentTransaction transaction = null;
        for (int position = currentItem - 1; position <= currentItem + 1; position++) {
            if (position < 0 || position >= count || pages.containsKey(position)) {
                continue;
            }
            final Fragment page = adapter.getItem(position);
            pages.put(position, page);
            if (transaction == null) {
                transaction = manager.beginTransaction();
            }
            transaction.add(getId(), page);
        }
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
        }
        updateVisibility();
    }

    private void updateVisibility() {
        for (final Map.Entry<Integer, Fragment> entry : pages.entrySet()) {
            final View view = entry.getValue().getView();
            if (view != null) {
                view.setVisibility(entry.getKey() == currentItem ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Every event is watched here, before the pages (which handle their own touches) see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        flingDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /** A fling: sideways it turns the page. */
    protected boolean onFling(float velocityX, float velocityY) {
        return turn(velocityX, velocityY, true);
    }

    /**
     * A fling mostly along the paging direction towards the start (left or up) shows the next
     * page, the other way the previous one, once the content under the finger's first touch cannot
     * scroll further that way.
     */
    protected final boolean turn(float along, float across, boolean horizontal) {
        if (Math.abs(along) <= Math.abs(across)) {
            return false;
        }
        final int direction = along < 0 ? 1 : -1;
        final int target = currentItem + direction;
        if (adapter == null || target < 0 || target >= adapter.getCount()
                || canScroll(this, direction, horizontal, downX, downY)) {
            return false;
        }
        setCurrentItem(target);
        return true;
    }

    // Whether a shown view under (x, y), in the coordinates of view, can still scroll that way.
    private boolean canScroll(View view, int direction, boolean horizontal, float x, float y) {
        if (view != this && (horizontal ? view.canScrollHorizontally(direction)
                : view.canScrollVertically(direction))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                final float childX = x + group.getScrollX() - child.getLeft();
                final float childY = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childX < child.getWidth()
                        && childY >= 0 && childY < child.getHeight()
                        && canScroll(child, direction, horizontal, childX, childY)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateVisibility();
    }
}
