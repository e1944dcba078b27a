/*
 * Runs a daily practice session for one exercise. Each task fills in random inputs for the
 * exercise's input types as LaTeX, shows them, and asks Suggestion for a step-by-step solution
 * that the user can reveal and then grade as right or wrong. The state field switches the screen
 * between assignment and solution through complyToState. setupForExcercise builds each task and
 * restarts its timer, openVote records the time taken, and closeVote counts the result and, at the
 * daily limit, adds the successes to the per-course report. The exercise comes from the shared
 * object stash and the course index from the intent, and leaving is refused until the daily number
 * of tasks is done.
 */
package com.lanvivo.Algemator;

import algebra.MathNode;
import algebra.OutputItem;
import algebra.StepType;
import algebra.Suggestion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.latex.LatexParser;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The class passes itself as every delegate of its OutputView, so it implements the reuse-button
 * and ad-option callbacks, which it leaves empty.
 */
public class ExcerciseController extends ViewController implements ReuseButton.ReuseButtonDelegate, WatchAnAdOption.WatchAnAdOptionDelegate {

    // Properties
    public enum ExcerciseControllerState { Assignment, Solution };

    /**
     * Index into the per-course report lists kept by TrainingFragment, used when appending times
     * and adding solved counts; it is -1 when the intent carries no index.
     */
    public int activeCourseIndex;
    /**
     * Holds the calculation key, the display name and the ordered list of input types that drive
     * both input generation and the Suggestion request.
     */
    public Excercise excercise;

    /**
     * Assignment shows the generated inputs, Solution shows the steps and the yes/no vote;
     * complyToState must be called after every change of this field.
     */
    public ExcerciseControllerState state = ExcerciseControllerState.Assignment;
    /**
     * Counts the tasks voted on in this session; it grows only in closeVote and is compared with
     * TrainingFragment.exercisesPerCoursePerDay to end the session and to allow leaving.
     */
    public int tasksCompleted = 0;
    /**
     * Counts the yes votes of this session and is added once to the stored report when the daily
     * limit is reached.
     */
    public int tasksCompletedSuccessfully = 0;
    /**
     * Seconds since the epoch at which the current task was generated, set in setupForExcercise
     * and read in openVote.
     */
    public double taskStart = 0;

    // Layout Properties
    public LinearLayout superLayout;
    public TextView calculationNameLabel;
    /**
     * Receives one LaTeX label, one type label and, between inputs, one spacer for each input of
     * the current task, and is emptied before each new task.
     */
    public LinearLayout inputsStack;
    public TextView solutionButton;
    public TextView otherButton;
    public LinearLayout solutionContainer;
    public TextView questionaireLabel;
    public TextView yesButton;
    public TextView noButton;
    public TextView nextTaskButton;
    public LinearLayout scrollContent;
    /**
     * Renders the filtered solution steps that setupForExcercise places in displaySteps.
     */
    public OutputView output;
    public TextView excerciseLabel;
    public LinearLayout assignmentContainer;

    // the ad banner
    public AdView adBannerView;

    @Override
    public int storeLayoutId() {
        return R.layout.layout_excercise_controller;
    }

