/*
 * Makes a WebView take part in nested scrolling so a scrolling parent can react to vertical drags.
 * The NestedScrollingChild methods delegate to a NestedScrollingChildHelper. onTouchEvent turns
 * each vertical move into a pre-scroll offered to the parent, then a scroll of whatever the
 * WebView itself cannot use. Offsets the parent applies by moving this view are added up in
 * nestedOffsetY and added to each event, so touch coordinates stay consistent while the view
 * moves.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y position of the previous touch event, used to compute each move's delta.
     */
    private int lastY;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical shift of this view caused by the parent during the current gesture; reset on
     * each ACTION_DOWN.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }

    private void initHelper() {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // Enabled at construction, so the helper dispatches nested events without any further
        // setup.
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
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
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
    public boolean onTouchEvent(MotionEvent event) {
        // The copy is shifted by parent offsets and passed to the WebView on moves, while the
        // original event is used for the other actions.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        boolean handled = false;

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int eventY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        trackedEvent.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                // start NestedScroll on the vertical axis
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                // accept current event
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE: {

                // Positive when the finger moves up. For example, lastY 500 and eventY 480 give
                // 20.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent used 8 of those 20 pixels, 12 remain for the WebView.
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastY = eventY - scrollOffset[1];
                // Scroll position cannot go below 0. At the top (oldY 0), a delta of -15 gives
                // newScrollY 0 and leaves all -15 unused.
                int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;
                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // accept the edited event
                handled =  super.onTouchEvent(trackedEvent);
                // Only the copy made at the start of this call is recycled here.
                trackedEvent.recycle();
                break;
            }
        }

        return handled;
    }


    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is the touch input type, matching the ViewCompat.TYPE_TOUCH query in
        // hasNestedScrollingParent.
        return childHelper.startNestedScroll(axes,0);
    }


    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}
