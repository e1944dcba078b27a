/*
 * Each instance holds one normalized relation, the variable and its own step list, and one run
 * fills that list. Every outcome passes through end, which appends the result line and wraps the
 * whole list in a single step under the title. Nested problems, such as the quotient after a
 * division, the zeros behind an inequality or the argument of a trigonometric function, are solved
 * by fresh instances, and their wrapped working is appended as one step. The static helpers
 * coefficients, degree and numeric turn terms into polynomial coefficients and plain numbers for
 * this dispatch.
 */
package algebra;

import java.util.ArrayList;

/**
 * Solving an equation or inequality in one variable with steps: the solver behind Messages.solve…,
 * CasSteps.solveForVariable/compareSides/collectTerms and the domains of roots and logarithms.
 * Both sides are simplified and multiplied out; then left − right decides the way: a number (the
 * relation holds for every value or for none), a linear term (the variable is isolated), a
 * quadratic (the pq formula), a polynomial of higher degree (a zero is guessed and divided off,
 * the quotient solved again) or any other term (its zeros are searched numerically). An
 * inequality that is not linear is decided by the sign of left − right between its zeros.
 */
class EquationSolver {

    /**
     * Normalized once in the constructor; every comparison against "<", "≤" and the other signs
     * relies on that form.
     */
    private final String relation;
    private final SymbolNode variable;
    /**
     * Collects this instance's working only; end wraps the whole list, so nested solving uses a
     * new instance rather than sharing this list.
     */
    private final ArrayList<OutputItem> steps = new ArrayList<>();

    private EquationSolver(String relation, SymbolNode variable) {
        this.relation = Lists.normalize(relation);
        this.variable = variable;
    }

    /**
     * Solves left relation right for the variable (without one, the first variable of the
     * relation, else x). The title heads the step that holds the working; without one, it names
     * the variable.
     */
    static TermsWithSet solve(MathNode left, MathNode right, String relation, SymbolNode variable, String title) throws CalculationException {
        // Without a variable, the first name found in the relation is used, and "x" when there is
        // none, as in 3 = 3.
        if (variable == null) {
            ArrayList<String> names = Messages.variableNames(new RelationNode(false, relation, left, right));
            variable = new SymbolNode(false, names.isEmpty() ? "x" : names.get(0));
        }
        // The variable is copied, so later steps never hold the caller's node.
        return new EquationSolver(relation, new SymbolNode(variable)).run(left, right, title);
    }

    private boolean isEquation() {
        // Any relation other than the four inequality signs is handled as an equation.
        return !relation.equals("<") && !relation.equals(">") && !relation.equals("≤") && !relation.equals("≥");
    }

    private TermsWithSet run(MathNode left, MathNode right, String title) throws CalculationException {
        if (title == null) {
            title = Messages.format(isEquation() ? "cas_equations_5" : "cas_equations_6", variable.name);
        }
        // The relation is recorded first, as copies, so later rewriting cannot change how it is
        // shown.
        steps.add(new OutputItem("", new RelationNode(false, relation, left.copy(), right.copy()), StepType.Text));
        ExpressionListFlag lhs = Messages.simplifyTerm(left, variable, true);
        ExpressionListFlag rhs = lhs.flag ? lhs : Messages.simplifyTerm(right, variable, true);
        // When the left side fails, rhs is lhs itself, so its steps are added once; when only the
        // right side fails, only the right side's steps are kept.
        if (lhs.flag || rhs.flag) {
            steps.addAll(rhs.steps);
            return end(title, new ArrayList<>(), new OutputItem(Messages.getString("general_65"), null, StepType.Error), false, true, true);
        }
        RelationNode simplified = new RelationNode(false, relation, lhs.expression, rhs.expression);
        if (!lhs.steps.isEmpty() || !rhs.steps.isEmpty()) {
            ArrayList<OutputItem> sides = new ArrayList<>(lhs.steps);
            sides.addAll(rhs.steps);
            group(sides, Messages.getString("cas_equations_7"), simplified);
        }
        // Everything after this works on left + (−right) relation 0, simplified with the same
        // variable.
        ExpressionListFlag difference = Messages.simplifyTerm(new OperatorNode(false, "+",
                Lists.listOf(lhs.expression, Messages.rewriteNegated(rhs.expression)), false), variable, true);
        if (difference.flag) {
            steps.addAll(difference.steps);
            return end(title, new ArrayList<>(), new OutputItem(Messages.getString("general_65"), null, StepType.Error), false, true, true);
        }
        // Coefficients are indexed by power, so 2x² − 3x + 1 gives [1, −3, 2] and degree 2; a
        // non-polynomial gives null and degree −1.
        ArrayList<MathNode> coefficients = coefficients(difference.expression, variable);
        int degree = coefficients == null ? -1 : coefficients.size() - 1;
        // Degree 0 also covers a difference that only holds other variables, such as y; constant
        // then fails, because numeric gives null.
        if (degree == 0) {
            return constant(title, simplified, difference);
        }
        if (degree == 1) {
            // The simplified relation, not the difference, is passed on, so the steps move terms
            // from the sides as they were written.
            return linear(title, simplified, coefficients.get(1), coefficients.get(0));
        }
        // Other forms: everything on the left side.
        if (!Simplifier2.isZero(rhs.expression)) {
            // The step that moves everything to the left is skipped when the right side is already
            // 0.
            oneSide(simplified, difference);
        }
        MathNode term = difference.expression;
        if (!isEquation()) {
            // Non-linear inequalities are decided only for polynomials with numeric coefficients;
            // degree −1 never reaches signs.
            return degree > 1 && numeric(coefficients) ? signs(title, term) : failed(title);
        }
        if (degree == 2 && numeric(coefficients)) {
            // Quadratics with symbolic coefficients skip the formula and fall through to inverse
            // and the numeric search.
            return quadratic(title, coefficients);
        }
        if (degree > 2 && numeric(coefficients)) {
            // For degree 3 and up, a zero is guessed and (x − zero) divided off; when the division
            // produces no steps, the inverse and the search are tried instead.
            MathNode zero = guessZero(term);
            SolutionSteps division = zero == null ? null : ExpressionSteps.divideWithSteps(term,
                    Messages.normalize(new OperatorNode(false, "+", Lists.listOf(variable, Messages.negate(zero)), false)), variable);
            if (division != null && !division.steps.isEmpty()) {
                return divided(title, zero, division);
            }
        }
        TermsWithSet inverted = inverse(title, term);
        // A null from inverse means the term does not have the trigonometric form, so the numeric
        // search follows.
        return inverted != null ? inverted : search(title, term);
    }

