/*
 * Draws a filled oval with a thick plus sign over it. Colours come from whoever sets the two
 * public paints, since only their style and stroke width are set here.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

@SuppressWarnings("deprecation")
public class DoubleSidedArrow extends View {
    public Paint basepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint arrowpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoubleSidedArrow(final Context context){
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        basepaint.setStyle(Paint.Style.FILL);

        // Every length comes from the width. For a width of 50, the stroke is 10 thick and each
        // line runs from 10 to 40. Both lines cross at (25, 25), including the vertical one, whose
        // x and y are both taken from the width.
        final int thickness = getWidth() / 5;
        final int sideSpaces = getWidth() / 5;
        final int middle = getWidth() / 2;

        canvas.drawOval(0.0f,0.0f,getWidth(),getHeight(),basepaint);

        arrowpaint.setStrokeWidth(thickness);
        arrowpaint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo(sideSpaces,middle);
        path.lineTo(getWidth() - sideSpaces,middle);
        // Closing a two-point path only adds a segment back to the start, so each path still draws
        // as a single straight stroke.
        path.close();

        canvas.drawPath(path,arrowpaint);

        path = new Path();
        path.moveTo(middle,sideSpaces);
        path.lineTo(middle,getWidth() - sideSpaces);
        path.close();

        canvas.drawPath(path,arrowpaint);
    }
}
