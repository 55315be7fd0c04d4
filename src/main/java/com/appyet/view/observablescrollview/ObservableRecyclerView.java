/*
 * A RecyclerView that reports drags through a DragTracker and adds scroll positions. It sums the
 * vertical deltas that RecyclerView passes to onScrolled into scrollY and hands that total to the
 * same callbacks.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {

    private final DragTracker tracker = new DragTracker();
    private int scrollY;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Deltas are summed only while callbacks are set, so scrolling done before
        // setScrollViewCallbacks is missing from scrollY.
        if (tracker.callbacks != null && dy != 0) {
            // firstScroll is true whenever the sum is zero before this delta, so it holds again
            // after scrolling back to the start, e.g. +40 then -40.
            boolean first = scrollY == 0;
            scrollY += dy;
            tracker.callbacks.onScrollChanged(scrollY, first, getScrollState() == SCROLL_STATE_DRAGGING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        tracker.onTouchEvent(e);
        return super.onTouchEvent(e);
    }
}