    /**
     * An angle of a figure (angles in degrees, as the formula solver measures them): a⋅f(u) + b = 0
     * with f the sine, cosine or tangent of a term u in the variable gives f(u) = −b/a, u is the
     * principal value of the inverse function, and u = value is solved for the variable; null in
     * radians or when the term has another form.
     */
    private TermsWithSet inverse(String title, MathNode term) throws CalculationException {
        if (Settings3.instance.angleUnit != AngleUnit.Degrees) return null;
        // A one-slot array, so the lambda can record the call it found.
        FunctionCall[] found = new FunctionCall[1];
        // Post-order traversal replaces each sin, cos or tan call whose argument depends on the
        // variable with a symbol named by the call's LaTeX. Only calls with the same name and
        // argument as the first one found are replaced, and the call's sign moves to the symbol.
        MathNode replaced = Lists.traverse(term, TraversalOrder.PostOrder, (part, mode, state) -> {
            if (part instanceof FunctionCall && ((FunctionCall) part).argument.differentiate(variable, false).flag
                    && (found[0] == null || found[0].functionName.equals(((FunctionCall) part).functionName)
                        && found[0].argument.formatLatex(false).equals(((FunctionCall) part).argument.formatLatex(false)))
                    && Lists.listOf("sin", "cos", "tan").contains(((FunctionCall) part).functionName)) {
                found[0] = new FunctionCall(false, ((FunctionCall) part).functionName, ((FunctionCall) part).argument.copy());
                return new Pair<>(state, new SymbolNode(part.negative, found[0].formatLatex(false)));
            }
            return new Pair<>(state, part);
        }, new ValueArray(new Object[0]));
        // The method gives up when nothing was replaced or the rest still depends on the variable,
        // as in sin(x) + x.
        if (found[0] == null || replaced.differentiate(variable, false).flag) return null;
        SymbolNode function = new SymbolNode(false, found[0].formatLatex(false));
        ArrayList<MathNode> coefficients = coefficients(replaced, function);
        // The term must be linear in the new symbol with numeric coefficients: 2⋅sin(x) − 1 gives
        // [−1, 2], so the function value is 1/2.
        if (coefficients == null || coefficients.size() != 2 || !numeric(coefficients)) return null;
        MathNode value = Messages.simplifyTerm(new OperatorNode(false, "÷", Lists.listOf(Messages.negate(coefficients.get(0)),
                coefficients.get(1)), false), variable, false).expression;
        steps.add(new OutputItem(Messages.getString("cas_equations_33"), new RelationNode(false, "=", found[0], value), StepType.Text, "",
                Messages.getString("cas_equations_34")));
        // Prefixing "a" gives asin, acos or atan applied to −b/a.
        MathNode inverse = new FunctionCall(false, "a" + found[0].functionName, value);
        Double angle = numeric(inverse);
        // An inverse with no finite value yields an empty solution list rather than a failure.
        if (angle == null) {
            return solved(title, new ArrayList<>());
        }
        // Rounding to six decimals lets a value like 30.0000000001 become exactly 30; only the
        // principal value is returned, so there is one solution.
        MathNode solution = Messages.exactValue(Math.rint(angle * 1e6) / 1e6);
        steps.add(new OutputItem(Messages.getString("cas_equations_35"), new RelationNode(false, "=", found[0].argument, inverse),
                StepType.Text, "", Messages.getString("cas_equations_36")));
        // When the argument is the variable itself, the angle is the answer; otherwise argument =
        // angle is solved by a nested solve, and its working is added as one step.
        if (found[0].argument.formatLatex(false).equals(variable.formatLatex(false))) {
            return solved(title, Lists.listOf(solution));
        }
        TermsWithSet argument = solve(found[0].argument, solution, "=", variable, null);
        steps.add(argument.kind);
        return solved(title, argument.nodes);
    }

