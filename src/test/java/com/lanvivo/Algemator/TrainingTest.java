/*
 * Walks the training tab of MainActivity through starting a course, doing a day's tasks, reading
 * the report and hitting the free-user limits. Each screen is built by Robolectric from the intent
 * the previous one started, after checking that the intent targets the expected class, and the
 * main looper is idled after each touch. Course state is kept through TrainingFragment's static
 * getters and setters, so tests seed it directly (startCourse, backdated dates) before building
 * MainActivity and reload it with pause and resume. Native graphics let the report's charts be
 * drawn and their pixels counted.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The skill courses from the training tab: start one, its reminders, today's tasks, the report, the free-user limits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingTest {

    /**
     * Seconds in a day, 86400: stored dates are epoch seconds, and times 1000 it gives the alarm
     * spacing in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void settle() {
        // Idling for one second runs the main-looper tasks that touches and screen starts post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The course buttons and rows react to a touch, not to a click. */
    private static void tap(View view) {
        Touch.tap(view);
        settle();
    }

    private static TrainingFragment openTrainingTab(MainActivity activity) {
        activity.findViewById(R.id.iconBarTraining).performClick();
        settle();
        return (TrainingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Fails on a wrong navigation here, rather than building the expected screen from an
        // intent meant for another one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Moves a stored start date (epoch seconds) back by the given days, as if they had passed. */
    private static ArrayList<String> backdated(ArrayList<String> dates, int index, long days) {
        // Worked case: moving a date back 3 days subtracts 3 * 86400 = 259200 from the stored
        // seconds; the list is changed in place and returned so it can go straight into a setter.
        dates.set(index, String.valueOf(Long.parseLong(dates.get(index)) - days * DAY));
        return dates;
    }

    private static <T extends View> T rowTitled(ViewGroup stack, Class<T> type, String title) {
        // Only direct children are searched and the first match wins; each row of the given type
        // must have a titleLabel TextView, and a missing row fails the test.
        for (int i = 0; i < stack.getChildCount(); i++) {
            View row = stack.getChildAt(i);
            if (type.isInstance(row) && title.equals(((TextView) row.findViewById(R.id.titleLabel)).getText().toString())) {
                return type.cast(row);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View find(View view, String text) {
        // Searches depth-first in child order and returns null when no TextView under view shows
        // exactly the given text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Share of the pixels of colour a among those of colours a and b. */
    private static double share(Bitmap bitmap, int a, int b) {
        int countA = 0, countB = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Only exact ARGB matches are counted, so anti-aliased edge pixels fall into
                // neither count.
                if (pixel == a) countA++;
                if (pixel == b) countB++;
            }
        }
        // Example: 30 pixels of a and 180 of b give 30 / 210 = 0.143, the 3/21 the pie check
        // expects; with neither colour present the result is NaN.
        return countA / (double) (countA + countB);
    }

    @Test
    public void aCourseStartedFromTheTrainingTabRemindsDailyAndIsListed() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            TrainingFragment training = openTrainingTab(activity);
            tap(training.startCourseButton);
            CourseSelectionController selection = open(CourseSelectionController.class, shadowOf(activity).getNextStartedActivity());

            // a free user below the limit is told about it once
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(app().getString(R.string.trainingcontroller_23), title(info));
            info.dismiss();

            // rows under the topics' names, with the concepts' titles
            Concept addition = ContentParser.sharedInstance.getConceptByKey("b_add");
            // The stack's first child is a header showing the first topic's name, ahead of the
            // concept rows.
            assertEquals(ContentParser.sharedInstance.getTopics().get(0).name, ((TextView) selection.excerciseStack.getChildAt(0)).getText().toString());
            rowTitled(selection.excerciseStack, ExcerciseView.class, addition.title).performClick();
            CourseController course = open(CourseController.class, shadowOf(selection).getNextStartedActivity());
            assertEquals(addition.title, course.titleLabel.getText().toString());
            assertEquals(app().getString(R.string.trainingcontroller_29), course.button.getText().toString());

            // Taken before the tap that schedules the alarms, so each trigger is measured from it,
            // within one second.
            long now = SystemClock.elapsedRealtime();
            tap(course.button);
            assertEquals(List.of("b_add"), TrainingFragment.getActiveCourseKeys(app()));
            assertEquals(app().getString(R.string.trainingcontroller_30), course.button.getText().toString());

            // one reminder on each of the following days of the course
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
            // There is no alarm for the start day itself, hence one fewer than daysPerCourse.
            assertEquals(TrainingFragment.daysPerCourse - 1, scheduled.size());
            for (int day = 1; day < TrainingFragment.daysPerCourse; day++) {
                ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(day - 1);
                assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
                // Worked case: day 2 expects now + 2 * 86400 * 1000 = now + 172800000 ms, give or
                // take 1000.
                assertEquals(now + day * DAY * 1000, alarm.getTriggerAtMs(), 1000);
            }

            // when one goes off, NotificationPublisher posts the reminder on its channel
            alarms.fireAlarm(scheduled.get(0));
            settle();
            NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The reminder is posted under notification id 1 on channel 10001, whose importance is
            // checked last.
            Notification reminder = shadowOf(notifications).getNotification(1);
            assertEquals("10001", reminder.getChannelId());
            assertEquals(app().getString(R.string.trainingcontroller_44), reminder.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app().getString(R.string.trainingcontroller_45), reminder.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("10001").getImportance());

            // back in the training tab the course is in the list
            main.pause().resume();
            assertEquals(1, training.coursesStack.getChildCount());
            assertEquals(addition.title, ((CourseView) training.coursesStack.getChildAt(0)).titleLabel.getText().toString());
        }
    }

    @Test
    public void todaysTasksFromTheCourseListThenTheCoursesReport() {
        // Seeded before MainActivity is built, so the tab lists the course without going through
        // the selection screen.
        TrainingFragment.startCourse(app(), "b_add");
        String name = ContentParser.sharedInstance.getConceptByKey("b_add").title;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            TrainingFragment training = openTrainingTab(activity);
            tap(rowTitled(training.coursesStack, CourseView.class, name));
            CourseController course = open(CourseController.class, shadowOf(activity).getNextStartedActivity());
            tap(course.button);
            // Once the course is running, the same button opens today's tasks.
            ExcerciseController tasks = open(ExcerciseController.class, shadowOf(course).getNextStartedActivity());

            // today's three tasks, each taking 25 minutes, answered "solved"
            for (int task = 1; task <= TrainingFragment.exercisesPerCoursePerDay; task++) {
                // The label is built from the task's number and a literal 3, which matches
                // exercisesPerCoursePerDay only while that value is 3.
                assertEquals(AppLocalizationUtil.getString(tasks.getResources(), R.string.trainingcontroller_2, new String[]{"" + task, "3"}),
                        tasks.excerciseLabel.getText().toString());
                assertFalse(tasks.output.displaySteps.isEmpty());
                // Moving taskStart back by 25 * 60 = 1500 makes the task count as 25 minutes when
                // it is answered.
                tasks.taskStart -= 25 * 60;
                tasks.solutionButton.performClick();
                // Shows the solution, answers yes (solved) and moves on; after the last task the
                // screen finishes.
                tasks.yesButton.performClick();
                tasks.nextTaskButton.performClick();
                settle();
            }
            assertTrue(tasks.isFinishing());

            // the course's week passes; its report row opens the report
            TrainingFragment.setReportStartDates(app(), backdated(TrainingFragment.getReportStartDates(app()), 0, TrainingFragment.daysPerCourse));
            main.pause().resume();
            tap(training.reportsButton);
            ReportView row = rowTitled(training.reportStack, ReportView.class, name);
            assertEquals("F", row.gradeLabel.getText().toString());
            tap(row);
            ReportController report = open(ReportController.class, shadowOf(activity).getNextStartedActivity());

            assertEquals(name, report.titleLabel.getText().toString());
            // 3 of 21 tasks solved: the grade is the row's, not a fixed one
            assertEquals("F", report.actualGrade.getText().toString());
            // three times 25 minutes, the hour counted in the minutes, give or take the clock's seconds ticking over
            String taken = report.timeTaken.getText().toString();
            // Three tasks of 1500 seconds make 4500 seconds, shown as 75:00; the seconds spent
            // between backdating and answering may add up to three, hence 75:0[0-3]. The label
            // prefix is quoted so that its characters match literally.
            assertTrue(taken, taken.matches(java.util.regex.Pattern.quote(app().getString(R.string.trainingcontroller_39)) + "75:0[0-3]"));

            // the pie's solved slice is 3/21 of it, the bar chart has one bar per task
            int theme = ResourcesCompat.getColor(report.getResources(), R.color.themecolor, null);
            int accent = ResourcesCompat.getColor(report.getResources(), R.color.accentcolor, null);
            // 3 / 21 is about 0.143, and the tolerance of 0.03 absorbs edge pixels.
            assertEquals(3 / 21.0, share(Screenshots.draw(report.pieChart), theme, accent), 0.03);
            Bitmap bars = Screenshots.draw(report.barChart);
            int runs = 0;
            for (int x = 1; x < bars.getWidth(); x++) {
                int y = bars.getHeight() - 1;
                if (bars.getPixel(x, y) == theme && bars.getPixel(x - 1, y) != theme) runs++;
            }
            assertEquals(3, runs);
        }
    }

    @Test
    public void aFreeUserPastTheCourseLimitsGetsTheCodesDialogs() {
        // Two started courses reach the free limit that the dialog below states.
        TrainingFragment.startCourse(app(), "b_add");
        TrainingFragment.startCourse(app(), "b_sub");
        // the addition course began past its trial days
        TrainingFragment.setActiveCourseStartDates(app(), backdated(TrainingFragment.getActiveCourseStartDates(app()), 0, TrainingFragment.trialCourseDays + 1));
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            TrainingFragment training = openTrainingTab(activity);

            // both free courses are used: the selection says so and its button closes it
            tap(training.startCourseButton);
            CourseSelectionController selection = open(CourseSelectionController.class, shadowOf(activity).getNextStartedActivity());
            Dialog limit = ShadowDialog.getLatestDialog();
            assertEquals(app().getString(R.string.trainingcontroller_22), title(limit));
            // This is literal English text, so the check holds only under an English locale and
            // with limits of 2 courses and 3 days.
            assertEquals("Without premium you can start 2 courses and work on each of them for 3 days.",
                    ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
            find(limit.getWindow().getDecorView(), app().getString(R.string.general_194)).performClick();
            assertTrue(selection.isFinishing());

            // past its trial days the course's tasks stay closed
            tap(rowTitled(training.coursesStack, CourseView.class, ContentParser.sharedInstance.getConceptByKey("b_add").title));
            CourseController course = open(CourseController.class, shadowOf(activity).getNextStartedActivity());
            tap(course.button);
            assertEquals(app().getString(R.string.trainingcontroller_46), title(ShadowDialog.getLatestDialog()));
            assertNull(shadowOf(course).getNextStartedActivity());
        }
    }
}
