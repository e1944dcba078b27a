/*
 * Custom view that fills a triangle spanning its whole bounds with the public paint, drawn in fill
 * style. The triangle points right when idle is true and points down otherwise.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

public class FlipIndicator extends View {

	public boolean idle = false;
	public Paint paint;

	public FlipIndicator(Context context) {
		super(context);
		paint = new Paint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(paint != null)
		{
			paint.setStyle(Paint.Style.FILL);

			Path path = new Path();

			PointF a, b, c;

			// For a 40 by 40 view, idle gives corners (0,0), (0,40) and (40,20); otherwise the
			// corners are (0,0), (20,40) and (40,0). Halving uses integer division before the
			// conversion to float.
			if(idle)
			{
				a = new PointF(0, 0);
				b = new PointF(0, getHeight());
				c = new PointF(getWidth(), getHeight() / 2);
			}
			else
			{
				a = new PointF(0, 0);
				b = new PointF(getWidth() / 2, getHeight());
				c = new PointF(getWidth(), 0);
			}

			path.moveTo(a.x, a.y);
			path.lineTo(b.x, b.y);
			path.lineTo(c.x, c.y);
			path.lineTo(a.x, a.y);
			path.close();

			Path mPath = path;
			canvas.drawPath(mPath, paint);
		}
	}
}
