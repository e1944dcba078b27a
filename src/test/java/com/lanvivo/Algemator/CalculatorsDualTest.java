/*
 * Opens each two-input calculator by its concept key and fills its boxes, either with setLatex or
 * key by key. It then presses go and reads the steps that the result screen builds from the
 * started intent. show waits for that screen by idling the main looper and sleeping in turns; go
 * returns its displaySteps, and last picks the final step, whose fallback text or formatted
 * content is compared. Some calculators first get a picker value or a switch set, with their
 * listener called by hand, before the inputs are set.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import algebra.OutputItem;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The calculators of two inputs (J8-J14): each opens from its concept as the topic list opens it,
 * gets its input typed, and the result screen shows the steps it computed.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsDualTest {

    /**
     * The normal of this plane is (2;-2;1), with length 3.
     */
    private static final String COORDINATE_PLANE = "E:2x_{1}-2x_{2}+x_{3}=4";

    private static <T extends TaskController> T open(String key) {
        return Calculators.<T>open(key).get();
    }

    /** Presses go and returns the steps the result screen shows. */
    private static ArrayList<OutputItem> go(TaskController calculator) throws Exception {
        return show(calculator).displaySteps;
    }

    /** Presses go and returns the result screen's view of the steps. */
    private static OutputView show(TaskController calculator) throws Exception {
        calculator.go();
        Intent result = null;
        // a failed calculation ends the calculation without a result screen
        for (int wait = 0; wait < 300 && result == null && calculator.inCalculation; wait++) {
            // Each round runs 50 ms of looper time, checks for a started activity and then sleeps
            // 20 ms; the wait gives up after 300 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            result = shadowOf(calculator).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("no result screen", result);
        return Robolectric.buildActivity(OutputController.class, result).setup().get().output;
    }

    private static OutputItem last(ArrayList<OutputItem> steps) {
        return steps.get(steps.size() - 1);
    }

    private static void type(TaskController calculator, String... keys) {
        // Keys go to the box that is in edit, so the caller starts the edit or moves to the next
        // box itself.
        for (String key : keys) calculator.insertLatex(key);
    }

    @Test
    public void theLeastCommonMultipleOfTwoTypedNumbers() throws Exception {
        TaskController lcm = open("fr_kgv");
        // Box 0 is put in edit first, and jumpToNextTextField moves the input to the second box,
        // so 4 and 6 land in different boxes; lcm(4;6)=12.
        lcm.labels[0].startEdit();
        type(lcm, "4");
        lcm.jumpToNextTextField();
        type(lcm, "6");
        assertEquals("\\text{lcm}\\left( 4;6\\right) =12", last(go(lcm)).fallbackText);
    }

    @Test
    public void aNumberTypedIntoTheNumberBoxBecomesARomanNumeral() throws Exception {
        TaskController roman = open("b_rom");
        // The number box is picked by its title rather than by position.
        EditableLatexLabel number = roman.labels[0].titleLabel.getText().toString().equals("Number") ? roman.labels[0] : roman.labels[1];
        number.startEdit();
        // 2000 is MM, 20 is XX and 4 is IV.
        type(roman, "2", "0", "2", "4");
        assertEquals("MMXXIV", last(go(roman)).fallbackText);
    }

    @Test
    public void theCrossProductOfTwoVectors() throws Exception {
        TaskController product = open("m_p");
        assertEquals("Cross product", ContentParser.sharedInstance.getConceptByKey("m_p").title);
        product.labels[0].setLatex("\\begin{pmatrix}1\\\\2\\\\2\\end{pmatrix}");
        product.labels[1].setLatex("\\begin{pmatrix}3\\\\0\\\\4\\end{pmatrix}");
        // (1;2;2)×(3;0;4)=(2·4-2·0; 2·3-1·4; 1·0-2·3)=(8;2;-6).
        assertEquals("\\begin{pmatrix}8\\\\ 2\\\\ -6\\end{pmatrix}", last(go(product)).content.formatLatex(false));
    }

    /** The task line with the inputs in it shows them as formulas, its words as text. */
    @Test
    public void theTaskLineDrawsTheInputsAsFormulas() throws Exception {
        TaskController dependence = open("m_dep");
        dependence.labels[0].setLatex("\\begin{pmatrix}1\\\\2\\end{pmatrix}");
        dependence.labels[1].setLatex("\\begin{pmatrix}2\\\\4\\end{pmatrix}");
        OutputView output = show(dependence);
        // The expected line goes through a LatexLabel of its own, so both sides are compared in
        // the form a label keeps its LaTeX.
        LatexLabel task = new LatexLabel(output.getContext());
        task.setLatex("\\text{Is }\\begin{pmatrix}1\\\\ 2\\end{pmatrix} \\text{ a multiple of }\\begin{pmatrix}2\\\\ 4\\end{pmatrix}? ");
        assertEquals(task.getLatex(), output.mathLabels.get(0).getLatex());
    }

    @Test
    public void theIntersectionOfTwoGraphs() throws Exception {
        // x^2=x+2 gives x^2-x-2=0, with the zeros 2 and -1.
        TaskController cut = open("f_cut");
        cut.labels[0].setLatex("x^{2}");
        cut.labels[1].setLatex("x+2");
        assertEquals("x_{1}=2,\\; x_{2}=-1", last(go(cut)).fallbackText);
    }

    @Test
    public void theDistanceOfAPointFromALineGoesThroughThePlanePerpendicularToIt() throws Exception {
        CustomDualVectorController distance = open("v_dps");
        distance.dimSwitch.setChecked(true);
        distance.labels[0].setLatex("\\left( 1;2;3\\right)");
        distance.labels[1].setLatex("g:x=\\begin{pmatrix}1\\\\0\\\\0\\end{pmatrix}+r\\cdot \\begin{pmatrix}1\\\\1\\\\0\\end{pmatrix}");
        // The point minus the base point is (0;2;3), and its product with (1;1;0) is 2, as is
        // (1;1;0)·(1;1;0), so the foot is at r=1, (2;1;0); the point differs from it by (-1;1;3),
        // whose length is √11.
        assertEquals("\\sqrt{11}", last(go(distance)).content.formatLatex(false));
    }

    @Test
    public void distancesFromAPlaneAreMeasuredInItsHesseNormalFormWhateverFormItIsTypedIn() throws Exception {
        CustomDualVectorController distance = open("v_dpe");
        // NumberPicker.setValue does not call the value-change listener, so formChanged is called
        // by hand to make the controller take the new form.
        distance.formPicker2.setValue(1);
        distance.formChanged.onValueChange(distance.formPicker2, 0, 1);
        distance.labels[0].setLatex("\\left( 1;2;3\\right)");
        // At (1;2;3) the left side minus 4 is 2-4+3-4=-3, and divided by the normal's length 3
        // that is -1.
        distance.labels[1].setLatex(COORDINATE_PLANE);
        // the Hesse normal form gives -1 at the point: a distance is its absolute value
        assertEquals("1", last(go(distance)).content.formatLatex(false));
    }

    @Test
    public void theDistanceOfSkewLinesIsTakenInThePlanesHesseNormalForm() throws Exception {
        CustomDualVectorController distance = open("v_dss");
        distance.dimSwitch.setChecked(true);
        distance.labels[0].setLatex("g:x=\\begin{pmatrix}1\\\\0\\\\0\\end{pmatrix}+r\\cdot \\begin{pmatrix}1\\\\1\\\\0\\end{pmatrix}");
        distance.labels[1].setLatex("h:x=\\begin{pmatrix}0\\\\1\\\\5\\end{pmatrix}+s\\cdot \\begin{pmatrix}2\\\\0\\\\1\\end{pmatrix}");
        // The common normal is (1;1;0)×(2;0;1)=(1;-1;-2), of length √6; the base points differ by
        // (-1;1;5), whose product with it is -1-1-10=-12, so the distance is 12/√6.
        assertEquals("\\frac{12}{\\sqrt{6}}", last(go(distance)).content.formatLatex(false));
    }

    /**
     * Two planes meet in a line: solved for r when r's direction leaves the first plane, else with
     * the directions exchanged; the line keeps its point whatever its direction is shortened to.
     */
    @Test
    public void twoPlanesIntersectInALineThroughAPointOfBoth() throws Exception {
        // In the second row, x_1=2 turns 2x_1-2x_2+x_3=4 into x_3=2x_2, so the line runs through
        // (2;0;0) with direction (0;1/2;1).
        String[][] cases = {
            {"E:x_{3}=3", "\\begin{pmatrix}2\\\\ 0\\\\ 3\\end{pmatrix}+s\\cdot \\begin{pmatrix}0\\\\ 1\\\\ 0\\end{pmatrix}"},
            {COORDINATE_PLANE, "\\begin{pmatrix}2\\\\ 0\\\\ 0\\end{pmatrix}+s\\cdot \\begin{pmatrix}0\\\\ \\frac{1}{2}\\\\ 1\\end{pmatrix}"}};
        for (String[] planes : cases) {
            // A new calculator for each row, with both pickers set to 1 and each change passed to
            // the listener before the planes are set.
            CustomDualVectorController intersection = open("v_cee");
            intersection.formPicker1.setValue(1);
            intersection.formChanged.onValueChange(intersection.formPicker1, 0, 1);
            intersection.formPicker2.setValue(1);
            intersection.formChanged.onValueChange(intersection.formPicker2, 0, 1);
            intersection.labels[0].setLatex(planes[0]);
            intersection.labels[1].setLatex("F:x_{1}=2");
            assertEquals("g:\\vec{x}=" + planes[1], last(go(intersection)).fallbackText);
        }
    }

    @Test
    public void aCoordinatePlaneConvertsToItsParametricForm() throws Exception {
        CustomPlainController conversion = open("v_ce");
        conversion.formPicker1.setValue(1);
        conversion.formPicker2.setValue(0);
        // Both pickers are set first, then a single ACTION_UP touch on the first picker lets the
        // controller read them.
        conversion.formChanged.onTouch(conversion.formPicker1, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        conversion.labels[0].setLatex(COORDINATE_PLANE);
        // Check: (0;0;4) gives 4 in 2x_1-2x_2+x_3, and both directions give 0 there, 2-0-2=0 and
        // 0-2+2=0.
        assertEquals("E:\\vec{x}=\\begin{pmatrix}0\\\\ 0\\\\ 4\\end{pmatrix}+r\\cdot \\begin{pmatrix}1\\\\ 0\\\\ -2\\end{pmatrix}+s\\cdot \\begin{pmatrix}0\\\\ 1\\\\ 2\\end{pmatrix}",
                last(go(conversion)).fallbackText);
    }

    @Test
    public void thePlaneThroughThreePointsInCoordinateForm() throws Exception {
        CustomPlainCreationController creation = open("v_efp");
        creation.formPicker.setValue(1);
        creation.labels[0].setLatex("\\left( 1;2;3\\right)");
        creation.labels[1].setLatex("\\left( 4;6;3\\right)");
        creation.labels[2].setLatex("\\left( 0;0;1\\right)");
        // All three points satisfy it: -8+12-6=-2, -32+36-6=-2 and -2·1=-2 for (0;0;1).
        assertEquals("E:-8x_1+6x_2-2x_3=-2", last(go(creation)).fallbackText);
    }
}