    /**
     * The step of subtracting the right side, then the steps of simplifying left − right.
     */
    private void oneSide(RelationNode simplified, ExpressionListFlag difference) throws CalculationException {
        steps.add(new OutputItem(Messages.getString("cas_equations_11"), new RelationNode(false, relation, new OperatorNode(false, "+",
                Lists.listOf(simplified.left, Messages.rewriteNegated(simplified.right)), false), new NumberNode(false, 0.0)),
                StepType.Text, "", Messages.getString("cas_equations_12")));
        if (!difference.steps.isEmpty()) {
            group(difference.steps, Messages.getString("general_13"), new RelationNode(false, relation, difference.expression, new NumberNode(false, 0.0)));
        }
    }

    /**
     * The steps in a group under the title, closed by the line given.
     */
    private void group(ArrayList<OutputItem> items, String title, MathNode result) {
        // The closing line is appended after the grouped items, showing the relation reached by
        // them.
        steps.addAll(OutputItem.buildListWithExtra(items, title, true, false, ResultMode.ErrorOrResult,
                Lists.listOf(new OutputItem("", result, StepType.Text))));
    }

    /**
     * The outcome: the working under the title, ending with the result line.
     */
    private TermsWithSet end(String title, ArrayList<MathNode> solutions, OutputItem result, boolean all, boolean failed, boolean invalid) {
        // The result line both ends the step list and serves as the wrapper's summary, so it
        // appears in both places.
        steps.add(result);
        StepWithSubsteps kind = new StepWithSubsteps(title, steps, Lists.listOf(result), true, false, false);
        return new TermsWithSet(solutions, kind, all, failed, failed, invalid, all);
    }

    private TermsWithSet failed(String title) {
        return end(title, new ArrayList<>(), new OutputItem(Messages.getString("cas_equations_27"), null, StepType.Error), false, true, false);
    }

    /**
     * The result line of the solutions; none or every value named in words.
     */
    private TermsWithSet solved(String title, ArrayList<MathNode> solutions) throws CalculationException {
        // No solutions produce a worded result line instead of an empty formula.
        if (solutions.isEmpty()) {
            return end(title, solutions, new OutputItem(Messages.getString("cas_equations_18"), null, StepType.Result), false, false, false);
        }
        return end(title, solutions, new OutputItem(Messages.getString("cas_functions_120"), null, formatList(solutions, variable), StepType.Result), false, false, false);
    }

    /**
     * Left − right is a number: the relation holds for every value or for none.
     */
    private TermsWithSet constant(String title, RelationNode simplified, ExpressionListFlag difference) throws CalculationException {
        Double value = numeric(difference.expression);
        // A null value means the difference still holds another variable or is not finite.
        if (value == null) {
            return failed(title);
        }
        RelationNode compared = new RelationNode(false, relation, difference.expression, new NumberNode(false, 0.0));
        // The moved-over step appears only when difference = 0 reads differently from the
        // simplified relation; for 3 = 1, the relation 2 = 0 is shown.
        if (!compared.formatLatex(false).equals(simplified.formatLatex(false))) {
            oneSide(simplified, difference);
        }
        // An equation holds everywhere only when the difference is 0; for ≥ with a value of 2, it
        // holds for every value, and that true becomes the all flag.
        boolean holds = holds(value, relation);
        String key = isEquation() ? (holds ? "cas_functions_118" : "cas_functions_119") : (holds ? "cas_equations_25" : "cas_equations_26");
        return end(title, new ArrayList<>(), new OutputItem(Messages.getString(key), null, StepType.Result), holds, false, false);
    }

