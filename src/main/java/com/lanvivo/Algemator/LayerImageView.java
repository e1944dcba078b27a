/*
 * Shows a list of images one at a time, with a slider and an "n/total" counter to step between
 * them. setup builds a vertical layout: a 200 dp image view above a horizontal row holding the
 * slider and the counter. setImages installs a new list and resets to the first image. Moving the
 * slider stores the position in index, and updateImageView shows the matching image and counter.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class LayerImageView extends LinearLayout {
    public ImageView imageView;
    /**
     * Stays null until setImages is called, and updateImageView does nothing while it is.
     */
    public ArrayList<Drawable> images = null;
    public SeekBar slider;
    /**
     * Row holding the slider and the counter; it is hidden when there is only one image.
     */
    public LinearLayout hori;
    public TextView label;
    /**
     * Position of the shown image, kept equal to the slider's progress by the change listener.
     */
    public int index = 0;

    public LayerImageView(Context context) {
        super(context);
        setup();
    }

    public LayerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup()
    {
        setOrientation(VERTICAL);

        //Content
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics()))));

        this.addView(imageView);

        //HOri
        hori = new LinearLayout(getContext());
        hori.setOrientation(HORIZONTAL);

        LayoutParams horiParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        horiParams.topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));

        hori.setLayoutParams(horiParams);

        this.addView(hori);
    //Slider
        slider = new SeekBar(this.getContext());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Weight 1 lets the slider take the width the counter leaves free.
        layoutParams.weight = 1;
        layoutParams.rightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));

        slider.setLayoutParams(layoutParams);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                index = i;
                updateImageView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        slider.getProgressDrawable().setTint(ResourcesCompat.getColor(getResources(), R.color.background_1, null));
        slider.getThumb().setTint(getResources().getColor(R.color.themecolor, null));

        hori.addView(slider);

    //Label
        label = new TextView(getContext());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));

        label.setLayoutParams(labelParams);
        label.setTextColor(getResources().getColor(R.color.textcolor, null));
        // Placeholder until setImages supplies a list.
        label.setText("X/X");

        hori.addView(label);

    }

    private void updateImageView()
    {
        if (images != null)
        {
            // Progress and max are zero-based, so progress 2 with max 4 shows "3/5".
            label.setText(slider.getProgress() + 1 + "/" + (slider.getMax() + 1));
            imageView.setImageDrawable(images.get(index));
        }
    }

    public void setImages(ArrayList<Drawable> newImages)
    {
        index = 0;
        // The list is stored before the progress changes, so a listener call fired by setProgress
        // already sees the new images.
        images = newImages;
        slider.setProgress(0);
        // Max is the last valid index, so the slider cannot pass the end of the list.
        slider.setMax(newImages.size()-1);

        // A single image needs no slider, so the row is hidden with GONE and takes no space.
        hori.setVisibility(newImages.size() == 1 ? GONE : VISIBLE);

        updateImageView();
    }
}
