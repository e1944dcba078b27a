/*
 * Runs the training screen, which lists the user's active courses and their reports, and keeps the
 * course and report records that other screens share. onViewCreated wires three buttons, reads the
 * exercise packages from a raw JSON resource and fills in their display names from ContentParser's
 * topics. onResume rebuilds both lists from the stored records, and a flag chooses which list is
 * visible. The static helpers hold each record as several parallel string lists, each saved in
 * SharedPreferences as one string joined with ";;", so entry i in every list describes the same
 * course. startCourse appends to all of those lists and schedules daily reminder alarms.
 */
package com.lanvivo.Algemator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.lanvivo.Algemator.Alarm.NotificationPublisher;

import app.helpers.TextBuilders;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for CourseView and ReportView rows, which call back with the row's storage
 * index when tapped.
 */
public class TrainingFragment extends Fragment implements CourseView.CourseViewListener, ReportView.ReportViewListener
{
    /**
     * Filled by onViewCreated and searched by clickedCourse and clickedReport to match a stored
     * course key to its Excercise.
     */
    public ArrayList<ExcercisePackage> excercisePackages = new ArrayList<ExcercisePackage>();

    /**
     * The preferences file that holds every list read and written by retrieveStringArray and
     * storeStringArray.
     */
    public static final String preferencesName = "";
    /**
     * Joins list items in stored strings, so no stored item may contain it or it will come back as
     * two items.
     */
    public static final String splitter = ";;";

    public static int amountOfCoursesAFreeUserCanStart = 2;
    /**
     * With exercisesPerCoursePerDay this gives the 7 * 3 = 21 tasks a course has, the denominator
     * of every grade; it also sets how many reminder alarms startCourse schedules.
     */
    public static int daysPerCourse = 7;
    public static int exercisesPerCoursePerDay = 3;
    public static int trialCourseDays = 3;

    public LinearLayout masterLayout;
    public ScrollView reportScroll;
    public LinearLayout reportStack;
    public ScrollView coursesScroll;
    public LinearLayout coursesStack;
    public LinearLayout startCourseButton;

    public LinearLayout myCoursesButton;
    public TextView myCoursesButtonText;
    public LinearLayout reportsButton;
    public TextView reportsButtonText;

    /**
     * Kept from onViewCreated so that onResume and the click handlers can build views and read
     * preferences.
     */
    public Context storedContext;

    /**
     * True shows the course list and false shows the report list; complyToIsShowingCourses applies
     * it.
     */
    public boolean isShowingCourses = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_training, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // onResume uses this and the views found below, and it runs only after this method.
        storedContext = getContext();

        masterLayout = (LinearLayout) view.findViewById(R.id.masterLayout);
        reportScroll = (ScrollView) view.findViewById(R.id.reportScroll);
        reportStack = (LinearLayout) view.findViewById(R.id.reportStack);
        coursesScroll = (ScrollView) view.findViewById(R.id.coursesScroll);
        coursesStack = (LinearLayout) view.findViewById(R.id.coursesStack);
        startCourseButton = (LinearLayout) view.findViewById(R.id.startCourseButton);

        myCoursesButton = (LinearLayout) view.findViewById(R.id.myCoursesButton);
        myCoursesButtonText = (TextView) view.findViewById(R.id.myCoursesButtonText);
        reportsButton = (LinearLayout) view.findViewById(R.id.reportsButton);
        reportsButtonText = (TextView) view.findViewById(R.id.reportsButtonText);

