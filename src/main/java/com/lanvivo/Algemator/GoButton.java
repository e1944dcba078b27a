/*
 * Horizontal, centered button made of a text label and a DuplexArrow that shrinks while pressed
 * and reports release to a GoButtonDelegate. It starts hidden. setLoading shows it with a loading
 * text, hides the arrow and sets locked so taps are ignored. resetLoading restores the normal text
 * and arrow and unlocks it. Both constructors run setup, which fills every field.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * A button with a label and an arrow.
 *
 */
public class GoButton extends LinearLayout {


    //Methods

    public GoButton(Context context) {
        super(context);
        setup();
    }

    public GoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup(){

        this.delegate = null;
        // animatable defaults to the button itself; the touch animations scale whichever view it
        // holds.
        this.animatable = this;
        this.locked = false;

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Touch down scales to 0.8 over 100 ms, and touch up scales back to 1.0 and then fires the
        // click; returning true claims the whole gesture.
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        animatable.animate().scaleX(0.8f).setDuration(100).start();
                        animatable.animate().scaleY(0.8f).setDuration(100).start();
                        break;

                    case MotionEvent.ACTION_UP:
                        animatable.animate().scaleX(1.0f).setDuration(100).start();
                        animatable.animate().scaleY(1.0f).setDuration(100).start();

                        thisClicked();
                        break;
                }
                return true;
            }
        });

        label = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 5 dp right margin spaces the label from the arrow; dp values are converted to pixels
        // for the current screen density.
        layoutParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        label.setLayoutParams(layoutParams);
        label.setText(AppLocalizationUtil.getString(getResources(), R.string.general_202));
        label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(label);

        // The arrow is a fixed 40 by 40 dp square, colored with the background and theme colors.
        arrow = new DuplexArrow(getContext());
        arrow.setLayoutParams(new LinearLayout.LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics())));
        arrow.setColors(getResources().getColor(R.color.background, null), getResources().getColor(R.color.themecolor, null));
        addView(arrow);

        // Stays hidden until setLoading or resetLoading makes it visible.
        setVisibility(View.GONE);
    }

    private void thisClicked(){

        // Clicks reach the delegate only when one is set and no loading is in progress.
        if(this.delegate != null && !this.locked)
            this.delegate.goClicked();
    }

    public void setLoading(){
        this.locked = true;
        this.label.setText(AppLocalizationUtil.getString(getResources(), R.string.loadingpanel_1));
        this.arrow.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void resetLoading(){
        this.locked = false;
        this.label.setText(AppLocalizationUtil.getString(getResources(), R.string.general_202));
        this.arrow.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    //Delegate
    public GoButtonDelegate delegate;
    public View animatable;
    public boolean locked;
    public DuplexArrow arrow;
    public TextView label;
}
