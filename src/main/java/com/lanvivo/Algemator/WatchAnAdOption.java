/*
 * An ad button view that stays hidden until it is armed. tryToArm asks the delegate for an ad only
 * when the user is eligible, and arm shows the view and wires up the button. Releasing the button
 * triggers the ad through the delegate and hides the view again.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class WatchAnAdOption extends LinearLayout {
    public interface WatchAnAdOptionDelegate {
        void requestAd(WatchAnAdOption sender);
        void triggerAd(WatchAnAdOption sender);
    }

    public WatchAnAdOptionDelegate delegate;
    public LinearLayout watchAnAdButton;

    public boolean armed = false;

    public WatchAnAdOption(Context context) {
        super(context);
        setup();
    }

    public WatchAnAdOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public WatchAnAdOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.watchanadoption_view, this);

        watchAnAdButton = findViewById(R.id.watchAnAdButton);

        // Starts hidden and unarmed, so nothing shows until arm is called.
        disarm();
    }

    public void tryToArm() {

        // With no delegate, or an ineligible user, nothing happens and the view stays as it is.
        if (delegate != null) {

            if (SubscriptionManager.isElegibleForWatchingRewardedAdToGetStepByStep()) {
                delegate.requestAd(this);
            }

        }

    }

    public void arm() {

        armed = true;

        setVisibility(View.VISIBLE);

        final WatchAnAdOption thisInstance = this;

        // Each arm replaces the previous listener.
        watchAnAdButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch (View v, MotionEvent evt) {

                // Touches after disarming are still consumed but do nothing.
                if (armed == false) {return true;}

                switch (evt.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.8f).setDuration(100).start();
                        v.animate().scaleY(0.8f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).setDuration(100).start();
                        v.animate().scaleY(1f).setDuration(100).start();

                        // Without a delegate the release only restores the scale, and the view
                        // stays armed.
                        if (delegate != null) {
                            delegate.triggerAd(thisInstance);
                            disarm();
                        }

                        break;
                }

                return true;
            }
        });

    }

    public void disarm() {
        armed = false;
        setVisibility(View.GONE);
    }
}
