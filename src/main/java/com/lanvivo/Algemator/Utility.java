package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * UI helpers: dp to pixels, buttons that shrink or fade while pressed and click on release, and
 * the image and text handling around handwriting and scan recognition.
 */
public class Utility {

    /**
     * Despite the name, this returns pixels: 32 dp on a screen of density 2 gives 64.
     */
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
                    // The click fires on every release, wherever the finger lifts.
                    listener.onClick(v);
                    break;
            }
            // Every event is consumed, so the view's own click handling never runs and clicks come
            // only from ACTION_UP above.
            return true;
        });
    }

    /**
     * The bitmap scaled so that its longer side is maxDim pixels, keeping its aspect ratio.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxDim) {
        // Smaller bitmaps are enlarged too. A 4000x3000 bitmap with maxDim 1000 has factor 0.25
        // and becomes 1000x750.
        float factor = (float) maxDim / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
    }

    public static void logBitmap(String tag, Bitmap bitmap) {
        DebugUtils.print(DebugUtils.Type.BUG, tag + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * The expressions of a recognised answer: its non-empty lines, without the \( \) math
     * delimiters.
     */
    public static String[] splitRecognizedLatex(String answer) {
        ArrayList<String> lines = new ArrayList<>();
        // Lines are trimmed and blank ones dropped, so an empty answer gives an empty array.
        for (String line : answer.replace("\\(", "").replace("\\)", "").split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines.toArray(new String[0]);
    }
}
