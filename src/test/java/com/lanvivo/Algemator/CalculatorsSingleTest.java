package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import algebra.LinearAlgebraSteps;
import algebra.Messages;
import algebra.OutputItem;
import algebra.StepLog;
import algebra.SymbolNode;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The one-box calculator (GeneralSingleTextFieldController): opened from its concept as the topic
 * list opens it, typed into through its keyboard, its result read on the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsSingleTest {

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Taps the box and types through the keyboard's listener: "^" is the exponent key, ">" the
     * key that leaves a field, "[2x2]" the matrix key, any other text the key that writes it.
     */
    private static TaskController type(ActivityController<TaskController> controller, String... keys) {
        TaskController calculator = controller.get();
        // Tapping the first box routes the keys into it.
        calculator.labels[0].startEdit();
        for (String key : keys) {
            // After "^" the keys go into the exponent until ">" leaves it.
            if (key.equals("^")) calculator.addSuperscript();
            else if (key.equals(">")) calculator.next();
            else if (key.equals("[2x2]")) calculator.insertMatrix(2, 2);
            else calculator.insertLatex(key);
        }
        return calculator;
    }

    /** The go key of the keyboard; the result screen the calculation opens, or null. */
    private static ActivityController<OutputController> go(TaskController calculator) throws InterruptedException {
        // The stash is emptied first so nothing from an earlier go is left in it.
        ObjectStorage.sharedInstance.stash = null;
        calculator.go();
        for (int wait = 0; wait < 500; wait++) {
            settle();
            // The started screen is checked before inCalculation, so a screen started as the
            // calculation ends is still caught.
            Intent started = shadowOf(calculator).getNextStartedActivity();
            if (started != null) {
                assertEquals(OutputController.class.getName(), started.getComponent().getClassName());
                return Robolectric.buildActivity(OutputController.class, started).setup();
            }
            // Null means the calculation ended without opening a result screen.
            if (!calculator.inCalculation) return null;
            Thread.sleep(20);
        }
        throw new AssertionError("no result");
    }

    /** The last line of the steps shown, without the invisible digits that align columns. */
    private static String lastLine(OutputController screen) {
        OutputView output = screen.output;
        // The last result label is read when there is one, else the last formula line.
        LatexLabel last = output.calcresults.isEmpty()
                ? output.mathLabels.get(output.mathLabels.size() - 1)
                : output.calcresults.get(output.calcresults.size() - 1).math;
        // The subscripted form is matched first so its braces do not remain; the bare form is
        // removed as well.
        return last.getLatex().replaceAll("_\\{\\\\color\\{#00000000\\}\\{0\\}\\}|\\\\color\\{#00000000\\}\\{0\\}", "");
    }

    /** The latex as a label of the screen shows it and writes it back. */
    private static String asShown(OutputController screen, String latex) {
        LatexLabel label = new LatexLabel(screen);
        label.setLatex(latex);
        // An empty rewrite would make an empty line match vacuously.
        assertFalse(latex, label.getLatex().isEmpty());
        return label.getLatex();
    }

    @Test
    public void anAdditionIsWrittenInColumns() throws Exception {
        // 123 + 456 = 579.
        OutputController screen = go(type(Calculators.open("b_add"), "1", "2", "3", "+", "4", "5", "6")).get();
        assertEquals(asShown(screen, "579"), lastLine(screen));
        assertEquals("b_add", screen.calculationKey);
    }

    @Test
    public void theDivisorsOfANumberAreListed() throws Exception {
        OutputController screen = go(type(Calculators.open("fr_set"), "3", "6")).get();
        // 36 = 2^2·3^2 has (2+1)(2+1) = 9 divisors.
        assertEquals(asShown(screen, "T_{36}=\\{ 1;2;3;4;6;9;12;18;36\\}"), lastLine(screen));
    }

    @Test
    public void aQuadraticEquationHasTwoSolutions() throws Exception {
        // ">" after the 2 keeps "-5x+6=0" out of the exponent.
        OutputController screen = go(type(Calculators.open("eq_eq"), "x", "^", "2", ">", "-", "5", "x", "+", "6", "=", "0")).get();
        assertEquals(asShown(screen, "x_{1}=3,\\; x_{2}=2"), lastLine(screen));
    }

    @Test
    public void theDerivativeOfAPower() throws Exception {
        OutputController screen = go(type(Calculators.open("f_de"), "x", "^", "3")).get();
        assertEquals(asShown(screen, "f^{\\apo}\\left( x\\right) =3x^{2}"), lastLine(screen));
    }

    @Test
    public void anAntiderivativeEndsWithItsConstant() throws Exception {
        // 3x^2 integrates to x^3 and 2x to x^2.
        OutputController screen = go(type(Calculators.open("f_uin"), "3", "x", "^", "2", ">", "+", "2", "x")).get();
        assertEquals(asShown(screen, "F\\left( x\\right) =x^{3}+x^{2}+C"), lastLine(screen));
    }

    @Test
    public void theDeterminantOfATwoByTwoMatrix() throws Exception {
        // a digit typed into an empty cell moves on to the next cell
        OutputController screen = go(type(Calculators.open("m_d"), "[2x2]", "2", "1", "1", "3")).get();
        // 2·3 - 1·1 = 5.
        assertEquals(asShown(screen, "5"), lastLine(screen));
    }

    /** J24: the groups of a result open and close, a detail level more shows the optional steps, "use result" puts it into the box. */
    @Test
    public void aResultIsReadInGroupsAndDetailLevelsAndUsedAgain() throws Exception {
        ActivityController<TaskController> controller = Calculators.open("f_sim");
        // 5x - 4x + 4 gives x + 4.
        OutputController screen = go(type(controller, "2", "x", "+", "3", "x", "-", "4", "(", "x", "-", "1", ")")).get();
        OutputView output = screen.output;
        // The counter reads 1 after the first result of the run.
        assertEquals(1, screen.getSharedPreferences(SharedPreferenceConstants.calculationPreferences, 0)
                .getInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, 0));

        int shown = output.getChildCount();
        // A tap opens the first group, adding views; a second tap closes it to the same count.
        Touch.tap(output.stepGroups.get(0));
        assertTrue(output.getChildCount() > shown);
        Touch.tap(output.stepGroups.get(0));
        assertEquals(shown, output.getChildCount());

        int lines = output.mathLabels.size();
        // One click raises the detail level to 2.
        screen.detailLevelView.performClick();
        assertEquals(2, screen.detailLevelView.detailLevel);
        assertTrue(output.mathLabels.size() > lines);

        // The calculator is paused as under the result screen; the box is read only after it
        // resumes.
        controller.pause();
        output.reuseButtons.get(output.reuseButtons.size() - 1).getLabel().performClick();
        // Using a result closes the result screen.
        assertTrue(screen.isFinishing());
        controller.resume();
        assertEquals(asShown(screen, "x+4"), controller.get().labels[0].getLatex());
    }

    private static OutputItem last(StepLog log) {
        return log.steps.get(log.steps.size() - 1);
    }

    /**
     * The function tasks as the one-box calculator calls them: the vertex form completes the
     * square, the monotonicity intervals run from left to right, an even function is symmetric
     * to the y-axis, a definite integral typed into the box's template (no dx) is taken in x.
     */
    @Test
    public void functionTasksGiveTheRightAnswer() throws Exception {
        // x^2 - 4x = (x - 2)^2 - 4.
        assertEquals("\\left( x-2\\right) ^{2}-4", last(LinearAlgebraSteps.functionSteps("x^{2}-4x", "f_add")).content.formatLatex(false));
        // f' = 3x^2 - 3 is 0 at -1 and 1; the last interval is the last step and the middle one
        // the step before it.
        StepLog monotonicity = LinearAlgebraSteps.analyzeSignIntervals("x^{3}-3x", null, "f_mon");
        assertEquals("\\text{increasing on }\\left( 1,\\infty \\right)", last(monotonicity).fallbackText);
        assertEquals("\\text{decreasing on }\\left( -1,1\\right)", monotonicity.steps.get(monotonicity.steps.size() - 2).fallbackText);
        // Only even powers occur, so f(-x) = f(x).
        assertEquals(Messages.getString("cas_functions_126"), last(LinearAlgebraSteps.explainSymmetry("x^{4}-2x^{2}", null, "f_sym")).text);
        // The integral of x^2 from 0 to 2 is 8/3.
        assertEquals("\\frac{8}{3}", last(LinearAlgebraSteps.computeExpression("\\int^{2}_{0}x^{2}", "f_din")).content.formatLatex(false));
    }

    /** A value put in for x replaces -x too: the y-intercept, the extremum's value. */
    @Test
    public void aValuePutInForXReplacesANegativeX() throws Exception {
        SymbolNode x = new SymbolNode(false, "x");
        // f(0) = -6.
        assertEquals("-6", last(LinearAlgebraSteps.analyzeFunction("x^{2}-x-6", x, "f_nst")).content.formatLatex(false));
        // The vertex is at x = 1/2, with 1/4 - 1/2 = -1/4.
        assertEquals("x_{1}=\\left( \\frac{1}{2};-\\frac{1}{4}\\right) ", last(LinearAlgebraSteps.simplifyExpression("x^{2}-x", x, "f_ext")).fallbackText);
    }

    /** A calculation the engine refuses (a difference below 0 in columns) ends in the error dialog. */
    @Test
    public void aRefusedCalculationEndsInTheErrorDialog() throws Exception {
        // 100 - 256 is below 0.
        TaskController calculator = type(Calculators.open("b_sub"), "1", "0", "0", "-", "2", "5", "6");
        assertNull(go(calculator));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the calculator's own string resource.
        assertEquals(calculator.getString(R.string.general_156), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anEmptyBoxIsNotCalculated() throws Exception {
        // No key is typed, so the box stays empty.
        TaskController calculator = type(Calculators.open("b_add"));
        calculator.labels[0].endEdit();
        // An empty box hides the go key.
        assertEquals(View.GONE, calculator.storedGoButton.getVisibility());
        assertNull(go(calculator));
        // No error dialog either: nothing was calculated.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