    /**
     * a⋅x + b relation 0: the terms with the variable to the left, the others to the right, then
     * both sides divided by a (turning an inequality around when a is negative).
     */
    private TermsWithSet linear(String title, RelationNode simplified, MathNode a, MathNode b) throws CalculationException {
        String relation = this.relation;
        // When only the right side holds the variable, the sides swap, and a and b flip sign
        // because left − right changes sign: 5 < 2x has a = −2 and b = 5, and becomes 2x > 5 with
        // a = 2 and b = −5.
        if (!simplified.left.differentiate(variable, false).flag) {
            // the variable only on the right: the sides change places
            relation = turned(relation);
            simplified = new RelationNode(false, relation, simplified.right, simplified.left);
            steps.add(new OutputItem(Messages.getString("cas_equations_31"), simplified, StepType.Text, "", Messages.getString("cas_equations_32")));
            a = Messages.negate(a);
            b = Messages.negate(b);
        }
        // Summands with the variable go left (those from the right side negated), and the others
        // go right (those from the left side negated); zero summands are dropped.
        ArrayList<MathNode> left = new ArrayList<>(), right = new ArrayList<>();
        for (MathNode summand : Messages.flattenSum(simplified.left)) {
            if (summand.differentiate(variable, false).flag) left.add(summand);
            else if (!Simplifier2.isZero(summand)) right.add(Messages.rewriteNegated(summand));
        }
        for (MathNode summand : Messages.flattenSum(simplified.right)) {
            if (summand.differentiate(variable, false).flag) left.add(Messages.rewriteNegated(summand));
            else if (!Simplifier2.isZero(summand)) right.add(summand);
        }
        RelationNode sorted = new RelationNode(false, relation, Messages.normalize(Messages.joinOperands(left, "+")),
                Messages.normalize(Messages.joinOperands(right, "+")));
        // The sorting step is shown only when it changed the written relation.
        if (!sorted.formatLatex(false).equals(simplified.formatLatex(false))) {
            steps.add(new OutputItem(Messages.getString("cas_equations_9"), sorted, StepType.Text, "", Messages.format("cas_equations_10", variable.name)));
        }
        // The right side is −b: for 2x − 5 > 0, b = −5 and the value is 5.
        MathNode value = Simplifier2.isZero(b) ? new NumberNode(false, 0.0) : Messages.simplifyTerm(Messages.negate(b), variable, false).expression;
        MathNode product = Messages.normalize(new OperatorNode(false, "⋅", Lists.listOf(a, new SymbolNode(variable)), false));
        RelationNode collected = new RelationNode(false, relation, product, value);
        if (!collected.formatLatex(false).equals(sorted.formatLatex(false))) {
            steps.add(new OutputItem(Messages.getString("cas_equations_7"), collected, StepType.Text, "", Messages.getString("cas_equations_8")));
        }
        String result = relation;
        if (!Simplifier2.isPositiveOne(a)) {
            Double factor = numeric(a);
            // An inequality needs a numeric, non-zero factor to know its direction; for an
            // equation the && stops before factor < 0, so a null factor is never unboxed.
            if (!isEquation() && (factor == null || factor == 0)) {
                return failed(title);
            }
            // A negative factor turns the inequality around, so −2x > 4 becomes x < −2.
            boolean turn = !isEquation() && factor < 0;
            result = turn ? turned(relation) : relation;
            MathNode quotient = new OperatorNode(false, "÷", Lists.listOf(value, a), false);
            steps.add(new OutputItem(Messages.getString("cas_equations_13"), new RelationNode(false, result, new SymbolNode(variable), quotient),
                    StepType.Text, "", Messages.getString(turn ? "cas_equations_15" : "cas_equations_14")));
            // The quotient is simplified separately; if that fails, the solve ends as an invalid
            // error.
            ExpressionListFlag divided = Messages.simplifyTerm(quotient, variable, false);
            if (divided.flag) {
                steps.addAll(divided.steps);
                return end(title, new ArrayList<>(), new OutputItem(Messages.getString("general_65"), null, StepType.Error), false, true, true);
            }
            if (!divided.steps.isEmpty()) {
                group(divided.steps, Messages.getString("general_13"), new RelationNode(false, result, new SymbolNode(variable), divided.expression));
            }
            value = divided.expression;
        }
        // An equation reports its one value; an inequality reports the relation itself, such as x
        // > 5/2 for 2x > 5.
        if (isEquation()) {
            return solved(title, Lists.listOf(value));
        }
        return end(title, Lists.listOf(value), new OutputItem(Messages.getString("cas_functions_120"), null,
                new RelationNode(false, result, new SymbolNode(variable), value).formatLatex(false), StepType.Result), false, false, false);
    }