        Utility.setOnTouchListenerWithSizeAnimation(startCourseButton, 0.9f, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startCourseClicked();
            }
        });
        Utility.setOnTouchListenerWithSizeAnimation(myCoursesButton, 0.9f, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myCoursesClicked();
            }
        });
        Utility.setOnTouchListenerWithSizeAnimation(reportsButton, 0.9f, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportsClicked();
            }
        });

        // The list is rebuilt on every view creation so that packages are not added twice when the
        // view is recreated.
        excercisePackages = new ArrayList<>();
        try
        {
            InputStream raw = getResources().openRawResource(R.raw.algemator_training_excercises);

            // The \A delimiter matches only at the start of input, so the whole resource comes
            // back as one token.
            Scanner s = new Scanner(raw).useDelimiter("\\A");
            // An empty resource gives an empty string, which JSONObject rejects; the catch below
            // then leaves the package list empty.
            String courseJSONString = s.hasNext() ? s.next() : "";

            JSONObject rootJObject = new JSONObject(courseJSONString);
            JSONArray packages = rootJObject.getJSONArray("packages");
            for(int packageIndex = 0; packageIndex < packages.length(); packageIndex++)
            {
                JSONObject packageObject = packages.getJSONObject(packageIndex);
                String packageKey = packageObject.getString("packageKey");

                JSONArray excercises = packageObject.getJSONArray("excercises");
                ArrayList<Excercise> excercisesArray = new ArrayList<>();
                for(int excerciseIndex = 0; excerciseIndex < excercises.length(); excerciseIndex++)
                {
                    JSONObject excerciseObject = excercises.getJSONObject(excerciseIndex);
                    String calculationKey = excerciseObject.getString("calculationKey");

                    JSONArray inputTypes = excerciseObject.getJSONArray("inputTypes");
                    ArrayList<ExcerciseInputType> excerciseInputTypesArray = new ArrayList<>();
                    for(int inputTypeIndex = 0; inputTypeIndex < inputTypes.length(); inputTypeIndex++)
                    {
                        String inputTypeString = inputTypes.getString(inputTypeIndex);
                        excerciseInputTypesArray.add(ExcerciseInputType.valueOf(inputTypeString));
                    }
                    // The display name is left null here and filled in from the matching concept
                    // further down.
                    excercisesArray.add(new Excercise(calculationKey, null,
                            excerciseInputTypesArray));
                }

                // A package added here stays in the list even if a later package fails to parse,
                // because the exception ends the loop without clearing it.
                excercisePackages.add(new ExcercisePackage(packageKey, null, excercisesArray));
            }
        }
        catch(JSONException ex)
        {
            // Parse errors are only logged, so the screen still opens with the packages read so
            // far.
            ex.printStackTrace();
        }

        //attach content to the packages
        for(Topic topic : ContentParser.sharedInstance.getTopics())
        {
            // A topic gives its name to the first package whose key equals the topic identifier;
            // packages with no matching topic keep a null name.
            for (ExcercisePackage excercisePackage : excercisePackages)
            {
                if(excercisePackage.packageKey.equals(topic.identifier))
                {
                    excercisePackage.packageName = topic.name;
                    for(Concept concept : topic.concepts)
                    {
                        for (Excercise excercise : excercisePackage.excercises)
                        {
                            // Within the matched package, each concept names the first exercise
                            // with the same key; exercises that no concept matches keep a null
                            // calculationName.
                            if(excercise.calculationKey.equals(concept.key))
                            {
                                excercise.calculationName = concept.title;
                                break;
                            }
                        }
                    }
                    // Stops at the first matching package, so a second package with the same key
                    // never gets names.
                    break;
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both lists are rebuilt from storage on every resume, so records changed by other screens
        // show up when the user returns.
        populateMyCourses();
        populateMyReports();
        complyToIsShowingCourses();
    }

    /**
     * Switches the highlight, bold text and visibility between the two tabs to match
     * isShowingCourses; in each branch one tab gets the rounded background and the other has its
     * background cleared.
     */
    private void complyToIsShowingCourses()
    {
        if(isShowingCourses)
        {
            myCoursesButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.textboxcolor_rounded_background, null));
            myCoursesButtonText.setTypeface(Typeface.DEFAULT_BOLD);

            // A resource id of 0 removes the background, so the inactive tab has none.
            reportsButton.setBackgroundResource(0);
            reportsButtonText.setTypeface(Typeface.DEFAULT);

            coursesScroll.setVisibility(View.VISIBLE);
            reportScroll.setVisibility(View.GONE);
        }
        else
        {
            myCoursesButton.setBackgroundResource(0);
            myCoursesButtonText.setTypeface(Typeface.DEFAULT);

            reportsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.textboxcolor_rounded_background, null));
            reportsButtonText.setTypeface(Typeface.DEFAULT_BOLD);

            coursesScroll.setVisibility(View.GONE);
            reportScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one CourseView per active course key and pairs it with the start date at the same
     * index, which requires the date list to be at least as long as the key list.
     */
    private void populateMyCourses()
    {
        coursesStack.removeAllViews();
        List<String> activeCourses = getActiveCourseKeys(storedContext);
        List<String> activeCourseDates = getActiveCourseStartDates(storedContext);
        for(int i = 0; i < activeCourses.size(); i++)
        {
            CourseView cv = new CourseView(storedContext);
            String excerciseKey = activeCourses.get(i);
            // The row gets its storage index i, not its position on screen, so clickedCourse can
            // look the key up in storage directly.
            cv.setContent(this, excerciseKey, activeCourseDates.get(i), i, i > 0);
            // Inserting at position 0 puts the most recently started course at the top, so rows
            // appear in reverse storage order.
            coursesStack.addView(cv, 0);
        }
    }
    private void populateMyReports()
    {
        reportStack.removeAllViews();
        List<String> reportKeys = getReportKeys(storedContext);
        List<String> reportDates = getReportStartDates(storedContext);
        List<String> reportSolvedTasks = getReportSolvedTasks(storedContext);
        for(int i = 0; i < reportKeys.size(); i++)
        {
            ReportView rv = new ReportView(storedContext);
            String excerciseKey = reportKeys.get(i);
            // The solved-task entry must be a whole number string such as "0", or parseInt throws
            // NumberFormatException and the list stops building.
            rv.setContent(this, excerciseKey, reportDates.get(i), Integer.parseInt(reportSolvedTasks.get(i)), i, i > 0);
            reportStack.addView(rv, 0);
        }
    }

    private void startCourseClicked()
    {
        Intent intent = new Intent(storedContext, CourseSelectionController.class);
        startActivity(intent);
    }

    private void myCoursesClicked()
    {
        // Both tab buttons flip the flag instead of setting it to a fixed value, so each tap swaps
        // the visible list.
        isShowingCourses = !isShowingCourses;
        complyToIsShowingCourses();
    }

    private void reportsClicked()
    {
        isShowingCourses = !isShowingCourses;
        complyToIsShowingCourses();
    }

    //delegate stuff
    @Override
    public void clickedCourse(int course)
    {
        // Receives the storage index given to the row in populateMyCourses and looks the key up
        // again from preferences.
        String courseKey = getActiveCourseKeys(getContext()).get(course);
        Excercise excercise = null;
        outerLoop:
        for(ExcercisePackage packag : excercisePackages)
        {
            for(Excercise excerciseFromPackage : packag.excercises)
            {
                if(excerciseFromPackage.calculationKey.equals(courseKey))
                {
                    excercise = excerciseFromPackage;
                    break outerLoop;
                }
            }
        }
        Intent intent = new Intent(getActivity(), CourseController.class);
        // The Excercise is passed through the shared ObjectStorage map instead of the Intent, and
        // it is null if no loaded package has this key.
        ObjectStorage.sharedInstance.stashedObjects.put("courseExcerciseStorageKey", excercise);
        intent.putExtra("courseKeyStorageKey", courseKey);
        intent.putExtra("activeCourseIndexStorageKey", course);
        startActivity(intent);
    }

    @Override
    public void clickedReport(int index)
    {
        String courseKey = getReportKeys(getContext()).get(index);
        Excercise excercise = null;
        outerLoop:
        for(ExcercisePackage packag : excercisePackages)
        {
            for(Excercise excerciseFromPackage : packag.excercises)
            {
                if(excerciseFromPackage.calculationKey.equals(courseKey))
                {
                    excercise = excerciseFromPackage;
                    break outerLoop;
                }
            }
        }
        Intent intent = new Intent(getActivity(), ReportController.class);
        // When the report's key matches no loaded exercise, the title extra is null.
        intent.putExtra("titleTextStorageKey", excercise != null ? excercise.calculationName : null);
        intent.putExtra("activeCourseIndexStorageKey", index);
        startActivity(intent);
    }

    //static helper methods

    public static ArrayList<String> splitBySplitter(String string, String splitterToUse)
    {
        // Splits on every occurrence of the splitter, with no regex. For example "a;;b;;" gives
        // ["a", "b", ""], and an empty input gives a list with one empty string, never an empty
        // list.
        ArrayList<String> array = new ArrayList<String>();


        String remainderOfString = "";
        if(string.isEmpty()) remainderOfString = "";
        else
        {
            int newStartIndex = 0;
            int i = string.indexOf(splitterToUse);
            while (i != -1)
            {
                array.add(string.substring(newStartIndex, i));
                // Searching resumes after the whole splitter, so the ";" characters are never kept
                // in the items.
                newStartIndex = i + splitterToUse.length();
                i = string.indexOf(splitterToUse, newStartIndex);
            }
            remainderOfString = string.substring(newStartIndex);
        }
        // The text after the last splitter, or the whole string if there is none, is always added
        // as the last item.
        array.add(remainderOfString);

        return array;
    }

    public static ArrayList<String> retrieveStringArray(Context context, String entryName)
    {
        // The application context is used so the same preferences are reached from any caller's
        // context.
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        String splitString = sharedPref.getString(entryName, null);

        // A missing entry gives an empty list, while a stored empty string gives one empty item by
        // way of splitBySplitter.
        if(splitString == null) return new ArrayList<>();

        return splitBySplitter(splitString, splitter);
    }

    public static void storeStringArray(Context context, ArrayList<String> array, String entryName)
    {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
                preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        StringBuilder stringToStore = new StringBuilder();
        // Puts the splitter only between items, so storing ["a", "b"] writes "a;;b", which
        // splitBySplitter turns back into the same two items.
        for(int i = 0; i < array.size(); i++)
        {
            stringToStore.append(array.get(i));
            if(i < (array.size() - 1)) stringToStore.append(splitter);
        }

        editor.putString(entryName, stringToStore.toString());
        // commit writes at once and blocks the caller; each list is committed on its own, so a
        // group of parallel lists is not saved as one step.
        editor.commit();
    }

    //Getters and setters
    public static ArrayList<String> getActiveCourseKeys(Context context)
    {
        // Active-course keys line up by index with the list from getActiveCourseStartDates.
        return retrieveStringArray(context, "activeCourseKeys");
    }
    public static void setActiveCourseKeys(Context context, ArrayList<String> activeCourses)
    {
        storeStringArray(context, activeCourses, "activeCourseKeys");
    }
    public static ArrayList<String> getActiveCourseStartDates(Context context)
    {
        return retrieveStringArray(context, "activeCourseStartDates");
    }
    public static void setActiveCourseStartDates(Context context, ArrayList<String> activeCourseDates)
    {
        storeStringArray(context, activeCourseDates, "activeCourseStartDates");
    }
    public static ArrayList<String> getReportKeys(Context context)
    {
        // The four report lists line up by index: key, start date, solved count and time taken.
        return retrieveStringArray(context, "reportKeys");
    }
    public static void setReportKeys(Context context, ArrayList<String> reportKeys)
    {
        storeStringArray(context, reportKeys, "reportKeys");
    }
    public static ArrayList<String> getReportStartDates(Context context)
    {
        return retrieveStringArray(context, "reportStartDates");
    }
    public static void setReportStartDates(Context context, ArrayList<String> reportDates)
    {
        storeStringArray(context, reportDates, "reportStartDates");
    }
    public static ArrayList<String> getReportSolvedTasks(Context context)
    {
        return retrieveStringArray(context, "reportSolvedTasks");
    }
    public static void setReportSolvedTasks(Context context, ArrayList<String> reportDates)
    {
        storeStringArray(context, reportDates, "reportSolvedTasks");
    }
    public static ArrayList<String> getReportTimesTaken(Context context)
    {
        return retrieveStringArray(context, "reportTimesTaken");
    }
    public static void setReportTimesTaken(Context context, ArrayList<String> timesTaken)
    {
        storeStringArray(context, timesTaken, "reportTimesTaken");
    }

    public static int getAmountOfCoursesStarted(Context context)
    {
        // Counts every stored active course key, including duplicates.
        return getActiveCourseKeys(context).size();
    }

    public static String getGradeStringForSolvedTasks(int solved)
    {
        String path = "F";
        // Divides by the 21 tasks of a course, so the fraction is 1.0 when all are solved, and
        // more than 1.0 if solved exceeds 21.
        double doublePercentage = (solved / (double)(TrainingFragment.daysPerCourse * TrainingFragment.exercisesPerCoursePerDay));
        if(doublePercentage > 0.9)
        {
            path = "A";
            // The amount above the band floor picks the suffix: under 0.033 gives "-", under 0.066
            // gives none, and otherwise "+". For example 19 solved is about 0.905, 0.005 above
            // 0.9, so "A-"; 20 is about 0.952, so "A"; 21 is 1.0, so "A+".
            double preciseCompletionPercentage = doublePercentage - 0.9;
            if(preciseCompletionPercentage < 0.033) path += "-";
            else if(preciseCompletionPercentage < 0.066) path += "";
            else path += "+";
        }
        else if(doublePercentage > 0.8)
        {
            path = "B";
            // 17 solved is about 0.810 and gives "B-", and 18 is about 0.857, 0.057 above the
            // floor, and gives "B".
            double preciseCompletionPercentage = doublePercentage - 0.8;
            if(preciseCompletionPercentage < 0.033) path += "-";
            else if(preciseCompletionPercentage < 0.066) path += "";
            else path += "+";
        }
        else if(doublePercentage > 0.7)
        {
            path = "C";
            double preciseCompletionPercentage = doublePercentage - 0.7;
            if(preciseCompletionPercentage < 0.033) path += "-";
            else if(preciseCompletionPercentage < 0.066) path += "";
            else path += "+";
        }
        else if(doublePercentage > 0.6)
        {
            path = "D";
            double preciseCompletionPercentage = doublePercentage - 0.6;
            if(preciseCompletionPercentage < 0.033) path += "-";
            else if(preciseCompletionPercentage < 0.066) path += "";
            else path += "+";
        }
        else if(doublePercentage > 0.5)
        {
            path = "E";
            double preciseCompletionPercentage = doublePercentage - 0.5;
            if(preciseCompletionPercentage < 0.033) path += "-";
            else if(preciseCompletionPercentage < 0.066) path += "";
            else path += "+";
        }
        // Every band test is strict, so a fraction of 0.5 or less, such as 10 solved at about
        // 0.476, stays "F" with no suffix.
        return path;
    }

    public static int getGradeColorForSolvedTasks(int solved)
    {
        String color = "";

        // Uses the same strict band limits as getGradeStringForSolvedTasks, so each grade letter
        // always has the same color, and "F" takes the last color.
        double doublePercentage = (solved / (double)(TrainingFragment.daysPerCourse * TrainingFragment.exercisesPerCoursePerDay));
        if(doublePercentage > 0.9) color = "#62DF49";
        else if(doublePercentage > 0.8) color = "#B7DF49";
        else if(doublePercentage > 0.7) color = "#FFC400";
        else if(doublePercentage > 0.6) color = "#FF9A00";
        else if(doublePercentage > 0.5) color = "#FF4D00";
        else color = "#F52626";

        // parseColor turns the "#RRGGBB" string into an opaque ARGB int.
        return Color.parseColor(color);
    }

    /**
     * Registers a new course as active and as a report at once by appending to all six parallel
     * lists, so their indexes stay aligned. It then schedules one reminder for each day after the
     * first.
     */
    public static void startCourse(Context context, String courseKey)
    {
        ArrayList<String> activeCourseKeys = getActiveCourseKeys(context);
        ArrayList<String> activeCourseDates = getActiveCourseStartDates(context);
        ArrayList<String> reportKeys = getReportKeys(context);
        ArrayList<String> reportDates = getReportStartDates(context);
        ArrayList<String> reportSolvedTasks = getReportSolvedTasks(context);
        ArrayList<String> reportTimesTaken = getReportTimesTaken(context);

        // The start date is stored as whole seconds since the Unix epoch, written as a decimal
        // string.
        String startDate = TextBuilders.newBuilderWith("").append(System.currentTimeMillis()/1000L).toString();
        activeCourseKeys.add(courseKey);
        activeCourseDates.add(startDate);
        reportKeys.add(courseKey);
        reportDates.add(startDate);
        reportSolvedTasks.add("0");
        // A new report starts with zero solved tasks and an empty time-taken entry.
        reportTimesTaken.add("");

        // The six lists are saved one after another, and each save replaces the whole stored entry
        // with the list read above.
        setActiveCourseKeys(context, activeCourseKeys);
        setActiveCourseStartDates(context, activeCourseDates);
        setReportKeys(context, reportKeys);
        setReportStartDates(context, reportDates);
        setReportSolvedTasks(context, reportSolvedTasks);
        setReportTimesTaken(context, reportTimesTaken);

        //initiate the notifications
        for(int i = 1; i < TrainingFragment.daysPerCourse; i++)
        {
            //schedule a alarm for the notification
            String title = AppLocalizationUtil.getString(context.getResources(), R.string.trainingcontroller_44);
            String content = AppLocalizationUtil.getString(context.getResources(), R.string.trainingcontroller_45);
            // Day i of the loop fires i days after the start, so with daysPerCourse at 7 there are
            // six alarms, from 24 to 144 hours out.
            int delayInSeconds = 24 * 60 * 60 * i;

            // The channel id set on the next lines replaces the "default" given to the
            // constructor.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.ic_appicon_rounded);
            builder.setAutoCancel(true);
            builder.setChannelId("10001");
            Notification notification = builder.build();

            Intent notificationIntent = new Intent(context, NotificationPublisher.class);
            notificationIntent.putExtra(NotificationPublisher.notificationIdExtra, 1);
            notificationIntent.putExtra(NotificationPublisher.notificationExtra, notification);
            // a distinct request code per day keeps each day's alarm from replacing the previous one
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The delay is an int, so the largest value, 518,400,000 ms for day 6, still fits
            // without overflow.
            long futureInMillis = SystemClock.elapsedRealtime() + delayInSeconds*1000;
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device.
            // Setting an alarm with an equal PendingIntent, meaning the same request code and
            // target, replaces the earlier alarm, so a later startCourse call moves these six
            // alarms to its own start time.
            alarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }
}
