/*
 * Makes a WebView act as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. Every NestedScrollingChild method is forwarded
 * to one NestedScrollingChildHelper created in init(), and the touch scroll type is always used.
 * onTouchEvent drives the exchange. ACTION_DOWN starts a vertical nested scroll. Each ACTION_MOVE
 * offers the delta to the parent first, scrolls what remains, and offers the leftover back. Lift,
 * cancel or a pointer change stops it. totalOffsetY and lastMotionY carry the gesture's state from
 * one event to the next.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling with its parent.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Reused output arrays that the helper fills on each dispatch, so no arrays are allocated per
     * move; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Sum of how far the parent has moved this view in the window during the current gesture. It
     * is reset to 0 on every ACTION_DOWN and added to each incoming event's y.
     */
    private int totalOffsetY;

    private NestedScrollingChildHelper childHelper;

    /**
     * y of the previous touch event, corrected for parent movement; each move's delta is measured
     * from it.
     */
    private int lastMotionY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // The helper must exist before setNestedScrollingEnabled runs, because that override
        // forwards to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // Copy taken before the accumulated offset is applied; used for move events and recycled
        // after every action
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) totalOffsetY = 0;

        // Read before offsetLocation, so eventY stays in the event's own coordinates while ev
        // itself is shifted by the running offset.
        final int eventY = (int) ev.getY();
        ev.offsetLocation(0, totalOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;

                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastMotionY 500 and eventY 480 give deltaY
                // 20.
                int deltaY = lastMotionY - eventY;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Only the part the parent did not take is left for the page; for example, 20
                    // with 8 consumed leaves 12.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastMotionY = eventY - scrollOffset[1];
                // The scroll position is clamped at the top only. With getScrollY() 5 and deltaY
                // -20, newScrollY is 0, dyConsumed is -5 and dyUnconsumed is -15, which is then
                // offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(event);
                break;

            // A second finger going down or up ends the nested scroll, just as lift or cancel
            // does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // stop nested scroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
            // Other actions are not passed to WebView and report false.
            default:
                break;
        }
        // recycle event
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