    /**
     * a⋅x² + b⋅x + c = 0: divided by a, then the pq formula; the solutions in its order, the one
     * with + first.
     */
    private TermsWithSet quadratic(String title, ArrayList<MathNode> coefficients) throws CalculationException {
        // Coefficients are indexed by power: a for x², p for x and q for the constant.
        MathNode a = coefficients.get(2), p = coefficients.get(1), q = coefficients.get(0);
        // The equation is brought to the normal form x² + p⋅x + q = 0 unless a is already 1.
        if (!Simplifier2.isPositiveOne(a)) {
            p = Messages.simplifyTerm(new OperatorNode(false, "÷", Lists.listOf(p, a), false), variable, false).expression;
            q = Messages.simplifyTerm(new OperatorNode(false, "÷", Lists.listOf(q, a), false), variable, false).expression;
            steps.add(new OutputItem(Messages.getString("cas_equations_13"), new RelationNode(false, "=", polynomial(p, q),
                    new NumberNode(false, 0.0)), StepType.Text, "", Messages.getString("cas_equations_16")));
        }
        MathNode normal = polynomial(p, q);
        ArrayList<MathNode> solutions = new ArrayList<>();
        if (!(normal instanceof OperatorNode) || !((OperatorNode) normal).operator.equals("+")) {
            // x² = 0
            solutions.add(new NumberNode(false, 0.0));
            return solved(title, solutions);
        }
        // quadraticSteps returns the working in conditions and the solutions in values; a trailing
        // Result item is dropped because solved writes its own result line.
        Bundle2 formula = ExpressionSteps.quadraticSteps((OperatorNode) normal, 0, variable, false);
        ArrayList<OutputItem> working = formula.conditions;
        if (!working.isEmpty() && working.get(working.size() - 1).itemType == StepType.Result) {
            working.remove(working.size() - 1);
        }
        steps.addAll(working);
        solutions.addAll(formula.values);
        if (working.isEmpty()) {
            // the root is 0: both solutions are -p/2
            MathNode half = Messages.simplifyTerm(Messages.negate(new OperatorNode(false, "÷", Lists.listOf(p, new NumberNode(false, 2.0)), false)), variable, false).expression;
            steps.add(new OutputItem(Messages.getString("cas_equations_17"), new RelationNode(false, "=", new SymbolNode(variable), half), StepType.Text,
                    "", Messages.getString("cas_equations_19")));
            solutions.add(half);
        }
        return solved(title, solutions);
    }

    /**
     * x² + p⋅x + q, terms that are 0 left out.
     */
    private MathNode polynomial(MathNode p, MathNode q) throws CalculationException {
        // x² always stays, while zero p or q terms are dropped, so p = 0 and q = −4 give x² − 4
        // after normalizing.
        ArrayList<MathNode> terms = Lists.listOf(new OperatorNode(false, "^", Lists.listOf(new SymbolNode(variable), new NumberNode(false, 2.0)), false));
        if (!Simplifier2.isZero(p)) terms.add(new OperatorNode(false, "⋅", Lists.listOf(p, new SymbolNode(variable)), false));
        if (!Simplifier2.isZero(q)) terms.add(q);
        return Messages.normalize(Messages.joinOperands(terms, "+"));
    }

    /**
     * A polynomial of higher degree: the guessed zero, the division by (x − zero), then the
     * quotient solved.
     */
    private TermsWithSet divided(String title, MathNode zero, SolutionSteps division) throws CalculationException {
        // A step showing the guessed zero as x_{0}.
        steps.add(new OutputItem(Messages.getString("general_15"), zero, null, StepType.Text, variable.name + "_{0}=", "",
                Messages.getString("general_16"), 0, null, null, false, null, true, false));
        steps.addAll(division.steps);
        // The quotient is solved as quotient = 0 by a fresh solver under its own title, and its
        // working is added as a single step.
        MathNode quotient = Messages.simplifyTerm(division.result, variable, true).expression;
        TermsWithSet rest = new EquationSolver("=", variable).run(quotient, new NumberNode(false, 0.0),
                Messages.getString("cas_equations_20"));
        steps.add(rest.kind);
        // A failure in the quotient fails the whole equation, even though the guessed zero is
        // known.
        if (rest.failed) {
            return failed(title);
        }
        ArrayList<MathNode> solutions = Lists.listOf(zero);
        solutions.addAll(rest.nodes);
        // A guessed zero of 1 with quotient solutions 0 and −1 gives the list −1, 0, 1; duplicates
        // within 1e-9 are merged.
        return solved(title, sortedValues(solutions));
    }

    /**
     * A zero of the polynomial found by the root search, as an exact number when one with a small
     * denominator is a zero; null when there is none.
     */
    private MathNode guessZero(MathNode term) throws CalculationException {
        // Here a set flag from findRoot means that no root was found, the opposite of the
        // DoubleWithFlag used in search.
        ExpressionWithFlag22 found = ExpressionSteps.findRoot(term, variable);
        Double value = found.flag ? null : numeric(found.expression);
        return value == null ? null : exactZero(term, value);
    }

