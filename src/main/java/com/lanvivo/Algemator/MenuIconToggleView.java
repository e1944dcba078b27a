/*
 * Draws a round button whose icon is either three horizontal bars or a circled X, chosen by
 * showHamburger. The constructor sets the paint styles, setColors supplies all three colors and
 * setShowHamburger picks the icon. Both setters call invalidate so that onDraw repaints with the
 * new state.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class MenuIconToggleView extends View {

    public Paint back_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint border_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint icon_p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean showHamburger = true;

    public final int strokeWidth = 1;

    public MenuIconToggleView(Context context) {
        super(context);

        back_p.setStyle(Paint.Style.FILL);

        border_p.setStrokeWidth(Utility.toDp(getContext(), strokeWidth));
        border_p.setStyle(Paint.Style.STROKE);

        icon_p.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        c.drawOval(0, 0, getWidth(), getHeight(), back_p);

        c.drawOval(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth, border_p);

        // Icon box side is a third of the height for the bars and half for the X, centered by
        // toggleRectMargin; height 90 gives a box from 30 to 60, or from 22 to 67.
        int iconRectInnerMargin = getHeight() / (showHamburger?3:2);
        int toggleRectMargin = (getHeight() - iconRectInnerMargin) / 2;

        // Three bars, each a fifth of the box, sit two slices apart at offsets 0, 2 and 4, so
        // together they span the box; height 90 gives bars at 30–36, 42–48 and 54–60.
        int hamburgerSliceW = iconRectInnerMargin/5;

        int arrowCircleMargin = iconRectInnerMargin/2;
        int arrowCircleCenterMargin = (getHeight() - arrowCircleMargin) / 2;

        if (showHamburger) {
            // The style is reset on each draw because the X branch switches this shared paint to
            // STROKE.
            icon_p.setStyle(Paint.Style.FILL);

            for (int i = 0; i < 3; ++i) {
                c.drawRect(toggleRectMargin, toggleRectMargin + 2 * i * hamburgerSliceW,
                        toggleRectMargin + iconRectInnerMargin,
                        toggleRectMargin + 2 * i * hamburgerSliceW + hamburgerSliceW, icon_p);
            }
        } else {
            icon_p.setStyle(Paint.Style.STROKE);
            icon_p.setStrokeWidth(Utility.toDp(getContext(), 2));

            c.drawOval(toggleRectMargin, toggleRectMargin, toggleRectMargin + iconRectInnerMargin,
                    toggleRectMargin + iconRectInnerMargin, icon_p);

            // The diagonals of a square half the box size, centered in the view, cross as an X
            // inside the circle; height 90 gives lines between 34 and 56.
            c.drawLine(arrowCircleCenterMargin, arrowCircleCenterMargin,
                    arrowCircleCenterMargin + arrowCircleMargin, arrowCircleCenterMargin + arrowCircleMargin, icon_p);
            c.drawLine(arrowCircleCenterMargin + arrowCircleMargin, arrowCircleCenterMargin,
                    arrowCircleCenterMargin, arrowCircleCenterMargin + arrowCircleMargin, icon_p);
        }
    }

    public void setColors(int backColor, int borderColor, int iconColor) {
        // A background color of 0 is transparent, so only the drawn oval shows.
        setBackgroundColor(0);
        back_p.setColor(backColor);
        border_p.setColor(borderColor);
        icon_p.setColor(iconColor);

        invalidate();
    }

    public void setShowHamburger(boolean showHamburger) {
        this.showHamburger = showHamburger;
        invalidate();
    }

}
