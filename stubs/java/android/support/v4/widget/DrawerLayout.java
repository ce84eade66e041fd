// Stand-in for the support library's DrawerLayout, written from its callers in this project: a
// FrameLayout whose drawer child (layout_gravity start/left, else the last child) is shown when
// open and gone when closed; lock modes and drawer listeners. The gravity that openDrawer,
// closeDrawer, isDrawerOpen, isDrawerVisible and getDrawerLockMode take names that one drawer.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    /** Listener for drawer events. */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private static final int STATE_IDLE = 0;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final View drawer = findDrawer();
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
            if (gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                    && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return child;
            }
        }
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawer(Gravity.START);
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            openDrawer(Gravity.START);
        }
    }

    /** Lock mode of the drawer at the given gravity. */
    public int getDrawerLockMode(int gravity) {
        return lockMode;
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /** Opens the drawer (not while locked closed). */
    public void openDrawer(int gravity) {
        final View drawer = findDrawer();
        if (drawer == null || lockMode == LOCK_MODE_LOCKED_CLOSED
                || drawer.getVisibility() == View.VISIBLE) {
            return;
        }
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        for (final DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerOpened(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    /** Closes the drawer. */
    public void closeDrawer(int gravity) {
        final View drawer = findDrawer();
        if (drawer == null || drawer.getVisibility() != View.VISIBLE) {
            return;
        }
        drawer.setVisibility(View.GONE);
        for (final DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerClosed(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    /** Is the drawer open. */
    public boolean isDrawerOpen(int gravity) {
        final View drawer = findDrawer();
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    /** Is the drawer visible. */
    public boolean isDrawerVisible(int gravity) {
        return isDrawerOpen(gravity);
    }
}
