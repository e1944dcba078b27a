package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

// Builds the step lists for solving quadratic equations and for solving equations from a start value x_{0}.
public class LinearAlgebraSteps {
    /**
     * Builds solution steps for a quadratic given either as LaTeX (latx) or as coefficient strings
     * ax, bx, cx. LaTeX input wins when both are present; all three coefficients are needed
     * otherwise. Any path that cannot produce solve steps ends in a LogicError, so callers never
     * get a partial result.
     */
    public static StepResult solveQuadratic(String latx, String ax, String bx, String cx, String lang) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf(new Step[0]);

        Expression fx;
        // parsing the equation
        if (latx != null) {
            // Parsing steps come first in the list so the output reads from input to result.
            ParseResult parseResult = Expressions.parseLatex(latx, lang);
            fx = parseResult.expression;

            // add parsing steps
            steps.addAll(parseResult.steps);
        } else if (ax != null && bx != null && cx != null) {
            Expression a = Expressions.parse(ax);
            Expression b = Expressions.parse(bx);
            Expression c = Expressions.parse(cx);
            // The intro step shows a, b and c as parsed, before they are combined into a·x²+b·x+c.
            steps.addAll(Expressions.introSteps(lang, null, Messages.formatString("cas_theoremes_3_cas_theoremes_4", new String[] {a.formatLatex(false), b.formatLatex(false), c.formatLatex(false)})));
            // The equation is always built with the variable named x; for coefficients 1, -3 and 2
            // the tree is 1⋅x^2 + (-3)⋅x + 2 before normalizing.
            fx = Messages.normalize(
                    new Operation(
                            false,
                            "+",
                            Expressions.listOf(
                                    new Expression[] {
                                            new Operation(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                            new Expression[] {
                                                                    a,
                                                                    new Operation(
                                                                            false,
                                                                            "^",
                                                                            Expressions.listOf(
                                                                                    new Expression[] {
                                                                                            new Variable(false, "x"),
                                                                                            new Number(false, 2.0)
                                                                                    }
                                                                            ),
                                                                            false
                                                                    )
                                                            }
                                                    ),
                                                    false
                                            ),
                                            new Operation(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                            new Expression[] {
                                                                    b,
                                                                    new Variable(false, "x")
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

            // Reached when latx is null and at least one coefficient string is missing.
            throw new CalculationException(ErrorCode.LogicError);
        }

        // check for quadratic equation
        if (Messages.isQuadratic(fx))
        {
            // find variable
            DegreeResult variableCount = new DegreeResult(0.0, 0);
            // Each collected term is cast to Variable below, so this collection is expected to
            // hold only variables.
            TermCollection variableTerms = UnitUtils.collectSumTerms(fx, true);

            // A failed collection means no variable could be found, so no quadratic can be solved.
            if (!variableTerms.success) throw new CalculationException(ErrorCode.LogicError);
            Variable variable = null;

            boolean hasVariableCount = false;

            // The first variable with degree 2 is taken. If none qualifies, the loop still leaves
            // the last variable in place, but the hasVariableCount check rejects that case.
            for (Expression term: variableTerms.terms) {
                variable = (Variable)term;
                DegreeResult term_variableCount = UnitUtils.findBestTerm(variable, fx);

                if (term_variableCount.degree == 2)
                {
                    variableCount = term_variableCount;
                    hasVariableCount = true;
                    break;
                }
            }

            // Without a degree-2 variable the equation is not quadratic in any variable, so it is
            // rejected.
            if (!hasVariableCount) {
                throw new CalculationException(ErrorCode.LogicError);
            }

            // check again for Variable count (it has to be 2 for quadratic equation)
            if(variableCount.degree == 2)
            {
                // Only the first element is replaced once solving starts. If the sum check below
                // fails, this single error step is what gets returned.
                if (Messages.isQuadratic(fx))
                {
                    ArrayList<Step> quadraticSteps = Expressions.listOf(
                        new Step[]
                        {
                            new Step(
                                Messages.getString("polynomialhelpers_44"),
                                null,
                                StepType.Error,
                                true
                            )
                        }
                    );

                    // Work on a copy so that later changes to the polynomial never alter fx, which
                    // the rest of the method still reads.
                    Expression poly = fx.copy();
                    Variable variable_ = variable == null ? null : new Variable(variable);

                    // check that the polynomial is a sum
                    if (variable_ != null && Messages.isOperator(poly, "+").flag)
                    {
                        Operation sum = (Operation)poly;

                        // A single-operand sum has no separate terms to split into a, b and c.
                        if (sum.operands.size() >= 2)
                        {
                            // The degree is looked up again on the copied sum so that index refers
                            // to positions in sum, not in fx.
                            variableCount = UnitUtils.findBestTerm(variable_, sum);
                            if (variableCount.degree == 2)
                            {

                                // [0.) find the linear term]
                                // index of the x^2 term in the sum
                                int indexQuadratic = variableCount.index;

                                // the linear term is the first other term that contains the variable,
                                // the constant terms before it are counted to find its position in the split
                                int indexLinear = 0;
                                // Only operands before the linear term are counted. The guards
                                // list from splitByVariable appears to hold only variable terms,
                                // so subtracting constantTerms maps a sum index to a guards index.
                                // Example: for operands [5, x^2, 3x], quadratic index is 1, the
                                // linear term is at index 2, and one constant precedes it, so
                                // guards index 1 is used.
                                int constantTerms = 0;
                                // The loop always ends: either a term depending on the variable is
                                // found, or the index runs past the end and is set to -1.
                                while (true)
                                {
                                    if (indexLinear >= sum.operands.size())
                                    {
                                        indexLinear = -1;
                                        break;
                                    }
                                    if (indexLinear != indexQuadratic)
                                    {
                                        // A term counts as linear when differentiating by the
                                        // variable succeeds (the flag is set). The x² term is
                                        // skipped by index so it is never taken as b.
                                        if (sum.operands.get(indexLinear).differentiate(variable_, false).flag) {
                                            break;
                                        }
                                        constantTerms++;
                                    }
                                    indexLinear++;
                                }

                                // [1.) ax²+bx+c Split up a, b and c]
                                ArgsPair split = UnitUtils.splitByVariable(sum, variable_);

                                // This replaces the error-only list, so from here on a successful
                                // split never reports the placeholder error.
                                quadraticSteps =
                                    Expressions.listOf(
                                        new Step[]
                                        {
                                            new Step(
                                                Messages.getString("polynomialhelpers_45"),
                                                sum,
                                                StepType.Subtitle,
                                                Messages.getString("polynomialhelpers_46"),
                                                true
                                            )
                                        }
                                    );

                                // The results list holds the terms that do not contain the
                                // variable; they together make c.
                                ArrayList<Expression> linearTerms = split.results;

                                EvaluationResult linearTerm;
                                if (indexLinear == -1)
                                {
                                    // no linear term, so b is 0
                                    linearTerm = new EvaluationResult(false, new Number(false, 0.0), variable_, null);
                                } else {
                                    // Relies on the guards ordering described above; a mismatch
                                    // would pick the wrong term as b.
                                    linearTerm = split.guards.get(indexLinear - constantTerms);
                                }

                                // [2.) ax²+bx+c]
                                // a
                                TermFlagState varTerm = Messages.quadraticCoefficient(sum, variable_, true);

                                Expression a;
                                // A term like x² without a written factor has coefficient 1.
                                if (varTerm.flag) a = varTerm.term;
                                else a = new Number(false, 1.0);

                                // add steps
                                quadraticSteps.add(
                                        new Step(Messages.getString("polynomialhelpers_47"), a, null, StepType.Text, "a=", "", "", 0, null, null, false, null, true, false)
                                );

                                // b
                                Expression b;
                                // A bare x has no coefficient expression, so b defaults to 1, just
                                // as a bare x² gives a = 1.
                                if (linearTerm.left != null) {
                                    b = linearTerm.left;
                                } else {
                                    b = new Number(false, 1.0);
                                }

                                // negate b if the linear term is negative
                                if (linearTerm.flag)
                                {
                                    // The flag marks a negated linear term, so -x gives b = -1
                                    // rather than 1.
                                    b = Messages.negate(b);
                                }

                                // add steps
                                quadraticSteps.add(
                                        new Step(Messages.getString("polynomialhelpers_48"), b, null, StepType.Text, "b=", "", "", 0, null, null, false, null, true, false)
                                );

                                // c
                                Expression c;
                                // No constant terms gives c = 0. One term is used as it is.
                                // Several are kept as an unsimplified sum, for example 2 + 3
                                // becomes c = 2+3.
                                if (linearTerms.size() == 0)
                                {
                                    c = new Number(false, 0.0);
                                } else if (linearTerms.size() == 1){
                                    c = linearTerms.get(0);
                                } else {
                                    // multiple constant terms are combined into one sum
                                    c = new Operation(false, "+", linearTerms, false);
                                }

                                // add steps
                                quadraticSteps.add(
                                        new Step(Messages.getString("polynomialhelpers_49"), c, null, StepType.Text, "c=", "", "", 0, null, null, false, null, true, false)
                                );

                                // [3.) apply the abc formula] to find zero points -> x = (-b ± √(b² - 4ac)) / (2a)
                                // discriminant d = b² - 4ac
                                Expression d = new Operation(
                                    false,
                                    "+",
                                    Expressions.listOf(
                                        new Expression[]
                                        {
                                            // b²
                                            new Operation(
                                                false,
                                                "^",
                                                Expressions.listOf(
                                                    new Expression[]
                                                    {
                                                        b,
                                                        new Number(false, 2.0)
                                                    }
                                                ),
                                                false
                                            ),
                                            Messages.negate(
                                                new Operation(
                                                    false,
                                                    "⋅",
                                                    Expressions.listOf(
                                                        new Expression[]
                                                        {
                                                            new Number(false, 4.0),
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

                                // d now holds √(b²-4ac) rather than the bare discriminant; the ±
                                // node and the formula below rely on this.
                                d = new FunctionCall(
                                    false,
                                    "sqrt",
                                    d,
                                    false
                                );

                                // The ± node keeps both roots in one tree; PlusMinusRule later
                                // picks one branch per pass.
                                Expression xplus_xminus = new Operation(
                                    false,
                                    "±",
                                    Expressions.listOf(
                                        new Expression[]
                                        {
                                            Messages.negate(b),
                                            d
                                        }
                                    ),
                                    false
                                );
                                // This holds a reference to the node before any simplification. It
                                // is passed as state to PlusMinusRule, which may replace it
                                // between passes.
                                Expression xplus_xminus_derived = xplus_xminus;

                                // x = (-b ± √d) / (2a)
                                Expression derivedTerm = new Operation(
                                    false,
                                    "÷",
                                    Expressions.listOf(
                                        new Expression[]
                                        {
                                            xplus_xminus,
                                            new Operation(
                                                false,
                                                "⋅",
                                                Expressions.listOf(
                                                    new Expression[]
                                                    {
                                                        new Number(false, 2.0),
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
                                    new Step(
                                        "abc-Formel:", null,
                                        "\\frac{-b\\pm \\sqrt {b^{2}-4\\cdot a\\cdot c}}{2\\cdot a}", StepType.Text
                                    )
                                );

                                // add the formula with a, b and c inserted
                                quadraticSteps.add(
                                    new Step(Messages.getString("polynomialhelpers_50"), derivedTerm, null, StepType.Text, "", "", Messages.getString("polynomialhelpers_51"), 0, null, null, false, null, false, true)
                                );

                                // solve derived term (both x_pos and x_neg are here!)
                                // simplify term
                                ExpressionResult simplifyResult = Messages.simplify(derivedTerm);

                                // The simplified tree is used only when simplification actually
                                // produced steps; otherwise the built formula is kept.
                                if (simplifyResult.steps.size() > 0) {
                                    quadraticSteps.addAll(simplifyResult.steps);
                                    derivedTerm = simplifyResult.expression;
                                }

                                // A failed simplification leaves only the steps up to the inserted
                                // formula, with no solutions listed.
                                if (!simplifyResult.failed)
                                {
                                    // evaluate possible x-values
                                    int xvalues = 2;
                                    ArrayList<Expression> xvalues_subs = Expressions.listOf(new Expression[0]);
                                    
                                    Expression temp = xplus_xminus_derived;
                                    // first run through: xplustemp, second: xminstemp
                                    for (int i = 0; i < xvalues; i++)
                                    {
                                        // The state is { current ± node, whether a branch was
                                        // produced, pass index }. Pass 0 yields one sign and pass
                                        // 1 the other. A solution is kept only when the rule sets
                                        // the flag, so a collapsed ± (d = 0) can give fewer than
                                        // two entries.
                                        ValueArray fArray = new ValueArray(new Object[] { temp, false, i});
                                        Expression derived = Expressions.transform(
                                            derivedTerm,
                                            TraversalOrder.PreOrder,
                                                new PlusMinusRule(),
                                            fArray
                                        );

                                        // update values
                                        temp = (Expression)fArray.values[0];

                                        // add derived component
                                        if ((boolean)fArray.values[1]) xvalues_subs.add(derived);
                                    }

                                    // list for substitutions for elements in xvalues_subs
                                    ArrayList<Step> xvalues_subSteps = Expressions.listOf(
                                        new Step[]
                                        {
                                            new Step("", null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.Text)
                                        }
                                    );
                                    // Index j only advances when the current entry is kept,
                                    // because removing an entry shifts the next one down into
                                    // position j.
                                    int j = 0;
                                    while (j < xvalues_subs.size())
                                    {
                                        // Each solution is simplified on its own. Failure drops it
                                        // from the list, for example when the square root has no
                                        // real value.
                                        ExpressionResult expressionResult_x = Messages.simplifySolution(xvalues_subs.get(j), variable_);
                                        // update subsSteps
                                        if (expressionResult_x.steps.size() > 0)
                                        {
                                            // prepend the unsimplified solution
                                            StringBuilder prefix = new StringBuilder().append(variable_.name).append("_{").append(j + 1).append("}=");
                                            // The simplification steps start with the raw solution
                                            // shown as x_{j+1}=…, so each block reads from the
                                            // formula to the simplified value.
                                            expressionResult_x.steps.add(0, new Step("", null, TextBuilders.appendLatex(xvalues_subs.get(j), false, prefix), StepType.Text));

                                            // add step with simplification and comment
                                            Expression x = expressionResult_x.expression;
                                            xvalues_subSteps.addAll(
                                                Step.buildListWithExtra(
                                                    expressionResult_x.steps,
                                                    Messages.formatString("general_201", new String[] {TextBuilders.concat("", j+1)}),
                                                    true,
                                                    false,
                                                    ResultMode.ErrorOrResult,
                                                    Expressions.listOf(
                                                        new Step[]
                                                        {
                                                            new Step("", x, StepType.Text, variable_.name+"_{"+(j+1)+"}=")
                                                        }
                                                    )
                                                )
                                            );
                                            
                                            // update value
                                            xvalues_subs.set(j, x);
                                        }

                                        // remove xvalue from list
                                        if (expressionResult_x.failed)
                                        {
                                            // After a removal, later solutions keep the labels
                                            // given before it. Subscripts in the steps can
                                            // therefore skip numbers.
                                            xvalues_subs.remove(j);
                                        }
                                        // go to next xvalue if the last hasn't been deleted
                                        else
                                        {
                                            j++;
                                        }
                                    }

                                    // The list starts with one overview step, so more than one
                                    // entry means at least one solution produced simplification
                                    // steps.
                                    if (xvalues_subSteps.size() > 1)
                                    {
                                        // add x evaluation steps
                                        quadraticSteps.addAll(
                                            Step.buildListWithExtra(
                                                xvalues_subSteps,
                                                "Lösungen aus abc-Formel vereinfachen",
                                                true,
                                                false,
                                                ResultMode.ErrorOrResult,
                                                Expressions.listOf(
                                                    new Step[]
                                                    {
                                                        new Step("", null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.Text)
                                                    }
                                                )
                                            )
                                        );
                                    }

                                    // add spacer and result
                                    quadraticSteps.add(
                                        new Step("", null, StepType.Spacer)
                                    );

                                    // The final result lists only the solutions that survived; it
                                    // can be empty if both failed.
                                    quadraticSteps.add(
                                        new Step(Messages.getString("general_147"), null, Messages.solutionsLatex(xvalues_subs, variable_), StepType.FinalResult, Messages.getString("polynomialhelpers_53"), true)
                                    );
                                }
                            }
                        }
                    }

                    // add quadratic solve steps, if some were generated
                    if (quadraticSteps.size() > 0)
                    {
                        // quadraticSteps is never empty at this point, so a quadratic that passed
                        // the checks always returns here, possibly with only the error step.
                        steps.addAll(quadraticSteps);

                        return new StepResult(steps, false, true);
                    }
                }
            }
        }

        // throw error, if solving step generation failed
        throw new CalculationException(ErrorCode.LogicError);
    }

    /**
     * Solves an equation in one variable, using a start value x_{0}. The order of priority is bx
     * (used directly), then a guessed root when ax is null, then ax. Only the guessed root and ax
     * are passed on as x - x_{0}.
     */
    public static StepResult solveEquation(String latx, String ax, String bx, String lang) throws CalculationException {
        // parsing the equation
        String s = NumberUtils.parseAndRender(latx, true); if (s == null) s = latx;

        // The rendered form is parsed when rendering succeeds; otherwise the raw input string is
        // parsed.
        Expression expression = Expressions.parse(s);

        // When bx is null, ax is parsed for this text, so at least one of them must be non-null
        // here or parsing fails before the root guess is reached.
        ArrayList<Step> steps = Expressions.introSteps(
            lang,
            null,
            Messages.formatString("cas_functions_6", new String[] {expression.formatLatex(false), (bx != null ? Expressions.parse(bx).formatLatex(false) : Expressions.parse(ax).formatLatex(false))})
        );

        // check if multiple variables have been found
        if (Messages.findVariables(expression).size() != 1)
        {
            // Zero variables or more than one both end here with an error result, not an
            // exception.
            steps.add(new Step(
                Messages.getString("general_14"),
                null,
                StepType.Error
            ));

            return new StepResult(steps, true, true);
        }

        // collect all variables of the term and validate, that there is only one
        TermCollection variables = UnitUtils.collectSumTerms(expression, true);
        if (!variables.success) {
            steps.add(new Step(
                Messages.getString("general_14"),
                null,
                StepType.Error
            ));

            return new StepResult(steps, true, true);
        }
        // whether x - x_{0} is passed on instead of the value itself
        boolean substitute = false;
        // This should not happen after the check above; a mismatch is treated as an internal
        // error.
        if (variables.terms.size() != 1) throw new CalculationException(ErrorCode.LogicError);

        // find variable
        Variable x = (Variable)variables.terms.get(0);

        // determine the start value x_{0}
        Expression axValue = null;
        if (bx != null)
        {
            axValue = Expressions.parse(bx);
            steps.add(new Step(Messages.getString("cas_functions_9"), axValue, StepType.Text, true));
        }
        else if (ax == null)
        {
            // guess x_{0} value
            RootResult rootResult = UnitUtils.findRoot(expression, x);

            // no root found
            if (rootResult.flag)
            {
                // A set flag on the root result means no root was found. This returns a
                // user-facing error rather than throwing.
                steps.add(new Step(Messages.getString("cas_functions_10"), null, StepType.Error));

                return new StepResult(steps, true, true);
            }

            Expression ex = rootResult.expression;

            // the root has to be a finite number
            if (!(ex instanceof Number) || !NumberUtils.isFinite(((Number)ex).value))
            {
                // A symbolic or infinite root cannot serve as a start value.
                throw new CalculationException(ErrorCode.LogicError);
            }

            axValue = rootResult.expression;
            substitute = true;

            // set x_{0} value
            steps.add(new Step(
                    Messages.getString("general_15"),
                    axValue, null, StepType.Text,
                    "x_{0}=", "", Messages.getString("general_16"), 0,
                    null, null, false, null, true, false)
            );
        }
        else
        {
            axValue = Expressions.parse(ax);
            substitute = true;

            // set x_{0} value
            steps.add(new Step(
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
        Variable variable;
        try {
            // The state is { simplification done, variable }. The rule may swap the variable, so
            // the one read back is used from here on instead of x.
            ValueArray fArray = new ValueArray(new Object[]{false, x});
            expression = Expressions.transform(
                expression,
                TraversalOrder.PostOrder,
                new ConditionFlagStep(),
                fArray
            );

            // update simplification info
            didSimplification = (boolean)fArray.values[0];
            variable = (Variable)fArray.values[1];
        } catch (CalculationException e) {
            steps.add(new Step(
                Messages.getString("general_107"),
                null,
                StepType.Error,
                Messages.getString("general_108"),
                true
            ));

            // A simplification error is reported as a step, and the result is marked as an error.
            return new StepResult(steps, true, false);
        }

        if (didSimplification)
        {
            steps.add(new Step(Messages.getString("general_4"), expression, StepType.Text, "=", Messages.getString("general_5")));
        }

        // Colors are cleared between stages so that highlights from one step do not carry into the
        // next display.
        expression.clearColor();

        // normalize expression
        NormalizeResult normalized = UnitUtils.normalizeEquation(expression, variable);
        // The normalized form is used only when normalizing changed something.
        if (normalized.flag)
        {
            expression = normalized.term;
            steps.add(new Step(Messages.getString("cas_functions_19"), expression, StepType.Text, "=", Messages.getString("general_19")));
        }

        expression.clearColor();

        // build the solution steps
        SolutionSteps solutionSteps = UnitUtils.buildSolution(
            expression,
            // pass x - x_{0}, if x_{0} was given or guessed
            substitute ? Messages.normalize(
                    new Operation(false, "+",
                                    Expressions.listOf(new Expression[] {variable, Messages.negate(axValue)}), false
            )) : axValue,
            variable
        );

        // check for errors
        if (solutionSteps.steps.isEmpty()) throw new CalculationException(ErrorCode.LogicError);

        // add generated solutionSteps
        steps.addAll(solutionSteps.steps);

        // simplify result
        Expression result = solutionSteps.result;
        // The solver result is simplified afterwards so that the final answer is not left in raw
        // form.
        ExpressionResult expressionResult2 = Messages.simplify(result);

        // The unsimplified result is put first so that the simplification block shows where it
        // began.
        if (expressionResult2.steps.size() > 0)
        {
            // prepend the unsimplified result
            expressionResult2.steps.add(0, new Step("", result, null, StepType.Text, "", "", "", 0, null, null, false, null, false, true));

            // add step
            steps.addAll(
                Step.buildListWithExtra(
                    expressionResult2.steps,
                    Messages.getString("general_13"),
                    true,
                    true,
                    ResultMode.ErrorOrResult,
                    Expressions.listOf(
                        new Step[] {
                            new Step("", expressionResult2.expression, StepType.Text, "=")
                        }
                    )
                )
            );
        }

        // Simplification steps are kept even on failure, but no final result is added.
        if (expressionResult2.failed) {
            return new StepResult(steps, true, true);
        }

        // add spacer and result
        steps.add(
            new Step("", null, StepType.Spacer)
        );

        // add result step
        steps.add(
            new Step(Messages.getString("general_11"), expressionResult2.expression, StepType.FinalResult)
        );

        return new StepResult(steps, false, true);
    }

}
