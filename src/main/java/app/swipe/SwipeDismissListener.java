/*
 * Makes a view follow horizontal drags and dismisses or restores it on release. ACTION_DOWN
 * records the press point and the view's starting x and starts tracking. Moves that are mostly
 * horizontal slide the view and mark the gesture consumed. Up, outside or cancel end tracking; the
 * view then either slides a full width aside while fading, removing the host's item when the
 * animation ends, or animates back. onTouch returns consumed, so the view's own handling sees
 * events until a horizontal drag moves it.
 */
package app.swipe;

import android.animation.Animator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.main.ui.ItemRemover;
import app.main.ui.SwipeHost;

public class SwipeDismissListener implements View.OnTouchListener {
    public View target;
    public SwipeCallback callback;

    public boolean dismissible; // set true to enable swipe dismissal

    public float startX;

    /**
     * Raw screen coordinates of the press; every move is measured from them.
     */
    public float downX;
    public float downY;

    public float deltaX = 0;
    public float deltaY = 0;
    public boolean tracking;

    public boolean consumed = false;

    public SwipeDismissListener(View target, boolean dismissible, SwipeCallback runnable) {
        this.target = target;
        this.dismissible = dismissible;
        this.callback = runnable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (target == null) target = v;
                tracking = true;
                downX = event.getRawX();
                downY = event.getRawY();
                deltaX = 0;
                deltaY = 0;
                startX = target.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) break;
                float moveX = event.getRawX() - downX;
                float moveY = event.getRawY() - downY;

                // Skips moves where vertical travel exceeds horizontal or there is no horizontal
                // travel: moveX 10 with moveY 20 is ignored, while moveX 10 with moveY 5 slides
                // the view 10 px. deltaX keeps the last accepted offset.
                if ((Math.abs(moveY) > 0 && (Math.abs(moveY) > Math.abs(moveX))) ||
                        !(Math.abs(moveX) > 0)) break;

                deltaX = moveX;
                deltaY = moveY;
                // A duration of 0 makes the view jump with the finger, with no easing.
                slideTo(deltaX, 0, false, null);
                consumed = true;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                tracking = false;
                consumed = false;
                // Only a drag of more than 150 px that the view followed dismisses; a cancelled
                // gesture always snaps back.
                if (dismissible && event.getAction() != MotionEvent.ACTION_CANCEL && Math.abs(deltaX) > 150) {
                    // Slides by the full view width in the drag's direction over 100 ms while
                    // fading out. callback must be a SwipeHost, since it is cast to one to find
                    // the item.
                    slideTo(deltaX > 0 ? target.getWidth() : -target.getWidth(), 100, true, new SwipeAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (callback != null)
                                ItemRemover.remove(((SwipeHost) callback).item);
                        }
                    });
                }
                else {
                    slideTo(0, 100, false, null);
                }

                break;
        }
        return consumed;
    }

    /**
     * toX is an offset from startX, set at the last press; time is in milliseconds.
     */
    public final void slideTo(float toX, int time, boolean fadeOut, SwipeAnimationListener animationLisenter) {
        float to = startX + toX;
        ViewPropertyAnimator animation = target.animate().x(to).setDuration(time).setListener(animationLisenter);
        if (fadeOut) animation.alpha(0);
        animation.start();
    }

    public interface SwipeCallback {

    }

    /**
     * Leaves only onAnimationEnd for subclasses to supply.
     */
    public abstract class SwipeAnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
