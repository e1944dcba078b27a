package com.lanvivo.Algemator;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger's tap for the tests: the app's buttons and rows react to a touch, not to a click. */
final class Touch {

    private Touch() {
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant at (1, 1), near the view's top-left corner, count
        // as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
