/*
 * A keyboard key that shows one string in a centred label and shrinks its text to fit the key.
 * setup adds the label with 4dp padding; setText and onSizeChanged both rerun the shrinking so the
 * text fits after content or size changes. setOverlay adds a small theme-coloured dot above the
 * label.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class UnicodeKey extends KeyboardKey {

    public TextView label = null;
    /**
     * Used only to measure text at trial sizes; it is never drawn with.
     */
    public Paint calcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnicodeKey(Context c) {
        super(c);
        setup();
    }

    public UnicodeKey(Context c, AttributeSet a) {
        super(c, a);
        setup();
    }

    public UnicodeKey(Context c, AttributeSet a, int s) {
        super(c, a, s);
        setup();
    }

    public UnicodeKey(Context c, AttributeSet a, int s, int style) {
        super(c, a, s, style);
        setup();
    }

    public void setup() {
        final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        label = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        label.setLayoutParams(params);
        label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.key_textcolor, null));
        addView(label);
    }

    public void setOverlay() {
        // The dot is inserted at index 0 so it sits above the label in the vertical layout, and
        // weight 1 lets the label fill the height left over.
        super.setOverlay();

        final int dotSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        View dot = new View(getContext());
        dot.setLayoutParams(new LinearLayout.LayoutParams(dotSize, dotSize));
        dot.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.themecolor_dot_3dp, null));
        addView(dot, 0);

        if(label != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)label.getLayoutParams();
            params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());
            params.weight = 1;
            label.setLayoutParams(params);
        }
    }

    public void setForegroundColor(int c) {
        super.setForegroundColor(c);
        label.setTextColor(c);
    }

    public void setText(String text) {
        label.setText(text);
        // Before the first layout the width is 0 and shrinking returns early; onSizeChanged
        // applies it once the key has a size.
        autoshrinkTextToBounds(getWidth(), getHeight());
    }

    public String getText() {
        return label.getText().toString();
    }

    /**
     * Shrinks with the new size each time the key is measured to a different size.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        autoshrinkTextToBounds(w, h);
    }

    /**
     * Always restarts at 18sp rather than the label's current size, so text can grow again after
     * shorter text replaces longer text.
     */
    private void autoshrinkTextToBounds(int w, int h) {
        //DOES ONLY WORK, IF autosizeTextViewConfiguration is not set (to this textview!)
        if(w <= 0) {
            //not setup
            return;
        }
        Rect bounds = new Rect();
        String s = label.getText().toString();
        float currentTextSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());

        // The 4dp padding on both sides: at density 2 that is 8 px twice, so a 100 px-wide key
        // leaves 84 px for text.
        final float padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics())*2;
        float availableWidth = (float)w - padding;
        float availableHeight = (float)h - padding;
        if(availableHeight <= 0) {
            //no room for text yet
            return;
        }

        calcPaint.setTypeface(label.getTypeface());
        calcPaint.setTextSize(currentTextSizeInPx);
        float currentWidth = calcPaint.measureText(s);
        // Height comes from the tight glyph bounds of this string, not the font's full line
        // height.
        calcPaint.getTextBounds(s, 0, s.length(), bounds);
        float currentHeight = bounds.height();

        // Each pass lowers the size by 1 px and measures again until both width and height are
        // strictly smaller than the space available.
        while(currentWidth >= availableWidth || currentHeight >= availableHeight) {
            currentTextSizeInPx -= 1;
            calcPaint.setTextSize(currentTextSizeInPx);
            currentWidth = calcPaint.measureText(s);
            calcPaint.getTextBounds(s, 0, s.length(), bounds);
            currentHeight = bounds.height();
        }

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the computed pixel size is applied as is.
        label.setTextSize(0, currentTextSizeInPx);
    }
}
