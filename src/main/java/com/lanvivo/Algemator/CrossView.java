/*
 * Image view that shows the ic_cross drawable, scaled down to fit and centered, when created in
 * code with only a Context. The attribute-set constructors used for layout inflation set no
 * drawable themselves, so the image then comes from the XML attributes.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.widget.AppCompatImageView;

public class CrossView extends AppCompatImageView {
    public CrossView(Context context) {
        super(context);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cross, null);
        setImageDrawable(drawable);

        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public CrossView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CrossView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }
}
