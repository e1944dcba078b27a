package algebra;

import java.util.ArrayList;

/**
 * Other names of the text lookups of {@link Messages}, and the steps of derivatives, integrals,
 * simplifying and solving used by the function, line and plane calculations.
 */
public class CasSteps {

    public static String getMessage(String key) {
        return Messages.getString(key);
    }

    public static String getFormattedMessage(String key, String... parameters) {
        return Messages.format(key, parameters);
    }

    // Derivatives and simplification with steps.
    /**
     * The derivative of the given order, the term being the derivative of the order before.
     */
    public static ExpressionListFlag simplifyWithDegree(MathNode node, SymbolNode variable, Integer degree, Boolean detailed) throws CalculationException {
        // The degree is passed on unchanged; the null is a separate fourth argument of
        // deriveSteps.
        return Messages.deriveSteps(node, variable, degree, null, detailed);
    }

    /**
     * The first derivative.
     */
    public static ExpressionListFlag evaluateSteps(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        return Messages.differentiate(node, variable, detailed);
    }

    public static ExpressionListFlag evaluateSides(MathNode node, SymbolNode variable) throws CalculationException {
        return Messages.simplifyTerm(node, variable, false);
    }

    /**
     * An antiderivative of the term.
     */
    public static ExpressionListFlag expandSteps(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        return Messages.integrateSteps(node, variable, detailed);
    }

    // Equations: the solver of Messages.solveEquation.
    public static TermsWithSet solveForVariable(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index) throws CalculationException {
        // With a null variable, solve takes the first variable of the relation, else x. The title
        // is null, so the heading names the variable.
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    public static TermsWithSet collectTerms(MathNode left, MathNode right, String relation, SymbolNode variable, String title) throws CalculationException {
        // The title heads the step holding the working; a null title falls back to the one naming
        // the variable.
        return EquationSolver.solve(left, right, relation, variable, title);
    }

    public static TermsWithSet compareSides(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    public static String formatResults(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        // No solutions are written in words; a null variable is written as x.
        return EquationSolver.formatList(solutions, variable);
    }
}
