package com.velvevo.informer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The news pager: a swipe along its orientation (horizontal, or vertical after
 * setOrientation(false)) turns to the next or previous page once the content under the finger
 * cannot scroll further that way. No paging happens while zoomed is set.
 * Vertically, the touch coordinates are swapped and the pages are laid out top to bottom.
 */
public class ViewPagerCustom extends ViewPager {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public boolean zoomed;
    private boolean horizontal = true;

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
        final boolean intercepted = super.onInterceptTouchEvent(swapped(event));
        swapped(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !zoomed && super.onTouchEvent(swapped(event));
    }

    /** Vertically, the content under the finger is asked whether it can still scroll up or down. */
    @Override
    protected boolean canScroll(View view, boolean checkView, int delta, int x, int y) {
        if (horizontal) {
            return super.canScroll(view, checkView, delta, x, y);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // x and y are swapped here: y runs along the page width
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                final int childX = y + view.getScrollX();
                final int childY = x + view.getScrollY();
                if (childX >= child.getLeft() && childX < child.getRight()
                        && childY >= child.getTop() && childY < child.getBottom()
                        && canScroll(child, true, delta, childY - child.getTop(), childX - child.getLeft())) {
                    return true;
                }
            }
        }
        return checkView && view.canScrollVertically(-delta);
    }

    /** Swaps the event's x and y, scaled to the view, when paging vertically. */
    private MotionEvent swapped(MotionEvent event) {
        if (!horizontal && getWidth() > 0 && getHeight() > 0) {
            event.setLocation(event.getY() / getHeight() * getWidth(),
                    event.getX() / getWidth() * getHeight());
        }
        return event;
    }
}
