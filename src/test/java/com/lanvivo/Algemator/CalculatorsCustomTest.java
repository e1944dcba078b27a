/*
 * Drives each calculator the way a user would. type starts editing a box, sends key LaTeX or
 * cursor and delete commands, ends the edit and lets the main looper run. go presses go, polls
 * until the controller starts the result activity, then builds that activity and reads its result
 * labels and formula labels as LaTeX. Spaces are removed from what is read, so expected strings
 * are written without them, as in \text{to}. Each test either compares the first label read or
 * checks that given strings are among all of them.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J15-J23: the single-purpose calculators, each opened from its concept as the topic list opens
 * it, typed into with the keyboard, and read on the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsCustomTest {

    /**
     * Lets main-thread work posted after an edit or a calculation run for 200 ms of looper time.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static <T extends TaskController> T open(String key) {
        return Calculators.<T>open(key).get();
    }

    /** Types into the box with the keyboard: each key's LaTeX, "<" moves left, "⌫" deletes. */
    private static void type(TaskController calculator, int box, String... keys) {
        // Keys go to whichever box is in edit, so each call opens exactly one box and closes it
        // afterwards.
        calculator.labels[box].startEdit();
        for (String key : keys) {
            if (key.equals("<")) calculator.previous();
            else if (key.equals("⌫")) calculator.backspace();
            else calculator.insertLatex(key);
        }
        calculator.labels[box].endEdit();
        settle();
    }

    /** The keyboard's go, then the result screen with what the calculator hands it: its LaTeX, without spaces. */
    private static List<String> go(TaskController calculator) throws InterruptedException {
        calculator.go();
        Intent started = null;
        // Each round sleeps 20 ms in real time, runs the looper and checks for a started activity;
        // the wait stops after 500 rounds, or once the controller has left its calculation.
        for (int i = 0; i < 500 && started == null && calculator.inCalculation; i++) {
            Thread.sleep(20);
            settle();
            started = shadowOf(calculator).getNextStartedActivity();
        }
        // If the calculation ended without starting the result screen, started is still null and
        // the test fails here.
        assertNotNull("no result screen", started);
        OutputView output = Robolectric.buildActivity(OutputController.class, started).setup().get().output;
        List<String> shown = new ArrayList<>();
        // Result labels are read before the other formula labels, so get(0) is the first result.
        for (ResultLabel result : output.calcresults) shown.add(result.math.getLatex().replace(" ", ""));
        for (LatexLabel math : output.mathLabels) shown.add(math.getLatex().replace(" ", ""));
        return shown;
    }

    private static void assertShown(List<String> shown, String... expected) {
        for (String latex : expected) assertTrue(latex + " not in " + shown, shown.contains(latex));
    }

    @Test
    public void abcFormulaFromTheCoefficients() throws Exception {
        // Boxes 1, 2 and 3 take a=2, b=3 and c=-2, which gives the zeros 1/2 and -2.
        CustomAbcController abc = open("r_abc");
        type(abc, 1, "2");
        type(abc, 2, "3");
        type(abc, 3, "-", "2");
        assertEquals("x_{1}=\\frac{1}{2},\\text{}x_{2}=-2", go(abc).get(0));
    }

    @Test
    public void pqFormulaFromTheFunction() throws Exception {
        CustomPqController pq = open("r_pq");
        // x^2-5x+6 has the zeros 3 and 2.
        type(pq, 0, "x^{2}", "-", "5", "x", "+", "6");
        assertEquals("x_{1}=3,\\text{}x_{2}=2", go(pq).get(0));
    }

    /** By a given zero: the divisor x - 1 is built from the variable found in the term. */
    @Test
    public void polynomialDivisionByAZero() throws Exception {
        CustomPolyDivController division = open("f_pd");
        // The keys 1 and 1 typed one after the other make 11; dividing x^3-6x^2+11x-6 by x-1
        // leaves x^2-5x+6.
        type(division, 0, "x^{3}", "-", "6", "x^{2}", "+", "1", "1", "x", "-", "6");
        type(division, 1, "1");
        assertEquals("x^{2}-5x+6", go(division).get(0));
    }

    @Test
    public void percentageValueFromPercentageAndBaseValue() throws Exception {
        CustomSmalltripleController percent = open("b_pe");
        // 15 percent of 1000 is 1000·15/100=150.
        type(percent, 0, "1", "5");
        type(percent, 1, "1", "0", "0", "0");
        assertEquals("150", go(percent).get(0));
    }

    @Test
    public void ruleOfThreeFindsTheMissingNumber() throws Exception {
        CustomThreesomeController threesome = open("b_d");
        // 2 is to 8 as 3 is to 12, since 8/2·3=12.
        type(threesome, 0, "2");
        type(threesome, 1, "8");
        type(threesome, 2, "3");
        assertEquals("3\\text{to}12", go(threesome).get(0));
    }

    @Test
    public void unitConversionThroughTheBaseUnit() throws Exception {
        CustomUnitController units = open("u_cv");
        // With the pickers as they open, 10 ml times the factor 0.001 gives 0.01 l, and both the
        // worded line and the factor line must be shown.
        type(units, 0, "1", "0");
        assertShown(go(units), "10\\text{millilitres}=0.01\\text{litres}", "10ml\\cdot0.001=0.01l");
    }

    /** Every kind converts through one base unit, which each factor of the kind is taken against. */
    @Test
    public void unitFactorsOfEachKindAgainstItsBaseUnit() throws Exception {
        // Each row holds the concept key, the from and to picker indices, the keys to type and the
        // expected first result.
        String[][] conversions = {
                {"u_cw", "4", "7", "1", "1\\text{tonne}=2204.62442018\\text{pounds}"},
                {"u_cs", "0", "1", "1", "0", "10\\text{kilometresperhour}=6.2150404\\text{milesperhour}"},
                {"u_ca", "1", "0", "1", "1\\text{radian}=57.29577951\\text{degrees}"},
                {"u_ct", "9", "8", "1", "1\\text{year}=12\\text{months}"},
        };
        for (String[] conversion : conversions) {
            CustomUnitController units = open(conversion[0]);
            units.fromPicker.setValue(Integer.parseInt(conversion[1]));
            units.toPicker.setValue(Integer.parseInt(conversion[2]));
            long now = android.os.SystemClock.uptimeMillis();
            // The controller's touch listener gets an ACTION_UP event, so it reads the picker
            // values set above before anything is typed.
            units.unitChanged.onTouch(units.toPicker, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
            // The keys are what lies between the three leading entries and the expected string, so
            // the u_cs row types 1 and then 0.
            String[] keys = new String[conversion.length - 4];
            System.arraycopy(conversion, 3, keys, 0, keys.length);
            type(units, 0, keys);
            // The assertion message is the concept key, so a failure names the kind of unit that
            // broke.
            assertEquals(conversion[0], conversion[conversion.length - 1], go(units).get(0));
        }
    }

    @Test
    public void sphereFromItsRadius() throws Exception {
        CustomGeoController sphere = open("g_kug");
        // Radius 2 in box 1 gives d=2·2=4 and V=4/3·π·2^3=32π/3≈33.51032.
        type(sphere, 1, "2");
        assertShown(go(sphere), "d=4", "V=\\frac{32\\pi}{3}\\approx33.51032");
    }

    /**
     * The triangle's angles in degrees, each the principal value of the arccosine; a second
     * triangle on the same formulas is solved afresh.
     */
    @Test
    public void triangleAnglesFromItsSidesInDegrees() throws Exception {
        CustomGeoController triangle = open("g_d");
        type(triangle, 0, "3");
        type(triangle, 1, "4");
        type(triangle, 2, "5");
        // Sides 3, 4 and 5 form a right triangle, so γ=90 and the area is 3·4/2=6.
        assertShown(go(triangle), "\\alpha=36.8699", "\\gamma=90", "A=6");
        // Opening the concept again builds a new controller, so nothing carries over from the
        // first triangle.
        triangle = open("g_d");
        type(triangle, 0, "5");
        type(triangle, 1, "5");
        type(triangle, 2, "8");
        // With sides 5, 5 and 8 the height on the side of 8 is 3, since 5^2=4^2+3^2, so the area
        // is 8·3/2=12 after the sine formula.
        assertShown(go(triangle), "\\beta=36.8699", "A=\\frac{25\\cdot\\sin\\left(\\frac{26565051}{250000}\\right)}{2}\\approx12");
    }

    /** The rhombus from its diagonals: the side first, then the angle from the cosine of its half. */
    @Test
    public void rhombusFromItsDiagonals() throws Exception {
        CustomGeoController rhombus = open("g_rou");
        type(rhombus, 0, "6");
        type(rhombus, 1, "8");
        // Half diagonals of 3 and 4 give a=5, a perimeter of 4·5=20 and an area of 6·8/2=24.
        assertShown(go(rhombus), "a=5", "\\alpha=\\frac{26565051}{250000}\\approx106.2602", "u=20", "A=24");
    }

    /** The points are typed into their point templates (0;0). */
    @Test
    public void linearFunctionThroughTwoPoints() throws Exception {
        CustomLinearController linear = open("f_l");
        // From the end of (0;0), one step left and a delete replace the second 0 with 2, then two
        // steps left and a delete replace the first 0 with 1, giving (1;2); box 2 gets (3;6) the
        // same way, so the slope is (6-2)/(3-1)=2 and the intercept is 2-2·1=0.
        type(linear, 0, "<", "⌫", "2", "<", "<", "⌫", "1");
        type(linear, 2, "<", "⌫", "6", "<", "<", "⌫", "3");
        assertEquals("y=2x", go(linear).get(0));
    }

    @Test
    public void systemOfTwoLinearEquations() throws Exception {
        CustomLGSController system = open("eq_lgs");
        // Adding the two equations gives 3x=6, so x=2 and y=1.
        type(system, 0, "2", "x", "+", "y", "=", "5");
        type(system, 1, "x", "-", "y", "=", "1");
        assertEquals("x=2,\\text{}y=1", go(system).get(0));
    }
}
