package com.velvevo.informer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The news pager: a fling along its orientation (horizontal, or vertical after
 * setOrientation(false)) turns to the next or previous page once the page's content cannot
 * scroll further that way. No paging happens while zoomed is set.
 */
public class ViewPagerCustom extends ViewPager {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public boolean zoomed;
    private boolean horizontal = true;

    private final GestureDetector flingDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    final float along = horizontal ? velocityX : velocityY;
                    final float across = horizontal ? velocityY : velocityX;
                    if (zoomed || Math.abs(along) <= Math.abs(across)) {
                        return false;
                    }
                    // A fling towards the start (left or up) shows the next page.
                    final int direction = along < 0 ? 1 : -1;
                    final int target = getCurrentItem() + direction;
                    if (getAdapter() == null || target < 0 || target >= getAdapter().c()
                            || canScroll(ViewPagerCustom.this, direction)) {
                        return false;
                    }
                    setCurrentItem(target);
                    return true;
                }
            });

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
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        setOnPageChangeListener(new e() {
            @Override
            public void a(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void b(int state) {
            }
        });
    }

    /**
     * Every event is watched here, before the pages (which handle their own touches) see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        flingDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    // Whether some shown view inside the pager can still scroll in that direction.
    private boolean canScroll(View view, int direction) {
        if (view != this && (horizontal ? view.canScrollHorizontally(direction)
                : view.canScrollVertically(direction))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
