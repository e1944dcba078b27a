package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Derivatives, integrals and the step generators of the function, number and vector calculators,
 * through the engine entry points their controllers call.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculusTest {

    private static final SymbolNode X = new SymbolNode(false, "x");

    private static OutputItem last(StepLog log) {
        return log.steps.get(log.steps.size() - 1);
    }

    private static String result(StepLog log) throws CalculationException {
        OutputItem last = last(log);
        assertEquals(StepType.FinalResult, last.itemType);
        return last.content != null ? last.content.formatLatex(false) : last.fallbackText;
    }

    /** The texts of the steps and of the steps inside their groups. */
    private static ArrayList<String> texts(ArrayList<OutputItem> steps) {
        ArrayList<String> texts = new ArrayList<>();
        for (OutputItem step : steps) {
            texts.add(step.text);
            if (step instanceof StepWithSubsteps) texts.addAll(texts(((StepWithSubsteps) step).substeps));
        }
        return texts;
    }

    @Test
    public void derivativesBySumPowerProductAndChainRule() throws CalculationException {
        StepLog power = LinearAlgebraSteps.explainSimplifiedForm("x^{3}+2x", X, "f_de");
        assertEquals("3x^{2}+2", result(power));
        assertEquals("f^{\\apo}\\left( x\\right) =", last(power).prefix);
        assertTrue(texts(power.steps).containsAll(Lists.listOf(Messages.get("operatornode_34"), Messages.get("subtermnode_27"))));

        StepLog product = LinearAlgebraSteps.explainSimplifiedForm("\\sin\\left(x\\right)\\cdot x", X, "f_de");
        assertEquals("\\cos \\left( x\\right) \\cdot x+\\sin \\left( x\\right) ", result(product));
        assertTrue(texts(product.steps).contains(Messages.get("operatornode_58")));

        // the power rule of (2x+1)^3 leaves the inner derivative (2x+1)' to the next steps
        StepLog chain = LinearAlgebraSteps.explainSimplifiedForm("\\left(2x+1\\right)^{3}", X, "f_de");
        assertEquals("6\\cdot \\left( 2x+1\\right) ^{2}", result(chain));
        assertTrue(texts(chain.steps).contains(Messages.get("general_130")));

        assertEquals("2\\cdot \\cos \\left( 2x\\right) ", result(LinearAlgebraSteps.explainSimplifiedForm("\\sin\\left(2x\\right)", X, "f_de")));
        assertEquals("2e^{2x}", result(LinearAlgebraSteps.explainSimplifiedForm("e^{2x}", X, "f_de")));
        // the power a^x stays in its derivative
        assertEquals("a^{x}\\cdot \\ln \\left( a\\right) ", result(LinearAlgebraSteps.explainSimplifiedForm("a^{x}", X, "f_de")));
    }

    /** f_de2 differentiates the first derivative again; each derivative is a group with its result. */
    @Test
    public void secondDerivativeBuildsOnTheFirst() throws CalculationException {
        StepLog log = LinearAlgebraSteps.analyseStepwiseSolution("x^{3}-3x", X, true, false, "f_de2");
        StepWithSubsteps second = (StepWithSubsteps) last(log);
        assertEquals(Messages.get("calculus_2"), second.text);
        OutputItem value = second.results.get(second.results.size() - 1);
        assertEquals("f^{\\apo\\apo}\\left( x\\right) =", value.prefix);
        assertEquals("6x", value.content.formatLatex(false));
    }

    @Test
    public void integralsWithTheirConstantAndBounds() throws CalculationException {
        assertEquals("\\frac{x^{3}}{3}+C", result(LinearAlgebraSteps.expandExpression("\\int x^{2}dx", X, "f_uin")));
        assertEquals("\\frac{\\left( 2x+1\\right) ^{4}}{8}+C", result(LinearAlgebraSteps.expandExpression("\\left(2x+1\\right)^{3}", X, "f_uin")));
        assertEquals("-\\cos \\left( x\\right) +C", result(LinearAlgebraSteps.expandExpression("\\sin\\left(x\\right)", X, "f_uin")));
        // x^-1 has the logarithm for its integral, where the power rule would divide by zero
        assertEquals("\\ln \\left( x\\right) +C", result(LinearAlgebraSteps.expandExpression("x^{-1}", X, "f_uin")));
        // constant factors stay in the integral, and the ln of atan's integral is subtracted
        assertEquals("abx+C", result(LinearAlgebraSteps.expandExpression("a\\cdot b", X, "f_uin")));
        assertEquals("-\\frac{\\ln \\left( 1+x^{2}\\right) }{2}+x\\cdot \\atan \\left( x\\right) +C",
                result(LinearAlgebraSteps.expandExpression("\\atan\\left(x\\right)", X, "f_uin")));
        StepLog definite = LinearAlgebraSteps.computeExpression("\\int^{1}_{0}2xdx", "f_din");
        assertEquals("1", result(definite));
        assertTrue(texts(definite.steps).contains(Messages.get("calculus_11")));

        // no rule integrates e^(x^2): the steps end with the error
        OutputItem error = last(LinearAlgebraSteps.expandExpression("e^{x^{2}}", X, "f_uin"));
        assertEquals(StepType.Error, error.itemType);
        assertEquals(Messages.get("calculus_7"), error.text);
    }

    /** f_nor: the normal of log_2(x) at 4 goes through the function's value there, f(4) = 2. */
    @Test
    public void theNormalAtAPointTakesTheFunctionsValueThere() throws CalculationException {
        StepLog normal = LinearAlgebraSteps.buildLinearFunctionSteps("\\log_{2}\\left(x\\right)", X, "4", "f_nor");
        assertEquals("-4x\\cdot \\ln \\left( 2\\right) +16\\cdot \\ln \\left( 2\\right) +2", result(normal));
    }

    /** m_dep: linearly dependent when one vector is a multiple of the other, a zero entry included. */
    @Test
    public void linearDependenceOfTwoVectors() throws CalculationException {
        StepLog dependent = LinearAlgebraSteps.matrixMultiplySteps("\\begin{pmatrix}0\\\\1\\\\3\\end{pmatrix}",
                "\\begin{pmatrix}0\\\\3\\\\9\\end{pmatrix}", "m_dep");
        assertEquals("a_{f}=0.33333", result(dependent));
        OutputItem independent = last(LinearAlgebraSteps.matrixMultiplySteps("\\begin{pmatrix}1\\\\0\\end{pmatrix}",
                "\\begin{pmatrix}0\\\\1\\end{pmatrix}", "m_dep"));
        assertEquals(StepType.Error, independent.itemType);
        assertEquals(Messages.get("linearalgebra_63"), independent.text);
    }

    /** b_law: the terms sorted (commutative law), the bracket multiplied out (distributive law). */
    @Test
    public void arithmeticLaws() throws CalculationException {
        StepLog log = LinearAlgebraSteps.simplifyExpression2("3\\cdot \\left(4+x\\right)", "b_law");
        assertEquals("3x+12", result(log));
        assertTrue(texts(log.steps).containsAll(Lists.listOf(Messages.get("general_4"), Messages.get("subtermhelpers_11"))));
    }

    /** The number, matrix and vector calculators whose generators go by another name. */
    @Test
    public void generatorsOfTheNumberMatrixAndVectorCalculators() throws CalculationException {
        assertEquals("\\text{gcd}\\left( 84; 36\\right) =12", result(LinearAlgebraSteps.fractionOperation("84", "36", "fr_ggt")));
        ArrayList<String> division = new ArrayList<>();
        for (OutputItem step : LinearAlgebraSteps.divideWithRemainder("17", "5", "fr_div").steps) division.add(step.fallbackText);
        assertTrue(division.toString(), division.contains("17\\div 5=3\\;\\text{remainder}\\;2"));
        StepLog divisors = LinearAlgebraSteps.simplifyExpression("12", "fr_set");
        assertEquals("T_{12}=\\{ 1;2;3;4;6;12\\}", result(divisors));
        assertTrue(divisors.steps.get(9).fallbackText.startsWith("12\\div 5=2.4") && divisors.steps.get(9).fallbackText.contains(Messages.get("divisibles_6")));
        StepLog term = LinearAlgebraSteps.divisionSteps("12", "b_c", "Divisors", "Prime factorisation");
        assertTrue(texts(term.steps).containsAll(Lists.listOf("Divisors", "Prime factorisation", Messages.get("divisibles_1"))));
        assertEquals("5", result(LinearAlgebraSteps.explainComparison("\\begin{pmatrix}2&1\\\\1&3\\end{pmatrix}", "m_d")));
        assertEquals("\\begin{pmatrix}0\\\\ 0\\\\ 1\\end{pmatrix}", result(LinearAlgebraSteps.explainMatrixEquality(
                "\\begin{pmatrix}1\\\\0\\\\0\\end{pmatrix}", "\\begin{pmatrix}0\\\\1\\\\0\\end{pmatrix}", "m_p")));
    }

    @Test
    public void polynomialDivisionAndIntersectionOfTwoLines() throws CalculationException {
        assertEquals("x+1", result(LinearAlgebraSteps.polynomialDivision("x^{2}-1", null, "x-1", "f_pd")));
        assertEquals("x=1", result(LinearAlgebraSteps.solveEquation("2x+1", "-x+4", X, "f_cut")));
    }
}
