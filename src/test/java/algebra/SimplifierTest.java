/*
 * Runs the simplifying entry points on LaTeX inputs and compares the final result line, and
 * sometimes an intermediate term, as LaTeX. result asserts that the log ends in a final result and
 * formats its node, or reads its fallback text when it has no node. stepTerms collects the
 * formulas of top-level text steps only, in log order. The mode string passed with each input
 * picks the calculator. The last test checks that rejected input comes out as a
 * CalculationException.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calculators that simplify, through the engine entry points their controller calls: the
 * result line and the steps that lead to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SimplifierTest {

    private static String result(StepLog log) throws CalculationException {
        OutputItem last = log.steps.get(log.steps.size() - 1);
        assertEquals(StepType.FinalResult, last.itemType);
        // A result without a node is read from its fallback text, which can itself be null, as in
        // the unsolvable system below.
        return last.content != null ? last.content.formatLatex(false) : last.fallbackText;
    }

    private static ArrayList<String> stepTerms(StepLog log) throws CalculationException {
        ArrayList<String> terms = new ArrayList<>();
        for (OutputItem item : log.steps) {
            // Nested substeps are not visited, so only terms shown at the top level can be
            // matched.
            if (item.itemType == StepType.Text && item.content != null) terms.add(item.content.formatLatex(false));
        }
        return terms;
    }

    /**
     * 2x+3x is collected by factoring out x into (2+3)·x, which must appear as a step;
     * 2x+3x-4(x-1)=5x-4x+4=x+4, and √8=√(4·2)=2√2.
     */
    @Test
    public void simplifyATermCollectsExpandsAndCalculates() throws CalculationException {
        StepLog like = LinearAlgebraSteps.explainSteps("2x+3x", null, "f_sim");
        assertEquals("5x", result(like));
        assertTrue(stepTerms(like).toString(), stepTerms(like).contains("\\left( 2+3\\right) \\cdot x"));
        assertEquals("x^{2}+2x+1", result(LinearAlgebraSteps.explainSteps("\\left(x+1\\right)^{2}", null, "f_sim")));
        assertEquals("x+4", result(LinearAlgebraSteps.explainSteps("2x+3x-4\\left(x-1\\right)", null, "f_sim")));
        assertEquals("x^{3}", result(LinearAlgebraSteps.explainSteps("x\\cdot x^{2}", null, "f_sim")));
        assertEquals("2\\sqrt{2}", result(LinearAlgebraSteps.explainSteps("\\sqrt{8}", null, "f_sim")));
    }

    /**
     * x/x+0·y=1+0=1, and 4-(x+2)(x-2)=4-(x^2-4)=-x^2+8.
     */
    @Test
    public void signsAndNeutralElements() throws CalculationException {
        assertEquals("x", result(LinearAlgebraSteps.explainSteps("-\\left(-x\\right)", null, "f_sim")));
        assertEquals("5", result(LinearAlgebraSteps.explainSteps("3-\\left(-2\\right)", null, "f_sim")));
        assertEquals("-\\frac{1}{2}", result(LinearAlgebraSteps.explainSteps("\\frac{1}{-2}", null, "f_sim")));
        assertEquals("1", result(LinearAlgebraSteps.explainSteps("\\frac{x}{x}+0\\cdot y", null, "f_sim")));
        assertEquals("a^{2}-b^{2}", result(LinearAlgebraSteps.explainSteps("\\left(a+b\\right)\\left(a-b\\right)", null, "f_sim")));
        assertEquals("-x^{2}+8", result(LinearAlgebraSteps.explainSteps("4-\\left(x+2\\right)\\left(x-2\\right)", null, "f_sim")));
    }

    /** Numbers beyond the int and long ranges keep their value when rounded and written. */
    @Test
    public void largeNumbersAreWrittenInFull() throws CalculationException {
        // Each summand fits an int, but the sum 4000000000 is past the int maximum 2147483647.
        assertEquals("4000000000", result(LinearAlgebraSteps.explainSteps("2000000000+2000000000", null, "f_sim")));
        // 1e12 must be written out with all its zeros, not in exponent form.
        assertEquals("1000000000000", MathUtils.formatWithDigits(1e12, true, 10));
        // -3.5e20 is past the long range; the tolerance of 1e6 is tiny next to its size.
        assertEquals(-3.5e20, MathUtils.roundToSignificant(-3.5e20, 4, true), 1e6);
    }

    @Test
    public void fractionsAreReducedAddedAndMultiplied() throws CalculationException {
        // 6/8 divided by its gcd 2 gives 3/4; 1/3+1/4=4/12+3/12=7/12; 2/3·9/4=18/12=3/2;
        // (2x+4)/2=x+2.
        assertEquals("\\frac{3}{4}", result(LinearAlgebraSteps.explainQuotient("\\frac{6}{8}", "fr_cut")));
        assertEquals("\\frac{7}{12}", result(LinearAlgebraSteps.explainStepsWithFlag("\\frac{1}{3}+\\frac{1}{4}", null, "fr_add", true)));
        assertEquals("\\frac{3}{2}", result(LinearAlgebraSteps.explainSteps("\\frac{2}{3}\\cdot \\frac{9}{4}", null, "fr_mul")));
        assertEquals("x+2", result(LinearAlgebraSteps.explainSteps("\\frac{2x+4}{2}", null, "f_sim")));
    }

    @Test
    public void matricesAreAddedAndInverted() throws CalculationException {
        // The sum must be shown cell by cell before it is added: 2+1, 1+0, 1+4 and 3+2.
        StepLog sum = LinearAlgebraSteps.simplifyRationalTerms(
                "\\begin{pmatrix}2&1\\\\1&3\\end{pmatrix}+\\begin{pmatrix}1&0\\\\4&2\\end{pmatrix}", "m_c");
        assertEquals("\\begin{pmatrix}3&1\\\\ 5&5\\end{pmatrix}", result(sum));
        assertTrue(stepTerms(sum).contains("\\begin{pmatrix}2+1&1+0\\\\ 1+4&3+2\\end{pmatrix}"));
        // [[1,2],[3,4]] has determinant 1·4-2·3=-2, so its inverse is [[4,-2],[-3,1]] divided by
        // -2.
        assertEquals("\\begin{pmatrix}-2&1\\\\ \\frac{3}{2}&-\\frac{1}{2}\\end{pmatrix}",
                result(LinearAlgebraSteps.expandTerms("\\begin{pmatrix}1&2\\\\3&4\\end{pmatrix}", "m_i")));
    }

    @Test
    public void linearSystemsAreSolvedByElimination() throws CalculationException {
        // The solution checks out: 1+2+3=6, 2-1+1=2 and 1+1-1=1.
        assertEquals("x=1,\\; y=1,\\; z=1", result(LinearAlgebraSteps.determinantDisplay(
                Lists.listOf("x+2y+3z=6", "2x-y+z=2", "x+y-z=1"), "eq_lgs")));
        // Doubling 2a+b=1 gives 4a+2b=2, which contradicts 4a+2b=3, and this system ends in a line
        // without fallback text.
        StepLog none = LinearAlgebraSteps.determinantDisplay(Lists.listOf("2a+b=1", "4a+2b=3"), "eq_lgs");
        assertEquals(null, none.steps.get(none.steps.size() - 1).fallbackText);
    }

    @Test
    public void rejectedInputThrowsACalculationException() {
        for (String input : new String[]{"x+1", "\\frac{1}{"}) {
            // fail throws an AssertionError, which the catch below does not take, so any input
            // that is accepted fails the test.
            try {
                LinearAlgebraSteps.explainQuotient(input, "fr_cut");
                fail(input);
            } catch (CalculationException expected) {
                // the controller shows its error text for it
            }
        }
    }
}
