package app.swipe;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes every touch, so nothing beneath the view receives it.
 */
public class TouchConsumer implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event; false would pass it to the views beneath.
        return true;
    }
}
