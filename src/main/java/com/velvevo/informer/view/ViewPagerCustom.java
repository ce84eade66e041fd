package com.velvevo.informer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The news pager: a fling along its orientation (horizontal, or vertical after
 * setOrientation(false)) turns to the next or previous page once the content under the finger
 * cannot scroll further that way. No paging happens while zoomed is set.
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
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected boolean onFling(float velocityX, float velocityY) {
        return !zoomed && (horizontal ? turn(velocityX, velocityY, true)
                : turn(velocityY, velocityX, false));
    }
}
