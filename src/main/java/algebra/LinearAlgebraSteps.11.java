package algebra;

import java.util.ArrayList;

public class LinearAlgebraSteps
{
    public static StepLog explainSignCases(MathNode function, ArrayList<OutputItem> steps, SymbolNode variable, MathNode firstDerivatve, MathNode secondOriginal, Boolean isDropLastStepHeaders) throws CalculationException
    {
        var resultMode = ResultMode.None;
        var errorStepType = StepType.Error;
        var resultStepType = StepType.Result;
        var textStepType = StepType.Text;

        // A null variable stays null, and the copy is what is passed to the solver and to
        // substitution.
        SymbolNode variableCopy = variable == null ? null : new SymbolNode(variable);
        MathNode functionCopy = function.copy();

        ArrayList<OutputItem> stepsOutput = new ArrayList<>(steps);
        MathNode firstDerivative = firstDerivatve.copy();
        MathNode secondDerivative = secondOriginal.copy();

        TermsWithSet zeros = Messages.solveEquation(firstDerivative, new NumberNode(false, 0.0), "=", variableCopy, Messages.text("cas_functions_62"));

        stepsOutput.add(zeros.step);

        // Any solver outcome other than a usable, non-empty root set ends the explanation here
        // with a single error item; the per-root tables and the final summary are never built in
        // that case.
        if (zeros.failed || zeros.indeterminate || zeros.solutions.size() == 0)
        {//STEP НЕМАЄ коренів
            String stringRoots = Messages.text("general_32");
            stepsOutput.add(new OutputItem(stringRoots, null, errorStepType));

            // The returned log is not flagged as an error even here; the error is only visible as
            // an error-typed step.
            return new StepLog(stepsOutput, false, true);
        }

        ArrayList<OutputItem> outputAllTables = Lists.listOf();
        ArrayList<String> minimumPointsList = Lists.listOf();
        ArrayList<String> maximimPointsList = Lists.listOf();

        for (int i = 0; i < zeros.solutions.size(); i++)
        {
            MathNode fSecondD = secondDerivative.substitute(variableCopy, zeros.solutions.get(i), true);

            OutputItem descriptionRoot = new OutputItem("", fSecondD, null, textStepType, "f^{\\apo\\apo\\apo}\\left(" + zeros.solutions.get(i).toLatex(false) + "\\right)=", "", "", 0, null, null, false, null, false, true);

            ArrayList<OutputItem> tempStepsRoot = Lists.listOf(descriptionRoot);

            ArrayList<OutputItem> solutionStepRoot = Lists.listOf(new OutputItem(descriptionRoot));

            ExpressionListFlag expressionListFlag = Messages.simplify(fSecondD, variableCopy);

            tempStepsRoot.addAll(expressionListFlag.steps);

            if (!expressionListFlag.failed)
            {
                String letter;

                if (!expressionListFlag.result.isNumber())
                {
                    String checkK = Messages.text("general_27");

                    tempStepsRoot.add(new OutputItem(checkK, null, resultStepType));

                    // A non-numeric second derivative gives no letter and no point for this root;
                    // only the check message is recorded.
                    solutionStepRoot.add(tempStepsRoot.get(tempStepsRoot.size() - 1));//Не показуємо звідки втягнулися
                } else
                {
                    // evaluate(true) is only reached after isNumber() has held, so a null value is
                    // treated as a logic error rather than as user input.
                    var d = expressionListFlag.result.evaluate(true).value;

                    if (d == null)
                    { //сюди не має потрапити
                        throw new CalculationException(ErrorCode.LogicError);
                    }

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

                    MathNode f = functionCopy.substitute(variableCopy, zeros.solutions.get(i), true);
                    //Обчислюємо f(x)
                    expressionListFlag = Messages.simplify(f, variableCopy);

                    ArrayList<OutputItem> functionButPoint = Lists.listOf();

                    if (!expressionListFlag.failed)
                    {//f(x)
                        // Builds the point label as letter, 1-based index and coordinates. For the
                        // second root 3 with f(3)=5 and d nonzero, this gives "w_{2}=\left(
                        // 3;5\right) ".
                        functionButPoint = Lists.listOf(new OutputItem("", null, "" + letter + "_{" + (i + 1) + "}=" + "\\left( " + zeros.solutions.get(i).toLatex(false) + ";" + expressionListFlag.result.toLatex(false) + "\\right) ", textStepType));
                    } else if (expressionListFlag.steps.size() > 0)
                    {
                        OutputItem itemOfError = expressionListFlag.steps.get(expressionListFlag.steps.size() - 1);
                        if (itemOfError.stepType == errorStepType)
                        {
                            // Index 1 is the sign-conclusion item added just after the root
                            // description, because a numeric second derivative always adds exactly
                            // one such item. It is swapped for the last error step of the failed
                            // f(x) evaluation, so the summary shows the error instead of the
                            // conclusion.
                            solutionStepRoot.remove(1); //перша дія, друге помилки. Друга дія завжди втягнена перед помилкавийразвим обчисленні тому видаляємо другу
                            solutionStepRoot.add(expressionListFlag.steps.get(expressionListFlag.steps.size() - 1));
                        }
                    }

                    if (expressionListFlag.steps.size() > 0)
                    {
                        // The unsimplified f(x) goes first, so the group opens with the
                        // substituted expression before its simplification steps.
                        expressionListFlag.steps.add(0, new OutputItem("", f, textStepType));

                        if (!expressionListFlag.failed)
                        {
                            // Copy of the point label, so the grouped f(x) steps end with the
                            // point itself. functionButPoint.get(0) exists here because this
                            // branch only runs when f(x) simplified.
                            expressionListFlag.steps.add(new OutputItem(functionButPoint.get(0)));
                        }
                    }

                    tempStepsRoot.addAll(OutputItem.groupWithSummary(expressionListFlag.steps, Messages.text("general_31"), true, false, ResultMode.ErrorOrResult, functionButPoint));

                    if (!expressionListFlag.failed)
                    {
                        if (d != 0)
                        {
                            // A point lands in exactly one list, and only when f(x) simplified.
                            // The list is chosen by d alone: nonzero goes to the maximum list,
                            // zero to the minimum list, matching the "w"/"s" letter set above.
                            maximimPointsList.add(functionButPoint.get(0).latex);
                        } else
                        {
                            minimumPointsList.add(functionButPoint.get(0).latex);
                        }
                    }
                }

                // A root whose second-derivative simplification failed gets no table at all, so
                // table numbering can skip indices.
                outputAllTables.addAll(OutputItem.groupWithSummary(tempStepsRoot, Messages.format("cas_functions_68_cas_functions_69", "" + (i + 1)), true, false, resultMode, solutionStepRoot));
            }
        }

        ArrayList<OutputItem> solutionLast = Lists.listOf();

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
            StepType resultOrFinal = isDropLastStepHeaders ? StepType.FinalResult : resultStepType;

            // The header goes in only after all points are listed. With isDropLastStepHeaders, the
            // spacer is inserted at index 0 afterwards, so it ends up above the header.
            solutionLast.add(0, new OutputItem(stringResult, null, resultOrFinal));
            if (isDropLastStepHeaders)
            {
                solutionLast.add(0, new OutputItem("", null, StepType.Spacer));
            }
        } else
        {
            // Reached also when every root was non-numeric or failed, not only when there were no
            // roots.
            solutionLast = Lists.listOf(new OutputItem(Messages.text("general_32"), null, errorStepType));
        }

