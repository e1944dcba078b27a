package com.lanvivo.Algemator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Shows the finished report for one course: end date, task count, total time, and charts of
 * completed tasks and time per entry.
 */
public class ReportController extends ViewController {

    //input constants
    public static final String titleTextStorageKey = "titleTextStorageKey";

    //properties
    public String titleText;
    /**
     * Read from the intent with a default of -1; it indexes the stored report lists, so a missing
     * extra makes those lookups fail.
     */
    public int activeCourseIndex;

    //UI
    public TextView titleLabel;
    public TextView completed;
    public TextView gradeLabel;
    public TextView actualGrade;
    public TextView tasksWorkedOn;
    public TextView timeTaken;
    public TextView pieChartTitle;
    public PieChart pieChart;
    public TextView barChartTitle;
    public BarChart barChart;

    /**************************************Private Slots*******************************************/

    private void setBarChart() {
        //get times taken as strings
        String times = (String) TrainingFragment.getReportTimesTaken(this).get(activeCourseIndex);

        //separator
        String timesSeparator = ";";

        //split times
        ArrayList<String> timesSplitted = TrainingFragment.splitBySplitter(times, timesSeparator);

        //prepare data for chart
        ArrayList<BarEntry> chartEntries = new ArrayList<>();

        // Each semicolon-separated entry becomes one bar, with the bar's x value equal to its
        // position.
        for (int index = 0 ; index < timesSplitted.size() ; index++) {
            //get value as float
            double timeValueDbl = 0;
            try {
                timeValueDbl = Double.parseDouble(timesSplitted.get(index));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Stored times are in seconds and bars show minutes, so 90 becomes 1.5.
            float timeValue = (float) (timeValueDbl / 60.0);

            //create BarEntry
            BarEntry bar = new BarEntry(index, timeValue);

            //add bar
            chartEntries.add(bar);
        }

        //init data set
        BarDataSet chartDataSet = new BarDataSet(chartEntries, "");

        //define data set
        int themecolor = ResourcesCompat.getColor(getResources(), R.color.themecolor, null);

        // The builder's default color list is replaced so every bar uses only the theme color.
        chartDataSet.setColor(themecolor);

        chartDataSet.setDrawValues(false);

        //define the color of the text value on top of each bar in the graph
        int textcolor = getResources().getColor(R.color.textcolor, null);
        // The value labels drawn above the bars use the text color.
        chartDataSet.setValueTextColor(textcolor);

        //prepare data for chart
        BarData chartData = new BarData(chartDataSet);

        //set data and adjust look
        barChart.setClickable(false);
        barChart.setData(chartData);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBorders(false);

        // These flags on the x-axis and on the right axis are all set to false here.
        barChart.getXAxis().setDrawLabels(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getXAxis().setDrawAxisLine(false);

        barChart.getAxisLeft().setTextColor(getResources().getColor(R.color.textcolor, null));
        barChart.getAxisRight().setDrawLabels(false);
        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getAxisRight().setDrawAxisLine(false);

        Description desc = new Description();
        // An empty description object with this flag off stops the chart drawing a description
        // text.
        desc.setEnabled(false);
        barChart.setDescription(desc);

        barChart.getLegend().setEnabled(false);

        //redraw
        barChart.invalidate();
    }

    private void setPieChart() {
        //get number of completed exercises
        int completedExercises = 0;
        try {
            // A stored value that does not parse counts as zero completed tasks.
            completedExercises = Integer.parseInt((String) TrainingFragment.getReportSolvedTasks(this).get(activeCourseIndex));
        } catch (NumberFormatException e) {}

        //calculate number of left tasks
        int leftExercises = TrainingFragment.exercisesPerCoursePerDay * TrainingFragment.daysPerCourse - completedExercises;

        //prepare data
        String[] labels = {AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_42), AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_43)};
        // Slice order matches the labels and colors: completed first, then remaining.
        float[] values = {completedExercises, leftExercises};

        //prepare data
        ArrayList<PieEntry> entries = new ArrayList<>();

        for (int index = 0 ; index < 2 ; index++) {
            entries.add(new PieEntry(values[index], labels[index]));
        }

        //prepare pie chart colors
        ArrayList<Integer> colors = new ArrayList<>(); //Internal representation of colors: 0xAARRGGBB

        colors.add(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));
        colors.add(getResources().getColor(R.color.accentcolor, null));