    private MathNode exactZero(MathNode term, double value) throws CalculationException {
        MathNode exact = Messages.exactValue(value);
        Double check = numeric(exact);
        // The exact form is kept only if putting its numeric value back in gives |f| < 1e-9, so an
        // approximate root is never shown as exact.
        return check != null && Math.abs(valueAt(term, check)) < 1e-9 ? exact : null;
    }

    /**
     * The zeros searched numerically between −100 and 100: every interval where the sign changes is
     * halved until the zero is found to six places.
     */
    private TermsWithSet search(String title, MathNode term) throws CalculationException {
        ArrayList<MathNode> zeros = new ArrayList<>();
        // A width of 0.125 gives 1600 intervals; a zero where the sign does not change is found
        // only if it lies exactly on a grid point.
        double width = 0.125;
        for (double start = -100; start < 100; start += width) {
            double y1 = valueAt(term, start), y2 = valueAt(term, start + width);
            // A zero exactly on a right endpoint is caught in the next interval, where it is the
            // left endpoint, because y1⋅y2 = 0 is not below 0.
            if (y1 == 0) {
                zeros.add(Messages.exactValue(start));
            } else if (y1 * y2 < 0) {
                DoubleWithFlag zero = ExpressionSteps.findRoot(term, variable, start, start + width, 6);
                // The refined root is kept only if findRoot reports success and |f| < 1e-6 there.
                if (zero.flag && Math.abs(valueAt(term, zero.value)) < 1e-6) {
                    MathNode exact = exactZero(term, zero.value);
                    // Without an exact form, the decimal is stored as a sign plus a magnitude.
                    zeros.add(exact != null ? exact : new NumberNode(zero.value < 0, Math.abs(zero.value)));
                }
            }
        }
        if (zeros.isEmpty()) {
            return failed(title);
        }
        steps.add(new OutputItem(Messages.getString("cas_equations_21"), null, formatList(zeros, variable), StepType.Text, "", "",
                Messages.getString("cas_equations_22"), 0, null, null, false, null, true, false));
        return solved(title, zeros);
    }

    /**
     * An inequality f relation 0 decided by the sign of f between its zeros: one test value per
     * interval, the zeros themselves belonging to it with ≤ and ≥.
     */
    private TermsWithSet signs(String title, MathNode term) throws CalculationException {
        // The zeros of f come from a nested equation solve, and its working is added as one step.
        TermsWithSet zeros = new EquationSolver("=", variable).run(term, new NumberNode(false, 0.0), Messages.getString("cas_equations_23"));
        steps.add(zeros.kind);
        if (zeros.failed) {
            return failed(title);
        }
        boolean inclusive = relation.equals("≤") || relation.equals("≥");
        ArrayList<MathNode> points = sortedValues(zeros.nodes);
        int count = points.size();
        double[] at = new double[count];
        for (int i = 0; i < count; i++) at[i] = numeric(points.get(i));
        // one test value left of the first zero, between two zeros and right of the last
        boolean[] holds = new boolean[count + 1];
        // Test values: with zeros −1 and 2 they are −2, 0 and 3; between 0.2 and 0.7, floor(0.2) +
        // 1 = 1 is not below 0.7, so the midpoint 0.45 is used; without zeros, 0 is tested.
        for (int i = 0; i <= count; i++) {
            double test = count == 0 ? 0 : i == 0 ? Math.floor(at[0]) - 1 : i == count ? Math.ceil(at[count - 1]) + 1
                    : Math.floor(at[i - 1]) + 1 < at[i] ? Math.floor(at[i - 1]) + 1 : (at[i - 1] + at[i]) / 2;
            double value = valueAt(term, test);
            holds[i] = holds(value, relation);
            steps.add(new OutputItem(Messages.getString("cas_equations_24"), null, variable.name + "=" + Messages.exactValue(test).formatLatex(false) + ":\\; "
                    + new RelationNode(false, value > 0 ? ">" : "<", Messages.exactValue(value), new NumberNode(false, 0.0)).formatLatex(false), StepType.Text));
        }
        // the pieces in order: interval 0, zero 0, interval 1, …; the runs of pieces where it holds
        ArrayList<String> parts = new ArrayList<>();
        // Even pieces are intervals that hold according to their test value; odd pieces are zeros,
        // which hold only for ≤ and ≥. A run keeps growing while the next piece also holds, and is
        // closed otherwise. For x² − 1 ≤ 0, the pieces Z0, I1 and Z1 form a run, written −1 ≤ x ≤
        // 1.
        String name = variable.name;
        int start = -1;
        for (int piece = 0; piece <= 2 * count; piece++) {
            boolean holding = piece % 2 == 0 ? holds[piece / 2] : inclusive;
            if (holding && start < 0) start = piece;
            if (start < 0 || holding && piece < 2 * count && (piece % 2 == 0 ? inclusive : holds[piece / 2 + 1])) continue;
            int last = holding ? piece : piece - 1;
            // A run starting at a zero piece takes that zero as its bound with ≤; one starting at
            // an interval takes the zero before it with <. The upper bound works the same way.
            String lower = start == 0 ? null : points.get((start - 1) / 2).formatLatex(false);
            String upper = last == 2 * count ? null : points.get(last / 2).formatLatex(false);
            String lowerSign = start % 2 == 1 ? "\\leq " : "<", upperSign = last % 2 == 1 ? "\\leq " : "<";
            // A run with no bounds covers every piece, so the relation holds for every value.
            if (lower == null && upper == null) {
                return end(title, points, new OutputItem(Messages.getString("cas_equations_25"), null, StepType.Result), true, false, false);
            }
            // A run made only of a zero is written x = zero, as x² ≤ 0 gives x = 0.
            parts.add(start == last && start % 2 == 1 ? name + "=" + lower : lower == null ? name + upperSign + upper
                    : upper == null ? name + (start % 2 == 1 ? "\\geq " : ">") + lower : lower + lowerSign + name + upperSign + upper);
            start = -1;
        }
        // No run means the relation holds nowhere.
        if (parts.isEmpty()) {
            return end(title, points, new OutputItem(Messages.getString("cas_equations_26"), null, StepType.Result), false, false, false);
        }
        return end(title, points, new OutputItem(Messages.getString("cas_functions_120"), null,
                String.join(Messages.getString("cas_equations_28"), parts), StepType.Result), false, false, false);
    }

