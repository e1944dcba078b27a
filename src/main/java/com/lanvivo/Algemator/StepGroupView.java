/*
 * Draws one row for a step group: a CrossView indicator, the group's text and a capsule-shaped
 * details pill with a bold localized title. The constructor builds the three children in that
 * order, then calls updateForFoldingState. That method reads the group's hidden2 flag and
 * completion state to pick the label's size and weight, and to show either the indicator or the
 * pill. The row only changes when updateForFoldingState is called again.
 */
package com.lanvivo.Algemator;

import algebra.StepWithSubsteps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StepGroupView extends LinearLayout {

    /**
     * Passed through Utility.toDp and used for both width and height of the square indicator.
     */
    public static int indicatorSize = 16;

    public StepWithSubsteps group;
    public CrossView cross;
    public TextView label;

    public Pill detailsPill;
    public TextView detailsPillTitle;

    /**
     * The standard background is transparent, so only the capsule drawn in onDraw shows. It starts
     * black; setRoundedRectBackgroundColor recolors it and invalidates to redraw.
     */
    public class Pill extends LinearLayout {

        public Paint backgroundPaint;

        public Pill (Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);

            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setStyle(Paint.Style.FILL);

        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A radius of height/2 turns the short ends into semicircles. A ViewGroup's onDraw
            // runs before its children are drawn, so the title appears on top.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getHeight()/2, getHeight()/2, backgroundPaint);
        }

        public void setRoundedRectBackgroundColor(int color) {
            backgroundPaint.setColor(color);
            invalidate();
        }
    }

    public StepGroupView (Context context, StepWithSubsteps group) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        this.setLayoutParams(layoutParams);

        //after this: this.updateForFoldingState()
        this.group = group;

        // ->>> INDICATOR:
        {
            int indicatorSizeInPT = (int) Utility.toDp(getContext(), StepGroupView.indicatorSize);

            CrossView cross = new CrossView(this.getContext());
            cross.setLayoutParams(new LinearLayout.LayoutParams(indicatorSizeInPT, indicatorSizeInPT));
            this.addView(cross);
            this.cross = cross;
        }

        // ->>> LABEL:
        {
            TextView label = new TextView(this.getContext());
            label.setText(group.text);
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.addView(label);
            this.label = label;
        }

        // ->>> DETAILS PILL:
        {
            Pill detailsPill = new Pill(this.getContext());

            int padding = (int) Utility.toDp(this.getContext(), 4);

            // Horizontal padding is twice and vertical padding half the converted 4 value; if toDp
            // gave 10 px, that is 20 px at the sides and 5 px at top and bottom.
            detailsPill.setPadding(2 * padding, padding/2, 2 * padding, padding/2);
            detailsPill.setOrientation(HORIZONTAL);
            detailsPill.setGravity(Gravity.CENTER);
            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.leftMargin = (int) Utility.toDp(this.getContext(), 4);;
            detailsPill.setLayoutParams(layoutParams2);

            this.addView(detailsPill);
            this.detailsPill = detailsPill;

            // ->>> DETAILS PILL TITLE:
            {
                TextView title = new TextView(this.getContext());
                title.setText(AppLocalizationUtil.getString(getResources(), R.string.outputcontroller_40));
                title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                title.setSingleLine(true);
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                detailsPill.addView(title);
                this.detailsPillTitle = title;
            }

        }

        // Must follow creation of all children, since it touches label, cross and detailsPill.
        this.updateForFoldingState();
    }

    public void updateForFoldingState () {
        // Hidden or unfinished groups get the larger bold title; a completed, non-hidden group
        // gets normal size and weight.
        if (group.hidden2 || !group.getCompleted()) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutputView.groupTitleSize);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
        }
        else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutputView.textSize);
            label.setTypeface(label.getTypeface(), Typeface.NORMAL);
        }

        boolean isCompleted = group.getCompleted();

        // Exactly one of indicator and pill is visible. With the indicator gone, the label drops
        // the left gap that otherwise separates it from the indicator.
        cross.setVisibility(isCompleted ? View.GONE : View.VISIBLE);
        detailsPill.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
        if (isCompleted) {
            label.setPadding(0, 0, 0, 0);
        }
        else {
            label.setPadding((int)Utility.toDp(this.getContext(), 5), 0, 0, 0);
        }
    }
}
