package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class LinearAlgebraSteps {
    public static StepResult2 crossProductSteps(String firstVector, String secondVector, String taskDescription, Boolean swapped, Boolean showFullDetail) throws CalculationException {
        StepSource firstLineEquation = UnitUtils.firstParse(LatexParser.tokenize(firstVector, true));
        if (firstLineEquation == null)
            throw new CalculationException(ErrorCode.LogicError);
        StepSource secondLineEquation = UnitUtils.firstParse(LatexParser.tokenize(secondVector, true));
        if (secondLineEquation == null)
            throw new CalculationException(ErrorCode.LogicError);

        ArrayList<Step> steps = Expressions.listOf(new Step[0]);

        if (showFullDetail)
            steps = Expressions.buildTaskSteps(taskDescription, Expressions.listOf(
                    firstLineEquation.toText(),
                    secondLineEquation.toText()
            ));

        // The first input must end up in coordinate form and the second in parametric form. The
        // casts below rely on that order of results.
        PairResult partResult1 = convertLineForms(EquationForm.CoordinateForm, EquationForm.ParameterForm, firstLineEquation, secondLineEquation);
        steps.addAll(partResult1.steps);
        if (partResult1.failed)
            return new StepResult2(steps, true, false);
        CoordinatePlain firstCoordinateLineEquation = (CoordinatePlain) partResult1.first;
        VectorParameterForm secondVectorLineEquation = (VectorParameterForm) partResult1.second;

        //region krok 1 - sestaveni soustavy rovnic
        Equation eq = new Equation(
                false,
                "=",
                new Operation(
                        false,
                        "+",
                        Expressions.listOf(
                                // vzorec: a * (u_1 + t u_2 + s v_2)
                                new Operation(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getXCoefficient(),
                                                new ParenthesisNode(
                                                        false,
                                                        new Operation(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getEntry(0, 0, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getEntry(0, 0, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getEntry(0, 0, "\u22c5"),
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
                                new Operation(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getYCoefficient(),
                                                new ParenthesisNode(
                                                        false,
                                                        new Operation(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getEntry(0, 1, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getEntry(0, 1, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getEntry(0, 1, "\u22c5"),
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
                                new Operation(
                                        false,
                                        "\u22c5",
                                        Expressions.listOf(
                                                firstCoordinateLineEquation.getZCoefficient(),
                                                new ParenthesisNode(
                                                        false,
                                                        new Operation(
                                                                false,
                                                                "+",
                                                                Expressions.listOf(
                                                                        secondVectorLineEquation.getSumVector().getEntry(0, 2, "+"),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getFirstVector().getEntry(0, 2, "\u22c5"),
                                                                                secondVectorLineEquation.getStartPoint(),
                                                                                null
                                                                        ),
                                                                        new SubtermNode(
                                                                                false,
                                                                                secondVectorLineEquation.getSecondVector().getEntry(0, 2, "\u22c5"),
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
        steps.add(new Step(
                Messages.getString("cas_linearalgebraplains_7"),
                eq.copy(),
                StepType.Subtitle
        ));

        // Solves for the start-point parameter. The expanded flag aborts, and done means the
        // equation holds for every parameter value. An empty solution list falls through to the
        // last branch.
        TermsWithSet partResult = Messages.solveEquation(
                eq.left, eq.right,
                "=",
                secondVectorLineEquation.getStartPoint(),
                -1
        );
        steps.add(partResult.kind);
        if (partResult.expanded)
            return new StepResult2(steps, true, false);
        Step finalStep;
        if (partResult.done) {
            // An identity means every point of the second form lies in the first.
            steps.add(new Step("", null, StepType.Spacer));
            finalStep = new Step(Messages.getString("cas_linearalgebraplains_8"), null, StepType.FinalResult);
        } else if (partResult.nodes.size() != 0) {
            // This can never hold inside a size != 0 branch. It only guards against a negative
            // size.
            if (partResult.nodes.size() <= 0)
                throw new CalculationException(ErrorCode.LogicError);
            // If the cross product is not swapped, only the type of result is reported and the
            // method returns early. The explicit intersection line is built only when swapped is
            // true.
            if (!swapped)
                steps.add(new Step("", null, StepType.Spacer));
            steps.add(new Step(Messages.getString("cas_linearalgebraplains_10"), null, swapped ? StepType.Result : StepType.FinalResult));
            if (!swapped)
                return new StepResult2(steps, false, false);
            Expression xEquation = partResult.nodes.get(0);
            // More than one solution was found; only the first one is carried forward, and a
            // notice is added.
            if (partResult.nodes.size() != 1)
                steps.add(new Step(Messages.getString("general_39"), null, StepType.Text));

            Variable fractionSource = secondVectorLineEquation.getEndPoint();
            Variable fractionVariable = fractionSource == null ? null : new Variable(fractionSource);

            // a fraction whose numerator holds exactly one term with the parameter is split into that term and the rest
            FractionSplit fractionSplit;
            splitFraction:
            {
                // The split needs a two-operand division whose numerator needs parentheses and
                // depends on the end-point parameter, while the denominator does not. Anything
                // else keeps the expression unchanged with failed = false.
                if (xEquation instanceof Operation) {
                    Operation fraction = (Operation) xEquation;
                    if (fraction.operator.equals("\u00f7") && fraction.operands.size() == 2 && Messages.needsParentheses(fraction.operands.get(0))
                            && fraction.operands.get(0).differentiate(fractionVariable, false).dependent) {
                        Expression denominator = (Expression) TextBuilders.getRelative(fraction.operands, -1);
                        int index = 0;
                        if (!denominator.differentiate(fractionVariable, false).dependent) {
                            ArrayList<Expression> numeratorTerms = Messages.splitTerms(fraction.operands.get(0));
                            Operation variablePart = null;
                            // Terms depending on the parameter are removed as they are found, so
                            // the index only advances on constant terms. A second dependent term
                            // makes the split fail.
                            while (index < numeratorTerms.size()) {
                                if (numeratorTerms.get(index).differentiate(fractionVariable, false).dependent) {
                                    if (variablePart != null) {
                                        fractionSplit = new FractionSplit(xEquation, null, true);
                                        break splitFraction;
                                    }
                                    variablePart = new Operation(
                                            false,
                                            "\u00f7",
                                            Expressions.listOf(numeratorTerms.get(index), (Expression) TextBuilders.getRelative(fraction.operands, -1)),
                                            false
                                    );
                                    numeratorTerms.remove(index);
                                } else
                                    index++;
                            }
                            // Cannot normally occur because the numerator was shown to depend on
                            // the parameter. It is still treated as a failed split.
                            if (variablePart == null) {
                                fractionSplit = new FractionSplit(xEquation, null, true);
                                break splitFraction;
                            }
                            // For example, (3 + 2s)/4 becomes 3/4 + 2s/4. The remaining terms form
                            // the first fraction and the parameter term comes last.
                            Operation splitEquation = new Operation(
                                    false,
                                    "+",
                                    Expressions.listOf(
                                            new Operation(
                                                    false,
                                                    "\u00f7",
                                                    Expressions.listOf(Messages.joinTerms(numeratorTerms, "+"), (Expression) TextBuilders.getRelative(fraction.operands, -1)),
                                                    false
                                            ),
                                            variablePart
                                    ),
                                    false
                            );
                            Step splitStep = new Step(Messages.getString("cas_linearalgebraplains_53"), null, StepType.Text);
                            fractionSplit = new FractionSplit(splitEquation, splitStep, false);
                            break splitFraction;
                        }
                    }
                }
                fractionSplit = new FractionSplit(xEquation, null, false);
            }
            if (fractionSplit.failed) {
                steps.add(new Step(Messages.getString("general_40"), null, StepType.Error));
                return new StepResult2(steps, true, false);
            }
            Step lastStep = fractionSplit.step;
            if (lastStep != null) {
                xEquation = fractionSplit.expression;
                // The split step gets its displayed content only here, once the split expression
                // is known. It is shown with a leading "=".
                lastStep.prefix = "=";
                lastStep.content = xEquation;
                steps.add(lastStep);
            }
            //endregion

            //region krok 2 - aplikace na vektory uvedene v rovnici primky
            steps.add(new Step("", null, StepType.SubSpacer));
            steps.add(new Step(Messages.getString("cas_linearalgebraplains_13"), null, StepType.Subtitle));
            Operation leftEq = new Operation(
                    false,
                    "+",
                    Expressions.listOf(
                            secondVectorLineEquation.getSumVector(),
                            new Operation(
                                    false,
                                    "\u22c5",
                                    Expressions.listOf(
                                            Messages.needsParentheses(xEquation) ? new ParenthesisNode(false, xEquation, false) : xEquation,
                                            secondVectorLineEquation.getFirstVector()
                                    ),
                                    false
                            ),
                            new Operation(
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
            steps.add(new Step(
                            Messages.getString("cas_linearalgebraplains_14"),
                            null,
                            secondVectorLineEquation.name + ":\\vec{" + secondVectorLineEquation.variable + "}=" + leftEq.formatLatex(false),
                            StepType.Text
                    )
            );
            //endregion

            //region krok 3 - rozklad na slozky
            Variable endPointSource = secondVectorLineEquation.getEndPoint();
            Variable endPointVariable = endPointSource == null ? null : new Variable(endPointSource);

            // Splits the solved parameter into a coefficient of the end-point parameter and a
            // constant part. More than one dependent term makes the split ambiguous, and that is
            // reported as an error.
            Expression matchVariable = null;
            boolean ambiguous = false;
            ArrayList<Expression> xEqTerms = Messages.splitTerms(xEquation);
            ArrayList<Expression> constantEqTerms = Expressions.listOf(new Expression[0]);
            for (Expression eqTerm : xEqTerms) {
                if (eqTerm.differentiate(endPointVariable, false).dependent) {
                    if (matchVariable != null) {
                        ambiguous = true;
                        break;
                    } else
                        matchVariable = Messages.extractCoefficient(eqTerm, endPointVariable, true).coefficient;
                } else
                    constantEqTerms.add(eqTerm);
            }

            TermPair2 xComponents;
            if (ambiguous) {
                xComponents = null;
            } else if (matchVariable != null) {
                xComponents = new TermPair2(matchVariable, Messages.joinTerms(constantEqTerms, "+"));
            } else {
                // Without a dependent term the coefficient is 0, so the line's direction reduces
                // to the second vector alone.
                xComponents = new TermPair2(new Number(false, 0.0), Messages.joinTerms(constantEqTerms, "+"));
            }

            if (xComponents == null) {
                steps.add(new Step(Messages.getString("general_40"), null, StepType.Error));
                return new StepResult2(steps, true, false);
            }
            //endregion

            //region krok 4 - rozvoj na jednotlive zavorky
            ExpressionResult simplifiedLeftSide = UnitUtils.simplifySteps(
                    new Operation(
                            false,
                            "+",
                            Expressions.listOf(
                                    secondVectorLineEquation.getSumVector(),
                                    new Operation(
                                            false,
                                            "\u22c5",
                                            Expressions.listOf(xComponents.right, secondVectorLineEquation.getFirstVector()),
                                            false
                                    )
                            ),
                            false
                    ),
                    false
            );
            if (simplifiedLeftSide.failed)
                throw new CalculationException(ErrorCode.LogicError);
            Expression leftSide = simplifiedLeftSide.result;

            // Direction of the resulting line: the second vector plus the coefficient times the
            // first vector.
            ExpressionResult simplifiedRightSide = UnitUtils.simplifySteps(
                    new Operation(
                            false,
                            "+",
                            Expressions.listOf(
                                    secondVectorLineEquation.getSecondVector(),
                                    new Operation(
                                            false,
                                            "\u22c5",
                                            Expressions.listOf(xComponents.left, secondVectorLineEquation.getFirstVector()),
                                            false
                                    )
                            ),
                            false
                    ),
                    false
            );
            if (simplifiedRightSide.failed)
                throw new CalculationException(ErrorCode.LogicError);
            Expression rightSide = simplifiedRightSide.result;
            //endregion

            //region krok 5 - zapis primky
            StraightForm finalEquation = new StraightForm(
                    "",
                    "",
                    secondVectorLineEquation.getEndPoint(),
                    (Matrix2) leftSide,
                    (Matrix2) rightSide
            );
            steps.add(new Step(
                            Messages.getString("cas_linearalgebraplains_15"),
                            null,
                            TextBuilders.builder("=").append(finalEquation.toExpression().formatLatex(false)).toString(),
                            StepType.Text
                    )
            );
            //endregion

            boolean changed = false;
            //region krok 6 - zjednoduseni vektoru
            ExpressionResult reducedFirstVector = Messages.reduceVector(finalEquation.getFirstVector());
            if (reducedFirstVector.steps.size() > 0) {
                finalEquation.firstVector = (Matrix2) reducedFirstVector.result;
                changed = true;
            }
            ExpressionResult reducedSecondVector = Messages.reduceVector(finalEquation.getSecondVector());
            if (reducedSecondVector.steps.size() > 0) {
                finalEquation.secondVector = (Matrix2) reducedSecondVector.result;
                changed = true;
            }

            if (changed)
                steps.add(new Step(
                                Messages.getString("cas_linearalgebraplains_16"),
                                null,
                                TextBuilders.builder("=").append(finalEquation.toExpression().formatLatex(false)).toString(),
                                StepType.Text
                        )
                );
            //endregion

            steps.add(new Step("", null, StepType.Spacer));
            finalStep = new Step(
                    Messages.getString("cas_linearalgebraplains_17"),
                    null,
                    finalEquation.toTex(),
                    StepType.FinalResult
            );
        } else {
            // No solution and no identity, so the forms share no point.
            steps.add(new Step("", null, StepType.Spacer));
            finalStep = new Step(Messages.getString("cas_linearalgebraplains_9"), null, StepType.FinalResult);
        }
        steps.add(finalStep);

        // Early exits return the second flag false, and only full paths return it true.
        return new StepResult2(steps, false, true);
    }

    public static StepLog pointToLineDistanceSteps(StraightForm lineEquation, PointList point, String taskDescription) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        PointList commonPoint;

        // Both the line and the point must share a dimension. Mixed or other dimensions return a
        // failed log with no steps.
        if (lineEquation.getForm() == Dimension.D3 && point.getDimension() == Dimension.D3) {
            //region 3D primka a bod: nalezceni roviny, ktera prochazi bodem kolmo na primku
            NormalPlain latentPlain = new NormalPlain(
                    "",
                    new Matrix2(lineEquation.getSecondVector()),
                    null,
                    new Matrix2(point.toVector()),
                    MatrixKind.Regular
            );

            steps.add(new Step(
                    Messages.getString("cas_linearalgebrastraights_36"),
                    null,
                    latentPlain.toText(),
                    StepType.Subtitle
            ));
            steps.add(new Step("", null, StepType.SubSpacer));

            FlagPropagatorResult result = buildPlaneIntersectionSteps(latentPlain, lineEquation, true, false);
            steps.addAll(result.log.steps);
            if (result.log.verbose || result.failed || result.point == null)
                return new StepLog(steps, true, true);
            commonPoint = result.point;
            //endregion
        } else if (lineEquation.getForm() == Dimension.D2 && point.getDimension() == Dimension.D2) {
            //region 2D primka a bod:hledani bodu na primce, ktery spolecne s bodem zadava smerovy vektor kolmy na vektor ridici, tj. s normalovym vektorem primky
            // normalovy vekotr primky
            Matrix2 lineDirectVector = new Matrix2(lineEquation.getSecondVector());
            // Rotates a 2D direction (u1, u2) into the normal (u2, -u1). For example, (3, 4)
            // becomes (4, -3).
            Expression firstParam = Messages.negate(lineDirectVector.rows.get(0).get(0).copy());
            lineDirectVector.rows.set(0, lineDirectVector.rows.get(1));
            lineDirectVector.rows.set(1, Expressions.listOf(firstParam));
            steps.add(new Step(
                    Messages.getString("cas_linearalgebrastraights_46"),
                    lineDirectVector,
                    StepType.Subtitle
            ));
            steps.add(new Step("", null, StepType.SubSpacer));

            // priprava pomocne rovnice
            String helpCurveName = Messages.freeName(Expressions.listOf(lineEquation.name, lineEquation.getParameter().name, "g_{c}", "x"));
            StraightForm helpCurve = new StraightForm(
                    "g_{c}",
                    "x",
                    new Variable(false, helpCurveName),
                    point.toVector(),
                    lineDirectVector
            );
            steps.add(new Step(
                    Messages.getString("cas_linearalgebrastraights_47"),
                    null,
                    helpCurve.toTex(),
                    StepType.Subtitle
            ));
            steps.add(new Step("", null, StepType.SubSpacer));

            // prusecik dvou primek
            StepContext context = solveLinearSystem(lineEquation, helpCurve, null, false, true);
            steps.addAll(context.steps);
            // A failed solve, a missing point or done all abort. Here done is treated as no single
            // intersection.
            if (!context.changed || context.state == null || context.done)
                return new StepLog(steps, true, false);
            commonPoint = context.state;
            //endregion
        } else
            return new StepLog(steps, true, false);

        //region ziskani vektoru z daneho bodu na spolecny bod
        Operation flowVector = new Operation(
                false,
                "+",
                Expressions.listOf(
                        point.toVector(),
                        Messages.negate(commonPoint.toVector())
                ),
                false
        );

        steps.add(new Step("", null, StepType.SubSpacer));
        steps.add(new Step(
                Messages.getString("cas_linearalgebrastraights_37"),
                flowVector,
                StepType.Subtitle
        ));

        ExpressionResult simpleDistanceVector = UnitUtils.simplifyExpression(flowVector);
        steps.addAll(simpleDistanceVector.steps);
        if (simpleDistanceVector.failed)
            return new StepLog(steps, true, true);
        //endregion

        // vyraz pro dosazeni
        steps.add(new Step("", null, StepType.SubSpacer));
        steps.add(new Step(
                Messages.getString("cas_linearalgebrastraights_38"),
                null,
                StepType.Subtitle
        ));
        // The distance is the length of that vector, taken as abs of a vector.
        ExpressionResult absoluteValue = UnitUtils.buildAbsSteps(new FunctionCall(
                false,
                "abs",
                (Matrix2) simpleDistanceVector.result,
                false
        ), false);
        steps.addAll(absoluteValue.steps);
        steps.add(new Step("", null, StepType.Spacer));
        steps.add(new Step(
                taskDescription,
                absoluteValue.result,
                StepType.FinalResult,
                "d="
        ));

        return new StepLog(steps, false, true);
    }

    public static StepLog absoluteValueSteps(String expressionText, String taskDescription) throws CalculationException {
        Expression expression = Expressions.parse(expressionText);
        // The input is wrapped in abs unless it already is an abs call, so both passes always
        // start from an abs at the root.
        if (!(expression instanceof FunctionCall) || !((FunctionCall) expression).name.equals("abs"))
            expression = new FunctionCall(false, "abs", expression, false);
        ArrayList<Step> steps = Expressions.buildExpressionSteps(taskDescription, expression, "", true);

        // the holder's first slot tells whether the visitor changed the expression
        ValueHolder firstPassFlag = new ValueHolder(new Object[]{false});
        Expression simplified = Expressions.traverse(expression, TraversalOrder.PostOrder, new AbsFirstPassVisitor(steps), firstPassFlag);
        // The last recorded step shows the first pass's result only if the pass changed something.
        if ((Boolean) firstPassFlag.values[0])
            ((Step) TextBuilders.getFromEnd(steps, 1)).content = simplified;

        ValueHolder secondPassFlag = new ValueHolder(new Object[]{false});
        Expressions.traverse(simplified, TraversalOrder.PostOrder, new AbsSecondPassVisitor(steps), secondPassFlag);
        // Both passes may add nothing, and only the initial task steps would remain. An empty list
        // here means even those were not built.
        if (steps.size() == 0)
            throw new CalculationException(ErrorCode.WrongInput);
        return new StepLog(steps, false, true);
    }

    public static StepLog lineToPlaneDistanceSteps(String lineText, String plainText, String taskDescription) throws CalculationException {
        // Each input is parsed once to check it and again to use it. Only a 3D line is accepted.
        if (UnitUtils.parseStraight(LatexParser.tokenize(lineText, true)) == null)
            throw new CalculationException(ErrorCode.LogicError);
        StraightForm lineEquation = UnitUtils.parseStraight(LatexParser.tokenize(lineText, true));
        if (UnitUtils.firstParse(LatexParser.tokenize(plainText, true)) == null)
            throw new CalculationException(ErrorCode.LogicError);
        StepSource plainEquation = UnitUtils.firstParse(LatexParser.tokenize(plainText, true));
        if (lineEquation.getForm() != Dimension.D3)
            throw new CalculationException(ErrorCode.LogicError);

        ArrayList<Step> steps = Expressions.buildTaskSteps(taskDescription, Expressions.listOf(lineEquation.toTex(), plainEquation.toText()));
        FlagPropagatorResult intersection = buildPlaneIntersectionSteps(plainEquation, lineEquation, false, false);
        // Intersection steps are shown only on success. A verbose failure is dropped silently.
        if (!intersection.failed)
            steps.addAll(intersection.log.steps);
        // A non-verbose failure means no common point, so the line is parallel to the plane. The
        // distance from the line's point to the plane is then the answer.
        if (!intersection.log.verbose && intersection.failed) {
            // no common point: the distance is measured from the line's point to the plane
            if (!(plainEquation instanceof NormalPlain)) {
                // The distance formula needs normal form, so other plane forms are converted
                // first.
                FormConversion conversion = UnitUtils.convertForm(plainEquation, EquationForm.HessianNormalForm, true);
                steps.addAll(conversion.steps);
                if (conversion.failed)
                    return new StepLog(steps, true, true);
                steps.add(new Step("", null, StepType.SubSpacer));
                plainEquation = conversion.form;
            }
            NormalPlain normalPlain = (NormalPlain) plainEquation;
            steps.add(new Step(Messages.getString("cas_linearalgebrastraights_33"), null, StepType.Subtitle));
            StepLog distance = pointToPlaneDistanceSteps(normalPlain, lineEquation.getFirstVector().toPoint(), Messages.getString("general_48"));
            steps.addAll(distance.steps);
            return new StepLog(steps, distance.verbose, true);
        }
        // An intersection, or a verbose failure, returns here. A crossing line has distance 0 and
        // gets no further step.
        return new StepLog(steps, false, true);
    }

    /**
     * Builds the step that states the sign of an expression in a variable. A null sign is first
     * worked out by sampling, while a given sign is reported directly. A null title falls back to
     * a default caption for the sign.
     */
    public static Step signStep(Boolean negative, Expression expression, Variable variable, Expression label, String title) throws CalculationException {
        // Copies the variable once, and the recursive calls reuse this copy. It stays null when
        // the variable is null.
        Variable variableCopy = variable == null ? null : new Variable(variable);
        if (negative == null) {
            Boolean signChanges = false;
            int sample = -10;
            Double firstValue = null;
            // the expression is sampled at -10, -5, 0 and 5 and the signs are compared
            while (sample < 10) {
                // Samples run at -10, -5, 0 and 5, always stepping by 5, so there are at most four
                // probes. A negative sample becomes a Number flagged negative, carrying the
                // absolute value as its magnitude.
                Expression value = expression.substitute(variableCopy, new Number(sample < 0, Math.abs((double) sample)), true);
                if (value.isNumeric()) {
                    // A sample whose evaluation gives no value is skipped without ending the scan,
                    // so a pole at one probe does not count as a sign change.
                    if (value.evaluate(true).value == null) {
                        sample += 5;
                        continue;
                    }
                    double doubleValue = value.evaluate(true).value;
                    if (firstValue == null) {
                        firstValue = doubleValue;
                        sample += 5;
                        continue;
                    }
                    // A zero at either end counts as "no change", so a root at a sample point
                    // never flags a sign change. The signs are compared as x/|x|, e.g. 3/3 = 1
                    // against -2/2 = -1 differ. That division is only reached when neither value
                    // is zero, so it never yields NaN.
                    if (firstValue.doubleValue() == 0.0 || doubleValue == 0.0
                            || firstValue.doubleValue() / Math.abs(firstValue.doubleValue()) == doubleValue / Math.abs(doubleValue)) {
                        sample += 5;
                        continue;
                    }
                }
                // Reached when a substituted value is not numeric or when two nonzero samples
                // differ in sign. Either case is reported as an error step rather than a sign.
                signChanges = true;
                break;
            }
            if (signChanges)
                return new Step(Messages.getString("cas_functions_88"), null, StepType.Error);
            // Every probe was skipped as unevaluable, so there is no sample to take a sign from.
            if (firstValue == null)
                throw new CalculationException(ErrorCode.LogicError);
            // The sign is fixed by the first evaluable sample, then the method re-enters itself
            // with that sign so the message comes from the branches below.
            if (firstValue > 0.0)
                return signStep(false, expression, variableCopy, label, Messages.getString("general_35"));
            if (firstValue < 0.0)
                return signStep(true, expression, variableCopy, label, Messages.getString("general_35"));
            // The first evaluable sample was exactly zero and no later sample disagreed, so this
            // reports that case in place of a positive or negative result.
            return new Step(
                    Messages.getString("general_35"),
                    null,
                    Messages.formatString("cas_functions_92", new String[]{label.formatLatex(false)}),
                    StepType.Result
            );
        }
        if (negative)
            return new Step(
                    title == null ? Messages.getString("cas_functions_93") : title,
                    null,
                    Messages.formatString("general_33_2", new String[]{label.formatLatex(false)}),
                    StepType.Result
            );
        if (negative)
            throw new CalculationException(ErrorCode.LogicError);
        return new Step(
                title == null ? Messages.getString("cas_functions_95") : title,
                null,
                Messages.formatString("general_34_2", new String[]{label.formatLatex(false)}),
                StepType.Result
        );
    }
}
