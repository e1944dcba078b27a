/*
 * Draws a round go icon: a filled oval in the back colour spanning the whole view, with a stroked
 * right arrow centred in it. The arrow's length, head and stroke width are all sized from the
 * view's smaller side.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round "go" icon: a filled circle in the back colour with a right arrow in the arrow colour.
 */
public class DuplexArrow extends View {
    public Paint basepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint arrowpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DuplexArrow(Context context) {
        super(context);
    }

    public DuplexArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int backColor, int arrowColor) {
        basepaint.setColor(backColor);
        arrowpaint.setColor(arrowColor);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        basepaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(0.0f, 0.0f, getWidth(), getHeight(), basepaint);

        // Example: a 120×120 view gives a shaft from x 30 to 90 at y 60, head arms reaching 20
        // back and a stroke 10 wide.
        final float size = Math.min(getWidth(), getHeight());
        final float left = (getWidth() - size) / 2 + size / 4;
        final float right = (getWidth() + size) / 2 - size / 4;
        final float middle = getHeight() / 2f;
        final float head = size / 6;

        arrowpaint.setStrokeWidth(size / 12);
        arrowpaint.setStyle(Paint.Style.STROKE);
        arrowpaint.setStrokeCap(Paint.Cap.ROUND);

        Path path = new Path();
        path.moveTo(left, middle);
        path.lineTo(right, middle);
        // The head starts a separate subpath, so it is not drawn as a continuation of the shaft.
        path.moveTo(right - head, middle - head);
        path.lineTo(right, middle);
        path.lineTo(right - head, middle + head);
        canvas.drawPath(path, arrowpaint);
    }
}