        stepsOutput.addAll(OutputItem.group(outputAllTables, Messages.text("cas_functions_74"), false, true, resultMode));
        stepsOutput.addAll(solutionLast);

        return new StepLog(stepsOutput, false, true);
    }

    public static StepLog explainComparison(String expression1, String expression2) throws CalculationException
    {
        ArrayList<OutputItem> childFlag = Lists.listOf();

        ExpressionWithSteps2 expressionWithSteps = Lists.compare(expression1, expression2);//Безпосереднє порівняння
        childFlag.addAll(expressionWithSteps.steps);

        // Works on a copy so the compared expression in the returned steps is not changed by the
        // monomial conversion.
        ItemTermState expressionStepsFlag = ExpressionSteps.toMonomial(expressionWithSteps.expression.copy(), true);//Перетворвоємо на одночлен

        childFlag.addAll(expressionStepsFlag.steps);

        // Failure is signalled only by a null monomial result; errors inside the comparison steps
        // alone do not set the error flag.
        return new StepLog(childFlag, expressionStepsFlag.result == null, true);
    }

    public static StepLog explainEquation(String input, String inputSecond, String title) throws CalculationException
    {
        StepResult2 stepResult2 = LinearAlgebraSteps.crossProductSteps(input, inputSecond, title, true, true);

        return new StepLog(stepResult2.steps, stepResult2.hasError, true);
    }

    public static StepLog explainPlaneHessianForm(String point, String equation, String title) throws CalculationException
    {
        ArrayList<OutputItem> solution;

        if (ExpressionSteps.parsePlane(LatexParser.tokenize(equation, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);

        } else
        {
            // Each input is parsed twice, once for the null check and once for use, so parsing
            // must give the same result for the same text.
            var eq = ExpressionSteps.parsePlane(LatexParser.tokenize(equation, true));
            if (ExpressionSteps.parsePoint(LatexParser.tokenize(point, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                var p0 = ExpressionSteps.parsePoint(LatexParser.tokenize(point, true));
                //Перевіряємо розмірність точки
                if (p0.getDimension() != Dimension.D3)
                {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                solution = Lists.taskWithInputs(title, Lists.listOf(eq.toText(), p0.toTex()));

                var glgb = LinearAlgebraSteps.convertLineForms(EquationForm.HessianNormalForm, EquationForm.Formless, eq, eq);

                solution.addAll(glgb.steps);
                if (glgb.failed)// Одна з форм є помилковою
                {
                    return new StepLog(solution, true, true);
                }
                // The cast assumes the Hessian normal form conversion yields a NormalPlain as the
                // first element.
                StepLog stepLogs = LinearAlgebraSteps.explainDistance((NormalPlain) glgb.first, p0, Messages.text("cas_linearalgebraplains_20"));
                solution.add(new OutputItem("", null, StepType.SubSpacer));
                solution.addAll(stepLogs.steps);

                return new StepLog(solution, stepLogs.hasError, true);
            }
        }
    }

    public static StepLog explainDistance(NormalPlain f, PointList p, String title) throws CalculationException
    {
        var titleText = Lists.prepareTitle(title);

        ArrayList<OutputItem> steps = Lists.listOf();
        var normalFormStepType = StepType.Subtitle;

        var normalFormFunction = f.equation().substitute(f.variables(), p.vector(), true);
        // The substituted equation is assumed to stay a relation; its left side is the value whose
        // evaluation is shown as d.
        RelationNode normalionFunctionRelation = (RelationNode) normalFormFunction;
        MathNode preparedFunction = normalionFunctionRelation.left;

        steps.add(new OutputItem(Messages.text("cas_linearalgebraplains_21"), preparedFunction, normalFormStepType));

        ExpressionListFlag expressionListFlag = ExpressionSteps.evaluateWithSteps(preparedFunction);

        steps.addAll(expressionListFlag.steps);

        if (!expressionListFlag.failed)
        {
            var resultSpacerStepType = StepType.Spacer;
            var resultOutputStepType = StepType.FinalResult;

            steps.add(new OutputItem("", null, resultSpacerStepType));
            steps.add(new OutputItem(titleText, expressionListFlag.result, resultOutputStepType, "d="));
        }

        // Evaluation failure is not reported as an error flag; the caller only sees that the final
        // d= item is missing.
        return new StepLog(steps, false, true);
    }

    public static StepLog explainVectorAngle2(String equationFirst, String equationSecond, String title) throws CalculationException
    {
        var dimensionIsInvalid = Dimension.Invalid;

        StraightForm s1, s2;
        if (ExpressionSteps.parseLine(LatexParser.tokenize(equationFirst, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            s1 = ExpressionSteps.parseLine(LatexParser.tokenize(equationFirst, true));
            if (ExpressionSteps.parseLine(LatexParser.tokenize(equationSecond, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                s2 = ExpressionSteps.parseLine(LatexParser.tokenize(equationSecond, true));
            }
        }

        // Both lines must share one valid dimension before any output is built.
        if (s1.getDimension() != s2.getDimension() || s1.getDimension() == dimensionIsInvalid || s2.getDimension() == dimensionIsInvalid)
        {
            throw new CalculationException(ErrorCode.LogicError);
        }

        var solution = Lists.taskWithInputs(title, Lists.listOf(s1.toTex(), s2.toTex()));

        StepState stepState = LinearAlgebraSteps.explainVectorRelation(s1, s2, null, true, false);

        solution.addAll(stepState.steps);

        return new StepLog(solution, stepState.hasError, true);
    }

    public static StepLog explainPointOnPlane(String point, String line, String title) throws CalculationException
    {
        StraightForm s;
        PointList s2;
        if (ExpressionSteps.parseLine(LatexParser.tokenize(line, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            s = ExpressionSteps.parseLine(LatexParser.tokenize(line, true));
            if (ExpressionSteps.parsePoint(LatexParser.tokenize(point, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                s2 = ExpressionSteps.parsePoint(LatexParser.tokenize(point, true));
            }
        }

        // Point and line dimensions must match, otherwise the distance steps are never started.
        if (s.getDimension() != s2.getDimension())
        {
            throw new CalculationException(ErrorCode.LogicError);
        }

        StepLog stepsL = LinearAlgebraSteps.pointToLineDistanceSteps(s, s2, Messages.text("general_48"));

        ArrayList<OutputItem> solution = Lists.taskWithInputs(title, Lists.listOf(s.toTex(), s2.toTex()));

        solution.addAll(stepsL.steps);

        return new StepLog(solution, stepsL.hasError, stepsL.isComplete);
    }

    public static StepState explainVectorRelation(StraightForm line1, StraightForm line2, String title, Boolean checkRelations, Boolean demo) throws CalculationException
    {
        var resultStepStyle = StepType.FinalResult;
        var spacerStepStyle = StepType.Spacer;
        var subSpacerStepStyle = StepType.SubSpacer;
        var resultOutputStyle = StepType.Result;

        ArrayList<OutputItem> steps = Lists.listOf();

        //Перевіряємо паралельність
        steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_8"), null, StepType.Subtitle));

        // Null here means the proportionality check could not run at all. A non-null result with a
        // null value means the directions are not proportional.
        if (ExpressionSteps.findProportionality(line1.direction(), line2.direction(), false) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        }
        ValuedSteps valuedStep = ExpressionSteps.findProportionality(line1.direction(), line2.direction(), false);

        steps.addAll(valuedStep.steps);
        if (valuedStep.value != null)//паралельні або співпадаючі
        {
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_9"), null, resultOutputStyle));
            steps.add(new OutputItem("", null, subSpacerStepStyle));

            // The line is tested against the base point of the second line. If that point lies on
            // the first line, the lines coincide; otherwise they are parallel.
            TermFlagPair lineSteps = LinearAlgebraSteps.buildStraightSteps(line1, line2.basePoint().toPoint(), Messages.text("cas_linearalgebrastraights_10"), false);

            steps.addAll(lineSteps.log.steps);

            if (lineSteps.identical == true)//Прямі співнадаються
            {
                if (checkRelations)
                {
                    steps.add(new OutputItem("", null, spacerStepStyle));
                }
                steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_11"), null, checkRelations ? resultStepStyle : resultOutputStyle));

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
            steps.add(new OutputItem(Messages.text("cas_linearalgebrastraights_13"), null, StepType.Error));
            steps.add(new OutputItem("", null, subSpacerStepStyle));
            if (title == null)
            {
                title = Messages.text("cas_linearalgebrastraights_14");
            }
            // In demo mode both trailing flags passed to the system solver are false.
            StepContext solutionState = LinearAlgebraSteps.solveLinearSystem(line1, line2, title, !demo, !demo);

            steps.addAll(solutionState.steps);
            return new StepState(steps, solutionState.hasError, solutionState.isComplete, false, false);
        }
    }

    public static StepLog explainMatrixEquality(String input, String inputSecond, String title) throws CalculationException
    {
        MathNode f, g;

        f = Lists.parse(input);
        g = Lists.parse(inputSecond);

        //показуємо задачу
        var solution = Lists.taskWithText(title, null, Messages.format("cas_matrices_1", f.toLatex(false), g.toLatex(false)));

        ResultWithSteps resultWithSteps = ExpressionSteps.compareMatrices(f, g, true);

        solution.addAll(resultWithSteps.steps);

        return new StepLog(solution, resultWithSteps.hasError, true);
    }

    public static StepLog explainLineIntersection(String line, String line2, String message) throws CalculationException
    {
        // The same false value is passed for both flags, unlike explainEquation, which passes true
        // twice.
        Boolean paralel = false;

        // Перевірка на паралельність
        StepResult2 stepResult2 = LinearAlgebraSteps.crossProductSteps(line, line2, message, paralel, paralel);

        StepSource linear1, linear2;
        if (ExpressionSteps.parsePlane(LatexParser.tokenize(line, true)) == null)
        {
            throw new CalculationException(ErrorCode.LogicError);
        } else
        {
            linear1 = ExpressionSteps.parsePlane(LatexParser.tokenize(line, true));
            if (ExpressionSteps.parsePlane(LatexParser.tokenize(line2, true)) == null)
            {
                throw new CalculationException(ErrorCode.LogicError);
            } else
            {
                linear2 = ExpressionSteps.parsePlane(LatexParser.tokenize(line2, true));
            }
        }

        var solution = Lists.taskWithInputs(message, Lists.listOf(linear1.toText(), linear2.toText()));

        // The cross-product steps are added only on the fallthrough path. When the planes
        // intersect, the output shows the form conversion and distance instead.
        if (stepResult2.intersects && !stepResult2.hasError)//якщо вектори не пропорційні і не паралельні
        {
            PairResult pair = LinearAlgebraSteps.convertLineForms(EquationForm.HessianNormalForm, EquationForm.CoordinateForm, linear1, linear2);

            solution.addAll(pair.steps);
            if (pair.failed)
            {
                return new StepLog(solution, true, true);
            }
            NormalPlain q;
            q = (NormalPlain) pair.first;

            PointWithSteps pointWithSteps = buildStepsForForm(pair.second, true);

            solution.addAll(pointWithSteps.steps);

            PointList p1 = pointWithSteps.point;

            // A missing point from the coordinate-form steps ends the task with an error.
            if (p1 != null)
            {
                String headerMessage = Messages.text("cas_linearalgebraplains_19");

                StepLog stepsLog = LinearAlgebraSteps.explainDistance(q, p1, headerMessage);

                solution.add(new OutputItem("", null, StepType.SubSpacer));

                solution.addAll(stepsLog.steps);

                return new StepLog(solution, stepsLog.hasError, true);

            } else
            {
                return new StepLog(solution, true, true);
            }
        }
        solution.addAll(stepResult2.steps);

        return new StepLog(solution, stepResult2.hasError, true);
    }

    public static PairResult convertLineForms(EquationForm requiredForm, EquationForm banForm, StepSource first, StepSource second) throws CalculationException
    {
        var msgStepType = StepType.SubSpacer;
        var banFormType = EquationForm.Formless;
        var subTitleStepTyle = StepType.Subtitle;

        ArrayList<OutputItem> steps = Lists.listOf();

        var firstIsStraight = requiredForm;
        StepSource s1;
        StepSource s2;
        boolean firstIsRequired;
        // When the first input is already in the required form, nothing is converted; only a
        // header is shown.
        if (first.getForm() == firstIsStraight)
        {
            String headerReplace = (banForm != banFormType) ?
                    Messages.format("cas_linearalgebraplains_39_cas_linearalgebraplains_40", ExpressionSteps.formName(requiredForm))
                    :
                    Messages.format("cas_linearalgebraplains_41", ExpressionSteps.formName(requiredForm));

            steps.add(new OutputItem(headerReplace, null, first.toText(), subTitleStepTyle));
            firstIsRequired = true;
            s1 = first;
            s2 = second;
        } else if (second.getForm() == firstIsStraight && banForm != banFormType)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_42_cas_linearalgebraplains_43", ExpressionSteps.formName(requiredForm)), null, second.toText(), subTitleStepTyle));

            firstIsRequired = false;
            s1 = second;
            s2 = first;
        } else
        {
            String headerReplace = (banForm == banFormType) ?
                    Messages.format("cas_linearalgebraplains_44", ExpressionSteps.formName(requiredForm))
                    :
                    Messages.format("cas_linearalgebraplains_45", ExpressionSteps.formName(requiredForm));

            steps.add(new OutputItem(headerReplace, null, first.toText(), subTitleStepTyle));

            var convertStepsOfFirst = ExpressionSteps.convertForm(first, requiredForm, false);

            steps.addAll(convertStepsOfFirst.steps);

            if (convertStepsOfFirst.failed)//помилка
            {
                return new PairResult(steps, first, second, true);
            }

            firstIsRequired = true;
            s1 = convertStepsOfFirst.form;
            s2 = second;
        }

        // Formless means no second form is asked for, so the second input is returned as given.
        if (banForm == banFormType)
        {
            return new PairResult(steps, s1, s2, false);
        }

        steps.add(new OutputItem("", null, msgStepType));

        // The parameter first is reused to hold the ban-form result. In the branch below it
        // becomes the second input, so callers must not expect the original first back.
        if (first.getForm() == banForm && !firstIsRequired)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_47_cas_linearalgebraplains_48", ExpressionSteps.formName(banForm)), null, first.toText(), subTitleStepTyle));
        } else if (second.getForm() == banForm)
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_49_cas_linearalgebraplains_50", ExpressionSteps.formName(banForm)), null, second.toText(), subTitleStepTyle));
            first = second;
        } else
        {
            steps.add(new OutputItem(Messages.format("cas_linearalgebraplains_51_cas_linearalgebraplains_52", ExpressionSteps.formName(banForm)), null, second.toText(), subTitleStepTyle));
            var convertStepsOfSecond = ExpressionSteps.convertForm(second, banForm, false);

            steps.addAll(convertStepsOfSecond.steps);

            if (convertStepsOfSecond.failed)//помилка
            {
                return new PairResult(steps, first, second, true);
            }

            first = convertStepsOfSecond.form;
        }
        steps.add(new OutputItem("", null, msgStepType));

        // s1 holds the required form. The second element is the ban-form version of whichever
        // input was not used as the required one.
        return new PairResult(steps, s1, first, false);
    }

}