    /**
     * Any relation that is not one of the inequality signs is returned unchanged.
     */
    private static String turned(String relation) {
        switch (relation) {
            case "<": return ">";
            case ">": return "<";
            case "≤": return "≥";
            case "≥": return "≤";
            default: return relation;
        }
    }

    private static boolean holds(double value, String relation) {
        // Values within 1e-12 of 0 count as 0, so rounding noise at a zero still satisfies =, ≤
        // and ≥.
        double zero = Math.abs(value) < 1e-12 ? 0 : value;
        switch (relation) {
            case "<": return zero < 0;
            case ">": return zero > 0;
            case "≤": return zero <= 0;
            case "≥": return zero >= 0;
            default: return zero == 0;
        }
    }

    /**
     * A failing evaluation becomes NaN, which makes holds false for every relation and fails the
     * y1⋅y2 < 0 test in search, so such points are skipped.
     */
    private double valueAt(MathNode term, double value) {
        try {
            return term.evaluate(variable.name, value, null);
        } catch (CalculationException e) {
            return Double.NaN;
        }
    }

    /**
     * The value of a term without variables; null when it has none or it is no finite number.
     */
    static Double numeric(MathNode node) {
        // Any variable at all gives null before evaluation; otherwise the term is evaluated with
        // an empty name and 0.
        try {
            if (!Messages.variableNames(node).isEmpty()) return null;
            double value = node.evaluate("", 0, null);
            return Double.isFinite(value) ? value : null;
        } catch (CalculationException e) {
            return null;
        }
    }

    /**
     * An empty list counts as numeric.
     */
    private static boolean numeric(ArrayList<MathNode> coefficients) {
        for (MathNode coefficient : coefficients) {
            if (numeric(coefficient) == null) return false;
        }
        return true;
    }

    /**
     * The solutions in ascending order, each once.
     */
    private static ArrayList<MathNode> sortedValues(ArrayList<MathNode> values) {
        // Duplicates are dropped when both values are numeric and within 1e-9, keeping the first;
        // non-numeric entries are never merged, and they compare equal to everything in the sort.
        ArrayList<MathNode> sorted = new ArrayList<>();
        for (MathNode value : values) {
            Double number = numeric(value);
            boolean known = false;
            for (MathNode other : sorted) {
                Double otherNumber = numeric(other);
                known = known || number != null && otherNumber != null && Math.abs(number - otherNumber) < 1e-9;
            }
            if (!known) sorted.add(value);
        }
        sorted.sort((first, second) -> {
            Double a = numeric(first), b = numeric(second);
            return a == null || b == null ? 0 : Double.compare(a, b);
        });
        return sorted;
    }

