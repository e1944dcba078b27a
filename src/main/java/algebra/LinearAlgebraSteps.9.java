package algebra;

import java.util.ArrayList;
import java.util.HashMap;
import util.text.builder.outline.Outlines;

public class LinearAlgebraSteps {

    /**
     * Compares two lines of the same dimension: parallel lines get a point-to-line distance,
     * skew lines get a distance through an auxiliary plane, and otherwise the distance is zero.
     */
    public static StepLog solveLinePair(String firstLine, String secondLine, String title) throws CalculationException {
        ItemType text = ItemType.Text;
        ItemType subtitle = ItemType.Subtitle;
        ItemType subSpacer = ItemType.SubSpacer;
        ErrorCode logicError = ErrorCode.LogicError;
        // Each line is parsed twice: once to reject an unparseable input with LogicError, then
        // again to obtain the line that is actually used.
        if (ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(firstLine, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightLine line1 = ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(firstLine, true));
        if (ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(secondLine, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightLine line2 = ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(secondLine, true));
        // Both lines must have the same form (dimension); mixed inputs are rejected before any
        // output is built.
        if (line1.getForm() != line2.getForm()) {
            throw new CalculationException(logicError);
        }
        // The relation rows always come right after the header, so every later branch extends a
        // log that already explains how the two lines relate.
        RelationResult relation = explainVectorRelation(line1, line2, null, Boolean.FALSE, Boolean.TRUE);
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title,
                InputSteps.fromArray(new String[]{line1.toTex(), line2.toTex()}));
        steps.addAll(relation.rows);
        // If the relation could not be worked out, only the rows gathered so far are returned,
        // flagged as failed but complete.
        if (relation.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        if (relation.parallel) {
            steps.add(new OutputItem("", null, subSpacer));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_39"), null, subtitle));
            // For parallel lines, the distance is the distance from any point of one line to the
            // other line; here that point is the support point of the second line.
            StepLog distance = pointToLineDistanceSteps(line1, line2.getFirstVector().toVector(),
                    CasSteps.getMessage("cas_linearalgebrastraights_40"));
            steps.addAll(distance.steps);
            return new StepLog(steps, distance.failed, Boolean.TRUE);
        }
        // This is the skew case: the lines are not parallel (handled above), not identical and not
        // intersecting.
        if (!relation.identical && !relation.intersecting) {
            steps.add(new OutputItem("", null, subSpacer));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_42"), null, subtitle));
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_43"), null, text));
            // The cross product of the two direction vectors is normal to both lines. For example,
            // directions (1,0,0) and (0,1,0) give the normal (0,0,1).
            CrossProductResult cross = ExpressionSteps.crossProductSteps(line1.getSecondVector(),
                    line2.getSecondVector(), Boolean.FALSE);
            steps.addAll(cross.steps);
            if (!cross.failed) {
                VectorValue normal = cross.vector;
                if (normal != null) {
                    // This plane contains the first line and runs parallel to the second, so the
                    // distance from the second line's support point to the plane equals the
                    // distance between the lines.
                    NormalPlain plane = new NormalPlain("", normal, null, line1.getFirstVector(), PlaneStyle.Regular);
                    steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_44"), null,
                            plane.toText(), text));
                    steps.add(new OutputItem("", null, subSpacer));
                    StepLog distance = explainDistance(plane, line2.getFirstVector().toVector(),
                            CasSteps.getMessage("cas_linearalgebrastraights_45"));
                    steps.addAll(distance.steps);
                    return new StepLog(steps, distance.failed, Boolean.TRUE);
                }
            }
            // Reached when the cross product fails or yields no vector; the partial log is
            // returned as failed.
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        // Only identical or intersecting lines remain, and both have distance zero.
        steps.add(new OutputItem("", null, ItemType.Spacer));
        steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebrastraights_41"), null, "d=0",
                ItemType.FinalResult));
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Tells whether the simplification term, once formatted, contains any digit.
     */
    public static Boolean hasDigitInSimplificationTerm(HashMap<String, String> postedData) throws CalculationException {
        // A missing term yields FALSE without parsing anything.
        if (postedData.get("SimplificationTerm") != null) {
            MathNode term = InputSteps.parse(postedData.get("SimplificationTerm"));
            ArrayList<String> digits = InputSteps.fromArray(
                    new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
            // The check runs on the formatted LaTeX, not the raw input, so only digits in the
            // formatted text count. For example, a term rendered as "x^{2}" contains "2".
            String text = term.formatLatex(false);
            for (String digit : digits) {
                if (text.contains(digit)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static StepLog simplifyExpression(String input, SymbolNode variable, String title) throws CalculationException {
        ItemType subSpacer = ItemType.SubSpacer;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = InputPreprocessor.parseAndRender(input, Boolean.TRUE);
        ResultWithSteps parsed = InputSteps.parseWithSteps(rendered != null ? rendered : input, title);
        MathNode function = parsed.expression;
        steps.addAll(parsed.steps);
        // When no variable is given, x is used for every step.
        SymbolNode usedSymbol = symbol == null ? new SymbolNode(false, "x") : symbol;
        FlaggedExpression first = CasSteps.evaluateSteps(function, usedSymbol, Boolean.FALSE);
        steps.addAll(first.steps);
        if (first.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode firstResult = first.result;
        steps.add(new OutputItem("", null, subSpacer));
        // The second step takes the first result, not the original input, as its base expression.
        FlaggedExpression second = CasSteps.simplifyWithDegree(firstResult, usedSymbol, 2, Boolean.FALSE);
        steps.addAll(second.steps);
        if (second.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode secondResult = second.result;
        steps.add(new OutputItem("", null, subSpacer));
        // The original function is passed along so that function values can be computed at each
        // zero.
        return analyseSignChanges(function, steps, usedSymbol, firstResult, secondResult, Boolean.TRUE);
    }

    /**
     * Solves the first expression for zero, classifies each zero by the sign of the second expression
     * at that point and lists the resulting points of the function.
     */
    public static StepLog analyseSignChanges(MathNode function, ArrayList<OutputItem> previousSteps, SymbolNode variable,
            MathNode firstDerivative, MathNode secondDerivative, Boolean finalResult) throws CalculationException {
        ResultMode none = ResultMode.None;
        ErrorCode logicError = ErrorCode.LogicError;
        ItemType error = ItemType.Error;
        ItemType result = ItemType.Result;
        ItemType text = ItemType.Text;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        // The caller's list is copied, so the list passed in is not extended.
        ArrayList<OutputItem> steps = new ArrayList<>(previousSteps);
        // Substitution is done only on copies of the three expressions.
        MathNode functionCopy = function.copy();
        MathNode firstCopy = firstDerivative.copy();
        MathNode secondCopy = secondDerivative.copy();
        // The candidate points are the zeros of the first expression.
        TermsWithSet zeros = CasSteps.collectTerms(firstCopy, new NumberNode(false, 0.0), "=", symbol,
                CasSteps.getMessage("cas_functions_47"));
        steps.add(zeros.stepItem);
        // Points are classified only when the solution set is finite and non-empty. Otherwise the
        // general_25 error item is appended, but the log is still reported as not failed and
        // complete.
        if (!zeros.failed && !zeros.allSolutions && zeros.solutions.size() != 0) {
            ArrayList<OutputItem> pointSteps = InputSteps.fromArray(new OutputItem[0]);
            ArrayList<String> negativePoints = InputSteps.fromArray(new String[0]);
            ArrayList<String> positivePoints = InputSteps.fromArray(new String[0]);
            ArrayList<String> zeroPoints = InputSteps.fromArray(new String[0]);
            for (int i = 0; i < zeros.solutions.size(); i++) {
                // The second expression is evaluated at each zero, and its sign decides how that
                // zero is classified.
                MathNode secondAtZero = secondCopy.substitute(symbol, zeros.solutions.get(i), true);
                StringBuilder builder = Outlines.builderOf("f^{\\apo\\apo}\\left(");
                String label = Outlines.appendLatex(zeros.solutions.get(i), false, builder, "\\right)=");
                OutputItem valueItem = new OutputItem("", secondAtZero, text, label);
                ArrayList<OutputItem> pointItems = InputSteps.fromArray(new OutputItem[]{valueItem});
                ArrayList<OutputItem> summaryItems = InputSteps.fromArray(new OutputItem[]{new OutputItem(valueItem)});
                FlaggedExpression evaluated = CasSteps.evaluateSides(secondAtZero, symbol);
                pointItems.addAll(evaluated.steps);
                if (!evaluated.failed) {
                    // If the value is not constant it cannot be given a sign, so the zero is
                    // described but added to none of the point lists.
                    if (!evaluated.result.isConstant()) {
                        String message = CasSteps.getMessage("general_27");
                        pointItems.add(new OutputItem(message, null, result));
                        summaryItems.add(pointItems.get(pointItems.size() - 1));
                    } else {
                        // A constant without a numeric basis cannot be compared with zero, so it
                        // is treated as a logic error.
                        if (evaluated.result.toTerm(true).basis == null) {
                            throw new CalculationException(logicError);
                        }
                        Double value = evaluated.result.toTerm(true).basis;
                        // Positive, negative and zero values each get their own message. The same
                        // value is tested again further down to choose the summary list.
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
                        // The function value at the zero becomes the second coordinate of the
                        // point. For example, a zero x=2 with f(2)=-4 is listed as x_1=(2;-4).
                        MathNode functionAtZero = functionCopy.substitute(symbol, zeros.solutions.get(i), true);
                        FlaggedExpression functionValue = CasSteps.evaluateSides(functionAtZero, symbol);
                        // A constant sign was already found here, so failing to evaluate the
                        // function is treated as a logic error, not as a soft failure.
                        if (functionValue.failed) {
                            throw new CalculationException(logicError);
                        }
                        // Points are numbered from 1 using the index of the zero, so the numbers
                        // are not renumbered when a zero is skipped.
                        StringBuilder pointBuilder = Outlines.builderOf("x_{").append(i + 1).append("}=\\left( ")
                                .append(zeros.solutions.get(i).formatLatex(false)).append(";");
                        String pointText = Outlines.appendLatex(functionValue.result, false, pointBuilder, "\\right) ");
                        OutputItem pointItem = new OutputItem("", null, pointText, text);
                        // The substituted expression and the finished point frame the evaluation
                        // steps only when there are steps to frame.
                        if (functionValue.steps.size() > 0) {
                            functionValue.steps.add(0, new OutputItem("", functionAtZero, text));
                            functionValue.steps.add(pointItem);
                        }
                        pointItems.addAll(OutputItem.buildListWithExtra(functionValue.steps,
                                CasSteps.getMessage("general_31"), Boolean.TRUE, Boolean.FALSE,
                                ResultMode.ErrorOrResult,
                                InputSteps.fromArray(new OutputItem[]{new OutputItem(pointItem)})));
                        if (value > 0.0) {
                            positivePoints.add(pointItem.fallbackText);
                        } else if (value < 0.0) {
                            negativePoints.add(pointItem.fallbackText);
                        } else {
                            zeroPoints.add(pointItem.fallbackText);
                        }
                    }
                    // A zero whose evaluation failed adds nothing to the point steps, but its
                    // number is still used up.
                    pointSteps.addAll(OutputItem.buildListWithExtra(pointItems,
                            CasSteps.getFormattedMessage("cas_functions_54_cas_functions_55",
                            new String[]{Outlines.builderOf("").append(i + 1).toString()}), Boolean.TRUE, Boolean.FALSE,
                            none, summaryItems));
                }
            }
            ArrayList<OutputItem> summaryLines = InputSteps.fromArray(new OutputItem[0]);
            // The summary always lists the negative group first, then the positive group, then the
            // zero group.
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
            // Zero-valued points are listed only next to at least one signed group. If every
            // classified zero has value zero, the summary stays empty and ends in the general_25
            // error item.
            if (zeroPoints.size() > 0 && (positivePoints.size() > 0 || negativePoints.size() > 0)) {
                String label = CasSteps.getMessage("cas_functions_58");
                summaryLines.add(new OutputItem(label, null, text));
                for (int j = 0; j < zeroPoints.size(); j++) {
                    String point = zeroPoints.get(j);
                    summaryLines.add(new OutputItem("", null, point, text));
                }
            }
            if (summaryLines.size() > 0) {
                String label = CasSteps.getMessage("general_11");
                // The summary header is a final result only when this analysis stands alone. When
                // it is embedded in a larger analysis, it is a plain result.
                ItemType type = finalResult.booleanValue() ? ItemType.FinalResult : result;
                summaryLines.add(0, new OutputItem(label, null, type));
                if (finalResult) {
                    ItemType spacer = ItemType.Spacer;
                    // The spacer is inserted at index 0 after the header, so it ends up in front
                    // of the header.
                    summaryLines.add(0, new OutputItem("", null, spacer));
                }
            } else {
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

    public static StepLog divisionWithoutRemainder(String input, String title) throws CalculationException {
        ItemType error = ItemType.Error;
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ResultWithSteps parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        DivisionResult division = ExpressionSteps.longDivision(expression, Boolean.FALSE);
        // If the division ends in an error item, only that error is reported, and the log is
        // returned as incomplete without the explanation text.
        if (division.steps.size() > 0
                && ((OutputItem) Outlines.elementFromEnd(division.steps, -1)).itemType == error) {
            ArrayList<OutputItem> divisionSteps = division.steps;
            steps.add(divisionSteps.get(divisionSteps.size() - 1));
            return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
        }
        steps.addAll(OutputItem.message(CasSteps.getMessage("concept_manual_division_without_remainder_heading"),
                CasSteps.getMessage("concept_manual_division_without_remainder_content")));
        steps.add(new OutputItem("", null, ItemType.SubSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("divisionhelpers_30"), null, ItemType.Subtitle));
        steps.addAll(division.steps);
        // The division steps are appended before this check, but an empty list still aborts with a
        // logic error.
        if (division.steps.size() == 0) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        // An error as the last step after the explanation also makes the result incomplete and
        // leaves out the final result line.
        if (division.steps.size() > 0
                && ((OutputItem) Outlines.elementFromEnd(division.steps, -1)).itemType == error) {
            return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
        }
        steps.add(new OutputItem("", null, ItemType.Spacer));
        steps.add(new OutputItem(CasSteps.getMessage("general_11"), null, division.result, ItemType.FinalResult));
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepLog solveEquation(String left, String right, SymbolNode variable, String title) throws CalculationException {
        ItemType finalResult = ItemType.FinalResult;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        String renderedLeft = InputPreprocessor.parseAndRender(left, Boolean.TRUE);
        MathNode leftNode = InputSteps.parse(renderedLeft != null ? renderedLeft : left);
        String renderedRight = InputPreprocessor.parseAndRender(right, Boolean.TRUE);
        MathNode rightNode = InputSteps.parse(renderedRight != null ? renderedRight : right);
        String leftTex = leftNode.formatLatex(false);
        String rightTex = rightNode.formatLatex(false);
        ArrayList<OutputItem> steps = InputSteps.titledSteps(title, null,
                CasSteps.getFormattedMessage("cas_functions_116", new String[]{leftTex, rightTex}));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_117"), null,
                Outlines.concat(leftTex, "=", rightTex), ItemType.Text));
        // The default variable x is chosen after the echo lines are built, so those lines show
        // only the two input sides.
        if (symbol == null) {
            symbol = new SymbolNode(false, "x");
        }
        TermsWithSet solution = CasSteps.compareSides(leftNode, rightNode, "=", symbol);
        steps.add(solution.stepItem);
        steps.add(new OutputItem("", null, ItemType.Spacer));
        OutputItem resultItem;
        // An all-solutions outcome is checked before the empty set. A set that is both empty and
        // flagged as all solutions is therefore reported as all solutions.
        if (solution.allSolutions) {
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_118"), null, finalResult);
        } else if (solution.solutions.size() == 0) {
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_119"), null, finalResult);
        } else {
            if (solution.solutions.size() <= 0) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            resultItem = new OutputItem(CasSteps.getMessage("cas_functions_120"), null,
                    CasSteps.formatResults(solution.solutions, symbol), finalResult);
        }
        steps.add(resultItem);
        // The solver's failure flag is passed through even though a result line has already been
        // added.
        return new StepLog(steps, solution.failed, Boolean.TRUE);
    }

    /**
     * Runs the full function analysis; the two flags stop it after the second or the third degree step.
     */
    public static StepLog analyseStepwiseSolution(String input, SymbolNode variable, boolean stopAfterSecond,
            boolean stopAfterThird, String title) throws CalculationException {
        ItemType subtitle = ItemType.Subtitle;
        ItemType subSpacer = ItemType.SubSpacer;
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = InputPreprocessor.parseAndRender(input, Boolean.TRUE);
        ResultWithSteps parsed = InputSteps.parseWithSteps(rendered == null ? input : rendered, title);
        MathNode function = parsed.expression;
        steps.addAll(parsed.steps);
        if (symbol == null) {
            symbol = new SymbolNode(false, "x");
        }
        // When no variable is given, x is used from here on.
        FlaggedExpression first = CasSteps.evaluateSteps(function, symbol, Boolean.FALSE);
        steps.addAll(first.steps);
        if (first.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        MathNode firstResult = first.result;
        steps.add(new OutputItem("", null, subSpacer));
        FlaggedExpression second = CasSteps.simplifyWithDegree(first.result, symbol, 2, Boolean.FALSE);
        steps.addAll(second.steps);
        if (second.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        if (stopAfterSecond) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        MathNode secondResult = second.result;
        steps.add(new OutputItem("", null, subSpacer));
        FlaggedExpression third = CasSteps.simplifyWithDegree(second.result, symbol, 3, Boolean.FALSE);
        steps.addAll(third.steps);
        if (third.failed) {
            return new StepLog(steps, Boolean.TRUE, Boolean.TRUE);
        }
        if (stopAfterThird) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        MathNode thirdResult = third.result;
        steps.add(new OutputItem("", null, subSpacer));
        // From here on, each section gets a fresh empty list, and a failing section ends the run
        // as not failed and complete, keeping all earlier steps.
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
        // The sign-change section uses the first and second degree results.
        StepLog signChanges = analyseSignChanges(function, InputSteps.fromArray(new OutputItem[0]), symbol,
                firstResult, secondResult, Boolean.FALSE);
        steps.addAll(signChanges.steps);
        if (signChanges.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        steps.add(new OutputItem("", null, subSpacer));
        steps.add(new OutputItem(CasSteps.getMessage("cas_functions_136"), null, subtitle, Boolean.TRUE));
        // The sign-case section uses the second and third degree results, one degree higher than
        // the sign-change section.
        StepLog signCases = explainSignCases(function, InputSteps.fromArray(new OutputItem[0]), symbol,
                secondResult, thirdResult, Boolean.FALSE);
        steps.addAll(signCases.steps);
        if (signCases.failed) {
            return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
        }
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepLog processGeoInputs(ArrayList<VariableList> variables, ArrayList<StringTriple> inputs,
            String title) throws CalculationException {
        // The variable list is copied before it is passed to the solver. A null list stays null.
        ArrayList<VariableList> variablesCopy = variables == null ? null : new ArrayList<>(variables);
        ArrayList<NamedValue> values = InputSteps.fromArray(new NamedValue[0]);
        for (StringTriple input : inputs) {
            String value = input.value;
            // Null or empty values are skipped, so those names are left to the solver as unknowns.
            if (value != null && !value.equals("")) {
                MathNode parsed = InputSteps.parse(input.value.toString());
                if (parsed == null) {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                // Every given value must reduce to a constant. Symbolic inputs are rejected with
                // NonNumericGeoInputDetected, not with LogicError.
                if (!parsed.isConstant()) {
                    throw new CalculationException(ErrorCode.NonNumericGeoInputDetected);
                }
                values.add(new NamedValue(input.name, parsed));
            }
        }
        ArrayList<String> assignments = InputSteps.fromArray(new String[0]);
        for (NamedValue namedValue : values) {
            MathNode value = namedValue.value;
            if (value != null) {
                assignments.add(namedValue.name + "=" + value.formatLatex(false));
            }
        }
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title, assignments);
        steps.addAll(FormulaSystemSolver.solveSystem(variablesCopy, values));
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepLog expandExpression(String input, SymbolNode variable, String title) throws CalculationException {
        SymbolNode symbol;
        if (variable == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(variable);
        }
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        String rendered = InputPreprocessor.parseAndRender(input, Boolean.TRUE);
        ResultWithSteps parsed = InputSteps.parseWithSteps(rendered != null ? rendered : input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        // When no variable is given, x is used for the expansion.
        steps.addAll(CasSteps.expandSteps(expression, symbol == null ? new SymbolNode(false, "x") : symbol,
                Boolean.TRUE).steps);
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepLog expandTerms(String input, String title) throws CalculationException {
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ResultWithSteps parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        FlaggedExpression expanded = ExpressionSteps.inverseSteps(expression, Boolean.TRUE);
        steps.addAll(expanded.steps);
        return new StepLog(steps, expanded.failed, Boolean.TRUE);
    }

    public static StepLog matrixMultiplySteps(String first, String second, String title) throws CalculationException {
        MathNode firstNode = InputSteps.parse(first);
        MathNode secondNode = InputSteps.parse(second);
        ArrayList<OutputItem> steps = InputSteps.titledSteps(title, null, CasSteps.getFormattedMessage("cas_matrices_4",
                new String[]{firstNode.formatLatex(false), secondNode.formatLatex(false)}));
        ValuedSteps product = ExpressionSteps.scalarMultipleSteps(firstNode, secondNode, Boolean.TRUE);
        // A null product means the operands cannot be multiplied, which is reported as wrong
        // input.
        if (product == null) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        steps.addAll(product.steps);
        // The log is always marked incomplete, even when steps were produced.
        return new StepLog(steps, false, Boolean.FALSE);
    }

    public static StepLog vectorCrossProduct(String lineInput, String planeInput, String title) throws CalculationException {
        ErrorCode logicError = ErrorCode.LogicError;
        if (ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(lineInput, true)) == null) {
            throw new CalculationException(logicError);
        }
        StraightLine line = ExpressionSteps.parseLabeledFormula(Tokenizer.tokenize(lineInput, true));
        if (ExpressionSteps.firstParse(Tokenizer.tokenize(planeInput, true)) == null) {
            throw new CalculationException(logicError);
        }
        Plane plane = ExpressionSteps.firstParse(Tokenizer.tokenize(planeInput, true));
        // The line must be three-dimensional; the plane is checked only for being parseable.
        if (line.getForm() != Dimension.D3) {
            throw new CalculationException(logicError);
        }
        ArrayList<OutputItem> steps = InputSteps.headerSteps(title,
                InputSteps.fromArray(new String[]{line.toTex(), plane.toText()}));
        Boolean showSteps = Boolean.TRUE;
        // The same flag is passed for both step options, so either both kinds of detail are shown
        // or neither.
        steps.addAll(buildPlaneIntersectionSteps(plane, line, showSteps, showSteps).stepLog.steps);
        return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepLog simplifyRationalTerms(String input, String title) throws CalculationException {
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        ResultWithSteps parsed = InputSteps.parseWithSteps(input, title);
        MathNode expression = parsed.expression;
        steps.addAll(parsed.steps);
        FlaggedExpression simplified = ExpressionSteps.simplifySteps(expression, Boolean.TRUE);
        steps.addAll(simplified.steps);
        return new StepLog(steps, simplified.failed, Boolean.TRUE);
    }

    /**
     * Finds a point on the given plane by setting all but one coordinate to fixed values and solving for the rest.
     */
    public static PointWithSteps buildStepsForForm(Plane plane, Boolean showSteps) throws CalculationException {
        ItemType text = ItemType.Text;
        ErrorCode logicError = ErrorCode.LogicError;
        ItemType subtitle = ItemType.Subtitle;
        Integer zero = 0;
        ArrayList<OutputItem> steps = InputSteps.fromArray(new OutputItem[0]);
        if (showSteps) {
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_34"), null, subtitle));
        }
        // A parameter form is first converted to coordinate form. The recursion then runs without
        // its own heading, and a failed conversion returns no point.
        if (plane instanceof VectorParameterForm) {
            PairResult converted = convertLineForms(EquationForm.CoordinateForm, EquationForm.Formless, plane, plane);
            steps.addAll(converted.steps);
            if (converted.failed) {
                return new PointWithSteps(steps, null);
            }
            PointWithSteps inner = buildStepsForForm(converted.form, Boolean.FALSE);
            steps.addAll(inner.steps);
            return new PointWithSteps(steps, inner.point);
        }
        if (plane instanceof CoordinatePlain) {
            CoordinatePlain coordinatePlane = (CoordinatePlain) plane;
            RelationNode equation = coordinatePlane.toEquation();
            IndexList indexList = coordinatePlane.getIndexList();
            // Two of the three coordinates are set to zero, leaving an equation in one variable.
            // For example, 2x+3y+4z=8 with x=y=0 gives z=2, so the point is (0,0,2).
            RelationNode reduced = (RelationNode) ((RelationNode) equation.substitute(
                    coordinatePlane.evaluateAt(indexList.indices.get(0)), new NumberNode(false, 0.0), false))
                    .substitute(coordinatePlane.evaluateAt(indexList.indices.get(1)), new NumberNode(false, 0.0), false);
            SymbolNode solveFor = coordinatePlane.evaluateAt(indexList.index);
            TermsWithSet solution = CasSteps.solveForVariable(reduced.left, reduced.right, "=", solveFor, -1);
            // An empty, unrestricted or failed solution means no unique point exists for the
            // chosen coordinate, which is treated as a logic error.
            if (solution.failed || solution.solutions.size() == 0 || solution.allSolutions) {
                throw new CalculationException(logicError);
            }
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_35"), null, text));
            steps.add(solution.stepItem);
            NumberNode zeroNode = new NumberNode(false, 0.0);
            ArrayList<MathNode> coordinates = InputSteps.fromArray(new MathNode[]{zeroNode, zeroNode, zeroNode});
            // The free coordinate's index is 1-based, so it is shifted by one to address the list.
            coordinates.set(indexList.index.intValue() - 1, solution.solutions.get(0));
            PointList point = new PointList(coordinates);
            steps.add(new OutputItem(CasSteps.getMessage("general_44"), null, point.toTex(), subtitle));
            return new PointWithSteps(steps, point);
        }
        if (plane instanceof NormalPlain) {
            NormalPlain normalPlane = (NormalPlain) plane;
            ExpressionListFlag zeroEquation = ExpressionSteps.zeroEquationSteps(normalPlane);
            steps.addAll(zeroEquation.steps);
            MathNode expression = zeroEquation.expression;
            if (expression == null) {
                return new PointWithSteps(steps, null);
            }
            // The first two coordinates are set to 1 and the equation is solved for the third, so
            // the point always has the shape (1,1,z).
            RelationNode equation = (RelationNode) ((RelationNode) new RelationNode(Boolean.FALSE, "=", expression,
                    new NumberNode(false, 0.0))
                    .substitute(normalPlane.getMatrix().getCell(zero, zero), new NumberNode(false, 1.0), false))
                    .substitute(normalPlane.getMatrix().getCell(zero, 1), new NumberNode(false, 1.0), false);
            TermsWithSet solution = CasSteps.solveForVariable(equation.left, equation.right, "=",
                    (SymbolNode) normalPlane.getMatrix().getCell(zero, 2), -1);
            // As with the coordinate form, anything but a concrete solution for the third
            // coordinate is a logic error.
            if (solution.failed || solution.solutions.size() == 0 || solution.allSolutions) {
                throw new CalculationException(logicError);
            }
            steps.add(new OutputItem(CasSteps.getMessage("cas_linearalgebraplains_37"), null, text));
            steps.add(solution.stepItem);
            NumberNode one = new NumberNode(false, 1.0);
            PointList point = new PointList(InputSteps.fromArray(new MathNode[]{one, one, solution.solutions.get(0)}));
            steps.add(new OutputItem(CasSteps.getMessage("general_44"), null, point.toTex(), subtitle));
            return new PointWithSteps(steps, point);
        }
        System.exit(4);
        return null;
    }
}
