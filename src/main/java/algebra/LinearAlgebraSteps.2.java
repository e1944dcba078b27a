package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

// Builds the step lists for linear algebra problems: points in planes and on lines,
// intersections of lines with planes and normal lines of functions.
public class LinearAlgebraSteps {
    // Overi, ci bod lezi v rovine.
    public static StepLog buildPlaneSteps(String pointStr, String formString, String namesLatex) throws CalculationException {
        StepType FinalResult = StepType.FinalResult;
        StepType Spacer = StepType.Spacer;
        StepType Subtitle = StepType.Subtitle;
        ErrorCode LogicError = ErrorCode.LogicError;
        StepType Error = StepType.Error;

        // This parse only validates the input. The result used below comes from the second parse.
        if (ExpressionSteps.firstParse(LatexParser.tokenize(formString, true)) == null) {
            throw new CalculationException(LogicError);
        }
        StepSource source = ExpressionSteps.firstParse(LatexParser.tokenize(formString, true));

        // As above, the first parse of the point only checks that it is readable.
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        PointList pointList = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true));
        // The plane test needs a point with three coordinates. Any other dimension is rejected.
        if (pointList.getDimension() != Dimension.D3 || pointList.getDimension() == Dimension.Invalid) {
            throw new CalculationException(LogicError);
        }

        ArrayList<Step> steps = Lists.headerSteps(namesLatex, Lists.listOf(source.toText(), pointList.toTex()));
        if (source instanceof VectorParameterForm) {
            VectorParameterForm a = (VectorParameterForm) source;

            RelationNode relation = new RelationNode(false, "=", pointList.toVector(), a.toExpression());
            steps.add(new Step(Messages.text("cas_linearalgebraplains_22"), relation, Subtitle));

            ArrayList<Evaluator> matrix = Lists.listOf();
            // This builds one equation per coordinate, point_i = sum_i + first_i·s + second_i·t,
            // giving a 3×2 system in the two parameters.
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

            PairListState tuples = Messages.solveSystem(matrixExpression);
            steps.addAll(tuples.items);

            // flagTwo ends the check at once with the negative message.
            if (tuples.flagTwo) {
                steps.add(new Step(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            }

            // The point lies in the plane when the system is consistent. That means either flagOne
            // is set or exactly two solution values are found, one per parameter.
            if (tuples.flagOne || tuples.context.solutions.size() == 2) {
                steps.add(new Step("", null, Spacer));
                steps.add(new Step(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new Step(Messages.text("general_42"), null, Error));
            }

            return new StepLog(steps, false, true);
        }
        if (source instanceof CoordinatePlain) {
            CoordinatePlain n = (CoordinatePlain) source;

            RelationNode expr = n.toEquation();
            n.getNormalVector();
            // Each coordinate is substituted in turn, x, y, then z. A missing variable passes null
            // as the symbol to replace.
            RelationNode substitutedExpr1 = (RelationNode) expr.substitute(n.xVariable == null ? null : new SymbolNode(n.xVariable), pointList.getPoint(0), false);
            RelationNode substitutedExpr2 = (RelationNode) substitutedExpr1.substitute(n.yVariable == null ? null : new SymbolNode(n.yVariable), pointList.getPoint(1), false);
            RelationNode substitutedExpr3 = (RelationNode) substitutedExpr2.substitute(n.zVariable == null ? null : new SymbolNode(n.zVariable), pointList.getPoint(2), false);

            // The equation contains no unknown after substitution, so it is solved against an
            // empty-named symbol. done means it holds, and then the point lies in the plane.
            TermsWithSet logState = Messages.solveEquation(substitutedExpr3.left, substitutedExpr3.right, "=", new SymbolNode(false, ""), -1);
            steps.add(new Step(Messages.text("general_43"), null, Subtitle));
            steps.add(logState.kind);

            if (logState.expanded) {
                steps.add(new Step(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            } else if (logState.done) {
                steps.add(new Step("", null, Spacer));
                steps.add(new Step(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new Step(Messages.text("general_42"), null, Error));
            }
            return new StepLog(steps, false, true);
        }
        if (source instanceof NormalPlain) {
            NormalPlain n = (NormalPlain) source;

            // The whole point vector replaces the point variable of the normal form, which leaves
            // a relation between numbers.
            MathNode expr = n.getEquation().substitute(n.getPointVariable(), pointList.toVector(), true);

            steps.add(new Step(Messages.text("general_43"), null, Subtitle));
            ExpressionListFlag result = ExpressionSteps.simplifyExpression(expr);
            steps.addAll(result.steps);

            if (result.failed) {
                steps.add(new Step(Messages.text("general_42"), null, Error));
                return new StepLog(steps, false, true);
            }

            // Simplification must keep the relation. Any other node shape is treated as a logic
            // error.
            if (!(result.value instanceof RelationNode)) {
                throw new CalculationException(LogicError);
            }

            RelationNode relation = (RelationNode) result.value;

            // The point lies in the plane only when both simplified sides match.
            if (relation.left.matches(relation.right)) {
                steps.add(new Step("", null, Spacer));
                steps.add(new Step(Messages.text("general_41"), null, FinalResult));
            } else {
                steps.add(new Step(Messages.text("general_42"), null, Error));
            }

            return new StepLog(steps, false, true);
        }

        System.exit(3);
        return null;
    }

    // Overi, ci bod lezi na priamke.
    public static StepLog buildLineSteps(String pointStr, String formStr, String namesLatex) throws CalculationException {
        Dimension Invalid = Dimension.Invalid;
        ErrorCode LogicError = ErrorCode.LogicError;
        if (ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(formStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        StraightForm form = ExpressionSteps.parseLabeledFormula(LatexParser.tokenize(formStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true)) == null) {
            throw new CalculationException(LogicError);
        }
        PointList points = ExpressionSteps.parseGroups(LatexParser.tokenize(pointStr, true));
        // The point and the line must have the same dimension, 2D or 3D, and neither may be
        // invalid.
        if (points.getDimension() != form.getForm() || points.getDimension() == Invalid || form.getForm() == Invalid) {
            throw new CalculationException(LogicError);
        }

        TermFlagPair pair = buildStraightSteps(form, points, null, true);
        StepLog log = pair.term;
        ArrayList<Step> steps = Lists.headerSteps(namesLatex, Lists.listOf(form.toTex(), points.toTex()));
        steps.addAll(log.steps);
        return new StepLog(steps, log.verbose, log.trace);
    }

    // Zostavi postup overenia bodu na priamke; vrati aj, ci bod na priamke lezi.
    public static TermFlagPair buildStraightSteps(StraightForm form, PointList points, String heading, Boolean forceFull) throws CalculationException {
        StepType FinalResult = StepType.FinalResult;
        StepType Result = StepType.Result;
        StepType Spacer = StepType.Spacer;
        // An empty heading is treated like null, which selects the default title.
        heading = Lists.nullIfEmpty(heading);
        Integer Zero = 0;
        ArrayList<Step> steps = Lists.listOf();
        RelationNode relation = new RelationNode(false, "=", points.toVector(), form.toExpression());
        steps.add(new Step(heading == null ? Messages.text("cas_linearalgebrastraights_15") : heading, relation, StepType.Subtitle));

        ArrayList<Evaluator> matrix = Lists.listOf();
        // A 2D line gives two coordinate equations. Every other form gives three.
        Integer end = form.getForm() == Dimension.D2 ? 2 : 3;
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

        PairListState tuples = Messages.solveSystem(matrixExpression);
        steps.addAll(tuples.items);

        // The point is on the line when the system is consistent, meaning flagOne is set or a
        // single parameter value is found.
        if (tuples.flagOne || tuples.context.solutions.size() == 1) {
            if (forceFull) {
                steps.add(new Step("", null, Spacer));
            }
            // With forceFull the verdict is a final result preceded by a spacer. Otherwise it is a
            // plain result, so it can be embedded in a larger derivation.
            steps.add(new Step(Messages.text("cas_linearalgebrastraights_16"), null, forceFull ? FinalResult : Result));
            return new TermFlagPair(new StepLog(steps, false, true), true);
        }

        if (forceFull) {
            steps.add(new Step("", null, Spacer));
        }
        steps.add(new Step(Messages.text("cas_linearalgebrastraights_17"), null, forceFull ? FinalResult : Result));
        return new TermFlagPair(new StepLog(steps, false, true), false);
    }

    // Zostavi postup hladania priesecnika priamky a roviny.
    public static TermFlagRuleState buildPlaneIntersectionSteps(StepSource entityA, StraightForm entityB, Boolean clean, Boolean focusSolution) throws CalculationException {
        StepType Text = StepType.Text;
        StepType Result = StepType.Result;
        StepType Subtitle = StepType.Subtitle;
        StepType SubSpacer = StepType.SubSpacer;
        StepType FinalResult = StepType.FinalResult;
        StepType Spacer = StepType.Spacer;
        Integer Zero = 0;
        ArrayList<Step> steps = Lists.listOf();

        // Any plane form other than coordinate form is converted first. If the conversion fails,
        // the steps so far are returned with a false flag and no point.
        if (!(entityA instanceof CoordinatePlain)) {
            PairResult pair = LinearAlgebraSteps.convertLineForms(EquationForm.CoordinateForm, EquationForm.Formless, entityA, entityA);
            steps.addAll(pair.steps);
            if (pair.failed) {
                return new TermFlagRuleState(new StepLog(steps, false, true), false, null);
            }
            steps.add(new Step("", null, SubSpacer));

            entityA = pair.converted;
        }
        CoordinatePlain n = (CoordinatePlain) entityA;

        // The line's coordinates, start_i + dir_i·t, are substituted into a·x + b·y + c·z = d. For
        // example, the plane x+y+z = 3 and the line (1,0,0)+t(1,1,1) give 1(1+t)+1(0+t)+1(0+t) =
        // 3, so t = 2/3.
        MathNode leftSide = new OperatorNode(false, "+",
                Lists.listOf(
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getXCoefficient(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, Zero, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, Zero, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false),
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getYCoefficient(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, 1, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, 1, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false),
                        new OperatorNode(false, "⋅",
                                Lists.listOf(
                                        n.getZCoefficient(), new ParenthesisNode(false, new OperatorNode(false, "+",
                                                Lists.listOf(
                                                        entityB.getFirstVector().getElement(Zero, 2, "+"),
                                                        new SubtermNode(false, entityB.getSecondVector().getElement(Zero, 2, "⋅"), entityB.getStartPoint(), null)),
                                                false), false)),
                                false)),
                false);

        MathNode rightSide = n.getConstant();
        RelationNode relation = new RelationNode(false, "=", leftSide, rightSide);
        relation = new RelationNode(relation);
        // The step receives its own copy of the relation.
        steps.add(new Step(Messages.text("cas_linearalgebrastraights_25"), relation.copy(), StepType.Subtitle));

        // The equation is solved for the line parameter.
        TermsWithSet logState = Messages.solveEquation(relation.left, relation.right, "=", entityB.getStartPoint(), -1);
        steps.add(logState.kind);

        if (logState.expanded) {
            return new TermFlagRuleState(new StepLog(steps, true, true), false, null);
        }
        // When the solver reports done, a final verdict is returned with a true flag and no
        // intersection point.
        if (logState.done) {
            steps.add(new Step("", null, Spacer));
            steps.add(new Step(Messages.text("cas_linearalgebrastraights_26"), null, FinalResult));
            return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
        }

        // No parameter value satisfies the equation. This also ends with a true flag and no point.
        if (logState.nodes.size() == 0) {
            steps.add(new Step("", null, Spacer));
            steps.add(new Step(Messages.text("cas_linearalgebrastraights_27"), null, FinalResult));
            return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
        }

        if (logState.nodes.size() > 0) {
            // Without clean, only the verdict is emitted and no point is computed.
            if (!clean) {
                steps.add(new Step("", null, Spacer));
            }
            StepType type = clean ? Result : FinalResult;
            steps.add(new Step(Messages.text("cas_linearalgebrastraights_28"), null, type));
            if (!clean) {
                return new TermFlagRuleState(new StepLog(steps, false, true), false, null);
            }

            // Only the first solution is used. An extra note is added when there are more.
            MathNode t0Term = logState.nodes.get(0);
            if (logState.nodes.size() != 1) {
                steps.add(new Step(Messages.text("general_39"), null, Text));
            }

            steps.add(new Step("", null, SubSpacer));
            steps.add(new Step(Messages.text("general_45"), null, Subtitle));
            MathNode calculatePoint = entityB.toExpression().copy();
            // The parameter value is wrapped in parentheses when needed, so that a negative or
            // compound value multiplies as one factor.
            calculatePoint = calculatePoint.substitute(entityB.getStartPoint(), Messages.needsParentheses(t0Term) ? new ParenthesisNode(false, t0Term, false) : t0Term, true);
            steps.add(new Step(Messages.text("cas_linearalgebrastraights_31"), calculatePoint, Text));

            ExpressionListFlag e = ExpressionSteps.simplifyExpression(calculatePoint);
            steps.addAll(e.steps);

            if (e.failed) {
                return new TermFlagRuleState(new StepLog(steps, true, true), false, null);
            }

            // Substituting into the line expression must simplify to a vector. Anything else is a
            // logic error.
            if (!(e.value instanceof MatrixNode)) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            PointList intersectionPoint = ((MatrixNode) e.value).toVector();

            // With focusSolution the point is shown as the final result after a spacer. Otherwise
            // it is an intermediate result.
            if (focusSolution) {
                steps.add(new Step("", null, Spacer));
            }
            steps.add(new Step(Messages.text("general_46"), null, intersectionPoint.toTex(), focusSolution ? FinalResult : Result));

            return new TermFlagRuleState(new StepLog(steps, false, true), false, intersectionPoint);
        }

        return new TermFlagRuleState(new StepLog(steps, false, true), true, null);
    }

    // Zostavi postup hladania normaly funkcie v danom bode.
    public static StepLog buildLinearFunctionSteps(String leftEquation, SymbolNode dependentSymbol, String rightEquation, String namesLatex) throws CalculationException {
        StepType SubSpacer = StepType.SubSpacer;
        ResultMode ErrorOrResult = ResultMode.ErrorOrResult;
        StepType Text = StepType.Text;
        // The given symbol is wrapped in a new node, so later changes to x do not reach the
        // caller's node.
        SymbolNode x = dependentSymbol != null ? new SymbolNode(dependentSymbol) : null;

        // If rendering returns null, the raw input is parsed instead.
        String input = MathUtils.parseAndRender(leftEquation, true);
        MathNode f = Lists.parseExpression(input == null ? leftEquation : input);
        MathNode g = Lists.parseExpression(rightEquation);

        // g is the x-coordinate of the point, so it must not contain variables.
        if (!g.isConstant()) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        ArrayList<Step> steps = Lists.taskSteps(namesLatex, null, Messages.formatText("cas_functions_106", new String[] {f.formatLatex(false), g.formatLatex(false)}));

        // The default variable x is chosen only after the task header has been built. It must be
        // set before differentiation, because both the derivative and every later substitution use
        // it.
        if (x == null) {
            x = new SymbolNode(false, "x");
        }

        // 1. Vrati derivaciu funkcie
        ExpressionListFlag fX = Messages.differentiate(f, x, false);

        steps.addAll(fX.steps);
        if (fX.failed) {
            return new StepLog(steps, true, true);
        }
        steps.add(new Step("", null, SubSpacer));

        // Substituting the point's x-coordinate g into f gives the y-coordinate of the point on
        // the graph. For example, f = x² and g = 2 give y = 4.
        MathNode substitutedF = f.substitute(x, g, true);

        ExpressionListFlag yForm = Messages.evaluate(substitutedF);
        if (yForm.failed) {
            return new StepLog(steps, true, true);
        }
        Step finalF = new Step("", yForm.value, Text, "y=");

        Step hUXStep = new Step(
                "",
                yForm.value,
                null,
                Text,
                TextBuilders.appendLatexWith(g, false, TextBuilders.builderOf("f\\left( "), "\\right) ="),
                "",
                "",
                0,
                null,
                null,
                false,
                null,
                false,
                true);
        // The f(g)= header goes at the front so the expanded evaluation reads from it. A separate
        // copy of it is passed as the extra step, so the two are distinct objects.
        yForm.steps.add(0, hUXStep);
        steps.addAll(
                Step.buildListWithExtra(
                        yForm.steps,
                        Messages.text("general_36"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                new Step(hUXStep))));

        steps.add(finalF);

        MathNode yF = yForm.value;

        // 3. Vrati T
        ExpressionListFlag tForm = Messages.evaluate(fX.value.substitute(x, g, true));
        if (tForm.failed) {
            return new StepLog(steps, true, true);
        }
        Step finalT = new Step("", tForm.value, Text, "m_t=");

        Step functionTSolutionStep = new Step(
                "",
                tForm.value,
                null,
                Text,
                TextBuilders.appendLatexWith(g, false, TextBuilders.builderOf("f^{\\apo}\\left( "), "\\right) ="),
                "",
                "",
                0,
                null,
                null,
                false,
                null,
                false,
                true);
        // Same pattern as for f(g): the f'(g)= header leads the evaluation list, and a copy of it
        // is the extra step.
        tForm.steps.add(0, functionTSolutionStep);
        steps.addAll(
                Step.buildListWithExtra(
                        tForm.steps,
                        Messages.text("general_37"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                new Step(functionTSolutionStep))));

        steps.add(finalT);

        // 4. Vrati N
        MathNode mT = tForm.value;
        // The quotient 1 ÷ m_t is built unevaluated, so the evaluation steps below start from it
        // and the last step shows its simplified value.
        MathNode mN = new OperatorNode(false, "÷", Lists.listOf(new NumberNode(true, 1.0), mT), false);

        ExpressionListFlag nForm = Messages.evaluate(mN);
        Step nFinalStep = new Step("", mN, null, Text, "m_{n}=-\\frac{1}{m_t}=", "", "", 0, null, null, false, null, false, true);

        nForm.steps.add(0, new Step(nFinalStep));

        // nForm.steps already holds the copy inserted just above, so the size test always passes
        // and the suffix is always set. The copy at index 0 was made earlier and keeps an empty
        // suffix. Only nFinalStep itself, passed as the extra step, carries "=value".
        nFinalStep.suffix = nForm.steps.size() > 0 ? TextBuilders.appendLatex(nForm.value, false, TextBuilders.builderOf("=")) : "";
        steps.addAll(
                Step.buildListWithExtra(
                        nForm.steps,
                        Messages.text("cas_functions_109"),
                        true,
                        true,
                        ErrorOrResult,
                        Lists.listOf(
                                nFinalStep)));

        if (nForm.failed) {
            return new StepLog(steps, true, true);
        }
        MathNode nF = nForm.value;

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

        steps.add(new Step("", null, SubSpacer));

        steps.add(new Step(Messages.text("general_20"), null, "y=m\\cdot x+n", StepType.Subtitle));
        // 6. Vypise formu priamky y = mnx + n so substituovanim mn
        MathNode calculation = f1Form.substitute(new SymbolNode(false, "m_n"), nF, true);
        steps.add(new Step(Messages.text("general_21"), calculation.copy(), Text));

        // 7. nahradi x a y ziskanymi formami
        MathNode f2Int = calculation.substitute(new SymbolNode(false, "x"), g, true).substitute(new SymbolNode(false, "y"), yF, true);
        steps.add(new Step(Messages.text("general_22"), f2Int.copy(), Text));

        // 8. Vypocita n
        RelationNode nFormula = (RelationNode) f2Int;
        TermsWithSet log = Messages.solveEquationTitled(nFormula.left, nFormula.right, "=", new SymbolNode(false, "n"), -1, Messages.text("general_23"));

        steps.add(log.kind);
        // The line is written out only when n has exactly one solution and the solver did not
        // report done.
        if (log.nodes.size() != 1 || log.done) {
            return new StepLog(steps, false, true);
        }

        if (log.expanded) {
            return new StepLog(steps, false, true);
        }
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

        // m_n is replaced first and n second. Both are named symbols in the template, so each
        // substitution only touches its own symbol.
        lineInterceptS = lineInterceptS.substitute(new SymbolNode(false, "m_n"), nF, true);
        lineInterceptS = lineInterceptS.substitute(new SymbolNode(false, "n"), log.nodes.get(0), true);
        steps.add(new Step(Messages.text("general_24"), lineInterceptS.copy(), Text, TextBuilders.appendAll(TextBuilders.builderOf("t_{n}("), x.name, ")=")));

        steps.add(new Step("", null, StepType.Spacer));
        steps.add(new Step(Messages.text("general_11"), lineInterceptS.copy(), StepType.FinalResult, TextBuilders.appendAll(TextBuilders.builderOf("t_{n}("), x.name, ")=")));
        return new StepLog(steps, false, true);
    }
}