        //prepare data set
        PieDataSet pieDataSet = new PieDataSet(entries, "");

        // The first color goes to the completed slice and the second to the remaining slice.
        pieDataSet.setColors(colors);

        pieDataSet.setValueTextColor(Color.WHITE);
        // Slice value text is 12.
        pieDataSet.setValueTextSize(12.0f);

        //define data
        PieData pieData = new PieData(pieDataSet);

        //adjust each data set
        pieData.setDrawValues(true);

        //set data and colors
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setData(pieData);

        //enable/disable chart features
        Description desc = new Description();
        desc.setEnabled(false);

        //draw the hole in the middle in the background color
        pieChart.setHoleColor(getResources().getColor(R.color.background, null));

        pieChart.setDescription(desc);

        pieChart.getLegend().setEnabled(false);

        //redraw
        pieChart.invalidate();
    }

    /*****************************************Methods**********************************************/

    @Override
    public int storeLayoutId() {
        return R.layout.layout_report;
    }

    @Override
    public int storeMenuId() {
        return R.menu.empty_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //do default implementation
        super.onCreate(savedInstanceState);

        //get UI references
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        completed = (TextView) findViewById(R.id.completed);
        gradeLabel = (TextView) findViewById(R.id.gradeLabel);
        actualGrade = (TextView) findViewById(R.id.actualGrade);
        tasksWorkedOn = (TextView) findViewById(R.id.tasksWorkedOn);
        timeTaken = (TextView) findViewById(R.id.timeTaken);
        pieChartTitle = (TextView) findViewById(R.id.pieChartTitle);
        pieChart = (PieChart) findViewById(R.id.pieChart);
        barChartTitle = (TextView) findViewById(R.id.barChartTitle);
        barChart = (BarChart) findViewById(R.id.barChart);

        //get input
        Intent intent = getIntent();
        titleText = intent.getStringExtra(titleTextStorageKey);
        // The intent key is written out literally here rather than taken from a constant like the
        // title key.
        activeCourseIndex = intent.getIntExtra("activeCourseIndexStorageKey", -1);

        // calculate values
        //get times taken as strings
        String times = ((String) TrainingFragment.getReportTimesTaken(this).get(activeCourseIndex));

        //separator
        String timesSeparator = ";";

        //split times
        ArrayList<String> timesSplitted = TrainingFragment.splitBySplitter(times, timesSeparator);

        //calculate sum of times
        double timeSumInSeconds = 0;

        //add up times
        for (String currTime : timesSplitted) {
            //get double value of String
            double currTimeDbl = 0;
            try {
                currTimeDbl = Double.parseDouble(currTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            //add up
            timeSumInSeconds += currTimeDbl;
        }

        //get minutes and seconds
        int seconds = (int) (timeSumInSeconds);
        int minutes = seconds / 60;
        seconds %= 60;

        //get end date by stretching the start date over the days of the course
        Date endDate = new Date((Long.parseLong((String) TrainingFragment.getReportStartDates(this).get(activeCourseIndex)) + TrainingFragment.daysPerCourse * 24 * 60 * 60) * 1000L);

        //set title
        titleLabel.setText(titleText);
        completed.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_36) + android.text.format.DateFormat.getDateFormat(this).format(endDate));
        tasksWorkedOn.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_38) + TrainingFragment.exercisesPerCoursePerDay * TrainingFragment.daysPerCourse);
        // Seconds are padded to two digits, so 65 s shows as 1:05.
        timeTaken.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_39) + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
        // the grade of the tasks solved in this course, as its row in the report list shows it
        int solvedTasks = Integer.parseInt(TrainingFragment.getReportSolvedTasks(this).get(activeCourseIndex));
        actualGrade.setText(TrainingFragment.getGradeStringForSolvedTasks(solvedTasks));
        actualGrade.setTextColor(TrainingFragment.getGradeColorForSolvedTasks(solvedTasks));

        //set pie chart
        setPieChart();

        //set bar chart
        setBarChart();

        //animate charts
        barChart.animateXY(2000, 2000, Easing.Linear);
        pieChart.animateXY(2000, 2000, Easing.Linear);

        //save event
        FirebaseManager.logEvent("skillcourse_report_viewed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        //fall back to the home item if no item is given
        if (menuItem == null) menuItem = storedMenu.findItem(android.R.id.home);

        // A null item is replaced by the home item, so the base class handles it as a home press.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
