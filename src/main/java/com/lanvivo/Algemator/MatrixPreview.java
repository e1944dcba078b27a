/*
 * Draws a rows-by-columns grid of rounded square outlines, centered in the view. The squares use a
 * 2 dp stroke in the key text color.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class MatrixPreview extends View
{
    public static final int defaultValue = 3;
    public int rows = 3;
    public int columns = 3;

    /**
     * Gap in raw pixels between a cell's edge and the square drawn in it.
     */
    public final int cell_offset = 6;
    /**
     * Radius in dp, converted to pixels in onDraw.
     */
    public final int cell_cornerradius = 3;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MatrixPreview(Context context) {
        super(context);
        this.setup();
    }

    public MatrixPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    private void setup()
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.key_textcolor, null));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();

        // Cells stay square by using the tighter of the two fits. For a 300x150 view with 3x3
        // cells, cell_size is min(50, 100) = 50, and the square side is min(50 - 12, 100 - 12) =
        // 38.
        int cell_size = Math.min(height/rows, width/columns);

        int corner_size = Math.min(height/rows-(this.cell_offset*2), width/columns-(this.cell_offset*2));

        Point center = new Point(width/2, height/2);

        float cornerRadius = (float)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.cell_cornerradius, getResources().getDisplayMetrics()));

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // The grid is centered on the view. In the 300x150 example it starts at x = 150 -
                // 75 = 75 and y = 75 - 75 = 0.
                int cell_x = (center.x-(columns*cell_size)/2)+(column*cell_size);
                int cell_y = (center.y-(rows*cell_size)/2)+(row*cell_size);

                int paint_start_x = cell_x+this.cell_offset;
                int paint_start_y = cell_y+this.cell_offset;

                canvas.drawRoundRect(paint_start_x, paint_start_y, paint_start_x+corner_size, paint_start_y+corner_size, cornerRadius, cornerRadius, paint);
            }
        }
    }
}
