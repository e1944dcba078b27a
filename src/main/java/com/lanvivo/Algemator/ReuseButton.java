/*
 * Wraps a bold TextView whose text is a localized string followed by an arrow, with an optional
 * left margin. A tap hands the stored MathNode and views to the delegate. updateColorsForTheme
 * gives the label a transparent background and 80% opacity. Its text takes the background color or
 * the theme color, depending on backgroundColorText.
 */
package com.lanvivo.Algemator;

import algebra.MathNode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class ReuseButton {

    //UI
    public TextView label;

    //data
    public boolean backgroundColorText;

    //reuse button delegate
    public interface ReuseButtonDelegate {
        void reuseButtonClicked(MathNode element, View[] actualViews);
    }

    public ReuseButton(Context context, MathNode element, View[] actualViews, ReuseButtonDelegate delegate, int marginLeft, boolean backgroundColorText) {
        //create UI elements
        label = new TextView(context);

        //define layout
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = marginLeft;
        label.setLayoutParams(layoutParams);

        //set text
        label.setText(AppLocalizationUtil.getString(context.getResources(), R.string.outputcontroller_26) + " \u279C");

        //set typeface
        label.setTypeface(label.getTypeface(), Typeface.BOLD);

        // With a null delegate or element, no listener is set, so taps on the label do nothing
        // instead of calling back with missing data.
        if (delegate != null && element != null) {
            label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    delegate.reuseButtonClicked(element, actualViews);
                }
            });
        }

        //properties
        this.backgroundColorText = backgroundColorText;
    }

    /**
     * Shorthand for the main constructor with a left margin of 0.
     */
    public ReuseButton(Context context, MathNode element, View[] actualViews, ReuseButtonDelegate delegate, boolean backgroundColorText) {
        //use no left margin by default
        this(context, element, actualViews, delegate, 0, backgroundColorText);
    }

    public TextView getLabel() {
        return label;
    }

    public void updateColorsForTheme(Resources localedResources) {
        label.setBackgroundColor(Color.TRANSPARENT);
        label.setAlpha((float) 0.8);
        label.setTextColor(ResourcesCompat.getColor(localedResources, (backgroundColorText) ? R.color.background : R.color.themecolor, null));
    }
}
