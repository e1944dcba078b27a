package algebra;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Step-by-step calculations.
 * The functions take LaTeX strings as inputs and return step lists.
 */
public class LinearAlgebraSteps {

    /**
     * Computes the distance d(p,q) between two points.
     * @param pointStr1 The first point in LaTeX. The number of components or elements must be the same as in pointStr2.
     * @param pointStr2 The second point in LaTeX. The number of components or elements must be the same as in pointStr1.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException If the points are invalid or do not match.
     */
    public static StepLog distanceBetweenPoints(String pointStr1, String pointStr2, String titleStr) throws CalculationException {
        Dimension dim = Dimension.Invalid;
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true)) == null) throw new CalculationException(ErrorCode.LogicError);
        PointList p = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true)) == null) throw new CalculationException(ErrorCode.LogicError);
        PointList q = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true));
        // Both points must have the same number of components, and neither may have the invalid
        // dimension. Otherwise the per-component differences below could not be paired up.
        if (p.getDimension() != q.getDimension() || p.getDimension() == dim || q.getDimension() == dim) {
            throw new CalculationException(ErrorCode.LogicError);
        }

        ArrayList<OutputItem> stepList = Lists.titleWithLines(titleStr, Lists.of(new String[]{
                new StringBuilder().append("p: ").append(p.toTex()).toString(),
                new StringBuilder().append("q: ").append(q.toTex()).toString()
        }));
        ArrayList<MathNode> root1Terms = Lists.of(new MathNode[0]), root2Terms = Lists.of(new MathNode[0]);

        // Each component adds one squared difference (p_i − q_i)^2. For p = (1;2) and q = (4;6)
        // the terms are (1 − 4)^2 and (2 − 6)^2, so the root is sqrt(9 + 16) = 5.
        for (int i = 0; i < p.size(); i++) {
            root1Terms.add(new OperatorNode(false, "^", Lists.of(new MathNode[]{
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{p.getPoint(i),
                            Messages.negate(q.getPoint(i))}), false),
                    new NumberNode(false, 2.0)
            }), false));
            // This builds the symbolic form of the same term. The second symbol is created with
            // its first flag set to true, so the displayed term reads p_i minus q_i, mirroring the
            // negated q component in the numeric term.
            root2Terms.add(new OperatorNode(false, "^", Lists.of(new MathNode[]{
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{
                            new SymbolNode(false, new StringBuilder().append("p_{").append(i + 1).append("}").toString()),
                            new SymbolNode(true, "q_{" + (i + 1) + "}")
                    }), false),
                    new NumberNode(false, 2.0)
            }), false));
        }
        FunctionNode numericRoot = new FunctionNode(false, "sqrt", new OperatorNode(false, "+", root1Terms, false), false);
        FunctionNode symbolicRoot = new FunctionNode(false, "sqrt", new OperatorNode(false, "+", root2Terms, false), false);
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_48"), symbolicRoot, StepType.Subtitle));
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_49"), numericRoot, StepType.Text));
        ExpressionListFlag innerSteps = Messages.simplify(numericRoot);
        stepList.addAll(innerSteps.steps);
        // When simplification aborts, its partial steps are still returned, but no final result
        // line is added.
        if (innerSteps.aborted) return new StepLog(stepList, true, false);
        stepList.add(new OutputItem("", null, StepType.Spacer));
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_50"), innerSteps.result, StepType.FinalResult, "d(p,q)="));

        return new StepLog(stepList, false, false);
    }

    /**
     * Performs a manual division of two whole numbers with remainder.
     * @param numerator The numerator as an integer.
     * @param denominator The denominator as an integer.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a wrong input.
     */
    public static StepLog divideWithRemainder(String numerator, String denominator, String titleStr) throws CalculationException {
        Lists.of(new OutputItem[0]);
        MathNode a = Lists.parse(numerator), b = Lists.parse(denominator);
        ArrayList<OutputItem> stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_11", new String[]{
                a.formatLatex(false), b.formatLatex(false)}));
        Double aVal = 0.0, bVal = 0.0;
        boolean invalid = true;
        if (a instanceof NumberNode) {
            // The magnitude is stored without its sign, so the sign flag is applied here to
            // recover the signed value.
            aVal = ((NumberNode) a).value * (((NumberNode) a).negative ? -1 : 1);
            invalid = !MathUtils.isFinite(((NumberNode) a).value);
        }
        if (b instanceof NumberNode) {
            bVal = ((NumberNode) b).value * (((NumberNode) b).negative ? -1 : 1);
            if (!MathUtils.isFinite(((NumberNode) b).value)) {
                invalid = true;
            } else if (((NumberNode) b).value == 0.0) {
                stepList.add(new OutputItem(Messages.get("divisibles_23"), null, StepType.Error));
                return new StepLog(stepList, false, false);
            }
        } else {
            invalid = true;
        }
        // The input is rejected unless both values are finite numbers. A zero divisor has already
        // returned above.
        if (invalid) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        ExpressionWithSteps eqSteps = ExpressionSteps.divisionSteps(new OperatorNode(false, "÷",
                Lists.of(new MathNode[]{a, b}), false), true);
        stepList.addAll(OutputItem.fromText(Messages.get("concept_manual_division_with_remainder_heading"), Messages.get("concept_manual_division_with_remainder_content")));
        stepList.add(new OutputItem("", null, StepType.SubSpacer));
        stepList.add(new OutputItem(Messages.get("cas_fractions_12"), null, null,
                StepType.Text, "", "", "", 0, null, null, false, null,
                false, false));
        stepList.addAll(eqSteps.steps);
        stepList.add(new OutputItem("", null, StepType.Spacer));
        // A zero remainder selects the message for an exact division. Any other remainder selects
        // the message for a division that does not go evenly.
        if (aVal % bVal == 0) {
            stepList.add(new OutputItem(Messages.format("cas_fractions_13_cas_fractions_14",
                    new String[]{a.formatLatex(false),
                            b.formatLatex(false)}), null, StepType.FinalResult));
        } else {
            stepList.add(new OutputItem(Messages.format("cas_fractions_15_cas_fractions_16",
                    new String[]{a.formatLatex(false),
                            b.formatLatex(false)}), null, StepType.Error));
        }
        return new StepLog(stepList, false, false);
    }

    /**
     * Simplifies a mathematical expression.
     * @param input The expression as a LaTeX string.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a parsing error.
     */
    public static StepLog simplifyExpression(String input, String titleStr) throws CalculationException {
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        ExpressionWithSteps2 inArgs = Lists.parseWithTitle(input, titleStr);
        MathNode node = inArgs.expression;
        stepList.addAll(inArgs.steps);
        stepList.addAll(ExpressionSteps.simplifySteps(node, true));
        return new StepLog(stepList, false, false);
    }

    /**
     * Solves an equation or inequality for one variable.
     * @param input The equation or inequality as a LaTeX string.
     * @param variable The variable to solve for, or null to use the first variable found in the input.
     * @param mode Either "eq_eq" or "eq_ieq"; the input has to match it.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException If the input does not match the mode or cannot be solved.
     */
    public static StepLog solveEquation(String input, SymbolNode variable, String mode, String titleStr)
            throws CalculationException {
        SymbolNode x = (variable == null ? null : new SymbolNode(variable));
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);

        ExpressionWithSteps2 inList = Lists.parseWithTitle(input, titleStr);
        MathNode expression = inList.expression;
        stepList.addAll(inList.steps);
        // The relation must match the mode. In "eq_eq" mode it must be an equation, and in
        // "eq_ieq" mode an inequality. Any mismatch ends in WrongInput.
        if ((mode.equals("eq_eq") && Messages.hasRelation(expression, "=", false)) ||
                (mode.equals("eq_ieq") && Messages.hasRelation(expression, "=", true))) {
            if (!(expression instanceof RelationNode)) throw new CalculationException(ErrorCode.LogicError);
            RelationNode equation = (RelationNode) expression;
            // Without an explicit variable, the first variable found in the input is used. If the
            // input contains no variables at all, an error step is returned with both flags set.
            if (x == null) {
                ArrayList<String> vars = Messages.variables(expression);
                if (vars.size() == 0) {
                    stepList.add(new OutputItem(Messages.format("cas_equations_1_cas_equations_4",
                            new String[]{
                                    (mode.equals("eq_eq") ?
                                            Messages.get("cas_equations_2") :
                                            Messages.get("cas_equations_3"))
                            }), null, StepType.Error));
                    return new StepLog(stepList, true, true);
                }
                x = new SymbolNode(false, vars.get(0));
            }

            TermsWithSet solution = Messages.solve(equation.left, equation.right, equation.operator, x);
            stepList.add(solution.kind);
            ArrayList<OutputItem> results = solution.kind.getResults(false);

            // If the last result is a plain Result, a spacer is placed before it and it is
            // promoted to FinalResult. Because the spacer is inserted at size − 1, the promoted
            // item stays last.
            if (results.size() > 0 && results.get(results.size() - 1).itemType == StepType.Result) {
                results.add(results.size() - 1, new OutputItem("", null, StepType.Spacer));
                results.get(results.size() - 1).itemType = StepType.FinalResult;
            }
            // The adjusted list is written back and the step is reset, so the changed results take
            // effect on the step that is already in stepList.
            solution.kind.results = results;
            solution.kind.reset();
            return new StepLog(stepList, false, true);
        } else throw new CalculationException(ErrorCode.WrongInput);
    }

    /**
     * Shows the steps of a calculation with two fractions.
     * @param a The first fraction as a LaTeX string.
     * @param b The second fraction as a LaTeX string.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a parsing error.
     */
    public static StepLog fractionOperation(String a, String b, String titleStr) throws CalculationException {
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        MathNode sumFrac = Lists.parse(a), subFrac = Lists.parse(b);
        stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_9", new String[]{
                sumFrac.formatLatex(false), subFrac.formatLatex(false)}));
        stepList.addAll(ExpressionSteps.fractionSteps(sumFrac, subFrac, true));
        return new StepLog(stepList, false, false);
    }

    /**
     * Evaluates a mathematical expression and displays the steps.
     * @param input The expression as a LaTeX string.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a parsing error or if no steps were produced.
     */
    public static StepLog computeExpression(String input, String titleStr) throws CalculationException {
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        ExpressionWithSteps2 inList = Lists.parseWithTitle(input, titleStr);
        MathNode node = inList.expression;
        stepList.addAll(inList.steps);
        ExpressionListFlag listFlag = Messages.evaluate(node, true);
        // An evaluation that produces no steps counts as an error. The returned log holds only the
        // evaluation steps, not the title steps parsed above.
        if (listFlag.steps.size() <= 0) throw new CalculationException(ErrorCode.LogicError);
        return new StepLog(listFlag.steps, listFlag.aborted, true);
    }

    /**
     * Calculates the least common multiple of two whole numbers.
     * @param numerator The first integer as a LaTeX string.
     * @param denominator The second integer as a LaTeX string.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a parsing error.
     */
    public static StepLog leastCommonMultiple(String numerator, String denominator, String titleStr) throws CalculationException {
        Lists.of(new OutputItem[0]);
        MathNode n1 = Lists.parse(numerator), n2 = Lists.parse(denominator);
        ArrayList<OutputItem> stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_10", new String[]{
                n1.formatLatex(false), n2.formatLatex(false)}));
        StepType stepType = StepType.Text;
        Integer num1 = 0, num2 = 0;
        int lcm = 1;
        boolean invalid = true, isZero = false;
        if (n1 instanceof NumberNode) {
            // The value is cut to an int before the checks, so a fractional input is truncated.
            // Only positive values make the first number valid.
            num1 = (int) ((NumberNode) n1).value;
            if (MathUtils.isFinite((double) num1) && num1 > 0) {
                invalid = false;
                isZero = (num1 == 0);
            }
        }
        // The assignment inside the condition stores the truncated second value before it is
        // tested. A non-number or non-positive value marks the whole input invalid.
        if (n2 instanceof NumberNode && MathUtils.isFinite((double) (num2 = (int) ((NumberNode) n2).value)) && num2 > 0) {
            if (num2 == 0) isZero = true;
        } else {
            invalid = true;
        }
        ArrayList<OutputItem> results = Lists.of(new OutputItem[]{new OutputItem(Messages.format("divisibles_15_divisibles_16_divisibles_17",
                new String[]{num1 + "", num2 + ""}), null, stepType)});
        // Invalid input replaces the opening line with a single error step, and no final result is
        // added.
        if (invalid) {
            results = Lists.of(new OutputItem[]{new OutputItem(Messages.get("divisibles_28"),
                    null, StepType.Error)});
        } else {
            if (isZero) {
                results.add(new OutputItem(Messages.get("divisibles_27"), null, stepType));
            } else {
                ArrayList<Integer> divisors1 = Messages.primeFactors(num1);
                ArrayList<Integer> divisors2 = Messages.primeFactors(num2);
                results.add(new OutputItem("", null,
                        num1 + "=" + ExpressionSteps.formatProduct(divisors1), stepType));
                results.add(new OutputItem("", null,
                        num2 + "=" + ExpressionSteps.formatProduct(divisors2), stepType));
                ArrayList<Integer> smallest = Lists.of(new Integer[0]), divisorsAll = Lists.of(new Integer[0]);
                // This collects the distinct primes from both factorizations, and the sort lists
                // them in ascending order.
                for (Integer divisor : divisors1) {
                    if (!divisorsAll.contains(divisor)) {
                        divisorsAll.add(divisor);
                    }
                }
                for (Integer divisor : divisors2) {
                    if (!divisorsAll.contains(divisor)) {
                        divisorsAll.add(divisor);
                    }
                }
                Collections.sort(divisorsAll);
                for (Integer divisor : divisorsAll) {
                    // Each prime is used as often as its higher count in either factorization. For
                    // 12 = 2⋅2⋅3 and 18 = 2⋅3⋅3 this gives 2⋅2⋅3⋅3 = 36.
                    int max = Math.max(ExpressionSteps.countOf(divisor, divisors1), ExpressionSteps.countOf(divisor, divisors2));
                    for (int i = 0; i < max; i++) {
                        smallest.add(divisor);
                        lcm *= divisor;
                    }
                }
                results.add(new OutputItem(Messages.get("divisibles_18"), null, ExpressionSteps.formatProduct(smallest) + "=" + lcm, stepType));
            }
            results.add(new OutputItem("", null, StepType.Spacer));
            results.add(new OutputItem(Messages.get("general_11"), null, Messages.format("divisibles_20", new String[]{
                    "\\left( " + num1 + ";" + num2 + "\\right) =", lcm + ""
            }), StepType.FinalResult));
        }
        stepList.addAll(results);
        return new StepLog(stepList, false, false);
    }

    /**
     * Shows a determinant whose rows are built from the given equations, together with its calculation steps.
     * @param equations An array of equations, which will be used for each row.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of a parsing error or if an input is not an equation.
     */
    public static StepLog determinantDisplay(ArrayList<String> equations, String titleStr) throws CalculationException {
        ErrorCode errorCode = ErrorCode.WrongInput;
        // The equations are copied, so the caller's list is not read again later.
        ArrayList<String> eqLatex = (equations == null ? null : new ArrayList<>(equations));
        ArrayList<Evaluator> evalList = Lists.of(new Evaluator[0]);
        for (String equation : eqLatex) {
            MathNode node = Lists.parse(equation);
            // Every row must parse to a relation whose operator is "=". Otherwise WrongInput is
            // thrown before any steps are built.
            if (!(node instanceof RelationNode)) throw new CalculationException(errorCode);
            RelationNode relation = (RelationNode) node;
            if (!relation.operator.equals("=")) throw new CalculationException(errorCode);
            evalList.add(new Evaluator(relation));
        }
        ArrayList<Evaluator> evalsConverted = new ArrayList<>(evalList);
        String titleLatex = "\\begin{vmatrix}";
        // Rows are joined with a LaTeX line break, with none after the last row, inside the
        // vmatrix environment.
        for (int i = 0; i < evalsConverted.size(); i++) {
            titleLatex += evalsConverted.get(i).settings.formatLatex(false);
            if (i < evalsConverted.size() - 1) {
                titleLatex += "\\\\";
            }
        }
        ArrayList<OutputItem> stepList = Lists.titleWithFormula(titleStr, null, titleLatex + "\\end{vmatrix}", true);
        MatrixExpression matrix = new MatrixExpression(evalList);
        stepList.addAll(Messages.determinant(matrix).steps);
        // A trailing Result is promoted to FinalResult. The spacer is then inserted before the
        // last item, so it always precedes the final line.
        if (stepList.get(stepList.size() - 1).itemType == StepType.Result) {
            stepList.get(stepList.size() - 1).itemType = StepType.FinalResult;
        }
        stepList.add(stepList.size() - 1, new OutputItem("", null, StepType.Spacer));
        return new StepLog(stepList, false, true);
    }

    /**
     * Computes the equation of a line through a point with a given slope, or through two points.
     * @param pointStr1 The first point as a LaTeX string.
     * @param slopeStr The slope of the line, e.g. "2". Set to null to use two points instead.
     * @param pointStr2 The second point as a string, or null if a slope is given.
     * @param titleStr The title of the action as a LaTex string to be displayed at the top of the step list.
     * @return A step log containing the result steps.
     * @throws CalculationException In case of an incorrect input.
     */
    public static StepLog lineThroughPoints(String pointStr1, String slopeStr, String pointStr2, String titleStr) throws CalculationException {
        Dimension dim = Dimension.D2;
        ErrorCode errorCode = ErrorCode.LogicError;
        PointList p = (pointStr1 == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true)));
        MathNode m = (slopeStr == null ? null : Lists.parse(slopeStr));
        PointList q = (pointStr2 == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true)));
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        RelationNode equation = new RelationNode(false, "=",
                new SymbolNode(false, "y"),
                new OperatorNode(false, "+", Lists.of(new MathNode[]{
                        new OperatorNode(false, "⋅", Lists.of(new MathNode[]{
                                new SymbolNode(false, "m"),
                                new SymbolNode(false, "x")
                        }), false),
                        new SymbolNode(false, "n")
                }), false)
        );
        stepList.add(new OutputItem(Messages.get("general_20"),
                null, "y=m\\cdot x+n", StepType.Subtitle));
        // With no slope given, both points are required and the slope is derived from them. With a
        // slope given, q is ignored and only p is checked.
        if (p == null || m == null) {
            if (p == null || q == null) {
                throw new CalculationException(errorCode);
            }
            if (p.getDimension() != dim || q.getDimension() != dim) {
                throw new CalculationException(errorCode);
            }
            // The title and task are inserted at index 0, so they appear ahead of the general-form
            // subtitle that was added first.
            stepList.addAll(0, Lists.titleWithTask(titleStr, null, Messages.format("cas_functions_25", new String[]{
                    p.toTex(), q.toTex()
            })));
            // The slope is built as (y2 − y1) ÷ (x2 − x1), taking the last component of each point
            // as y and the first as x. For p = (1;2) and q = (3;6) this is (6 − 2) ÷ (3 − 1) = 2.
            m = new OperatorNode(false, "÷", Lists.of(new MathNode[]{
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{
                            q.getPoint(q.size() - 1), (Messages.negate(p.getPoint(p.size() - 1)))
                    }), false),
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{
                            q.getPoint(0), (Messages.negate(p.getPoint(0)))
                    }), false)
            }), false);
            stepList.add(new OutputItem(Messages.get("cas_functions_26"), null,
                    new StringBuilder().append("m=\\frac{y_{2}-y_{1}}{x_{2}-x_{1}}=").append(m.formatLatex(false)).toString(), StepType.Text));
            ExpressionListFlag mSteps = Messages.simplify(m);
            if (mSteps.steps.size() > 0) {
                // The unsimplified slope is placed at the head of its own sub-steps, so the
                // simplification starts from the expression shown in the slope formula.
                mSteps.steps.add(0, new OutputItem("", m, null, StepType.Text, "", "", "", 0, null, null, false, null, false, true));
                stepList.addAll(OutputItem.buildList(mSteps.steps, Messages.get("general_13"), true, true, ResultMode.All));
            }
            // When simplification aborts, the steps gathered so far are returned and flagged as
            // aborted instead of continuing with a partial slope.
            if (mSteps.aborted) {
                return new StepLog(stepList, true, true);
            }
            m = mSteps.result;
        } else {
            if (p.getDimension() != dim) {
                throw new CalculationException(errorCode);
            }
            stepList.addAll(0, Lists.titleWithTask(titleStr, null, Messages.format("cas_functions_24", new String[]{
                    p.toTex(), m.formatLatex(false)
            })));
        }

        // Insert the slope into y=mx+n
        MathNode substituted = equation.substitute(new SymbolNode(false, "m"), m, true);
        stepList.add(new OutputItem(Messages.get("general_21"), substituted.copy(), StepType.Text));

        // Insert the point's coordinates for x and y
        substituted = substituted.substitute(new SymbolNode(false, "x"), p.getPoint(0), true);
        // x is taken from the first component and y from the last, the same convention used for
        // the two-point slope. Both substitutions run on the equation in which m is already
        // replaced, so only n is left unknown.
        substituted = substituted.substitute(new SymbolNode(false, "y"), p.getPoint(p.size() - 1), true);
        stepList.add(new OutputItem(Messages.get("general_22"), substituted.copy(), StepType.Text));
        // The cast holds because substitute is given an equation of the form y = m⋅x + n, and
        // replacing symbols on both sides keeps the top-level relation.
        RelationNode pointEquation = (RelationNode) substituted;
        TermsWithSet substeps = Messages.solveFor(pointEquation.left, pointEquation.right, "=",
                new SymbolNode(false, "n"), -1, Messages.get("general_23"));
        stepList.add(substeps.kind);
        // A unique value for n is required before the final equation can be built. When the solver
        // returns none or several values, or reports that it has finished, the steps shown so far
        // are returned as they are.
        if (substeps.nodes.size() != 1 || substeps.done) {
            return new StepLog(stepList, false, true);
        }
        if (substeps.expanded) {
            return new StepLog(stepList, false, true);
        }
        MathNode unwrapped = new OperatorNode(false, "+", Lists.of(new MathNode[]{
                new OperatorNode(false, "⋅", Lists.of(new MathNode[]{
                        new SymbolNode(false, "m"),
                        new SymbolNode(false, "x")
                }), false),
                new SymbolNode(false, "n")
        }), false);
        // m is substituted before n so that the final form reads slope ⋅ x + intercept. For the
        // example points above, n = 2 − 2⋅1 = 0, giving y = 2x + 0.
        unwrapped = unwrapped.substitute(new SymbolNode(false, "m"), m, true);
        unwrapped = unwrapped.substitute(new SymbolNode(false, "n"), substeps.nodes.get(0), true);
        stepList.add(new OutputItem(Messages.get("general_24"), unwrapped.copy(), StepType.Text, "y="));
        stepList.add(new OutputItem("", null, StepType.Spacer));
        stepList.add(new OutputItem(Messages.get("general_11"), unwrapped.copy(), StepType.FinalResult, "y="));

        return new StepLog(stepList, false, true);
    }

}
