/*
 * A ListView that passes every touch event to its own DragTracker before the normal list handling.
 * Callbacks set through setScrollViewCallbacks hear about down and up/cancel, but this view never
 * calls onScrollChanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ObservableListView extends ListView {

    private final DragTracker tracker = new DragTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        tracker.onTouchEvent(e);
        return super.onTouchEvent(e);
    }
}