    @Override
    public int storeMenuId() {
        return R.menu.empty_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When data is provided via stash object storage then load it from there first
        Object courseObject = ObjectStorage.sharedInstance.stashedObjects.get(ExcerciseController.courseExcerciseStorageKey);
        // The stashed exercise is removed once it is read, and stashed again when the state is
        // saved, so a recreated screen can read it once more.
        // excercise must be set by this point, because it is used right below.
        if (courseObject != null && courseObject instanceof Excercise) {
            this.excercise = (Excercise)courseObject;
            ObjectStorage.sharedInstance.stashedObjects.remove(ExcerciseController.courseExcerciseStorageKey);
        }

        // Load state passed by the intent
        Intent source = getIntent();
        // Read after the stash so that both the exercise and the course index are known before any
        // view is filled.
        activeCourseIndex = source.getIntExtra(ExcerciseController.activeCourseIndexStorageKey, -1);

        // Find layout objects
        superLayout = findViewById(R.id.superLayout);
        excerciseLabel = findViewById(R.id.excerciseLabel);
        assignmentContainer = findViewById(R.id.assignmentContainer);
        calculationNameLabel = findViewById(R.id.calculationNameLabel);
        inputsStack = findViewById(R.id.inputsStack);
        solutionButton = findViewById(R.id.solutionButton);
        otherButton = findViewById(R.id.otherButton);
        solutionContainer = findViewById(R.id.solutionContainer);
        questionaireLabel = findViewById(R.id.questionaireLabel);
        yesButton = findViewById(R.id.yesButton);
        noButton = findViewById(R.id.noButton);
        nextTaskButton = findViewById(R.id.nextTaskButton);
        scrollContent = findViewById(R.id.scrollContent);

        // Set values
        calculationNameLabel.setText(excercise.calculationName);

        // Add event handler
        solutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solutionClicked();
            }
        });
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otherAssignmentClicked();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesClicked();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noClicked();
            }
        });
        nextTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTaskClicked();
            }
        });

        // Add support for Steps
        output = new OutputView(this,this,this);
        // Reuse buttons are turned off, so reuseButtonClicked is not expected to receive taps from
        // this screen.
        output.showReuseButtons = false;
        scrollContent.addView(output);

        // Add Ad Banner (when the user is not premium)
        if (!SubscriptionManager.isPremiumUser()) {

            // Banner ads are set up only for non-premium users: the AdView is inserted at position
            // 1 of the root layout, and the outcomes of the request (failed load or impression)
            // are logged as separate events.
            FirebaseManager.logEvent("ad_requested", "type", "banner");

            // Create banner ad view
            adBannerView = new AdView(this);
            adBannerView.setAdSize(AdSize.BANNER);
            adBannerView.setAdUnitId(AdConstant.TrainingTaskBanner.get());

            // Add banner ad
            superLayout.addView(adBannerView, 1);
            adBannerView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError maybeError) {
                    super.onAdFailedToLoad(maybeError);

                    FirebaseManager.logEvent("ad_requested_but_not_shown", "type", "banner");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();

                    FirebaseManager.logEvent("ad_requested_and_shown", "type", "banner");
                }
            });

            // Load ad
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // An empty request is built, so no extra targeting is sent with the ad load.
            adBannerView.loadAd(requestBuilder.build());

        }

        // Setup layout like needed for state
        complyToState();

        // Create the task and its solution
        setupForExcercise();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stash the exercise again so a recreated screen can load it
        if (excercise != null) {
            ObjectStorage.sharedInstance.stashedObjects.put(ExcerciseController.courseExcerciseStorageKey, excercise);
        }
    }

    /**
     * Applies the current state to the layout; openVote and parseSteps run only on the switch into
     * Solution, so calling this in that state starts a new timing entry each time.
     */
    private void complyToState() {

        if (state == ExcerciseControllerState.Assignment) {

            assignmentContainer.setVisibility(View.VISIBLE);
            solutionContainer.setVisibility(View.GONE);

            // Shows the task position as completed plus one, out of the daily total, so after two
            // finished tasks it reads as task 3.
            excerciseLabel.setText(AppLocalizationUtil.getString(
                    getResources(),
                    R.string.trainingcontroller_2,
                    new String[]{String.valueOf(tasksCompleted + 1),
                    String.valueOf(TrainingFragment.exercisesPerCoursePerDay)}));

        } else {

            assignmentContainer.setVisibility(View.GONE);
            solutionContainer.setVisibility(View.VISIBLE);
            // Opening the vote here records the time from task generation until the solution was
            // revealed.
            openVote();

            output.parseSteps();

        }

    }

    /**
     * Shows the yes/no buttons and appends the time spent on this task to this course's entry in
     * the stored time report.
     */
    private void openVote() {

        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        nextTaskButton.setVisibility(View.GONE);

        questionaireLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_5));

        // Log time reference taken
        long now = System.currentTimeMillis() / 1000L;
        // Both values are in whole seconds, so if the task started at 1000 and now is 1042 the
        // result is 42.0.
        double secondsTaken = now - taskStart;

        ArrayList<String> reportTimesTaken = TrainingFragment.getReportTimesTaken(this);
        // Each course's entry is a list of times joined by semicolons, and the separator is left
        // out only for the first time: an empty entry becomes "42.0" and "12.0" becomes
        // "12.0;42.0".
        reportTimesTaken.set(activeCourseIndex, reportTimesTaken.get(activeCourseIndex) + (reportTimesTaken.get(activeCourseIndex).isEmpty() ? "" : ";") + String.valueOf(secondsTaken));
        TrainingFragment.setReportTimesTaken(this, reportTimesTaken);
    }

    /**
     * After a vote, this either ends the session or returns to the assignment state with a freshly
     * generated task.
     */
    private void nextTaskClicked() {

        if (tasksCompleted == TrainingFragment.exercisesPerCoursePerDay) {
            // With a null item and the limit reached, onOptionsItemSelected passes the stored home
            // menu item to the superclass handler.
            this.onOptionsItemSelected(null);
        } else {
            // Show new assignment
            state = ExcerciseControllerState.Assignment;
            complyToState();

            // Create the task and its solution
            setupForExcercise();
        }

    }

    /**
     * Switching to Solution shows the steps and starts the vote; the steps were already computed
     * when the task was generated.
     */
    private void solutionClicked() {

        state = ExcerciseControllerState.Solution;
        complyToState();
    }

    /**
     * Replaces the current task with a new one without counting it as completed; the timer
     * restarts inside setupForExcercise.
     */
    private void otherAssignmentClicked() {

        // Create the task and its solution
        setupForExcercise();
    }

    /**
     * A yes vote logs an event and bumps a lifetime counter kept per calculation before the shared
     * vote handling runs.
     */
    private void yesClicked() {

        FirebaseManager.logEvent("practice_task_correct");

        // Remember this individual exercise has been solved correctly
        String storageKey = excercise.calculationKey + "_practiceTasksCorrectlySolved";
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("TrainingStates", Context.MODE_PRIVATE);
        SharedPreferences.Editor writer = preferences.edit();

        // The count lives in the TrainingStates preferences under the calculation key plus a
        // suffix, starts at 0 when absent and is written with a synchronous commit.
        int numberCorrectlySolved = preferences.getInt(storageKey, 0);
        numberCorrectlySolved += 1;

        writer.putInt(storageKey, numberCorrectlySolved);
        writer.commit();

        closeVote(true);
    }

    private void noClicked() {

        FirebaseManager.logEvent("practice_task_incorrect");

        closeVote(false);
    }

    /**
     * Counts the vote, shows the matching feedback text and swaps the yes/no buttons for the
     * next-task button.
     */
    private void closeVote(boolean solvedCorrectly) {

        FirebaseManager.logEvent("skillcourse_taskcompleted");

        // The pre-increment stores the new count, so the first vote gives 1 and the limit check
        // compares the count after this task.
        int completed = ++tasksCompleted;
        tasksCompletedSuccessfully += (solvedCorrectly) ? 1 : 0;

        // When the daily task count was completed, store the number of solved tasks
        if (completed == TrainingFragment.exercisesPerCoursePerDay) {

            // The next-task button gets the text for ending the session; clicking it then reaches
            // the exit branch of nextTaskClicked.
            nextTaskButton.setText(R.string.trainingcontroller_33);

            // We're done, log statistical data
            ArrayList<String> tasksStrings = TrainingFragment.getReportSolvedTasks(this);
            int existing = 0;
            try {
                // The stored solved count for this course is a number in text form; if it does not
                // parse, the sum starts from 0.
                existing = Integer.parseInt(tasksStrings.get(activeCourseIndex));
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
            // The session's successes are added once to the stored value, so a stored "3" plus 4
            // correct answers becomes "7".
            tasksStrings.set(activeCourseIndex, "" + (existing + tasksCompletedSuccessfully));
            TrainingFragment.setReportSolvedTasks(this, tasksStrings);
        }

        questionaireLabel.setText(AppLocalizationUtil.getString(getResources(), (solvedCorrectly) ? R.string.trainingcontroller_10 : R.string.trainingcontroller_11));

        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        nextTaskButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new task: for each input type it draws a random value, shows it, and then asks
     * Suggestion for the solution steps, starting over with new random inputs when no suggestion
     * is returned or an exception is thrown.
     */
    private void setupForExcercise() {

        // Save starting point
        long now = System.currentTimeMillis() / 1000L;
        // Resetting the start time here means that a retry or the other-assignment button also
        // restarts the timing.
        taskStart = now;

        // Remove the previous inputs
        inputsStack.removeAllViews();

        // Raw inputs passed to the calculation
        ArrayList<String> rawInputs = new ArrayList<>();

        // Counters of the variable letters used so far
        int variableCount = 0;
        // The two counters hand out letters in order from the two alphabets, so two Equation
        // inputs use x then y, and a Straight2D followed by a Straight3D use r then s.
        int intVariableCount = 0;
        int index = 0;
        for (ExcerciseInputType type : excercise.inputTypes) {

            // Generate text for input
            String value;
            switch (type) {
                case IntegerNumber:
                    value = randIntStr(-20, 20);
                    break;
                case NonNegativeIntegerNumber:
                    value = randIntStr(0, 20);
                    break;
                case PositiveIntegerNumber:
                    value = randInt(1, 20) + "";
                    break;
                case BigPositiveIntegerNumber:
                    value = randInt(50, 250) + "";
                    break;
                case RomanNumber:
                    value = "";
                    // The range 1 to 4000 keeps the input at 1 or more, which romanNumberFromInt
                    // needs; 4000 gives MMMM.
                    value += romanNumberFromInt(randInt(1, 4000));
                    break;
                case Straight2D:
                    // Builds a line in parameter form: a 2x1 support vector, plus a parameter
                    // letter times a 2x1 direction vector.
                    value = "g:x=" + randIntMatrix(2, 1) + "+" + randomAlgebraVariable(intVariableCount++) + "\\cdot " + randIntMatrix(2, 1);
                    break;
                case Straight3D:
                    value = "g:x=" + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(intVariableCount++) + "\\cdot " + randIntMatrix(3, 1);
                    break;
                case QuadraticFunction:
                    String quadraticVariable = randomVariable(variableCount++);
                    // The squared term is always present, the linear term always has a non-zero
                    // coefficient, and the constant appears on a coin flip, giving for example
                    // -3x^{2}+5x+2.
                    value = randPolynomial(true, coinFlipWithTrueTendency(), quadraticVariable, 2) + randPolynomial(false, true, quadraticVariable, 1) + (coinFlip() ? randPolynomial(false, true, quadraticVariable, 0) : "");
                    break;
                case Polynomial:
                    value = randPolynomialSum(randomVariable(variableCount++));
                    break;
                case Inequation:
                    String operator = "";
                    // The four operators have equal chances since randInt includes both 0 and 3.
                    switch (randInt(0,3)) {
                        case 0:
                            operator = "<";
                            break;
                        case 1:
                            operator = "\\leq ";
                            break;
                        case 2:
                            operator = "\\geq ";
                            break;
                        case 3:
                            operator = ">";
                            break;
                    }

                    String variable = randomVariable(variableCount++);
                    // Both sides use the same variable but are drawn separately, so their degrees
                    // and terms can differ.
                    value = randPolynomialSum(variable) + operator + randPolynomialSum(variable);
                    break;
                case Equation:
                    String unknown = randomVariable(variableCount++);
                    value = randPolynomialSum(unknown) + "=" + randPolynomialSum(unknown);
                    break;
                case LinearEquation:
                    // Each position up to the number of inputs may add a linear term in its own
                    // variable (x, y, z and so on). Only the first term is written without a plus
                    // sign.
                    int equationTerms = 0;
                    String linearRepresentation = "";
                    for (int i = 0; i < excercise.inputTypes.size(); i++) {
                        if (coinFlip()) {
                            // The first term is unsigned, so a later term reads as "-5y" or "+5y",
                            // for example 3x-5y.
                            linearRepresentation += randPolynomial(equationTerms == 0, true, randomVariable(i), 1);
                            equationTerms += 1;
                        }
                    }
                    if (coinFlipWithTrueTendency()) {
                        // When this constant is the only term it is written bare; otherwise its
                        // sign is always shown, as in 3x-5y+7.
                        linearRepresentation += (equationTerms == 0) ? randNonZeroIntStr(-9, 9) : randSignedNonZeroIntStr(-9, 9);
                        equationTerms += 1;
                    }
                    if (equationTerms == 0) {
                        linearRepresentation += "0";
                    }
                    linearRepresentation += "=";
                    // If any term was written, the right side is a constant such as -2. If none
                    // was, the left side is "0" and the right side is one linear term, giving for
                    // example 0=-4y.
                    value = (equationTerms > 0) ? (linearRepresentation + randIntStr(-9, 9)) : (linearRepresentation + randPolynomial(true, true, randomVariable(randInt(0, excercise.inputTypes.size() - 1)), 1));
                    break;
                case PositiveIntegerFraction:
                    // Both parts are drawn from 1 to 20, so the denominator is never zero.
                    value = "\\frac{" + randIntStr(1, 20) + "}{" + randIntStr(1, 20) + "}";
                    break;
                case DecimalNumber:
                    value = randIntStr(0, 9);
                    // The decimal separator follows the default locale of DecimalFormat, so the
                    // value may read 3.14 or 3,14.
                    value += ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();

                    // The digit count is drawn again on every pass
                    for (int i = 0; i < randInt(1, 4); i++) {
                        value += randIntStr(0,9);
                    }

                    break;
                case Vector2D:
                    value = randIntMatrix(2, 1);
                    break;
                case Vector3D:
                    value = randIntMatrix(3, 1);
                    break;
                case Point2D:
                    // Point coordinates are separated by semicolons, each from -9 to 9.
                    value = "\\left( " + randIntStr(-9, 9) + ";" + randIntStr(-9, 9) + "\\right)";
                    break;
                case Point3D:
                    value = "\\left( " + randIntStr(-9, 9) + ";" + randIntStr(-9, 9) + ";" + randIntStr(-9, 9) + "\\right)";
                    break;
                case PlainEquation:
                    // Picks one of three plane forms: parameter form with two direction vectors,
                    // coordinate form with three non-zero coefficients, or normal form with a
                    // vector of components minus a point, multiplied by a normal vector.
                    switch (randInt(0, 2)) {
                        case 0:
                            value = "E:x=" + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(intVariableCount++) + "\\cdot " + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(intVariableCount++) + "\\cdot " + randIntMatrix(3, 1);
                            break;
                        case 1:
                            String coordinateVariable = randomVariable(variableCount++);
                            // The three coordinate names share one letter with indices 1 to 3, for
                            // example 2x_{1}-3x_{2}+x_{3}=5.
                            value = "E:" + randNonZeroIntStr(-9, 9) + coordinateVariable + "_{1}" + randSignedNonZeroIntStr(-9, 9) + coordinateVariable + "_{2}" + randSignedNonZeroIntStr(-9, 9) + coordinateVariable + "_{3}" + "=" + randIntStr(-9, 9);
                            break;
                        case 2:
                            String multiplicator = randomAlgebraVariable(intVariableCount++);
                            // The vector entries use a parameter letter with indices 1 to 3, and
                            // the bracketed difference is multiplied by a random 3x1 vector and
                            // set equal to 0.
                            value = "E:\\left[ \\begin{pmatrix}" + multiplicator + "_{1}\\\\" + multiplicator + "_{2}\\\\" + multiplicator + "_{3}\\end{pmatrix}-" + randIntMatrix(3, 1) + "\\right] \\cdot " + randIntMatrix(3, 1) + "=0";
                            break;
                        default:
                            value = "";
                            System.exit(0);
                            break;
                    }


                    break;
                case Matrix:
                    // Sizes run from 2 to 5 inclusive and the matrix is always square.
                    int dimension = randInt(2, 5);
                    value = randIntMatrix(dimension, dimension);
                    break;
                case SmallMatrix:
                    int smallDimension = randInt(2, 3);
                    value = randIntMatrix(smallDimension, smallDimension);
                    break;
                case Integral:
                    String integralVariable = randomVariable(variableCount++);
                    int lowerIntegralValue = randInt(-9, 9);
                    // The upper bound is drawn from the lower bound up to 20, so it is never below
                    // the lower bound.
                    value = "\\int_{" + lowerIntegralValue + "}^{" + randInt(lowerIntegralValue, 20) + "}" + randPolynomialSum(integralVariable);
                    break;
                default:
                    value = "";
                    System.exit(0);
                    break;

            }

            rawInputs.add(value);
            // The type label's text is looked up by a key made of a fixed prefix and the input
            // type's string form.
            addLatexAndTypeLabelTo(inputsStack, value, type, AppLocalizationUtil.getString(getResources(), "ExcerciseInputTypeName_" + type));

            // Add small spacing
            if (index < (excercise.inputTypes.size() - 1)) {
                // A spacer goes only between inputs, not after the last one.
                addSpacerTo(inputsStack, 20);
            }

            index++;
        }

        // Create suggestion
        try {
            // Create step set
            Suggestion suggestion = Suggestion
                    .createSuggestion(rawInputs, new Suggestion.CalculationItem(excercise.calculationKey, excercise.calculationName, null), null);

            // rawInputs keeps the order of excercise.inputTypes, which is the order the
            // calculation receives its inputs in.
            if (suggestion != null) {

                // Remove stuff we don't want to see
                // keep the title, remove the block following it
                boolean dropSteps = false;
                // The steps are edited in place: each Title is kept, and the block after it is
                // removed up to and including the first Spacer or SubSpacer.
                ArrayList<OutputItem> steps = suggestion.getChecklist().steps;
                // The index moves forward only when an item is kept, because removing an item
                // shifts the next one into place. For example, [Title, A, B, Spacer, C, Title, D]
                // becomes [Title, C, Title].
                for (int s = 0; s < steps.size(); ) {
                    if (steps.get(s).itemType == StepType.Title) {
                        s++;
                        dropSteps = true;
                        continue;
                    }
                    if (dropSteps) {
                        if (steps.get(s).itemType == StepType.Spacer || steps.get(s).itemType == StepType.SubSpacer) {
                            dropSteps = false;
                        }
                        steps.remove(s);
                    } else {
                        s++;
                    }
                }

                output.displaySteps = steps;
                output.parseSteps();

            } else {
                // Don't report anything, just generate a new one!
                setupForExcercise();
            }
        } catch (Exception exception) {
            // Don't report anything, just generate a new one!
            setupForExcercise();
        }

    }

    /**
     * Both the menu and the session end come here; before the daily count is reached the dialog is
     * shown and true is returned, so no further handling of the item happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Leaving is blocked until all of today's tasks are completed
        if (tasksCompleted < TrainingFragment.exercisesPerCoursePerDay) {
            DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_34), AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_35), this);
            return true;

        } else if (item == null) return super.onOptionsItemSelected(storedMenu.findItem(android.R.id.home));

        // Any other item is handed to the superclass once the daily tasks are done.
        return super.onOptionsItemSelected(item);
    }

    // MARK: internal helper methods
    // Adds a latex label of the input followed by a label naming its type
    private void addLatexAndTypeLabelTo(LinearLayout parent, String rawInput, ExcerciseInputType type, String className) {

        // Equations, lines and planes get the smaller type label.
        boolean isMath = type == ExcerciseInputType.PlainEquation || type == ExcerciseInputType.Straight2D || type == ExcerciseInputType.Straight3D || type == ExcerciseInputType.Equation || type == ExcerciseInputType.Inequation;

        float fontSize = 22;
        LatexLabel textLabel = new LatexLabel(this);
        textLabel.setLatex(rawInput);
        textLabel.setFontSize(fontSize);

        // Resize in handy fashion
        Rect size = textLabel.calculateBounds(LatexParser.parse(textLabel.getLatex()), false, textLabel.getPaint());
        // The label's size is measured from the parsed LaTeX at font size 22, and the view uses
        // that measured width and height instead of wrapping its content.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size.width(), size.height());
        layout.bottomMargin = (int) Utility.toDp(this, 4);
        textLabel.setLayoutParams(layout);

        // Add to parent
        textLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        parent.addView(textLabel);

        TextView label = new TextView(this);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        // The type label is bold, drawn at half opacity and sized in sp, so it follows the user's
        // font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (isMath) ? 12 : 14);
        label.setText(className);
        label.setAlpha(0.5f);
        label.setTextColor(getResources().getColor(R.color.textcolor, null));

        parent.addView(label);
    }

    // Adds an empty space
    private void addSpacerTo(LinearLayout parent, int height) {

        // The spacer is 1 pixel wide and transparent, and its height is passed through
        // Utility.toDp before use.
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, (int) Utility.toDp(this, height)));
        spacer.setBackgroundColor(Color.TRANSPARENT);

        parent.addView(spacer);
    }

    // Returns a single polynomial term like '+7z^{2}'
    // - parameter pretty: Whether a random non-zero coefficient is written in front of the variable
    private String randPolynomial(boolean leadMember, boolean pretty, String variable, int dimension) {
        // Non-pretty terms carry no coefficient. A non-leading term of degree 1 or more gets a
        // plus sign, while a degree-0 term gives an empty string.
        String result = "";

        // Write a random non-zero coefficient
        if (pretty) {

            int factor = randNonZeroInt(-9, 9);
            // A pretty leading term shows its coefficient bare. A pretty non-leading term shows
            // its sign: with variable z and degree 2, a factor of 7 gives "+7z^{2}" and -3 gives
            // "-3z^{2}".
            result = (leadMember) ? (result + String.valueOf(factor)) : (result + (String.valueOf((factor > 0) ? "+" : "")) + factor);
        } else if (dimension > 0 && leadMember == false) {

            // If this is not the leading term then add a '+' sign ahead of everything
            result += "+";
        }

        // Add the variable and its exponent
        if (dimension > 0) {
            // Degree 0 leaves out the variable, so a pretty degree-0 term is just a signed
            // constant. Degree 1 writes the variable with no exponent.
            result += variable;
            if (dimension > 1) {
                result += "^" + "{" + dimension + "}";
            }
        }

        return result;
    }

    // Returns a randomly generated polynomial like -6z^{3}+2z^{2}+3z+4
    private String randPolynomialSum(String variable) {
        // Start empty
        String result = "";

        // Add up terms
        int dimension = randInt(3, 5);
        // Terms of degree 0 up to dimension minus 1 are each skipped on a coin flip, and each kept
        // term is put in front of the others, so the string ends up ordered from the highest
        // degree down.
        for (int n = 0; n < dimension; n++) {
            // For example, with dimension 3 the degree-0 term "+4" is kept, degree 1 is skipped
            // and degree 2 adds "+2z^{2}" in front, giving "+2z^{2}+4".
            result = ((coinFlip() ? "" : randPolynomial(false, coinFlipWithTrueTendency(), variable, n)) + result);
        }

        // Add leading term
        result = (randPolynomial(true, coinFlip(), variable, dimension) + result);

        // The leading term of degree dimension is always present, so the example becomes
        // "z^{3}+2z^{2}+4" or, when pretty, something like "-6z^{3}+2z^{2}+4".
        return result;
    }


    // Returns a variable letter like x, y, z, a
    // - parameter ordinal: The index of the letter, x = 0, y = 1, z = 2 and so on
    private String randomVariable(int ordinal) {
        String[] alphabet = {"x","y","z","a","b","c","d","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w"};
        // Indexes past the end are clamped to the last letter, so ordinal 30 gives "w".
        int variableIndex = Math.min(alphabet.length - 1, ordinal);
        return alphabet[variableIndex];
    }

    // Returns a randomly generated matrix string like \begin{pmatrix}-6 & 2 \\ 3 & 1\end{pmatrix}
    private String randIntMatrix(int rows, int columns) {
        // Entries run from -5 to 9, columns are joined by " & " and rows by a LaTeX row break, so
        // a 2x1 result could be \begin{pmatrix}3 \\ -2\end{pmatrix}.
        String result = "\\begin{pmatrix}";

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                result += randIntStr(-5, 9);
                if (j < columns - 1) {
                    result += " & ";
                }
            }
            if (i < rows - 1) {
                result += " \\\\ ";
            }
        }

        result += "\\end{pmatrix}";
        return result;
    }

    // Returns a parameter letter like r, s, u, v
    // - parameter ordinal: The index of the letter, r = 0, s = 1, u = 2 and so on
    private String randomAlgebraVariable(int ordinal) {
        String[] alphabet = {"r","s","u","v","a","b","c","d","f","g","h","i","j","k","l","m","n","o","p","q","t","w","x","y","z"};
        // Indexes past the end are clamped to the last letter, so any high ordinal gives "z".
        int variableIndex = Math.min(alphabet.length - 1, ordinal);
        return alphabet[variableIndex];
    }

    // Returns true or false with equal chance
    private boolean coinFlip() {
        return (Math.random() < 0.5);
    }

    // Returns coin flip that has a true bias meaning that throwing will be true more often than not
    private boolean coinFlipWithTrueTendency() {
        // True unless both flips are false, so the chance of true is 3 in 4.
        return (coinFlip() || coinFlip());
    }

    // Returns a randomly picked non zero integer in range
    private int randNonZeroInt(int min, int max) {
        int result = randInt(min, max);
        // Draws again until the value is not zero, so the range must contain a non-zero value; for
        // -9 to 9 a draw is zero 1 time in 19.
        while (result == 0) { result = randInt(min, max); }
        return result;
    }

    // Returns a randomly picked integer in range
    private int randInt(int min, int max) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt excludes its upper bound, so adding 1 makes max inclusive: randInt(0, 3) can
        // return 0, 1, 2 or 3.
        return random.nextInt(min, max + 1);
    }

    // Returns a randomly picked integer in range
    private String randIntStr(int min, int max) {
        return String.valueOf(randInt(min, max));
    }

    // Returns a randomly picked non zero integer in range as a string
    private String randNonZeroIntStr(int min, int max) {
        return String.valueOf(randNonZeroInt(min, max));
    }

    // Returns a randomly picked non zero integer in range as a string with its sign
    private String randSignedNonZeroIntStr(int min, int max) {
        int result = randNonZeroInt(min, max);
        // Negative values already carry their minus sign, so only positive ones get "+", giving
        // for example "+4" or "-4".
        return ((result > 0) ? "+" : "") + result + "";
    }

    // Returns a number represented as a roman number
    private String romanNumberFromInt(int input) {

        // A TreeMap of values to symbols, including the subtractive pairs, so floorKey finds the
        // largest value that fits.
        TreeMap<Integer, String> romanTable = new TreeMap<>();
        romanTable.put(1000, "M");
        romanTable.put(900, "CM");
        romanTable.put(500, "D");
        romanTable.put(400, "CD");
        romanTable.put(100, "C");
        romanTable.put(90, "XC");
        romanTable.put(50, "L");
        romanTable.put(40, "XL");
        romanTable.put(10, "X");
        romanTable.put(9, "IX");
        romanTable.put(5, "V");
        romanTable.put(4, "IV");
        romanTable.put(1, "I");

        // The input must be at least 1, because floorKey has no key at or below 0.
        int key = romanTable.floorKey(input);
        if ( input == key ) {
            return romanTable.get(input);
        }

        // Each call takes off the largest fitting value and handles the rest, so 1994 becomes M +
        // CM + XC + IV = MCMXCIV.
        return romanTable.get(key) + romanNumberFromInt(input - key);
    }

    // MARK: OutputView
    @Override
    public void reuseButtonClicked(MathNode mathNode, View[] viewPath) {

    }

    // MARK: WatchAnAdOption delegate
    @Override
    public void requestAd(WatchAnAdOption option) {

    }

    /**
     * The ad-option callbacks do nothing on this screen.
     */
    @Override
    public void triggerAd(WatchAnAdOption option) {

    }

    /**
     * Keys under which the exercise is stashed in ObjectStorage and the course index is passed as
     * an intent extra.
     */
    private static final String courseExcerciseStorageKey = "courseExcerciseStorageKey";
    private static final String activeCourseIndexStorageKey = "activeCourseIndexStorageKey";

}
