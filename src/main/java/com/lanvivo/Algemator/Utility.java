package com.lanvivo.Algemator;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BiConsumer;

/**
 * UI helpers: dp to pixels, and buttons that shrink or fade while pressed and click on release.
 */
public class Utility {

    public static float toDp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void setOnTouchListenerWithSizeAnimation(View view, float pressedScale, View.OnClickListener listener) {
        setOnTouchListenerWithAnimation(view, listener, (v, pressed) ->
                v.animate().scaleX(pressed ? pressedScale : 1).scaleY(pressed ? pressedScale : 1).setDuration(100).start());
    }

    public static void setOnTouchListenerWithAlphaAnimation(View view, float pressedAlpha, View.OnClickListener listener) {
        setOnTouchListenerWithAnimation(view, listener, (v, pressed) ->
                v.animate().alpha(pressed ? pressedAlpha : 1).setDuration(100).start());
    }

    private static void setOnTouchListenerWithAnimation(View view, View.OnClickListener listener, BiConsumer<View, Boolean> animate) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animate.accept(v, true);
                    break;
                case MotionEvent.ACTION_UP:
                    animate.accept(v, false);
                    listener.onClick(v);
                    break;
            }
            return true;
        });
    }
}
