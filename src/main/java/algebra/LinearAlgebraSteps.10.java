package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class LinearAlgebraSteps {

    public static StepResult solveEquation(String firstLine, EquationForm form, String exprLang)
            throws CalculationException {
        // The first line must parse to a step source. Otherwise the request is a logic error
        // rather than wrong input.
        if (UnitUtils.firstParse(LatexParser.tokenize(firstLine, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StepSource source = UnitUtils.firstParse(LatexParser.tokenize(firstLine, true));
        ArrayList<Step> steps = Expressions.createList(exprLang, Expressions.listOf(new String[]{source.toText()}));
        PairResult result = convertLineForms(form, EquationForm.Formless, source, source);
        steps.addAll(result.steps);
        // The final-result row is added only when conversion did not finish. It is labelled with
        // the requested form and shows the converted source.
        if (!result.done) {
            steps.add(new Step("", null, StepType.Spacer));
            steps.add(new Step(Messages.formattedMessage("general_326", new String[]{UnitUtils.getGeneralLabel(form)}), null,
                    result.source.toText(), StepType.FinalResult));
        }
        return new StepResult(steps, result.done, Boolean.TRUE);
    }

    public static StepResult simplifyExpression2(String exprLang, String mode) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        ParseResult start = Expressions.parseWithContext(exprLang, mode);
        Expression expr = start.expression;
        steps.addAll(start.steps);
        ArrayList<Step> groupSteps = Expressions.listOf(new Step[0]);
        Integer i = 0;
        Integer limit = 20;
        // Each pass tries three rewrites in a fixed order: the single-step simplification, then
        // the post-order constant traversal, then the stepped simplification. Any change restarts
        // the pass from the first rewrite, and the loop only ends when none of the three changes
        // the expression.
        while (true) {
            i = TextBuilders.addToInteger(i, 1);
            // The counter is incremented before this check, so at most 19 passes run before the
            // loop gives up with SimplificationInfinite instead of cycling between rewrites
            // forever.
            if (i >= limit.intValue()) throw new CalculationException(ErrorCode.SimplificationInfinite);

            // When flag is set, the left expression is taken as the new state. Otherwise the
            // traversal below works on the right expression, so expr only changes if that
            // traversal runs.
            TaggedResult simplified = Messages.simplifyOnce(expr, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
            Expression next = simplified.right;
            if (simplified.flag) {
                expr = simplified.left;
                groupSteps.add(new Step(Messages.message("general_2"), expr, StepType.Text, "=", Messages.message("general_3")));
                continue;
            }

            // The rule reports through the array whether the traversal changed anything
            ValueArray changed = new ValueArray(new Object[]{Boolean.FALSE});
            try {
                expr = Expressions.simplifyTraversal(next, TraversalOrder.PostOrder, new ConstantCheckRule(), changed);
            } catch (CalculationException e) {
                steps.add(new Step(Messages.message("general_107"), null, StepType.Error, Messages.message("general_108"), true));
                return new StepResult(steps, true, true);
            }
            if (((Boolean) changed.values[0]).booleanValue()) {
                groupSteps.add(new Step(Messages.message("general_4"), expr, StepType.Text, "=", Messages.message("general_5")));
                continue;
            }

            ExpressionListWithStep reached = Messages.simplifyWithSteps(expr, Boolean.TRUE, null);
            if (reached.steps.size() > 0) {
                groupSteps.addAll(reached.steps);
                expr = reached.expression;
                continue;
            }

            Step lastStep;
            // If every rewrite was a no-op from the first pass on, only an error step is added and
            // no subtitle or final result is emitted.
            if (groupSteps.size() == 0) {
                lastStep = new Step(Messages.message("cas_basics_14"), null, StepType.Error);
            } else {
                // Collected rewrite steps are emitted only here, after the loop settles, so they
                // appear under one subtitle followed by the final expression.
                steps.add(new Step(Messages.message("cas_basics_15"), null, StepType.Subtitle, true));
                steps.addAll(groupSteps);
                steps.add(new Step("", null, StepType.Spacer));
                lastStep = new Step(Messages.message("general_11"), expr, StepType.FinalResult, true);
            }
            steps.add(lastStep);
            return new StepResult(steps, false, true);
        }
    }

    public static StepResult analyzeFunction(String exprLang, Variable var, String mode) throws CalculationException {
        // A copy of the caller's variable is made, so a null variable stays null and the default x
        // is chosen further down.
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        String normalized = NumberUtils.parseAndRender(exprLang, Boolean.TRUE);
        // If the round trip through parseAndRender yields null, the raw input is parsed as given.
        if (normalized == null) normalized = exprLang;

        ParseResult result = Expressions.parseWithContext(normalized, mode);
        Expression expr = result.expression;
        steps.addAll(result.steps);
        return describeFunction(expr, steps, target, Boolean.TRUE);
    }

    public static StepResult explainDivision(String exprLang, String mode) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        ParseResult result = Expressions.parseWithContext(exprLang, mode);
        Expression expr = result.expression;
        steps.addAll(result.steps);

        if (expr instanceof Number) {
            Number number = (Number) expr;
            if (NumberUtils.isFinite(number.value)) throw new CalculationException(ErrorCode.NonIntegerOrNoNumberFound);

            Expression sciForm = Simplifier.toScientificForm(number);
            if (sciForm != null) {
                steps.add(new Step(Messages.message("divisionhelpers_1"), sciForm, StepType.Text, "=", Messages.message("divisionhelpers_2")));
                steps.add(new Step("", null, StepType.SubSpacer));
                // The scientific form is cast to Operation, so toScientificForm is relied on to
                // return an operation whenever it is non-null.
                StepResult fractional = fractionSteps((Operation) sciForm);
                // A failed fraction breakdown after a successful conversion is reported as a logic
                // error.
                if (fractional.failed) throw new CalculationException(ErrorCode.LogicError);
                steps.addAll(fractional.steps);
                return new StepResult(steps, Boolean.FALSE, Boolean.TRUE);
            }
        }

        // Anything that is not a number with a scientific form ends up here as wrong input.
        throw new CalculationException(ErrorCode.WrongInput);
    }

    public static StepResult describeFunction(Expression expression, ArrayList<Step> inputSteps, Variable var,
                                              Boolean includeSubst) throws CalculationException {
        Expression source = expression;
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> allSteps = new ArrayList<Step>(inputSteps);
        // The function is set equal to zero so that collectTerms can list its zeros for the active
        // variable, which falls back to x.
        Equation equation = new Equation(Boolean.FALSE, "=", expression, new Number(false, 0D));

        allSteps.add(new Step(Messages.message("cas_functions_33"), null, StepType.Subtitle));
        allSteps.add(new Step(Messages.message("cas_functions_34"), equation, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));

        Variable active = target != null ? target : new Variable(false, "x");
        TermsWithSet lineForm = Messages.collectTerms(equation.left, equation.right, equation.operator, active);
        allSteps.add(lineForm.kind);

        ArrayList<Step> finalNotes = Expressions.listOf(new Step[0]);
        // An empty node list means no zeros were found, and a fixed message is shown instead of
        // formatted terms.
        if (lineForm.nodes.size() > 0) {
            finalNotes.add(new Step(Messages.message("general_324"), null,
                    Messages.formatTerms(lineForm.nodes, active), StepType.Result));
        } else {
            finalNotes.add(new Step(Messages.message("general_324"), null,
                    Messages.message("cas_functions_37"), StepType.Result));
        }
        // includeSubst decides where the zero notes go. When false they follow the zero search
        // directly. When true they go after the substitution block under the final-result heading.
        if (!includeSubst) allSteps.addAll(finalNotes);

        // With no target, nothing is substituted and the original expression itself is evaluated
        // for the f(0) row.
        Expression rewritten = target != null ? expression.substitute(target, new Number(false, 0D), true) : source;
        allSteps.add(new Step("", null, StepType.SubSpacer));
        allSteps.add(new Step(Messages.message("cas_functions_38"), null, StepType.Subtitle));
        allSteps.add(new Step(Messages.message("cas_functions_39"), rewritten, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));

        ExpressionResult evaluated = Messages.evaluateExpression(rewritten);
        allSteps.addAll(evaluated.steps);

        if (includeSubst) {
            allSteps.add(new Step("", null, StepType.Spacer));
            allSteps.add(new Step(Messages.message("general_11"), null, StepType.FinalResult));
            allSteps.addAll(finalNotes);
        }

        // A finished evaluation means no value for f(0), so a message row replaces the expression
        // row.
        Step lastStep = evaluated.finished
                ? new Step(Messages.message("general_325"), null, Messages.message("cas_functions_42"), StepType.Result)
                : new Step(Messages.message("general_325"), evaluated.expression, StepType.Result, "f(0)=");
        allSteps.add(lastStep);
        return new StepResult(allSteps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepResult explainQuotient(String exprLang, String mode) throws CalculationException {
        ParseResult result = Expressions.parseWithContext(exprLang, mode);
        Expression expr = result.expression;
        if (!(expr instanceof Operation)) throw new CalculationException(ErrorCode.WrongInput);

        Operation opExpr = (Operation) expr;
        // Only a binary "÷" between two plain numbers is accepted here. Any other shape is
        // rejected as wrong input.
        if (opExpr.operands.size() != 2 || !(opExpr.operands.get(0) instanceof Number)
                || !(opExpr.operands.get(1) instanceof Number) || !opExpr.operator.equals("÷")) {
            throw new CalculationException(ErrorCode.WrongInput);
        }

        StepResult quotientResult = fractionSteps(opExpr);
        // Parse steps are inserted at index 0 so they come before the division steps, which
        // fractionSteps builds on its own.
        quotientResult.steps.addAll(0, result.steps);
        return quotientResult;
    }

    public static StepResult explainMatrixProduct(String leftLang, String rightLang, String mode)
            throws CalculationException {
        Expression left = Expressions.parse(leftLang);
        Expression right = Expressions.parse(rightLang);
        ArrayList<Step> steps = Expressions.createTitled(mode, null,
                Messages.formattedMessage("cas_matrices_2", new String[]{left.formatLatex(false), right.formatLatex(false)}));

        MatrixProductResult result = UnitUtils.matrixProduct(left, right, Boolean.TRUE);
        steps.addAll(result.steps);
        // The failed flag from the matrix product is passed through as the done flag of the
        // result.
        return new StepResult(steps, result.failed, Boolean.TRUE);
    }

    public static StepResult explainSteps(String exprLang, Variable initialVar, String mode) throws CalculationException {
        return explainStepsWithFlag(exprLang, initialVar, mode, false);
    }

    public static StepResult explainStepsWithFlag(String exprLang, Variable initialVar, String mode, boolean flag)
            throws CalculationException {
        Variable target = initialVar == null ? null : new Variable(initialVar);
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        ParseResult result = Expressions.parseWithContext(exprLang, mode);
        Expression expr = result.expression;
        steps.addAll(result.steps);

        ExpressionResult esVar = Messages.solveExpression(expr, target, Boolean.TRUE, flag, Boolean.TRUE);
        // No solving steps means nothing could be shown, so an error row is returned with the
        // third flag false.
        if (esVar.steps.size() == 0) {
            steps.add(new Step(Messages.message("general_12"), null, StepType.Error, true));
            return new StepResult(steps, true, esVar.steps.size() != 0);
        }

        Step formatStep = new Step(Messages.message("cas_functions_2"), null, StepType.Subtitle, Messages.message("general_13"), true);
        steps.add(formatStep);
        Expression finalExpr = esVar.expression;
        steps.addAll(esVar.steps);

        // A finished solve returns its steps without the spacer and final-result row.
        if (esVar.finished) {
            return new StepResult(steps, true, esVar.steps.size() != 0);
        }

        steps.add(new Step("", null, StepType.Spacer));
        steps.add(new Step(Messages.message("general_11"), finalExpr, StepType.FinalResult, true));
        return new StepResult(steps, false, true);
    }

    public static StepResult explainSymmetry(String exprLang, Variable var, String mode) throws CalculationException {
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        String normalized = NumberUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ParseResult result = Expressions.parseWithContext(normalized, mode);
        Expression expr = result.expression;
        steps.addAll(result.steps);
        return buildSymmetrySteps(expr, steps, target, Boolean.TRUE);
    }

    // Checks f(-x) = f(x) first, then f(-x) = -f(x)
    public static StepResult buildSymmetrySteps(Expression expression, ArrayList<Step> inputSteps, Variable var,
                                                Boolean boldResult) throws CalculationException {
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> allSteps = new ArrayList<Step>(inputSteps);
        Expression first = expression.copy();
        Variable active = target != null ? target : new Variable(false, "x");

        allSteps.add(new Step(Messages.message("cas_functions_121"), null,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-").append(active.name).append(")=f("), active.name, ")"),
                StepType.Subtitle));

        // The substituted variable is always named "x" with its flag set to true, whatever name
        // the active variable has.
        Expression negArgument = first.substitute(active, new Variable(true, "x"), true);
        allSteps.add(new Step(Messages.formattedMessage("cas_functions_122_cas_functions_123", new String[]{active.name}),
                negArgument, StepType.Text));

        ExpressionResult simplifiedNeg = Messages.evaluateExpression(negArgument);
        if (simplifiedNeg.steps.size() > 0) {
            // The unsimplified f(-x) is put at the front so the listed steps start from the
            // substituted form.
            simplifiedNeg.steps.add(0, new Step("", negArgument, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
            allSteps.addAll(Step.buildListWithExtra(simplifiedNeg.steps, Messages.message("general_13"), Boolean.TRUE, Boolean.TRUE,
                    ResultMode.ErrorOrResult, Expressions.listOf(new Step[]{new Step("", simplifiedNeg.expression, StepType.Text, "=")})));
        }

        // An evaluation that finishes on f(-x) yields neither symmetry and ends with the general
        // error step.
        if (simplifiedNeg.finished) {
            allSteps.add(new Step(Messages.message("general_38"), null, StepType.Error));
            return new StepResult(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        // Even symmetry is tested first. On a match the method returns and the odd check never
        // runs.
        if (simplifiedNeg.expression.matches(first)) {
            // The spacer appears only in bold mode, so that the final result is set apart.
            // Embedded callers pass false and get a plain Result row.
            if (boldResult) allSteps.add(new Step("", null, StepType.Spacer));
            allSteps.add(new Step(Messages.message("cas_functions_126"), simplifiedNeg.expression, null,
                    boldResult ? StepType.FinalResult : StepType.Result,
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=f("), active.name, ")"),
                    "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
            return new StepResult(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        allSteps.add(new Step(Messages.message("cas_functions_127"), simplifiedNeg.expression, null, StepType.Text,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("\\neq f("), active.name, ")"),
                "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
        allSteps.add(new Step(Messages.message("cas_functions_128"), null,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-").append(active.name).append(")=-f("), active.name, ")"),
                StepType.Subtitle));

        // The copy keeps first unchanged for the match above, whatever rewriteNegated does to its
        // argument.
        Expression negated = Messages.rewriteNegated(first.copy());
        allSteps.add(new Step(Messages.message("cas_functions_129"), negated, StepType.Text));

        ExpressionResult simplifiedMinus = Messages.evaluateExpression(negated);
        if (simplifiedMinus.steps.size() > 0) {
            simplifiedMinus.steps.add(0, new Step("", negated, null, StepType.Text, "", "", "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
            allSteps.addAll(Step.buildListWithExtra(simplifiedMinus.steps, Messages.message("general_13"), Boolean.TRUE, Boolean.TRUE,
                    ResultMode.ErrorOrResult, Expressions.listOf(new Step[]{new Step("", simplifiedMinus.expression, StepType.Text, "=")})));
        }

        // Unlike the f(-x) case, an evaluation that finishes on -f(x) is treated as a logic error
        // and ends the method with an exception.
        if (simplifiedMinus.finished) throw new CalculationException(ErrorCode.LogicError);

        // Odd symmetry holds when the simplified -f(x) matches the simplified f(-x), both compared
        // in their evaluated forms.
        if (simplifiedMinus.expression.matches(simplifiedNeg.expression)) {
            if (boldResult) allSteps.add(new Step("", null, StepType.Spacer));
            allSteps.add(new Step(Messages.message("cas_functions_131"), simplifiedMinus.expression, null,
                    boldResult ? StepType.FinalResult : StepType.Result,
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")="),
                    TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=-f("), active.name, ")"),
                    "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
            return new StepResult(allSteps, Boolean.FALSE, Boolean.TRUE);
        }

        allSteps.add(new Step(Messages.message("cas_functions_132"), simplifiedMinus.expression, null, StepType.Text,
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("f(-"), active.name, ")\\neq "),
                TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("=-f("), active.name, ")"),
                "", 0, null, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE));
        allSteps.add(new Step(Messages.message("general_38"), null, StepType.Error));
        return new StepResult(allSteps, Boolean.FALSE, Boolean.TRUE);
    }

    public static StepResult explainEquationPair(String firstExpr, String secondExpr, String mode) throws CalculationException {
        if (UnitUtils.parseSolution(LatexParser.tokenize(firstExpr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StraightForm firstForm = UnitUtils.parseSolution(LatexParser.tokenize(firstExpr, true));

        if (UnitUtils.parseSolution(LatexParser.tokenize(secondExpr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        StraightForm secondForm = UnitUtils.parseSolution(LatexParser.tokenize(secondExpr, true));

        // Both lines must parse to the same non-Invalid dimension. Otherwise comparing them is
        // meaningless and a logic error is thrown.
        if (firstForm.getForm() != secondForm.getForm() || firstForm.getForm() == Dimension.Invalid
                || secondForm.getForm() == Dimension.Invalid) {
            throw new CalculationException(ErrorCode.LogicError);
        }

        StepState compare = explainVectorRelation(firstForm, secondForm, Messages.message("general_47"), Boolean.FALSE, Boolean.FALSE);
        ArrayList<Step> steps = Expressions.createList(mode, Expressions.listOf(new String[]{firstForm.toTex(), secondForm.toTex()}));
        // The relation steps alone answer the question when the comparison changed state or flagC
        // is false. The linear system is solved only in the remaining case.
        if (compare.changed || !compare.flagC) {
            steps.addAll(compare.rows);
            return new StepResult(steps, Boolean.FALSE, Boolean.TRUE);
        }

        StepContext result = solveLinearSystem(firstForm, secondForm, null, Boolean.TRUE, Boolean.TRUE);
        steps.addAll(result.steps);
        return new StepResult(steps, result.done, Boolean.TRUE);
    }

    public static StepResult explainCombinedSteps(String exprLang, Variable var, String mode) throws CalculationException {
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        String normalized = NumberUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ParseResult initial = Expressions.parseWithContext(normalized, mode);
        Expression startExpr = initial.expression;
        steps.addAll(initial.steps);

        Expression expr = startExpr;
        Variable scopedVar = target != null ? target : new Variable(false, "x");

        ExpressionResult firstPass = Messages.simplifyFraction(expr, scopedVar, Boolean.FALSE);
        steps.addAll(firstPass.steps);
        // Any pass that finishes ends the method early with done set to true. Later passes then
        // never run.
        if (firstPass.finished) return new StepResult(steps, Boolean.TRUE, Boolean.TRUE);
        expr = firstPass.expression;

        steps.add(new Step("", null, StepType.SubSpacer));
        // Passes two and three run the same routine with order 2 and then 3 on the output of the
        // previous pass.
        ExpressionResult secondPass = Messages.simplifyFractionOfOrder(expr, scopedVar, 2, Boolean.FALSE);
        steps.addAll(secondPass.steps);
        if (secondPass.finished) return new StepResult(steps, Boolean.TRUE, Boolean.TRUE);
        expr = secondPass.expression;

        // The expression after the second pass is kept separately because explainSignCases needs
        // both it and the third-pass result as well as the start expression.
        Expression afterSecondPass = expr;
        steps.add(new Step("", null, StepType.SubSpacer));
        ExpressionResult thirdPass = Messages.simplifyFractionOfOrder(expr, scopedVar, 3, Boolean.FALSE);
        steps.addAll(thirdPass.steps);
        if (thirdPass.finished) return new StepResult(steps, Boolean.TRUE, Boolean.TRUE);

        Expression afterThirdPass = thirdPass.expression;
        steps.add(new Step("", null, StepType.SubSpacer));
        return explainSignCases(startExpr, steps, scopedVar, afterSecondPass, afterThirdPass, Boolean.TRUE);
    }

    public static StepResult explainSimplifiedForm(String exprLang, Variable var, String mode) throws CalculationException {
        Variable target = var == null ? null : new Variable(var);
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);
        String normalized = NumberUtils.parseAndRender(exprLang, Boolean.TRUE);
        if (normalized == null) normalized = exprLang;

        ParseResult result = Expressions.parseWithContext(normalized, mode);
        Expression expr = result.expression;
        steps.addAll(result.steps);

        // Unlike the first pass in explainCombinedSteps, this call may receive a null target and
        // passes true as its last argument. The finished flag becomes done.
        ExpressionResult reduced = Messages.simplifyFraction(expr, target, Boolean.TRUE);
        steps.addAll(reduced.steps);
        return new StepResult(steps, reduced.finished, Boolean.TRUE);
    }

}
