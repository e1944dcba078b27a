/*
 * Overlay that lets the user size a rectangular excerpt centred on a fixed focal point at 50% of
 * the width and 30% of the height. onSizeChanged derives a minimal and a maximal rectangle around
 * that point, plus a default excerpt. A touch inside the maximal rectangle resizes the excerpt
 * symmetrically about the focal point, clamped between the two. onDraw dims everything outside the
 * excerpt, draws a dashed border, and draws a handle circle and tap icon at its bottom-right
 * corner. The excerpt stays null until the view is first sized, so getExcerpt is only meaningful
 * after layout.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class ExcerptView extends View {
	
	// MARK: View Behaviour
	
	private void setup(){
		// Instance field initializers run as soon as super() returns, so the paints already exist
		// when the constructors call this.
		setBackgroundColor(Color.TRANSPARENT);
		
		notInExcerptPaint.setColor(Color.BLACK);
		// An alpha of 60 out of 255 gives a light black dimming outside the excerpt.
		notInExcerptPaint.setAlpha(60);
		borderPaint.setColor(ResourcesCompat.getColor(this.getResources(), R.color.themecolor, null));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setAlpha(187);
		// The stroke width and the dash length are given in dp and converted to pixels for the
		// current display density.
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineThicknessDP, this.getResources().getDisplayMetrics()));
		float dashSizePixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dashSize, this.getResources().getDisplayMetrics());
		// The equal on and off intervals produce dashes and gaps of the same length.
		borderPaint.setPathEffect(new DashPathEffect(new float[] { dashSizePixel, dashSizePixel }, 0));
		handlePaint.setColor(this.getResources().getColor(R.color.themecolor, null));
		handlePaint.setStyle(Paint.Style.FILL);
		tapIcon = this.getResources().getDrawable(R.drawable.ic_tap_bright, null);
	}
	
	public ExcerptView(Context context) {
		super(context);
		
		this.setup();
	}

	public ExcerptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setup();
	}
	
	public ExcerptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setup();
	}
	
	public ExcerptView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		this.setup();
	}
	
	// MARK: Constants
	
	public final int lineThicknessDP = 2;
	/**
	 * Fractions of the view size; onSizeChanged and updateExcerptFor scale these to pixels.
	 */
	public final PointF focalPoint = new PointF(0.5f, 0.3f);
	public final float minimalExcerptWidthDP = 24.0f;
	/**
	 * The maximal excerpt spans 95% of the width and 55% of the height. With the focal point at
	 * 30% height, it runs from 2.5% to 57.5% of the height.
	 */
	public final float maximalExcerptWidthPercent = 0.95f;
	public final float minimalExcerptHeightDP = 24.0f;
	public final float maximalExcerptHeightPercent = 0.55f;
	/**
	 * The handle circle's diameter in dp; the tap icon is drawn twice this size.
	 */
	public final float handleBound = 32.0f;
	public final float dashSize = 4.0f;
	public final float defaultExcerptAspectRatio = 3.0f;
	
	// MARK: Members
	
	public Paint notInExcerptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Drawable tapIcon;
	
	/**
	 * Set by onSizeChanged and updated on touch. minimalExcerpt and maximalExcerpt stay fixed
	 * until the next size change.
	 */
	public RectF excerpt = null;
	public RectF minimalExcerpt = null;
	public RectF maximalExcerpt = null;
	
	// MARK: Private Methods
	
	private void updateExcerptFor(float x, float y){
		// Each axis independently takes the touch's distance from the focal point, raised to at
		// least the minimal half-size and capped at the maximal half-size. Example: width 1000 at
		// density 2 gives focal x 500, minimal right 524 and maximal right 975. A touch at x 300
		// gives offset 200, so the excerpt spans 300 to 700; a touch at x 510 gives offset 24.
		int width = this.getWidth();
		int height = this.getHeight();
		PointF focalPoint = new PointF(width * this.focalPoint.x, height * this.focalPoint.y);
		
		float effectiveXOffset = Math.min(
			maximalExcerpt.right - focalPoint.x,
			Math.max(
				minimalExcerpt.right - focalPoint.x,
				Math.abs(x - focalPoint.x)
			)
		);
		float effectiveYOffset = Math.min(
			maximalExcerpt.bottom - focalPoint.y,
			Math.max(
				minimalExcerpt.bottom - focalPoint.y,
				Math.abs(y - focalPoint.y)
			)
		);
		
		// Because the offset is an absolute distance, touches on either side of the focal point
		// produce the same mirrored rectangle.
		excerpt = new RectF(
			focalPoint.x - effectiveXOffset, focalPoint.y - effectiveYOffset,
			focalPoint.x + effectiveXOffset, focalPoint.y + effectiveYOffset
		);
		
		this.invalidate();
	}
	
	// MARK: Public Methods
	
	public Rect getExcerpt(){
		// Casting to int truncates each edge toward zero.
		return new Rect(
			(int)excerpt.left, (int)excerpt.top,
			(int)excerpt.right, (int)excerpt.bottom
		);
	}
	
	// MARK: Custom Rendering
	
	@Override
	public void onDraw(Canvas c){
		super.onDraw(c);
		
		if(excerpt == null){
			return;
		}
		
		// The left and right strips span the full height, and the top and bottom strips span only
		// the excerpt's width, so the four dimmed areas never overlap and no region is darkened
		// twice.
		int width = this.getWidth();
		int height = this.getHeight();
		
		// Draw overlay outside of excerpt
		
		c.drawRect(0.0f, 0.0f, excerpt.left, height, notInExcerptPaint);
		c.drawRect(excerpt.right, 0.0f, width, height, notInExcerptPaint);
		c.drawRect(excerpt.left, 0.0f, excerpt.right, excerpt.top, notInExcerptPaint);
		c.drawRect(excerpt.left, excerpt.bottom, excerpt.right, height, notInExcerptPaint);
		
		// Draw excerpt border
		
		c.drawRect(excerpt, borderPaint);
		
		// Draw anchor at end of excerpt
		
		float handleAnchorSize = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, handleBound,
			this.getResources().getDisplayMetrics()
		);
		
		// The circle is centred on the excerpt's bottom-right corner, with a diameter of
		// handleBound converted to pixels.
		c.drawOval(
			excerpt.right - (handleAnchorSize / 2.0f),
			excerpt.bottom - (handleAnchorSize / 2.0f),
			excerpt.right + (handleAnchorSize / 2.0f),
			excerpt.bottom + (handleAnchorSize / 2.0f),
			handlePaint
		);
		
		// Draw tap icon at end of excerpt
		
		int tapIconSize = (int)(handleAnchorSize * 2.0f);
		// The icon's top-left sits at the circle's top-left; its height is twice the handle
		// diameter and its width is scaled from that height by the fixed factor.
		tapIcon.setBounds(
			(int)(excerpt.right - (handleAnchorSize / 2.0f)),
			(int)(excerpt.bottom - (handleAnchorSize / 2.0f)),
			(int)(excerpt.right - (handleAnchorSize / 2.0f)) + (int)(tapIconSize * 1.2938),
			(int)(excerpt.bottom - (handleAnchorSize / 2.0f)) + tapIconSize
		);
		tapIcon.draw(c);
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Both minimal sizes are fixed dp values, while the maximal rectangle scales with the view
		// size.
		float mininmalExcerptWidth = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, minimalExcerptWidthDP,
			this.getResources().getDisplayMetrics()
		);
		float mininmalExcerptHeight = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, minimalExcerptHeightDP,
			this.getResources().getDisplayMetrics()
		);
		
		PointF focalPoint = new PointF(w * this.focalPoint.x, h * this.focalPoint.y);
		minimalExcerpt = new RectF(
			focalPoint.x - (mininmalExcerptWidth / 2.0f),
			focalPoint.y - (mininmalExcerptHeight / 2.0f),
			focalPoint.x + (mininmalExcerptWidth / 2.0f),
			focalPoint.y + (mininmalExcerptHeight / 2.0f)
		);
		
		maximalExcerpt = new RectF(
			focalPoint.x - (w * maximalExcerptWidthPercent / 2.0f),
			focalPoint.y - (h * maximalExcerptHeightPercent / 2.0f),
			focalPoint.x + (w * maximalExcerptWidthPercent / 2.0f),
			focalPoint.y + (h * maximalExcerptHeightPercent / 2.0f)
		);
		
		// Example with width 1000 at density 2: minimal spans 476 to 524 and maximal spans 25 to
		// 975. defaultExcerptWidth is then 48 + 0.75 × 902 = 724.5, giving a height of 241.5.
		float defaultExcerptWidth = minimalExcerpt.width() + 0.75f *
									(maximalExcerpt.width() - minimalExcerpt.width());
		float defaultExcerptHeight = defaultExcerptWidth / defaultExcerptAspectRatio;
		float defaultExcerptFinalY = (maximalExcerpt.top + (maximalExcerpt.bottom - maximalExcerpt.top) / 2.0f);
		// Both horizontal edges sit halfway between the minimal and maximal edges, which gives
		// 250.5 to 749.5 in the example. The resulting width of 499 therefore differs from
		// defaultExcerptWidth, which only sets the height. The vertical centre equals the focal y.
		float handleProtrusion = (minimalExcerpt.left -
								  maximalExcerpt.left) / 2.0f;
		excerpt = new RectF(
			maximalExcerpt.left + handleProtrusion,
			defaultExcerptFinalY - (defaultExcerptHeight / 2.0f),
			(minimalExcerpt.right + ((maximalExcerpt.right - minimalExcerpt.right) / 2.0f)),
			defaultExcerptFinalY + (defaultExcerptHeight / 2.0f)
		);
		
		this.invalidate();
	}
	
	// MARK: Touch Events
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Returning true even when ignoring a touch keeps the gesture stream coming to this view.
		// Touches before sizing, or outside the maximal rectangle, are consumed without effect.
		if((minimalExcerpt == null) || (maximalExcerpt == null)){
			return true;
		}
		if(!maximalExcerpt.contains(event.getX(), event.getY())){
			return true;
		}
		
		// Masking removes the pointer index bits, so pointer events still map to their base
		// action. Only DOWN and MOVE reshape the excerpt; the other listed actions leave it as it
		// is.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				this.updateExcerptFor(event.getX(), event.getY());
				
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE: {
				break;
			}
		}
		
		return true;
	}
}
