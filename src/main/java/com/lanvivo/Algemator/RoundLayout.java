package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

/**
 * Layout that paints an oval fill and a bordered oval, with the colors set through setRectColor.
 */
public class RoundLayout extends LinearLayout {

    //painter
    public Paint back_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint border_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int strokeWidth = 1;

    public RoundLayout(Context context) {
        super(context);

        //set painters
        back_p.setStyle(Paint.Style.FILL);

        // The stroke width is converted to dp, but the oval inset in onDraw uses the raw value 1
        // in pixels.
        border_p.setStrokeWidth(Utility.toDp(getContext(), strokeWidth));
        border_p.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //do the original drawing
        super.onDraw(canvas);

        //draw background with set color stored in back_p
        canvas.drawOval(0, 0, getWidth(), getHeight(), back_p);

        //draw border stored in border_p
        canvas.drawOval(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth, border_p);
    }

    /**
     * The view's own background is cleared so only the oval shows, not a rectangle behind it.
     */
    public void setRectColor(int backCol, int borderCol) {
        //let the Layout be transparent
        setBackgroundColor(Color.TRANSPARENT);

        //set colors
        back_p.setColor(backCol);
        border_p.setColor(borderCol);

        //redraw
        invalidate();
    }
}
