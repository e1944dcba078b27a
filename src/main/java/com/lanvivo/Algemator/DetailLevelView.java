/*
 * Draws a filled, bordered oval holding a vertical column of maxDetailLevel dots; the lowest
 * detailLevel dots take the detail colour and the rest the spot colour. Each setter stores the new
 * colours or levels and calls invalidate, so onDraw repaints with them.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

@SuppressWarnings("deprecation")
public class DetailLevelView extends View {
    public Paint back_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint border_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int strokeWidth = 1;
    public Paint detail_p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint spot_p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int detailLevel = 1;
    public int maxDetailLevel = 2;


    public DetailLevelView(Context context) {
        super(context);

        back_p.setStyle(Paint.Style.FILL);
        border_p.setStrokeWidth(Utility.toDp(getContext(), strokeWidth));
        border_p.setStyle(Paint.Style.STROKE);
        detail_p.setStyle(Paint.Style.FILL);
        spot_p.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The back oval fills the whole view, while the border oval is inset by strokeWidth pixels
        // on every side.
        canvas.drawOval(0.0f,0.0f,getWidth(),getHeight(),back_p);
        canvas.drawOval(strokeWidth, strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth,border_p);

        final int circleMarginLeftRight = getHeight() / 2;
        final int circleMarginTopBottom = (getHeight() - circleMarginLeftRight) / 2;
        // All sizing uses integer division. For a height of 60 and two levels, the margins are 30
        // and 15 and dotRadius is 30 / 3 = 10. dotRadius serves as each dot's full width and
        // height, so every dot and every gap between dots takes one dotRadius.
        final int dotRadius = circleMarginLeftRight / ((maxDetailLevel * 2) - 1);

        final int dotLeft = (getWidth() / 2) - (dotRadius / 2);
        final int dotRight = dotLeft + dotRadius;

        // dots are stacked from the bottom up, reached levels use the detail colour
        for (int i = 0; i < maxDetailLevel; i++) {
            // With those numbers, i = 0 gives the lower dot at 35..45 and i = 1 the upper dot at
            // 15..25, so the column sits centred between 15 and 45.
            final int dotTop = (maxDetailLevel - i - 1) * (2 * dotRadius) + circleMarginTopBottom;
            final int dotBottom = dotTop + dotRadius;

            canvas.drawOval(dotLeft,dotTop,dotRight,dotBottom,i < detailLevel ? detail_p : spot_p);
        }
    }

    public void setColors(int backColor, int borderColor, int detailColor, int spotColor) {
        // Clearing the view's own background leaves only the drawn oval visible.
        this.setBackgroundColor(Color.TRANSPARENT);
        back_p.setColor(backColor);
        border_p.setColor(borderColor);
        detail_p.setColor(detailColor);
        spot_p.setColor(spotColor);

        invalidate();
    }

    public void setDetailLevel(final int newLevel) {
        detailLevel = newLevel;
        invalidate();
    }

    public void setMaxDetailLevel(final int newMax) {
        maxDetailLevel = newMax;
        invalidate();
    }
}
