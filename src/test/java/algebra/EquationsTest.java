/*
 * Each test runs an engine entry point on a LaTeX input and checks two things: the final result
 * line and a few formulas or step titles that the working must contain. solving takes the last
 * step of the equation log as the working, and result reads that step's last result after
 * asserting it is a final result. shown flattens texts and formulas depth-first, so a check finds
 * a formula however deeply it is nested. Expected texts are read with Messages.getString by key
 * rather than written out.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calculators that solve, through the engine entry points their controllers call: equations
 * and inequalities (eq_eq, eq_ieq), the abc formula and a point on a line (a linear system); the
 * result line and the steps that lead to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EquationsTest {

    /** The solving step of the equation calculator: the working, with the result as its result. */
    private static StepWithSubsteps solving(String input, SymbolNode variable, String mode) throws CalculationException {
        // The mode string is passed for both of the last two parameters, and the cast only works
        // when the log ends in a step with substeps.
        StepLog log = LinearAlgebraSteps.solveEquation(input, variable, mode, mode);
        return (StepWithSubsteps) log.steps.get(log.steps.size() - 1);
    }

    private static String result(StepWithSubsteps solving) {
        OutputItem last = solving.results.get(solving.results.size() - 1);
        // Asserting the type here makes every caller fail on a working that ends without a final
        // result, rather than compare some other line.
        assertEquals(StepType.FinalResult, last.itemType);
        // The fallback text is preferred, and text is used only when it is null.
        return last.fallbackText != null ? last.fallbackText : last.text;
    }

    /** The formulas and the titles of the steps, nested ones too. */
    private static ArrayList<String> shown(ArrayList<OutputItem> items) throws CalculationException {
        ArrayList<String> shown = new ArrayList<>();
        for (OutputItem item : items) {
            shown.add(item.text);
            // content is null on items that carry only words, so only real formulas are added as
            // LaTeX.
            if (item.content != null) shown.add(item.content.formatLatex(false));
            // Substeps are added right after their parent, so the list is in depth-first order.
            if (item instanceof StepWithSubsteps) shown.addAll(shown(((StepWithSubsteps) item).substeps));
        }
        return shown;
    }

    /**
     * Subtracting 3 turns 2x+3=7 into 2x=4, then x=4/2 and x=2, and both intermediate lines must
     * appear among the substeps.
     */
    @Test
    public void linearEquationsAndInequalitiesIsolateTheVariable() throws CalculationException {
        StepWithSubsteps equation = solving("2x+3=7", null, "eq_eq");
        assertEquals("x=2", result(equation));
        assertTrue(shown(equation.substeps).toString(), shown(equation.substeps).containsAll(Lists.listOf("2x=4", "x=\\frac{4}{2}")));
        assertEquals("x>2", result(solving("2x+1>5", null, "eq_ieq")));
        // dividing by a negative number turns the sign around
        assertEquals("x\\leq 2", result(solving("-2x+4\\geq 0", null, "eq_ieq")));
    }

    /**
     * x^2-5x+6 has the zeros 3 and 2, listed 3 first; x^2+1=0 has no real zero, so its result is
     * the text under cas_equations_18 instead of a formula.
     */
    @Test
    public void quadraticsGoThroughThePqFormula() throws CalculationException {
        StepWithSubsteps two = solving("x^{2}-5x+6=0", null, "eq_eq");
        assertEquals("x_{1}=3,\\; x_{2}=2", result(two));
        assertTrue(shown(two.substeps).contains(Messages.getString("polynomialhelpers_35")));
        StepWithSubsteps none = solving("x^{2}+1=0", null, "eq_eq");
        assertEquals(Messages.getString("cas_equations_18"), result(none));
    }

    /**
     * 1-6+11-6=0, so 1 is a zero, and dividing by x-1 leaves x^2-5x+6 with the zeros 2 and 3; the
     * titles under general_15 and polynomialhelpers_34 must appear among the steps.
     */
    @Test
    public void aCubicIsDividedByAGuessedZero() throws CalculationException {
        StepWithSubsteps cubic = solving("x^{3}-6x^{2}+11x-6=0", null, "eq_eq");
        assertEquals("x_{1}=1,\\; x_{2}=2,\\; x_{3}=3", result(cubic));
        assertTrue(shown(cubic.substeps).containsAll(Lists.listOf(Messages.getString("general_15"), Messages.getString("polynomialhelpers_34"))));
    }

    @Test
    public void otherInequalitiesAreDecidedBetweenTheZerosAndOtherEquationsBySearch() throws CalculationException {
        // x^2-4 is zero at -2 and 2, positive outside them and at most zero between them, which
        // gives the union below and the closed interval after it.
        assertEquals("x<-2\\;\\text{or}\\;x>2", result(solving("x^{2}-4>0", null, "eq_ieq")));
        assertEquals("-2\\leq x\\leq 2", result(solving("x^{2}-4\\leq 0", null, "eq_ieq")));
        // 1/x=2 gives x=1/2.
        assertEquals("x=\\frac{1}{2}", result(solving("\\frac{1}{x}=2", null, "eq_eq")));
        // an odd root of a negative number is negative
        assertEquals("x=-8", result(solving("\\sqrt[3]{x}=-2", null, "eq_eq")));
    }

    @Test
    public void anEquationWithoutTheVariableHoldsAlwaysOrNever() throws CalculationException {
        // the equation suggestion passes the variable x along
        SymbolNode x = new SymbolNode(false, "x");
        // 0=1 never holds and 2x+1=1+2x holds for every x, so each result is the text under its
        // own key rather than a value.
        assertEquals(Messages.getString("cas_functions_119"), result(solving("0=1", x, "eq_eq")));
        assertEquals(Messages.getString("cas_functions_118"), result(solving("2x+1=1+2x", x, "eq_eq")));
    }

    @Test
    public void theAbcFormulaSolvesAQuadraticTerm() throws CalculationException {
        // With a=2, b=3 and c=-2 the discriminant is 9+16=25 with root 5, so the working shows
        // (-3±5)/4, which gives 1/2 and -2.
        StepLog abc = LinearAlgebraSteps.solveQuadratic("2x^{2}+3x-2", null, null, null, "abc");
        OutputItem last = abc.steps.get(abc.steps.size() - 1);
        assertEquals(StepType.FinalResult, last.itemType);
        assertEquals("x_{1}=\\frac{1}{2},\\; x_{2}=-2", last.fallbackText);
        assertTrue(shown(abc.steps).contains("\\frac{-3\\pm 5}{4}"));
    }

    @Test
    public void aPointLiesOnALineWhenItsSystemHasASolution() throws CalculationException {
        // The line has base point (1;2;3) and direction (1;1;1).
        String line = "g:x=\\begin{pmatrix}1\\\\2\\\\3\\end{pmatrix}+t\\cdot \\begin{pmatrix}1\\\\1\\\\1\\end{pmatrix}";
        // (3;4;5)-(1;2;3)=(2;2;2), so every row gives t=2 and the point lies on the line.
        StepLog on = LinearAlgebraSteps.buildLineSteps("(3;4;5)", line, "v_ips");
        assertEquals(Messages.getString("cas_linearalgebrastraights_16"), on.steps.get(on.steps.size() - 1).text);
        assertTrue(shown(on.steps).contains("t=2"));
        // Here the rows give t=2, t=2 and t=3, which contradict one another, so the last line is
        // the text under cas_linearalgebrastraights_17.
        StepLog off = LinearAlgebraSteps.buildLineSteps("(3;4;6)", line, "v_ips");
        assertEquals(Messages.getString("cas_linearalgebrastraights_17"), off.steps.get(off.steps.size() - 1).text);
        assertTrue(shown(off.steps).contains(Messages.getString("general_80")));
    }
}
