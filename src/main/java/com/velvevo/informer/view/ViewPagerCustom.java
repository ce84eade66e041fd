/*
 * Lets a support ViewPager page vertically by feeding it swapped touches: in vertical mode each
 * event is copied with x and y exchanged and rescaled, so a drag down reaches the stock pager as a
 * drag right. When the pager asks canScroll whether a child wants the drag, the swapped point is
 * mapped back, and canContentScroll checks vertical scrolling in the real views. A page
 * transformer moves the side-by-side pages into a column, and zoomed passes every touch to the
 * children.
 */
package com.velvevo.informer.view;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The news pager: a swipe along its orientation (horizontal, or vertical after
 * setOrientation(false)) turns to the next or previous page once the content under the finger
 * cannot scroll further that way. No paging happens while zoomed is set.
 * Vertically, the pager sees every touch with its x and y swapped (scaled to the view) and the
 * pages are drawn top to bottom.
 */
public class ViewPagerCustom extends ViewPager {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * While true, both touch hooks return false at once, so the children get every gesture;
     * nothing in this class sets it.
     */
    public boolean zoomed;
    private boolean horizontal = true;
    private final Matrix swap = new Matrix();

    public ViewPagerCustom(Context context) {
        super(context);
    }

    public ViewPagerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true pages sideways, false pages up and down.
     */
    public void setOrientation(boolean horizontal) {
        this.horizontal = horizontal;
        // the edge glows are drawn at the left and right edges only
        setOverScrollMode(horizontal ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
        // The pages stay laid out side by side. For the next page (position 1) on a 1080x1920
        // view, x -1080 pulls it back over the pager and y +1920 puts it below.
        setPageTransformer(false, horizontal ? null : new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        });
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (zoomed) {
            return false;
        }
        // Only a copy made by swapped() is recycled; the original event still belongs to the
        // framework dispatching it.
        final MotionEvent swapped = swapped(event);
        final boolean intercepted = super.onInterceptTouchEvent(swapped);
        recycle(swapped, event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomed) {
            return false;
        }
        final MotionEvent swapped = swapped(event);
        final boolean handled = super.onTouchEvent(swapped);
        recycle(swapped, event);
        return handled;
    }

    /**
     * Vertically, the content under the finger is asked whether it can still scroll up or down.
     * The pager passes the swapped, scaled x and y of its own events: they are put back first.
     */
    @Override
    protected boolean canScroll(View view, boolean checkView, int delta, int x, int y) {
        if (horizontal || getWidth() <= 0 || getHeight() <= 0) {
            return super.canScroll(view, checkView, delta, x, y);
        }
        // This is the inverse of the swap, x = y*width/height and y = x*height/width, so on a
        // 1000x2000 view the pager point (750, 600) maps back to (300, 1500); checkView is passed
        // through unchanged.
        return canContentScroll(view, checkView, delta,
                (int) ((float) y / getHeight() * getWidth()), (int) ((float) x / getWidth() * getHeight()));
    }

    /** Whether the view, or a view under (x, y) in it, can still scroll against delta vertically. */
    private static boolean canContentScroll(View view, boolean checkView, int delta, int x, int y) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            final int scrolledX = x + view.getScrollX();
            final int scrolledY = y + view.getScrollY();
            // The last index comes first, the view drawn on top. Adding the group's scroll and
            // subtracting the child's left and top moves the point into the child's own frame.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (scrolledX >= child.getLeft() && scrolledX < child.getRight()
                        && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                        && canContentScroll(child, true, delta,
                                scrolledX - child.getLeft(), scrolledY - child.getTop())) {
                    return true;
                }
            }
        }
        // A positive delta, a finger moving down, asks whether the view can still scroll up, so
        // content not yet at its top keeps the drag instead of the pager turning back a page.
        return checkView && view.canScrollVertically(-delta);
    }

    /**
     * Paging vertically, a copy of the event with x and y of every pointer swapped and scaled to
     * the view; otherwise the event itself.
     */
    private MotionEvent swapped(MotionEvent event) {
        if (horizontal || getWidth() <= 0 || getHeight() <= 0) {
            return event;
        }
        final float width = getWidth();
        final float height = getHeight();
        // Row-major values give x' = y*width/height and y' = x*height/width: on a 1000x2000 view
        // the touch (300, 1500) becomes (750, 600).
        swap.setValues(new float[] {0, width / height, 0, height / width, 0, 0, 0, 0, 1});
        final MotionEvent swapped = MotionEvent.obtain(event);
        swapped.transform(swap);
        return swapped;
    }

    private static void recycle(MotionEvent swapped, MotionEvent event) {
        if (swapped != event) {
            swapped.recycle();
        }
    }
}
