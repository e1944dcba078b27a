package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import algebra.OutputItem;
import algebra.StepType;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A course's exercises and its worked example, opened from the course screen as the course
 * selection opens it: random inputs of the course's input types, the engine's checklist for them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The course screen of the training file's exercise with this key, as a tap on its row in the course selection opens it. */
    private static CourseController openCourse(String key) {
        CourseSelectionController selection = Robolectric.buildActivity(CourseSelectionController.class).setup().get();
        for (ExcercisePackage excercisePackage : selection.excercisePackages) {
            for (Excercise excercise : excercisePackage.excercises) {
                if (excercise.calculationKey.equals(key)) {
                    selection.clicked(excercise);
                    CourseController course = Robolectric.buildActivity(CourseController.class, shadowOf(selection).getNextStartedActivity()).setup().get();
                    settle();
                    return course;
                }
            }
        }
        throw new AssertionError("no course " + key);
    }

    /** Starts the course with the course screen's button, then opens today's exercises with it. */
    private static ExcerciseController openTodaysExercises(String key) {
        CourseController course = openCourse(key);
        Touch.tap(course.button);
        Touch.tap(course.button);
        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(ExcerciseController.class.getName(), started.getComponent().getClassName());
        ExcerciseController screen = Robolectric.buildActivity(ExcerciseController.class, started).setup().get();
        settle();
        return screen;
    }

    /** The whole numbers of a latex text, in order (a label writes a minus as "- 1"). */
    private static ArrayList<Integer> numbers(String latex) {
        ArrayList<Integer> numbers = new ArrayList<>();
        Matcher matcher = Pattern.compile("-?\\d+").matcher(latex.replace(" ", ""));
        while (matcher.find()) numbers.add(Integer.parseInt(matcher.group()));
        return numbers;
    }

    private static OutputItem finalResult(OutputView output) {
        for (OutputItem item : output.displaySteps) {
            if (item.itemType == StepType.FinalResult) return item;
        }
        throw new AssertionError("no result shown");
    }

    /** Turning the device re-creates the exercise screen and the worked example, which take up the same exercise again. */
    @Test
    public void theExerciseScreensComeBackAfterARotation() {
        CourseController course = openCourse("b_add");
        Touch.tap(course.button);
        Touch.tap(course.button);
        ActivityController<ExcerciseController> screen = Robolectric.buildActivity(ExcerciseController.class, shadowOf(course).getNextStartedActivity()).setup();
        String name = screen.get().calculationNameLabel.getText().toString();
        screen.recreate();
        assertEquals(name, screen.get().calculationNameLabel.getText().toString());

        Touch.tap(course.exampleButton);
        ActivityController<ExampleController> example = Robolectric.buildActivity(ExampleController.class, shadowOf(course).getNextStartedActivity()).setup();
        example.recreate();
        assertEquals(name, example.get().output.displaySteps.get(0).text);
    }

    @Test
    public void todaysExerciseShowsTheEnginesStepsForTheRandomInput() throws Exception {
        List<String> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
        int eventsBefore = events.size();
        ExcerciseController screen = openTodaysExercises("m_tr");
        assertEquals("Task 1 of 3", screen.excerciseLabel.getText().toString());
        assertEquals("Transpose", screen.calculationNameLabel.getText().toString());
        // the task is on the screen beside the ad banner's place
        assertTrue(screen.calculationNameLabel.getGlobalVisibleRect(new Rect()));

        // the matrix shown as the task, and its transpose as the solution's result
        ArrayList<Integer> input = numbers(((LatexLabel) screen.inputsStack.getChildAt(0)).getLatex());
        int size = (int) Math.round(Math.sqrt(input.size()));
        assertTrue(size >= 2 && size <= 5 && size * size == input.size());
        ArrayList<Integer> result = numbers(finalResult(screen.output).content.toLatex());
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                assertEquals(input.get(row * size + column), result.get(column * size + row));
            }
        }
        // the task's own line (the input) is left out, the steps are drawn
        assertEquals(StepType.Title, screen.output.displaySteps.get(0).itemType);
        assertNotEquals(StepType.EditableMath, screen.output.displaySteps.get(1).itemType);
        assertFalse(screen.output.calcresults.isEmpty());

        // the banner asks for an ad and gets none
        assertTrue(events.subList(eventsBefore, events.size()).contains("ad_requested_but_not_shown"));
    }

    @Test
    public void theVotesOfADayCountTheSolvedTasksOfTheCourse() {
        ExcerciseController screen = openTodaysExercises("fr_kgv");

        // leaving by the toolbar's back arrow is refused before the day's tasks are done
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        boolean[] votes = {true, false, true};
        for (int task = 0; task < votes.length; task++) {
            assertEquals("Task " + (task + 1) + " of 3", screen.excerciseLabel.getText().toString());
            screen.solutionButton.performClick();
            assertEquals(View.VISIBLE, screen.solutionContainer.getVisibility());
            assertEquals(task + 1, TrainingFragment.getReportTimesTaken(screen).get(0).split(";").length);
            (votes[task] ? screen.yesButton : screen.noButton).performClick();
            assertEquals(votes[task] ? "Well done!" : "Keep practising, you will get there.", screen.questionaireLabel.getText().toString());
            if (task < votes.length - 1) screen.nextTaskButton.performClick();
        }

        assertEquals("2", TrainingFragment.getReportSolvedTasks(screen).get(0));
        assertEquals(2, screen.getSharedPreferences("TrainingStates", Context.MODE_PRIVATE).getInt("fr_kgv_practiceTasksCorrectlySolved", 0));
        assertEquals("Finish", screen.nextTaskButton.getText().toString());
        screen.nextTaskButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theWorkedExampleShowsTheEnginesStepsAndANewOneOnRefresh() throws Exception {
        CourseController course = openCourse("f_de");
        Touch.tap(course.exampleButton);
        ExampleController example = Robolectric.buildActivity(ExampleController.class, shadowOf(course).getNextStartedActivity()).setup().get();
        settle();

        assertEquals("Derivative", example.output.displaySteps.get(0).text);
        OutputItem derivative = finalResult(example.output);
        assertFalse(example.output.calcresults.isEmpty());
        ArrayList<OutputItem> shown = example.output.displaySteps;

        Touch.tap(example.refreshButton);
        assertNotSame(shown, example.output.displaySteps);
        assertNotSame(derivative, finalResult(example.output));
    }
}
