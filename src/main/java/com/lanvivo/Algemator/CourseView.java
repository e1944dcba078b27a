/*
 * Inflates one row for an active skill course, showing its title, the days left and a progress
 * bar, and forwards taps to a CourseViewListener with the row's index. setContent works out the
 * course day from a start time given in Unix seconds. Rows still inside daysPerCourse are marked
 * available, and only those pass taps on.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

public class CourseView extends LinearLayout {
    /**
     * Set to true by setContent while the course is inside daysPerCourse; the click listener
     * checks it.
     */
    public boolean isAvailable = false;

    public interface CourseViewListener {
        void clickedCourse(int index);
    }

    public TextView titleLabel;
    public TextView daysLeft;
    public ProgressBar progressView;
    public View divider;

    public CourseView(Context context) {
        super(context);
        setup();
    }

    public CourseView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        setup();
    }

    public CourseView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
        setup();
    }

    /**
     * All three constructors call this, so the child views exist however the view is created.
     */
    private void setup() {
        inflate(getContext(), R.layout.course_view, this);

        titleLabel = findViewById(R.id.titleLabel);
        daysLeft = findViewById(R.id.daysLeft);
        progressView = findViewById(R.id.progress);
        divider = (View)findViewById(R.id.divider);
    }

    public void setContent(final CourseViewListener listener, String key, String startDateUnix, final int index, boolean hasDividerBelow) {
        Concept concept = ContentParser.sharedInstance.getConceptByKey(key);
        titleLabel.setText(concept.title);
        divider.setVisibility(hasDividerBelow ? View.VISIBLE : View.GONE);

        // startDateUnix must be whole Unix seconds, since Long.parseLong throws on anything else.
        // Example: 216000 seconds elapsed gives dayDelta 2, and the label shows 7 - 2 = 5.
        Date startDate = new Date(Long.parseLong(startDateUnix) * 1000);
        long seconds = (long)(System.currentTimeMillis() / 1000) - (startDate.getTime() / 1000);
        long dayDelta = (long)Math.floor(seconds / 86400);

        if (dayDelta < TrainingFragment.daysPerCourse) {
            isAvailable = true;
            daysLeft.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_18, new String[] { "" + (7 - dayDelta) }));

            // Progress is the elapsed share of the full course length as a percentage, computed in
            // long before the int cast.
            progressView.setProgress((int)((seconds * 100) / (TrainingFragment.daysPerCourse*24*60*60)));
        } else {
            daysLeft.setText(R.string.trainingcontroller_17);

            progressView.setProgress(100);
        }

        // With a null listener no touch handler is attached, so the row does not react to taps.
        if (listener != null) {
            Utility.setOnTouchListenerWithAlphaAnimation(this, 0.7F, new OnClickListener() {
                public void onClick(View v) {
                    if (isAvailable) {
                        listener.clickedCourse(index);
                    }
                }
            });
        }

        invalidate();
    }

}
