/*
 * A LinearLayout that paints a filled rounded rectangle over its whole bounds. setRectColor clears
 * the normal background and sets the paint colour, and onDraw then draws the rectangle with a 5 dp
 * corner radius. Children are drawn after onDraw, so they appear on top of it.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ButtonLayout extends LinearLayout {

    public Paint p;
    public int cornerRadius;

    public ButtonLayout(Context context){
        super(context);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);

        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // A 2 dp inset on every side keeps children away from the rounded edges.
        int padding = (int)Utility.toDp(getContext(),2);
        setPadding(padding,padding,padding,padding);

        p.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),cornerRadius,cornerRadius,p);
    }

    public void setRectColor(int color){
        // Colour 0 is fully transparent, so only the painted rectangle shows behind the children.
        setBackgroundColor(0);
        p.setColor(color);
        invalidate();
    }

}
