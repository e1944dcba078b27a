package com.lanvivo.Algemator;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * One row in the report list. It can be clicked only once the course length has passed since its
 * start date.
 */
public class ReportView extends LinearLayout {

    //UI
    public TextView titleLabel;
    public TextView subtitleLabel;
    public TextView gradeLabel;
    public View divider;

    //called when a ReportView is clicked
    public interface ReportViewListener {
        void clickedReport(int reportViewIndex);
    }

    //properties
    public boolean isAvailable = false;

    /********************************************Methods*******************************************/

    public ReportView(Context context) {
        super(context);
        setup();
    }

    public ReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ReportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        //init
        inflate(getContext(), R.layout.report_view, this);

        //save references to UI elements
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        subtitleLabel = (TextView) findViewById(R.id.subtitleLabel);
        gradeLabel = (TextView) findViewById(R.id.gradeLabel);
        divider = findViewById(R.id.divider);
    }

    /**
     * serializedDateFinished holds epoch seconds and, despite its name, is treated as the course
     * start. The conceptKey must match a known concept, or title lookup fails.
     */
    public void setContent(ReportViewListener delegate, String conceptKey, String serializedDateFinished, int solvedTasks, int reportViewsIndex, boolean dividerVisible) {
        //get concept associated with conceptNode
        Concept concept = ContentParser.sharedInstance.getConceptByKey(conceptKey);

        //set title label
        titleLabel.setText(concept.title);

        //set visibility of divider indicator
        divider.setVisibility((dividerVisible) ? View.VISIBLE : View.GONE);

        //prepare dates
        Date startDate = new Date(Long.parseLong(serializedDateFinished) * 1000);
        // With a 7-day course and start 0, the end is 604800 s, which is 604800000 ms.
        Date endDate = new Date((Long.parseLong(serializedDateFinished) + TrainingFragment.daysPerCourse * 24 * 60 * 60) * 1000);

        //get number of full days passed until the actual date
        long daysPassed = (long) java.lang.Math.floor((System.currentTimeMillis() / 1000 - startDate.getTime() / 1000) / (24 * 60 * 60));

        //report is available already?
        if (daysPassed >= TrainingFragment.daysPerCourse) {
            //get date of course's end
            String endDateStr = android.text.format.DateFormat.getDateFormat(getContext()).format(endDate);

            //set subtitle
            subtitleLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_15) + endDateStr);

            //report is available!
            isAvailable = true;

            //set grade label
            gradeLabel.setVisibility(VISIBLE);
            // The grade is shown only once the report is available.
            gradeLabel.setTextColor(TrainingFragment.getGradeColorForSolvedTasks(solvedTasks));
            gradeLabel.setText(TrainingFragment.getGradeStringForSolvedTasks(solvedTasks));
        } else {
            //set grade label
            subtitleLabel.setText(R.string.trainingcontroller_16);

            //report is not available yet
            isAvailable = false;
            // INVISIBLE keeps the grade's space so rows line up, unlike GONE.
            gradeLabel.setVisibility(INVISIBLE);
        }

        //initialize clickListener for animation
        if (delegate != null) {
            // Each call installs a new touch listener. The listener checks isAvailable when
            // tapped, so it relies on that field being set first.
            Utility.setOnTouchListenerWithAlphaAnimation(this, (float) 0.7, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //report is available yet?
                    if (isAvailable) delegate.clickedReport(reportViewsIndex);
                }
            });
        }

        //redraw
        invalidate();
    }
}
