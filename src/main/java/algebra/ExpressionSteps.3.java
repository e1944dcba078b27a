package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class ExpressionSteps {

    public static ArrayList<Step> collectSteps(Expression a, Expression b, boolean subStep) throws CalculationException {
        double gcd = 0.0;

        boolean invalidInput;
        boolean hasZero;
        double aValue;
        double bValue;
        if (!(a instanceof Number)) {
            aValue = 0.0;
            hasZero = false;
            invalidInput = true;
        } else {
            aValue = ((Number) a).value;
            if (!NumberUtils.isFinite(aValue)) {
                hasZero = false;
                invalidInput = true;
            } else {
                hasZero = aValue == 0.0;
                invalidInput = false;
            }
        }

        if (!(b instanceof Number)) {
            bValue = 0.0;
            invalidInput = true;
        } else {
            bValue = ((Number) b).value;
            if (!NumberUtils.isFinite(bValue)) {
                invalidInput = true;
            } else if (bValue == 0.0) {
                hasZero = true;
            }
        }
        // The opening step is built before validation so it shows the raw values; it is discarded
        // when the input is rejected below.
        ArrayList<Step> gcdSteps = Expressions.listOf(new Step(Messages.getFormatted("divisibles_9_divisibles_10_divisibles_11", new String[]{NumberUtils.format(aValue), NumberUtils.format(bValue)}), null, StepType.Text));
        if (invalidInput) {
            throw new CalculationException(ErrorCode.CalcGgtError);
        }
        // If either operand is zero the division loop is skipped, so the reported gcd stays 0.0.
        if (hasZero) {
            gcdSteps.add(new Step(Messages.get("divisibles_26"), null, StepType.Text));
        }
        double rest = 1;
        double x = aValue;
        double y = bValue;
        if (!hasZero) {
            // Euclidean algorithm, one step per division
            while (rest != 0) {
                rest = x % y;
                // The quotient is printed as floor(x / y), so with a negative operand it differs
                // from the sign of the remainder that % produces.
                gcdSteps.add(new Step("", null, Messages.getFormatted("divisibles_12", new String[]{NumberUtils.format(x), NumberUtils.format(y), ("" + (int) Math.floor(x / y)), NumberUtils.format(rest)}), StepType.Text));
                x = y;
                y = rest;
            }
            gcd = x;
        }
        // The spacer and FinalResult type only appear when the sequence is embedded in a larger
        // solution; standalone it ends with a Result step.
        if (subStep) {
            gcdSteps.add(new Step("", null, StepType.Spacer));
        }
        gcdSteps.add(new Step(Messages.get("general_11"), null, Messages.getFormatted("divisibles_14", new String[]{"\\left( " + NumberUtils.format(aValue) + "; " + NumberUtils.format(bValue) + "\\right) =", NumberUtils.format(gcd)}), subStep ? StepType.FinalResult : StepType.Result));
        return gcdSteps;
    }

    public static ValuedSteps scalarMultipleSteps(Expression a, Expression b, Boolean subStep) throws CalculationException {
        if (a instanceof Matrix2 && b instanceof Matrix2) {
            // The sign flags of the two matrices are folded into the ratio: a negated a or b flips
            // the sign of the common factor.
            double multiplier = ((Matrix2) a).negative ? -1 : 1;
            double divisor = ((Matrix2) b).negative ? -1 : 1;
            if (((Matrix2) a).isColumnVector() && ((Matrix2) b).isColumnVector()) {
                if (((Matrix2) a).getSize().height.equals(((Matrix2) b).getSize().height)) {
                    double quotient = 1;
                    // index of the last entry that agrees with the common factor
                    int lastMatch = 0;
                    // The scan stops at the first non-constant entry, so lastMatch then stays
                    // below height - 1 and the result is reported as not a multiple.
                    for (int i = 0; i < ((Matrix2) a).getSize().height && ((Matrix2) a).get(0, i).isConstant() && ((Matrix2) b).get(0, i).isConstant(); i++) {
                        double bValue = ((Matrix2) b).get(0, i).evaluate(true).value;
                        // A zero entry in b sets the common factor to 0 and then counts as a
                        // match, whatever the matching entry of a is.
                        if (bValue == 0) {
                            quotient = 0;
                        } else if (i == 0) {
                            quotient = (multiplier * ((Matrix2) a).get(0, i).evaluate(true).value) / (divisor * bValue);

                        } else {
                            // Membership is tested by exact floating-point equality of
                            // quotient·b_i against a_i, so a ratio that is not exactly
                            // representable (such as 1/3) can stop the scan early even when the
                            // vectors are proportional.
                            if ((quotient * (divisor * bValue)) != multiplier * ((Matrix2) a).get(0, i).evaluate(true).value) {
                                break;
                            }
                        }
                        lastMatch = i;
                    }

                    ArrayList<Step> steps = Expressions.listOf();
                    steps.add(new Step("", null, "" + ((Matrix2) a).toLatex(false) + "=a_{f}\\cdot " + ((Matrix2) b).toLatex(false), StepType.Text));
                    // Lists every matching row plus the first mismatching one (shown with \neq),
                    // capped at the vector height.
                    for (int j = 0; j < ((Matrix2) a).getSize().height && j <= lastMatch + 1; j++) {

                        steps.add(new Step("", null, "" + ((Matrix2) a).get(0, j).toLatex(false) + ((j <= lastMatch) ? "=" : "\\neq ") + NumberUtils.format(quotient) + "\\cdot " + ((Matrix2) b).get(0, j).toLatex(false), StepType.Text));
                    }
                    if (lastMatch == ((Matrix2) a).getSize().height - 1) {
                        if (subStep) {
                            steps.add(new Step("", null, StepType.Spacer));
                        }
                        steps.add(new Step(Messages.get("linearalgebra_62"), null, "a_{f}=" + NumberUtils.format(quotient), subStep ? StepType.FinalResult : StepType.Result));

                    } else {
                        steps.add(new Step(Messages.get("linearalgebra_63"), null, StepType.Error));

                    }
                    // The value is null unless every entry matched, so callers get a factor only
                    // for a full match.
                    return new ValuedSteps(lastMatch == ((Matrix2) a).getSize().height - 1 ? quotient : null, steps);
                }
            }
        }

        // Null means the inputs were not two column vectors of equal height; no steps are
        // produced.
        return null;
    }

    public static ExpressionResult inverseSteps(Expression e, Boolean subStep) throws CalculationException {
        ArrayList<Step> steps;

        Step notInvertible = new Step(Messages.get("linearalgebra_77"), null, StepType.Error);
        if (!(e instanceof Matrix2)) {
            throw new CalculationException(ErrorCode.NonMatrixInverse);
        }
        // The input is copied so the row swaps and replacements below never alter the caller's
        // expression.
        Matrix2 m = (Matrix2) e.copy();
        if (!m.isSquare()) {
            return new ExpressionResult(Expressions.listOf(new Step(Messages.get("linearalgebra_78"), null, StepType.Error)), m, true);
        }
        // A matrix with an all-zero line is rejected at once as not invertible, before any
        // elimination steps are built.
        if (hasNoZeroLines(m)) {
            ArrayList<ArrayList<Expression>> identityMatrix = Expressions.listOf();
            for (int i = 0; i < m.getSize().height; i++) {
                ArrayList<Expression> row = Expressions.listOf();
                for (int j = 0; j < m.getSize().width; j++) {
                    row.add(new Number(false, i == j ? 1.0 : 0.0));
                }
                identityMatrix.add(row);
            }
            Matrix2 mInv = new Matrix2(false, identityMatrix, false, false);


            steps = (subStep ? Expressions.listOf(new Step(Messages.get("general_93"), null, null, StepType.Subtitle, "", "", "", 0, null, null, false, null, false, true)) : Expressions.listOf());
            steps.add(new Step(Messages.get("linearalgebra_80"), null, formatBracketedPair(m, mInv), StepType.Text));


            for (int i = 0; i < m.getSize().height; i++) {
                int relevantRow = -1;


                // On a zero pivot the column below it is searched for a non-zero entry; get(i, j)
                // takes the column first, as the division loops below also do.
                if (ExpressionChecks.isZero(m.get(i, i))) {
                    for (int j = i + 1; j < m.getSize().height; j++) {
                        if (!ExpressionChecks.isZero(m.get(i, j))) {
                            relevantRow = j;

                            break;
                        }
                    }
                    if (relevantRow == -1) {
                        steps.add(notInvertible);
                        return new ExpressionResult(steps, m, true);
                    } else {
                        // The rows are swapped in fresh copies so that matrices already captured
                        // in earlier steps keep their displayed state.
                        m = new Matrix2(new Matrix2(m));
                        mInv = mInv == null ? null : new Matrix2(new Matrix2(mInv));

                        // swap the zero-pivot row with the first row below it that has a non-zero entry
                        ArrayList<Expression> pivotRow = m.rows.get(i);
                        ArrayList<Expression> pivotInvRow = mInv.rows.get(i);
                        m.rows.set(i, m.rows.get(relevantRow));
                        mInv.rows.set(i, mInv.rows.get(relevantRow));
                        m.rows.set(relevantRow, pivotRow);
                        mInv.rows.set(relevantRow, pivotInvRow);

                        steps.add(new Step(Messages.getFormatted("linearalgebra_81_linearalgebra_82_linearalgebra_83", new String[]{(i + 1) + "", (relevantRow + 1) + ""}), null, formatBracketedPair(m, mInv), StepType.Text));
                    }

                }
                // The pivot row is divided through by the pivot so the diagonal becomes 1; the
                // pivot entry itself is set to 1 directly instead of becoming x÷x.
                if (!ExpressionChecks.isOne(m.get(i, i))) {
                    Matrix2 m_e = new Matrix2(new Matrix2(m));
                    Matrix2 mInv_e = mInv == null ? null : new Matrix2(new Matrix2(mInv));
                    Expression divisor = m_e.get(i, i);


                    for (int k = 0; k < m_e.getSize().width; k++) {
                        if (!ExpressionChecks.isZero(m_e.get(k, i))) {
                            if (k != i) {
                                m_e.set(k, i, new Operation(false, "\u00f7", Expressions.listOf(m_e.get(k, i), divisor), false));
                            } else {
                                m_e.set(k, i, new Number(false, 1.0));
                            }
                        }
                    }
                    for (int k = 0; k < mInv_e.getSize().width; k++) {
                        if (!ExpressionChecks.isZero(mInv_e.get(k, i))) {
                            mInv_e.set(k, i, new Operation(false, "\u00f7", Expressions.listOf(mInv_e.get(k, i), divisor), false));
                        }
                    }


                    steps.add(new Step(Messages.getFormatted("linearalgebra_84_linearalgebra_85_linearalgebra_86", new String[]{(i + 1) + "", ("" + (i + 1))}), null, formatBracketedPair(m_e, mInv_e), StepType.Text));
                    // The solved pair replaces m and mInv; an error step from simplification ends
                    // the inverse with an error result.
                    VectorStep s1 = ExpressionSteps.solveMatrixPair(m_e, mInv_e);
                    m = s1.first;
                    mInv = s1.second;
                    if (s1.errorStep != null) {
                        steps.add(s1.errorStep);
                        return new ExpressionResult(steps, s1.second, true);
                    }
                    if (s1.simplified) {
                        steps.add(new Step(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                    }


                }
                // Forward phase: rows below the pivot are cleared using the now-normalised pivot
                // row.
                for (int j = i + 1; j < m.getSize().height; j++) {
                    if (!ExpressionChecks.isZero(m.get(i, j))) {
                        VectorPair matrixPair = ExpressionSteps.distributeProduct(i, m.get(i, j), j, m, mInv);
                        Matrix2 my = matrixPair.first;
                        Matrix2 myInv = matrixPair.second;
                        steps.add(new Step(Messages.getFormatted("linearalgebra_88_linearalgebra_89_linearalgebra_90_linearalgebra_91", new String[]{(i + 1) + "", ("" + (j + 1)), ("" + (i + 1))}), null, formatBracketedPair(my, myInv), StepType.Text));
                        VectorStep s2 = ExpressionSteps.solveMatrixPair(my, myInv);
                        m = s2.first;
                        mInv = s2.second;
                        if (s2.errorStep != null) {
                            steps.add(s2.errorStep);
                            return new ExpressionResult(steps, s2.second, true);
                        }
                        if (s2.simplified) {
                            steps.add(new Step(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                        }

                    }

                }
            }
            // Backward phase: working from the last row upward, entries above each diagonal are
            // cleared, which leaves the identity on the left and the inverse on the right.
            for (int i = m.getSize().height - 1; i > 0; i--) {

                for (int j = i - 1; j >= 0; j--) {

                    VectorPair matrixPair = ExpressionSteps.distributeProduct(i, m.getLabeled(i, j, ""), j, m, mInv);
                    Matrix2 my = matrixPair.first;
                    Matrix2 myInv = matrixPair.second;
                    steps.add(new Step(Messages.getFormatted("linearalgebra_93_linearalgebra_94_linearalgebra_95_linearalgebra_96", new String[]{("" + (i + 1)), ("" + (j + 1)), ("" + (i + 1))}), null, formatBracketedPair(my, myInv), StepType.Text));

                    VectorStep s = ExpressionSteps.solveMatrixPair(my, myInv);
                    m = s.first;
                    mInv = s.second;
                    if (s.errorStep != null) {
                        steps.add(s.errorStep);
                        return new ExpressionResult(steps, s.second, true);
                    }
                    if (s.simplified) {
                        steps.add(new Step(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                    }

                }
            }
            if (subStep) {
                steps.add(new Step("", null, StepType.Spacer));
                steps.add(new Step(Messages.get("general_11"), mInv, StepType.FinalResult, TextBuilders.appendLatex(e, false, new StringBuilder(), "^{-1}=")));
            } else {

                Step result = new Step(Messages.get("general_11"), mInv, StepType.Result, TextBuilders.appendLatex(e, false, new StringBuilder(), "^{-1}="));
                steps.add(result);
                // In non-substep mode the result is also kept as a plain text copy, which is
                // passed to Step.group alongside the grouped steps.
                Step collapsedResult = new Step(result);
                collapsedResult.type = StepType.Text;
                collapsedResult.title = "";
                steps = Step.group(steps, Messages.get("general_93"), false, true, ResultMode.ErrorOrResult, Expressions.listOf(collapsedResult));
            }
            return new ExpressionResult(steps, mInv, false);
        } else {
            return new ExpressionResult(Expressions.listOf(notInvertible), m, true);
        }

    }

    public static ArrayList<Step> factorizationSteps(Expression e, boolean isSubstep) {
        ArrayList<Step> factorizationSteps = Expressions.listOf();
        Double solution = 0.0;
        // Zero, non-finite or non-numeric input is rejected because it has no prime factorisation.
        boolean error = !(e instanceof Number) || !NumberUtils.isFinite(((Number) e).value) || ((Number) e).value == 0;
        if (!error) {
            if (((Number) e).negative) {
                factorizationSteps.add(new Step(Messages.get("divisibles_25"), null, StepType.Text));
                factorizationSteps.add(new Step("", null, StepType.SubSpacer));
            }
            solution = ((Number) e).value;
        }
        if (error) {
            factorizationSteps.add(new Step(Messages.get("divisibles_24"), null, StepType.Error));
            return factorizationSteps;
        }

        // The value is cut to int, so a fractional part is dropped and magnitudes beyond the int
        // range overflow.
        ArrayList<Integer> primes = Messages.primeFactors((int) solution.doubleValue());
        ArrayList<Integer> remainingPrimes = new ArrayList<>(primes);

        int counter = 0;
        boolean hasPowers = false;
        String output = "";
        for (int i = 0; i < remainingPrimes.size(); i++) {
            // Relies on primeFactors returning equal factors next to each other; each run is
            // collapsed into one power. Example: 2,2,2,3 becomes 2^{3}\cdot 3.
            if (i < remainingPrimes.size() - 1 && remainingPrimes.get(i).equals(remainingPrimes.get(i + 1))) {
                counter++;
            } else {
                if (counter == 0)
                    output = TextBuilders.builderOf(output).append(remainingPrimes.get(i)).toString();
                else {
                    hasPowers = true;
                    output = TextBuilders.builderOf(output).append(remainingPrimes.get(i))
                            .append("^{").append(++counter).append("}").toString();
                }
                output = TextBuilders.builderOf(output)
                        .append(i == remainingPrimes.size() - 1 ? "" : "\\cdot ").toString();


                counter = 0;
            }

        }
        // The power form is shown only if some factor repeats; otherwise it would duplicate the
        // plain product line.
        output = hasPowers ? output : null;
        factorizationSteps.add(new Step(Messages.get("divisibles_1"), null, ((int) solution.doubleValue()) + "=" + joinWithCdot(primes), StepType.Text));
        if (output != null) {
            factorizationSteps.add(new Step("", null, TextBuilders.concat("=", output), StepType.Text));
        }
        if (isSubstep) {
            factorizationSteps.add(new Step("", null, StepType.Spacer));
            factorizationSteps.add(new Step(Messages.get("general_11"), null, ((int) solution.doubleValue()) + "=" + joinWithCdot(primes) + (output != null ? TextBuilders.concat("=", output) : ""), StepType.FinalResult));
        }
        return factorizationSteps;
    }

    /**
     * Sort rank for a term: constants rank 0–2 under "+" and 6–8 otherwise, and non-constant terms
     * rank 3–5 by whether and how they involve the variable.
     */
    public static ValueRange termRank(Expression e, String toplevelOperation, Variable vb) throws CalculationException {
        // The variable is copied before use so splitOnVariable cannot affect the caller's
        // instance.
        Variable v = vb == null ? null : new Variable(vb);
        if (e.isConstant()) {
            if (Messages.unwrap(e) instanceof Operation && ((Operation) Messages.unwrap(e)).operator.equals("\u00f7")) {
                return new ValueRange(toplevelOperation.equals("+") ? 2 : 7, 0.0, 0.0);
            }
            if (Messages.unwrap(e) instanceof Operation && ((Operation) Messages.unwrap(e)).operator.equals("^") && ((Operation) Messages.unwrap(e)).operands.size() == 2) {
                // For a constant power, only its base decides the rank.
                return termRank(((Operation) Messages.unwrap(e)).operands.get(0), toplevelOperation, v);
            }
            if (Messages.unwrap(e) instanceof Number) {
                return new ValueRange(toplevelOperation.equals("+") ? 0 : 8, 0.0, 0.0);
            } else {
                return new ValueRange(!toplevelOperation.equals("+") ? 6 : 1, 0.0, 0.0);
            }
        } else if (v != null) {
            FlaggedExpression fp = e.splitOnVariable(v, true);
            if (fp.found) {
                // When the term contains the variable, its coefficient is the one taken from the
                // remainder of the split, or from the whole term if the split left no remainder.
                return new ValueRange(5, null, getCoefficientOf(v, fp.remainder != null ? fp.remainder : e));
            } else {
                return new ValueRange(4, e.weight(), null);
            }
        } else {
            return new ValueRange(3, e.weight(), getCoefficientOf(null, e));
        }
    }
}
