/*
 * Plots one or more single-variable functions on a grid that can be panned and pinch-zoomed, and
 * can also fill a layout with a detail list for each function. The visible window is a CoordMatrix
 * in graph units. onDraw forces equal scales on both axes, picks a rounded grid step, and snaps
 * grid lines, ticks and labels to multiples of it; it then samples each function once per pixel
 * column and joins consecutive valid samples. A drag either pans the window or, when locking is
 * set, moves a marker that snaps to the nearest function value, is reported to the delegate and is
 * drawn as a dashed crosshair. setFunctions must run before functions are drawn or listed, since
 * it builds the paints array that runs parallel to functions.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.Evaluator;
import algebra.MathUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

public class FunctionView extends View
{
    /**
     * Visible window in graph units: fromX..toX maps to the view's left..right edge and fromY..toY
     * to its bottom..top edge. Some methods change the public fields in place, while others
     * replace the whole object.
     */
    public class CoordMatrix
    {
        public float fromX;
        public float toX;
        public float fromY;
        public float toY;
        
        public CoordMatrix(float fx, float tx, float fy, float ty)
        {
            this.fromX = fx;
            this.toX = tx;
            this.fromY = fy;
            this.toY = ty;
        }
        
        /**
         * Copies the four bounds into a new object, so later changes to the source leave the copy
         * alone; onScaleBegin relies on this to freeze the window at the start of a gesture.
         */
        public CoordMatrix(CoordMatrix matrix)
        {
            this.fromX = matrix.fromX;
            this.toX = matrix.toX;
            this.fromY = matrix.fromY;
            this.toY = matrix.toY;
        }
        
        /**
         * Used by the debug prints; a window of -10..10 on both axes prints as
         * (X:-10.0->10.0|Y:-10.0->10.0).
         */
        @Override
        public String toString()
        {
            return new StringBuilder("(X:").append(fromX).append("->").
            append(toX).append("|Y:").append(fromY).append("->").append(toY).append(")").toString();
        }
    }
    
   /*  A point, either in matrix coordinates or in pixels */
    public class Point
    {
        public float x;
        public float y;
        
        public Point(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }
    
    /* try_segments stores the number of segments to try for determining 
       a suitable stepwide-value */
    public static float try_segments = 6;
    
    /* The rounding points to check for the stepwide function logic */
    public static float[] rounding_points = new float[] {0.1f, 0.2f, 0.25f, 0.4f, 0.5f, 0.75f, 1};
    
    /* The delegate to 'stay synchronised' with the parent view, delegate can be null. */
    public FunctionViewDelegate delegate = null;
    
    /* If the current mode is locking. */
    public boolean locking = false;
    
    /* Contains all the functions that will be drawn. */
    public algebra.FunctionView[] functions;
    
    /* A 1 to 1 which gives a color to each function-number (by index equivalent). */
    public Paint[] paints;
    
    /* Text and marker paints */
    public Paint brighttextcolor;
    /**
     * Axis labels are drawn with this paint in onDraw.
     */
    public Paint textcolor;
    public Paint labelcolor;
    /**
     * Dashed crosshair paint; on each marker draw its color is overwritten with the color of the
     * function the marker snaps to.
     */
    public Paint markercolor;

    /**
     * Gets every touch event before the pan and marker handling in onTouchEvent, so pinches are
     * detected alongside drags.
     */
    public ScaleGestureDetector zoomDetector;
    /**
     * Cumulative zoom factor since the current pinch began, reset to 1 in onScaleBegin; below 1
     * shrinks the window (zoom in), above 1 enlarges it.
     */
    public float scaleFactor = 1f;
    
    /* Grid and axis paints */
    public Paint basegrid;
    /**
     * Main axis paint; onDraw also uses it for the tick marks on both axes.
     */
    public Paint xAxis;
    public Paint yAxis;
    
    /* Marker at point x */
    public Point marker;
    public String markerlabel;
    
    /* Whether the next draw is the first one */
    public boolean initial = true;
    
    /* The current view-matrix */
    public CoordMatrix matrix = new CoordMatrix(-10f, 10f, -10f, 10f);
    
    /* A matrix used for scale operations */
    public CoordMatrix scale_matrix = new CoordMatrix(-10f, 10f, -10f, 10f);
    
    /* A helper that stores the variables stepwide and index from the onDraw operation. */
    public float stepwide;
    /**
     * Loop variable shared by every grid, tick and label loop in onDraw; each loop reassigns it
     * from its own start bound, so those loops must not be nested.
     */
    public float index;
    
    /* A helper */
    public Rect textbounds;
    /**
     * Last touch position in pixels, set on ACTION_DOWN and refreshed after each ACTION_MOVE, so
     * each drag delta covers a single event rather than the whole drag.
     */
    public PointF cursor;
    /**
     * Function and paint being plotted in onDraw's loop, overwritten for each function index.
     */
    public algebra.FunctionView tmpFunction;
    public Paint tmpFunctionPaint;
    
    /* Used for detail-view: populate a linear layout with all function-data */
    public void populateDetailView(LinearLayout scrollview) throws CalculationException
    {
        // Padding is 10 on top and sides and 0 at the bottom. The loop reads functions and paints
        // directly, so setFunctions must first have been called with a non-null array.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, 
                                                      getResources().getDisplayMetrics());
        scrollview.setPadding(padding, padding, padding, 0);
        
        for (int fid = 0; fid < functions.length; fid++)
        {   
            //  A single function
            algebra.FunctionView fv = functions[fid];
            
            // Function label and color
            LinearLayout flayout = new LinearLayout(getContext());
            flayout.setOrientation(LinearLayout.HORIZONTAL);
            flayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            
            // The header row gets a 10dp bottom margin when the function has a namedValue (more
            // rows follow) and 20dp otherwise.
            int marginb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fv.namedValue != null ? 10 : 20, 
                                                          getResources().getDisplayMetrics());
            
            fparams.bottomMargin = marginb;
            flayout.setLayoutParams(fparams);
            
            final TextView label = new TextView(getContext());
            // Header text comes from a localized string resource with the function name
            // substituted in.
            String labelstr = AppLocalizationUtil.getString(getResources(), R.string.functionview_1,
                    new String[]{fv.functionName});

            label.setText(labelstr);
            
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            label.setTextColor(ResourcesCompat.getColor(getResources(), (R.color.textcolor), null));
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            flayout.addView(label);
            
            // The color preview
            View fcolor = new View(getContext());
            // The swatch uses the curve's own color, because paints is indexed in parallel with
            // functions.
            fcolor.setBackgroundColor(paints[fid].getColor());
            
            // The swatch is 20dp wide and 5dp tall, placed 5dp to the right of the label.
            LinearLayout.LayoutParams colorparams = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, 
                                                      getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, 
                                                      getResources().getDisplayMetrics()));
                                                      
            int margin_l = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, 
                                                           getResources().getDisplayMetrics());
            colorparams.leftMargin = margin_l;
            fcolor.setLayoutParams(colorparams);
            flayout.addView(fcolor);
            
            scrollview.addView(flayout);
            
            // Function formula
            LatexLabel formula = new LatexLabel(getContext());
            // Renders the function as LaTeX; the layout size is taken from the label's bounds,
            // read after both the text and the font size are set.
            formula.setLatex(fv.toTex());
            formula.setTextColor(getResources().getColor(R.color.textcolor, null));
            formula.setFontSize(19f);
            formula.setAlpha(0.6f);
            
            Rect boundaries = formula.getBounds();
            
            LinearLayout.LayoutParams formparams = new LinearLayout.LayoutParams(boundaries.width(),
                                                                            boundaries.height());
            
            // Same 10dp/20dp rule as the header: without a namedValue the formula is the last row
            // of this function, so it gets the larger gap.
            int bf_marginb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                    (fv.namedValue != null ? 10 : 20), getResources().getDisplayMetrics());
            
            int bf_marginleft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                    7, getResources().getDisplayMetrics());
            
            formparams.bottomMargin = bf_marginb;
            formparams.leftMargin = bf_marginleft;
            formula.setLayoutParams(formparams);
            scrollview.addView(formula);
            
            // Function properties
            if (fv.namedValue != null)
            {
                // Only functions with a namedValue get the base-expression row and the property
                // rows, built from expressionText and toStringList.
                LatexLabel base_formula = new LatexLabel(getContext());
                base_formula.setLatex(AppLocalizationUtil.getString(getResources(), R.string.functionview_2,
                        new String[]{fv.expressionText}));
                base_formula.setTextColor(getResources().getColor(R.color.textcolor, null));
                base_formula.setFontSize(19f);
                base_formula.setAlpha(0.6f);
                
                Rect bs_bounds = base_formula.getBounds();
            
                LinearLayout.LayoutParams baseparams = new LinearLayout.LayoutParams(bs_bounds.width(),
                                                                            bs_bounds.height());
            
                /* Margins */
                int b_marginb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                        (fv.toStringList().size() > 0 ? 10 : 20), getResources().getDisplayMetrics());
            
                int b_marginleft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                        7, getResources().getDisplayMetrics());
            
                // The base row gets 20dp when toStringList is empty, because it then closes the
                // block; otherwise it gets 10dp before the property rows.
                baseparams.bottomMargin = b_marginb;
                baseparams.leftMargin = b_marginleft;
                base_formula.setLayoutParams(baseparams);
                scrollview.addView(base_formula);
            }
            
            // Then display all properties using the getDetails function
            if (fv.namedValue != null)
            {
                // Each entry becomes one plain TextView, shown in list order.
                List<String> properties = fv.toStringList();
            
                for (String property : properties)
                {
                    TextView prop = new TextView(getContext());
                    prop.setText(property);
                    prop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    prop.setAlpha(0.6f);
                    prop.setTextColor(getResources().getColor(R.color.textcolor, null));
            
                    LinearLayout.LayoutParams property_params = new LinearLayout.LayoutParams(
                                                     LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
            
                    /* Margins */
                    int prop_marginb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                            (properties.size() > 0 ? 10 : 20), getResources().getDisplayMetrics());
            
                    int prop_marginleft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                            7, getResources().getDisplayMetrics());
            
                    // Inside the loop the list is non-empty, so every property row gets a 10dp
                    // bottom margin.
                    property_params.bottomMargin = prop_marginb;
                    property_params.leftMargin = prop_marginleft;
                    prop.setLayoutParams(property_params);
                    scrollview.addView(prop);
                }
            }
        }
    }
    
    /**
     * Rebuilds every grid, axis, text and marker paint from the current theme colors, then asks
     * for a redraw; function paints are left alone. The constructor calls it, so onDraw can count
     * on these paints existing.
     */
    public void updateColorsForTheme()
    {
        // 14sp text size, converted to pixels with the current display metrics.
        final float textsize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        // Length used for both the dash and the gap of the marker's DashPathEffect.
        final float patterneffect = Utility.toDp(getContext(), 7);
        
        this.setBackgroundColor(Color.TRANSPARENT);
        this.basegrid = paintFrom(ResourcesCompat.getColor(getResources(), (R.color.background_2), null));
        this.basegrid.setStyle(Paint.Style.STROKE);
        this.basegrid.setStrokeWidth(Utility.toDp(getContext(), 0.5f));
        this.xAxis = paintFrom(getResources().getColor(R.color.background_1, null));
        this.xAxis.setStyle(Paint.Style.STROKE);
        // Stroke widths of 2 versus 1 through Utility.toDp make the horizontal axis twice as thick
        // as the vertical one.
        this.xAxis.setStrokeWidth(Utility.toDp(getContext(), 2f));
        this.yAxis = paintFrom(getResources().getColor(R.color.background_1, null));
        this.yAxis.setStyle(Paint.Style.STROKE);
        this.yAxis.setStrokeWidth(Utility.toDp(getContext(), 1f));
        this.brighttextcolor = paintFrom(Color.WHITE);
        this.brighttextcolor.setStyle(Paint.Style.FILL);
        this.brighttextcolor.setTextSize(textsize);
        this.brighttextcolor.setTypeface(Typeface.create(brighttextcolor.getTypeface(), Typeface.BOLD));
        this.textcolor = paintFrom(getResources().getColor(R.color.textcolor, null));
        this.textcolor.setStyle(Paint.Style.FILL);
        this.textcolor.setTextSize(textsize);
        this.labelcolor = paintFrom(Color.parseColor("#33000000"));
        this.labelcolor.setStyle(Paint.Style.FILL);
        this.labelcolor.setAlpha(100);
        this.markercolor = paintFrom(getResources().getColor(R.color.themecolor, null));
        this.markercolor.setStyle(Paint.Style.STROKE);
        this.markercolor.setStrokeWidth(Utility.toDp(getContext(), 2f));
        // Equal on and off intervals with phase 0 give an evenly dashed line.
        this.markercolor.setPathEffect(new DashPathEffect(new float[]{patterneffect, patterneffect}, 0));
        invalidate();
    }
    
    public FunctionView(Context context, AttributeSet attributeSet) 
    {
        super(context, attributeSet);
        // The detector is created before the paints; both are ready before the view can receive
        // touches or draw.
        zoomDetector = new ScaleGestureDetector(context, new FunctionViewScaleListener());
        
        updateColorsForTheme();
    }
    
    /**
     * Only stores the flag and asks for no redraw, so the marker appears or disappears at the next
     * draw; while locking, drags move the marker instead of panning.
     */
    public void setLocking(boolean locking)
    {
        this.locking = locking;
    }
    
    private void applyAspectRatioToMatrix()
    {
        // Keeps toY and the X range fixed and recomputes fromY so one graph unit covers the same
        // number of pixels on both axes. Example: a 1000x500 pixel view with X from -10 to 10 gets
        // a Y span of 20 * 0.5 = 10, so toY = 10 gives fromY = 0. A finite ratio needs a non-zero
        // width.
        float aspectRatio = (float) getHeight() / (float) getWidth(); // Calculate aspect ratio.
        DebugUtils.print(DebugUtils.Type.PLT, "Aspect ratio: " + aspectRatio);
        DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Matrix before: ").append(this.matrix).toString());
        
        /* Enforce equal scales on both axis. */
        matrix.fromY = matrix.toY - (matrix.toX - matrix.fromX) * aspectRatio;
        DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Matrix after: ").append(this.matrix).toString());
    }
    
    /* Calculates the stepwide-value used for drawing the grid. */
    private float calcStepwide(float fx, float tx)
    {
        // Aims for about try_segments cells across the span, then rounds that raw size to a
        // rounding point times the next power of ten at or above it. Example: span 20 gives 3.333;
        // log10 is 0.523, so roundup_power is 10 and the fraction is 0.333. The nearest point is
        // 0.4 (off by 0.067, against 0.083 for 0.25), so the step is 4.
        final float optimal_segments = (tx - fx) / try_segments;
        final double tolog = (double) optimal_segments;
        final double log = Math.log10(tolog);
        // Using the ceiling power keeps the fraction in (0.1, 1], the range rounding_points
        // covers; an exact power such as an optimal size of 10 gives fraction 1 and step 10.
        final float roundup_power = (float) Math.pow(10, Math.ceil(log));
        final float rounddown_power = (float) Math.pow(10, Math.floor(log));
        
        final int compare = Float.compare(rounddown_power, optimal_segments);
        final float calc_percentage_value = optimal_segments / roundup_power;
        
        float close = 0;
        float closest_number = 1;
        
        for (float rp_value : rounding_points)
        {
            float c = calc_percentage_value - rp_value;
            
            // With <=, a tie goes to the later, larger rounding point. closest_number starts at 1,
            // above any reachable distance, so some point is always chosen.
            if (Math.abs(c) <= closest_number)
            {
                closest_number = Math.abs(c);
                close = rp_value;
            }
        }
        
        return close * roundup_power;
    }
    
    /* Calculate the modulo of value in reference to m */
    private float calculateModulo(float value, float m)
    {
        // Returns how far value sits above the nearest multiple of m at or below it, so callers
        // snap down with value - result. The equality test compares |value| and the multiples only
        // after both pass through MathUtils.roundTo with 4.
        float rounded = (float) MathUtils.roundTo(Math.abs(value), 4);
        float s = 0;
        float c = 0;
        
        // Find the first multiple of m that is not below the rounded absolute value
        while (rounded > s)
        {
            // Counts up to the first multiple c*m that is not below the rounded |value|. m must be
            // positive or the loop never ends, and it runs about |value|/m times.
            c++;
            s = (float) MathUtils.roundTo(c * m, 4);
        }
        
        // Exact multiples, 0 included, give 0.
        if (rounded == s)
            return 0;
        else
        {
            // A positive value steps back one multiple: 4.4 with m 4 stops at c=2 (8), falls back
            // to 4 and returns 0.4. A negative value keeps the multiple above |value|, which lies
            // below value on the number line: -5 with m 4 stops at 8 and returns 3, and -5 - 3 =
            // -8.
            c = value > 0 ? c - 1 : c;
            final float mf = (float) MathUtils.roundTo(m * c, 4);
            return Math.abs(rounded - mf);
        }
    }
    
    //  Function-view resources
    public static int functionColorForFunctionNumber(int fno, Resources resources)
    {
        // Indexes 0 and 1 get the theme and accent colors. Any other index gets a random opaque
        // color drawn fresh on each call, so those colors change whenever the paints are
        // regenerated.
        if (fno == 0)
        {
            return ResourcesCompat.getColor(resources, (R.color.themecolor), null);
        }
        else if (fno == 1)
        {
            return ResourcesCompat.getColor(resources, (R.color.accentcolor), null);
        }
        else
            return Color.argb(255, (int) (Math.random() * 255), 
                              (int) (Math.random() * 255), (int) (Math.random() * 255));
    }
    
    /**
     * Builds one anti-aliased paint per function at the same index, keeping paints parallel to
     * functions; a null array leaves the previous paints in place.
     */
    private void generateColorsFor(algebra.FunctionView[] fvs)
    {
        if (fvs != null)
        {
            this.paints = new Paint[fvs.length];
        
            for (int i = 0; i < paints.length; i++)
            {
                paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                paints[i].setStrokeWidth(Utility.toDp(getContext(), 2));
                paints[i].setColor(functionColorForFunctionNumber(i, getResources()));
            }
        }
    }
    
    /* Returns the 'y' value of a point */
    private float getValue(float xvalue, algebra.FunctionView fv) throws CalculationException
    {
        // Evaluates the function's expression with its variable bound to xvalue and namedValue
        // passed along; failures come out as CalculationException, which callers treat as an
        // undefined point.
        return (float) fv.expression.evaluate(fv.variable.name, xvalue, fv.namedValue);
    }
    
    /**
     * True when the graph point lies inside the current window, bounds included.
     */
    private Boolean isVisible(float x, float y)
    {
        return (isVisibleX(x) && isVisibleY(y));
        
    }
    
    private Boolean isVisibleX(float x)
    {
        return (matrix.fromX <= x && x <= matrix.toX);
    }
    
    private Boolean isVisibleY(float y)
    {
        return (matrix.fromY <= y && y <= matrix.toY);
    }
    
    private Paint paintFrom(int color)
    {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }
    
    /* Axis determination functionality, returns the point in pixels where translate(x, y) 
       is on the screen with 0 offset. */
    private Point translate(float x, float y)
    {
        final float tx = translateY(x);
        final float ty = translateY(y);
        return new Point(tx, ty);
    }
    
    /**
     * Converts a pixel displacement, not a position, into graph units, so no fromX or fromY offset
     * is added. Example: a 1000 px wide view showing 20 units maps 50 px to 1 unit.
     */
    private Point translateScreen(float sx, float sy)
    {
        return new Point(translateScreenX(sx), translateScreenY(sy));
    }
    
    private float translateScreenX(float sx)
    {
        float dist = matrix.toX - matrix.fromX;
        return (sx / getWidth()) * dist;
    }
    
    private float translateScreenY(float sy)
    {
        float dist = matrix.toY - matrix.fromY;
        return (sy / getHeight()) * dist;
    }
    
    /**
     * Maps a graph x to a pixel column: fromX goes to 0 and toX to getWidth(). Example: window
     * -10..10 at width 1000 puts x = 0 at 500.
     */
    private float translateX(float x)
    {
        float shift;
        shift = (x - matrix.fromX);
        float dist = matrix.toX - matrix.fromX;
        //  Last is: ratio*pixels
        float ratio = (shift/dist);
        return ratio * getWidth();
    }
    
    /**
     * Flipped compared with translateX, because pixel rows grow downward: fromY maps to
     * getHeight() and toY to 0. Example: window 0..10 at height 500 puts y = 8 at (1 - 0.8) * 500
     * = 100.
     */
    private float translateY(float y)
    {
        float shift;
        shift = (y - matrix.fromY);
        float dist = matrix.toY - matrix.fromY;
        float ratio = (shift/dist);
        return (1 - ratio) * getHeight();
    }
    
    /**
     * Clears locking and tells the delegate only when locking was actually on, so a pinch while
     * not locking sends nothing.
     */
    private void unlock()
    {
        if (this.locking)
        {
            this.locking = false;
            if (delegate != null)
                delegate.unlock();
        }
    }
    
    /**
     * Replaces matrix with a window of the same width and height centered on the origin, e.g. 20
     * by 10 becomes -10..10 by -5..5. No redraw is requested here.
     */
    public void centerMatrix()
    {
        /* keep the scale, but put centre in the centre. */
        float out_width = matrix.toX - matrix.fromX;
        float out_height = matrix.toY - matrix.fromY;
        matrix = new CoordMatrix(0 - (out_width / 2) , 0 + (out_width / 2), 0 - (out_height / 2), 0 + (out_height / 2));
    }
    
    /**
     * Applies the aspect ratio first, so the height being centered is the one that will be drawn,
     * then puts y = 0 in the vertical middle.
     */
    public void centerXAxis()
    {
        applyAspectRatioToMatrix();
        float height = (matrix.toY - matrix.fromY);
        matrix.fromY = 0 - (height / 2);
        matrix.toY = 0 + (height / 2);
        invalidate();
    }
    
    /**
     * Same as centerXAxis for the horizontal range, putting x = 0 in the horizontal middle.
     */
    public void centerYAxis()
    {
        applyAspectRatioToMatrix();
        float width = (matrix.toX - matrix.fromX);
        matrix.fromX = 0 - (width / 2);
        matrix.toX = 0 + (width / 2);
        invalidate();
    }
    
    /* Moves the matrix in point p (displacement) */
    public void moveMatrix(Point p)
    {
        // p is a displacement in graph units. Each recursive call below also reapplies the aspect
        // ratio and asks for a redraw.
        applyAspectRatioToMatrix();
        matrix = new CoordMatrix(matrix.fromX + p.x, 
                                    matrix.toX + p.x, matrix.fromY + p.y, matrix.toY + p.y);
        
        // An overshoot past ±1,000,000 is undone by a recursive move of the same size in the
        // opposite direction, e.g. fromX = -1,000,005 triggers a move of +5.
        if (matrix.fromX < -1000000)
        {
            double difference = matrix.fromX + 1000000;
            moveMatrix(new Point((float)Math.abs(difference), 0f));
        }
        
        if (matrix.toX > 1000000)
        {
            double difference = matrix.toX - 1000000;
            moveMatrix(new Point((float) -Math.abs(difference), 0f));
        }
        
        if (matrix.fromY < -1000000)
        {
            double difference = matrix.fromY + 1000000;
            moveMatrix(new Point(0f, (float) Math.abs(difference)));
        }
        
        if (matrix.toY > 1000000)
        {
            double difference = matrix.toY - 1000000;
            moveMatrix(new Point(0f, (float) -Math.abs(difference)));
        }
        
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        //  Just to be sure: make sure that the aspect-ratio is 100% correct.
        DebugUtils.print(DebugUtils.Type.PLT, "Redrawing...", 2);
        // fromY is recomputed from the current size on every draw, so size changes and any drift
        // from panning or zooming are corrected before anything is drawn.
        applyAspectRatioToMatrix();
        
        // Half-length of each tick mark and offset of each axis label from its tick, in pixels.
        final float textsize = Utility.toDp(getContext(), 5);
        
        // If this is the first time drawing, center the matrix.
        if (initial)
        {
            // Cleared before centering, so later draws keep whatever window the user has panned or
            // zoomed to.
            initial = false;
            centerMatrix();
        }
        
        // One step serves both grid directions. It comes from the X span only, which works because
        // the two axes share one scale.
        stepwide = calcStepwide(matrix.fromX, matrix.toX);
        
        DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Stepwide: ").append(stepwide).toString());
        
        //  Grid vertical-lines
        for(index = matrix.fromX;
            index <= matrix.toX; 
            index = index + stepwide)
        {   
            float mod_op = 0;
            // Snaps index down to a multiple of stepwide so lines fall on round values; the first
            // line can lie left of fromX and off screen. Example: fromX = -10 with step 4 gives
            // -12, then -8, -4, 0, 4, 8; 12 exceeds toX and ends the loop.
            if ((mod_op = calculateModulo(index, stepwide)) != 0)
            {
                index = (float) MathUtils.roundTo(index - mod_op, 4);
            }
            
            DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Y-Index after modulo correction: ")
                           .append(index).append(", modulo: ").append(mod_op).toString());
            
            // Full-height line at the snapped x.
            canvas.drawLine(translateX(index), 0, translateX(index),  getHeight(), basegrid);
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 1 [DONE].");
        
        //  Grid horizontal lines
        for(index = matrix.fromY;
            index <= matrix.toY; 
            index = index + stepwide)
        {
            // Same snapping for horizontal lines, starting from fromY.
            float mod_op = 0;
            if ((mod_op = calculateModulo(index, stepwide)) != 0)
            {
                index = (float) MathUtils.roundTo(index - mod_op, 4);
            }
            
            DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Y-Index after modulo correction: ")
                            .append(index).append(", modulo: ").append(mod_op).toString());
            
            canvas.drawLine(0, translateY(index), getWidth(), translateY(index),  basegrid);
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 2 [DONE].");
        
        // Horizontal X-AXIS =====================================================
        if(isVisibleY(0))
            canvas.drawLine(0, translateY(0), getWidth(), translateY(0), xAxis);
        
        // Ticks are drawn only while the x axis is on screen, at the same snapped positions as the
        // vertical grid lines.
        if(isVisibleY(0))
        {
            for(index = matrix.fromX;
                index <= matrix.toX; 
                index = index + stepwide)
            {
                float mod_op = calculateModulo(index, stepwide);

                if (mod_op != 0)
                    index = (float) MathUtils.roundTo(index - mod_op, 4);
                
                // Each tick reaches textsize above and below the axis.
                canvas.drawLine(translateX(index), translateY(0) - textsize, 
                                translateX(index), translateY(0) + textsize, xAxis);
            }
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 3 [DONE].");
        
        // Vertical Y-AXIS =======================================================
        if (isVisibleX(0))
            canvas.drawLine(translateX(0), 0, translateX(0), getHeight(), yAxis);
            
        // Ticks along the y axis, drawn only while it is on screen.
        if (isVisibleX(0))
        {
            for(index = matrix.fromY;
                index <= matrix.toY; 
                index = index + stepwide)
            {
                float mod_op = calculateModulo(index, stepwide);

                if (mod_op != 0)
                    index = (float) MathUtils.roundTo(index - mod_op, 4);
            
                canvas.drawLine(translateX(0) - textsize, translateY(index), 
                                translateX(0) + textsize, translateY(index), xAxis);
            }
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 4 [DONE].");
        
        // Draw the X axis chunks ================================================
        if(isVisibleY(0))
        {
            // Numeric labels along the x axis, placed just right of and above each tick.
            for(index = matrix.fromX;
                index <= matrix.toX; 
                index = index + stepwide)
            {
                float mod_op = calculateModulo(index, stepwide);

                if (mod_op != 0)
                    index = (float) MathUtils.roundTo(index - mod_op, 4);
                        
                try {
                    final String axis_x_label_value = MathUtils.formatDecimal(index);
                    
                    // The origin gets no label, so 0 is not written on both axes at the same spot.
                    if (!"0".equals(axis_x_label_value))
                        canvas.drawText(axis_x_label_value, translateX(index) + (textsize/2), 
                                        (translateY(0) - (textsize/2)), textcolor);
                }
                catch (CalculationException error)
                {
                    // Labels that cannot be formatted are skipped
                }
            }
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 5 [DONE].");
        
        // Draw the Y axis chunks ================================================
        if(isVisibleX(0))
        {
            // Labels along the y axis, placed just right of the axis and above each tick; 0 is
            // skipped here too.
            for(index = matrix.fromY;
                index <= matrix.toY; 
                index = index + stepwide)
            {
                float mod_op = calculateModulo(index, stepwide);

                if (mod_op != 0)
                    index = (float) MathUtils.roundTo(index - mod_op, 4);
                
                try {
                    final String axis_y_label_value = MathUtils.formatDecimal(index);
                    
                    if (!"0".equals(axis_y_label_value))
                    {
                        canvas.drawText(axis_y_label_value, translateX(0) + (textsize/2), 
                                        (translateY(index) - (textsize/2)), textcolor);

                    }
                }
                catch (CalculationException error)
                {
                    // Labels that cannot be formatted are skipped
                }
            }
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 6 [DONE].");
        //= === === === === === === === === === === === === === === === === === = 
        //  F(X,Y) Plotting starts here.
        //= === === === === === === === === === === === === === === === === === = 
        
        
        Point last_drawed = null;
        
        // Plotting needs paints to run parallel to functions, as setFunctions keeps them.
        if (functions != null)
        {
            for (int function_no = 0; function_no < functions.length; function_no++)
            {
                tmpFunction = functions[function_no];
                tmpFunctionPaint = paints[function_no];
                
                //= === === === === === === === === === === === === === === === === === = 
                {
                    //= === === === === === === === === === === === === === === === === === = 
                    //  1.  Find the first value of the range that won't give an exception.
                    float last_no_exception_point = matrix.fromX;
                    // One sample per pixel column: step = window width / view width, e.g. 20 units
                    // over 1000 px gives 0.02.
                    float draw_step = (matrix.toX - matrix.fromX) / getWidth();
                    
                    // Phase 1 walks right from fromX until the function evaluates, so a curve
                    // whose domain starts inside the window still gets a start point. If no sample
                    // succeeds, the counter ends at or past toX and phase 2 does not run.
                    while (last_no_exception_point < matrix.toX)
                    {
                        try {
                            final float next_x = last_no_exception_point;
                            final float next_y = getValue(next_x, tmpFunction);
                        
                            last_drawed = new Point(translateX(next_x), translateY(next_y));
                            break;
                        }
                        catch (CalculationException error)
                        {
                            last_no_exception_point = last_no_exception_point + draw_step;
                        }
                    }
                        
                    //= === === === === === === === === === === === === === === === === === = 
                    //  2.  Draw the function.
                    for (float next_x = last_no_exception_point + draw_step; 
                
                         next_x < matrix.toX; 
                    
                         next_x = next_x + draw_step)
                    {
                        try {
                            // Phase 2 joins each successful sample to the one before it.
                            final float next_y = getValue(next_x, tmpFunction);
                        
                            if (last_drawed != null)
                            {
                                final Point next_point = new Point(translateX(next_x), translateY(next_y));
                                // Draw the line from last_drawed to next_point
                                canvas.drawLine(last_drawed.x, last_drawed.y, next_point.x, next_point.y,
                                                tmpFunctionPaint);
                                last_drawed = next_point;
                            }
                            else
                            {
                                // After a gap, the first valid point only becomes the new start,
                                // so no segment crosses an undefined region.
                                last_drawed = new Point(translateX(next_x), translateY(next_y));
                            }
                        }
                        catch (CalculationException error)
                        {
                            // A failed evaluation breaks the curve; the next valid sample starts a
                            // new piece.
                            last_drawed = null;
                        }
                    }
                }
                 //= === === === === === === === === === === === === === === === === === = 
            }
             //= === === === === === === === === === === === === === === === === === = 
        }
         //= === === === === === === === === === === === === === === === === === = 
        
        DebugUtils.print(DebugUtils.Type.PLT, "Stage 7 [DONE].");
         //= === === === === === === === === === === === === === === === === === = 
         //= === === === === === === === === === === === === === === === === === = 
         
        /* Draw the marker if any is requested */
        if (locking && marker != null && functions != null)
        {
            try {
                // The marker snaps vertically to the function whose value at marker.x is nearest
                // marker.y; value_difference holds that function's y value, not a distance.
                // Starting at Float.MAX_VALUE lets the first function win, and with <= a later
                // function wins a tie.
                float value_difference = Float.MAX_VALUE;
                algebra.FunctionView closest = null;
                
                for (algebra.FunctionView fv : functions)
                {
                    // If any function fails at marker.x, the catch below skips the marker for this
                    // whole draw.
                    float fv_y = getValue(marker.x, fv);
                    
                    if (Math.abs(fv_y - marker.y) <= Math.abs(value_difference - marker.y)) // Point closer to drag point
                    {
                        closest = fv;
                        value_difference = fv_y;
                    }
                }
                
                if (closest != null)
                {
                    // Finds the winning function's index by identity, so the crosshair takes the
                    // color of its curve.
                    for (int i = 0; i < functions.length; i++)
                    {
                        if (functions[i] == closest)
                        {
                            markercolor.setColor(paints[i].getColor());
                            break;
                        }
                    }
                    
                    // Crosshair position in pixels: x from the touch, y from the snapped function
                    // value.
                    final float marker_x_pixels = translateX(marker.x);
                    final float marker_y_pixels = translateY(value_difference);
                
                    // Vertical line through the marker
                    Path px_path = new Path();
                    px_path.moveTo(marker_x_pixels, 0);
                    px_path.lineTo(marker_x_pixels, getHeight());
                    canvas.drawPath(px_path, markercolor);
                
                    Path y_path = new Path();
                    y_path.moveTo(0, marker_y_pixels);
                    y_path.lineTo(getWidth(), marker_y_pixels);
                    canvas.drawPath(y_path, markercolor);
                }
            }
            catch (CalculationException e) {/* Do nothing */}
        }
        
        DebugUtils.print(DebugUtils.Type.PLT, "Final Stage [DONE].");
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first; isInProgress below then keeps a pinch from
        // also panning or moving the marker.
        zoomDetector.onTouchEvent(event);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Start point for the first drag delta.
                cursor = new PointF(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!zoomDetector.isInProgress())
                {
                    // Panning negates the horizontal delta, since dragging content right moves the
                    // window left; the vertical delta keeps its sign because pixel rows grow
                    // downward while graph y grows upward. Example: a 50 px drag to the right in a
                    // 1000 px view of 20 units moves the window 1 unit left.
                    if (!locking)
                        moveMatrix(
                            translateScreen((event.getX() - cursor.x) * -1,   
                                               (event.getY() - cursor.y)));
                    else
                    {
                        // Inverse of translateX and translateY: turns the touch pixel into graph
                        // coordinates, e.g. x = 750 in a 1000 px view of -10..10 gives -10 + 0.75
                        // * 20 = 5.
                        float view_matrix_width = matrix.toX - matrix.fromX;
                        float view_matrix_height = matrix.toY - matrix.fromY;
                        float marker_x = matrix.fromX + ((event.getX() / getWidth()) * view_matrix_width);
                        float marker_y = matrix.fromY + (((getHeight() - event.getY()) / getHeight()) * view_matrix_height);
                        marker = new Point(marker_x, marker_y);
                        
                        // Check for nearest function point to set the marker
                        try {
                            // Same nearest-function search as in onDraw, here used to report the
                            // snapped point; a null functions array gives no candidates and no
                            // report.
                            float value_difference = Float.MAX_VALUE;
                            algebra.FunctionView closest = null;
                            
                            for (algebra.FunctionView fv : (functions != null ? functions : new algebra.FunctionView[0]))
                            {
                                float fv_y = getValue(marker.x, fv);
                                
                                if (Math.abs(fv_y - marker.y) <= Math.abs(value_difference - marker.y)) // Point closer to drag point
                                {
                                    closest = fv;
                                    value_difference = fv_y;
                                }
                            }
                            
                            if (closest != null && delegate != null)
                            {
                                // The delegate gets the touch x and the snapped function y, not
                                // the raw touch y.
                                delegate.mark(marker_x, value_difference);
                            }
                        }
                        catch (CalculationException e) {/* -- */}
                    }
                    // Redraws in both modes, so the moved window or the new marker shows up.
                    invalidate();
                }
                
                // Updated even while a pinch is in progress, so the first drag after a pinch
                // measures from the latest finger position instead of jumping.
                cursor.x = event.getX();
                cursor.y = event.getY();
                break;
        }
        
        // Always consuming the event keeps this view receiving the rest of the gesture.
        return true;
    }
    
    /**
     * scaleFactor is relative to scale_matrix, the window at gesture start, so sizes come from
     * that snapshot while the center comes from the current window. Zooming out is refused once
     * the height exceeds 1,000,000 and zooming in once the width is below 1; the opposite
     * direction stays allowed.
     */
    public void scaleMatrix(float scaleFactor)
    {
        if ((matrix.toY - matrix.fromY) <= 1000000 || scaleFactor <= 1)
        {
            if ((matrix.toX - matrix.fromX) >= 1 || scaleFactor >= 1)
            {
                applyAspectRatioToMatrix();
                
                final float orig_width = scale_matrix.toX - scale_matrix.fromX;
                final float orig_height = scale_matrix.toY - scale_matrix.fromY;
                final float new_width = matrix.toX - matrix.fromX;
                final float new_height = matrix.toY - matrix.fromY;
                
                DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Matrix before zoom: ").append(this.matrix).toString());
                // Keeps the current center and sets the width to scaleFactor times the snapshot
                // width. Example: current -10..10, snapshot width 20, factor 0.5 gives fromX = -10
                // + 10 - 5 = -5 and toX = 5. The height gets the same treatment and is reset by
                // the aspect-ratio step at the next draw.
                matrix = new CoordMatrix(matrix.fromX + (new_width/2) - ((scaleFactor * orig_width)/2),
                                         matrix.toX - (new_width/2) + ((scaleFactor * orig_width)/2),
                                         matrix.fromY + (new_height/2) - ((scaleFactor * orig_height)/2),
                                         matrix.toY - (new_height/2) + ((scaleFactor * orig_height)/2));
                DebugUtils.print(DebugUtils.Type.PLT, new StringBuilder("Matrix after zoom: ").append(this.matrix).toString());
                
                float tx = matrix.toX;
                float fx = matrix.fromX;
                float ty = matrix.toY;
                float fy = matrix.fromY;
                
                // Pulls the window back inside ±1,000,000 the same way moveMatrix does.
                if (matrix.fromX < -1000000)
                {
                    double difference = matrix.fromX + 1000000;
                    moveMatrix(new Point((float)Math.abs(difference), 0f));
                }
        
                if (matrix.toX > 1000000)
                {
                    double difference = matrix.toX - 1000000;
                    moveMatrix(new Point((float) -Math.abs(difference), 0f));
                }
        
                if (matrix.fromY < -1000000)
                {
                    double difference = matrix.fromY + 1000000;
                    moveMatrix(new Point(0f, (float) Math.abs(difference)));
                }
                
                if (matrix.toY > 1000000)
                {
                    double difference = matrix.toY - 1000000;
                    moveMatrix(new Point(0f, (float) -Math.abs(difference)));
                }
                
                invalidate();
            }
        }
    }
    
    /**
     * Turns pinch gestures into scaleMatrix calls through the outer view's state; a new pinch also
     * ends marker mode.
     */
    public class FunctionViewScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private FunctionViewScaleListener()
        {
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }
       
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            unlock();
            // Resets the cumulative factor and freezes the window, so every onScale in this pinch
            // scales against the same starting window.
            scaleFactor = 1f;
            scale_matrix = new CoordMatrix(matrix);
            return true;
        }
       
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Skips a zero factor, whose reciprocal would be infinite.
            if (detector.getScaleFactor() != 0f)
            {
                // Inverting the detector's factor makes spreading fingers (factor above 1) shrink
                // the window, i.e. zoom in. The product builds up across events: 1.25 then 1.6
                // gives 0.8 * 0.625 = 0.5, half the starting width.
                scaleFactor *= (1f/detector.getScaleFactor());
                scaleMatrix(scaleFactor);
            }
            // Returning true consumes the event, so the detector measures the next factor from the
            // current span.
            return true;
        }
    }

    
    /* Sets all the functions that should be drawn. */
    public void setFunctions(algebra.FunctionView[] fvs) 
    {
        // Replaces the functions and rebuilds paints to match, keeping the two arrays parallel;
        // every index from 2 up gets a new random color on each call.
        this.functions = fvs;
        generateColorsFor(fvs);
        invalidate();
    }
}
