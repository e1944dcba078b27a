/*
 * Builds step-by-step explanations for many school math tasks: distances, divisions, least common
 * multiples, equations, lines and planes in 2D and 3D, tangents and normals, extrema and symmetry
 * of functions, percentages, unit conversion, the quadratic formula, polynomial division and Roman
 * numerals. Each public method parses its LaTeX inputs, builds a header of OutputItem steps,
 * appends the steps returned by helper classes, and usually ends with a Spacer and a FinalResult
 * or an Error item, wrapped in a StepLog or a similar result type. The geometry methods call one
 * another: convertLineForms brings planes into a required form for buildPlaneIntersectionSteps,
 * buildStepsForForm and crossProductSteps; explainVectorRelation chains buildStraightSteps and
 * solveLinearSystem; explainDistance is reused by several distance tasks. The only shared mutable
 * state touched here is Settings3.instance.angleUnit, which processGeoInputs switches to degrees
 * for one call and then restores.
 */
package algebra;

import java.util.ArrayList;
import java.util.Collections;
import app.helpers.TextBuilders;
import java.util.Iterator;
import java.util.HashMap;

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
        // Holds Dimension.Invalid only so the dimension check below can compare against it.
        Dimension dim = Dimension.Invalid;
        // Each point string is tokenized and parsed twice, once for this null check and once to
        // keep the result; a null result becomes a LogicError before any step is built.
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true)) == null) throw new CalculationException(ErrorCode.LogicError);
        PointList p = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true)) == null) throw new CalculationException(ErrorCode.LogicError);
        PointList q = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true));
        // Both points need the same dimension and neither may be Invalid; for example p=(1;2) with
        // q=(1;2;3) throws here.
        if (p.getDimension() != q.getDimension() || p.getDimension() == dim || q.getDimension() == dim) {
            throw new CalculationException(ErrorCode.LogicError);
        }

        // The header is the title followed by two lines, "p: " and "q: " with each point in TeX.
        ArrayList<OutputItem> stepList = Lists.titleWithLines(titleStr, Lists.of(new String[]{
                new StringBuilder().append("p: ").append(p.toTex()).toString(),
                new StringBuilder().append("q: ").append(q.toTex()).toString()
        }));
        // Two parallel term lists: root1Terms holds the numeric squares (p_i - q_i)^2 and
        // root2Terms the same squares written with indexed symbols for the general formula.
        ArrayList<MathNode> root1Terms = Lists.of(new MathNode[0]), root2Terms = Lists.of(new MathNode[0]);

        // Indices are 0-based here and shown 1-based in the symbols, so i=0 gives p_{1} and q_{1}.
        for (int i = 0; i < p.size(); i++) {
            // The difference is a sum of the p component and the negated q component, raised to
            // the power 2.
            root1Terms.add(new OperatorNode(false, "^", Lists.of(new MathNode[]{
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{p.getPoint(i),
                            Messages.negate(q.getPoint(i))}), false),
                    new NumberNode(false, 2.0)
            }), false));
            // The first constructor argument true marks q_{i+1} as negative, so the symbolic term
            // reads (p_{i+1} - q_{i+1})^2 like the numeric one.
            root2Terms.add(new OperatorNode(false, "^", Lists.of(new MathNode[]{
                    new OperatorNode(false, "+", Lists.of(new MathNode[]{
                            new SymbolNode(false, new StringBuilder().append("p_{").append(i + 1).append("}").toString()),
                            new SymbolNode(true, "q_{" + (i + 1) + "}")
                    }), false),
                    new NumberNode(false, 2.0)
            }), false));
        }
        // For p=(1;2) and q=(4;6) this is sqrt((1-4)^2+(2-6)^2) = sqrt(9+16), which simplifies to
        // 5.
        FunctionCall numericRoot = new FunctionCall(false, "sqrt", new OperatorNode(false, "+", root1Terms, false), false);
        FunctionCall symbolicRoot = new FunctionCall(false, "sqrt", new OperatorNode(false, "+", root2Terms, false), false);
        // The symbolic formula is shown first as a Subtitle, then the formula with the numbers
        // inserted as Text.
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_48"), symbolicRoot, StepType.Subtitle));
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_49"), numericRoot, StepType.Text));
        // The simplification steps are appended whether or not simplification succeeds.
        ExpressionListFlag innerSteps = Messages.simplify(numericRoot);
        stepList.addAll(innerSteps.steps);
        // A set flag ends the log here, marked failed, with no spacer and no final result.
        if (innerSteps.flag) return new StepLog(stepList, true, false);
        stepList.add(new OutputItem("", null, StepType.Spacer));
        // The FinalResult carries the simplified distance with the prefix "d(p,q)=".
        stepList.add(new OutputItem(Messages.get("cas_linearalgebrastraights_50"), innerSteps.expression, StepType.FinalResult, "d(p,q)="));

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
        // Both inputs are parsed before validation so the task header can show them even when the
        // numbers turn out invalid.
        MathNode a = Lists.parse(numerator), b = Lists.parse(denominator);
        ArrayList<OutputItem> stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_11", new String[]{
                a.formatLatex(false), b.formatLatex(false)}));
        // aVal and bVal get signed values: the node stores the magnitude in value and the sign in
        // negative, so -7 becomes 7 times -1.
        Double aVal = 0.0, bVal = 0.0;
        // invalid starts true and is cleared only by a numerator that is a NumberNode with a
        // finite value.
        boolean invalid = true;
        if (a instanceof NumberNode) {
            aVal = ((NumberNode) a).value * (((NumberNode) a).negative ? -1 : 1);
            invalid = !MathUtils.isFinite(((NumberNode) a).value);
        }
        // The divisor is checked in order: non-finite marks invalid, zero adds an Error step and
        // returns at once, any non-number marks invalid.
        if (b instanceof NumberNode) {
            bVal = ((NumberNode) b).value * (((NumberNode) b).negative ? -1 : 1);
            if (!MathUtils.isFinite(((NumberNode) b).value)) {
                invalid = true;
            } else if (((NumberNode) b).value == 0.0) {
                // A zero divisor is reported as an Error step in a normal log instead of an
                // exception, and this check runs before the invalid check, so it wins even when
                // the numerator is bad.
                stepList.add(new OutputItem(Messages.get("divisibles_23"), null, StepType.Error));
                return new StepLog(stepList, false, false);
            }
        } else {
            invalid = true;
        }
        // Any remaining invalid input ends the method with WrongInput.
        if (invalid) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        // The long division gets true as its second argument, the same value the with-remainder
        // branch of explainBasicArithmetic passes.
        TermsAndLabel eqSteps = ExpressionSteps.longDivision(new OperatorNode(false, "÷",
                Lists.of(new MathNode[]{a, b}), false), true);
        // The concept explanation and a SubSpacer come before the long-division steps.
        stepList.addAll(OutputItem.fromText(Messages.get("concept_manual_division_with_remainder_heading"), Messages.get("concept_manual_division_with_remainder_content")));
        stepList.add(new OutputItem("", null, StepType.SubSpacer));
        stepList.add(new OutputItem(Messages.get("cas_fractions_12"), null, null,
                StepType.Text, "", "", "", 0, null, null, false, null,
                false, false));
        stepList.addAll(eqSteps.steps);
        stepList.add(new OutputItem("", null, StepType.Spacer));
        // The remainder is taken on the signed doubles: 12 % 4 is 0 and gives the FinalResult
        // message; 13 % 4 is 1 and gives the other message with the Error type.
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
        // simplifyExpression parses with a title header and then appends the divisor steps for the
        // parsed node; the log is never marked failed.
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        ExpressionWithSteps2 inArgs = Lists.parseWithTitle(input, titleStr);
        MathNode node = inArgs.expression;
        stepList.addAll(inArgs.steps);
        // divisorSteps gets true as its second argument, while divisionSteps passes false for the
        // same helper.
        stepList.addAll(ExpressionSteps.divisorSteps(node, true));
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
        // The variable is copied so the node used for solving is not the caller's instance.
        SymbolNode x = (variable == null ? null : new SymbolNode(variable));
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);

        ExpressionWithSteps2 inList = Lists.parseWithTitle(input, titleStr);
        MathNode expression = inList.expression;
        stepList.addAll(inList.steps);
        // The mode and the relation check must agree: "eq_eq" uses hasRelation(..., "=", false)
        // and "eq_ieq" uses hasRelation(..., "=", true); any other mode or a mismatch reaches the
        // WrongInput throw at the end.
        if ((mode.equals("eq_eq") && Messages.hasRelation(expression, "=", false)) ||
                (mode.equals("eq_ieq") && Messages.hasRelation(expression, "=", true))) {
            // The parsed input must be a RelationNode to give left side, right side and operator
            // to the solver.
            if (!(expression instanceof RelationNode)) throw new CalculationException(ErrorCode.LogicError);
            RelationNode equation = (RelationNode) expression;
            // With no variable given, the first name returned by Messages.variables is used.
            if (x == null) {
                ArrayList<String> vars = Messages.variables(expression);
                // No variables at all yields an Error step worded for the mode, and the log is
                // returned with both flags true.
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

            // The solver receives both sides, the relation operator and the chosen variable.
            TermsWithSet solution = Messages.solve(equation.left, equation.right, equation.operator, x);
            // solution.kind is itself an OutputItem added to the list; its results are edited
            // below, after it is already in the list.
            stepList.add(solution.kind);
            ArrayList<OutputItem> results = solution.kind.getResults(false);

            // When the last result is of type Result, a Spacer is inserted before it and it is
            // promoted: [A, B] becomes [A, Spacer, B as FinalResult]; after the insert the last
            // index still points at B.
            if (results.size() > 0 && results.get(results.size() - 1).itemType == StepType.Result) {
                results.add(results.size() - 1, new OutputItem("", null, StepType.Spacer));
                results.get(results.size() - 1).itemType = StepType.FinalResult;
            }
            // The edited list is written back and reset() is called on the item before returning.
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
        // The empty list created here is replaced by the titled header list two lines below.
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        MathNode sumFrac = Lists.parse(a), subFrac = Lists.parse(b);
        // The task header shows both parsed fractions.
        stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_9", new String[]{
                sumFrac.formatLatex(false), subFrac.formatLatex(false)}));
        // collectSteps receives both fractions and true.
        stepList.addAll(ExpressionSteps.collectSteps(sumFrac, subFrac, true));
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
        // computeExpression parses with a title and evaluates the node with step output.
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        ExpressionWithSteps2 inList = Lists.parseWithTitle(input, titleStr);
        MathNode node = inList.expression;
        stepList.addAll(inList.steps);
        ExpressionListFlag listFlag = Messages.evaluate(node, true);
        // An evaluation without steps is treated as a LogicError.
        if (listFlag.steps.size() <= 0) throw new CalculationException(ErrorCode.LogicError);
        // The log is built from the evaluation steps and their flag; its third argument is true.
        return new StepLog(listFlag.steps, listFlag.flag, true);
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
        // The two strings are parsed as the first and second number; the parameters keep the names
        // numerator and denominator.
        MathNode n1 = Lists.parse(numerator), n2 = Lists.parse(denominator);
        ArrayList<OutputItem> stepList = Lists.titleWithTask(titleStr, null, Messages.format("cas_fractions_10", new String[]{
                n1.formatLatex(false), n2.formatLatex(false)}));
        // Every explanation line uses the Text type.
        StepType stepType = StepType.Text;
        // num1 and num2 receive the node values truncated to int; the negative field is not read,
        // so the magnitude is used.
        Integer num1 = 0, num2 = 0;
        int lcm = 1;
        // invalid starts true and is cleared only by a positive first value.
        boolean invalid = true, isZero = false;
        // The first value must be a NumberNode whose truncated int is finite and greater than 0.
        if (n1 instanceof NumberNode) {
            num1 = (int) ((NumberNode) n1).value;
            if (MathUtils.isFinite((double) num1) && num1 > 0) {
                invalid = false;
                isZero = (num1 == 0);
            }
        }
        // The second value is assigned inside the condition; it must be a NumberNode with a
        // positive truncated int, otherwise invalid is set again.
        if (n2 instanceof NumberNode && MathUtils.isFinite((double) (num2 = (int) ((NumberNode) n2).value)) && num2 > 0) {
            if (num2 == 0) isZero = true;
        } else {
            invalid = true;
        }
        // The list of results starts with a line naming both numbers.
        ArrayList<OutputItem> results = Lists.of(new OutputItem[]{new OutputItem(Messages.format("divisibles_15_divisibles_16_divisibles_17",
                new String[]{num1 + "", num2 + ""}), null, stepType)});
        // Invalid input replaces that list with a single Error item, so no final result follows.
        if (invalid) {
            results = Lists.of(new OutputItem[]{new OutputItem(Messages.get("divisibles_28"),
                    null, StepType.Error)});
        } else {
            if (isZero) {
                results.add(new OutputItem(Messages.get("divisibles_27"), null, stepType));
            } else {
                // Each number is split into prime factors and shown as a product, for example 12 =
                // 2·2·3.
                ArrayList<Integer> divisors1 = Messages.primeFactors(num1);
                ArrayList<Integer> divisors2 = Messages.primeFactors(num2);
                results.add(new OutputItem("", null,
                        num1 + "=" + ExpressionSteps.joinWithCdot(divisors1), stepType));
                results.add(new OutputItem("", null,
                        num2 + "=" + ExpressionSteps.joinWithCdot(divisors2), stepType));
                // divisorsAll collects each prime that appears in either list once; smallest
                // collects the primes of the result with their multiplicity.
                ArrayList<Integer> smallest = Lists.of(new Integer[0]), divisorsAll = Lists.of(new Integer[0]);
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
                // Sorting makes the product of the result list read in ascending order.
                Collections.sort(divisorsAll);
                // Each prime is taken as often as its larger count in either list: 12 = 2·2·3 and
                // 18 = 2·3·3 give 2 twice and 3 twice, so the list is 2·2·3·3 and lcm is 36.
                for (Integer divisor : divisorsAll) {
                    int max = Math.max(ExpressionSteps.countOccurrences(divisor, divisors1), ExpressionSteps.countOccurrences(divisor, divisors2));
                    for (int i = 0; i < max; i++) {
                        smallest.add(divisor);
                        // lcm starts at 1 and is multiplied in int arithmetic for each prime copy.
                        lcm *= divisor;
                    }
                }
                // This line shows the product of the collected primes and its value.
                results.add(new OutputItem(Messages.get("divisibles_18"), null, ExpressionSteps.joinWithCdot(smallest) + "=" + lcm, stepType));
            }
            results.add(new OutputItem("", null, StepType.Spacer));
            // The FinalResult shows the pair as "(a;b) =" and the computed lcm.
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
        // The list is copied before iteration.
        ArrayList<String> eqLatex = (equations == null ? null : new ArrayList<>(equations));
        ArrayList<Evaluator> evalList = Lists.of(new Evaluator[0]);
        // Each string must parse to a RelationNode with the operator "="; anything else throws
        // WrongInput.
        for (String equation : eqLatex) {
            MathNode node = Lists.parse(equation);
            if (!(node instanceof RelationNode)) throw new CalculationException(errorCode);
            RelationNode relation = (RelationNode) node;
            if (!relation.operator.equals("=")) throw new CalculationException(errorCode);
            // Each equation becomes one Evaluator row of the determinant.
            evalList.add(new Evaluator(relation));
        }
        ArrayList<Evaluator> evalsConverted = new ArrayList<>(evalList);
        // The rows are written between vmatrix markers and joined by the LaTeX row break, with
        // none after the last row.
        String titleLatex = "\\begin{vmatrix}";
        for (int i = 0; i < evalsConverted.size(); i++) {
            titleLatex += evalsConverted.get(i).settings.formatLatex(false);
            if (i < evalsConverted.size() - 1) {
                titleLatex += "\\\\";
            }
        }
        ArrayList<OutputItem> stepList = Lists.titleWithFormula(titleStr, null, titleLatex + "\\end{vmatrix}", true);
        // The matrix is built from the original evaluator list; the copied list is used only for
        // the title.
        MatrixExpression matrix = new MatrixExpression(evalList);
        stepList.addAll(Messages.determinant(matrix).steps);
        // The last step is promoted to FinalResult only when it is a Result.
        if (stepList.get(stepList.size() - 1).itemType == StepType.Result) {
            stepList.get(stepList.size() - 1).itemType = StepType.FinalResult;
        }
        // A Spacer is always inserted before the last step, whatever its type.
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
        // Both points must be 2D; the line form y=m·x+n is set up for the plane only.
        Dimension dim = Dimension.D2;
        ErrorCode errorCode = ErrorCode.LogicError;
        // A null string gives a null point; the parse itself can also return null, and both cases
        // are handled by the mode checks below.
        PointList p = (pointStr1 == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr1, true)));
        MathNode m = (slopeStr == null ? null : Lists.parse(slopeStr));
        PointList q = (pointStr2 == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr2, true)));
        ArrayList<OutputItem> stepList = Lists.of(new OutputItem[0]);
        // The relation y = m·x + n is built as a tree so m, x, y and n can be substituted in turn.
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
        // This subtitle is added first; the task header is later inserted at index 0 so it still
        // comes before it.
        stepList.add(new OutputItem(Messages.get("general_20"),
                null, "y=m\\cdot x+n", StepType.Subtitle));
        // Two-point mode is taken whenever the first point or the slope is missing; in that mode
        // both points must exist and be 2D.
        if (p == null || m == null) {
            if (p == null || q == null) {
                throw new CalculationException(errorCode);
            }
            if (p.getDimension() != dim || q.getDimension() != dim) {
                throw new CalculationException(errorCode);
            }
            // The header for the two-point task is inserted at the front of the list.
            stepList.addAll(0, Lists.titleWithTask(titleStr, null, Messages.format("cas_functions_25", new String[]{
                    p.toTex(), q.toTex()
            })));
            // The slope is (y2 - y1)/(x2 - x1), with the last coordinate as y and the first as x:
            // p=(1;2) and q=(3;6) give (6-2)/(3-1), which is 2.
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
            // When simplification produced steps, the unsimplified slope is put in front and the
            // list is wrapped by buildList under the general_13 heading.
            ExpressionListFlag mSteps = Messages.simplify(m);
            if (mSteps.steps.size() > 0) {
                mSteps.steps.add(0, new OutputItem("", m, null, StepType.Text, "", "", "", 0, null, null, false, null, false, true));
                stepList.addAll(OutputItem.buildList(mSteps.steps, Messages.get("general_13"), true, true, ResultMode.All));
            }
            // A failed slope simplification ends the log as failed.
            if (mSteps.flag) {
                return new StepLog(stepList, true, true);
            }
            // From here on m holds the simplified slope.
            m = mSteps.expression;
        } else {
            // In slope mode only the first point is checked for 2D; the second point is not used.
            if (p.getDimension() != dim) {
                throw new CalculationException(errorCode);
            }
            stepList.addAll(0, Lists.titleWithTask(titleStr, null, Messages.format("cas_functions_24", new String[]{
                    p.toTex(), m.formatLatex(false)
            })));
        }

        // Insert the slope into y=mx+n
        MathNode substituted = equation.substitute(new SymbolNode(false, "m"), m, true);
        // The step shows y = m·x + n with the slope already inserted.
        stepList.add(new OutputItem(Messages.get("general_21"), substituted.copy(), StepType.Text));

        // Insert the point's coordinates for x and y
        substituted = substituted.substitute(new SymbolNode(false, "x"), p.getPoint(0), true);
        // The point's last coordinate replaces y, after its first coordinate replaced x in the
        // line above.
        substituted = substituted.substitute(new SymbolNode(false, "y"), p.getPoint(p.size() - 1), true);
        stepList.add(new OutputItem(Messages.get("general_22"), substituted.copy(), StepType.Text));
        // The substituted tree is a relation because the template was one; its two sides go to the
        // solver for n.
        RelationNode pointEquation = (RelationNode) substituted;
        TermsWithSet substeps = Messages.solveFor(pointEquation.left, pointEquation.right, "=",
                new SymbolNode(false, "n"), -1, Messages.get("general_23"));
        stepList.add(substeps.kind);
        // The log stops at the solver's item unless exactly one solution came back and neither
        // done nor expanded is set.
        if (substeps.nodes.size() != 1 || substeps.done) {
            return new StepLog(stepList, false, true);
        }
        if (substeps.expanded) {
            return new StepLog(stepList, false, true);
        }
        // A fresh m·x + n is built for the final form instead of reusing the relation already
        // filled with numbers.
        MathNode unwrapped = new OperatorNode(false, "+", Lists.of(new MathNode[]{
                new OperatorNode(false, "⋅", Lists.of(new MathNode[]{
                        new SymbolNode(false, "m"),
                        new SymbolNode(false, "x")
                }), false),
                new SymbolNode(false, "n")
        }), false);
        // With m=2 and the point (1;2) the solver gives n=0, so the line reads 2·x + 0 after both
        // substitutions.
        unwrapped = unwrapped.substitute(new SymbolNode(false, "m"), m, true);
        unwrapped = unwrapped.substitute(new SymbolNode(false, "n"), substeps.nodes.get(0), true);
        // The result is shown as Text and then repeated as the FinalResult, both with the prefix
        // "y=".
        stepList.add(new OutputItem(Messages.get("general_24"), unwrapped.copy(), StepType.Text, "y="));
        stepList.add(new OutputItem("", null, StepType.Spacer));
        stepList.add(new OutputItem(Messages.get("general_11"), unwrapped.copy(), StepType.FinalResult, "y="));

        return new StepLog(stepList, false, true);
    }

    // Builds the step lists for linear algebra problems: points in planes and on lines,
    // intersections of lines with planes and normal lines of functions.

    // Overi, ci bod lezi v rovine.
    public static StepLog buildPlaneSteps(String pointStr, String formString, String namesLatex) throws CalculationException {
        // Local aliases for the step types and error code used below.
        StepType FinalResult = StepType.FinalResult;
        StepType Spacer = StepType.Spacer;
        StepType Subtitle = StepType.Subtitle;
        ErrorCode LogicError = ErrorCode.LogicError;
        StepType Error = StepType.Error;

        // The plane string is parsed by firstParse into a StepSource; the class of the result
        // selects one of the three branches below.
        if (ExpressionSteps.firstParse(LatexParser.tokenize(formString, true)) == null) {
            throw new CalculationException(LogicError);
        }
        StepSource source = ExpressionSteps.firstParse(LatexParser.tokenize(formString, true));

        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        // The point must be exactly 3D.
        PointList pointList = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true));
        if (pointList.getDimension() != Dimension.D3 || pointList.getDimension() == Dimension.Invalid) {
            throw new CalculationException(LogicError);
        }

        // The header lists the plane text and the point.
        ArrayList<OutputItem> steps = Lists.headerSteps(namesLatex, Lists.listOf(source.toText(), pointList.toTex()));
        // Parametric form: the point is set equal to support + first direction times the first
        // parameter + second direction times the second parameter.
        if (source instanceof VectorParameterForm) {
            VectorParameterForm a = (VectorParameterForm) source;

            RelationNode relation = new RelationNode(false, "=", pointList.toVector(), a.toExpression());
            steps.add(new OutputItem(Messages.text("cas_linearalgebraplains_22"), relation, Subtitle));

            ArrayList<Evaluator> matrix = Lists.listOf();
            // One equation per coordinate i: p_i = support_i + first_i·getStartPoint() +
            // second_i·getEndPoint().
            for (int i = 0; i < 3; i++) {
                RelationNode expr = new RelationNode(false, "=", pointList.getPoint(i),
                        new OperatorNode(false, "+",
                                Lists.listOf(
                                        a.getSumVector().getCell(0, i),
                                        new OperatorNode(false, "⋅", Lists.listOf(a.getFirstVector().getElement(0, i, "⋅"), a.getStartPoint()), false),
                                        new OperatorNode(false, "⋅", Lists.listOf(a.getSecondVector().getElement(0, i, "⋅"), a.getEndPoint()), false)),
                                false));
                matrix.add(new Evaluator(expr));
            }
            MatrixExpression matrixExpression = new MatrixExpression(matrix);

            // The three equations are solved as a system for the two parameters.
            PairListState tuples = Messages.solveSystem(matrixExpression);
            steps.addAll(tuples.keyList);

            // flag2 from the solver leads to the not-on-plane message and an early return.
            if (tuples.flag2) {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            }

            // The point lies on the plane when the solver's flag is set or when it returned
            // exactly two values, one per parameter.
            if (tuples.flag || tuples.queryList.queries.size() == 2) {
                steps.add(new OutputItem("", null, Spacer));
                steps.add(new OutputItem(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
            }

            return new StepLog(steps, false, true);
        }
        // Coordinate form: the point's coordinates replace the plane's variables x, y and z one
        // after another.
        if (source instanceof CoordinatePlain) {
            CoordinatePlain n = (CoordinatePlain) source;

            RelationNode expr = n.toEquation();
            // A variable name missing from the plane gives a null symbol to substitute.
            RelationNode substitutedExpr1 = (RelationNode) expr.substitute(n.varX == null ? null : new SymbolNode(n.varX), pointList.getPoint(0), false);
            RelationNode substitutedExpr2 = (RelationNode) substitutedExpr1.substitute(n.varY == null ? null : new SymbolNode(n.varY), pointList.getPoint(1), false);
            RelationNode substitutedExpr3 = (RelationNode) substitutedExpr2.substitute(n.varZ == null ? null : new SymbolNode(n.varZ), pointList.getPoint(2), false);

            // The substituted equation is passed to the solver with an empty symbol name, since no
            // unknown is left.
            TermsWithSet logState = Messages.solveEquation(substitutedExpr3.left, substitutedExpr3.right, "=", new SymbolNode(false, ""), -1);
            steps.add(new OutputItem(Messages.text("general_43"), null, Subtitle));
            steps.add(logState.kind);

            // expanded leads to the not-on-plane message; done leads to the on-plane message; any
            // other outcome leads to the not-on-plane message.
            if (logState.expanded) {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            } else if (logState.done) {
                steps.add(new OutputItem("", null, Spacer));
                steps.add(new OutputItem(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
            }
            return new StepLog(steps, false, true);
        }
        // Normal form: the variable vector is replaced by the point vector and the result is
        // simplified.
        if (source instanceof NormalPlain) {
            NormalPlain n = (NormalPlain) source;

            MathNode expr = n.toEquation().substitute(n.getVariables(), pointList.toVector(), true);

            steps.add(new OutputItem(Messages.text("general_43"), null, Subtitle));
            ExpressionListFlag result = ExpressionSteps.simplifyExpression(expr);
            steps.addAll(result.steps);

            // A failed simplification is reported with the not-on-plane message.
            if (result.flag) {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            }

            // The simplified result must still be a relation to compare its sides.
            if (!(result.expression instanceof RelationNode)) {
                throw new CalculationException(LogicError);
            }

            RelationNode relation = (RelationNode) result.expression;

            // The point lies on the plane exactly when both simplified sides match, for example 0
            // = 0.
            if (relation.left.matches(relation.right)) {
                steps.add(new OutputItem("", null, Spacer));
                steps.add(new OutputItem(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new OutputItem(Messages.text("general_42"), null, Error));
            }

            return new StepLog(steps, false, true);
        }

        System.exit(3);
        return null;
    }

    // Overi, ci bod lezi na priamke.
    public static StepLog buildLineSteps(String pointStr, String formStr, String namesLatex) throws CalculationException {
        // buildLineSteps checks whether a point lies on a line given as a labeled formula.
        Dimension Invalid = Dimension.Invalid;
        ErrorCode LogicError = ErrorCode.LogicError;
        // The line is parsed twice through parseLabeledFormula, once for the null check and once
        // to keep it.
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(formStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        StraightForm form = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(formStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        PointList points = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true));
        // The point's dimension must equal the line's and neither may be Invalid.
        if (points.getDimension() != form.getForm() || points.getDimension() == Invalid || form.getForm() == Invalid) {
            throw new CalculationException(LogicError);
        }

        // forceFull true makes the answer a FinalResult with a Spacer before it; the default
        // heading is used because null is passed.
        TermFlagPair pair = buildStraightSteps(form, points, null, true);
        StepLog log = pair.term;
        // The header is built after the check so it can be placed before the check's steps.
        ArrayList<OutputItem> steps = Lists.headerSteps(namesLatex, Lists.listOf(form.toTex(), points.toTex()));
        steps.addAll(log.steps);
        // The returned log copies the failed and complete flags from the inner log.
        return new StepLog(steps, log.failed, log.isComplete);
    }

    // Zostavi postup overenia bodu na priamke; vrati aj, ci bod na priamke lezi.
    public static TermFlagPair buildStraightSteps(StraightForm form, PointList points, String heading, Boolean forceFull) throws CalculationException {
        StepType FinalResult = StepType.FinalResult;
        StepType Result = StepType.Result;
        StepType Spacer = StepType.Spacer;
        // An empty heading is treated like null, which selects the default subtitle text.
        heading = Lists.nullIfEmpty(heading);
        Integer Zero = 0;
        ArrayList<OutputItem> steps = Lists.listOf();
        // The subtitle shows the point vector set equal to the line expression.
        RelationNode relation = new RelationNode(false, "=", points.toVector(), form.toExpression());
        steps.add(new OutputItem(heading == null ? Messages.text("cas_linearalgebrastraights_15") : heading, relation, StepType.Subtitle));

        ArrayList<Evaluator> matrix = Lists.listOf();
        // A 2D line gives two coordinate equations, any other dimension three.
        Integer end = form.getForm() == Dimension.D2 ? 2 : 3;
        // Each row reads p_i = support_i + direction_i·parameter, with the parameter symbol from
        // getStartPoint().
        for (int i = 0; i < end; i++) {
            RelationNode expr = new RelationNode(false, "=", points.getPoint(i),
                    new OperatorNode(false, "+",
                            Lists.listOf(
                                    form.getFirstVector().getCell(Zero, i),
                                    new OperatorNode(false, "⋅",
                                            Lists.listOf(
                                                    form.getSecondVector().getElement(Zero, i, "⋅"),
                                                    form.getStartPoint()),
                                            false)),
                            false));
            matrix.add(new Evaluator(expr));
        }
        MatrixExpression matrixExpression = new MatrixExpression(matrix);

        // The system is solved for the single line parameter.
        PairListState tuples = Messages.solveSystem(matrixExpression);
        steps.addAll(tuples.keyList);

        // The point is on the line when the solver's flag is set or when it returned exactly one
        // value; the returned pair's flag is true in that case.
        if (tuples.flag || tuples.queryList.queries.size() == 1) {
            // With forceFull false the answer is a plain Result so a caller such as
            // explainVectorRelation can embed it.
            if (forceFull) {
                steps.add(new OutputItem("", null, Spacer));
            }
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_16"), null, forceFull ? FinalResult : Result));
            return new TermFlagPair(new StepLog(steps, false, true), true);
        }

        if (forceFull) {
            steps.add(new OutputItem("", null, Spacer));
        }
        // Not on the line: the same layout with the other message and a false flag.
        steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_17"), null, forceFull ? FinalResult : Result));
        return new TermFlagPair(new StepLog(steps, false, true), false);
    }

    // Zostavi postup hladania priesecnika priamky a roviny.
    public static TermFlagRuleState buildPlaneIntersectionSteps(StepSource entityA, StraightForm entityB, Boolean clean, Boolean focusSolution) throws CalculationException {
        // Local aliases for the step types used below.
        StepType Text = StepType.Text;
        StepType Result = StepType.Result;
        StepType Subtitle = StepType.Subtitle;
        StepType SubSpacer = StepType.SubSpacer;
        StepType FinalResult = StepType.FinalResult;
        StepType Spacer = StepType.Spacer;
        Integer Zero = 0;
        ArrayList<OutputItem> steps = Lists.listOf();

        // A plane that is not in coordinate form is converted first; both arguments are the plane
        // itself and Formless means no second form is required.
        if (!(entityA instanceof CoordinatePlain)) {
            PairResult pair = LinearAlgebraSteps.convertLineForms(EquationForm.CoordinateForm, EquationForm.Formless, entityA, entityA);
            steps.addAll(pair.steps);
            // A failed conversion returns a log that is not marked failed, with a false flag and
            // no point.
            if (pair.flag) {
                return new TermFlagRuleState(new StepLog(steps, false, true), false, null);
            }
            steps.add(new OutputItem("", null, SubSpacer));

            entityA = pair.first;
        }
        CoordinatePlain n = (CoordinatePlain) entityA;

        // The line is inserted into a·x + b·y + c·z = d: each coordinate becomes (support_i +
        // direction_i·t) times the plane's coefficient, with t the line's parameter.
        MathNode leftSide = new OperatorNode(false, "+",
                Lists.listOf(
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getCoefX(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, Zero, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, Zero, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false),
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getCoefY(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, 1, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, 1, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false),
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getCoefZ(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, 2, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, 2, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false)),
                false);

        // The right side is the plane's constant term.
        MathNode rightSide = n.getConstant();
        RelationNode relation = new RelationNode(false, "=", leftSide, rightSide);
        // The relation is copied once more before the subtitle shows a further copy of it.
        relation = new RelationNode(relation);
        steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_25"), relation.copy(), StepType.Subtitle));

        // The resulting equation is solved for the line's parameter.
        TermsWithSet logState = Messages.solveEquation(relation.left, relation.right, "=", entityB.getStartPoint(), -1);
        steps.add(logState.kind);

        // expanded marks the log as failed with no point.
        if (logState.expanded) {
            return new TermFlagRuleState(new StepLog(steps, true, true), false, null);
        }
        // done and an empty solution list both end with their own message, a set flag and no
        // point; lineToPlaneDistanceSteps measures a distance only when this flag is set.
        if (logState.done) {
            steps.add(new OutputItem("", null, Spacer));
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_26"), null, FinalResult));
            return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
        }

        if (logState.nodes.size() == 0) {
            steps.add(new OutputItem("", null, Spacer));
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_27"), null, FinalResult));
            return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
        }

        // With solutions and clean false, the message is the FinalResult and the method returns
        // without computing the point.
        if (logState.nodes.size() > 0) {
            if (!clean) {
                steps.add(new OutputItem("", null, Spacer));
            }
            StepType type = clean ? Result : FinalResult;
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_28"), null, type));
            if (!clean) {
                return new TermFlagRuleState(new StepLog(steps, false, true), false, null);
            }

            // Only the first solution is used; more than one adds an extra note.
            MathNode t0Term = logState.nodes.get(0);
            if (logState.nodes.size() != 1) {
                steps.add(new OutputItem(Messages.text("general_39"), null, Text));
            }

            steps.add(new OutputItem("", null, SubSpacer));
            steps.add(new OutputItem(Messages.text("general_45"), null, Subtitle));
            // The line expression is copied and its parameter replaced by t0, in parentheses when
            // needsParentheses asks for them.
            MathNode calculatePoint = entityB.toExpression().copy();
            calculatePoint = calculatePoint.substitute(entityB.getStartPoint(), Messages.needsParentheses(t0Term) ? new ParenthesisNode(false, t0Term, false) : t0Term, true);
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_31"), calculatePoint, Text));

            // The substituted line must simplify to a MatrixNode; any other result is a
            // LogicError.
            ExpressionListFlag e = ExpressionSteps.simplifyExpression(calculatePoint);
            steps.addAll(e.steps);

            if (e.flag) {
                return new TermFlagRuleState(new StepLog(steps, true, true), false, null);
            }

            if (!(e.expression instanceof MatrixNode)) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            PointList intersectionPoint = ((MatrixNode) e.expression).toVector();

            // focusSolution turns the point line into the FinalResult with a Spacer before it;
            // otherwise it is a Result for embedding.
            if (focusSolution) {
                steps.add(new OutputItem("", null, Spacer));
            }
            steps.add(new OutputItem(Messages.text("general_46"), null, intersectionPoint.toTex(), focusSolution ? FinalResult : Result));

            // The intersection point is returned with a false flag so callers such as
            // pointToLineDistanceSteps can use it.
            return new TermFlagRuleState(new StepLog(steps, false, true), false, intersectionPoint);
        }

        return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
    }

    // Zostavi postup hladania normaly funkcie v danom bode.
    public static StepLog buildLinearFunctionSteps(String leftEquation, SymbolNode dependentSymbol, String rightEquation, String namesLatex) throws CalculationException {
        // Local aliases for the types used below.
        StepType SubSpacer = StepType.SubSpacer;
        ResultMode ErrorOrResult = ResultMode.ErrorOrResult;
        StepType Text = StepType.Text;
        // The point is given as the constant rightEquation; dependentSymbol is copied when present
        // and defaults to x below.
        SymbolNode x = dependentSymbol != null ? new SymbolNode(dependentSymbol) : null;

        // parseAndRender may return null, in which case the raw input is parsed.
        String input = MathUtils.parseAndRender(leftEquation, true);
        MathNode f = Lists.parseExpression(input == null ? leftEquation : input);
        MathNode g = Lists.parseExpression(rightEquation);

        // The x value of the point must be constant.
        if (!g.isConstant()) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        ArrayList<OutputItem> steps = Lists.taskSteps(namesLatex, null, Messages.formatText("cas_functions_106", new String[] {f.formatLatex(false), g.formatLatex(false)}));

        if (x == null) {
            x = new SymbolNode(false, "x");
        }

        // 1. Vrati derivaciu funkcie
        ExpressionListFlag fX = Messages.differentiate(f, x, false);

        // The derivative f' is computed first; its steps open the log and a failed derivative ends
        // it.
        steps.addAll(fX.steps);
        if (fX.flag) {
            return new StepLog(steps, true, true);
        }
        steps.add(new OutputItem("", null, SubSpacer));

        // f(g) is the y value of the point.
        MathNode substitutedF = f.substitute(x, g, true);

        ExpressionListFlag yForm = Messages.evaluate(substitutedF);
        if (yForm.flag) {
            return new StepLog(steps, true, true);
        }
        // finalF repeats the point's y value with the prefix "y=" after the collapsible list.
        OutputItem finalF = new OutputItem("", yForm.expression, Text, "y=");

        // hUXStep shows "f(g) =" with the evaluated value; it is put in front of the evaluation
        // steps and a copy of it is the summary line of the collapsible list.
        OutputItem hUXStep = new OutputItem(
                "",
                yForm.expression,
                null,
                Text,
                TextBuilders.appendFormattedWith(g, false, TextBuilders.newBuilderWith("f\\left( "), "\\right) ="),
                "",
                "",
                0,
                null,
                null,
                false,
                null,
                false,
                true);
        yForm.steps.add(0, hUXStep);
        steps.addAll(
                OutputItem.buildListWithExtra(
                        yForm.steps,
                        Messages.text("general_36"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                new OutputItem(hUXStep))));

        steps.add(finalF);

        MathNode yF = yForm.expression;

        // 3. Vrati T
        ExpressionListFlag tForm = Messages.evaluate(fX.expression.substitute(x, g, true));
        // f'(g) is the tangent slope m_t; a failed evaluation ends the log.
        if (tForm.flag) {
            return new StepLog(steps, true, true);
        }
        OutputItem finalT = new OutputItem("", tForm.expression, Text, "m_t=");

        // The slope step mirrors hUXStep, with an f' label.
        OutputItem functionTSolutionStep = new OutputItem(
                "",
                tForm.expression,
                null,
                Text,
                TextBuilders.appendFormattedWith(g, false, TextBuilders.newBuilderWith("f^{\\apo}\\left( "), "\\right) ="),
                "",
                "",
                0,
                null,
                null,
                false,
                null,
                false,
                true);
        tForm.steps.add(0, functionTSolutionStep);
        steps.addAll(
                OutputItem.buildListWithExtra(
                        tForm.steps,
                        Messages.text("general_37"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                new OutputItem(functionTSolutionStep))));

        steps.add(finalT);

        // 4. Vrati N
        MathNode mT = tForm.expression;
        // The normal slope is -1 / m_t, with the -1 written as NumberNode(true, 1.0); m_t = 2
        // gives m_n = -1/2.
        MathNode mN = new OperatorNode(false, "÷", Lists.listOf(new NumberNode(true, 1.0), mT), false);

        ExpressionListFlag nForm = Messages.evaluate(mN);
        // nFinalStep carries the label "m_n = -1/m_t ="; its suffix is set after evaluation.
        OutputItem nFinalStep = new OutputItem("", mN, null, Text, "m_{n}=-\\frac{1}{m_t}=", "", "", 0, null, null, false, null, false, true);

        // A copy of nFinalStep opens the evaluation steps; the original goes into the summary
        // list.
        nForm.steps.add(0, new OutputItem(nFinalStep));

        // The suffix is "=" followed by the evaluated value when evaluation produced steps, else
        // empty.
        nFinalStep.suffix = nForm.steps.size() > 0 ? TextBuilders.appendFormatted(nForm.expression, false, TextBuilders.newBuilderWith("=")) : "";
        steps.addAll(
                OutputItem.buildListWithExtra(
                        nForm.steps,
                        Messages.text("cas_functions_109"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                nFinalStep)));

        // The normal-slope flag is checked only after its steps are added, so a failed evaluation
        // still shows its steps.
        if (nForm.flag) {
            return new StepLog(steps, true, true);
        }
        MathNode nF = nForm.expression;

        // 5. Vypise formu priamky y = mnx + n
        RelationNode f1Form = new RelationNode(
                false,
                "=",
                new SymbolNode(false, "y"),
                new OperatorNode(
                        false,
                        "+",
                        Lists.listOf(
                                new OperatorNode(
                                        false,
                                        "⋅",
                                        Lists.listOf(
                                                new SymbolNode(false, "m_n"),
                                                new SymbolNode(false, "x")),
                                        false),
                                new SymbolNode(false, "n")),
                        false));

        // The template y = m_n·x + n is filled with the normal slope and then with the point.
        steps.add(new OutputItem("", null, SubSpacer));

        steps.add(new OutputItem(Messages.text("general_20"), null, "y=m\\cdot x+n", StepType.Subtitle));
        // 6. Vypise formu priamky y = mnx + n so substituovanim mn
        MathNode calculation = f1Form.substitute(new SymbolNode(false, "m_n"), nF, true);
        // m_n is replaced by the evaluated normal slope.
        steps.add(new OutputItem(Messages.text("general_21"), calculation.copy(), Text));

        // 7. nahradi x a y ziskanymi formami
        MathNode f2Int = calculation.substitute(new SymbolNode(false, "x"), g, true).substitute(new SymbolNode(false, "y"), yF, true);
        // x becomes g and y becomes f(g); for f(x)=x^2 at g=1 this is 1 = -1/2·1 + n.
        steps.add(new OutputItem(Messages.text("general_22"), f2Int.copy(), Text));

        // 8. Vypocita n
        RelationNode nFormula = (RelationNode) f2Int;
        // Solving for n gives 3/2 in that example, so the normal is t_n(x) = -1/2·x + 3/2.
        TermsWithSet log = Messages.solveEquationTitled(nFormula.left, nFormula.right, "=", new SymbolNode(false, "n"), -1, Messages.text("general_23"));

        steps.add(log.kind);
        // The log stops unless exactly one solution came back and neither done nor expanded is
        // set.
        if (log.nodes.size() != 1 || log.done) {
            return new StepLog(steps, false, true);
        }

        if (log.expanded) {
            return new StepLog(steps, false, true);
        }
        // A fresh m_n·x + n term receives the normal slope and the value of n.
        MathNode lineInterceptS = new OperatorNode(
                false,
                "+",
                Lists.listOf(
                        new OperatorNode(
                                false,
                                "⋅",
                                Lists.listOf(
                                        new SymbolNode(false, "m_n"),
                                        new SymbolNode(false, "x")),
                                false),
                        new SymbolNode(false, "n")),
                false);

        lineInterceptS = lineInterceptS.substitute(new SymbolNode(false, "m_n"), nF, true);
        lineInterceptS = lineInterceptS.substitute(new SymbolNode(false, "n"), log.nodes.get(0), true);
        // The label reads "t_{n}(" plus the variable name plus ")=".
        steps.add(new OutputItem(Messages.text("general_24"), lineInterceptS.copy(), Text, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t_{n}("), x.name, ")=")));

        steps.add(new OutputItem("", null, StepType.Spacer));
        steps.add(new OutputItem(Messages.text("general_11"), lineInterceptS.copy(), StepType.FinalResult, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t_{n}("), x.name, ")=")));
        return new StepLog(steps, false, true);
    }

    /**
     * Converts a value given in unitA into unitC by going through the base unit of unitA's family,
     * shown as a multiplication step and a division step.
     */
    public static StepLog multiplyAndDivide(String numberA, String numberB, Unit unitA, Unit unitC) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // parse numbers
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(numberA, numberB);
        // The parse gets numberA as the expression and numberB as its second argument; the parse
        // steps open the log.
        MathNode expressionA = parsed.expression;
        result.addAll(parsed.steps);

        // input has a numeric value
        if (expressionA.toTerm(true).value != null) {

            // Get step by step calculation of unit conversion
            Double valueA = MathUtils.roundTo(expressionA.toTerm(true).value, Settings3.instance.precision);
            // The numeric value of the input is rounded to the configured precision before any
            // factor is applied.
            StepType text = StepType.Text;

            ArrayList<OutputItem> sol = Lists.listOf();

            // convert A to base units with multiplication
            Unit unitB;
            // Each unit family has one base unit: meters, kilograms, seconds, liters, kilometers
            // per hour, degrees or square meters.
            if (unitA instanceof LengthUnit) {
                unitB = LengthUnit.Meters;
            }
            else if (unitA instanceof MassUnit) {
                unitB = MassUnit.Kilogramms;
            }
            else if (unitA instanceof TimeUnit) {
                unitB = TimeUnit.Seconds;
            }
            else if (unitA instanceof VolumeUnit) {
                unitB = VolumeUnit.Liters;
            }
            else if (unitA instanceof SpeedUnit) {
                unitB = SpeedUnit.KilometersPerHour;
            }
            else if (unitA instanceof AngleUnit) {
                unitB = AngleUnit.Degrees;
            }
            else if (unitA instanceof AreaUnit) {
                unitB = AreaUnit.SquareMeter;
            }
            else {
                System.exit(24);
                sol = null;
                return new StepLog(result, false, false);
            }

            // The value is multiplied by unitA's factor into the base unit: with a factor of 1000,
            // a value of 2 becomes 2000.
            Double unitAFactor = ExpressionSteps.getUnitFactor(unitA);
            Double resultA = valueA * unitAFactor;

            UnitLabel nameA = ExpressionSteps.getUnitInfo(unitA, false);

            // The multiplication step is shown only when isSameUnitKind reports false for unitA
            // and the base unit.
            if (!ExpressionSteps.isSameUnitKind(unitA, unitB)) {
                sol.add(new OutputItem(
                        Messages.format("units_1_units_2_units_3", nameA.name,
                        ExpressionSteps.formatNumber(unitAFactor, false),
                        ExpressionSteps.getUnitInfo(unitB, true).name), null,
                        ExpressionSteps.formatNumber(valueA, true) + nameA.latex + "\\cdot " + ExpressionSteps.formatNumber(unitAFactor, true)
                        + "=" + ExpressionSteps.formatNumber(resultA, true) + ExpressionSteps.getUnitInfo(unitB, false).latex, text));
            }

            // convert B to base units with division
            Double unitCFactor = ExpressionSteps.getUnitFactor(unitC);
            // The base value is then divided by unitC's factor: 2000 divided by a factor of 100
            // gives 20.
            Double valueBase = resultA / unitCFactor;

            UnitLabel nameC = ExpressionSteps.getUnitInfo(unitC, false);

            // The division step is likewise shown only when unitC differs from the base unit by
            // isSameUnitKind.
            if (!ExpressionSteps.isSameUnitKind(unitC, unitB)) { // no conversion -> only division by 1 -> step not needed
                sol.add(new OutputItem(
                        Messages.format("units_4_units_5_units_6", nameC.name,
                        ExpressionSteps.formatNumber(unitCFactor, false),
                        ExpressionSteps.getUnitInfo(unitB, true).name), null,
                        ExpressionSteps.formatNumber(resultA, true) + ExpressionSteps.getUnitInfo(unitB, false).latex + "\\div "
                        + ExpressionSteps.formatNumber(unitCFactor, true) + "=" + ExpressionSteps.formatNumber(valueBase, true) + nameC.latex, text));
            }

            // The summary reads valueA unitA = valueBase unitC; getUnitInfo receives whether the
            // value differs from 1 for each unit name.
            String strSol = Messages.format("units_7_units_8", ExpressionSteps.formatNumber(valueA, false), ExpressionSteps.getUnitInfo(unitA, valueA != 1).name,
                    ExpressionSteps.formatNumber(valueBase, false), ExpressionSteps.getUnitInfo(unitC, valueBase != 1).name);

            // The Spacer is added only when unitA and unitC differ by isSameUnitKind.
            if (!ExpressionSteps.isSameUnitKind(unitA, unitC)) {
                sol.add(new OutputItem("", null, StepType.Spacer));
            }
            sol.add(new OutputItem(Messages.get("general_11"), null, strSol, StepType.FinalResult));

            result.addAll(sol);

            return new StepLog(result, false, false);
        }
        else { // input has no numeric value
            // Input without a numeric value returns only the parse steps, marked failed.
            return new StepLog(result, true, false);
        }
    }

    /**
     * Normalizes a column vector by dividing it by its absolute value.
     */
    public static StepLog normalizeVector(String vectorStr, String error) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // parse number
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(vectorStr, error);
        // The input must parse to a MatrixNode that is a column vector; anything else is
        // WrongInput.
        MathNode normalizeExpressionParsed = parsed.expression;
        result.addAll(parsed.steps);
        MathNode normalizeExpression;
        // convert matrix with 1 colum vector
        if (!(normalizeExpressionParsed instanceof MatrixNode)) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        MatrixNode parsedcolorFree = ((MatrixNode) normalizeExpressionParsed);
        // The color is cleared on the parsed vector before it is reused in the formula.
        parsedcolorFree.clearColor();
        if (parsedcolorFree.isColumnVector()) {
            normalizeExpression = parsedcolorFree;
        }
        else {
            throw new CalculationException(ErrorCode.WrongInput);
        }

        // The formula is v ÷ abs(v), and both operands refer to the same vector node; for (3;4) it
        // is (3;4) divided by 5, which gives (3/5;4/5).
        MathNode expression = new OperatorNode(false, "÷",
                Lists.listOf(normalizeExpression, new FunctionCall(false, "abs", parsedcolorFree, true)), false);

        // solve with expanded expression
        ArrayList<OutputItem> sol = Lists.listOf();
        // The first step shows the formula with the prefix "\vec{n}=" and a second message.
        sol.add(new OutputItem(Messages.get("linearalgebra_64"),
                expression.copy(),
                StepType.Text,
                "\\vec{n}=",
                Messages.get("linearalgebra_65"),
                true));

        // solve expanded expression
        ExpressionListFlag interSol = ExpressionSteps.simplifySteps(expression, false);
        sol.addAll(interSol.steps);

        // On success the final result follows a Spacer; on failure the unsimplified formula is
        // kept and the flag is passed on.
        if (!interSol.flag) {
            sol.add(new OutputItem("", null, StepType.Spacer));
            sol.add(new OutputItem(Messages.get("general_11"), interSol.expression, StepType.FinalResult));

            interSol = new ExpressionListFlag(sol, interSol.expression, false);
        }
        else {
            interSol = new ExpressionListFlag(sol, expression, true);
        }
        result.addAll(interSol.steps);
        // The returned log carries the simplification flag as its failed value.
        return new StepLog(result, interSol.flag, true);
    }

    /**
     * Solves one percentage task; mode "b_in" and "b_pe" each need two of the three inputs and
     * "b_din" needs all three.
     */
    public static StepLog calculateBasicPercentage(String percentStr, String basicStr, String PercentageStr, String mode, String inputText) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // accoriding not empty inputs
        int active = 0;

        // dynamic message for output
        String message = "";

        // parse numbers
        MathNode percent = null;
        // percent, basic and percentage stay null for inputs that were not given; later code uses
        // that to pick the unknown.
        MathNode basic = null;
        MathNode percentage = null;

        // Each given input adds its own phrase to the task message, and the phrase key depends on
        // the mode.
        if (percentStr != null) {
            percent = Lists.parse(percentStr);

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_18", percent.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_19", percent.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_20", percent.formatLatex(false));
                break;

                // An unknown mode throws as soon as any input is present.
                default:
                throw new CalculationException(ErrorCode.LogicError);
            }

            // active counts the inputs given so far.
            ++active;
        }

        if (basicStr != null) {
            basic = Lists.parse(basicStr);

            // From the second input on, a joining message goes before the phrase.
            if (active > 0) {
                message = message + Messages.get("cas_basics_21");
            }
            ++active;

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_22", basic.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_23", basic.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_24", basic.formatLatex(false));
                break;

                default:
                throw new CalculationException(ErrorCode.LogicError);
            }
        }

        if (PercentageStr != null) {
            percentage = Lists.parse(PercentageStr);

            if (active > 0) {
                message = message + Messages.get("cas_basics_25");
            }
            ++active;

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_26", percentage.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_27", percentage.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_28", percentage.formatLatex(false));
                break;

                default:
                throw new CalculationException(ErrorCode.LogicError);
            }
        }

        // The input steps show the task message built above.
        result.addAll(Lists.inputSteps(inputText,
                null, message));

        // check enough input
        if (active == 3 && (mode.equals("b_in") || mode.equals("b_pe"))) {
            // Three inputs are too many for b_in and b_pe: cas_basics_29 is shown as an Error and
            // the log returns.
            result.add(new OutputItem(Messages.get("cas_basics_29"), null, StepType.Error));
            return new StepLog(result, false, false);
        }
        else if (active != ((mode.equals("b_din")) ? 3 : 2)) {
            // Any other wrong count, such as two inputs for b_din or one for b_in, returns with
            // cas_basics_30 as an Error.
            result.add(new OutputItem(Messages.get("cas_basics_30"), null, StepType.Error));
            return new StepLog(result, false, false);
        }

        // create expression
        RelationNode expression;
        MathNode expressionIni;
        // symbols that are replaced by the given inputs
        MathNode percentSymbol;
        MathNode basicSymbol;
        MathNode percentageSymbol;
        // Each mode builds a relation whose left side is the unknown symbol and whose right side
        // uses the two or three known ones.
        switch (mode) {
            // p*g=w
            case "b_in": {
                // create expression
                SymbolNode symW = new SymbolNode(false, Messages.get("cas_basics_31"));
                // sym_p wraps its symbol in the "%" function so the inserted number is read as a
                // percentage.
                FunctionCall sym_p = new FunctionCall(false, "%", new SymbolNode(false, Messages.get("cas_basics_32")), false);
                SymbolNode symPercent = new SymbolNode(false, Messages.get("cas_basics_33"));
                MathNode leftSide, rightSide;
                // p,g
                if (percent != null && basic != null) {
                    // Percent and basic given: symPercent is unknown and equals symW times sym_p.
                    message = Messages.get("cas_basics_36");
                    leftSide = symPercent;
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symW, sym_p), false);
                }//p,w
                else if (percent != null && percentage != null) {
                    // Percent and percentage given: the argument of sym_p is unknown and equals
                    // 100 times symPercent divided by symW.
                    message = Messages.get("cas_basics_35");
                    leftSide = sym_p.argument;
                    rightSide = new OperatorNode(false, "÷",
                            Lists.listOf(new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 100), symPercent), false), symW), false);
                }//g,w
                else if (basic != null && percentage != null) {
                    // Basic and percentage given: symW is unknown and equals symPercent divided by
                    // sym_p.
                    message = Messages.get("cas_basics_34");
                    leftSide = symW;
                    rightSide = new OperatorNode(false, "÷", Lists.listOf(symPercent, sym_p), false);

                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;
                // In b_in the percent input replaces symW, the basic input replaces the argument
                // of sym_p and the percentage input replaces symPercent.
                percentSymbol = symW;
                basicSymbol = sym_p.argument;
                percentageSymbol = symPercent;

            }
            break;

            // a*(1+G)^b=E
            case "b_din": {
                // create expression
                SymbolNode symTime = new SymbolNode(false, Messages.get("cas_basics_44"));
                // In b_din the right side is symTime times (1 + sym_p) to the power symBasic, and
                // the left side is a further symbol.
                FunctionCall sym_p = new FunctionCall(false, "%", new SymbolNode(false, Messages.get("cas_basics_45")), false);
                SymbolNode symBasic = new SymbolNode(false, Messages.get("cas_basics_46"));
                MathNode leftSide, rightSide;
                // a,G,b
                if (percent != null && basic != null && percentage != null) {
                    // All three inputs are required for this form; otherwise a LogicError.
                    leftSide = new SymbolNode(false, Messages.get("cas_basics_47"));
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symTime,
                            new OperatorNode(false, "^",
                            Lists.listOf(new OperatorNode(false, "+", Lists.listOf(new NumberNode(false, 1), sym_p), false), symBasic), false)), false);
                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }

                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;

                // create description
                message = Messages.get("cas_basics_49");
                // b_din shows its own description and formula here and returns inside the case,
                // without reaching the shared tail.
                result.add(new OutputItem(Messages.get("general_6"), null, message, StepType.Subtitle));
                result.add(new OutputItem(Messages.get("general_7"), expression.copy(), StepType.Text));

                // replace variables
                expressionIni = expressionIni.substitute(symTime, percent, false);
                // percent replaces symTime, basic replaces the argument of sym_p and percentage
                // replaces symBasic.
                expressionIni = expressionIni.substitute(sym_p.argument, basic, false);
                expressionIni = expressionIni.substitute(symBasic, percentage, false);
                RelationNode expressionIniRelation = (RelationNode) expressionIni;

                // show inserted numbers
                result.add(new OutputItem(Messages.get("cas_basics_51"), expressionIni.copy(), StepType.Text));

                // solve expression
                ExpressionDoubleFlag sol = expressionIniRelation.right.toTerm(false);
                // The right side is reduced with toTerm(false) and then toTerm(true) on that
                // result; each intermediate step is shown only when its flag is set.
                if (sol.flag) {
                    result.add(new OutputItem(Messages.get("general_9"), sol.expression, StepType.Text,
                            "=", Messages.get("general_10")));
                }
                ExpressionDoubleFlag result2 = sol.expression.toTerm(true);
                if (result2.flag) {
                    result.add(new OutputItem(Messages.get("general_321"), result2.expression, StepType.Text, "="));
                }
                result.add(new OutputItem("", null, StepType.Spacer));
                // The FinalResult holds the result of toTerm(true).
                result.add(new OutputItem(Messages.get("general_11"), result2.expression, StepType.FinalResult, true));

                return new StepLog(result, false, false);
            }

            // percentage = basic value * percent
            case "b_pe": {
                // create expression
                FunctionCall sym_p = new FunctionCall(false, "%", new SymbolNode(false, Messages.get("cas_basics_56")), false);
                // In b_pe the argument of sym_p stands for the percent, symBasic for the basic
                // value and symPercentage for the percentage value.
                SymbolNode symBasic = new SymbolNode(false, Messages.get("cas_basics_57"));
                SymbolNode symPercentage = new SymbolNode(false, Messages.get("cas_basics_58"));
                MathNode leftSide, rightSide;
                // g,w
                if (basic != null && percentage != null) {
                    // Basic and percentage given: the percent equals 100 times symPercentage
                    // divided by symBasic; 30 of 200 gives 15.
                    message = Messages.get("cas_basics_59");
                    leftSide = sym_p.argument;
                    rightSide = new OperatorNode(false, "÷",
                            Lists.listOf(new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 100), symPercentage), false), symBasic), false);
                }//p,w
                else if (percent != null && percentage != null) {
                    // Percent and percentage given: symBasic equals symPercentage divided by
                    // sym_p.
                    message = Messages.get("cas_basics_60");
                    leftSide = symBasic;
                    rightSide = new OperatorNode(false, "÷", Lists.listOf(symPercentage, sym_p), false);
                }//p,g
                else if (percent != null && basic != null) {
                    // Percent and basic given: symPercentage equals symBasic times sym_p; 15 % of
                    // 200 gives 30.
                    message = Messages.get("cas_basics_61");
                    leftSide = symPercentage;
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symBasic, sym_p), false);
                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;
                // The symbols that inputs replace are stored in the same three variables the
                // shared tail reads.
                percentSymbol = sym_p.argument;
                basicSymbol = symBasic;
                percentageSymbol = symPercentage;
            }
            break;

            default:
            throw new CalculationException(ErrorCode.LogicError);

        }

        // Shared tail for b_in and b_pe: the subtitle shows the case message and the formula.
        result.add(new OutputItem(Messages.get("general_6"), null, message, StepType.Subtitle));
        result.add(new OutputItem(Messages.get("general_7"), expression.copy(), StepType.Text));

        // replace variables
        if (percent != null) {
            // Only inputs that were given replace their symbols, so the unknown stays on the left
            // side.
            expressionIni = expressionIni.substitute(percentSymbol, percent, false);
        }
        if (basic != null) {
            expressionIni = expressionIni.substitute(basicSymbol, basic, false);
        }
        if (percentage != null) {
            expressionIni = expressionIni.substitute(percentageSymbol, percentage, false);
        }
        // The substituted tree is still a relation, so its right side can be computed.
        RelationNode expressionIniRelation = (RelationNode) expressionIni;

        // show inserted numbers
        result.add(new OutputItem(Messages.get("general_8"), expressionIni.copy(), StepType.Text));

        // solve expression
        ExpressionDoubleFlag sol = expressionIniRelation.right.toTerm(false);

        // As in b_din, toTerm(false) and then toTerm(true) are applied, and each intermediate is
        // shown only when its flag is set.
        if (sol.flag) {
            result.add(new OutputItem(Messages.get("general_9"), sol.expression, StepType.Text,
                    "=", Messages.get("general_10")));
        }
        ExpressionDoubleFlag result2 = sol.expression.toTerm(true);
        if (result2.flag) {
            result.add(new OutputItem(Messages.get("general_321"), result2.expression, StepType.Text, "="));
        }
        result.add(new OutputItem("", null, StepType.Spacer));
        result.add(new OutputItem(Messages.get("general_11"), result2.expression, StepType.FinalResult, true));
        return new StepLog(result, false, false);
    }

    // Builds the step lists for solving quadratic equations and for solving equations from a start value x_{0}.

    public static StepLog solveQuadratic(String latx, String ax, String bx, String cx, String lang) throws CalculationException {
        // Builds the quadratic formula steps for an equation in LaTeX or for three coefficients a,
        // b and c.
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);

        MathNode fx;
        // parsing the equation
        if (latx != null) {
            // With latx given, the parsed and normalized input is used and the parse steps open
            // the log.
            ExpressionWithSteps2 parseResult = Expressions.parseLatex(latx, lang);
            fx = Messages.normalize(parseResult.expression);

            // add parsing steps
            steps.addAll(parseResult.steps);
        } else if (ax != null && bx != null && cx != null) {
            // With all three coefficients given, the polynomial a·x^2 + b·x + c is built and
            // normalized; the header shows the three values.
            MathNode a = Expressions.parse(ax);
            MathNode b = Expressions.parse(bx);
            MathNode c = Expressions.parse(cx);
            steps.addAll(Expressions.introSteps(lang, null, Messages.formatString("cas_theoremes_3_cas_theoremes_4", new String[] {a.formatLatex(false), b.formatLatex(false), c.formatLatex(false)})));
            fx = Messages.normalize(
                    new OperatorNode(
                            false,
                            "+",
                            Expressions.listOf(
                                    new MathNode[] {
                                            new OperatorNode(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                            new MathNode[] {
                                                                    a,
                                                                    new OperatorNode(
                                                                            false,
                                                                            "^",
                                                                            Expressions.listOf(
                                                                                    new MathNode[] {
                                                                                            new SymbolNode(false, "x"),
                                                                                            new NumberNode(false, 2.0)
                                                                                    }
                                                                            ),
                                                                            false
                                                                    )
                                                            }
                                                    ),
                                                    false
                                            ),
                                            new OperatorNode(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                            new MathNode[] {
                                                                    b,
                                                                    new SymbolNode(false, "x")
                                                            }
                                                    ),
                                                    false
                                            ),
                                            c
                                    }
                            ),
                            false
                    )
            );
        } else {

            // Neither input form is complete, so the call fails.
            throw new CalculationException(ErrorCode.LogicError);
        }

        // check for quadratic equation
        if (Messages.isQuadratic(fx))
        {
            // find variable
            NumericValue variableCount = new NumericValue(0.0, 0);
            // getDivisionResult must report success and lists the candidate variables of the
            // expression.
            FlagTermListState variableTerms = UnitUtils.getDivisionResult(fx, true);

            if (!variableTerms.flag) throw new CalculationException(ErrorCode.LogicError);
            SymbolNode variable = null;

            boolean hasVariableCount = false;

            // The first variable whose best term has value 2 is chosen; findBestTerm returns that
            // degree in value and the index of the term in precision.
            for (MathNode term: variableTerms.list) {
                variable = (SymbolNode)term;
                NumericValue term_variableCount = UnitUtils.findBestTerm(variable, fx);

                if (term_variableCount.value == 2)
                {
                    variableCount = term_variableCount;
                    hasVariableCount = true;
                    break;
                }
            }

            // No variable of degree 2 means the input is not handled here.
            if (!hasVariableCount) {
                throw new CalculationException(ErrorCode.LogicError);
            }

            // check again for Variable count (it has to be 2 for quadratic equation)
            if(variableCount.value == 2)
            {
                if (Messages.isQuadratic(fx))
                {
                    // The list starts with a lone Error item; it is replaced only on the full path
                    // below, so if that path is not taken this item alone is added and the log is
                    // returned.
                    ArrayList<OutputItem> quadraticSteps = Expressions.listOf(
                        new OutputItem[]
                        {
                            new OutputItem(
                                Messages.getString("polynomialhelpers_44"),
                                null,
                                StepType.Error,
                                true
                            )
                        }
                    );

                    MathNode poly = fx.copy();
                    // A copy of the variable is used for all coefficient work.
                    SymbolNode variable_ = variable == null ? null : new SymbolNode(variable);

                    // check that the polynomial is a sum
                    if (variable_ != null && Messages.isOperator(poly, "+").flag)
                    {
                        // The polynomial must be a sum of at least two operands to split into a, b
                        // and c.
                        OperatorNode sum = (OperatorNode)poly;

                        if (sum.operands.size() >= 2)
                        {
                            // findBestTerm is run again on the sum; its precision gives the index
                            // of the x^2 operand.
                            variableCount = UnitUtils.findBestTerm(variable_, sum);
                            if (variableCount.value == 2)
                            {

                                // [0.) find the linear term]
                                // index of the x^2 term in the sum
                                int indexQuadratic = variableCount.precision;

                                // the linear term is the first other term that contains the variable,
                                // the constant terms before it are counted to find its position in the split
                                int indexLinear = 0;
                                // constantTerms counts the operands passed over before the linear
                                // term, excluding the x^2 operand.
                                int constantTerms = 0;
                                while (true)
                                {
                                    // Running past the end leaves indexLinear at -1, meaning there
                                    // is no linear term.
                                    if (indexLinear >= sum.operands.size())
                                    {
                                        indexLinear = -1;
                                        break;
                                    }
                                    if (indexLinear != indexQuadratic)
                                    {
                                        // An operand whose differentiate result has its flag set
                                        // is taken as the linear term.
                                        if (sum.operands.get(indexLinear).differentiate(variable_, false).flag) {
                                            break;
                                        }
                                        // For operands [5, x^2, 3·x] the loop skips 5
                                        // (constantTerms 1), skips the x^2 operand and stops at
                                        // index 2.
                                        constantTerms++;
                                    }
                                    indexLinear++;
                                }

                                // [1.) ax²+bx+c Split up a, b and c]
                                ArgsPair split = UnitUtils.splitByVariable(sum, variable_);

                                // The log list now starts with a subtitle that shows the whole
                                // sum.
                                quadraticSteps =
                                    Expressions.listOf(
                                        new OutputItem[]
                                        {
                                            new OutputItem(
                                                Messages.getString("polynomialhelpers_45"),
                                                sum,
                                                StepType.Subtitle,
                                                Messages.getString("polynomialhelpers_46"),
                                                true
                                            )
                                        }
                                    );

                                // split.results holds the operands without the variable and is
                                // used for c.
                                ArrayList<MathNode> linearTerms = split.results;

                                EvaluationResult linearTerm;
                                if (indexLinear == -1)
                                {
                                    // no linear term, so b is 0
                                    linearTerm = new EvaluationResult(false, new NumberNode(false, 0.0), variable_, null);
                                } else {
                                    // The guards index is indexLinear minus constantTerms; the
                                    // example above reads guards index 2 - 1 = 1.
                                    linearTerm = split.guards.get(indexLinear - constantTerms);
                                }

                                // [2.) ax²+bx+c]
                                // a
                                TermFlagState varTerm = Messages.quadraticCoefficient(sum, variable_, true);

                                MathNode a;
                                // The a coefficient comes from quadraticCoefficient when its flag
                                // is set, else it defaults to 1.
                                if (varTerm.flag) a = varTerm.term;
                                else a = new NumberNode(false, 1.0);

                                // add steps
                                quadraticSteps.add(
                                        new OutputItem(Messages.getString("polynomialhelpers_47"), a, null, StepType.Text, "a=", "", "", 0, null, null, false, null, true, false)
                                );

                                // b
                                MathNode b;
                                // b is the left part of the linear term, 1 when it has none, and
                                // negated when the term's flag is set.
                                if (linearTerm.left != null) {
                                    b = linearTerm.left;
                                } else {
                                    b = new NumberNode(false, 1.0);
                                }

                                // negate b if the linear term is negative
                                if (linearTerm.flag)
                                {
                                    b = Messages.negate(b);
                                }

                                // add steps
                                quadraticSteps.add(
                                        new OutputItem(Messages.getString("polynomialhelpers_48"), b, null, StepType.Text, "b=", "", "", 0, null, null, false, null, true, false)
                                );

                                // c
                                MathNode c;
                                // c is 0 with no constant operands, the operand itself with one,
                                // and their sum with several.
                                if (linearTerms.size() == 0)
                                {
                                    c = new NumberNode(false, 0.0);
                                } else if (linearTerms.size() == 1){
                                    c = linearTerms.get(0);
                                } else {
                                    // multiple constant terms are combined into one sum
                                    c = new OperatorNode(false, "+", linearTerms, false);
                                }

                                // add steps
                                quadraticSteps.add(
                                        new OutputItem(Messages.getString("polynomialhelpers_49"), c, null, StepType.Text, "c=", "", "", 0, null, null, false, null, true, false)
                                );

                                // [3.) apply the abc formula] to find zero points -> x = (-b ± √(b² - 4ac)) / (2a)
                                // discriminant d = b² - 4ac
                                MathNode d = new OperatorNode(
                                    false,
                                    "+",
                                    Expressions.listOf(
                                        new MathNode[]
                                        {
                                            // b²
                                            new OperatorNode(
                                                false,
                                                "^",
                                                Expressions.listOf(
                                                    new MathNode[]
                                                    {
                                                        b,
                                                        new NumberNode(false, 2.0)
                                                    }
                                                ),
                                                false
                                            ),
                                            Messages.negate(
                                                new OperatorNode(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                        new MathNode[]
                                                        {
                                                            new NumberNode(false, 4.0),
                                                            Messages.wrap(a),
                                                            Messages.wrap(c)
                                                        }
                                                    ),
                                                    false
                                                )
                                            )
                                        }
                                    ),
                                    false
                                );

                                // The discriminant b^2 - 4·a·c, with a and c wrapped, is put under
                                // a square root.
                                d = new FunctionCall(
                                    false,
                                    "sqrt",
                                    d,
                                    false
                                );

                                // The ± node pairs -b with the root; x^2 - 5x + 6 gives a=1, b=-5,
                                // c=6 and (5 ± sqrt(25-24))/(2·1).
                                MathNode xplus_xminus = new OperatorNode(
                                    false,
                                    "±",
                                    Expressions.listOf(
                                        new MathNode[]
                                        {
                                            Messages.negate(b),
                                            d
                                        }
                                    ),
                                    false
                                );
                                // The unsimplified ± node is kept as the start of the split into
                                // two solutions.
                                MathNode xplus_xminus_derived = xplus_xminus;

                                // x = (-b ± √d) / (2a)
                                MathNode derivedTerm = new OperatorNode(
                                    false,
                                    "÷",
                                    Expressions.listOf(
                                        new MathNode[]
                                        {
                                            xplus_xminus,
                                            new OperatorNode(
                                                false,
                                                "⋅",
                                                Expressions.listOf(
                                                    new MathNode[]
                                                    {
                                                        new NumberNode(false, 2.0),
                                                        Messages.wrap(a)
                                                    }
                                                ),
                                                false
                                            )
                                        }
                                    ),
                                    false
                                );

                                // add the formula
                                quadraticSteps.add(
                                    new OutputItem(
                                        "abc-Formel:", null,
                                        "\\frac{-b\\pm \\sqrt {b^{2}-4\\cdot a\\cdot c}}{2\\cdot a}", StepType.Text
                                    )
                                );

                                // add the formula with a, b and c inserted
                                quadraticSteps.add(
                                    new OutputItem(Messages.getString("polynomialhelpers_50"), derivedTerm, null, StepType.Text, "", "", Messages.getString("polynomialhelpers_51"), 0, null, null, false, null, false, true)
                                );

                                // solve derived term (both x_pos and x_neg are here!)
                                // simplify term
                                ExpressionListFlag simplifyResult = Messages.simplify(derivedTerm);

                                // The formula is replaced by its simplified form only when
                                // simplification produced steps.
                                if (simplifyResult.steps.size() > 0) {
                                    quadraticSteps.addAll(simplifyResult.steps);
                                    derivedTerm = simplifyResult.expression;
                                }

                                // A failed simplification skips the solutions, and the log then
                                // ends without a final result.
                                if (!simplifyResult.flag)
                                {
                                    // evaluate possible x-values
                                    int xvalues = 2;
                                    // xvalues_subs collects the solutions derived from the ± term,
                                    // one per pass.
                                    ArrayList<MathNode> xvalues_subs = Expressions.listOf(new MathNode[0]);
                                    
                                    MathNode temp = xplus_xminus_derived;
                                    // first run through: xplustemp, second: xminstemp
                                    for (int i = 0; i < xvalues; i++)
                                    {
                                        // Each pass gives PlusMinusRule an array holding the ±
                                        // node, a produced flag and the pass index 0 or 1.
                                        ValueArray fArray = new ValueArray(new Object[] { temp, false, i});
                                        // Slot 0 is read back as the start of the next pass; the
                                        // derived term is kept only when slot 1 is true. In the
                                        // example this yields 3 and 2.
                                        MathNode derived = Expressions.transform(
                                            derivedTerm,
                                            TraversalOrder.PreOrder,
                                                new PlusMinusRule(),
                                            fArray
                                        );

                                        // update values
                                        temp = (MathNode)fArray.values[0];

                                        // add derived component
                                        if ((boolean)fArray.values[1]) xvalues_subs.add(derived);
                                    }

                                    // list for substitutions for elements in xvalues_subs
                                    ArrayList<OutputItem> xvalues_subSteps = Expressions.listOf(
                                        new OutputItem[]
                                        {
                                            new OutputItem("", null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.Text)
                                        }
                                    );
                                    // j moves on only when the current solution is kept; a removal
                                    // shifts the next one into position j.
                                    int j = 0;
                                    while (j < xvalues_subs.size())
                                    {
                                        // Each solution is simplified on its own; its steps are
                                        // shown under a numbered heading with the summary line
                                        // "x_{j+1}=".
                                        ExpressionListFlag expressionResult_x = Messages.simplifySolution(xvalues_subs.get(j), variable_);
                                        // update subsSteps
                                        if (expressionResult_x.steps.size() > 0)
                                        {
                                            // prepend the unsimplified solution
                                            StringBuilder prefix = new StringBuilder().append(variable_.name).append("_{").append(j + 1).append("}=");
                                            // The unsimplified solution with its x_{j+1}= prefix
                                            // is put in front of its simplification steps.
                                            expressionResult_x.steps.add(0, new OutputItem("", null, TextBuilders.appendFormatted(xvalues_subs.get(j), false, prefix), StepType.Text));

                                            // add step with simplification and comment
                                            MathNode x = expressionResult_x.expression;
                                            xvalues_subSteps.addAll(
                                                OutputItem.buildListWithExtra(
                                                    expressionResult_x.steps,
                                                    Messages.formatString("general_201", new String[] {TextBuilders.concatWithInt("", j+1)}),
                                                    true,
                                                    false,
                                                    ResultMode.ErrorOrResult,
                                                    Expressions.listOf(
                                                        new OutputItem[]
                                                        {
                                                            new OutputItem("", x, StepType.Text, variable_.name+"_{"+(j+1)+"}=")
                                                        }
                                                    )
                                                )
                                            );
                                            
                                            // update value
                                            xvalues_subs.set(j, x);
                                        }

                                        // remove xvalue from list
                                        if (expressionResult_x.flag)
                                        {
                                            // A solution whose simplification sets the flag is
                                            // removed from the list.
                                            xvalues_subs.remove(j);
                                        }
                                        // go to next xvalue if the last hasn't been deleted
                                        else
                                        {
                                            j++;
                                        }
                                    }

                                    // Size greater than 1 means at least one solution added steps
                                    // beyond the opening overview line.
                                    if (xvalues_subSteps.size() > 1)
                                    {
                                        // add x evaluation steps
                                        quadraticSteps.addAll(
                                            OutputItem.buildListWithExtra(
                                                xvalues_subSteps,
                                                "Lösungen aus abc-Formel vereinfachen",
                                                true,
                                                false,
                                                ResultMode.ErrorOrResult,
                                                Expressions.listOf(
                                                    new OutputItem[]
                                                    {
                                                        new OutputItem("", null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.Text)
                                                    }
                                                )
                                            )
                                        );
                                    }

                                    // add spacer and result
                                    quadraticSteps.add(
                                        new OutputItem("", null, StepType.Spacer)
                                    );

                                    // The final result lists the solutions that remain, which can
                                    // be none.
                                    quadraticSteps.add(
                                        new OutputItem(Messages.getString("general_147"), null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.FinalResult, Messages.getString("polynomialhelpers_53"), true)
                                    );
                                }
                            }
                        }
                    }

                    // add quadratic solve steps, if some were generated
                    if (quadraticSteps.size() > 0)
                    {
                        // The quadratic steps are added to the header or parse steps and the log
                        // is returned as complete.
                        steps.addAll(quadraticSteps);

                        return new StepLog(steps, false, true);
                    }
                }
            }
        }

        // throw error, if solving step generation failed
        throw new CalculationException(ErrorCode.LogicError);
    }

    /**
     * Divides a polynomial in one variable by bx or by x - x_{0}. The order of priority is bx
     * (used directly), then a guessed root when ax is null, then ax. Only the guessed root and ax
     * are passed on as x - x_{0}.
     */
    public static StepLog polynomialDivision(String latx, String ax, String bx, String lang) throws CalculationException {
        // parsing the equation
        String s = MathUtils.parseAndRender(latx, true); if (s == null) s = latx;

        // The rendered string is parsed when rendering succeeds, else the raw input, and the
        // result is normalized.
        MathNode expression = Messages.normalize(Expressions.parse(s));

        // The header shows the divisor as bx when it is given and otherwise as ax.
        ArrayList<OutputItem> steps = Expressions.introSteps(
            lang,
            null,
            Messages.formatString("cas_functions_6", new String[] {expression.formatLatex(false), (bx != null ? Expressions.parse(bx).formatLatex(false) : Expressions.parse(ax).formatLatex(false))})
        );

        // check if multiple variables have been found
        if (Messages.findVariables(expression).size() != 1)
        {
            // More than one variable or none is reported as an Error, and the log returns as
            // failed.
            steps.add(new OutputItem(
                Messages.getString("general_14"),
                null,
                StepType.Error
            ));

            return new StepLog(steps, true, true);
        }

        // collect all variables of the term and validate, that there is only one
        FlagTermListState variables = UnitUtils.getDivisionResult(expression, true);
        // getDivisionResult must also succeed and report exactly one variable.
        if (!variables.flag) {
            steps.add(new OutputItem(
                Messages.getString("general_14"),
                null,
                StepType.Error
            ));

            return new StepLog(steps, true, true);
        }
        // whether x - x_{0} is passed on instead of the value itself
        boolean substitute = false;
        // substitute is set when x_{0} comes from a guessed root or from ax; bx stays as given.
        if (variables.list.size() != 1) throw new CalculationException(ErrorCode.LogicError);

        // find variable
        SymbolNode x = (SymbolNode)variables.list.get(0);

        // determine the start value x_{0}
        MathNode axValue = null;
        // bx is used directly as the divisor and shown as a Text step.
        if (bx != null)
        {
            axValue = Messages.normalize(Expressions.parse(bx));
            steps.add(new OutputItem(Messages.getString("cas_functions_9"), axValue, StepType.Text, true));
        }
        else if (ax == null)
        {
            // guess x_{0} value
            ExpressionWithFlag22 rootResult = UnitUtils.findRoot(expression, x);

            // no root found
            if (rootResult.flag)
            {
                // No guessed root ends the log as failed with an Error step.
                steps.add(new OutputItem(Messages.getString("cas_functions_10"), null, StepType.Error));

                return new StepLog(steps, true, true);
            }

            MathNode ex = rootResult.expression;

            // the root has to be a finite number
            if (!(ex instanceof NumberNode) || !MathUtils.isFinite(((NumberNode)ex).value))
            {
                // A guessed root that is not a finite NumberNode is a LogicError.
                throw new CalculationException(ErrorCode.LogicError);
            }

            axValue = rootResult.expression;
            substitute = true;

            // set x_{0} value
            steps.add(new OutputItem(
                    Messages.getString("general_15"),
                    axValue, null, StepType.Text,
                    "x_{0}=", "", Messages.getString("general_16"), 0,
                    null, null, false, null, true, false)
            );
        }
        else
        {
            // ax is taken as x_{0}, and x - x_{0} is passed on below.
            axValue = Expressions.parse(ax);
            substitute = true;

            // set x_{0} value
            steps.add(new OutputItem(
                    Messages.getString("general_17"),
                    axValue, null, StepType.Text,
                    "x_{0}=", "", Messages.getString("general_18"), 0,
                    null, null, false, null, true, false)
            );
        }

        // clear color and continue with simplification
        expression.clearColor();

        // simplify the expression
        boolean didSimplification;
        SymbolNode variable;
        try {
            // The array starts as {false, x}; after the traversal slot 0 tells whether
            // ConditionFlagStep changed the expression and slot 1 holds the variable to use.
            ValueArray fArray = new ValueArray(new Object[]{false, x});
            expression = Expressions.transform(
                expression,
                TraversalOrder.PostOrder,
                new ConditionFlagStep(),
                fArray
            );

            // update simplification info
            didSimplification = (boolean)fArray.values[0];
            variable = (SymbolNode)fArray.values[1];
        } catch (CalculationException e) {
            // A CalculationException from the traversal becomes an Error step, and the log is
            // returned failed and incomplete.
            steps.add(new OutputItem(
                Messages.getString("general_107"),
                null,
                StepType.Error,
                Messages.getString("general_108"),
                true
            ));

            return new StepLog(steps, true, false);
        }

        if (didSimplification)
        {
            // The simplified expression is shown only when the traversal changed something.
            steps.add(new OutputItem(Messages.getString("general_4"), expression, StepType.Text, "=", Messages.getString("general_5")));
        }

        expression.clearColor();

        // normalize expression
        TermFlagState normalized = UnitUtils.normalizeEquation(expression, variable);
        // normalizeEquation's term replaces the expression only when its flag is set.
        if (normalized.flag)
        {
            expression = normalized.term;
            steps.add(new OutputItem(Messages.getString("cas_functions_19"), expression, StepType.Text, "=", Messages.getString("general_19")));
        }

        expression.clearColor();

        // build the solution steps
        SolutionSteps solutionSteps = UnitUtils.buildSolution(
            expression,
            // pass x - x_{0}, if x_{0} was given or guessed
            // (a fresh x: the one found in the term is still marked as the base of its term)
            substitute ? Messages.normalize(
                    new OperatorNode(false, "+",
                                    Expressions.listOf(new MathNode[] {new SymbolNode(false, variable.name), Messages.negate(axValue)}), false
            )) : axValue,
            variable
        );

        // check for errors
        if (solutionSteps.steps.isEmpty()) throw new CalculationException(ErrorCode.LogicError);

        // add generated solutionSteps
        steps.addAll(solutionSteps.steps);

        // simplify result
        MathNode result = solutionSteps.result;
        // The division result is simplified; its steps, if any, form a collapsible list under
        // general_13 with the unsimplified result in front.
        ExpressionListFlag expressionResult2 = Messages.simplify(result);

        if (expressionResult2.steps.size() > 0)
        {
            // prepend the unsimplified result
            expressionResult2.steps.add(0, new OutputItem("", result, null, StepType.Text, "", "", "", 0, null, null, false, null, false, true));

            // add step
            steps.addAll(
                OutputItem.buildListWithExtra(
                    expressionResult2.steps,
                    Messages.getString("general_13"),
                    true,
                    true,
                    ResultMode.ErrorOrResult,
                    Expressions.listOf(
                        new OutputItem[] {
                            new OutputItem("", expressionResult2.expression, StepType.Text, "=")
                        }
                    )
                )
            );
        }

        // A failed simplification ends the log as failed, without a final result.
        if (expressionResult2.flag) {
            return new StepLog(steps, true, true);
        }

        // add spacer and result
        steps.add(
            new OutputItem("", null, StepType.Spacer)
        );

        // add result step
        steps.add(
            new OutputItem(Messages.getString("general_11"), expressionResult2.expression, StepType.FinalResult)
        );

        return new StepLog(steps, false, true);
    }


	/**
	 * The String parameter named OperatorNode holds the mode ("b_add", "b_sub", "b_mul" or
	 * "b_div"); in instanceof checks and casts the same name still resolves to the class, since
	 * those are type positions.
	 */
	public static StepLog explainBasicArithmetic(String expr, String OperatorNode,
			String language) throws CalculationException {
		ResultMode resultMode = ResultMode.None;
		StepType divider = StepType.Divider;
		StepType text = StepType.Text;
		ErrorCode LOGIC_ERROR = ErrorCode.LogicError;

		ArrayList<OutputItem> outputList = Lists.arrayListOf(new OutputItem[0]);

		// The parse steps start the output; every branch works on the parsed node.
		ExpressionWithSteps2 computed2 = Lists.parseWithSteps(expr, language);

		MathNode exprAst = computed2.expression;
		outputList.addAll(computed2.steps);

		Lists.arrayListOf(new OutputItem[0]);
		Lists.arrayListOf(new OutputItem[0]);

		String heading;
		ArrayList<OutputItem> tableSteps;
		ArrayList<OutputItem> explanation;

		// Each branch sets explanation, heading and tableSteps for the shared tail, except b_div,
		// which returns inside its case.
		switch (OperatorNode) {
		case "b_add": {

			explanation = OutputItem.fromText(Messages.getString(
					"concept_manual_addition_heading"), Messages.getString(
							"concept_manual_addition_content"));
			heading = Messages.getString("cas_basics_1");

			ErrorCode additionError = ErrorCode.AdvancedAdittionError;

			ArrayList<Integer> summands = Lists.arrayListOf(new Integer[0]);

			// Addition needs a "+" node with 2 to 9 operands, each a non-negative finite
			// NumberNode.
			if (!(exprAst instanceof OperatorNode)) {
				throw new CalculationException(additionError);
			}

			OperatorNode sum = (OperatorNode) exprAst.copy();
			if (!sum.operator.equals("+")) {
				throw new CalculationException(additionError);
			}

			// One operand or more than nine fails with TooManyNumbersInAddition.
			if (sum.operands.size() < 2 || sum.operands.size() > 9) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInAddition);
			}

			for (MathNode arg : sum.operands) {
				if (!(arg instanceof NumberNode)) {
					throw new CalculationException(additionError);
				}

				NumberNode number = (NumberNode) arg.copy();
				if (!MathUtils.isFinite(number.value) || number.negative) {
					throw new CalculationException(additionError);
				}

				// The summands are truncated to int before the column table is built.
				summands.add(Integer.valueOf((int) number.value));
			}

			tableSteps = ExpressionSteps.buildColumnSumTable(
					summands, Boolean.FALSE);

			break;
		}

		case "b_sub": {

			explanation = OutputItem.fromText(Messages.getString(
					"concept_manual_subtraction_heading"), Messages.getString(
							"concept_manual_subtraction_content"));
			heading = Messages.getString("cas_basics_2");

			ErrorCode subtractionError = ErrorCode.AdvancedSubtractionError;

			MathNode copied = exprAst.copy();
			Integer zero = 0;
			ArrayList<NumberNode> numbers = Lists.arrayListOf(new NumberNode[0]);

			// Subtraction arrives as a sum: 50-7-3 is the operands 50, -7 and -3.
			if (!(copied instanceof OperatorNode)) {
				throw new CalculationException(subtractionError);
			}

			OperatorNode sum = (OperatorNode) copied;
			if (!sum.operator.equals("+")) {
				throw new CalculationException(subtractionError);
			}

			if (sum.operands.size() < 2 || sum.operands.size() > 9) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInSubtraction);
			}

			// only the first number may be positive, all following ones are subtracted
			for (int i = 0; i < sum.operands.size(); i++) {
				// The first operand must not be negative and each later one must be, which is what
				// (i != 0) compares against.
				if (sum.operands.get(i).negative != (i != 0)) {
					throw new CalculationException(subtractionError);
				}

				if (!(sum.operands.get(i) instanceof NumberNode)) {
					throw new CalculationException(subtractionError);
				}

				NumberNode number = (NumberNode) sum.operands.get(i);
				if (!MathUtils.isFinite(number.value)) {
					throw new CalculationException(subtractionError);
				}

				numbers.add(number);
			}

			// max is the widest Double.toString text of the magnitudes; 50 is written as "50.0",
			// four characters.
			Integer max = -1;
			Integer difference = zero;

			for (int i = 0; i < numbers.size(); i++) {
				String numberText = Double.valueOf(numbers.get(i).value).toString();

				if (numberText.length() > max.intValue()) {
					max = numberText.length();
				}

				int current = difference;
				int value = (int) numbers.get(i).value;
				// The running difference adds the first magnitude and subtracts the rest: 50 - 7 -
				// 3 = 40.
				difference = i == 0 ? current + value : current - value;
			}

			// A negative difference cannot be drawn as a column subtraction and throws
			// AdvancedSubtractionNotSuitable.
			if (difference.intValue() < 0) {
				throw new CalculationException(
						ErrorCode.AdvancedSubtractionNotSuitable);
			}

			tableSteps = Lists.arrayListOf(new OutputItem[0]);

			String lastLine = "";
			int i = 0;
			// All numbers but the last get a padded row of their own; rows after the first carry a
			// "-".
			while (i < numbers.size() - 1) {
				String padded = ExpressionSteps.formatIntegerPair(
						(int) numbers.get(i).value, max);
				String line = TextBuilders.appendTwoAndBuild(new StringBuilder(),
						i > 0 ? "-" : "", padded);

				tableSteps.add(new OutputItem("", null, line, text, "",
						"", "", zero, i == 0 ? "-" : "", null, Boolean.FALSE, null,
						Boolean.TRUE, Boolean.FALSE));

				i++;
				lastLine = "";
			}

			// The last subtrahend is drawn digit by digit from position max-1 down to 0, each new
			// digit prepended, so position max-1 ends up rightmost.
			int position = max.intValue() - 1;
			int subtrahend = (int) ((NumberNode) TextBuilders
					.getAtOffset(numbers, -1)).value;
			int borrow = 0;

			// last line digit by digit, with the borrowed amount as subscript
			for (; position >= 0; position--) {
				StringBuilder builder = new StringBuilder();
				String colorEnd;
				// With no borrow the subscript still takes up space but uses the same invisible
				// color as the leading zeros; with a borrow it uses the highlight color and shows
				// the amount.
				if (borrow == 0) {
					colorEnd = "_{\\color{#00000000}{";
				} else {
					builder.append("_{\\color{");
					builder.append(Settings2.instance.highlightColor);
					colorEnd = "}{";
				}

				String subscript = builder.append(colorEnd).append(borrow)
						.append("}}").toString();

				StringBuilder digitBuilder;
				// A zero digit is drawn invisibly when the subtrahend is shorter than that
				// position, except for the rightmost digit of a zero subtrahend, which stays
				// visible.
				if (ExpressionSteps.extractDigit(Integer.valueOf(position),
						Integer.valueOf(subtrahend), max).intValue() == 0
						&& subtrahend < (int) Math.pow(10.0, max.intValue() - position)
						&& (subtrahend != 0 || position != max.intValue() - 1)) {
					// leading zero is drawn invisible
					digitBuilder = TextBuilders.newBuilderTwo("\\color{#00000000}{0",
							subscript);
					// The invisible digit already contains the subscript, so only the closing
					// brace of its color group is left.
					subscript = "}";
				} else {
					digitBuilder = new StringBuilder();
					digitBuilder.append(ExpressionSteps.extractDigit(
							Integer.valueOf(position), Integer.valueOf(subtrahend), max));
				}

				// The subscript drawn here holds the borrow computed in the previous iteration,
				// which came from the column to the right.
				lastLine = TextBuilders.appendTwoAndBuild(digitBuilder, subscript, lastLine);

				// The column digits of every number after the first are summed onto the incoming
				// borrow; the first number adds nothing.
				for (int i2 = 0; i2 < numbers.size(); i2++) {
					if (i2 == 0) {
						borrow += 0;
					} else {
						borrow = ExpressionSteps.extractDigit(position,
								(int) numbers.get(i2).value, max).intValue() + borrow;
					}
				}

				// If that sum exceeds the first number's digit, the next column borrows
				// ceil(sum/10): a digit 7 against a digit 2 gives a borrow of 1.
				if (borrow > ExpressionSteps.extractDigit(position,
						(int) numbers.get(0).value, max).intValue()) {
					borrow = (int) Math.ceil(borrow / 10.0);
				} else {
					borrow = 0;
				}
			}

			// The last subtrahend row is prefixed with "-", then a divider and the difference
			// padded to the same width.
			tableSteps.add(new OutputItem("", null,
					TextBuilders.concatTwo("-", lastLine), text, Boolean.TRUE));

			tableSteps.add(new OutputItem("", null, divider));

			tableSteps.add(new OutputItem("", null, ExpressionSteps.formatIntegerPair(
					difference, max), text, "+"));

			break;
		}

		case "b_mul": {

			explanation = OutputItem.fromLines(Messages.getString(
					"concept_manual_multiplication_heading"), Messages.getString(
							"concept_manual_multiplication_content"), OutputItem.fromText(
									Messages.getString("concept_manual_addition_heading"),
									Messages.getString("concept_manual_addition_content")));
			heading = Messages.getString("cas_basics_3");

			ErrorCode multiplicationError = ErrorCode.AdvancedMultiplicationError;

			ArrayList<NumberNode> factors = Lists.arrayListOf(new NumberNode[0]);

			// Multiplication needs a "⋅" node with exactly two non-negative finite NumberNodes.
			if (!(exprAst instanceof OperatorNode)) {
				throw new CalculationException(multiplicationError);
			}

			OperatorNode product = (OperatorNode) exprAst;
			if (!product.operator.equals("\u22c5")) {
				throw new CalculationException(multiplicationError);
			}

			if (product.operands.size() != 2) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInMultiplication);
			}

			for (MathNode arg : product.operands) {
				if (!(arg instanceof NumberNode)) {
					throw new CalculationException(multiplicationError);
				}

				NumberNode number = (NumberNode) arg;
				if (!MathUtils.isFinite(number.value) || number.negative) {
					throw new CalculationException(multiplicationError);
				}

				factors.add(number);
			}

			tableSteps = Lists.arrayListOf(new OutputItem[0]);

			ArrayList<Integer> partialProducts = Lists.arrayListOf(new Integer[0]);

			// length is the digit count of the second factor as an int, without any ".0".
			int length = Integer.valueOf((int) factors.get(1).value)
					.toString().length();

			tableSteps.add(new OutputItem("", null,
					(int) factors.get(0).value + "\\cdot "
					+ ExpressionSteps.formatIntegerPair(
							Integer.valueOf((int) factors.get(1).value),
							Integer.valueOf(length)), text));

			tableSteps.add(new OutputItem("", null, divider));

			// one partial product per digit of the second factor
			for (int i = 0; i < length; i++) {
				// Each partial product is the first factor times the digit extractDigit returns
				// for position i, scaled by 10^(length-i-1): 23·45 gives 23·4·10 = 920 and 23·5 =
				// 115.
				double partial = factors.get(0).value
						* ExpressionSteps.extractDigit(i,
								(int) factors.get(1).value, length).intValue();
				partialProducts.add(Integer.valueOf(
						(int) (Math.pow(10.0, length - i - 1) * partial)));
			}

			// The partial products are summed in a column table; in the example 920 + 115 = 1035.
			tableSteps.addAll(ExpressionSteps.buildColumnSumTable(
					partialProducts, Boolean.TRUE));

			break;
		}

		case "b_div": {

			Boolean isComplexExpression = Boolean.FALSE;

			// Division runs the long division twice, first with false and then with true, each
			// with its concept text in front.
			ArrayList<OutputItem> withoutRemainder = ExpressionSteps
					.longDivision(exprAst, isComplexExpression).steps;

			withoutRemainder.addAll(0, OutputItem.fromText(
					Messages.getString("concept_manual_division_without_remainder_heading"),
					Messages.getString("concept_manual_division_without_remainder_content")));

			if (withoutRemainder.size() != 0) {
				isComplexExpression = Boolean.TRUE;

				outputList.addAll(OutputItem.buildList(withoutRemainder,
						Messages.getString("cas_basics_4"), Boolean.FALSE,
						Boolean.TRUE, resultMode));
			}

			ArrayList<OutputItem> withRemainder = ExpressionSteps
					.longDivision(exprAst, Boolean.TRUE).steps;

			withRemainder.addAll(0, OutputItem.fromText(
					Messages.getString("concept_manual_division_with_remainder_heading"),
					Messages.getString("concept_manual_division_with_remainder_content")));

			// The with-remainder list is added unless it holds exactly one item and that last item
			// is an Error.
			if (withRemainder.size() != 0 && (withRemainder.size() != 1
					|| ((OutputItem) TextBuilders.getAtReverseOffset(withRemainder, 1))
							.itemType != StepType.Error)) {
				isComplexExpression = Boolean.TRUE;

				outputList.addAll(OutputItem.buildList(withRemainder,
						Messages.getString("cas_basics_5"), Boolean.FALSE,
						Boolean.TRUE, resultMode));
			}

			// Division fails only when neither list was added; otherwise it returns here, without
			// the shared tail.
			if (!isComplexExpression) {
				throw new CalculationException(LOGIC_ERROR);
			}

			return new StepLog(outputList, Boolean.FALSE, Boolean.FALSE);
		}

		default:
			throw new CalculationException(LOGIC_ERROR);

		}

		// Shared tail for b_add, b_sub and b_mul: an empty table is a LogicError.
		if (tableSteps.size() == 0) {
			throw new CalculationException(LOGIC_ERROR);
		}

		// A non-empty explanation goes before the table, followed by a SubSpacer.
		if (!explanation.isEmpty()) {
			outputList.addAll(explanation);

			outputList.add(new OutputItem("", null, StepType.SubSpacer));
		}

		outputList.add(new OutputItem(heading, null, StepType.Subtitle, Boolean.TRUE));

		outputList.addAll(tableSteps);

		return new StepLog(outputList, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Explains the solution of a quadratic given as one expression or by its p and q, working
	 * through equationSteps and quadraticSteps.
	 */
	public static StepLog explainTheoremExpansion(String InputStr,
			String leftS, String rightS, String language)
					throws CalculationException {
		ErrorCode LOGIC_ERROR = ErrorCode.LogicError;

		ArrayList<OutputItem> outputList = Lists.arrayListOf(new OutputItem[0]);

		MathNode small;

		// A full input is parsed and normalized; otherwise both p and q must be present.
		if (InputStr != null) {
			ExpressionWithSteps2 parsed = Lists.parseWithSteps(InputStr, language);
			small = Messages.normalizeExpression(parsed.expression);
			outputList.addAll(parsed.steps);
		} else {
			if (leftS == null || rightS == null) {
				throw new CalculationException(LOGIC_ERROR);
			}

			MathNode big = Lists.parseExpressionStrict(leftS);
			MathNode least = Lists.parseExpressionStrict(rightS);

			outputList.addAll(Lists.introSteps(language, null,
					Messages.format("cas_theoremes_1", new String[] {
							big.formatLatex(false), least.formatLatex(false) })));

			// x^2 + p*x + q
			small = Messages.normalizeExpression(new OperatorNode(
					Boolean.FALSE, "+",
					Lists.arrayListOf(new MathNode[] {
							new OperatorNode(Boolean.FALSE, "^",
									Lists.arrayListOf(new MathNode[] {
											new SymbolNode(false, "x"),
											new NumberNode(false, 2.0) }),
									Boolean.FALSE),
							new OperatorNode(Boolean.FALSE, "\u22c5",
									Lists.arrayListOf(new MathNode[] {
											big,
											new SymbolNode(false, "x") }),
									Boolean.FALSE),
							least }),
					Boolean.FALSE));
		}

		// Only a polynomial with some variable of degree 2 is handled; everything else ends in the
		// LogicError at the end.
		if (Messages.isPolynomial(small)) {
			NumericValue key1 = new NumericValue(0.0, 0);

			FlagTermListState scan = ExpressionSteps.getDivisionResult(small, Boolean.TRUE);
			if (!scan.flag) {
				throw new CalculationException(LOGIC_ERROR);
			}

			// find a variable in which the expression is quadratic
			Boolean seraBl = Boolean.FALSE;
			SymbolNode x = null;
			// Each candidate variable from the scan is tried; the first with best degree 2 is
			// chosen and its degree and term index are kept in key1.
			for (MathNode t2 : scan.list) {
				x = (SymbolNode) t2;
				NumericValue degree = ExpressionSteps.findBestTerm(x, small);
				if (degree.value.doubleValue() == 2.0) {
					seraBl = Boolean.TRUE;
					key1 = degree;
					break;
				}
			}

			if (!seraBl) {
				throw new CalculationException(LOGIC_ERROR);
			}

			Boolean bol = Boolean.FALSE;
			// The right side of the equation handed to equationSteps is 0.
			NumberNode ergs = new NumberNode(false, 0.0);
			bol.booleanValue();
			String equalsSign = Lists.normalizeInput("=");

			if (key1.value.doubleValue() != 0.0) {
				// equationSteps brings small = 0 into a new left and right side; when its steps
				// exist they are added and small becomes the new left side.
				StepGroup equation = Messages.equationSteps(small, ergs, x, equalsSign);

				ArrayList<OutputItem> equationSteps = equation.steps;
				if (equationSteps != null) {
					outputList.addAll(equationSteps);
					small = equation.lhs;
					MathNode rightSide = equation.rhs;
					small.clearColor();
					rightSide.clearColor();

					// A set valid field adds a Spacer and the cas_theoremes_2 message as an Error.
					if (equation.valid) {
						outputList.add(new OutputItem("", null, StepType.Spacer));

						outputList.add(new OutputItem(Messages.getString(
								"cas_theoremes_2"), null, StepType.Error));
					}
				}
			}

			// The quadratic steps need the left side still to be a polynomial; the degree-2 term
			// index from key1 is passed with it.
			if (key1.value.doubleValue() == 2.0 && Messages.isPolynomial(small)) {
				Bundle2 solution = ExpressionSteps.quadraticSteps(
						(OperatorNode) small, key1.precision, x, Boolean.TRUE);

				// Non-empty conditions are the only successful end of this method.
				if (solution.conditions.size() > 0) {
					outputList.addAll(solution.conditions);
					return new StepLog(outputList, Boolean.FALSE, Boolean.TRUE);
				}
			}
		}

		throw new CalculationException(LOGIC_ERROR);
	}

	/**
	 * Computes the angle between two column vectors with acos of the dot product over the product
	 * of their absolute values.
	 */
	public static StepLog explainVectorAngle(String As, String Bs, String language)
			throws CalculationException {
		MathNode left = Lists.parseExpressionStrict(As);
		MathNode right = Lists.parseExpressionStrict(Bs);
		String[] tempArray = new String[2];
		Integer zero = 0;
		tempArray[0] = left.formatLatex(false);
		tempArray[1] = right.formatLatex(false);

		ArrayList<OutputItem> items = Lists.introSteps(language, null,
				Messages.format("cas_matrices_3", tempArray));

		StepType RESULT = StepType.FinalResult;
		AngleUnit DEGREES = AngleUnit.Degrees;
		StepType SUBTITLE = StepType.Subtitle;
		ErrorCode WRONG_INPUT = ErrorCode.WrongInput;

		// Both inputs must be matrices.
		if (!(left instanceof MatrixNode) || !(right instanceof MatrixNode)) {
			throw new CalculationException(WRONG_INPUT);
		}

		MatrixNode mAs = (MatrixNode) left.copy();
		MatrixNode mBs = (MatrixNode) right.copy();
		// Both must be column vectors whose getDimensions second entries are equal.
		if (!mAs.isColumnVector() || !mBs.isColumnVector()
				|| mAs.getDimensions().second.longValue() != mBs
						.getDimensions().second.longValue()) {
			throw new CalculationException(WRONG_INPUT);
		}

		mAs.clearColor();
		mBs.clearColor();

		ArrayList<OutputItem> actigList = Lists.arrayListOf(new OutputItem[0]);

		// A vector with the negative flag set is first rewritten by buildIdentitySteps under its
		// own subtitle, with an optional checkConditions step; the result replaces it.
		if (mAs.negative) {
			StepAndTerm step1 = ExpressionSteps.buildIdentitySteps(mAs);
			actigList.add(new OutputItem(Messages.getString("general_88"),
					null, null, SUBTITLE, "", "", "", zero, null, null,
					Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
			actigList.add(step1.step);

			// checkConditions is called twice, once for the null check and once to use the result.
			if (ExpressionSteps.checkConditions(step1.term) != null) {
				StepAndTerm step2 = ExpressionSteps.checkConditions(step1.term);
				actigList.add(step2.step);

				step1.term = step2.term;
			}

			mAs = (MatrixNode) step1.term;
		}

		if (mBs.negative) {
			StepAndTerm step1 = ExpressionSteps.buildIdentitySteps(mBs);
			actigList.add(new OutputItem(Messages.getString("general_89"),
					null, null, SUBTITLE, "", "", "", zero, null, null,
					Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
			actigList.add(step1.step);

			if (ExpressionSteps.checkConditions(step1.term) != null) {
				StepAndTerm step2 = ExpressionSteps.checkConditions(step1.term);
				actigList.add(step2.step);

				step1.term = step2.term;
			}

			mBs = (MatrixNode) step1.term;
		}

		// Colors are cleared again after the rewrites.
		mAs.clearColor();
		mBs.clearColor();

		// acos((a * b) / (|a| * |b|))
		MathNode angle = new FunctionCall(
				Boolean.FALSE,
				"acos",
				new OperatorNode(
						Boolean.FALSE,
						"\u00f7",
						Lists.arrayListOf(new MathNode[] {
								new OperatorNode(
										Boolean.FALSE,
										"\u22c5",
										Lists.arrayListOf(new MathNode[] {
												mAs,
												mBs }),
										Boolean.FALSE),
								new OperatorNode(
										Boolean.FALSE,
										"\u22c5",
										Lists.arrayListOf(new MathNode[] {
												new FunctionCall(
														Boolean.FALSE,
														"abs",
														mAs,
														Boolean.FALSE),
												new FunctionCall(
														Boolean.FALSE,
														"abs",
														mBs,
														Boolean.FALSE) }),
										Boolean.FALSE) }),
						Boolean.FALSE), Boolean.FALSE);

		// The formula step shows the acos expression with the prefix "\alpha =".
		actigList.add(new OutputItem(Messages.getString(
				"linearalgebra_69"), angle.copy(), StepType.Text,
				"\\alpha =", Messages.getString("linearalgebra_70"),
				Boolean.TRUE));

		// For (1;0) and (0;1) the formula is acos(0/(1·1)), which is 90 degrees.
		ExpressionListFlag stepList = ExpressionSteps.simplifySteps(angle, Boolean.FALSE);
		actigList.addAll(stepList.steps);

		StepsWithFlag explanation;
		// Either failed simplification leaves the explanation marked failed, with no final line.
		if (stepList.flag) {
			explanation = new StepsWithFlag(actigList, Boolean.TRUE);
		} else {
			ExpressionListFlag boolList = Messages.simplifyBigNumberFractionSteps(stepList.expression);
			actigList.addAll(boolList.steps);

			if (boolList.flag) {
				explanation = new StepsWithFlag(actigList, Boolean.TRUE);
			} else {
				actigList.add(new OutputItem("", null, StepType.Spacer));

				MathNode angleValue = boolList.expression;
				// An exact number is shown with one unit text; any other expression is shown with
				// its numeric approximation and another unit text; the texts depend on angleUnit.
				if (angleValue instanceof NumberNode) {
					actigList.add(new OutputItem(Messages.getString("general_92"), null,
							TextBuilders.newBuilderWith("\\alpha =")
							.append(angleValue.formatLatex(false)).append("\\text{ ")
							.append(Messages.getString(
									Settings3.instance.angleUnit == DEGREES ? "linearalgebra_72"
											: "linearalgebra_73"))
							.append("}").toString(), RESULT));
				} else {
					MathNode approximation = angleValue.toTerm(true).expression;

					actigList.add(new OutputItem(Messages.getString("general_92"), null,
							TextBuilders.newBuilderWith("\\alpha =")
							.append(angleValue.formatLatex(false)).append("=")
							.append(approximation.formatLatex(false))
							.append("\\text{ ")
							.append(Messages.getString(
									Settings3.instance.angleUnit == DEGREES ? "linearalgebra_75"
											: "linearalgebra_76"))
							.append("}").toString(), RESULT));
				}

				explanation = new StepsWithFlag(actigList, Boolean.FALSE);
			}
		}

		items.addAll(explanation.steps);

		// The intro comes first; the failed value comes from whichever branch ran.
		return new StepLog(items, explanation.failed, Boolean.TRUE);
	}

	/**
	 * Parses the input and appends the factorization steps; the log is never marked failed.
	 */
	public static StepLog explainSimplification(String expr3, String language)
			throws CalculationException {
		ArrayList<OutputItem> steps;

		steps = Lists.arrayListOf(new OutputItem[0]);

		ExpressionWithSteps2 comp = Lists.parseWithSteps(expr3, language);

		MathNode exprAst = comp.expression;
		steps.addAll(comp.steps);

		steps.addAll(ExpressionSteps.factorizationSteps(
				exprAst, true));

		return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Converts between decimal numbers and Roman numerals; per the comments below, a true
	 * isRomeToDecimal selects the decimal-to-Roman direction.
	 */
	public static StepLog explainRomanNumeralConversion(String expr2,
			Boolean isRomeToDecimal, String language)
					throws CalculationException {
		StepType RESULT = StepType.Result;
		StepType TEXT = StepType.Text;
		Integer counter = 0;

		ArrayList<OutputItem> steps = Lists.arrayListOf(new OutputItem[0]);

		ExpressionWithSteps2 comp = Lists.parseWithSteps(expr2, language);

		MathNode exprAst = comp.expression;
		steps.addAll(comp.steps);

		Lists.arrayListOf(new OutputItem[0]);

		ArrayList<OutputItem> outputList;
		String heading;
		if (isRomeToDecimal) {
			// decimal number to Roman numerals
			heading = Messages.getString("cas_basics_6");

			ErrorCode conversionError = ErrorCode.RomeToDecimalConversionError;

			MathNode copied = exprAst.copy();
			// The number must be a non-negative finite NumberNode; its value is truncated to int.
			if (!(copied instanceof NumberNode)) {
				throw new CalculationException(conversionError);
			}

			NumberNode small = (NumberNode) copied;
			if (!MathUtils.isFinite(small.value) || small.negative) {
				throw new CalculationException(conversionError);
			}

			Integer val = (int) small.value;

			// Values of 4000 or more are rejected, which keeps the thousands digit at 3 or less,
			// so only M is read there and counter+1 and counter+2 stay inside the symbol list.
			if (val.intValue() >= 4000) {
				throw new CalculationException(
						ErrorCode.DecimalNumberTooBigForConversion);
			}

			// Symbols are ordered so even indices are 1, 10, 100 and 1000 and odd indices the
			// five-values between them.
			ArrayList<String> word = Lists.arrayListOf(
					new String[] { "I", "V", "X", "L", "C", "D", "M" });

			Double power = 0.0;

			outputList = Lists.arrayListOf(new OutputItem[0]);

			Integer val2 = val;

			String word2 = "";

			// one decimal digit per pass; counter points at the symbol for 1, 10, 100, ...
			while (val2.intValue() > 0) {
				// The ones digit selects the pattern: 4 is one plus five, 9 is one plus ten, 5 to
				// 8 is five plus extra ones, 0 to 3 is that many ones.
				int onesDigit = val2.intValue() % 10;
				String auxStr;

				if (onesDigit == 4) {
					auxStr = TextBuilders.newBuilderWith(
							TextBuilders.newBuilderWith("").append(word.get(counter.intValue()))
							.toString())
							.append(word.get(counter.intValue() + 1)).toString();
				} else if (onesDigit != 9) {
					if (onesDigit >= 5) {
						auxStr = TextBuilders.newBuilderWith("")
								.append(word.get(counter.intValue() + 1)).toString();

						onesDigit -= 5;
					} else {
						auxStr = "";
					}

					for (int j2 = 0; j2 < onesDigit; j2++) {
						auxStr = TextBuilders.newBuilderWith(auxStr)
								.append(word.get(counter.intValue())).toString();
					}
				} else {
					auxStr = TextBuilders.newBuilderWith(
							TextBuilders.newBuilderWith("").append(word.get(counter.intValue()))
							.toString())
							.append(word.get(counter.intValue() + 2)).toString();
				}

				// Dropping the digit and prepending its symbols builds the numeral from the right:
				// 1994 gives IV, then XCIV, then CMXCIV, then MCMXCIV.
				val2 = val2.intValue() / 10;

				word2 = TextBuilders.concatTwo(auxStr, word2);

				// counter moves two symbols up for the next decimal place.
				counter = TextBuilders.addToInteger(counter, 2);

				// rangeVal is the part not yet converted: for 1994 after the first pass it is
				// 199·10 = 1990, so the step says IV stands for 1994 - 1990 = 4.
				Integer rangeVal = val2.intValue()
						* (int) Math.pow(10.0, power + 1.0);

				outputList.add(new OutputItem(
						Messages.format("romenumbers_1_romenumbers_2", new String[] {
								TextBuilders.newBuilderWith("")
								.append((int) Math.pow(10.0, power.doubleValue()))
								.toString() }),
						null,
						Messages.format("romenumbers_3", new String[] {
								word2,
								TextBuilders.newBuilderWith("")
								.append(val.intValue() - rangeVal.intValue()).toString(),
								"" + rangeVal }),
						TEXT));

				power = power + 1.0;
			}

			// An input of 0 skips the loop and gives only this result line, with an empty numeral.
			outputList.add(new OutputItem(Messages.format(
					"romenumbers_4_romenumbers_5", new String[] { "" + val }),
					null, word2, RESULT));

		} else {
			// Roman numerals to decimal number
			heading = Messages.getString("cas_basics_7");

			// The input is normalized, stripped of spaces and upper-cased before reading.
			String epochContent = Lists.normalizeInput(expr2).replace(" ", "").toUpperCase();

			// val indexes the characters from the rightmost one, and delta holds the value of the
			// symbol to its right.
			int val = epochContent.length() - 1;

			outputList = Lists.arrayListOf(new OutputItem[0]);

			int delta = 0;

			// read from the right; a symbol smaller than the one to its right is subtracted
			while (val >= 0) {
				String tempStr = epochContent.substring(val, val + 1);

				int symbolIndex;
				switch (Lists.normalizeInput(tempStr)) {
				case "I":
					symbolIndex = 0;
					break;
				case "V":
					symbolIndex = 1;
					break;
				case "X":
					symbolIndex = 2;
					break;
				case "L":
					symbolIndex = 3;
					break;
				case "C":
					symbolIndex = 4;
					break;
				case "D":
					symbolIndex = 5;
					break;
				case "M":
					symbolIndex = 6;
					break;
				default:
					symbolIndex = -1;
					break;
				}

				Integer symbolValue;
				switch (symbolIndex) {
				case 0:
					symbolValue = 1;
					break;
				case 1:
					symbolValue = 5;
					break;
				case 2:
					symbolValue = 10;
					break;
				case 3:
					symbolValue = 50;
					break;
				case 4:
					symbolValue = 100;
					break;
				case 5:
					symbolValue = 500;
					break;
				case 6:
					symbolValue = 1000;
					break;
				default:
					symbolValue = -1;
					break;
				}

				// Any character outside the seven symbols throws DecimalToRomeConversionError.
				int word2 = symbolValue;
				if (word2 == -1) {
					throw new CalculationException(
							ErrorCode.DecimalToRomeConversionError);
				}

				int generalDelta;
				// A symbol at least as large as its right neighbour is added, a smaller one
				// subtracted: MCMXCIV gives 5, -1, +100, -10, +1000, -100, +1000 = 1994.
				if (word2 >= delta) {
					outputList.add(new OutputItem("", null,
							"+" + word2 + "\\text{ (" + tempStr + ")}", TEXT));

					generalDelta = counter.intValue() + word2;
				} else {
					outputList.add(new OutputItem("", null,
							"-" + word2 + "\\text{ (" + tempStr + ")}", TEXT));

					generalDelta = counter.intValue() - word2;
				}

				// counter, which started at 0, serves as the running total in this branch.
				counter = generalDelta;
				val--;
				delta = word2;
			}

			// The lines were built right to left and are reversed so they read in the numeral's
			// order.
			Collections.reverse(outputList);

			outputList.add(new OutputItem(Messages.format(
					"romenumbers_6_romenumbers_7", new String[] { epochContent }),
					null, counter.toString(), RESULT));
		}

		// An empty Roman input leaves the list empty, which is treated as a LogicError.
		if (outputList.size() == 0) {
			throw new CalculationException(
					ErrorCode.LogicError);
		}

		steps.add(new OutputItem(heading, null, StepType.Subtitle, Boolean.TRUE));

		steps.addAll(outputList);

		return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
	}

    /**
     * Explains a number or a division in several optional sections; hasResources records whether a
     * section was written, so later sections start with a SubSpacer.
     */
    public static StepLog divisionSteps(String input, String originalLabel, String firstStepLabelId, String secondStepLabelId) throws CalculationException {
        boolean hasResources;
        // latexOutput collects the chain of equal forms, such as "=a=b≈c", for the final result.
        String latexOutput;
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(input, originalLabel);
        MathNode currentNode = parsed.expression;
        resultSteps.addAll(parsed.steps);
        OperatorNode unmodifiedDivExpr = null;
        // Set only when the input is not a division
        MathNode nonDivisionExpr = null;
        // The division branch runs when the returned tuple has negated set and carries an operator
        // node; otherwise the input is kept as nonDivisionExpr.
        NegationResult unusedTuple = Messages.matchOperator(currentNode, "÷", false, 2);
        if (unusedTuple.negated && unusedTuple.operator != null) {
            unmodifiedDivExpr = unusedTuple.operator;
            ExpressionPair2 divisionSimplification = Simplifier.simplifyDivision(unusedTuple.operator, null);
            // A simplified division that is null or equal to the input adds no step.
            if (divisionSimplification.first == null || divisionSimplification.first.matches(currentNode)) {
                hasResources = false;
                latexOutput = "";
            } else {
                StringBuilder outputBuilder2 = TextBuilders.newBuilderTwo("", "=");
                latexOutput = TextBuilders.appendFormatted(divisionSimplification.first, false, outputBuilder2);
                // The step shows the simplified division together with the original and the value
                // returned as second.
                resultSteps.add(new OutputItem(Messages.getString("divisionhelpers_21"), divisionSimplification.first, StepType.Subtitle, "=", Messages.getFormatted("divisionhelpers_18", new String[]{currentNode.formatLatex(false), divisionSimplification.second.formatLatex(false)}), Messages.getString("divisionhelpers_22")));
                currentNode = divisionSimplification.first;
                hasResources = true;
            }
        } else {
            hasResources = false;
            latexOutput = "";
            nonDivisionExpr = currentNode;
        }
        MathNode currentNode2 = currentNode;
        // General simplification is skipped for nodes that isSquareNonIntegerLiteral accepts.
        if (!MathUtils.isSquareNonIntegerLiteral(currentNode)) {
            ExpressionListFlag unusedResult = Messages.simplifySteps(currentNode);
            // Only a successful simplification that produced steps adds a section and extends the
            // chain.
            if (!unusedResult.flag && !unusedResult.steps.isEmpty()) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                StringBuilder outputBuilder3 = TextBuilders.newBuilderTwo(latexOutput, "=");
                latexOutput = TextBuilders.appendFormatted(unusedResult.expression, false, outputBuilder3);
                currentNode2 = unusedResult.expression;
                resultSteps.addAll(OutputItem.buildListWithExtra(unusedResult.steps, Messages.getString("general_13"), true, true, ResultMode.ErrorOrResult, Lists.arrayListOf(new OutputItem[]{new OutputItem("", currentNode2, StepType.Result, "=")})));
                hasResources = true;
            }
        }
        // toTerm(false) yields a further form that is added to the chain only when it differs from
        // the current node.
        ExpressionDoubleFlag simplifyExpression = currentNode2.toTerm(false);
        String simplificationOutput = "";
        if (!simplifyExpression.expression.matches(currentNode2)) {
            currentNode2 = simplifyExpression.expression;
            simplificationOutput = TextBuilders.appendFormatted(currentNode2, false, TextBuilders.newBuilderTwo("", "="));
        }
        ExpressionDoubleFlag approximationResult = currentNode2.toTerm(true);
        if (approximationResult.value != null) {
            boolean isEqual = approximationResult.expression.matches(currentNode2);
            if (!isEqual) {
                // The numeric value is joined with "\approx " when rounding to the configured
                // precision changes it and with "=" otherwise; 1/3 gives "\approx".
                StringBuilder tempBuilder = TextBuilders.newBuilderTwo(simplificationOutput, approximationResult.value.doubleValue() != MathUtils.roundTo(approximationResult.value.doubleValue(), Settings3.instance.precision) ? "\\approx " : "=");
                simplificationOutput = TextBuilders.newBuilderWith(tempBuilder.toString()).append(MathUtils.formatDecimal(approximationResult.value.doubleValue())).toString();
            }
        }
        if (!simplificationOutput.isEmpty()) {
            if (hasResources) {
                resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            }
            latexOutput = TextBuilders.concatTwo(latexOutput, simplificationOutput);
            resultSteps.add(new OutputItem(Messages.getString("general_10"), null, simplificationOutput, StepType.Subtitle));
            hasResources = true;
        }
        // The long division always runs on the division as it was parsed, not on a simplified
        // form.
        if (unmodifiedDivExpr != null) {
            TermsAndLabel longDivision = ExpressionSteps.longDivision(unmodifiedDivExpr, false);
            // Its section is added when it produced no steps or when its last step is not an
            // Error.
            if (longDivision.steps.size() <= 0 || ((OutputItem) TextBuilders.getAtReverseOffset(longDivision.steps, 1)).itemType != StepType.Error) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                resultSteps.add(new OutputItem(Messages.getString("divisionhelpers_30"), null, StepType.Subtitle));
                resultSteps.addAll(longDivision.steps);
                hasResources = true;
            }
        }
        // A product of two operands is searched for its first non-zero literal and its first
        // division whose parts are both sign-constrained.
        if (nonDivisionExpr != null && Messages.matchOperator(nonDivisionExpr, "⋅", false, 2).negated) {
            OperatorNode multiplicationNode = (OperatorNode) nonDivisionExpr;
            NumberNode literalValue = null;
            OperatorNode firstFraction = null;
            boolean negatedLiteral = false;
            Iterator<MathNode> it = multiplicationNode.operands.iterator();
            while (it.hasNext()) {
                MathNode operand = it.next();
                if (MathUtils.isNonZeroLiteral(operand, false)) {
                    literalValue = (NumberNode) operand;
                    // A negative literal is negated to positive here, and the built expression is
                    // negated again below.
                    if (Messages.isNegative(literalValue)) {
                        negatedLiteral = true;
                        literalValue = (NumberNode) Messages.negate(literalValue);
                    }
                    break;
                }
            }
            Iterator<MathNode> it2 = multiplicationNode.operands.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                MathNode operand2 = it2.next();
                if (MathUtils.isDivision(operand2)) {
                    OperatorNode divisionNode = (OperatorNode) operand2;
                    if (MathUtils.isSignConstrained(divisionNode.operands.get(0), false, false) && MathUtils.isSignConstrained(divisionNode.operands.get(1), false, false)) {
                        firstFraction = divisionNode;
                        break;
                    }
                }
            }
            if (!(literalValue == null || firstFraction == null)) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                // For the operands 2 and 1/3 the node is 2·(3/3) + 1/3, which simplifies to 7/3.
                MathNode standardFraction = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{new OperatorNode(false, "⋅", Lists.arrayListOf(new MathNode[]{literalValue, new OperatorNode(false, "÷", Lists.arrayListOf(new MathNode[]{firstFraction.operands.get(1), firstFraction.operands.get(1)}), false)}), false), firstFraction}), false);
                if (negatedLiteral) {
                    standardFraction = Messages.negate(standardFraction);
                }
                resultSteps.add(new OutputItem(Messages.getString("cas_basics_87"), standardFraction, StepType.Subtitle, literalValue.formatLatex(false) + firstFraction.formatLatex(false) + "="));
                ExpressionListFlag simplifiedFraction = Messages.simplifySteps(standardFraction);
                if (!simplifiedFraction.flag && !simplifiedFraction.steps.isEmpty()) {
                    resultSteps.addAll(simplifiedFraction.steps);
                }
                hasResources = true;
            }
        }
        // A non-zero literal input gets a divisor section and a factorization section under the
        // two caller-given labels.
        if (MathUtils.isNonZeroLiteral(nonDivisionExpr, false)) {
            if (hasResources) {
                resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            }
            resultSteps.add(new OutputItem(firstStepLabelId, null, StepType.Subtitle));
            resultSteps.addAll(ExpressionSteps.divisorSteps(nonDivisionExpr, false));
            resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            resultSteps.add(new OutputItem(secondStepLabelId, null, StepType.Subtitle));
            resultSteps.addAll(ExpressionSteps.factorizationSteps(nonDivisionExpr, false));
            StringBuilder outputBuilder4 = new StringBuilder();
            latexOutput = TextBuilders.appendFormatted(nonDivisionExpr, false, outputBuilder4.append(latexOutput).append("="));
        }
        // The final result shows the collected chain, which may begin with "=".
        resultSteps.add(new OutputItem("", null, StepType.Spacer));
        resultSteps.add(new OutputItem(Messages.getString("general_11"), null, latexOutput, StepType.FinalResult));
        return new StepLog(resultSteps, false, false);
    }

    public static StepLog roundingSteps(String input, Boolean roundUp, Boolean roundDown, String label) throws CalculationException {
        Lists.arrayListOf(new OutputItem[0]);
        // Only a NumberNode can be rounded; its value is the magnitude and the sign is applied
        // separately.
        MathNode term = Lists.parse(input);
        if (!(term instanceof NumberNode)) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        NumberNode numberNode = (NumberNode) term;
        double num = numberNode.value;
        // The header shows the signed number with 5 digits.
        ArrayList<OutputItem> stepList = Lists.introSteps(label, null, TextBuilders.newBuilderWith("").append(MathUtils.formatWithDigits(num * (numberNode.negative ? -1 : 1), true, 5.0)).toString());
        String latex;
        double n;
        long value;
        if (roundUp) {
            // Rounding up takes the ceiling of the magnitude before the sign: -2.3 gives ceil(2.3)
            // = 3 and then -3.
            n = Math.ceil(num) * (numberNode.negative ? -1 : 1);
            latex = TextBuilders.newBuilderWith("=").append(MathUtils.formatDecimal(n)).toString();
            stepList.add(new OutputItem(Messages.getString("cas_basics_88"), null, TextBuilders.newBuilderWith("=").append(MathUtils.formatDecimal(n)).toString(), StepType.Text));
        } else if (roundDown) {
            // Rounding down takes the floor of the magnitude: -2.3 gives 2 and then -2.
            n = Math.floor(num) * (numberNode.negative ? -1 : 1);
            latex = TextBuilders.newBuilderWith("=").append(MathUtils.formatDecimal(n)).toString();
            stepList.add(new OutputItem(Messages.getString("cas_basics_89"), null, TextBuilders.newBuilderWith("=").append(MathUtils.formatDecimal(n)).toString(), StepType.Text));
        } else {
            // Without a direction the final result is the unchanged number and six steps show it
            // rounded to 0 through 5 significant digits.
            latex = TextBuilders.newBuilderWith("=").append(MathUtils.formatDecimal(num * (numberNode.negative ? -1 : 1))).toString();
            for (value = 0L; value < 6; value++) {
                stepList.add(new OutputItem(Messages.getFormatted("cas_basics_90", new String[]{TextBuilders.concatWithInt("", (int) value)}), null, TextBuilders.newBuilderWith("=").append(MathUtils.formatWithDigits(MathUtils.roundToSignificant(num, (double) value, false) * (numberNode.negative ? -1 : 1), false, (double) value)).toString(), StepType.Text));
            }
        }
        stepList.add(new OutputItem("", null, StepType.Spacer));
        stepList.add(new OutputItem(Messages.getString("general_11"), null, latex, StepType.FinalResult));
        return new StepLog(stepList, false, false);
    }

    /**
     * Explains a fraction: the operand steps, then the full simplification or, when nothing
     * simplifies, the fraction itself as the result.
     */
    public static StepLog fractionSteps(OperatorNode fractionExpr) throws CalculationException {
        ArrayList<OutputItem> resultSteps = new ArrayList<>();
        resultSteps.add(new OutputItem(Messages.getString("cas_fractions_17"), null, StepType.Subtitle));
        // The fraction's first operand is treated as numerator and its second as denominator.
        resultSteps.addAll(ExpressionSteps.collectSteps(fractionExpr.operands.get(0), fractionExpr.operands.get(1), false));
        resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
        ExpressionListFlag result = ExpressionSteps.simplifyFully(fractionExpr, null, true, true);
        // No simplification steps means the fraction is already in final form, and it is the
        // FinalResult.
        if (result.steps.size() == 0) {
            resultSteps.add(new OutputItem(Messages.getString("cas_fractions_7"), fractionExpr, StepType.FinalResult, true));
            return new StepLog(resultSteps, false, true);
        }
        resultSteps.add(new OutputItem(Messages.getString("cas_fractions_18"), null, StepType.Subtitle));
        // applyOptions adjusts the simplification steps before they are added.
        resultSteps.addAll(OutputItem.applyOptions(false, "", 0, null, "", result.steps, false, true));
        // A failed simplification returns a log that is not failed but marked incomplete.
        if (result.flag) {
            return new StepLog(resultSteps, false, false);
        }
        resultSteps.add(new OutputItem("", null, StepType.Spacer));
        resultSteps.add(new OutputItem(Messages.getString("general_11"), result.expression, StepType.FinalResult));
        return new StepLog(resultSteps, false, true);
    }

    /**
     * Parses the input and asks for the three-term polynomial steps; without steps an Error item
     * is added and the log is marked incomplete.
     */
    public static StepLog functionSteps(String input, String originalLabel) throws CalculationException {
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(input, originalLabel);
        MathNode expression = parsed.expression;
        resultSteps.addAll(parsed.steps);
        ExpressionListWithStep functionResult = ExpressionSteps.polynomialWith3Terms(expression, true, true);
        resultSteps.addAll(functionResult.steps);
        if (functionResult.steps.size() == 0) {
            resultSteps.add(new OutputItem(Messages.getString("cas_functions_5"), null, StepType.Error));
        }
        return new StepLog(resultSteps, false, functionResult.steps.size() > 0);
    }

    /**
     * Combines two column vectors given as points or as matrices row by row.
     */
    public static StepLog matrixAddSteps(String firstMatrixStr, String secondMatrixStr, String addLabel) throws CalculationException {
        PointList firstPoints;
        MathNode firstMatrix;
        // Each input is tried as a point first; if that parse returns null it must be a
        // column-vector matrix.
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(firstMatrixStr, true)) != null) {
            firstPoints = ExpressionSteps.parseGroups(LatexParser.tokenize(firstMatrixStr, true));
            firstMatrix = null;
        } else {
            firstMatrix = Lists.parse(firstMatrixStr);
            if (!(firstMatrix instanceof MatrixNode) || !((MatrixNode) firstMatrix).isColumnVector()) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            firstPoints = null;
        }
        PointList secondPoints;
        MathNode secondMatrix;
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(secondMatrixStr, true)) != null) {
            secondPoints = ExpressionSteps.parseGroups(LatexParser.tokenize(secondMatrixStr, true));
            secondMatrix = null;
        } else {
            secondMatrix = Lists.parse(secondMatrixStr);
            if (!(secondMatrix instanceof MatrixNode) || !((MatrixNode) secondMatrix).isColumnVector()) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            secondPoints = null;
        }
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        // When both are points their dimensions must match and be valid, and they are turned into
        // one-column matrices with their own steps.
        if (!(firstPoints == null || secondPoints == null)) {
            if (firstPoints.getDimension() != secondPoints.getDimension() || firstPoints.getDimension() == Dimension.Invalid || secondPoints.getDimension() == Dimension.Invalid) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            resultSteps.addAll(Lists.introSteps(addLabel, null, Messages.getFormatted("cas_matrices_3", new String[]{firstPoints.toTex(), secondPoints.toTex()})));
            ArrayList rows1 = Lists.arrayListOf(new ArrayList[0]);
            ArrayList rows2 = Lists.arrayListOf(new ArrayList[0]);
            for (int i = 0; i < firstPoints.size(); i++) {
                rows1.add(Lists.arrayListOf(new MathNode[]{firstPoints.getPoint(i)}));
                rows2.add(Lists.arrayListOf(new MathNode[]{secondPoints.getPoint(i)}));
            }
            firstMatrix = new MatrixNode(false, rows1, false, false);
            secondMatrix = new MatrixNode(false, rows2, false, false);
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_5"), firstMatrix, StepType.Text, firstPoints.toTex() + "="));
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_6"), secondMatrix, StepType.Text, secondPoints.toTex() + "="));
        }
        // Both must be matrices with the same number of rows.
        if (!(firstMatrix instanceof MatrixNode) || !(secondMatrix instanceof MatrixNode)) {
            throw new CalculationException(ErrorCode.LogicError);
        } else if (((MatrixNode) firstMatrix).rows.size() != ((MatrixNode) secondMatrix).rows.size()) {
            throw new CalculationException(ErrorCode.LogicError);
        } else {
            // The intro for two matrix inputs is added here, since the point path already added
            // its own.
            if (firstPoints == null && secondPoints == null) {
                resultSteps.addAll(Lists.introSteps(addLabel, null, Messages.getFormatted("cas_matrices_3", new String[]{firstMatrix.formatLatex(false), secondMatrix.formatLatex(false)})));
            }
            ArrayList resultRows = Lists.arrayListOf(new ArrayList[0]);
            // Each result row holds the second entry plus the negated first entry; for (1;2) and
            // (4;6) this is (3;4).
            for (int i2 = 0; i2 < ((MatrixNode) firstMatrix).rows.size(); i2++) {
                resultRows.add(Lists.arrayListOf(new MathNode[]{new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{((MatrixNode) secondMatrix).rows.get(i2).get(0), Messages.negate(((MatrixNode) firstMatrix).rows.get(i2).get(0))}), false)}));
            }
            MatrixNode additionResult = new MatrixNode(false, resultRows, false, false);
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_7"), additionResult, StepType.Subtitle));
            ExpressionListFlag simplifiedResult = ExpressionSteps.simplifyExpression(additionResult);
            resultSteps.addAll(simplifiedResult.steps);
            // The final result appears only when simplification succeeds; the log is never marked
            // failed.
            if (!simplifiedResult.flag) {
                resultSteps.add(new OutputItem("", null, StepType.Spacer));
                resultSteps.add(new OutputItem(Messages.getString("cas_matrices_8"), simplifiedResult.expression, StepType.FinalResult));
            }
            return new StepLog(resultSteps, false, true);
        }
    }

    /**
     * Builds the parametric form of the plane through three points and, unless that form is the
     * target, converts it to fromForm.
     */
    public static StepLog planeParametricSteps(String firstPointStr, String secondPointStr, String thirdPointStr, EquationForm fromForm, String planeLbl) throws CalculationException {
        // Each point string is parsed twice: once for the null check and once to keep the result.
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList firstPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList secondPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(thirdPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList thirdPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(thirdPointStr, true));
        ArrayList<String> labels = Lists.arrayListOf(new String[]{firstPointList.toTex(), secondPointList.toTex(), thirdPointList.toTex()});
        ArrayList<OutputItem> resultSteps = Lists.introStepsFor(planeLbl, labels);
        // The first point becomes the support vector.
        MatrixNode firstVector = firstPointList.toVector();
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_1"), firstVector, StepType.Text));
        // The directions are B - A and C - A; A=(1;0;0), B=(0;1;0) and C=(0;0;1) give (-1;1;0) and
        // (-1;0;1).
        OperatorNode secondVectorCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{secondPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_2"), secondVectorCandidate, StepType.Text));
        ExpressionListFlag secondVectorResult = ExpressionSteps.simplifyExpression(secondVectorCandidate);
        resultSteps.addAll(secondVectorResult.steps);
        // A failed simplification returns without a final result but not marked failed.
        if (secondVectorResult.flag) {
            return new StepLog(resultSteps, false, true);
        }
        MatrixNode secondVector = (MatrixNode) secondVectorResult.expression;
        OperatorNode thirdVectorCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{thirdPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_3"), thirdVectorCandidate, StepType.Text));
        ExpressionListFlag thirdVectorResult = ExpressionSteps.simplifyExpression(thirdVectorCandidate);
        resultSteps.addAll(thirdVectorResult.steps);
        if (thirdVectorResult.flag) {
            return new StepLog(resultSteps, false, true);
        }
        MatrixNode thirdVector = (MatrixNode) thirdVectorResult.expression;
        // The parametric form uses the parameters r and s.
        VectorParameterForm vectorParameterForm = new VectorParameterForm("", "", new SymbolNode(false, "r"), new SymbolNode(false, "s"), firstVector, secondVector, thirdVector);
        // When the parametric form is the target it becomes the FinalResult and the method
        // returns.
        if (fromForm == EquationForm.ParameterForm) {
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
        }
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_4"), null, vectorParameterForm.toText(), fromForm == EquationForm.ParameterForm ? StepType.FinalResult : StepType.Result));
        if (fromForm == EquationForm.ParameterForm) {
            return new StepLog(resultSteps, false, true);
        }
        resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
        // The conversion works on a second form named E, with variable x and parameters u and v.
        VectorParameterForm vectorParameterForm2 = new VectorParameterForm("E", "x", new SymbolNode(false, "u"), new SymbolNode(false, "v"), firstVector, secondVector, thirdVector);
        PairResult conversionResult = convertLineForms(fromForm, EquationForm.Formless, vectorParameterForm2, vectorParameterForm2);
        resultSteps.addAll(conversionResult.steps);
        // The conversion's flag is returned as the failed value; the final result appears only
        // when it is false.
        if (!conversionResult.flag) {
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getFormatted("general_326", new String[]{ExpressionSteps.getGeneralLabel(fromForm)}), null, conversionResult.first.toText(), StepType.FinalResult));
        }
        return new StepLog(resultSteps, conversionResult.flag, true);
    }

    /**
     * Builds the parametric line from a point and a direction vector, or from two points.
     */
    public static StepLog lineSteps(String firstPointStr, String directionVecStr, String secondPointStr, String lineLbl) throws CalculationException {
        MathNode directionNode;
        PointList firstPointList = firstPointStr == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true));
        if (directionVecStr == null) {
            directionNode = null;
        } else {
            directionNode = Lists.parse(directionVecStr);
        }
        PointList secondPointList = secondPointStr == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true));
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        // When either point is missing, the point-and-direction mode needs the first point and a
        // direction that asVector accepts.
        if (firstPointList == null || secondPointList == null) {
            if (firstPointList == null || directionNode == null || Messages.asVector(directionNode) == null) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            MatrixNode firstVector = firstPointList.toVector();
            // The direction's length must match the point: 2 for a 2D point, 3 for a 3D point.
            MatrixNode vectorNode = (MatrixNode) directionNode;
            if ((firstPointList.getDimension() == Dimension.D2 && vectorNode.getDimensions().second.longValue() != 2) || (firstPointList.getDimension() == Dimension.D3 && vectorNode.getDimensions().second.longValue() != 3)) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            ArrayList<String> subLabels = Lists.arrayListOf(new String[]{directionNode.formatLatex(false), firstPointList.toTex()});
            resultSteps.addAll(Lists.introStepsFor(lineLbl, subLabels));
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_5"), firstVector, StepType.Text));
            // The line uses the parameter r, the point as support vector and the given direction.
            StraightForm straightForm = new StraightForm("", "", new SymbolNode(false, "r"), firstVector, vectorNode);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_6"), null, straightForm.toTex(), StepType.Text));
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getString("general_327"), null, straightForm.toTex(), StepType.FinalResult));
            return new StepLog(resultSteps, false, true);
        } else if (firstPointList.getDimension() != secondPointList.getDimension()) {
            throw new CalculationException(ErrorCode.LogicError);
        } else {
            ArrayList<String> labels = Lists.arrayListOf(new String[]{firstPointList.toTex(), secondPointList.toTex()});
            resultSteps.addAll(Lists.introStepsFor(lineLbl, labels));
            MatrixNode firstVector2 = firstPointList.toVector();
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_1"), firstVector2, StepType.Text));
            // The direction is the second point minus the first: (1;2) and (4;6) give (3;4).
            OperatorNode directionVecCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{secondPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_2"), directionVecCandidate, StepType.Text));
            ExpressionListFlag directionVecResult = ExpressionSteps.simplifyExpression(directionVecCandidate);
            resultSteps.addAll(directionVecResult.steps);
            if (directionVecResult.flag) {
                return new StepLog(resultSteps, false, true);
            }
            StraightForm straightForm2 = new StraightForm("", "", new SymbolNode(false, "r"), firstVector2, (MatrixNode) directionVecResult.expression);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_3"), null, straightForm2.toTex(), StepType.Text));
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getString("general_327"), null, straightForm2.toTex(), StepType.FinalResult));
            return new StepLog(resultSteps, false, true);
        }
    }


	/**
	 * Find the tangent line of a function at a given point.
	 * Outputs the value and the slope of the function at that point and the resulting line.
	 */
	public static StepLog solveSlopeIntercept(String input, SymbolNode varStep, String heading,
			String calcChange) throws CalculationException {
		// The point's x value comes in as the parameter named heading and calcChange is the title.
		SymbolNode var = varStep == null ? null : new SymbolNode(varStep);
		String latex = MathUtils.parseAndRender(input, true);
		MathNode problem = Lists.parse(latex == null ? input : latex);
		MathNode rightSide = Lists.parse(heading);
		// The x value must be constant.
		if (!rightSide.isConstant())
			// The point must be a constant
			throw new CalculationException(ErrorCode.LogicError);

		ArrayList<OutputItem> outSteps = Lists.exerciseSteps(
				calcChange, null, Messages.format("cas_functions_97",
						new String[] { problem.formatLatex(false), rightSide.formatLatex(false) }));

		// isD2 is false on every path below, so this method never marks its log failed.
		boolean isD2;
		if (var == null)
			var = new SymbolNode(false, "x");

		// Differentiate the function
		ExpressionListFlag derivative = Messages.differentiate(problem, var, false);
		// The derivative's steps come first; a failed derivative ends the log as failed.
		outSteps.addAll(derivative.steps);
		if (derivative.flag)
			return new StepLog(outSteps, true, true);
		MathNode mExpr = derivative.expression;
		outSteps.add(new OutputItem("", null, StepType.SubSpacer));
		// Value of the function at the point
		ExpressionListFlag simplifyFlag = Messages.simplify(problem.substitute(var, rightSide, true));
		// f(x0) is simplified, and its steps are wrapped under general_36 with an "f(x0) =" line
		// in front.
		if (simplifyFlag.flag)
			return new StepLog(outSteps, true, true);
		OutputItem currentStep = new OutputItem("", simplifyFlag.expression, StepType.Text, "y=");
		OutputItem simplifiedCopy =
				new OutputItem("", simplifyFlag.expression, null, StepType.Text, TextBuilders.appendFormattedWith(rightSide, false, TextBuilders.newBuilderWith("f\\left( "), "\\right) ="), "", "", 0, null, null, false, null, false, true);
		simplifyFlag.steps.add(0, simplifiedCopy);
		outSteps.addAll(OutputItem.buildListWithExtra(simplifyFlag.steps, Messages.get("general_36"), true, true, ResultMode.ErrorOrResult, Lists.listOf(new OutputItem[] {new OutputItem(simplifiedCopy)})));
		outSteps.add(currentStep);

		// Find the slope at the point
		MathNode startPoint = simplifyFlag.expression;
		// The slope is the derivative at x0; yIntercept holds that slope and fills m below.
		simplifyFlag = Messages.simplify(mExpr.substitute(var, rightSide, true));
		if (simplifyFlag.flag)
			return new StepLog(outSteps, true, true);

		currentStep = new OutputItem("", simplifyFlag.expression, StepType.Text, "m=");
		simplifiedCopy =
				new OutputItem("", simplifyFlag.expression, null, StepType.Text, TextBuilders.appendFormattedWith(rightSide, false, TextBuilders.newBuilderWith("f^{\\apo}\\left( "), "\\right) ="), "", "", 0, null, null, false, null, false, true);
		simplifyFlag.steps.add(0, simplifiedCopy);
		outSteps.addAll(OutputItem.buildListWithExtra(simplifyFlag.steps, Messages.get("general_37"), true, true, ResultMode.ErrorOrResult, Lists.listOf(new OutputItem[] {new OutputItem(simplifiedCopy)})));
		outSteps.add(currentStep);

		// The derivative at the point is the slope
		MathNode yIntercept = simplifyFlag.expression;

		// y = m·x + n is filled with the slope, then with x0 and f(x0), and solved for n.
		RelationNode generalForm =
				new RelationNode(false, "=", new SymbolNode(false, "y"),
						new OperatorNode(false, "+",
								Lists.listOf(new MathNode[] {
										new OperatorNode(false, "\u22c5",
												Lists.listOf(new MathNode[] {
														new SymbolNode(false, "m"),
														new SymbolNode(false, "x")}),
												false),
										new SymbolNode(false, "n")}),
								false));

		outSteps.add(new OutputItem("", null, StepType.SubSpacer));
		outSteps.add(new OutputItem(Messages.get("general_20"), null, "y=m\\cdot x+n", StepType.Subtitle));

		// Substitute slope value into m
		MathNode substitutedSlope =
				generalForm.substitute(new SymbolNode(false, "m"), yIntercept, true);
		outSteps.add(new OutputItem(Messages.get("general_21"), substitutedSlope.copy(), StepType.Text));

		// Substitute (start point, f(start point)) into relation to get n
		MathNode substituted =
				substitutedSlope.substitute(new SymbolNode(false, "x"), rightSide, true)
						.substitute(new SymbolNode(false, "y"), startPoint, true);
		outSteps.add(new OutputItem(Messages.get("general_22"), substituted.copy(), StepType.Text));

		// Solve and insert value of n
		RelationNode calc = (RelationNode) substituted;
		// For f(x)=x^2 at x0=1 this is 1 = 2·1 + n, so n = -1 and t(x) = 2·x + (-1).
		TermsWithSet answer =
				Messages.solveFor(calc.left, calc.right, "=",
						new SymbolNode(false, "n"), -1, Messages.get("general_23"));
		outSteps.add(answer.kind);
		// Only a single solution that is neither done nor expanded produces the tangent lines.
		if (answer.nodes.size() == 1 && !answer.done) {
			// Equation has one solution
			// If it doesn't all steps below are invalid
			if (answer.expanded) {
				isD2 = false;
			} else {
				// Substitute solution into general form to get final expression
				MathNode solution =
						new OperatorNode(false, "+",
								Lists.listOf(new MathNode[] {
										new OperatorNode(false, "\u22c5",
												Lists.listOf(new MathNode[] {
														new SymbolNode(false, "m"), new SymbolNode(false, "x")}),
												false),
										new SymbolNode(false, "n")}),
								false)
								.substitute(new SymbolNode(false, "m"), yIntercept, true)
								.substitute(new SymbolNode(false, "n"), answer.nodes.get(0), true);

				// The tangent is labeled "t(" plus the variable name plus ")=".
				outSteps.add(new OutputItem(Messages.get("general_24"), solution.copy(), StepType.Text, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t("), var.name, ")=")));
				outSteps.add(new OutputItem("", null, StepType.Spacer));
				outSteps.add(new OutputItem(Messages.get("general_11"), solution.copy(), StepType.FinalResult, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t("), var.name, ")=")));
				isD2 = false;
			}
		} else
			isD2 = false;

		return new StepLog(outSteps, isD2, true);
	}

	/**
	 * Find the critical points of f(x) and classify the intervals between them.
	 */
	public static StepLog analyzeSignIntervals(String input, SymbolNode varStep,
			String calcChange) throws CalculationException {
		// Finds the critical points from f' = 0 and classifies each with the second derivative and
		// the intervals between them.
		SymbolNode var = varStep == null ? null : new SymbolNode(varStep);
		ArrayList<OutputItem> items = Lists.listOf(new OutputItem[0]);
		String latex = MathUtils.parseAndRender(input, true);
		ExpressionWithSteps2 parse = Lists.parseExercise(latex == null ? input : latex, calcChange);
		MathNode mainExpr = parse.expression;
		items.addAll(parse.steps);
		// The variable defaults to x.
		if (var == null)
			var = new SymbolNode(false, "x");

		// Differentiate the function.
		ExpressionListFlag roots = Messages.differentiate(mainExpr, var, false);
		// The first derivative's steps open the log and its result is kept as originalPolynomial.
		items.addAll(roots.steps);
		if (roots.flag)
			return new StepLog(items, true, true);
		MathNode originalPolynomial = roots.expression;

		// Second derivative for classifying the critical points.
		items.add(new OutputItem("", null, StepType.SubSpacer));
		// differentiateRepeatedly is applied to the first derivative with order argument 2; its
		// result is used as f'' in the labels.
		roots = Messages.differentiateRepeatedly(roots.expression, var, 2, false);
		items.addAll(roots.steps);
		if (roots.flag)
			return new StepLog(items, true, true);
		items.add(new OutputItem("", null, StepType.SubSpacer));

		// Find critical points.
		TermsWithSet checkPoints =
				Messages.solveEquation(originalPolynomial,
						new NumberNode(false, 0.0), "=",
						var, Messages.get("cas_functions_75"));
		// The critical points come from solving f' = 0.
		items.add(checkPoints.kind);

		// Cannot be solved or has no solution
		if (checkPoints.expanded || checkPoints.done || checkPoints.nodes.size() == 0) {
			// Without critical points the sign of f' is sampled over the whole line starting at
			// -∞; a non-Error answer becomes the FinalResult, and the log is still returned marked
			// failed.
			OutputItem lastStep = signStep(null, originalPolynomial, var, new SymbolNode(false, "-\\infty"), null);
			if (lastStep.itemType != StepType.Error) {
				lastStep.itemType = StepType.FinalResult;
				lastStep.text = Messages.get("general_11");
				items.add(new OutputItem("", null, StepType.Spacer));
			}
			items.add(lastStep);
			return new StepLog(items, true, true);
		}

		// The intervals run from left to right: the critical points in ascending order.
		checkPoints.nodes.sort(java.util.Comparator.comparing(EquationSolver::numeric, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
		// Test intervals
		final ArrayList<OutputItem> intervalSteps = Lists.listOf(new OutputItem[0]);
		// lastInterval is the left end of the current interval and moves to each classified point.
		MathNode lastInterval = new SymbolNode(false, "-\\infty");
		ArrayList<String> backupResults = Lists.listOf(new String[0]);
		// modeValue stays null until a point is classified and then records its kind for the last
		// interval.
		Boolean modeValue = null;
		int ii = 0;

		// Points whose simplification fails are skipped without adding anything.
		while (ii < checkPoints.nodes.size()) {
			// The second derivative is evaluated at each critical point, and that line opens its
			// collapsible group.
			MathNode substitutedSecondDerivative = roots.expression.substitute(var, checkPoints.nodes.get(ii), true);
			// Add first step
			OutputItem currentStep =
					new OutputItem("", substitutedSecondDerivative, StepType.Text,
							TextBuilders.appendFormattedWith(checkPoints.nodes.get(ii), false,
									TextBuilders.newBuilderWith("f^{\\apo\\apo}\\left("), "\\right)="));
			ArrayList<OutputItem> steps =
					Lists.listOf(new OutputItem[] {currentStep});
			ArrayList<OutputItem> extraSteps =
					Lists.listOf(new OutputItem[] {new OutputItem(currentStep)});
			// Simplify number
			ExpressionListFlag simplifyFlag = Messages.simplifyFor(substitutedSecondDerivative, var);
			steps.addAll(simplifyFlag.steps);
			if (simplifyFlag.flag) {
				ii++;
				continue;
			}
			if (simplifyFlag.expression.isConstant()) {
				// Result is a number
				if (simplifyFlag.expression.toTerm(true).value == null)
					// No numeric value
					throw new CalculationException(ErrorCode.LogicError);

				// Classify interval
				final double roundedNumber = simplifyFlag.expression.toTerm(true).value;
				// A positive value closes the interval with the general_33_1 text and sets
				// modeValue to false.
				if (roundedNumber > 0) {
					// Positive second derivative

					// Generate interval text
					currentStep =
							new OutputItem(Messages.get("general_28"), null,
									Messages.format("general_33_1",
											new String[] {
													lastInterval.formatLatex(false),
													checkPoints.nodes.get(ii).formatLatex(false)}),
									StepType.Result);
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));
					backupResults.add(steps.get(steps.size() - 1).fallbackText);

					// The interval's right end becomes the left end of the next one.
					lastInterval = checkPoints.nodes.get(ii);

					// modeValue false makes signStep describe the tail interval with its
					// general_34_2 text.
					modeValue = false;
				} else if (roundedNumber < 0) {
					// Negative second derivative

					// Generate interval text
					currentStep =
							new OutputItem(Messages.get("general_29"), null,
									Messages.format("general_34_1",
											new String[] {
													lastInterval.formatLatex(false),
													checkPoints.nodes.get(ii).formatLatex(false)}),
									StepType.Result);
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));
					backupResults.add(steps.get(steps.size() - 1).fallbackText);

					lastInterval = checkPoints.nodes.get(ii);

					// A negative value sets modeValue true, so the tail interval gets the
					// general_33_2 text.
					modeValue = true;
				} else {
					// Second derivative is zero
					currentStep =
							new OutputItem(Messages.get("general_30"), null, StepType.Result);
					// A zero value adds a note but neither advances lastInterval nor changes
					// modeValue.
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));

					steps.add(new OutputItem(Messages.get("cas_functions_83"), null, StepType.Text));
				}
			} else {
				// Result is not a number so results cannot be found
				steps.add(new OutputItem(Messages.get("general_27"), null, StepType.Result));
				extraSteps.add(steps.get(steps.size() - 1));
			}
			// Each point's steps form a group numbered ii+1, and the copies in extraSteps are its
			// summary.
			intervalSteps.addAll(OutputItem.buildListWithFlag(steps, Messages.format("cas_functions_84_cas_functions_85", new String[] {TextBuilders.newBuilderWith("").append(ii + 1).toString()}), true, false, ResultMode.None, extraSteps, true));

			ii++;
		}
		// The tail from the last classified point onwards is described by signStep using
		// modeValue.
		intervalSteps.add(signStep(modeValue, originalPolynomial, var, lastInterval, null));
		ArrayList<OutputItem> keyPoints = Lists.listOf(new OutputItem[0]);

		// When that tail step is an Error, a copy of it becomes the summary and no final list
		// follows.
		if (((OutputItem) TextBuilders.getAtReverseOffset(intervalSteps, 1)).itemType == StepType.Error) {
			// The last step failed, show it as the key point
			keyPoints = Lists.listOf(new OutputItem[] {new OutputItem((OutputItem) TextBuilders.getAtReverseOffset(intervalSteps, 1))});
		} else
			backupResults.add(((OutputItem) TextBuilders.getAtReverseOffset(intervalSteps, 1)).fallbackText);

		// The interval groups sit under the general_26 heading.
		items.addAll(OutputItem.buildListWithExtra(intervalSteps, Messages.get("general_26"), false, true, ResultMode.None, keyPoints));

		if (keyPoints.size() == 0) {
			items.add(new OutputItem("", null, StepType.Spacer));
			items.add(new OutputItem(Messages.get("general_11"), null, StepType.FinalResult));
			// The final result lists the fallback texts of all interval lines collected above.
			for (String result : backupResults) {
				items.add(new OutputItem("", null, result, StepType.Text));
			}
		}
		return new StepLog(items, false, true);
	}

	/**
	 * Find the solution to a cross-multiplication equation.
	 * One fraction must be complete; the other must miss either its numerator or its denominator.
	 */
	public static StepLog solveCrossMultiplication(String leftNumStep,
			String leftDenStep, String rightNumStep, String rightDenStep,
			String heading) throws CalculationException {
		// Identifies which fractions have values
		MathNode leftNum;
		// A null string means that part of the fraction is missing.
		if (leftNumStep == null)
			leftNum = null;
		else
			leftNum = Lists.parse(leftNumStep);
		MathNode leftDen;
		if (leftDenStep == null)
			leftDen = null;
		else
			leftDen = Lists.parse(leftDenStep);
		MathNode rightNum;
		if (rightNumStep == null)
			rightNum = null;
		else
			rightNum = Lists.parse(rightNumStep);
		MathNode rightDen;
		if (rightDenStep == null)
			rightDen = null;
		else
			rightDen = Lists.parse(rightDenStep);

		MathNode otherDen;
		MathNode otherNum;
		// A complete left fraction is kept; otherwise the right one must be complete and the two
		// fractions are swapped.
		if (leftNum != null && leftDen != null) {
			otherNum = rightNum;
			otherDen = rightDen;
		} else {
			// Left fraction is incomplete, the right one must be complete
			if (rightNum == null || rightDen == null)
				throw new CalculationException(ErrorCode.LogicError);
			otherNum = leftNum;
			otherDen = leftDen;
			leftNum = rightNum;
			leftDen = rightDen;
		}

		// Add heading
		ArrayList<OutputItem> items = OutputItem.fromText(
				Messages.get("concept_cross_multiplication_heading"),
				Messages.get("concept_cross_multiplication_content"));
		items.add(new OutputItem("", null, StepType.SubSpacer));
		// finalStep collects the task text piece by piece and is inserted at the front at the end.
		StringBuilder finalStep =
				TextBuilders.newBuilderWith(
						Messages.format("cas_basics_69_cas_basics_70", new String[] {leftNum.formatLatex(false), leftDen.formatLatex(false)}));
		// The ratio of the complete fraction is simplified; for 3/4 = x/8 it is 3/4.
		MathNode num = new OperatorNode(false, "\u00f7", Lists.listOf(new MathNode[] {leftNum, leftDen}), false);
		ExpressionListFlag divSteps = Messages.simplify(num);
		MathNode divResult = divSteps.expression;
		divSteps.steps.add(0, new OutputItem(Messages.get("cas_basics_71"), num.copy(), StepType.Text));
		// A failed ratio uses the ErrorOrResult mode for its list and ends the log, neither failed
		// nor complete.
		items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_72"), false, true, divSteps.flag ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.expression, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
		if (divSteps.flag)
			return new StepLog(items, false, false);
		items.add(new OutputItem("", null, Messages.format("cas_basics_73", new String[] {divResult.formatLatex(false)}), StepType.Text));
		OutputItem currentStep;

		// Different final result depending on which part of the other fraction is missing
		if (otherNum == null && otherDen != null) {
			finalStep.append(Messages.format("cas_basics_74_cas_basics_75", new String[] {otherDen.formatLatex(false)}));

			// A missing numerator equals the known denominator times the ratio: 8·3/4 = 6.
			num = new OperatorNode(false, "\u22c5", Lists.listOf(new MathNode[] {otherDen, divResult}), false);
			divSteps = Messages.simplify(num);
			divSteps.steps.add(0, new OutputItem(Messages.get("general_320"), num.copy(), StepType.Text));
			items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_77"), false, true, divSteps.flag ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.expression, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
			if (divSteps.flag)
				return new StepLog(items, false, false);

			items.add(new OutputItem("", null, StepType.Spacer));

			currentStep =
					new OutputItem(Messages.get("general_11"), null,
							Messages.format("cas_basics_79_cas_basics_80", new String[] {divSteps.expression.formatLatex(false), otherDen.formatLatex(false)}), StepType.FinalResult);
		} else if (otherDen == null && otherNum != null) {
			finalStep.append(Messages.format("cas_basics_81", new String[] {otherNum.formatLatex(false)}));

			// A missing denominator equals the known numerator divided by the ratio: 3/4 = 6/x
			// gives 6 ÷ 3/4 = 8.
			num = new OperatorNode(false, "\u00f7", Lists.listOf(new MathNode[] {otherNum, divResult}), false);
			divSteps = Messages.simplify(num);
			divSteps.steps.add(0, new OutputItem(Messages.get("general_320"), num.copy(), StepType.Text));
			items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_83"), false, true, divSteps.flag ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.expression, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
			if (divSteps.flag)
				return new StepLog(items, false, false);

			items.add(new OutputItem("", null, StepType.Spacer));

			currentStep =
					new OutputItem(Messages.get("general_11"), null,
							Messages.format("cas_basics_85_cas_basics_86", new String[] {otherNum.formatLatex(false), divSteps.expression.formatLatex(false)}), StepType.FinalResult);
		} else
			// Invalid inputs
			throw new CalculationException(ErrorCode.LogicError);

		items.add(currentStep);
		// The task header is inserted at index 0 so it comes before the concept text.
		items.addAll(0, Lists.exerciseSteps(heading, null, finalStep.toString()));

		return new StepLog(items, false, false);
	}

	/**
	 * Find the transpose of a matrix
	 */
	public static StepLog transposeMatrix(String input, String exercise) throws CalculationException {
		// Parses the input, which must be a MatrixNode, and shows a new matrix with the prefix
		// "M^{T}=".
		ArrayList<OutputItem> items;

		items = Lists.listOf(new OutputItem[0]);
		ExpressionWithSteps2 parse = Lists.parseExercise(input, exercise);
		MathNode mainExpr = parse.expression;
		items.addAll(parse.steps);
		if (!(mainExpr instanceof MatrixNode))
			throw new CalculationException(ErrorCode.LogicError);

		MatrixNode m = (MatrixNode) mainExpr;
		ArrayList<ArrayList<MathNode>> cells = Lists.listOf(new ArrayList[0]);
		IntegerPair dim = m.getDimensions();

		// cells is filled row by row with getCell(currentStep, jj) for each currentStep below
		// dim.first and each jj below dim.second.
		for (int currentStep = 0; currentStep < dim.first; currentStep++) {
			cells.add(Lists.listOf(new MathNode[0]));
			for (int jj = 0; jj < dim.second; jj++) {
				cells.get(currentStep).add(m.getCell(currentStep, jj));
			}
		}

		MatrixNode newMatrix = new MatrixNode(false, cells, false, false);

		items.add(new OutputItem(Messages.get("cas_matrices_9"), newMatrix, StepType.Text));
		items.add(new OutputItem("", null, StepType.Spacer));
		items.add(new OutputItem(Messages.get("cas_matrices_10"), newMatrix, StepType.FinalResult, m.formatLatex(false) + "^{T}="));

		return new StepLog(items, false, false);
	}

	/**
	 * Intersect two straight lines by solving the system of their coordinate equations.
	 */
	public static StepContext solveLinearSystem(StraightForm line1, StraightForm line2,
			String sysExercise, Boolean finalOperation, Boolean heading) throws CalculationException {
		ArrayList<OutputItem> items;
		items = Lists.listOf(new OutputItem[0]);

		// Equate both lines.
		RelationNode equalsResult =
				new RelationNode(false, "=", line1.toExpression(), line2.toExpression());
		// The subtitle shows the two line expressions set equal.
		items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_19"), equalsResult, StepType.Subtitle));

		ArrayList<Evaluator> mat = Lists.listOf(new Evaluator[0]);

		// Two coordinate equations for 2D lines, otherwise three.
		Integer numCoefficients = line1.getForm() == Dimension.D2 ? 2 : 3;
		// One equation per coordinate
		int ii = 0;
		Evaluator numberExpression;
		while (ii < numCoefficients) {
			// Each row reads support1_i + direction1_i·t1 = support2_i + direction2_i·t2, with
			// each line's parameter symbol.
			numberExpression = new Evaluator(
					new RelationNode(false, "=",
									new OperatorNode(false, "+",
											Lists.listOf(new MathNode[] {
													line1.getFirstVector().getCell(0, ii),
													new OperatorNode(false, "\u22c5",
											Lists.listOf(new MathNode[] {
													line1.getSecondVector().getElement(0, ii, "\u22c5"),
													line1.getStartPoint()}),
													false)}),
											false),
									new OperatorNode(false, "+",
											Lists.listOf(new MathNode[] {
													line2.getFirstVector().getElement(0, ii, ""),
													new OperatorNode(false, "\u22c5",
															Lists.listOf(new MathNode[] {
																	line2.getSecondVector().getElement(0, ii, "\u22c5"),
																	line2.getStartPoint()}),
															false)}),
											false)));
			mat.add(numberExpression);
			ii++;
		}

		// Solve the system
		PairListState solveStep = Messages.solveSystem(new MatrixExpression(mat));
		// The system is solved for both parameters.
		items.addAll(solveStep.keyList);

		// Exactly two values, one per parameter, mean the lines meet.
		if (solveStep.queryList.queries.size() == 2) {
			// Add final result
			items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_20"), null, finalOperation ? StepType.Result : StepType.FinalResult));

			// With finalOperation true the 'found' message is a Result, because the point computed
			// below becomes the FinalResult.
			if (heading) {
				// Insert the solution into the first line to get the intersection point
				items.add(new OutputItem("", null, StepType.SubSpacer));

				items.add(new OutputItem(Messages.get("general_45"), null, StepType.Subtitle));

				Boolean parenthesis;

				// Pick the value found for the first line's parameter
				MathNode replacement = solveStep.queryList.queries.get(
						solveStep.queryList.queries.get(0).point.matches(line1.getStartPoint()) ? 0 : 1).expression;
				// The value for line1's parameter is picked by matching each value's symbol
				// against line1's parameter.
				if (Messages.needsParentheses(replacement)) {
					parenthesis = false;
					replacement = new ParenthesisNode(parenthesis, replacement, parenthesis);
				}
				// Inserting that value into line1 and simplifying gives the point, which must be a
				// MatrixNode.
				MathNode standardisedLine = line1.toExpression().substitute(line1.getStartPoint(), replacement, true);
				items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_22"), standardisedLine, StepType.Text));

				ExpressionListFlag simplifyFlag = ExpressionSteps.simplifyExpression(standardisedLine);
				items.addAll(simplifyFlag.steps);
				if (simplifyFlag.flag)
					return new StepContext(items, true, true, null);
				standardisedLine = simplifyFlag.expression;
				if (!(standardisedLine instanceof MatrixNode))
					throw new CalculationException(ErrorCode.LogicError);

				MatrixNode finalVector = (MatrixNode) standardisedLine;

				// Output the intersection point and return it
				if (finalOperation)
					items.add(new OutputItem("", null, StepType.Spacer));

				items.add(new OutputItem(Messages.get("general_46"), null, finalVector.toVector().toTex(), finalOperation ? StepType.FinalResult : StepType.Result));

				// The returned context carries the point; its third argument true tells callers
				// that an intersection was found.
				return new StepContext(items, false, true, finalVector.toVector());
			}
		} else {
			// Without a solution the message is sysExercise, or general_47 when it is null, and
			// the context reports no intersection.
			if (finalOperation)
				items.add(new OutputItem("", null, StepType.Spacer));
			// No solution
			items.add(new OutputItem(sysExercise == null ? Messages.get("general_47") : sysExercise, null, finalOperation ? StepType.FinalResult : StepType.Result));
			return new StepContext(items, false, false, null);
		}

		return new StepContext(items, false, true, null);
	}

    /**
     * Finds the intersection line of two planes by putting the second plane's parametric form into
     * the first plane's coordinate equation.
     */
    public static StepResult2 crossProductSteps(String firstVector, String secondVector, String taskDescription, Boolean swapped, Boolean showFullDetail) throws CalculationException {
        // Each plane string is parsed once and checked for null right after.
        StepSource firstLineEquation = UnitUtils.firstParse(LatexParser.tokenize(firstVector, true));
        if (firstLineEquation == null)
            throw new CalculationException(ErrorCode.LogicError);
        StepSource secondLineEquation = UnitUtils.firstParse(LatexParser.tokenize(secondVector, true));
        if (secondLineEquation == null)
            throw new CalculationException(ErrorCode.LogicError);

        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);

        // The task header is added only with showFullDetail; otherwise the list starts empty.
        if (showFullDetail)
            steps = Expressions.buildTaskSteps(taskDescription, Expressions.listOf(
                    firstLineEquation.toText(),
                    secondLineEquation.toText()
            ));

        // The first plane is brought into coordinate form and the second into parametric form.
        PairResult partResult1 = convertLineForms(EquationForm.CoordinateForm, EquationForm.ParameterForm, firstLineEquation, secondLineEquation);
        steps.addAll(partResult1.steps);
        if (partResult1.flag)
            return new StepResult2(steps, true, false);
        CoordinatePlain firstCoordinateLineEquation = (CoordinatePlain) partResult1.first;
        VectorParameterForm secondVectorLineEquation = (VectorParameterForm) partResult1.second;
        // The equation below is solved for r: when r's direction lies in the first plane, the two
        // directions change places.
        if (Simplifier2.isZero(Messages.simplifyExpression(new OperatorNode(false, "+", Expressions.listOf(
                new OperatorNode(false, "\u22c5", Expressions.listOf(firstCoordinateLineEquation.getCoefX(), secondVectorLineEquation.getFirstVector().getElement(0, 0, "\u22c5")), false),
                new OperatorNode(false, "\u22c5", Expressions.listOf(firstCoordinateLineEquation.getCoefY(), secondVectorLineEquation.getFirstVector().getElement(0, 1, "\u22c5")), false),
                new OperatorNode(false, "\u22c5", Expressions.listOf(firstCoordinateLineEquation.getCoefZ(), secondVectorLineEquation.getFirstVector().getElement(0, 2, "\u22c5")), false)), false)))) {
            // The swap changes the form's fields in place, so later reads of the first and second
            // vector see the swapped order.
            MatrixNode direction = secondVectorLineEquation.firstVector;
            secondVectorLineEquation.firstVector = secondVectorLineEquation.secondVector;
            secondVectorLineEquation.secondVector = direction;
        }

        //region krok 1 - sestaveni soustavy rovnic
        RelationNode eq = new RelationNode(
                false,
                "=",
                new OperatorNode(
                        false,
                        "+",
                        Expressions.listOf(
                                // vzorec: a * (u_1 + t u_2 + s v_2)
                                new OperatorNode(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getCoefX(),
                                                new ParenthesisNode(
                                                        false,
                                                        new OperatorNode(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getElement(0, 0, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getElement(0, 0, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getElement(0, 0, "\u22c5"),
                                                                                secondVectorLineEquation.getEndPoint(),
                                                                                null
                                                                        )
                                                                ),
                                                                false
                                                        ),
                                                        false
                                                )
                                        ),
                                        false
                                ),
                                // b * (u_1 + t u_2 + s v_2)
                                new OperatorNode(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getCoefY(),
                                                new ParenthesisNode(
                                                        false,
                                                        new OperatorNode(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getElement(0, 1, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getElement(0, 1, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getElement(0, 1, "\u22c5"),
                                                                                secondVectorLineEquation.getEndPoint(),
                                                                                null
                                                                        )
                                                                ),
                                                                false
                                                        ),
                                                        false
                                                )
                                        ),
                                        false
                                ),
                                // c * (u_1 + t u_2 + s v_2)
                                new OperatorNode(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getCoefZ(),
                                                new ParenthesisNode(
                                                        false,
                                                        new OperatorNode(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getElement(0, 2, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getElement(0, 2, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getElement(0, 2, "\u22c5"),
                                                                                secondVectorLineEquation.getEndPoint(),
                                                                                null
                                                                        )
                                                                ),
                                                                false
                                                        ),
                                                        false
                                                )
                                        ),
                                        false
                                )
                        ),
                        false
                ),
                firstCoordinateLineEquation.getConstant()
        );
        // The subtitle shows a·(x-row) + b·(y-row) + c·(z-row) = d, with each row written as
        // support + t·u + s·v.
        steps.add(new OutputItem(
                Messages.getString("cas_linearalgebraplains_7"),
                eq.copy(),
                StepType.Subtitle
        ));

        // The equation is solved for the first parameter t, leaving s free.
        TermsWithSet partResult = Messages.solveEquation(
                eq.left, eq.right,
                "=",
                secondVectorLineEquation.getStartPoint(),
                -1
        );
        steps.add(partResult.kind);
        if (partResult.expanded)
            return new StepResult2(steps, true, false);
        OutputItem finalStep;
        // done ends with message 8 and an empty solution list with message 9; both are final.
        if (partResult.done) {
            steps.add(new OutputItem("", null, StepType.Spacer));
            finalStep = new OutputItem(Messages.getString("cas_linearalgebraplains_8"), null, StepType.FinalResult);
        } else if (partResult.nodes.size() != 0) {
            if (partResult.nodes.size() <= 0)
                throw new CalculationException(ErrorCode.LogicError);
            // With swapped false the method stops at the found message, which is then the
            // FinalResult, and reports it unfinished.
            if (!swapped)
                steps.add(new OutputItem("", null, StepType.Spacer));
            steps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_10"), null, swapped ? StepType.Result : StepType.FinalResult));
            if (!swapped)
                return new StepResult2(steps, false, false);
            MathNode xEquation = partResult.nodes.get(0);
            // More than one solution adds a note; only the first is used.
            if (partResult.nodes.size() != 1)
                steps.add(new OutputItem(Messages.getString("general_39"), null, StepType.Text));

            SymbolNode fractionSource = secondVectorLineEquation.getEndPoint();
            SymbolNode fractionVariable = fractionSource == null ? null : new SymbolNode(fractionSource);

            // a fraction whose numerator holds exactly one term with the parameter is split into that term and the rest
            FractionSplit fractionSplit;
            splitFraction:
            {
                // A quotient with a compound numerator that contains s, over a denominator free of
                // s, is split into the s part and the rest over the same denominator.
                if (xEquation instanceof OperatorNode) {
                    OperatorNode fraction = (OperatorNode) xEquation;
                    if (fraction.operator.equals("\u00f7") && fraction.operands.size() == 2 && Messages.needsParentheses(fraction.operands.get(0))
                            && fraction.operands.get(0).differentiate(fractionVariable, false).flag) {
                        MathNode denominator = (MathNode) TextBuilders.getAtOffset(fraction.operands, -1);
                        int index = 0;
                        if (!denominator.differentiate(fractionVariable, false).flag) {
                            ArrayList<MathNode> numeratorTerms = Messages.splitTerms(fraction.operands.get(0));
                            OperatorNode variablePart = null;
                            // Numerator terms containing s are removed from the list; a second
                            // such term makes the split fail.
                            while (index < numeratorTerms.size()) {
                                if (numeratorTerms.get(index).differentiate(fractionVariable, false).flag) {
                                    if (variablePart != null) {
                                        fractionSplit = new FractionSplit(xEquation, null, true);
                                        break splitFraction;
                                    }
                                    variablePart = new OperatorNode(
                                            false,
                                            "\u00f7",
                                            Expressions.listOf(numeratorTerms.get(index), (MathNode) TextBuilders.getAtOffset(fraction.operands, -1)),
                                            false
                                    );
                                    numeratorTerms.remove(index);
                                } else
                                    index++;
                            }
                            if (variablePart == null) {
                                fractionSplit = new FractionSplit(xEquation, null, true);
                                break splitFraction;
                            }
                            // For (3 - 2·s)/4 the numerator terms are 3 and -2·s, so the split
                            // reads 3/4 + (-2·s)/4.
                            OperatorNode splitEquation = new OperatorNode(
                                    false,
                                    "+",
                                    Expressions.listOf(
                                            new OperatorNode(
                                                    false,
                                                    "\u00f7",
                                                    Expressions.listOf(Messages.joinTerms(numeratorTerms, "+"), (MathNode) TextBuilders.getAtOffset(fraction.operands, -1)),
                                                    false
                                            ),
                                            variablePart
                                    ),
                                    false
                            );
                            OutputItem splitStep = new OutputItem(Messages.getString("cas_linearalgebraplains_53"), null, StepType.Text);
                            fractionSplit = new FractionSplit(splitEquation, splitStep, false);
                            break splitFraction;
                        }
                    }
                }
                fractionSplit = new FractionSplit(xEquation, null, false);
            }
            // A failed split ends the log as failed with general_40.
            if (fractionSplit.failed) {
                steps.add(new OutputItem(Messages.getString("general_40"), null, StepType.Error));
                return new StepResult2(steps, true, false);
            }
            OutputItem lastStep = fractionSplit.step;
            if (lastStep != null) {
                xEquation = fractionSplit.expression;
                // The split step is shown with "=" in front and the split expression as its
                // content.
                lastStep.prefix = "=";
                lastStep.content = xEquation;
                steps.add(lastStep);
            }
            //endregion

            //region krok 2 - aplikace na vektory uvedene v rovnici primky
            steps.add(new OutputItem("", null, StepType.SubSpacer));
            steps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_13"), null, StepType.Subtitle));
            // Step 2 writes the plane as support + t·u + s·v with t replaced by its solution.
            OperatorNode leftEq = new OperatorNode(
                    false,
                    "+",
                    Expressions.listOf(
                            secondVectorLineEquation.getSumVector(),
                            new OperatorNode(
                                    false,
                                    "\u22c5",
                                    Expressions.listOf(
                                            Messages.needsParentheses(xEquation) ? new ParenthesisNode(false, xEquation, false) : xEquation,
                                            secondVectorLineEquation.getFirstVector()
                                    ),
                                    false
                            ),
                            new OperatorNode(
                                    false,
                                    "\u22c5",
                                    Expressions.listOf(
                                            secondVectorLineEquation.getEndPoint(),
                                            secondVectorLineEquation.getSecondVector()
                                    ),
                                    false
                            )
                    ),
                    false
            );
            steps.add(new OutputItem(
                            Messages.getString("cas_linearalgebraplains_14"),
                            null,
                            secondVectorLineEquation.name + ":\\vec{" + secondVectorLineEquation.variable + "}=" + leftEq.formatLatex(false),
                            StepType.Text
                    )
            );
            //endregion

            //region krok 3 - rozklad na slozky
            SymbolNode endPointSource = secondVectorLineEquation.getEndPoint();
            SymbolNode endPointVariable = endPointSource == null ? null : new SymbolNode(endPointSource);

            MathNode matchVariable = null;
            boolean ambiguous = false;
            // The solution for t is split into a coefficient k of s and a constant part c; more
            // than one term with s is treated as ambiguous.
            ArrayList<MathNode> xEqTerms = Messages.splitTerms(xEquation);
            ArrayList<MathNode> constantEqTerms = Expressions.listOf(new MathNode[0]);
            for (MathNode eqTerm : xEqTerms) {
                if (eqTerm.differentiate(endPointVariable, false).flag) {
                    if (matchVariable != null) {
                        ambiguous = true;
                        break;
                    } else
                        matchVariable = Messages.extractCoefficient(eqTerm, endPointVariable, true).second;
                } else
                    constantEqTerms.add(eqTerm);
            }

            TermPair2 xComponents;
            if (ambiguous) {
                xComponents = null;
            } else if (matchVariable != null) {
                xComponents = new TermPair2(matchVariable, Messages.joinTerms(constantEqTerms, "+"));
            } else {
                // Without an s term the coefficient is 0 and everything is constant.
                xComponents = new TermPair2(new NumberNode(false, 0.0), Messages.joinTerms(constantEqTerms, "+"));
            }

            if (xComponents == null) {
                steps.add(new OutputItem(Messages.getString("general_40"), null, StepType.Error));
                return new StepResult2(steps, true, false);
            }
            //endregion

            //region krok 4 - rozvoj na jednotlive zavorky
            ExpressionListFlag simplifiedLeftSide = UnitUtils.simplifySteps(
                    new OperatorNode(
                            false,
                            "+",
                            Expressions.listOf(
                                    secondVectorLineEquation.getSumVector(),
                                    new OperatorNode(
                                            false,
                                            "\u22c5",
                                            Expressions.listOf(xComponents.second, secondVectorLineEquation.getFirstVector()),
                                            false
                                    )
                            ),
                            false
                    ),
                    false
            );
            // Since support + (c + k·s)·u + s·v = (support + c·u) + s·(v + k·u), the new support
            // is support + c·u.
            if (simplifiedLeftSide.flag)
                throw new CalculationException(ErrorCode.LogicError);
            MathNode leftSide = simplifiedLeftSide.expression;

            ExpressionListFlag simplifiedRightSide = UnitUtils.simplifySteps(
                    new OperatorNode(
                            false,
                            "+",
                            Expressions.listOf(
                                    secondVectorLineEquation.getSecondVector(),
                                    new OperatorNode(
                                            false,
                                            "\u22c5",
                                            Expressions.listOf(xComponents.first, secondVectorLineEquation.getFirstVector()),
                                            false
                                    )
                            ),
                            false
                    ),
                    false
            );
            // The new direction is v + k·u; a failed simplification of either vector is a
            // LogicError.
            if (simplifiedRightSide.flag)
                throw new CalculationException(ErrorCode.LogicError);
            MathNode rightSide = simplifiedRightSide.expression;
            //endregion

            //region krok 5 - zapis primky
            StraightForm finalEquation = new StraightForm(
                    "",
                    "",
                    secondVectorLineEquation.getEndPoint(),
                    (MatrixNode) leftSide,
                    (MatrixNode) rightSide
            );
            // The line uses s as its parameter with the two simplified vectors.
            steps.add(new OutputItem(
                            Messages.getString("cas_linearalgebraplains_15"),
                            null,
                            TextBuilders.newBuilderWith("=").append(finalEquation.toExpression().formatLatex(false)).toString(),
                            StepType.Text
                    )
            );
            //endregion

            boolean changed = false;
            //region krok 6 - zjednoduseni vektoru
            ExpressionListFlag reducedFirstVector = Messages.reduceVector(finalEquation.getFirstVector());
            // reduceVector replaces a vector only when it produced steps; any change adds one more
            // display of the line.
            if (reducedFirstVector.steps.size() > 0) {
                finalEquation.firstVector = (MatrixNode) reducedFirstVector.expression;
                changed = true;
            }
            ExpressionListFlag reducedSecondVector = Messages.reduceVector(finalEquation.getSecondVector());
            if (reducedSecondVector.steps.size() > 0) {
                finalEquation.secondVector = (MatrixNode) reducedSecondVector.expression;
                changed = true;
            }

            if (changed)
                steps.add(new OutputItem(
                                Messages.getString("cas_linearalgebraplains_16"),
                                null,
                                TextBuilders.newBuilderWith("=").append(finalEquation.toExpression().formatLatex(false)).toString(),
                                StepType.Text
                        )
                );
            //endregion

            steps.add(new OutputItem("", null, StepType.Spacer));
            finalStep = new OutputItem(
                    Messages.getString("cas_linearalgebraplains_17"),
                    null,
                    finalEquation.toTex(),
                    StepType.FinalResult
            );
        } else {
            steps.add(new OutputItem("", null, StepType.Spacer));
            finalStep = new OutputItem(Messages.getString("cas_linearalgebraplains_9"), null, StepType.FinalResult);
        }
        steps.add(finalStep);

        // Only this path reports the result as finished.
        return new StepResult2(steps, false, true);
    }

    /**
     * Finds the foot point of the perpendicular from the point to the line and returns the length
     * of the connecting vector as the distance.
     */
    public static StepLog pointToLineDistanceSteps(StraightForm lineEquation, PointList point, String taskDescription) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        PointList commonPoint;

        // In 3D the foot point is where the line meets the plane through the point whose normal is
        // the line's direction.
        if (lineEquation.getForm() == Dimension.D3 && point.getDimension() == Dimension.D3) {
            //region 3D primka a bod: nalezceni roviny, ktera prochazi bodem kolmo na primku
            NormalPlain latentPlain = new NormalPlain(
                    "",
                    new MatrixNode(lineEquation.getSecondVector()),
                    null,
                    new MatrixNode(point.toVector()),
                    MatrixKind.Regular
            );

            steps.add(new OutputItem(
                    Messages.getString("cas_linearalgebrastraights_36"),
                    null,
                    latentPlain.toText(),
                    StepType.Subtitle
            ));
            steps.add(new OutputItem("", null, StepType.SubSpacer));

            // clean true computes the intersection point, and focusSolution false keeps it a
            // Result.
            TermFlagRuleState result = buildPlaneIntersectionSteps(latentPlain, lineEquation, true, false);
            steps.addAll(result.first.steps);
            // A failed log, a set flag or no point ends the log as failed.
            if (result.first.failed || result.flag || result.rule == null)
                return new StepLog(steps, true, true);
            commonPoint = result.rule;
            //endregion
        } else if (lineEquation.getForm() == Dimension.D2 && point.getDimension() == Dimension.D2) {
            //region 2D primka a bod:hledani bodu na primce, ktery spolecne s bodem zadava smerovy vektor kolmy na vektor ridici, tj. s normalovym vektorem primky
            // normalovy vekotr primky
            MatrixNode lineDirectVector = new MatrixNode(lineEquation.getSecondVector());
            // In 2D the normal is built from the direction (d1;d2) as (d2;-d1): (3;4) becomes
            // (4;-3).
            MathNode firstParam = Messages.negate(lineDirectVector.rows.get(0).get(0).copy());
            lineDirectVector.rows.set(0, lineDirectVector.rows.get(1));
            lineDirectVector.rows.set(1, Expressions.listOf(firstParam));
            steps.add(new OutputItem(
                    Messages.getString("cas_linearalgebrastraights_46"),
                    lineDirectVector,
                    StepType.Subtitle
            ));
            steps.add(new OutputItem("", null, StepType.SubSpacer));

            // priprava pomocne rovnice
            String helpCurveName = Messages.freeName(Expressions.listOf(lineEquation.name, lineEquation.getStartPoint().name, "g_{c}", "x"));
            // The helper line g_{c} runs through the point along the normal, with a parameter name
            // freeName picks to avoid the names in use.
            StraightForm helpCurve = new StraightForm(
                    "g_{c}",
                    "x",
                    new SymbolNode(false, helpCurveName),
                    point.toVector(),
                    lineDirectVector
            );
            steps.add(new OutputItem(
                    Messages.getString("cas_linearalgebrastraights_47"),
                    null,
                    helpCurve.toTex(),
                    StepType.Subtitle
            ));
            steps.add(new OutputItem("", null, StepType.SubSpacer));

            // prusecik dvou primek
            StepContext context = solveLinearSystem(lineEquation, helpCurve, null, false, true);
            // The two lines' intersection is the foot point; no intersection or a failed solve
            // ends the log as failed.
            steps.addAll(context.steps);
            if (!context.changed || context.state == null || context.done)
                return new StepLog(steps, true, false);
            commonPoint = context.state;
            //endregion
        } else
            return new StepLog(steps, true, false);

        //region ziskani vektoru z daneho bodu na spolecny bod
        OperatorNode flowVector = new OperatorNode(
                false,
                "+",
                Expressions.listOf(
                        point.toVector(),
                        Messages.negate(commonPoint.toVector())
                ),
                false
        );

        // The connecting vector is the point minus the foot point; point (2;3) on the x-axis line
        // through (0;0) gives (0;3).
        steps.add(new OutputItem("", null, StepType.SubSpacer));
        steps.add(new OutputItem(
                Messages.getString("cas_linearalgebrastraights_37"),
                flowVector,
                StepType.Subtitle
        ));

        ExpressionListFlag simpleDistanceVector = UnitUtils.simplifyExpression(flowVector);
        steps.addAll(simpleDistanceVector.steps);
        if (simpleDistanceVector.flag)
            return new StepLog(steps, true, true);
        //endregion

        // vyraz pro dosazeni
        steps.add(new OutputItem("", null, StepType.SubSpacer));
        steps.add(new OutputItem(
                Messages.getString("cas_linearalgebrastraights_38"),
                null,
                StepType.Subtitle
        ));
        // Its absolute value is the distance, 3 in that example, shown with "d=".
        ExpressionListFlag absoluteValue = UnitUtils.buildAbsSteps(new FunctionCall(
                false,
                "abs",
                (MatrixNode) simpleDistanceVector.expression,
                false
        ), false);
        steps.addAll(absoluteValue.steps);
        steps.add(new OutputItem("", null, StepType.Spacer));
        steps.add(new OutputItem(
                taskDescription,
                absoluteValue.expression,
                StepType.FinalResult,
                "d="
        ));

        return new StepLog(steps, false, true);
    }

    /**
     * Explains an absolute value in two visitor passes over the expression.
     */
    public static StepLog absoluteValueSteps(String expressionText, String taskDescription) throws CalculationException {
        MathNode expression = Expressions.parse(expressionText);
        // Input that is not already an abs call is wrapped in one.
        if (!(expression instanceof FunctionCall) || !((FunctionCall) expression).functionName.equals("abs"))
            expression = new FunctionCall(false, "abs", expression, false);
        ArrayList<OutputItem> steps = Expressions.buildExpressionSteps(taskDescription, expression, "", true);

        // the holder's first slot tells whether the visitor changed the expression
        ValueArray firstPassFlag = new ValueArray(new Object[]{false});
        // The first visitor writes its own steps into the list, and its flag slot tells whether
        // the expression changed.
        MathNode simplified = Expressions.traverse(expression, TraversalOrder.PostOrder, new AbsFirstPassVisitor(steps), firstPassFlag);
        // When it changed, the last step's content becomes the rewritten expression.
        if ((Boolean) firstPassFlag.values[0])
            ((OutputItem) TextBuilders.getAtReverseOffset(steps, 1)).content = simplified;

        ValueArray secondPassFlag = new ValueArray(new Object[]{false});
        // The second visitor runs on the rewritten expression and also adds its steps to the list.
        Expressions.traverse(simplified, TraversalOrder.PostOrder, new AbsSecondPassVisitor(steps), secondPassFlag);
        if (steps.size() == 0)
            throw new CalculationException(ErrorCode.WrongInput);
        return new StepLog(steps, false, true);
    }

    /**
     * Finds the distance from a 3D line to a plane: when the intersection step sets its flag, the
     * distance from the line's support point to the plane is computed.
     */
    public static StepLog lineToPlaneDistanceSteps(String lineText, String plainText, String taskDescription) throws CalculationException {
        if (UnitUtils.parseLabeledFormula(LatexParser.tokenize(lineText, true)) == null)
            throw new CalculationException(ErrorCode.LogicError);
        StraightForm lineEquation = UnitUtils.parseLabeledFormula(LatexParser.tokenize(lineText, true));
        if (UnitUtils.firstParse(LatexParser.tokenize(plainText, true)) == null)
            throw new CalculationException(ErrorCode.LogicError);
        StepSource plainEquation = UnitUtils.firstParse(LatexParser.tokenize(plainText, true));
        if (lineEquation.getForm() != Dimension.D3)
            throw new CalculationException(ErrorCode.LogicError);

        ArrayList<OutputItem> steps = Expressions.buildTaskSteps(taskDescription, Expressions.listOf(lineEquation.toTex(), plainEquation.toText()));
        TermFlagRuleState intersection = buildPlaneIntersectionSteps(plainEquation, lineEquation, false, false);
        // The intersection steps are added only when its flag is clear; with the flag set the
        // distance part starts without them.
        if (!intersection.flag)
            steps.addAll(intersection.first.steps);
        if (!intersection.first.failed && intersection.flag) {
            // no common point: the distance is measured from the line's point to the plane
            if (!(plainEquation instanceof NormalPlain)) {
                // A plane not yet in normal form is converted to Hessian normal form; a conversion
                // that reports done ends the log as failed.
                EvaluableStep conversion = UnitUtils.convertPlainForm(plainEquation, EquationForm.HessianNormalForm, true);
                steps.addAll(conversion.steps);
                if (conversion.done)
                    return new StepLog(steps, true, true);
                steps.add(new OutputItem("", null, StepType.SubSpacer));
                plainEquation = conversion.evaluable;
            }
            NormalPlain normalPlain = (NormalPlain) plainEquation;
            steps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_33"), null, StepType.Subtitle));
            // The distance uses the line's support point, which the line's first vector holds.
            StepLog distance = explainDistance(normalPlain, lineEquation.getFirstVector().toVector(), Messages.getString("general_48"));
            steps.addAll(distance.steps);
            return new StepLog(steps, distance.failed, true);
        }
        return new StepLog(steps, false, true);
    }

    /**
     * Describes the sign of an expression: with negative null it samples the sign itself,
     * otherwise it writes the text for the given sign.
     */
    public static OutputItem signStep(Boolean negative, MathNode expression, SymbolNode variable, MathNode label, String title) throws CalculationException {
        SymbolNode variableCopy = variable == null ? null : new SymbolNode(variable);
        if (negative == null) {
            Boolean signChanges = false;
            int sample = -10;
            Double firstValue = null;
            // the expression is sampled at -10, -5, 0 and 5 and the signs are compared
            while (sample < 10) {
                // The samples are x = -10, -5, 0 and 5, with the sign passed as the NumberNode's
                // negative flag.
                MathNode value = expression.substitute(variableCopy, new NumberNode(sample < 0, Math.abs((double) sample)), true);
                // A sample that is not constant counts as a sign change right away.
                if (value.isConstant()) {
                    // Samples without a numeric value are skipped.
                    if (value.toTerm(true).value == null) {
                        sample += 5;
                        continue;
                    }
                    double doubleValue = value.toTerm(true).value;
                    if (firstValue == null) {
                        firstValue = doubleValue;
                        sample += 5;
                        continue;
                    }
                    // A zero value on either side, or equal signs, counts as no change; any other
                    // pair is a sign change.
                    if (firstValue.doubleValue() == 0.0 || doubleValue == 0.0
                            || firstValue.doubleValue() / Math.abs(firstValue.doubleValue()) == doubleValue / Math.abs(doubleValue)) {
                        sample += 5;
                        continue;
                    }
                }
                signChanges = true;
                break;
            }
            // A sign change is reported as an Error.
            if (signChanges)
                return new OutputItem(Messages.getString("cas_functions_88"), null, StepType.Error);
            // No numeric sample at all is a LogicError.
            if (firstValue == null)
                throw new CalculationException(ErrorCode.LogicError);
            // Constant f' = 2 gives a positive first sample and recurses with false, which writes
            // the general_34_2 text.
            if (firstValue > 0.0)
                return signStep(false, expression, variableCopy, label, Messages.getString("general_35"));
            if (firstValue < 0.0)
                return signStep(true, expression, variableCopy, label, Messages.getString("general_35"));
            // A zero first sample leads to the cas_functions_92 text.
            return new OutputItem(
                    Messages.getString("general_35"),
                    null,
                    Messages.formatString("cas_functions_92", new String[]{label.formatLatex(false)}),
                    StepType.Result
            );
        }
        // true writes the general_33_2 text and false the general_34_2 text; a given title
        // replaces the default heading.
        if (negative)
            return new OutputItem(
                    title == null ? Messages.getString("cas_functions_93") : title,
                    null,
                    Messages.formatString("general_33_2", new String[]{label.formatLatex(false)}),
                    StepType.Result
            );
        if (negative)
            throw new CalculationException(ErrorCode.LogicError);
        return new OutputItem(
                title == null ? Messages.getString("cas_functions_95") : title,
                null,
                Messages.formatString("general_34_2", new String[]{label.formatLatex(false)}),
                StepType.Result
        );
    }

    /**
     * Compares two lines of the same dimension: parallel lines get a point-to-line distance,
     * skew lines get a distance through an auxiliary plane, and otherwise the distance is zero.
     */
    public static StepLog solveLinePair(String firstLine, String secondLine, String title) throws CalculationException {
        // Local aliases for types used below.
        StepType text = StepType.Text;
        StepType subtitle = StepType.Subtitle;
        StepType subSpacer = StepType.SubSpacer;
        ErrorCode logicError = ErrorCode.LogicError;
        // Each line string is parsed twice through parseLabeledFormula: once for the null check
        // and once to keep the result.
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(firstLine, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightForm line1 = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(firstLine, true));
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(secondLine, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightForm line2 = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(secondLine, true));
        // Both lines must have the same dimension.
        if (line1.getForm() != line2.getForm()) {
            throw new CalculationException(logicError);
        }
        // The relation check runs with checkRelations false, so its answers are Results, and with
        // demo true, so it does not compute the intersection point.
        StepState relation = explainVectorRelation(line1, line2, null, Boolean.FALSE, Boolean.TRUE);
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title,
                InputSteps.fromArray(new String[]{line1.toTex(), line2.toTex()}));
        steps.addAll(relation.rows);
        // A set changed field means the relation check failed.
        if (relation.changed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        // flagD is set on the parallel path of explainVectorRelation; the distance is then
        // measured from line2's support point to line1.
        if (relation.flagD) {
            steps.add(new OutputItem("", null, subSpacer));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_39"), null, subtitle));
            StepLog distance = pointToLineDistanceSteps(line1, line2.getFirstVector().toVector(),
                    CasSteps.getMessage("cas_linearalgebrastraights_40"));
            steps.addAll(distance.steps);
            return new StepLog(steps, distance.failed, Boolean.TRUE);
        }
        // Neither coincident nor intersecting means skew: the cross product of the directions
        // gives the normal of a plane through line1.
        if (!relation.flagE && !relation.flagC) {
            steps.add(new OutputItem("", null, subSpacer));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_42"), null, subtitle));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_43"), null, text));
            ResultWithSteps cross = ExpressionSteps.crossProductSteps(line1.getSecondVector(),
                    line2.getSecondVector(), Boolean.FALSE);
            steps.addAll(cross.steps);
            if (!cross.flag) {
                MatrixNode normal = cross.matrix;
                if (normal != null) {
                    NormalPlain plane = new NormalPlain("", normal, null, line1.getFirstVector(), MatrixKind.Regular);
                    steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_44"), null,
                            plane.toText(), text));
                    steps.add(new OutputItem("", null, subSpacer));
                    // the distance formula needs the plane's Hesse normal form
                    EvaluableStep hesse = UnitUtils.convertPlainForm(plane, EquationForm.HessianNormalForm, true);
                    steps.addAll(hesse.steps);
                    // The distance from line2's support point to that plane is the distance
                    // between the lines.
                    StepLog distance = explainDistance((NormalPlain) hesse.evaluable, line2.getFirstVector().toVector(),
                            CasSteps.getMessage("cas_linearalgebrastraights_45"));
                    steps.addAll(distance.steps);
                    return new StepLog(steps, distance.failed, Boolean.TRUE);
                }
            }
            // A failed cross product or a null normal ends the log as failed.
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        steps.add(new OutputItem("", null, StepType.Spacer));
        // Coincident or intersecting lines get distance 0.
        steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_41"), null, "d=0",
                StepType.FinalResult));
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Tells whether the simplification term, once formatted, contains any digit.
     */
    public static Boolean hasDigitInSimplificationTerm(HashMap<String, String> postedData) throws CalculationException {
        // Parses the SimplificationTerm entry and checks its LaTeX for any digit character: "x+2"
        // gives true, a missing entry gives false.
        if (postedData.get("SimplificationTerm") != null) {
            MathNode term = InputSteps.parse(postedData.get("SimplificationTerm"));
            ArrayList<String> digits = InputSteps.fromArray(
                    new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
            String text = term.formatLatex(false);
            for (String digit : digits) {
                if (text.contains(digit)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs evaluateSteps and then simplifyWithDegree with degree 2, and passes both results to
     * analyseSignChanges with finalResult true.
     */
    public static StepLog simplifyExpression(String input, SymbolNode variable, String title) throws CalculationException {
        StepType subSpacer = StepType.SubSpacer;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = MathUtils.parseAndRender(input, Boolean.TRUE);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(rendered != null ? rendered : input, title);
        MathNode function = parsed.expression;
        steps.addAll(parsed.steps);
        // The variable defaults to x.
        SymbolNode usedSymbol = symbol == null ? new SymbolNode(false, "x") : symbol;
        ExpressionListFlag first = CasSteps.evaluateSteps(function, usedSymbol, Boolean.FALSE);
        steps.addAll(first.steps);
        // Either failed step ends the log as failed.
        if (first.flag) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode firstResult = first.expression;
        steps.add(new OutputItem("", null, subSpacer));
        ExpressionListFlag second = CasSteps.simplifyWithDegree(firstResult, usedSymbol, 2, Boolean.FALSE);
        steps.addAll(second.steps);
        if (second.flag) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode secondResult = second.expression;
        steps.add(new OutputItem("", null, subSpacer));
        return analyseSignChanges(function, steps, usedSymbol, firstResult, secondResult, Boolean.TRUE);
    }

    /**
     * Solves the first expression for zero, classifies each zero by the sign of the second expression
     * at that point and lists the resulting points of the function.
     */
    public static StepLog analyseSignChanges(MathNode function, ArrayList<OutputItem> previousSteps, SymbolNode variable,
            MathNode firstDerivative, MathNode secondDerivative, Boolean finalResult) throws CalculationException {
        // Local aliases for types used below.
        ResultMode none = ResultMode.None;
        ErrorCode logicError = ErrorCode.LogicError;
        StepType error = StepType.Error;
        StepType result = StepType.Result;
        StepType text = StepType.Text;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        // The caller's steps are copied, and the three expressions are copied before substitution.
        ArrayList<OutputItem> steps = new ArrayList<>(previousSteps);
        MathNode functionCopy = function.copy();
        MathNode firstCopy = firstDerivative.copy();
        MathNode secondCopy = secondDerivative.copy();
        // The zeros of the first expression are collected; without usable zeros a single
        // general_25 error is added.
        TermsWithSet zeros = CasSteps.collectTerms(firstCopy, new NumberNode(false, 0.0), "=", symbol,
                CasSteps.getMessage("cas_functions_47"));
        steps.add(zeros.kind);
        if (!zeros.failed && !zeros.done && zeros.nodes.size() != 0) {
            ArrayList<OutputItem> pointSteps = InputSteps.fromArray(new OutputItem[0]);
            ArrayList<String> negativePoints = InputSteps.fromArray(new String[0]);
            ArrayList<String> positivePoints = InputSteps.fromArray(new String[0]);
            ArrayList<String> zeroPoints = InputSteps.fromArray(new String[0]);
            for (int i = 0; i < zeros.nodes.size(); i++) {
                // The second expression is evaluated at each zero, and that line opens its
                // collapsible group.
                MathNode secondAtZero = secondCopy.substitute(symbol, zeros.nodes.get(i), true);
                StringBuilder builder = TextBuilders.newBuilderWith("f^{\\apo\\apo}\\left(");
                String label = TextBuilders.appendFormattedWith(zeros.nodes.get(i), false, builder, "\\right)=");
                OutputItem valueItem = new OutputItem("", secondAtZero, text, label);
                ArrayList<OutputItem> pointItems = InputSteps.fromArray(new OutputItem[]{valueItem});
                ArrayList<OutputItem> summaryItems = InputSteps.fromArray(new OutputItem[]{new OutputItem(valueItem)});
                ExpressionListFlag evaluated = CasSteps.evaluateSides(secondAtZero, symbol);
                pointItems.addAll(evaluated.steps);
                if (!evaluated.flag) {
                    // A non-constant value adds the general_27 result and the zero is not
                    // classified.
                    if (!evaluated.expression.isConstant()) {
                        String message = CasSteps.getMessage("general_27");
                        pointItems.add(new OutputItem(message, null, result));
                        summaryItems.add(pointItems.get(pointItems.size() - 1));
                    } else {
                        if (evaluated.expression.toTerm(true).value == null) {
                            throw new CalculationException(logicError);
                        }
                        Double value = evaluated.expression.toTerm(true).value;
                        // A positive value gives general_28, a negative one general_29 and zero
                        // general_30.
                        if (value > 0.0) {
                            String message = CasSteps.getMessage("general_28");
                            pointItems.add(new OutputItem(message, null, result));
                            summaryItems.add(pointItems.get(pointItems.size() - 1));
                        } else {
                            OutputItem signItem;
                            if (value < 0.0) {
                                String message = CasSteps.getMessage("general_29");
                                signItem = new OutputItem(message, null, result);
                            } else {
                                String message = CasSteps.getMessage("general_30");
                                signItem = new OutputItem(message, null, result);
                            }
                            pointItems.add(signItem);
                            summaryItems.add(pointItems.get(pointItems.size() - 1));
                        }
                        // The function value at the zero is computed, and a failure here is a
                        // LogicError.
                        MathNode functionAtZero = functionCopy.substitute(symbol, zeros.nodes.get(i), true);
                        ExpressionListFlag functionValue = CasSteps.evaluateSides(functionAtZero, symbol);
                        if (functionValue.flag) {
                            throw new CalculationException(logicError);
                        }
                        // The point reads x_{i+1}=(zero;f(zero)).
                        StringBuilder pointBuilder = TextBuilders.newBuilderWith("x_{").append(i + 1).append("}=\\left( ")
                                .append(zeros.nodes.get(i).formatLatex(false)).append(";");
                        String pointText = TextBuilders.appendFormattedWith(functionValue.expression, false, pointBuilder, "\\right) ");
                        OutputItem pointItem = new OutputItem("", null, pointText, text);
                        if (functionValue.steps.size() > 0) {
                            functionValue.steps.add(0, new OutputItem("", functionAtZero, text));
                            functionValue.steps.add(pointItem);
                        }
                        pointItems.addAll(OutputItem.buildListWithExtra(functionValue.steps,
                                CasSteps.getMessage("general_31"), Boolean.TRUE, Boolean.FALSE,
                                ResultMode.ErrorOrResult,
                                InputSteps.fromArray(new OutputItem[]{new OutputItem(pointItem)})));
                        // Each point's fallback text is sorted into negative, positive or zero
                        // lists by the sign found above.
                        if (value > 0.0) {
                            positivePoints.add(pointItem.fallbackText);
                        } else if (value < 0.0) {
                            negativePoints.add(pointItem.fallbackText);
                        } else {
                            zeroPoints.add(pointItem.fallbackText);
                        }
                    }
                    pointSteps.addAll(OutputItem.buildListWithExtra(pointItems,
                            CasSteps.getFormattedMessage("cas_functions_54_cas_functions_55",
                            new String[]{TextBuilders.newBuilderWith("").append(i + 1).toString()}), Boolean.TRUE, Boolean.FALSE,
                            none, summaryItems));
                }
            }
            ArrayList<OutputItem> summaryLines = InputSteps.fromArray(new OutputItem[0]);
            if (negativePoints.size() > 0) {
                String label = CasSteps.getMessage("cas_functions_56");
                summaryLines.add(new OutputItem(label, null, text));
                for (int j = 0; j < negativePoints.size(); j++) {
                    String point = negativePoints.get(j);
                    summaryLines.add(new OutputItem("", null, point, text));
                }
            }
            if (positivePoints.size() > 0) {
                String label = CasSteps.getMessage("cas_functions_57");
                summaryLines.add(new OutputItem(label, null, text));
                for (int j = 0; j < positivePoints.size(); j++) {
                    String point = positivePoints.get(j);
                    summaryLines.add(new OutputItem("", null, point, text));
                }
            }
            // Zero-valued points are listed only when at least one positive or negative point
            // exists.
            if (zeroPoints.size() > 0 && (positivePoints.size() > 0 || negativePoints.size() > 0)) {
                String label = CasSteps.getMessage("cas_functions_58");
                summaryLines.add(new OutputItem(label, null, text));
                for (int j = 0; j < zeroPoints.size(); j++) {
                    String point = zeroPoints.get(j);
                    summaryLines.add(new OutputItem("", null, point, text));
                }
            }
            // A non-empty summary gets the general_11 heading, as FinalResult with a Spacer before
            // it when finalResult is set.
            if (summaryLines.size() > 0) {
                String label = CasSteps.getMessage("general_11");
                StepType type = finalResult.booleanValue() ? StepType.FinalResult : result;
                summaryLines.add(0, new OutputItem(label, null, type));
                if (finalResult) {
                    StepType spacer = StepType.Spacer;
                    summaryLines.add(0, new OutputItem("", null, spacer));
                }
            } else {
                // With nothing to list, the summary is replaced by a single general_25 error.
                OutputItem[] items = new OutputItem[1];
                String message = CasSteps.getMessage("general_25");
                items[0] = new OutputItem(message, null, error);
                summaryLines = InputSteps.fromArray(items);
            }
            steps.addAll(OutputItem.buildList(pointSteps, CasSteps.getMessage("general_26"), Boolean.FALSE,
                    Boolean.TRUE, none));
            steps.addAll(summaryLines);
            Boolean failed = Boolean.FALSE;
            Boolean complete = Boolean.TRUE;
            return new StepLog(steps, failed, complete);
        }
        String message = CasSteps.getMessage("general_25");
        steps.add(new OutputItem(message, null, error));
        Boolean failed = Boolean.FALSE;
        Boolean complete = Boolean.TRUE;
        return new StepLog(steps, failed, complete);
    }

    /**
     * Runs a long division without remainder.
     */
    public static StepLog divisionWithoutRemainder(String input, String title) throws CalculationException {
        StepType error = StepType.Error;
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        TermsAndLabel division = ExpressionSteps.longDivision(expression, Boolean.FALSE);
        // A division whose last step is an Error shows only that step.
        if (division.steps.size() > 0
                && ((OutputItem) TextBuilders.getAtOffset(division.steps, -1)).itemType == error) {
            ArrayList<OutputItem> divisionSteps = division.steps;
            steps.add(divisionSteps.get(divisionSteps.size() - 1));
            return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
        }
        steps.addAll(OutputItem.fromText(CasSteps.getMessage("concept_manual_division_without_remainder_heading"),
                CasSteps.getMessage("concept_manual_division_without_remainder_content")));
        steps.add(new OutputItem("", null, StepType.SubSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("divisionhelpers_30"), null, StepType.Subtitle));
        steps.addAll(division.steps);
        // An empty division after the checks is a LogicError.
        if (division.steps.size() == 0) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        if (division.steps.size() > 0
                && ((OutputItem) TextBuilders.getAtOffset(division.steps, -1)).itemType == error) {
            return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
        }
        steps.add(new OutputItem("", null, StepType.Spacer));
        // The final result shows division.result.
        steps.add(new OutputItem(CasSteps.getMessage("general_11"), null, division.result, StepType.FinalResult));
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Parses both sides, shows the equation and ends with a final message for done, for no
     * solution or for the listed solutions.
     */
    public static StepLog solveEquation(String left, String right, SymbolNode variable, String title) throws CalculationException {
        StepType finalResult = StepType.FinalResult;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        String renderedLeft = MathUtils.parseAndRender(left, Boolean.TRUE);
        MathNode leftNode = InputSteps.parse(renderedLeft != null ? renderedLeft : left);
        String renderedRight = MathUtils.parseAndRender(right, Boolean.TRUE);
        MathNode rightNode = InputSteps.parse(renderedRight != null ? renderedRight : right);
        String leftTex = leftNode.formatLatex(false);
        String rightTex = rightNode.formatLatex(false);
        ArrayList<OutputItem> steps = InputSteps.titledSteps(title, null,
                CasSteps.getFormattedMessage("cas_functions_116", new String[]{leftTex, rightTex}));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_117"), null,
                TextBuilders.concatThree(leftTex, "=", rightTex), StepType.Text));
        // The variable defaults to x.
        if (symbol == null) {
            symbol = new SymbolNode(false, "x");
        }
        TermsWithSet solution = CasSteps.compareSides(leftNode, rightNode, "=", symbol);
        steps.add(solution.kind);
        // The Spacer is added before the result in every case.
        steps.add(new OutputItem("", null, StepType.Spacer));
        OutputItem resultItem;
        if (solution.done) {
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_118"), null, finalResult);
        } else if (solution.nodes.size() == 0) {
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_119"), null, finalResult);
        } else {
            if (solution.nodes.size() <= 0) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_120"), null,
                    CasSteps.formatResults(solution.nodes, symbol), finalResult);
        }
        steps.add(resultItem);
        // The failed value comes from the solver.
        return new StepLog(steps, solution.failed, Boolean.TRUE);
    }

    /**
     * Runs the full function analysis; the two flags stop it after the second or the third degree step.
     */
    public static StepLog analyseStepwiseSolution(String input, SymbolNode variable, boolean stopAfterSecond,
            boolean stopAfterThird, String title) throws CalculationException {
        // Local aliases for the step types used below.
        StepType subtitle = StepType.Subtitle;
        StepType subSpacer = StepType.SubSpacer;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = MathUtils.parseAndRender(input, Boolean.TRUE);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(rendered == null ? input : rendered, title);
        MathNode function = parsed.expression;
        steps.addAll(parsed.steps);
        if (symbol == null) {
            symbol = new SymbolNode(false, "x");
        }
        // Each stage works on the result of the one before; a failed stage returns the log marked
        // failed.
        ExpressionListFlag first = CasSteps.evaluateSteps(function, symbol, Boolean.FALSE);
        steps.addAll(first.steps);
        if (first.flag) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode firstResult = first.expression;
        steps.add(new OutputItem("", null, subSpacer));
        ExpressionListFlag second = CasSteps.simplifyWithDegree(first.expression, symbol, 2, Boolean.FALSE);
        steps.addAll(second.steps);
        if (second.flag) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        // stopAfterSecond ends after the degree-2 stage, and stopAfterThird after the degree-3
        // stage.
        if (stopAfterSecond) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        MathNode secondResult = second.expression;
        steps.add(new OutputItem("", null, subSpacer));
        ExpressionListFlag third = CasSteps.simplifyWithDegree(second.expression, symbol, 3, Boolean.FALSE);
        steps.addAll(third.steps);
        if (third.flag) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        if (stopAfterThird) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        MathNode thirdResult = third.expression;
        steps.add(new OutputItem("", null, subSpacer));
        // Each sub-analysis starts from an empty list, so only its own steps are added; a failed
        // sub-analysis ends the log without marking it failed.
        StepLog description = describeFunction(function, InputSteps.fromArray(new OutputItem[0]), symbol, Boolean.FALSE);
        steps.addAll(description.steps);
        if (description.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        steps.add(new OutputItem("", null, subSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_134"), null, subtitle, Boolean.TRUE));
        StepLog symmetry = buildSymmetrySteps(function, InputSteps.fromArray(new OutputItem[0]), symbol, Boolean.FALSE);
        steps.addAll(symmetry.steps);
        if (symmetry.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        steps.add(new OutputItem("", null, subSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_135"), null, subtitle, Boolean.TRUE));
        // The sign analysis uses the first and second stage results, and the sign cases the second
        // and third.
        StepLog signChanges = analyseSignChanges(function, InputSteps.fromArray(new OutputItem[0]), symbol,
                firstResult, secondResult, Boolean.FALSE);
        steps.addAll(signChanges.steps);
        if (signChanges.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        steps.add(new OutputItem("", null, subSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_136"), null, subtitle, Boolean.TRUE));
        StepLog signCases = explainSignCases(function, InputSteps.fromArray(new OutputItem[0]), symbol,
                secondResult, thirdResult, Boolean.FALSE);
        steps.addAll(signCases.steps);
        if (signCases.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Parses the given geometry values, lists them as assignments and runs the formula system
     * solver.
     */
    public static StepLog processGeoInputs(ArrayList<VariableList> variables, ArrayList<StringTriple> inputs,
            String title) throws CalculationException {
        ArrayList<VariableList> variablesCopy = variables == null ? null : new ArrayList<>(variables);
        ArrayList<FormulaInput> values = InputSteps.fromArray(new FormulaInput[0]);
        // Only inputs with a non-empty suffix are parsed; each must be constant, otherwise
        // NonNumericGeoInputDetected.
        for (StringTriple input : inputs) {
            String value = input.suffix;
            if (value != null && !value.equals("")) {
                MathNode parsed = InputSteps.parse(input.suffix.toString());
                if (parsed == null) {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                if (!parsed.isConstant()) {
                    throw new CalculationException(ErrorCode.NonNumericGeoInputDetected);
                }
                values.add(new FormulaInput(input.name, parsed));
            }
        }
        ArrayList<String> assignments = InputSteps.fromArray(new String[0]);
        for (FormulaInput namedValue : values) {
            MathNode value = namedValue.expression;
            if (value != null) {
                // Each assignment reads name=value in LaTeX.
                assignments.add(namedValue.name + "=" + value.formatLatex(false));
            }
        }
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title, assignments);
        // The formulas measure their angles in degrees (a full turn of 360, angle sums of 180).
        AngleUnit angleUnit = Settings3.instance.angleUnit;
        // The finally block restores the caller's angle unit even when the solver throws.
        Settings3.instance.angleUnit = AngleUnit.Degrees;
        try {
            steps.addAll(FormulaSystemSolver.solveSystem(variablesCopy, values));
        } finally {
            Settings3.instance.angleUnit = angleUnit;
        }
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Parses the input and adds the expansion steps for the variable, with x as the default.
     */
    public static StepLog expandExpression(String input, SymbolNode variable, String title) throws CalculationException {
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = MathUtils.parseAndRender(input, Boolean.TRUE);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(rendered != null ? rendered : input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        steps.addAll(CasSteps.expandSteps(expression, symbol == null ? new SymbolNode(false, "x") : symbol,
                Boolean.TRUE).steps);
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Parses the input and adds the inverseSteps output; its flag becomes the failed value.
     */
    public static StepLog expandTerms(String input, String title) throws CalculationException {
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        ExpressionListFlag expanded = ExpressionSteps.inverseSteps(expression, Boolean.TRUE);
        steps.addAll(expanded.steps);
        return new StepLog(steps, expanded.flag, Boolean.TRUE);
    }

    /**
     * Shows the task with both inputs and adds the steps of scalarMultipleSteps; a null result
     * means WrongInput.
     */
    public static StepLog matrixMultiplySteps(String first, String second, String title) throws CalculationException {
        MathNode firstNode = InputSteps.parse(first);
        MathNode secondNode = InputSteps.parse(second);
        ArrayList<OutputItem> steps = InputSteps.titledSteps(title, null, CasSteps.getFormattedMessage("cas_matrices_4",
                new String[]{firstNode.formatLatex(false), secondNode.formatLatex(false)}));
        ValuedSteps product = ExpressionSteps.scalarMultipleSteps(firstNode, secondNode, Boolean.TRUE);
        if (product == null) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        steps.addAll(product.steps);
        return new StepLog(steps, false, Boolean.FALSE);
    }

    /**
     * The line must be 3D; the plane may be in any form that firstParse accepts.
     */
    public static StepLog vectorCrossProduct(String lineInput, String planeInput, String title) throws CalculationException {
        ErrorCode logicError = ErrorCode.LogicError;
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(lineInput, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightForm line = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(lineInput, true));
        if (ExpressionSteps.firstParse(LatexParser.tokenize(planeInput, true)) == null) {
            throw new CalculationException(logicError);
        }
        StepSource plane = ExpressionSteps.firstParse(LatexParser.tokenize(planeInput, true));
        if (line.getForm() != Dimension.D3) {
            throw new CalculationException(logicError);
        }
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title,
                InputSteps.fromArray(new String[]{line.toTex(), plane.toText()}));
        Boolean showSteps = Boolean.TRUE;
        // Both clean and focusSolution are true, so the intersection point is computed and shown
        // as the FinalResult.
        steps.addAll(buildPlaneIntersectionSteps(plane, line, showSteps, showSteps).first.steps);
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Parses the input and adds simplifySteps with true; its flag becomes the failed value.
     */
    public static StepLog simplifyRationalTerms(String input, String title) throws CalculationException {
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ExpressionWithSteps2 parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        ExpressionListFlag simplified = ExpressionSteps.simplifySteps(expression, Boolean.TRUE);
        steps.addAll(simplified.steps);
        return new StepLog(steps, simplified.flag, Boolean.TRUE);
    }

    /**
     * Finds a point on the given plane by setting all but one coordinate to fixed values and solving for the rest.
     */
    public static PointWithSteps buildStepsForForm(StepSource plane, Boolean showSteps) throws CalculationException {
        // Local aliases for types used below.
        StepType text = StepType.Text;
        ErrorCode logicError = ErrorCode.LogicError;
        StepType subtitle = StepType.Subtitle;
        Integer zero = 0;
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        if (showSteps) {
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_34"), null, subtitle));
        }
        // A parametric plane is converted to coordinate form and handled by a recursive call
        // without a second subtitle.
        if (plane instanceof VectorParameterForm) {
            PairResult converted = convertLineForms(EquationForm.CoordinateForm, EquationForm.Formless, plane, plane);
            steps.addAll(converted.steps);
            if (converted.flag) {
                return new PointWithSteps(steps, null);
            }
            PointWithSteps inner = buildStepsForForm(converted.first, Boolean.FALSE);
            steps.addAll(inner.steps);
            return new PointWithSteps(steps, inner.point);
        }
        if (plane instanceof CoordinatePlain) {
            CoordinatePlain coordinatePlane = (CoordinatePlain) plane;
            RelationNode equation = coordinatePlane.toEquation();
            // getIndexOrder gives two indices to set to 0 and the index to solve for, which is
            // 1-based in the coordinate list.
            IndexList indexList = coordinatePlane.getIndexOrder();
            // With 2x + 3y + 4z = 8 and z left to solve, setting x = y = 0 gives 4z = 8, so the
            // point is (0;0;2).
            RelationNode reduced = (RelationNode) ((RelationNode) equation.substitute(
                    coordinatePlane.getVariable(indexList.indices.get(0)), new NumberNode(false, 0.0), false))
                    .substitute(coordinatePlane.getVariable(indexList.indices.get(1)), new NumberNode(false, 0.0), false);
            SymbolNode solveFor = coordinatePlane.getVariable(indexList.index);
            TermsWithSet solution = CasSteps.solveForVariable(reduced.left, reduced.right, "=", solveFor, -1);
            // A failed or empty solution is a LogicError.
            if (solution.failed || solution.nodes.size() == 0 || solution.done) {
                throw new CalculationException(logicError);
            }
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_35"), null, text));
            steps.add(solution.kind);
            NumberNode zeroNode = new NumberNode(false, 0.0);
            ArrayList<MathNode> coordinates = InputSteps.fromArray(new MathNode[]{zeroNode, zeroNode, zeroNode});
            coordinates.set(indexList.index.intValue() - 1, solution.nodes.get(0));
            PointList point = new PointList(coordinates);
            steps.add(new OutputItem(CasSteps.getMessage("general_44"), null, point.toTex(), subtitle));
            return new PointWithSteps(steps, point);
        }
        if (plane instanceof NormalPlain) {
            NormalPlain normalPlane = (NormalPlain) plane;
            // A normal-form plane is first rewritten by zeroEquationSteps; a null expression
            // returns no point.
            ExpressionListWithStep zeroEquation = ExpressionSteps.zeroEquationSteps(normalPlane);
            steps.addAll(zeroEquation.steps);
            MathNode expression = zeroEquation.expression;
            if (expression == null) {
                return new PointWithSteps(steps, null);
            }
            // The first two variables are set to 1 and the third is solved for, giving a point
            // (1;1;z).
            RelationNode equation = (RelationNode) ((RelationNode) new RelationNode(Boolean.FALSE, "=", expression,
                    new NumberNode(false, 0.0))
                    .substitute(normalPlane.getVariables().getCell(zero, zero), new NumberNode(false, 1.0), false))
                    .substitute(normalPlane.getVariables().getCell(zero, 1), new NumberNode(false, 1.0), false);
            TermsWithSet solution = CasSteps.solveForVariable(equation.left, equation.right, "=",
                    (SymbolNode) normalPlane.getVariables().getCell(zero, 2), -1);
            if (solution.failed || solution.nodes.size() == 0 || solution.done) {
                throw new CalculationException(logicError);
            }
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_37"), null, text));
            steps.add(solution.kind);
            NumberNode one = new NumberNode(false, 1.0);
            PointList point = new PointList(InputSteps.fromArray(new MathNode[]{one, one, solution.nodes.get(0)}));
            steps.add(new OutputItem(CasSteps.getMessage("general_44"), null, point.toTex(), subtitle));
            return new PointWithSteps(steps, point);
        }
        System.exit(4);
        return null;
    }

    /**
     * Converts one plane or line input to the requested form and shows the converted text as the
     * final result.
     */
    public static StepLog solveEquation(String firstLine, EquationForm form, String exprLang)
            throws CalculationException {
        if (UnitUtils.firstParse(LatexParser.tokenize(firstLine, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StepSource source = UnitUtils.firstParse(LatexParser.tokenize(firstLine, true));
        ArrayList<OutputItem> steps = Expressions.createList(exprLang, Expressions.listOf(new String[]{source.toText()}));
        // Formless as the second form means only the first input is converted.
        PairResult result = convertLineForms(form, EquationForm.Formless, source, source);
        steps.addAll(result.steps);
        if (!result.flag) {
            steps.add(new OutputItem("", null, StepType.Spacer));
            steps.add(new OutputItem(Messages.formattedMessage("general_326", new String[]{UnitUtils.getGeneralLabel(form)}), null,
                    result.first.toText(), StepType.FinalResult));
        }
        return new StepLog(steps, result.flag, Boolean.TRUE);
    }

    /**
     * Simplifies an expression in repeated passes until no pass changes it.
     */
    public static StepLog simplifyExpression2(String exprLang, String mode) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        ExpressionWithSteps2 start = Expressions.parseWithContext(exprLang, mode);
        MathNode expr = start.expression;
        steps.addAll(start.steps);
        ArrayList<OutputItem> groupSteps = Expressions.listOf(new OutputItem[0]);
        Integer i = 0;
        Integer limit = 20;
        while (true) {
            // i is incremented before the check, so at most 19 passes run before
            // SimplificationInfinite is thrown.
            i = TextBuilders.addToInteger(i, 1);
            if (i >= limit.intValue()) throw new CalculationException(ErrorCode.SimplificationInfinite);

            // A set flag from simplifyOnce takes its left expression and starts the next pass;
            // otherwise its right expression moves on.
            TaggedResult simplified = Messages.simplifyOnce(expr, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
            MathNode next = simplified.right;
            if (simplified.flag) {
                expr = simplified.left;
                groupSteps.add(new OutputItem(Messages.message("general_2"), expr, StepType.Text, "=", Messages.message("general_3")));
                continue;
            }

            // The rule reports through the array whether the traversal changed anything
            ValueArray changed = new ValueArray(new Object[]{Boolean.FALSE});
            // ConstantCheckRule reports a change through the array; a thrown exception ends the
            // log as failed with an Error step.
            try {
                expr = Expressions.simplifyTraversal(next, TraversalOrder.PostOrder, new ConstantCheckRule(), changed);
            } catch (CalculationException e) {
                steps.add(new OutputItem(Messages.message("general_107"), null, StepType.Error, Messages.message("general_108"), true));
                return new StepLog(steps, true, true);
            }
            if (((Boolean) changed.values[0]).booleanValue()) {
                groupSteps.add(new OutputItem(Messages.message("general_4"), expr, StepType.Text, "=", Messages.message("general_5")));
                continue;
            }

            // Steps from simplifyWithSteps also start another pass.
            ExpressionListWithStep reached = Messages.simplifyWithSteps(expr, Boolean.TRUE, null);
            if (reached.steps.size() > 0) {
                groupSteps.addAll(reached.steps);
                expr = reached.expression;
                continue;
            }

            OutputItem lastStep;
            // No change in any pass gives the cas_basics_14 error; otherwise the collected steps
            // are shown under a subtitle before the final result.
            if (groupSteps.size() == 0) {
                lastStep = new OutputItem(Messages.message("cas_basics_14"), null, StepType.Error);
            } else {
                steps.add(new OutputItem(Messages.message("cas_basics_15"), null, StepType.Subtitle, true));
                steps.addAll(groupSteps);
                steps.add(new OutputItem("", null, StepType.Spacer));
                lastStep = new OutputItem(Messages.message("general_11"), expr, StepType.FinalResult, true);
            }
            steps.add(lastStep);
            return new StepLog(steps, false, true);
        }
    }

    /**
     * Parses the input, with the rendered form preferred, and hands it to describeFunction with
     * includeSubst true.
     */
    public static StepLog analyzeFunction(String exprLang, SymbolNode var, String mode) throws CalculationException {
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        String normalized = MathUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ExpressionWithSteps2 result = Expressions.parseWithContext(normalized, mode);
        MathNode expr = result.expression;
        steps.addAll(result.steps);
        return describeFunction(expr, steps, target, Boolean.TRUE);
    }

    /**
     * Explains a number through its scientific form and the fraction steps of that form.
     */
    public static StepLog explainDivision(String exprLang, String mode) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        ExpressionWithSteps2 result = Expressions.parseWithContext(exprLang, mode);
        MathNode expr = result.expression;
        steps.addAll(result.steps);

        if (expr instanceof NumberNode) {
            NumberNode number = (NumberNode) expr;
            if (MathUtils.isFinite(number.value)) throw new CalculationException(ErrorCode.NonIntegerOrNoNumberFound);

            // A null scientific form falls through to WrongInput.
            MathNode sciForm = Simplifier.toScientificForm(number);
            if (sciForm != null) {
                steps.add(new OutputItem(Messages.message("divisionhelpers_1"), sciForm, StepType.Text, "=", Messages.message("divisionhelpers_2")));
                steps.add(new OutputItem("", null, StepType.SubSpacer));
                StepLog fractional = fractionSteps((OperatorNode) sciForm);
                // A failed fraction explanation is turned into a LogicError.
                if (fractional.failed) throw new CalculationException(ErrorCode.LogicError);
                steps.addAll(fractional.steps);
                return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
            }
        }

        throw new CalculationException(ErrorCode.WrongInput);
    }

    /**
     * Lists the zeros of a function and its value at 0; includeSubst moves the zero summary behind
     * a final heading.
     */
    public static StepLog describeFunction(MathNode expression, ArrayList<OutputItem> inputSteps, SymbolNode var,
                                              Boolean includeSubst) throws CalculationException {
        MathNode source = expression;
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> allSteps = new ArrayList<OutputItem>(inputSteps);
        // The zeros come from solving f = 0 for the variable, which defaults to x.
        RelationNode equation = new RelationNode(Boolean.FALSE, "=", expression, new NumberNode(false, 0D));

        allSteps.add(new OutputItem(Messages.message("cas_functions_33"), null, StepType.Subtitle));
        allSteps.add(new OutputItem(Messages.message("cas_functions_34"), equation, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));

        SymbolNode active = target != null ? target : new SymbolNode(false, "x");
        TermsWithSet lineForm = Messages.collectTerms(equation.left, equation.right, equation.operator, active);
        allSteps.add(lineForm.kind);

        ArrayList<OutputItem> finalNotes = Expressions.listOf(new OutputItem[0]);
        if (lineForm.nodes.size() > 0) {
            finalNotes.add(new OutputItem(Messages.message("general_324"), null,
                    Messages.formatTerms(lineForm.nodes, active), StepType.Result));
        } else {
            finalNotes.add(new OutputItem(Messages.message("general_324"), null,
                    Messages.message("cas_functions_37"), StepType.Result));
        }
        // With includeSubst false the zero summary follows the solver steps directly.
        if (!includeSubst) allSteps.addAll(finalNotes);

        // With a variable given it is replaced by 0; with none the expression is evaluated as it
        // is.
        MathNode rewritten = target != null ? expression.substitute(target, new NumberNode(false, 0D), true) : source;
        allSteps.add(new OutputItem("", null, StepType.SubSpacer));
        allSteps.add(new OutputItem(Messages.message("cas_functions_38"), null, StepType.Subtitle));
        allSteps.add(new OutputItem(Messages.message("cas_functions_39"), rewritten, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));

        ExpressionListFlag evaluated = Messages.evaluateExpression(rewritten);
        allSteps.addAll(evaluated.steps);

        // With includeSubst the FinalResult heading comes before the zero summary.
        if (includeSubst) {
            allSteps.add(new OutputItem("", null, StepType.Spacer));
            allSteps.add(new OutputItem(Messages.message("general_11"), null, StepType.FinalResult));
            allSteps.addAll(finalNotes);
        }

        // A failed evaluation shows the cas_functions_42 text instead of a value labeled f(0)=.
        OutputItem lastStep = evaluated.flag
                ? new OutputItem(Messages.message("general_325"), null, Messages.message("cas_functions_42"), StepType.Result)
                : new OutputItem(Messages.message("general_325"), evaluated.expression, StepType.Result, "f(0)=");
        allSteps.add(lastStep);
        return new StepLog(allSteps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Accepts only a quotient of two numbers and explains it with fractionSteps, with the parse
     * steps in front.
     */
    public static StepLog explainQuotient(String exprLang, String mode) throws CalculationException {
        ExpressionWithSteps2 result = Expressions.parseWithContext(exprLang, mode);
        MathNode expr = result.expression;
        if (!(expr instanceof OperatorNode)) throw new CalculationException(ErrorCode.WrongInput);

        OperatorNode opExpr = (OperatorNode) expr;
        if (opExpr.operands.size() != 2 || !(opExpr.operands.get(0) instanceof NumberNode)
                || !(opExpr.operands.get(1) instanceof NumberNode) || !opExpr.operator.equals("÷")) {
            throw new CalculationException(ErrorCode.WrongInput);
        }

        StepLog quotientResult = fractionSteps(opExpr);
        quotientResult.steps.addAll(0, result.steps);
        return quotientResult;
    }

    /**
     * Shows both inputs and adds the matrixProduct steps; its flag becomes the failed value.
     */
    public static StepLog explainMatrixProduct(String leftLang, String rightLang, String mode)
            throws CalculationException {
        MathNode left = Expressions.parse(leftLang);
        MathNode right = Expressions.parse(rightLang);
        ArrayList<OutputItem> steps = Expressions.createTitled(mode, null,
                Messages.formattedMessage("cas_matrices_2", new String[]{left.formatLatex(false), right.formatLatex(false)}));

        ExpressionResult result = UnitUtils.matrixProduct(left, right, Boolean.TRUE);
        steps.addAll(result.steps);
        return new StepLog(steps, result.flag, Boolean.TRUE);
    }

    /**
     * Runs explainStepsWithFlag with its flag set to false.
     */
    public static StepLog explainSteps(String exprLang, SymbolNode initialVar, String mode) throws CalculationException {
        return explainStepsWithFlag(exprLang, initialVar, mode, false);
    }

    /**
     * Solves or rewrites the input through solveExpression and shows the result as final.
     */
    public static StepLog explainStepsWithFlag(String exprLang, SymbolNode initialVar, String mode, boolean flag)
            throws CalculationException {
        SymbolNode target = initialVar == null ? null : new SymbolNode(initialVar);
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        ExpressionWithSteps2 result = Expressions.parseWithContext(exprLang, mode);
        MathNode expr = result.expression;
        steps.addAll(result.steps);

        ExpressionListFlag esVar = Messages.solveExpression(expr, target, Boolean.TRUE, flag, Boolean.TRUE);
        // No steps gives the general_12 error, marked failed and incomplete.
        if (esVar.steps.size() == 0) {
            steps.add(new OutputItem(Messages.message("general_12"), null, StepType.Error, true));
            return new StepLog(steps, true, esVar.steps.size() != 0);
        }

        OutputItem formatStep = new OutputItem(Messages.message("cas_functions_2"), null, StepType.Subtitle, Messages.message("general_13"), true);
        steps.add(formatStep);
        MathNode finalExpr = esVar.expression;
        steps.addAll(esVar.steps);

        // A set flag returns the steps marked failed, without a final result.
        if (esVar.flag) {
            return new StepLog(steps, true, esVar.steps.size() != 0);
        }

        steps.add(new OutputItem("", null, StepType.Spacer));
        steps.add(new OutputItem(Messages.message("general_11"), finalExpr, StepType.FinalResult, true));
        return new StepLog(steps, false, true);
    }

    /**
     * Parses the input, with the rendered form preferred, and runs buildSymmetrySteps with bold
     * results.
     */
    public static StepLog explainSymmetry(String exprLang, SymbolNode var, String mode) throws CalculationException {
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        String normalized = MathUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ExpressionWithSteps2 result = Expressions.parseWithContext(normalized, mode);
        MathNode expr = result.expression;
        steps.addAll(result.steps);
        return buildSymmetrySteps(expr, steps, target, Boolean.TRUE);
    }

    // Checks f(-x) = f(x) first, then f(-x) = -f(x)
    public static StepLog buildSymmetrySteps(MathNode expression, ArrayList<OutputItem> inputSteps, SymbolNode var,
                                                Boolean boldResult) throws CalculationException {
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> allSteps = new ArrayList<OutputItem>(inputSteps);
        // f in the simplifier's form, which f(-x) and -f(x) are compared with
        MathNode first = Messages.evaluateExpression(expression.copy()).expression;
        // The variable defaults to x.
        SymbolNode active = target != null ? target : new SymbolNode(false, "x");

        allSteps.add(new OutputItem(Messages.message("cas_functions_121"), null,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-").append(active.name).append(")=f("), active.name, ")"),
                StepType.Subtitle));

        // The variable is replaced by a negated x symbol to form f(-x).
        MathNode negArgument = first.substitute(active, new SymbolNode(true, "x"), true);
        allSteps.add(new OutputItem(Messages.formattedMessage("cas_functions_122_cas_functions_123", new String[]{active.name}),
                negArgument, StepType.Text));

        ExpressionListFlag simplifiedNeg = Messages.evaluateExpression(negArgument);
        if (simplifiedNeg.steps.size() > 0) {
            simplifiedNeg.steps.add(0, new OutputItem("", negArgument, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
            allSteps.addAll(OutputItem.buildListWithExtra(simplifiedNeg.steps, Messages.message("general_13"), Boolean.TRUE, Boolean.TRUE,
                    ResultMode.ErrorOrResult, Expressions.listOf(new OutputItem[]{new OutputItem("", simplifiedNeg.expression, StepType.Text, "=")})));
        }

        // A failed f(-x) is reported with general_38 but the log is not marked failed.
        if (simplifiedNeg.flag) {
            allSteps.add(new OutputItem(Messages.message("general_38"), null, StepType.Error));
            return new StepLog(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        // f(-x) equal to f gives the first symmetry message; for x^2 both give x^2.
        if (simplifiedNeg.expression.matches(first)) {
            if (boldResult) allSteps.add(new OutputItem("", null, StepType.Spacer));
            allSteps.add(new OutputItem(Messages.message("cas_functions_126"), simplifiedNeg.expression, null,
                    boldResult ? StepType.FinalResult : StepType.Result,
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=f("), active.name, ")"),
                    "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
            return new StepLog(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        allSteps.add(new OutputItem(Messages.message("cas_functions_127"), simplifiedNeg.expression, null, StepType.Text,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("\\neq f("), active.name, ")"),
                "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
        allSteps.add(new OutputItem(Messages.message("cas_functions_128"), null,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-").append(active.name).append(")=-f("), active.name, ")"),
                StepType.Subtitle));

        // -f is formed by rewriteNegated and simplified; a failure here is a LogicError.
        MathNode negated = Messages.rewriteNegated(first.copy());
        allSteps.add(new OutputItem(Messages.message("cas_functions_129"), negated, StepType.Text));

        ExpressionListFlag simplifiedMinus = Messages.evaluateExpression(negated);
        if (simplifiedMinus.steps.size() > 0) {
            simplifiedMinus.steps.add(0, new OutputItem("", negated, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
            allSteps.addAll(OutputItem.buildListWithExtra(simplifiedMinus.steps, Messages.message("general_13"), Boolean.TRUE, Boolean.TRUE,
                    ResultMode.ErrorOrResult, Expressions.listOf(new OutputItem[]{new OutputItem("", simplifiedMinus.expression, StepType.Text, "=")})));
        }

        if (simplifiedMinus.flag) throw new CalculationException(ErrorCode.LogicError);

        // f(-x) equal to -f gives the second symmetry message; for x^3 both are -x^3.
        if (simplifiedMinus.expression.matches(simplifiedNeg.expression)) {
            if (boldResult) allSteps.add(new OutputItem("", null, StepType.Spacer));
            allSteps.add(new OutputItem(Messages.message("cas_functions_131"), simplifiedMinus.expression, null,
                    boldResult ? StepType.FinalResult : StepType.Result,
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=-f("), active.name, ")"),
                    "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
            return new StepLog(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        allSteps.add(new OutputItem(Messages.message("cas_functions_132"), simplifiedMinus.expression, null, StepType.Text,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")\\neq "),
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=-f("), active.name, ")"),
                "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
        // Neither match ends with the general_38 message.
        allSteps.add(new OutputItem(Messages.message("general_38"), null, StepType.Error));
        return new StepLog(allSteps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Compares two lines and, when they intersect, solves for the intersection point.
     */
    public static StepLog explainEquationPair(String firstExpr, String secondExpr, String mode) throws CalculationException {
        if (UnitUtils.parseLabeledFormula(LatexParser.tokenize(firstExpr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StraightForm firstForm = UnitUtils.parseLabeledFormula(LatexParser.tokenize(firstExpr, true));

        if (UnitUtils.parseLabeledFormula(LatexParser.tokenize(secondExpr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StraightForm secondForm = UnitUtils.parseLabeledFormula(LatexParser.tokenize(secondExpr, true));

        // Both lines must have the same valid dimension.
        if (firstForm.getForm() != secondForm.getForm() || firstForm.getForm() == Dimension.Invalid
                || secondForm.getForm() == Dimension.Invalid) {
            throw new CalculationException(ErrorCode.LogicError);
        }

        StepState compare = explainVectorRelation(firstForm, secondForm, Messages.message("general_47"), Boolean.FALSE, Boolean.FALSE);
        ArrayList<OutputItem> steps = Expressions.createList(mode, Expressions.listOf(new String[]{firstForm.toTex(), secondForm.toTex()}));
        // A failed check or no intersection returns the relation rows as they are.
        if (compare.changed || !compare.flagC) {
            steps.addAll(compare.rows);
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }

        // Otherwise the intersection is solved again with finalOperation and heading on, and only
        // those steps are shown.
        StepContext result = solveLinearSystem(firstForm, secondForm, null, Boolean.TRUE, Boolean.TRUE);
        steps.addAll(result.steps);
        return new StepLog(steps, result.done, Boolean.TRUE);
    }

    /**
     * Runs simplifyFraction and then simplifyFractionOfOrder with orders 2 and 3, and passes the
     * second and third results to explainSignCases.
     */
    public static StepLog explainCombinedSteps(String exprLang, SymbolNode var, String mode) throws CalculationException {
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        String normalized = MathUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ExpressionWithSteps2 initial = Expressions.parseWithContext(normalized, mode);
        MathNode startExpr = initial.expression;
        steps.addAll(initial.steps);

        MathNode expr = startExpr;
        SymbolNode scopedVar = target != null ? target : new SymbolNode(false, "x");

        ExpressionListFlag firstPass = Messages.simplifyFraction(expr, scopedVar, Boolean.FALSE);
        steps.addAll(firstPass.steps);
        // Each failed pass ends the log as failed.
        if (firstPass.flag) return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        expr = firstPass.expression;

        steps.add(new OutputItem("", null, StepType.SubSpacer));
        ExpressionListFlag secondPass = Messages.simplifyFractionOfOrder(expr, scopedVar, 2, Boolean.FALSE);
        steps.addAll(secondPass.steps);
        if (secondPass.flag) return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        expr = secondPass.expression;

        MathNode afterSecondPass = expr;
        steps.add(new OutputItem("", null, StepType.SubSpacer));
        ExpressionListFlag thirdPass = Messages.simplifyFractionOfOrder(expr, scopedVar, 3, Boolean.FALSE);
        steps.addAll(thirdPass.steps);
        if (thirdPass.flag) return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);

        MathNode afterThirdPass = thirdPass.expression;
        steps.add(new OutputItem("", null, StepType.SubSpacer));
        return explainSignCases(startExpr, steps, scopedVar, afterSecondPass, afterThirdPass, Boolean.TRUE);
    }

    /**
     * Parses the input and adds the simplifyFraction steps; its flag becomes the failed value.
     */
    public static StepLog explainSimplifiedForm(String exprLang, SymbolNode var, String mode) throws CalculationException {
        SymbolNode target = var == null ? null : new SymbolNode(var);
        ArrayList<OutputItem> steps = Expressions.listOf(new OutputItem[0]);
        String normalized = MathUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ExpressionWithSteps2 result = Expressions.parseWithContext(normalized, mode);
        MathNode expr = result.expression;
        steps.addAll(result.steps);

        ExpressionListFlag reduced = Messages.simplifyFraction(expr, target, Boolean.TRUE);
        steps.addAll(reduced.steps);
        return new StepLog(steps, reduced.flag, Boolean.TRUE);
    }

    /**
     * Solves the first expression for zero, checks the second expression at each zero and lists
     * the zeros with their function values in two groups.
     */
    public static StepLog explainSignCases(MathNode function, ArrayList<OutputItem> steps, SymbolNode variable, MathNode firstDerivatve, MathNode secondOriginal, Boolean isDropLastStepHeaders) throws CalculationException
    {
        var resultMode = ResultMode.None;
        var errorStepType = StepType.Error;
        var resultStepType = StepType.Result;
        var textStepType = StepType.Text;

        SymbolNode variableCopy = variable == null ? null : new SymbolNode(variable);
        MathNode functionCopy = function.copy();

        ArrayList<OutputItem> stepsOutput = new ArrayList<>(steps);
        MathNode firstDerivative = firstDerivatve.copy();
        MathNode secondDerivative = secondOriginal.copy();

        // The zeros come from solving firstDerivatve = 0.
        TermsWithSet zeros = Messages.solveEquation(firstDerivative, new NumberNode(false, 0.0), "=", variableCopy, Messages.text("cas_functions_62"));

        stepsOutput.add(zeros.kind);

        // Failure, an indeterminate result or no zeros gives the general_32 error without marking
        // the log failed.
        if (zeros.failed || zeros.indeterminate || zeros.nodes.size() == 0)
        {//STEP НЕМАЄ коренів
            String stringRoots = Messages.text("general_32");
            stepsOutput.add(new OutputItem(stringRoots, null, errorStepType));

            return new StepLog(stepsOutput, false, true);
        }

        ArrayList<OutputItem> outputAllTables = Lists.listOf();
        ArrayList<String> minimumPointsList = Lists.listOf();
        ArrayList<String> maximimPointsList = Lists.listOf();

        for (int i = 0; i < zeros.nodes.size(); i++)
        {
            // The second expression is evaluated at each zero; its line is labeled f''' at that
            // zero.
            MathNode fSecondD = secondDerivative.substitute(variableCopy, zeros.nodes.get(i), true);

            OutputItem descriptionRoot = new OutputItem("", fSecondD, null, textStepType, "f^{\\apo\\apo\\apo}\\left(" + zeros.nodes.get(i).formatLatex(false) + "\\right)=", "", "", 0, null, null, false, null, false, true);

            ArrayList<OutputItem> tempStepsRoot = Lists.listOf(descriptionRoot);

            ArrayList<OutputItem> solutionStepRoot = Lists.listOf(new OutputItem(descriptionRoot));

            ExpressionListFlag expressionListFlag = Messages.simplify(fSecondD, variableCopy);

            tempStepsRoot.addAll(expressionListFlag.steps);

            // A failed evaluation skips the whole group for that zero.
            if (!expressionListFlag.flag)
            {
                String letter;

                // A non-constant value gives the general_27 result and no point.
                if (!expressionListFlag.expression.isConstant())
                {
                    String checkK = Messages.text("general_27");

                    tempStepsRoot.add(new OutputItem(checkK, null, resultStepType));

                    solutionStepRoot.add(tempStepsRoot.get(tempStepsRoot.size() - 1));//Не показуємо звідки втягнулися
                } else
                {
                    var d = expressionListFlag.expression.toTerm(true).value;

                    if (d == null)
                    { //сюди не має потрапити
                        throw new CalculationException(ErrorCode.LogicError);
                    }

                    // A non-zero value gives cas_functions_65 and the letter w; zero gives
                    // cas_functions_66 and the letter s.
                    if (d != 0)
                    {
                        String declineK = Messages.text("cas_functions_65");

                        tempStepsRoot.add(new OutputItem(declineK, null, resultStepType));

                        solutionStepRoot.add(tempStepsRoot.get(tempStepsRoot.size() - 1));//Не показуємо звідки втягнулися

                        letter = "w";
                    } else
                    {//=0
                        String confirmK = Messages.text("cas_functions_66");

                        tempStepsRoot.add(new OutputItem(confirmK, null, resultStepType));//Додаємо не втягнуту дію

                        solutionStepRoot.add(tempStepsRoot.get(tempStepsRoot.size() - 1));//Не показуємо звідки втягнулися

                        letter = "s";
                    }

                    // The function is evaluated at the zero to form the point
                    // letter_{i+1}=(zero;value).
                    MathNode f = functionCopy.substitute(variableCopy, zeros.nodes.get(i), true);
                    //Обчислюємо f(x)
                    expressionListFlag = Messages.simplify(f, variableCopy);

                    ArrayList<OutputItem> functionButPoint = Lists.listOf();

                    if (!expressionListFlag.flag)
                    {//f(x)
                        functionButPoint = Lists.listOf(new OutputItem("", null, "" + letter + "_{" + (i + 1) + "}=" + "\\left( " + zeros.nodes.get(i).formatLatex(false) + ";" + expressionListFlag.expression.formatLatex(false) + "\\right) ", textStepType));
                    } else if (expressionListFlag.steps.size() > 0)
                    {
                        OutputItem itemOfError = expressionListFlag.steps.get(expressionListFlag.steps.size() - 1);
                        if (itemOfError.itemType == errorStepType)
                        {
                            // When evaluation ends in an Error, the summary's second entry is
                            // replaced by that error item.
                            solutionStepRoot.remove(1); //перша дія, друге помилки. Друга дія завжди втягнена перед помилкавийразвим обчисленні тому видаляємо другу
                            solutionStepRoot.add(expressionListFlag.steps.get(expressionListFlag.steps.size() - 1));
                        }
                    }

                    if (expressionListFlag.steps.size() > 0)
                    {
                        expressionListFlag.steps.add(0, new OutputItem("", f, textStepType));

                        if (!expressionListFlag.flag)
                        {
                            expressionListFlag.steps.add(new OutputItem(functionButPoint.get(0)));
                        }
                    }

                    tempStepsRoot.addAll(OutputItem.buildListWithExtra(expressionListFlag.steps, Messages.text("general_31"), true, false, ResultMode.ErrorOrResult, functionButPoint));

                    if (!expressionListFlag.flag)
                    {
                        // Points with a non-zero value go to maximimPointsList and points with
                        // zero to minimumPointsList.
                        if (d != 0)
                        {
                            maximimPointsList.add(functionButPoint.get(0).fallbackText);
                        } else
                        {
                            minimumPointsList.add(functionButPoint.get(0).fallbackText);
                        }
                    }
                }

                outputAllTables.addAll(OutputItem.buildListWithExtra(tempStepsRoot, Messages.format("cas_functions_68_cas_functions_69", "" + (i + 1)), true, false, resultMode, solutionStepRoot));
            }
        }

        ArrayList<OutputItem> solutionLast = Lists.listOf();

        // Each non-empty list is printed under its own heading, the minimumPointsList first.
        if (minimumPointsList.size() > 0)
        {
            String stringPoint = Messages.text("cas_functions_70");

            solutionLast.add(new OutputItem(stringPoint, null, textStepType));

            for (int i = 0; i < minimumPointsList.size(); i++)
            {
                String item = minimumPointsList.get(i);

                solutionLast.add(new OutputItem("", null, item, textStepType));
            }
        }

        if (maximimPointsList.size() > 0)
        {
            String stringPoint = Messages.text("cas_functions_71");

            solutionLast.add(new OutputItem(stringPoint, null, textStepType));

            for (int i = 0; i < maximimPointsList.size(); i++)
            {
                String item = maximimPointsList.get(i);

                solutionLast.add(new OutputItem("", null, item, textStepType));
            }
        }

        if (solutionLast.size() > 0)
        {
            String stringResult = Messages.text("general_11");
            // isDropLastStepHeaders makes the heading a FinalResult with a Spacer before it.
            StepType resultOrFinal = isDropLastStepHeaders ? StepType.FinalResult : resultStepType;

            solutionLast.add(0, new OutputItem(stringResult, null, resultOrFinal));
            if (isDropLastStepHeaders)
            {
                solutionLast.add(0, new OutputItem("", null, StepType.Spacer));
            }
        } else
        {
            // With no points the summary is the general_32 error.
            solutionLast = Lists.listOf(new OutputItem(Messages.text("general_32"), null, errorStepType));
        }

        stepsOutput.addAll(OutputItem.buildList(outputAllTables, Messages.text("cas_functions_74"), false, true, resultMode));
        stepsOutput.addAll(solutionLast);

        return new StepLog(stepsOutput, false, true);
    }

    /**
     * Compares two expressions and adds the determinantSteps for the result; a null term marks the
     * log failed.
     */
    public static StepLog explainComparison(String expression1, String expression2) throws CalculationException
    {
        ArrayList<OutputItem> childFlag = Lists.listOf();

        ExpressionWithSteps2 expressionWithSteps = Lists.compare(expression1, expression2);//Безпосереднє порівняння
        childFlag.addAll(expressionWithSteps.steps);

        ItemTermState expressionStepsFlag = ExpressionSteps.determinantSteps(expressionWithSteps.expression.copy(), true);//Перетворвоємо на одночлен

        childFlag.addAll(expressionStepsFlag.keyList);

        return new StepLog(childFlag, expressionStepsFlag.term == null, true);
    }

    /**
     * Runs crossProductSteps with swapped and showFullDetail set, so the full intersection line is
     * computed.
     */
    public static StepLog explainEquation(String input, String inputSecond, String title) throws CalculationException
    {
        StepResult2 stepResult2 = LinearAlgebraSteps.crossProductSteps(input, inputSecond, title, true, true);

        return new StepLog(stepResult2.steps, stepResult2.changed, true);
    }

    /**
     * Converts the plane to Hessian normal form and computes the distance of the 3D point from it.
     */
    public static StepLog explainPlaneHessianForm(String point, String equation, String title) throws CalculationException
    {
        ArrayList<OutputItem> solution;

        if (ExpressionSteps.firstParse(LatexParser.tokenize(equation, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);

        } else
        {
            // The plane and the point are each parsed twice: once for the null check and once to
            // keep the result.
            var eq = ExpressionSteps.firstParse(LatexParser.tokenize(equation, true));
            if (ExpressionSteps.parseGroups(LatexParser.tokenize(point, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                var p0 = ExpressionSteps.parseGroups(LatexParser.tokenize(point, true));
                //Перевіряємо розмірність точки
                if (p0.getDimension() != Dimension.D3)
                {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                solution = Lists.taskWithInputs(title, Lists.listOf(eq.toText(), p0.toTex()));

                // Formless as the second form means only the plane is converted.
                var glgb = LinearAlgebraSteps.convertLineForms(EquationForm.HessianNormalForm, EquationForm.Formless, eq, eq);

                solution.addAll(glgb.steps);
                if (glgb.flag)// Одна з форм є помилковою
                {
                    return new StepLog(solution, true, true);
                }
                // The converted plane is cast to NormalPlain for the distance formula.
                StepLog stepLogs = LinearAlgebraSteps.explainDistance((NormalPlain) glgb.first, p0, Messages.text("cas_linearalgebraplains_20"));
                solution.add(new OutputItem("", null, StepType.SubSpacer));
                solution.addAll(stepLogs.steps);

                return new StepLog(solution, stepLogs.failed, true);
            }
        }
    }

    /**
     * Evaluates the plane's equation at the point; the absolute value of its left side is the
     * distance.
     */
    public static StepLog explainDistance(NormalPlain f, PointList p, String title) throws CalculationException
    {
        var titleText = Lists.prepareTitle(title);

        ArrayList<OutputItem> steps = Lists.listOf();
        var normalFormStepType = StepType.Subtitle;

        // The plane's variable vector is replaced by the point's coordinates.
        var normalFormFunction = f.toEquation().substitute(f.getVariables(), p.toVector(), true);
        // The substituted equation is assumed to stay a relation; the absolute value of its left
        // side is the distance d.
        RelationNode normalionFunctionRelation = (RelationNode) normalFormFunction;
        // If the left side becomes (1+2+2-9)/3 for the point (1;1;1), the distance is |-4/3| =
        // 4/3.
        MathNode preparedFunction = new FunctionCall(false, "abs", normalionFunctionRelation.left, false);

        steps.add(new OutputItem(Messages.text("cas_linearalgebraplains_21"), preparedFunction, normalFormStepType));

        ExpressionListFlag expressionListFlag = ExpressionSteps.simplifyExpression(preparedFunction);

        steps.addAll(expressionListFlag.steps);

        // A failed simplification leaves the log without a final result and still not marked
        // failed.
        if (!expressionListFlag.flag)
        {
            var resultSpacerStepType = StepType.Spacer;
            var resultOutputStepType = StepType.FinalResult;

            steps.add(new OutputItem("", null, resultSpacerStepType));
            steps.add(new OutputItem(titleText, expressionListFlag.expression, resultOutputStepType, "d="));
        }

        return new StepLog(steps, false, true);
    }

    /**
     * Checks that both lines have the same valid dimension and shows how they relate.
     */
    public static StepLog explainVectorAngle2(String equationFirst, String equationSecond, String title) throws CalculationException
    {
        var dimensionIsInvalid = Dimension.Invalid;

        StraightForm s1, s2;
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(equationFirst, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            s1 = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(equationFirst, true));
            if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(equationSecond, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                s2 = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(equationSecond, true));
            }
        }

        if (s1.getForm() != s2.getForm() || s1.getForm() == dimensionIsInvalid || s2.getForm() == dimensionIsInvalid)
        {
            throw new CalculationException(ErrorCode.LogicError);
        }

        var solution = Lists.taskWithInputs(title, Lists.listOf(s1.toTex(), s2.toTex()));

        // checkRelations true makes the relation answers final, and demo false lets a crossing
        // case compute its point.
        StepState stepState = LinearAlgebraSteps.explainVectorRelation(s1, s2, null, true, false);

        solution.addAll(stepState.rows);

        return new StepLog(solution, stepState.changed, true);
    }

    /**
     * The line and point dimensions must match; the distance steps come after the header.
     */
    public static StepLog explainPointOnPlane(String point, String line, String title) throws CalculationException
    {
        StraightForm s;
        PointList s2;
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(line, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            s = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(line, true));
            if (ExpressionSteps.parseGroups(LatexParser.tokenize(point, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                s2 = ExpressionSteps.parseGroups(LatexParser.tokenize(point, true));
            }
        }

        if (s.getForm() != s2.getDimension())
        {
            throw new CalculationException(ErrorCode.LogicError);
        }

        StepLog stepsL = LinearAlgebraSteps.pointToLineDistanceSteps(s, s2, Messages.text("general_48"));

        ArrayList<OutputItem> solution = Lists.taskWithInputs(title, Lists.listOf(s.toTex(), s2.toTex()));

        solution.addAll(stepsL.steps);

        return new StepLog(solution, stepsL.failed, stepsL.isComplete);
    }

    /**
     * Decides whether two lines are coincident, parallel or neither, and in the last case passes
     * them to solveLinearSystem.
     */
    public static StepState explainVectorRelation(StraightForm line1, StraightForm line2, String title, Boolean checkRelations, Boolean demo) throws CalculationException
    {
        var resultStepStyle = StepType.FinalResult;
        var spacerStepStyle = StepType.Spacer;
        var subSpacerStepStyle = StepType.SubSpacer;
        var resultOutputStyle = StepType.Result;

        ArrayList<OutputItem> steps = Lists.listOf();

        //Перевіряємо паралельність
        steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_8"), null, StepType.Subtitle));

        // scalarMultipleSteps is called twice, once for the null check and once to keep the
        // result.
        if (ExpressionSteps.scalarMultipleSteps(line1.getSecondVector(), line2.getSecondVector(), false) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        }
        ValuedSteps valuedStep = ExpressionSteps.scalarMultipleSteps(line1.getSecondVector(), line2.getSecondVector(), false);

        steps.addAll(valuedStep.steps);
        // A non-null value means the directions are multiples of each other.
        if (valuedStep.value != null)//паралельні або співпадаючі
        {
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_9"), null, resultOutputStyle));
            steps.add(new OutputItem("", null, subSpacerStepStyle));

            // Coincidence is tested by checking line2's support point on line1, as an embedded
            // Result.
            TermFlagPair lineSteps = LinearAlgebraSteps.buildStraightSteps(line1, line2.getFirstVector().toVector(), Messages.text("cas_linearalgebrastraights_10"), false);

            steps.addAll(lineSteps.term.steps);

            if (lineSteps.flag == true)//Прямі співнадаються
            {
                if (checkRelations)
                {
                    steps.add(new OutputItem("", null, spacerStepStyle));
                }
                steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_11"), null, checkRelations ? resultStepStyle : resultOutputStyle));

                // Coincident lines return with the last flag set and parallel lines with the one
                // before it; later code relies on this order.
                return new StepState(steps, false, false, false, true);
            } else//Прямі паралельні

            {
                if (checkRelations)
                {
                    steps.add(new OutputItem("", null, spacerStepStyle));
                }
                steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_12"), null, checkRelations ? resultStepStyle : resultOutputStyle));
                return new StepState(steps, false, false, true, false);
            }
        } else
        {
            // The not-parallel message is added as an Error item before the intersection is
            // attempted.
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_13"), null, StepType.Error));
            steps.add(new OutputItem("", null, subSpacerStepStyle));
            if (title == null)
            {
                title = Messages.text("cas_linearalgebrastraights_14");
            }
            // The intersection is computed unless demo is set, and the flags it returns are passed
            // on.
            StepContext solutionState = LinearAlgebraSteps.solveLinearSystem(line1, line2, title, !demo, !demo);

            steps.addAll(solutionState.steps);
            return new StepState(steps, solutionState.done, solutionState.changed, false, false);
        }
    }

    /**
     * Shows both inputs and adds the ExpressionSteps cross product steps; their flag becomes the
     * failed value.
     */
    public static StepLog explainMatrixEquality(String input, String inputSecond, String title) throws CalculationException
    {
        MathNode f, g;

        f = Lists.parse(input);
        g = Lists.parse(inputSecond);

        //показуємо задачу
        var solution = Lists.taskWithText(title, null, Messages.format("cas_matrices_1", f.formatLatex(false), g.formatLatex(false)));

        ResultWithSteps resultWithSteps = ExpressionSteps.crossProductSteps(f, g, true);

        solution.addAll(resultWithSteps.steps);

        return new StepLog(solution, resultWithSteps.flag, true);
    }

    public static StepLog explainLineIntersection(String line, String line2, String message) throws CalculationException
    {
        Boolean paralel = false;

        // Перевірка на паралельність
        StepResult2 stepResult2 = LinearAlgebraSteps.crossProductSteps(line, line2, message, paralel, paralel);

        // The crossProductSteps call above runs before these inputs are checked, and the same
        // strings are parsed again here.
        StepSource linear1, linear2;
        if (ExpressionSteps.firstParse(LatexParser.tokenize(line, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            linear1 = ExpressionSteps.firstParse(LatexParser.tokenize(line, true));
            if (ExpressionSteps.firstParse(LatexParser.tokenize(line2, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                linear2 = ExpressionSteps.firstParse(LatexParser.tokenize(line2, true));
            }
        }

        var solution = Lists.taskWithInputs(message, Lists.listOf(linear1.toText(), linear2.toText()));

        // When that result is finished and not failed, one plane is converted to Hessian normal
        // form, a point is found on the other and its distance is computed.
        if (stepResult2.finished && !stepResult2.changed)//якщо вектори не пропорційні і не паралельні
        {
            PairResult pair = LinearAlgebraSteps.convertLineForms(EquationForm.HessianNormalForm, EquationForm.CoordinateForm, linear1, linear2);

            solution.addAll(pair.steps);
            if (pair.flag)
            {
                return new StepLog(solution, true, true);
            }
            NormalPlain q;
            q = (NormalPlain) pair.first;

            // The second converted plane supplies a point; a null point ends the log as failed.
            PointWithSteps pointWithSteps = buildStepsForForm(pair.second, true);

            solution.addAll(pointWithSteps.steps);

            PointList p1 = pointWithSteps.point;

            if (p1 != null)
            {
                String headerMessage = Messages.text("cas_linearalgebraplains_19");

                StepLog stepsLog = LinearAlgebraSteps.explainDistance(q, p1, headerMessage);

                solution.add(new OutputItem("", null, StepType.SubSpacer));

                solution.addAll(stepsLog.steps);

                return new StepLog(solution, stepsLog.failed, true);

            } else
            {
                return new StepLog(solution, true, true);
            }
        }
        // Otherwise the cross product steps are shown as they are and their changed value marks
        // the log failed.
        solution.addAll(stepResult2.steps);

        return new StepLog(solution, stepResult2.changed, true);
    }

    /**
     * Brings the first input into requiredForm and, unless banForm is Formless, the partner into
     * banForm; the returned pair holds the two results in that order.
     */
    public static PairResult convertLineForms(EquationForm requiredForm, EquationForm banForm, StepSource first, StepSource second) throws CalculationException
    {
        var msgStepType = StepType.SubSpacer;
        var banFormType = EquationForm.Formless;
        var subTitleStepTyle = StepType.Subtitle;

        ArrayList<OutputItem> steps = Lists.listOf();

        // firstIsStraight holds requiredForm; banFormType holds Formless.
        var firstIsStraight = requiredForm;
        StepSource s1;
        StepSource s2;
        boolean firstIsRequired;
        // A first input already in requiredForm is used as is, with one of two headers depending
        // on banForm.
        if (first.getRuleType() == firstIsStraight)
        {
            String headerReplace = (banForm != banFormType) ?
                    Messages.format("cas_linearalgebraplains_39_cas_linearalgebraplains_40", ExpressionSteps.getGeneralLabel(requiredForm))
                    :
                    Messages.format("cas_linearalgebraplains_41", ExpressionSteps.getGeneralLabel(requiredForm));

            steps.add(new OutputItem(headerReplace, null, first.toText(), subTitleStepTyle));
            firstIsRequired = true;
            s1 = first;
            s2 = second;
        } else if (second.getRuleType() == firstIsStraight && banForm != banFormType)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_42_cas_linearalgebraplains_43", ExpressionSteps.getGeneralLabel(requiredForm)), null, second.toText(), subTitleStepTyle));

            firstIsRequired = false;
            s1 = second;
            s2 = first;
        } else
        {
            String headerReplace = (banForm == banFormType) ?
                    Messages.format("cas_linearalgebraplains_44", ExpressionSteps.getGeneralLabel(requiredForm))
                    :
                    Messages.format("cas_linearalgebraplains_45", ExpressionSteps.getGeneralLabel(requiredForm));

            steps.add(new OutputItem(headerReplace, null, first.toText(), subTitleStepTyle));

            // Otherwise the first input is converted; a conversion that reports done returns the
            // unconverted pair flagged.
            var convertStepsOfFirst = ExpressionSteps.convertPlainForm(first, requiredForm, false);

            steps.addAll(convertStepsOfFirst.steps);

            if (convertStepsOfFirst.done)//помилка
            {
                return new PairResult(steps, first, second, true);
            }

            firstIsRequired = true;
            s1 = convertStepsOfFirst.evaluable;
            s2 = second;
        }

        // Formless returns here, and the second slot holds the original second input.
        if (banForm == banFormType)
        {
            return new PairResult(steps, s1, s2, false);
        }

        steps.add(new OutputItem("", null, msgStepType));

        // crossProductSteps asks for CoordinateForm and ParameterForm: a coordinate first and
        // parametric second are taken as they are, with no conversion.
        if (first.getRuleType() == banForm && !firstIsRequired)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_47_cas_linearalgebraplains_48", ExpressionSteps.getGeneralLabel(banForm)), null, first.toText(), subTitleStepTyle));
        } else if (second.getRuleType() == banForm)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_49_cas_linearalgebraplains_50", ExpressionSteps.getGeneralLabel(banForm)), null, second.toText(), subTitleStepTyle));
            first = second;
        } else
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_51_cas_linearalgebraplains_52", ExpressionSteps.getGeneralLabel(banForm)), null, second.toText(), subTitleStepTyle));
            // A partner in another form is converted to banForm; a done result returns flagged.
            var convertStepsOfSecond = ExpressionSteps.convertPlainForm(second, banForm, false);

            steps.addAll(convertStepsOfSecond.steps);

            if (convertStepsOfSecond.done)//помилка
            {
                return new PairResult(steps, first, second, true);
            }

            first = convertStepsOfSecond.evaluable;
        }
        steps.add(new OutputItem("", null, msgStepType));

        // The pair is the required-form input followed by the banForm partner.
        return new PairResult(steps, s1, first, false);
    }
}
