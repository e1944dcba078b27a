/*
 * Handwriting canvas that gathers every stroke into one Path. A touch-down starts a new subpath,
 * moves and the lift extend it with straight segments, and the view redraws after each event. When
 * a delegate is set, it hears when each stroke starts and ends. clear empties the path, and
 * getDrawingAsBitmap draws the same path onto a white bitmap the size of the view.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The handwriting canvas: strokes follow the finger; the drawing can be cleared or taken as a
 * bitmap (black strokes on white).
 */
public class DrawingView extends View {

    public interface DrawingViewDelegate {
        void userDrewToCanvas(DrawingView view, DrawingState newDrawingState);
    }

    public enum DrawingState {
        StrokeStarted,
        StrokeEnded
    }

    public DrawingViewDelegate delegate;
    public Path path = new Path();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context) {
        super(context);
        setup();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A width of 4, converted by Utility.toDp for this view's context.
        paint.setStrokeWidth(Utility.toDp(getContext(), 4));
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public Bitmap getDrawingAsBitmap() {
        // Each side is at least 1, since createBitmap throws on a zero width or height, as before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo opens a new subpath, so a stroke is not joined to the end of the previous
                // one.
                path.moveTo(event.getX(), event.getY());
                if (delegate != null) {
                    delegate.userDrewToCanvas(this, DrawingState.StrokeStarted);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The lift point is added too, so a tap with no moves still leaves a segment.
                path.lineTo(event.getX(), event.getY());
                if (delegate != null) {
                    delegate.userDrewToCanvas(this, DrawingState.StrokeEnded);
                }
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