    /**
     * The coefficients of the term as a polynomial in the variable, by power, the highest not 0
     * (a number alone has one); null when the term is no polynomial in it.
     */
    static ArrayList<MathNode> coefficients(MathNode expanded, SymbolNode variable) throws CalculationException {
        ArrayList<ArrayList<MathNode>> byPower = new ArrayList<>();
        // Each summand's power comes from degree in single mode, and its coefficient comes from
        // putting 1 for the variable, so 3x² − 2x + 5 gives [5, −2, 3].
        for (MathNode summand : Messages.flattenSum(expanded)) {
            int power = degree(summand, variable, true);
            if (power < 0) return null;
            while (byPower.size() <= power) byPower.add(new ArrayList<>());
            byPower.get(power).add(summand.substitute(variable, new NumberNode(false, 1.0), true));
        }
        ArrayList<MathNode> coefficients = new ArrayList<>();
        for (ArrayList<MathNode> terms : byPower) {
            coefficients.add(terms.isEmpty() ? new NumberNode(false, 0.0) : Messages.simplifyTerm(Messages.joinOperands(terms, "+"), variable, false).expression);
        }
        // Zero leading coefficients are trimmed, but the constant slot always stays, so a
        // difference that simplifies to 0 gives [0] and degree 0.
        while (coefficients.size() > 1 && Simplifier2.isZero(coefficients.get(coefficients.size() - 1))) {
            coefficients.remove(coefficients.size() - 1);
        }
        if (coefficients.isEmpty()) coefficients.add(new NumberNode(false, 0.0));
        return coefficients;
    }

    /**
     * The degree of the term in the variable when it is a polynomial in it (with single, a
     * product of powers of it), else -1.
     */
    static int degree(MathNode node, SymbolNode variable, boolean single) {
        // A term free of the variable, or any term when the variable is null, has degree 0.
        if (variable == null || !node.differentiate(variable, false).flag) return 0;
        if (node instanceof SymbolNode) return 1;
        if (node instanceof ParenthesisNode) return degree(((ParenthesisNode) node).inner, variable, single);
        if (node instanceof SubtermNode) {
            SubtermNode term = (SubtermNode) node;
            int prefix = term.hasPrefix() ? degree(term.prefix, variable, single) : 0;
            int base = degree(term.base, variable, single);
            int power = term.hasExponent() ? wholePower(term.exponent, variable) : 1;
            // The result is prefix degree + base degree × power, so 2x⋅x³ style subterms combine
            // additively.
            return prefix < 0 || base < 0 || power < 0 ? -1 : prefix + base * power;
        }
        if (node instanceof OperatorNode) {
            OperatorNode operation = (OperatorNode) node;
            int result = 0;
            switch (operation.operator) {
                case "+":
                    // In single mode, any sum that depends on the variable is rejected, including
                    // one inside a product such as x⋅(x + 1); the input therefore has to be
                    // multiplied out.
                    if (single) return -1;
                    for (MathNode operand : operation.operands) {
                        int inner = degree(operand, variable, false);
                        if (inner < 0) return -1;
                        result = Math.max(result, inner);
                    }
                    return result;
                case "⋅":
                    for (MathNode operand : operation.operands) {
                        int inner = degree(operand, variable, single);
                        if (inner < 0) return -1;
                        result += inner;
                    }
                    return result;
                case "÷":
                    // A divisor that depends on the variable makes the term no polynomial, as in 1
                    // ÷ x.
                    for (int i = 1; i < operation.operands.size(); i++) {
                        if (operation.operands.get(i).differentiate(variable, false).flag) return -1;
                    }
                    return degree(operation.operands.get(0), variable, single);
                case "^":
                    int base = degree(operation.operands.get(0), variable, single);
                    int power = wholePower(operation.operands.get(1), variable);
                    return base < 0 || power < 0 ? -1 : base * power;
                default:
                    return -1;
            }
        }
        return -1;
    }

    private static int wholePower(MathNode exponent, SymbolNode variable) {
        Double value = numeric(exponent);
        // Only a whole number from 0 to 99 counts: x^2 gives 2, while x^0.5 and x^n give −1.
        return value != null && value >= 0 && value == Math.rint(value) && value < 100 ? value.intValue() : -1;
    }

    /**
     * The solutions as LaTeX: x=2, or x_{1}=-1,\; x_{2}=3; none in words.
     */
    static String formatList(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        // An empty list gives the localized "no solution" text rather than empty LaTeX.
        if (solutions.isEmpty()) {
            return Messages.getString("cas_equations_29");
        }
        String name = variable == null ? "x" : variable.name;
        StringBuilder latex = new StringBuilder();
        for (int i = 0; i < solutions.size(); i++) {
            // Indices appear only with several solutions, and the entries are separated by ",\; ".
            latex.append(i > 0 ? ",\\; " : "").append(name).append(solutions.size() > 1 ? "_{" + (i + 1) + "}" : "").append("=")
                    .append(solutions.get(i).formatLatex(false));
        }
        return latex.toString();
    }
}
