/*
 * Builds a keyboard key whose face is a single icon, laid out as a vertical, centered
 * LinearLayout. Every constructor resets the icon and the drawable ID, then calls setup, which
 * creates the 24dp ImageView, so setImage can be used right after construction. setOverlay adds a
 * small dot at index 0, above the icon, and sets the icon's top margin to the internal padding.
 * All sizes given in dp are converted to pixels through the display metrics.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

//A keyboard key that shows an icon.
public class ImageKey extends KeyboardKey {

    public ImageView icon;
    /**
     * Holds the last drawable resource ID passed to setImage, or -1 until one is set.
     */
    public int imageDrawableID;

    public ImageKey(Context context) {
        super(context);
        icon = null;
        imageDrawableID = -1;
        // setup must run after the reset above, since it replaces the null icon with the ImageView
        // that setImage and setOverlay use.
        setup();
    }

    public ImageKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = null;
        imageDrawableID = -1;
        setup();
    }

    public ImageKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        icon = null;
        imageDrawableID = -1;
        setup();
    }

    public ImageKey(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        icon = null;
        imageDrawableID = -1;
        setup();
    }

    //gets the id of the drawable resource that is set on this imagekey, or -1, if not set.
    public int getImageDrawableID(){
        return this.imageDrawableID;
    }

    //sets this key to target drawable, specified by the id of the drawable resource
    public void setImage(int drawableID){
        imageDrawableID = drawableID;
        // Depends on setup having created the icon; the drawable is resolved with no theme.
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableID, null));
    }

    @Override
    public void setOverlay(){
        super.setOverlay();

        // dot above the icon
        int overlaySizePx = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, KeyboardKey.overlayDiameter, getResources().getDisplayMetrics());
        View dot = new View(getContext());
        dot.setLayoutParams(new LinearLayout.LayoutParams(overlaySizePx, overlaySizePx));
        dot.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.themecolor_dot_3dp, null));
        // Index 0 puts the dot before the icon in the vertical layout, so it is drawn above it.
        addView(dot, 0);

        // smaller padding top caused by dot
        if (icon != null) {
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
            // The top margin becomes the internal padding in pixels; for example, 2dp gives 4px at
            // a density of 2.
            iconParams.topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, KeyboardKey.internalPadding, getResources().getDisplayMetrics());
            icon.setLayoutParams(iconParams);
        }
    }

    public void setup() {
        // The external padding of 4dp becomes 12px at a density of 3 and is applied on all four
        // sides.
        int padding_external = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, KeyboardKey.externalPadding, getResources().getDisplayMetrics());
        setPadding(padding_external, padding_external, padding_external, padding_external);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // image view, no image by default
        icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        int iconSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        // Weight 1 gives the icon any spare height in the vertical layout beyond its 24dp.
        params.weight = 1;
        icon.setLayoutParams(params);
        addView(icon);
    }
}
