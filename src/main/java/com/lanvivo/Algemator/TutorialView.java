/*
 * Shows a full-screen dimmed overlay that walks the user through an array of tutorial phases, one
 * step per tap. playTutorial stores the phases and loads the first one. Each phase's setupIn
 * rewrites the shared child views (title, text, image, extra-views row, continue label) and tells
 * the background drawable which rectangle, if any, to leave undimmed. After each load, taps are
 * ignored until a delayed runnable shows the continue label and sets clickable. An ACTION_UP then
 * advances phaseIndex, or hides the overlay after the last phase.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class TutorialView extends LinearLayout {
    /**
     * Used as the overlay's inner padding and as the title's default top margin whenever no spot
     * pushes the content down.
     */
    public static final float paddingInDP = 20.0f;
    public static final float imageSizeInDp = 48.0f;
    /**
     * Milliseconds after a phase loads before the continue label appears and taps are accepted.
     */
    public static final long phaseDelay = (long) 1000;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the view, normally the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Implementations configure the outer view's shared children for one step; loadPhaseAtIndex
     * calls setupIn and then hides the continue label itself.
     */
    public interface TutorialPhase {
        public void setupIn(TutorialView tutorialView);
    }

    public static class TitledPhase implements TutorialPhase {
        public String title = null;
        public String text = null;

        public TitledPhase(String t, String msg) {
            title = t;
            text = msg;
        }

        /**
         * Shows the title and regular-weight text, hides the image and extra-views row, restores
         * the default margins and clears the spot so the whole background is dimmed.
         */
        public void setupIn(TutorialView tutorialView) {
            tutorialView.titleLabel.setVisibility(VISIBLE);
            tutorialView.textLabel.setVisibility(VISIBLE);
            tutorialView.textLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            tutorialView.imgView.setVisibility(GONE);
            tutorialView.variableComponentLayout.setVisibility(GONE);
            // Detaches views a previous TextPhase added, so they do not linger in the hidden row.
            tutorialView.variableComponentLayout.removeAllViews();

            tutorialView.titleLabel.setText(title);
            tutorialView.textLabel.setText(text);

            setMarginOnComponentInDp(tutorialView.titleLabel, paddingInDP, 3);
            setMarginOnComponentInDp(tutorialView.continueLabel, 0, 4);

            tutorialView.background.setSpareSpot(null, false);
        }
    }

    /**
     * A bold message with an optional image, an optional row of extra views and an optional
     * highlighted spot; each constructor sets one of these and leaves the rest at their null or -1
     * defaults.
     */
    public static class TextPhase implements TutorialPhase {
        public String text = null;
        public Drawable imgResource = null;
        /**
         * -1 means the image view keeps its current size; only when both dimensions differ from -1
         * are new bounds applied.
         */
        public float imgWidthDp = -1;
        public float imgHeightDp = -1;
        public View[] variableViews = null;
        public Integer variableViewOrientation = null;

        /**
         * When set, setupIn recomputes spot from this view's current layout position on every run,
         * overwriting whatever spot held.
         */
        public View spotView = null;
        public RectF spot = null; //if != null, take this instead
        public boolean roundSpotEdges = false; //are the edges of the spot round?

        public TextPhase(String t, Drawable res) {
            text = t;
            imgResource = res;
        }

        public TextPhase(String t, Drawable res, float iwDp, float ihDp) {
            text = t;
            imgResource = res;
            imgWidthDp = iwDp;
            imgHeightDp = ihDp;
        }

        /**
         * The single-view constructor draws the highlight with round edges by default.
         */
        public TextPhase(String t, View c) {
            text = t;
            spotView = c;
            roundSpotEdges = true;
        }

        public TextPhase(String t, View c, boolean isCircle) {
            text = t;
            spotView = c;
            roundSpotEdges = isCircle;
        }

        public TextPhase(String t, RectF s, boolean r) {
            text = t;
            spot = s;
            roundSpotEdges = r;
        }

        public TextPhase(String t, View[] cArray, int orientation) {
            text = t;
            variableViews = cArray;
            variableViewOrientation = orientation;
        }

        public void setupIn(TutorialView tutorialView) {
            // INVISIBLE rather than GONE keeps the title in the layout, because its top margin is
            // what pushes the content below a spot.
            tutorialView.titleLabel.setVisibility(INVISIBLE);
            tutorialView.titleLabel.setText("");

            tutorialView.textLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tutorialView.textLabel.setVisibility(VISIBLE);
            tutorialView.textLabel.setText(text);
            if(imgResource == null) {
                tutorialView.imgView.setVisibility(GONE);
            }
            else {
                tutorialView.imgView.setVisibility(VISIBLE);
                tutorialView.imgView.setImageDrawable(imgResource);
                if(imgWidthDp != -1 && imgHeightDp != -1) {
                    tutorialView.setImgViewBoundsInDP(imgWidthDp, imgHeightDp);
                }
            }

            // Both are needed, and only the array constructor sets the orientation.
            if(variableViews == null || variableViewOrientation == null) {
                tutorialView.variableComponentLayout.setVisibility(GONE);
            }
            else {
                // Each view passed in must not already have another parent, or addView throws.
                tutorialView.variableComponentLayout.removeAllViews();
                tutorialView.variableComponentLayout.setVisibility(VISIBLE);
                tutorialView.variableComponentLayout.setOrientation(variableViewOrientation.intValue());

                for(View c : variableViews) {
                    tutorialView.variableComponentLayout.addView(c);
                }
            }

            if(spotView != null) {
                // Converts the view's bounds into the coordinate space of this overlay's parent by
                // summing ancestor offsets.
                spot = getSpareSpotForComponent(spotView, (View)tutorialView.getParent());
            }

            if(spot != null) {
                tutorialView.background.setSpareSpot(spot, roundSpotEdges);
                //keep the text clear of the spot
                final int tutorialViewHeight = tutorialView.getHeight();
                // While this stays true, the title's top margin becomes spot.bottom, so the
                // content starts below the spot; before the first layout the height is 0 and this
                // default is kept.
                boolean displayTextAboveSpot = true;
                if(tutorialViewHeight !=0) {
                    // Example: height 1000, spot top 700 and height 100 give a centre of 750,
                    // which is not below 500. The content then stays at the top, with the continue
                    // label's bottom margin set to 1000 - 700 = 300 px so it ends above the spot.
                    if(!(spot.top + spot.height()/2 < tutorialViewHeight/2)) {
                        displayTextAboveSpot = false;
                    }
                }
                if(displayTextAboveSpot) {
                    setMarginOnComponentInPx(tutorialView.titleLabel, spot.bottom, 3);
                }
                else {
                    setMarginOnComponentInDp(tutorialView.titleLabel, paddingInDP, 3);
                    setMarginOnComponentInPx(tutorialView.continueLabel, tutorialViewHeight - spot.top,
                            4);
                    // Returning here skips the final reset of the continue label's bottom margin,
                    // which would undo the margin just set.
                    return;
                }
            }
            else {
                // No spot: the whole overlay is dimmed and the title returns to its default
                // margin.
                tutorialView.background.setSpareSpot(null, roundSpotEdges);
                setMarginOnComponentInDp(tutorialView.titleLabel, paddingInDP, 3);
            }
            setMarginOnComponentInDp(tutorialView.continueLabel, 0, 4);
        }
    }

    public TextView titleLabel = null;
    public TextView textLabel = null;
    public ImageView imgView = null;
    public LinearLayout variableComponentLayout = null;
    public TextView continueLabel = null;
    public TutorialViewBackgroundDrawable background = null;
    public boolean clickable = false;
    public TutorialPhase[] phases = null;
    public int phaseIndex = 0;
    /**
     * Returns true for every touch, so touches never reach views beneath the overlay while it is
     * visible; only ACTION_UP advances the tutorial.
     */
    public View.OnTouchListener listener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                TutorialView.this.thisClicked();
            }
            return true;
        }
    };

    public TutorialView(Context context) {
        super(context);
        setup();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Builds the child hierarchy once: the title, a weighted container holding the text, image and
     * extra-views row, and the continue label at the bottom. The overlay starts GONE until
     * playTutorial is called.
     */
    private void setup() {
        final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                paddingInDP, getResources().getDisplayMetrics());

        setVisibility(GONE);
        setOrientation(LinearLayout.VERTICAL);
        background = new TutorialViewBackgroundDrawable();
        // This reaches only the drawable's fill paint (200 of 255), so the spot outline stays
        // opaque.
        background.setAlpha(200);
        setBackground(background);
        setPadding(padding, padding, padding, padding);
        setOnTouchListener(listener);

        //title label (above image/text)
        titleLabel = new TextView(getContext());
        LinearLayout.LayoutParams tlParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        tlParams.bottomMargin = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        tlParams.topMargin = padding;
        titleLabel.setTypeface(titleLabel.getTypeface(), Typeface.BOLD);
        titleLabel.setLayoutParams(tlParams);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        titleLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 28, 1,
                TypedValue.COMPLEX_UNIT_SP);
        addView(titleLabel);

        //simple container
        LinearLayout cHeight = new LinearLayout(getContext());
        // Height 0 with weight 1 lets this container take all the vertical space between the title
        // and the continue label, and its gravity centres the text, image and row within it.
        LinearLayout.LayoutParams chParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        chParams.weight = 1;
        cHeight.setLayoutParams(chParams);
        cHeight.setGravity(Gravity.CENTER);
        cHeight.setOrientation(VERTICAL);
        addView(cHeight);

        //text label (above continue)
        textLabel = new TextView(getContext());
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textLabel.setLayoutParams(tParams);
        textLabel.setTextColor(Color.WHITE);
        textLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 16, 1,
                TypedValue.COMPLEX_UNIT_SP);
        cHeight.addView(textLabel);

        //image view (in phases where necessary)
        imgView = new ImageView(getContext());
        setImgViewBoundsInDP(imageSizeInDp, imageSizeInDp);
        imgView.setScaleType(ScaleType.FIT_CENTER);
        cHeight.addView(imgView);

        //variable component layout
        variableComponentLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams vclParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vclParams.gravity = Gravity.CENTER;
        vclParams.topMargin = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        variableComponentLayout.setLayoutParams(vclParams);
        variableComponentLayout.setGravity(Gravity.CENTER);
        cHeight.addView(variableComponentLayout);

        //continue label
        continueLabel = new TextView(getContext());
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        cParams.topMargin = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        continueLabel.setLayoutParams(cParams);
        continueLabel.setTypeface(continueLabel.getTypeface(), Typeface.BOLD);
        continueLabel.setTextColor(Color.WHITE);
        continueLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.tutorialview_1));
        continueLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        continueLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        addView(continueLabel);
    }

    /**
     * Converts dp to pixels with the view's display metrics, then delegates; whichSide uses the
     * codes below.
     */
    public static void setMarginOnComponentInDp(View c, float dp, int whichSide) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
        setMarginOnComponentInPx(c, px, whichSide);
    }
    //whichSide: 1 = left, 2 = right, 3 = top, 4 = bottom
    public static void setMarginOnComponentInPx(View c, float px, int whichSide) {
        // The cast requires LinearLayout params, which holds for every child created in setup.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)c.getLayoutParams();
        switch(whichSide) {
            case 1:
                params.leftMargin = (int)px;
                break;
            case 3:
                params.topMargin = (int)px;
                break;
            case 2:
                params.rightMargin = (int)px;
                break;
            case 4:
                params.bottomMargin = (int)px;
                break;
            // An unknown side code leaves the params untouched and skips setLayoutParams.
            default:
                return;
        }
        c.setLayoutParams(params);
    }

    //returns the bounds of the component, relative to the desiredDParent
    public static RectF getSpareSpotForComponent(View c, View desiredDParent) {
        final float padPx = 0;
        RectF res = new RectF(
                c.getLeft() - padPx,
                c.getTop() - padPx,
                (c.getLeft() + c.getWidth() + padPx),
                c.getTop() + c.getHeight() + padPx
        );
        while (c.getParent() != desiredDParent &&
                c.getParent() != null && c.getParent() instanceof View
        ) {
            c = (View) c.getParent();
            res.left += c.getLeft();
            res.right += c.getLeft();
            res.top += c.getTop();
            res.bottom += c.getTop();
        }
        return res;
    }

    public void setImgViewBoundsInDP(float widthDP, float heightDP) {
        // Replaces the image's params entirely, so the 10dp top margin must be set again on each
        // call.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDP, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDP, getResources().getDisplayMetrics())
        );
        params.topMargin = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        imgView.setLayoutParams(params);
    }

    /**
     * With an empty array the overlay becomes visible with nothing loaded and taps are allowed at
     * once; the first tap hides it, because 0 >= -1.
     */
    public void playTutorial(TutorialPhase[] newPhases) {
        phases = newPhases;
        phaseIndex = 0;
        setVisibility(VISIBLE);
        if(phases.length > 0) {
            loadPhaseAtIndex();
        }
        else {
            clickable = true;
        }
    }

    /**
     * phaseIndex must be within phases; playTutorial and thisClicked only call this for a valid
     * index.
     */
    private void loadPhaseAtIndex() {
        phases[phaseIndex].setupIn(this);
        continueLabel.setVisibility(INVISIBLE);
        clickable = false;
        // After phaseDelay ms on the handler's thread, the continue label appears and taps are
        // accepted again.
        handler.postDelayed(new Runnable() {
            public void run() {
                continueLabel.setVisibility(VISIBLE);
                clickable = true;
            }
        }, phaseDelay);
    }

    /**
     * Ignored while the delay runs. At the last index (length - 1) the overlay hides and the index
     * resets; otherwise the next phase loads.
     */
    public void thisClicked() {
        if(!clickable) {
            return;
        }
        if(phaseIndex >= phases.length - 1) {
            setVisibility(GONE);
            phaseIndex = 0;
        }
        else {
            phaseIndex++;
            loadPhaseAtIndex();
        }
    }

    /**
     * An inner, non-static class because its constructor reads the enclosing view's resources.
     */
    public class TutorialViewBackgroundDrawable extends Drawable {
        public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set in onBoundsChange; draw needs it when there is no spot.
         */
        public RectF drawRect = null;
        public RectF spareSpot = null;
        public boolean roundSpotEdges = false;

        public TutorialViewBackgroundDrawable() {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.BLACK);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));
            strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics()));
        }

        public void draw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT); //clear last background

            if(spareSpot == null) {
                //only fill bg
                canvas.drawRect(drawRect, fillPaint);
            }
            else {
                //draw background, leaving spareSpot empty
                final float radius = roundSpotEdges ?
                        (float)Math.min(spareSpot.width(), spareSpot.height())/2f :
                        0f;

                // With round edges the corner radius is half the shorter side, so an 80x40 spot
                // gets radius 20 and becomes a pill, and a square spot becomes a circle.
                // INVERSE_EVEN_ODD fills everything outside the rounded rect, leaving the spot
                // unpainted.
                Path bgPath = new Path();
                bgPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                bgPath.addRoundRect(spareSpot, radius, radius, Path.Direction.CW);
                canvas.drawPath(bgPath, fillPaint);

                // The outline uses the theme colour with a 2dp stroke, drawn over the hole's edge.
                canvas.drawRoundRect(spareSpot, radius, radius, strokePaint);
            }
        }

        /**
         * Translucent because the fill has alpha and the spot is left empty.
         */
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        public void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            drawRect = new RectF(0, 0, bounds.width(), bounds.height());
            invalidateSelf();
        }

        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter cf) {
            fillPaint.setColorFilter(cf);
        }

        /**
         * invalidateSelf asks the host view to redraw with the new spot.
         */
        public void setSpareSpot(RectF newSpareSpot, boolean round) {
            spareSpot = newSpareSpot;
            roundSpotEdges = round;
            invalidateSelf();
        }
    }
}
