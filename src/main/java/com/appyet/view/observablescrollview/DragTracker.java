/*
 * Records the Y where a touch went down and, on lift or cancel, compares the final Y with it to
 * report which way the drag went. Views forward their touch events here and set callbacks, which
 * stays null until they do.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns a view's touch events into the callbacks: a drag's start, its end and its direction. */
final class DragTracker {

    ObservableScrollViewCallbacks callbacks;
    private float downY;

    void onTouchEvent(MotionEvent ev) {
        // Without callbacks nothing is recorded, so downY keeps whatever value it had before.
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dy = ev.getY() - downY;
                // Example: down at 300 and up at 120 gives dy -180, so UP; an equal Y gives STOP.
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
