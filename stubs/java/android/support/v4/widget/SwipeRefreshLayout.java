// Stand-in for the support library's SwipeRefreshLayout, written from its callers in this
// project: a FrameLayout where a downward drag, started while the child cannot scroll up, sets
// refreshing and calls the listener's onRefresh().
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    /** Refresh listener. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private int[] colorSchemeResources;
    private final int touchSlop;
    private float downY;
    private boolean tracking;
    private boolean dragging;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setColorSchemeResources(int... colorResIds) {
        this.colorSchemeResources = colorResIds;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                tracking = isEnabled() && !refreshing && !canChildScrollUp();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                tracking = isEnabled() && !refreshing && !canChildScrollUp();
                dragging = false;
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                return tracking;
            case MotionEvent.ACTION_UP:
                final float triggerDistance =
                        TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density;
                final boolean trigger = dragging && event.getY() - downY > triggerDistance;
                tracking = false;
                dragging = false;
                if (trigger) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                return false;
        }
        return tracking;
    }
}
