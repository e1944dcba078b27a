package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExpressionSteps {

    /**
     * Factors a sum by pulling out a common numeric divisor and then the bases shared by every
     * term. Returns the steps, the remaining expression and the extracted factor (null when
     * nothing was factored). Non-sums and negated parentheses come back unchanged with no steps.
     */
    public static DecomposedTerms combineSum(MathNode expression) throws CalculationException {
        if(expression instanceof OperatorNode) {
            OperatorNode e=(OperatorNode)expression.copy();
            if(!e.operator.equals("+"))
                return new DecomposedTerms(Lists.of(new OutputItem[]{}), expression, null);
            // A null operand list is not guarded here, so the size check that follows would throw
            // on it.
            ArrayList<MathNode> operands=(e.operands==null?null:new ArrayList<MathNode>(e.operands));

            if(operands.size()==0)
                throw new CalculationException(ErrorCode.EmptyOperatorFound);
            ArrayList<OutputItem> steps=Lists.of(new OutputItem[]{});
            ArrayList<MathNode> factors=Lists.of(new MathNode[]{});
            // Each TermSet holds one summand split into base/exponent entries, and the later loops
            // index into these sets in place.
            ArrayList<TermSet> termSets0=splitTerms(operands);
            ArrayList<Double> constants=Lists.of(new Double[]{});
            // Counts the summands that carry at least one numeric factor. The divisor step runs
            // only when every summand has one.
            Integer j=0;
            for(TermSet tt:termSets0) {
                Boolean b0=false;
                for(DualExpressionLists ttt:tt.terms) {
                    MathNode tttt=ttt.value;
                    if(tttt.kind==ExpressionKind.Number) {
                        b0=true;
                        constants.add(((NumberNode)tttt).value);
                    }
                }
                if(b0)
                    j=TextBuilders.addToInteger(j, 1);
            }
            // Every term has a numeric constant: divide out their common divisor
            if(constants.size()>=2&&j==termSets0.size()) {
                Double constant=Messages.commonDivisor(constants);
                // A divisor of 1 would only add a trivial factor and an empty-looking step. The
                // sign goes into the NumberNode flag and the magnitude into its value, so for
                // 6x+9y the divisor 3 yields 3⋅(6÷3 x + 9÷3 y).
                if(constant!=null&&constant!=1) {
                    MathNode t=new NumberNode((constant<0), Math.abs(constant), true);
                    for(int k=0;k<termSets0.size();++k)
                        for(int kk=0;kk<termSets0.get(k).terms.size();++kk)
                            if(termSets0.get(k).terms.get(kk).value.kind==ExpressionKind.Number)
                                termSets0.get(k).terms.get(kk).base=new OperatorNode(false, "÷", Lists.of(new MathNode[]{termSets0.get(k).terms.get(kk).value, t}), false);
                    factors.add(t);
                    MathNode expression0=multiplyTerms(factors, sumOfProducts(termSets0));
                    for(int k=0;k<factors.size();++k)
                        factors.get(k).colored=false;
                    steps.add(new OutputItem(Messages.getString("subtermhelpers_15"), expression0, StepType.Text, "=", Messages.getString("subtermhelpers_16")));
                    // A failure flag from simplification abandons factoring entirely, and the
                    // recorded steps are dropped with it.
                    ExpressionListFlag tt=simplifyWith(expression0, null);
                    if(tt.flag)
                        return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
                    else
                        steps.addAll(OutputItem.applyDefaults(true, tt.steps));
                    MathNode rest=tt.expression;
                    // If simplification no longer leaves the shape factor⋅(sum), the numeric
                    // factor is the final result and no symbolic factoring is tried.
                    if(!(rest instanceof OperatorNode))
                        return new DecomposedTerms(steps, rest, (factors.size()==1?factors.get(0):new OperatorNode(false, "⋅", factors, false)));
                    OperatorNode rr=(OperatorNode)rest;
                    if(!rr.operator.equals("⋅")||rr.operands.size()!=2||!(TextBuilders.getAtReverseOffset(rr.operands, 1) instanceof ParenthesisNode))
                        return new DecomposedTerms(steps, rest, (factors.size()==1?factors.get(0):new OperatorNode(false, "⋅", factors, false)));
                    if(!(((ParenthesisNode)TextBuilders.getAtReverseOffset(rr.operands, 1)).inner instanceof OperatorNode)||!((OperatorNode)((ParenthesisNode)TextBuilders.getAtReverseOffset(rr.operands, 1)).inner).operator.equals("+"))
                        return new DecomposedTerms(steps, rest, (factors.size()==1?factors.get(0):new OperatorNode(false, "⋅", factors, false)));
                    OperatorNode r=(OperatorNode)((ParenthesisNode)TextBuilders.getAtReverseOffset(rr.operands, 1)).inner;
                    // The term sets are rebuilt from the inner sum so that the symbolic pass works
                    // on the already-divided coefficients.
                    termSets0=splitTerms(new OperatorNode(r).operands);
                }
            }

            Integer minNonNumericsIndex=-1, minNonNumerics=Integer.MAX_VALUE;
            for(int j0=0; j0<termSets0.size(); ++j0) {
                Integer tt=0;
                for(DualExpressionLists ttt:termSets0.get(j0).terms)
                    if(ttt.value.kind!=ExpressionKind.Number)
                        ++tt;
                // Picks the summand with the fewest non-numeric entries, since any common factor
                // must appear in it. Using <= makes the last such summand win on ties.
                if(tt<=minNonNumerics) {
                    minNonNumericsIndex=j0;
                    minNonNumerics=tt;
                }
            }
            // This index stays -1 only when there are no term sets at all.
            if(minNonNumericsIndex==-1)
                return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
            TermSet minNonNumericsSet=termSets0.get(minNonNumericsIndex);
            ArrayList<DualExpressionLists> candidateTerms=new ArrayList<>();
            for(DualExpressionLists t:minNonNumericsSet.terms)
                candidateTerms.add(new DualExpressionLists(t));
            for(int j0=0; j0<candidateTerms.size(); ++j0)
                if(candidateTerms.get(j0).exponents.size()==0)
                    candidateTerms.get(j0).exponents=Lists.of(new MathNode[]{new NumberNode(false, 1d)});
            for(int j0=0; j0<candidateTerms.size(); ++j0) {
                if(candidateTerms.get(j0).value.kind==ExpressionKind.Number) {
                    candidateTerms.remove(j0);
                    --j0;
                }
            }
            // Keep only the candidate factors whose base occurs in every other term
            for(int j0=0; j0<termSets0.size(); ++j0) {
                if(j0==minNonNumericsIndex)
                    continue;
                for(int jc=0; jc<candidateTerms.size(); ++jc) {
                    Boolean gotOne=false;
                    for(int k=0; k<termSets0.get(j0).terms.size(); ++k)
                        if(candidateTerms.get(jc).base.matches(termSets0.get(j0).terms.get(k).base)) {
                            gotOne=true;
                            // Entries with more than one exponent are not handled, so factoring is
                            // abandoned rather than risk a wrong result.
                            if(candidateTerms.get(jc).exponents.size()>1||termSets0.get(j0).terms.get(k).exponents.size()>1)
                                return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
                            // This compares the first exponents of matching bases. It runs when
                            // either side has one, which the defaults set just above make
                            // possible.
                            if((candidateTerms.get(jc).exponents.size()!=0||termSets0.get(j0).terms.get(k).exponents.size()!=0)&&!candidateTerms.get(jc).exponents.get(0).matches(termSets0.get(j0).terms.get(k).exponents.get(0))) {
                                if(candidateTerms.get(jc).exponents.size()==0)
                                    candidateTerms.get(jc).exponents=Lists.of(new MathNode[]{new NumberNode(false, 1d)});
                                if(termSets0.get(j0).terms.get(k).exponents.size()==0)
                                    termSets0.get(j0).terms.get(k).exponents=Lists.of(new MathNode[]{new NumberNode(false, 1d)});
                                Boolean b0=Messages.isZero(Messages.simplify(new OperatorNode(false, "+", Lists.of(new MathNode[]{candidateTerms.get(jc).exponents.get(0), new ParenthesisNode(true, termSets0.get(j0).terms.get(k).exponents.get(0), false)}), false)).expression);
                                if(!b0) {
                                    termSets0.get(j0).terms.get(k).exponents=termSets0.get(j0).terms.get(k).exponents;
                                }
                                // Only the first matching base in a summand is considered for each
                                // candidate.
                                break;
                            }
                        }
                    // A candidate whose base is absent from any other summand cannot be a common
                    // factor.
                    if(!gotOne) {
                        candidateTerms.remove(jc);
                        --jc;
                    }
                }
            }
            if(candidateTerms.size()==0) {
                // When no symbolic factor exists, the result still reports the numeric factor if
                // one was found. In that case the returned expression is rebuilt from the original
                // operands.
                if(factors.size()==0) {
                   return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
                } else
                    return new DecomposedTerms(steps, Messages.joinOperands(operands, "+"), (factors.size()==1?factors.get(0):new OperatorNode(false, "⋅", factors, false)));
            }
            for(int j0=0; j0<termSets0.size(); ++j0) {
                for(int jc=0; jc<candidateTerms.size(); ++jc) {
                    for(int k=0; k<termSets0.get(j0).terms.size(); ++k) {
                        if(candidateTerms.get(jc).base.matches(termSets0.get(j0).terms.get(k).base)) {
                            if(candidateTerms.get(jc).exponents.size()==1&&termSets0.get(j0).terms.get(k).exponents.size()==1) {
                                // The difference candidate − term exponent decides what stays in
                                // the summand. A difference of 0 turns the entry into 1¹, so the
                                // base is fully factored out. A difference of 1 leaves the
                                // exponent at 1. Any other value sets the remaining exponent to
                                // term − candidate, so x⁵ with candidate x² keeps x³.
                                ExpressionListFlag tt=Messages.evaluate(new OperatorNode(false, "+", Lists.of(new MathNode[]{candidateTerms.get(jc).exponents.get(0), Messages.negate(termSets0.get(j0).terms.get(k).exponents.get(0))}), false), true);
                                MathNode t=tt.expression;
                                if(t instanceof NumberNode&&((NumberNode)t).value==0) {
                                    termSets0.get(j0).terms.get(k).exponents=Lists.of(new MathNode[]{new NumberNode(false, 1d)});
                                    termSets0.get(j0).terms.get(k).base=new NumberNode(false, 1d);
                                } else if(t instanceof NumberNode&&((NumberNode)t).value==1&&!t.negative) {
                                    termSets0.get(j0).terms.get(k).exponents=Lists.of(new MathNode[]{new NumberNode(false, 1d)});
                                } else
                                    termSets0.get(j0).terms.get(k).exponents=Lists.of(new MathNode[]{(new OperatorNode(false, "+", Lists.of(new MathNode[]{termSets0.get(j0).terms.get(k).exponents.get(0), Messages.negate(candidateTerms.get(jc).exponents.get(0))}), false)).toTerm(false).expression});
                            } else
                                return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
                            break;
                        }
                    }
                }
            }
            factors.add(combineTerms(candidateTerms, "⋅", false, true, true));
            // The newly extracted factor is colored for display. The numeric factors were
            // uncolored earlier.
            factors.get(factors.size()-1).setColor();
            expression=multiplyTerms(factors, sumOfProducts(termSets0));
            steps.add(new OutputItem(Messages.getString("subtermhelpers_17"), expression, StepType.Text, "=", Messages.getString("subtermhelpers_18")));
            ExpressionListFlag t=Messages.simplifyAll(expression, null, false, false, false, false, false, true);
            steps.addAll(t.steps);
            expression=t.expression;
            if(factors.size()==0) {
                return new DecomposedTerms(Lists.of(new OutputItem[]{}), operands.get(0), null);
            } else
                return new DecomposedTerms(steps, expression, (factors.size()==1?factors.get(0):new OperatorNode(false, "⋅", factors, false)));
        } else if(expression instanceof ParenthesisNode&&!expression.negative)
            return combineSum(((ParenthesisNode)expression.copy()).inner);
        return new DecomposedTerms(Lists.of(new OutputItem[]{}), expression, null);
    }

    /**
     * Rewrites operands of a product that extractOperand can split into SubtermNodes. A split
     * symbolic part is merged into the preceding number, as in 2⋅x becoming one node, unless both
     * carry a negation. Derivative, integral and variable markers are carried onto the new node.
     */
    public static MathNode simplifyProduct(MathNode expression) {
        if(expression instanceof OperatorNode) {
            OperatorNode o=(OperatorNode)expression.copy();
            if(o.operator.equals("⋅")) {
                int l=o.operands.size();
                for(int i=0;i<l;++i) {
                    // The first operand has no predecessor, so i-j points back at itself and the
                    // merge test then requires that operand itself to be numeric.
                    Integer j=(i==0?0:1);
                    TermQuadruple t=extractOperand(o.operands.get(i), true);
                    boolean d=o.operands.get(i).derivative, integral=o.operands.get(i).integral;
                    String s=o.operands.get(i).variable;
                    if(t.flag) {
                        // Merge into the preceding numeric factor when possible
                        if(i-j>=0&&!(t.complex&&o.operands.get(i-j).negative)&&o.operands.get(i-j).kind==ExpressionKind.Number&&t.term instanceof SymbolNode) {
                            o.operands.set(i-j, new SubtermNode(t.complex, o.operands.get(i-j), t.term, t.value));
                            o.operands.get(i-j).derivative=d;
                            o.operands.get(i-j).integral=integral;
                            o.operands.get(i-j).variable=s;
                            o.operands.remove(i);
                            // After removing an operand, the loop bound shrinks. The index is not
                            // decremented, so the element that shifts into slot i is skipped in
                            // this pass.
                            --l;
                        } else {
                            o.operands.set(i, new SubtermNode(t.complex, null, t.term, t.value));
                            o.operands.get(i).derivative=d;
                            o.operands.get(i).integral=integral;
                            o.operands.get(i).variable=s;
                        }
                    }
                }
                // A product reduced to one factor is unwrapped, and the outer color and calculus
                // markers move onto that factor.
                if(o.operands.size()==1) {
                    o.operands.get(0).colored=o.colored;
                    if(expression.derivative)
                        o.operands.get(0).derivative=true;
                    if(expression.integral)
                        o.operands.get(0).integral=true;
                    return o.operands.get(0);
                } else
                    return o;
            }
        }
        TermQuadruple t=extractOperand(expression, true);
        if(t.flag) {
            t.term.derivative=t.term.integral=false;
            SubtermNode p=new SubtermNode(t.complex, null, t.term, t.value);
            p.derivative=expression.derivative;
            p.integral=expression.integral;
            p.variable=expression.variable;
            return p;
        } else
            return expression;
    }

    /**
     * Computes the dot product of two vectors of equal length that both satisfy isColumnVector, as
     * the sum of elementwise products. A leading negation is first resolved through an identity
     * step, so the elements carry the sign.
     */
    public static ExpressionResult matrixProduct(MathNode expression, MathNode expression2, Boolean detailed) throws CalculationException {
        if(!(expression instanceof MatrixNode)||!(expression2 instanceof MatrixNode))
            throw new CalculationException(ErrorCode.WrongInput);
        MatrixNode m1=(MatrixNode)expression, m2=(MatrixNode)expression2;
        if(!m1.isColumnVector()||!m2.isColumnVector()||!m1.getDimensions().second.equals(m2.getDimensions().second))
            throw new CalculationException(ErrorCode.WrongInput);
        m1.clearColor();
        m2.clearColor();
        ArrayList<OutputItem> steps=Lists.of(new OutputItem[]{});
        if(m1.negative) {
            StepAndTerm tt=buildIdentitySteps(m1);
            steps.add(new OutputItem(Messages.getString("general_88"), null, null, StepType.Subtitle, "", "", "", 0, null, null, false, null, false, true));
            steps.add(tt.step);
            // checkConditions is called twice with the same argument, so it must be free of side
            // effects for the step list to stay consistent.
            if(checkConditions(tt.term)!=null) {
                StepAndTerm ttt=checkConditions(tt.term);
                steps.add(ttt.step);
                tt.term=ttt.term;
            }
            m1=(MatrixNode)tt.term;
        }
        if(m2.negative) {
            StepAndTerm tt=buildIdentitySteps(m2);
            steps.add(new OutputItem(Messages.getString("general_89"), null, null, StepType.Subtitle, "", "", "", 0, null, null, false, null, false, true));
            steps.add(tt.step);
            if(checkConditions(tt.term)!=null) {
                StepAndTerm ttt=checkConditions(tt.term);
                steps.add(ttt.step);
                tt.term=ttt.term;
            }
            m2=(MatrixNode)tt.term;
        }
        m1.clearColor();
        m2.clearColor();
        ArrayList<MathNode> products=Lists.of(new MathNode[]{});
        for(int j=0; j<m1.getDimensions().second; ++j)
            products.add(new OperatorNode(false, "⋅", Lists.of(new MathNode[]{m1.getElement(0, j, "⋅"), m2.getElement(0, j, "⋅")}), false));
        MathNode sum=Messages.joinOperands(products, "+");
        OutputItem title=new OutputItem((detailed||steps.size()>0?Messages.getString("general_90"):""), sum.copy(), null, StepType.Text, m1.formatLatex(false)+"\\cdot "+m2.formatLatex(false)+"=", "", "", 0, null, null, false, null, false, true);
        steps.add(title);
        ExpressionListFlag tt=Messages.simplify(sum);
        if(tt.steps.size()>0) {
            tt.steps.add(0, new OutputItem("", sum, null, StepType.Text, "", "", "", 0, null, null, false, null, false, true));
            steps.addAll(OutputItem.buildListWithExtra(tt.steps, Messages.getString("general_13"), true, true, ResultMode.ErrorOrResult, Lists.of(new OutputItem[]{new OutputItem("", tt.expression, StepType.Text, "=")})));
        }
        // On a simplification error the unsimplified input expression is returned, together with
        // the steps gathered so far.
        if(tt.flag)
            return new ExpressionResult(steps, true, expression);
        if(detailed) {
            steps.add(new OutputItem("", null, StepType.Spacer));
            steps.add(new OutputItem(Messages.getString("general_11"), tt.expression, StepType.FinalResult));
        } else
            steps=OutputItem.buildListWithExtra(steps, Messages.getString("general_90"), !detailed, false, ResultMode.ErrorOrResult, Lists.of(new OutputItem[]{new OutputItem("", tt.expression, StepType.Text, m1.formatLatex(false)+"\\cdot "+m2.formatLatex(false)+"=")}));
        return new ExpressionResult(steps, false, tt.expression);
    }

    /**
     * Repeats normalization, generated steps, term conversion and fraction simplification until a
     * full round changes nothing. Any stage that produces steps restarts the loop from
     * normalization. An error flag from either step generator stops the loop and marks the result.
     */
    public static ExpressionListFlag simplifyFully(MathNode expression, SymbolNode s, Boolean detailed, Boolean b3) throws CalculationException {
        SymbolNode searchVariable=(s==null?null:new SymbolNode(s));
        expression.clearColor();
        ArrayList<OutputItem> stepList=Lists.of(new OutputItem[]{});
        Boolean error=false;
        Boolean tb, t;
        MathNode expression0=expression;
        do {
            TaggedResult w=Messages.splitLeadingMinus(expression0);
            expression0=w.left;
            if(w.flag)
                stepList.add(new OutputItem(Messages.getString("general_2"), w.left, StepType.OptionalText, "=", Messages.getString("general_3")));
            else {
                t=false;
                // Both boolean options are deliberately passed as false here.
                ExpressionWithFlag2 tt2=Simplifier2.generateSteps(expression0, searchVariable, t, t);
                tb=(tt2.steps.size()>0);
                stepList.addAll(tt2.steps);
                expression0=tt2.expression;
                if(tt2.flag) {
                    error=true;
                    break;
                }
                if(tb)
                    continue;
                ExpressionDoubleFlag ttt=expression0.toTerm(false);
                tb=ttt.flag;
                MathNode f=ttt.expression;
                expression0=f;
                if(tb) {
                    stepList.add(new OutputItem(Messages.getString("general_9"), f, StepType.Text, "=", Messages.getString("general_10")));
                    continue;
                }
                ExpressionWithFlag2 tt1=Simplifier.simplifyFractionSteps(expression0, detailed, searchVariable, false, b3, true);
                tb=(tt1.steps.size()>0);
                stepList.addAll(tt1.steps);
                expression0=tt1.expression;
                if(tt1.flag) {
                    error=true;
                    break;
                }
                if(!tb)
                    break;
            }
        } while(true);
        return new ExpressionListFlag(stepList, Messages.cleanUp(expression0), error);
    }

    /**
     * Builds the steps that present the plain's expression as name: … = 0. The resulting
     * expression is null when step building failed.
     */
    public static ExpressionListWithStep zeroEquationSteps(NormalPlain p) throws CalculationException {
        ArrayList<OutputItem> steps=Lists.of(new OutputItem[]{});
        ExpressionListFlag t=buildSteps(p.toProduct(), p.name+":", "=0");
        steps.addAll(t.steps);
        // the products with the entries of the normal vector multiplied out: the coordinate equation
        if (!t.flag) {
            t = Messages.simplifyTerm(t.expression, null, true);
            steps.addAll(t.steps);
        }
        return new ExpressionListWithStep(steps, (t.flag?null:t.expression));
    }

    /**
     * Splits a term into guards, each one a sign flag, a coefficient, a variable and an exponent,
     * plus the operands that do not depend on variable. Two empty lists signal that the term
     * cannot be split. The input is copied first, so the caller's tree is never changed.
     */
    public static ArgsPair splitByVariable(MathNode input, SymbolNode variable) {
        variable = (variable == null ? null : new SymbolNode(variable));

        input = input.copy();
        if (input instanceof OperatorNode) {
            final OperatorNode expression = (OperatorNode) input;
            // <editor-fold defaultstate="collapsed" desc="operator '+'">
            if (expression.operator.equals("+")) {
                ArrayList<EvaluationResult> guards = Lists.newList();
                ArrayList<MathNode> results = Lists.newList();
                for (MathNode operand : expression.operands) {
                    // differentiate(...).flag is used as the "depends on variable" test.
                    // Independent summands go straight into results.
                    if (operand.differentiate(variable, false).flag) {
                        // split the dependent operand recursively
                        ArgsPair entry = splitByVariable(operand, variable);
                        // A dependent summand must reduce to exactly one guard with no leftover
                        // results. Anything else aborts the whole split with empty lists.
                        if (entry.guards.size() == 1 && entry.results.size() == 0) {
                            guards.add(entry.guards.get(0));
                        } else {
                            return new ArgsPair(Lists.newList(), Lists.newList());
                        }
                    } else {
                        results.add(operand);
                    }
                }
                return new ArgsPair(guards, results);
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '÷'">
            else if (expression.operator.equals("\u00f7")) {
                if (expression.operands.size() == 2) {
                    // Only a denominator that does not depend on variable can be split. The
                    // dependent numerator's coefficient is then divided by it, with a missing
                    // coefficient treated as 1. Example: (3⋅x²)÷4 gives the coefficient 3÷4 with
                    // base x and exponent 2.
                    if (!((MathNode) TextBuilders.getAtReverseOffset(expression.operands, 1)).differentiate(variable, false).flag) {
                        ArgsPair args = splitByVariable(expression.operands.get(0), variable);
                        if (args.guards.size() == 1) {
                            return new ArgsPair(Lists.newList(new EvaluationResult(args.guards.get(0).flag,
                                    new OperatorNode(Boolean.FALSE, "\u00f7",
                                            Lists.newList(args.guards.get(0).left == null ? new NumberNode(false, 1.0) : args.guards.get(0).left,
                                                    (MathNode) TextBuilders.getAtReverseOffset(expression.operands, 1)), Boolean.FALSE),
                                    args.guards.get(0).context, args.guards.get(0).right)), Lists.newList());
                        }
                    }
                }
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '⋅'">
            else if (expression.operator.equals("\u22c5")) {
                // A product may contain only one dependent factor. A second dependent factor, or
                // none at all, produces the empty "cannot split" result.
                EvaluationResult guard = null;
                ArrayList<MathNode> results = Lists.newList();
                for (MathNode operand : expression.operands) {
                    if (operand.differentiate(variable, false).flag) {
                        // only one dependent factor is allowed
                        if (guard == null) {
                            ArgsPair entry = splitByVariable(operand, variable);
                            if (entry.guards.size() == 1 && entry.results.size() == 0) {
                                guard = entry.guards.get(0);
                            } else {
                                return new ArgsPair(Lists.newList(), Lists.newList());
                            }
                        } else {
                            return new ArgsPair(Lists.newList(), Lists.newList());
                        }
                    } else {
                        results.add(operand);
                    }
                }
                if (guard == null) {
                    return new ArgsPair(Lists.newList(), Lists.newList());
                }
                // The independent factors are merged into the guard's coefficient, either as a new
                // product or appended to the existing one.
                if (guard.left == null) {
                    guard.left = new OperatorNode(Boolean.FALSE, "\u22c5", results, Boolean.FALSE);
                } else {
                    guard.left = appendOperands(guard.left, results);
                }

                // The sign is taken out of the guard and kept in the local flag. A leading minus
                // on the coefficient is then folded into it, so the coefficient stays positive.
                Boolean flag = guard.flag;
                guard.flag = Boolean.FALSE;

                // move a leading minus into the flag
                if (Nodes.isMinusNode(guard.left)) {
                    flag = !flag;
                    guard.left = Nodes.getMultiplyOneNode(guard.left);
                }
                return new ArgsPair(Lists.newList(new EvaluationResult(flag, guard.left, guard.context, guard.right)), Lists.newList());
            } // </editor-fold>
        }
        // <editor-fold defaultstate="collapsed" desc="Type TermNode">
        else if (input instanceof SubtermNode) {
            final SubtermNode expression = (SubtermNode) input;
            if (expression.base.matches(variable) && expression.getNodeType() == EquationKind.Polynomial) {
                return new ArgsPair(Lists.newList(new EvaluationResult(expression.negative, expression.prefix, (SymbolNode) expression.base, expression.exponent)), Lists.newList());
            } else {
                return new ArgsPair(Lists.newList(new EvaluationResult(expression.negative, expression.prefix, (SymbolNode) expression.base, expression.exponent)), Lists.newList());
            }
        } // </editor-fold>

        return new ArgsPair(Lists.newList(), Lists.newList());
    }

    /**
     * Returns a copy of a ⋅ or + node with its operands reordered by termRank. The flag is true
     * only if at least one swap happened. Other nodes come back unchanged with the flag false.
     */
    public static TermFlagState2 sortTerms(MathNode expression, SymbolNode variable) throws CalculationException {
        variable = (variable == null ? null : new SymbolNode(variable));

        if (expression instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) expression.copy();
            // only process operators '⋅' and '+'
            if (operatorNode.operator.equals("\u22c5") || operatorNode.operator.equals("+")) {
                // split operands containing constant factors
                ArrayList<MathNode> operands;
                // For products, a TermNode with a prefix is split in two: the prefix, which takes
                // over the term's sign, is inserted before the term, and the term keeps no sign
                // and no prefix. Example: -3x becomes -3 and x.
                if (operatorNode.operator.equals("\u22c5")) {
                    ArrayList<MathNode> source = operatorNode.operands == null ? null : new ArrayList<>(operatorNode.operands);
                    operands = source == null ? null : new ArrayList<>(source);
                    for (Integer i = 0; i < operands.size(); i = TextBuilders.addToInteger(i, 1)) {
                        if (operands.get(i) instanceof SubtermNode) {
                            SubtermNode operand = (SubtermNode) operands.get(i).copy();
                            if (operand.hasPrefix()) {
                                MathNode element = operand.prefix;
                                element.negative = operand.negative;
                                operands.add(i, element);
                                operand.negative = false;
                                operand.prefix = null;
                                operand.propagateSign();
                                // The inserted prefix shifted the term one slot to the right. i is
                                // moved onto the term, so the loop step then skips past it and
                                // does not split it again.
                                i = i + 1;
                                operands.set(i, operand);
                            }
                        }
                    }
                } else {
                    operands = operatorNode.operands;
                }

                // sort by complexity
                String operator = Lists.getOperatorKey(operatorNode.operator);
                ArrayList<MathNode> list = operands == null ? null : new ArrayList<>(operands);
                SymbolNode q = variable == null ? null : new SymbolNode(variable);
                Boolean flag = Boolean.FALSE;
                // This is a plain bubble sort with list.size() full passes. Each pass compares
                // neighbours at max and max+1, and a lower-ranked element moves toward the end.
                for (int min = 0; min < list.size(); min++) {
                    for (int max = 0; max < list.size() - 1; max++) {
                        //<editor-fold defaultstate="collapsed" desc="check need for exchange">
                        ValueRange ar1 = termRank(list.get(max), operator, q);
                        ValueRange ar2 = termRank(list.get(max + 1), operator, q);
                        // exchange on higher priority; for equal priorities above 2 compare coefficient or exponent
                        if (ar1.count < ar2.count
                                || ar1.count.equals(ar2.count) && ar1.count > 2 && (ar1.count.equals(5)
                                ? Math.abs(ar1.upper) < Math.abs(ar2.upper) // sort by coefficient
                                : ar1.count.equals(3)
                                ? ar1.lower > ar2.lower // sort by exponent
                                || ar1.lower.equals(ar2.lower) && Math.abs(ar1.upper) < Math.abs(ar2.upper)
                                : ar1.lower > ar2.lower)) {
                            // switch elements
                            MathNode tmp = list.get(max);
                            list.set(max, list.get(max + 1));
                            list.set(max + 1, tmp);
                            // set flag
                            flag = true;
                        } //</editor-fold>
                    }
                }

                return new TermFlagState2(new OperatorNode(Boolean.FALSE, operatorNode.operator, list, Boolean.FALSE), flag);
            }
        }
        return new TermFlagState2(expression, Boolean.FALSE);
    }

    /**
     * Scans unit intervals that alternate around zero, moving outward: [0,1], [-0,1], [1,2],
     * [-1,0], [2,3], [-2,-1], and so on. The loop ends once i reaches 100, so x is searched
     * roughly within [-99, 100]. Any CalculationException from evaluation is reported as "no root
     * found" with the flag set to true.
     */
    public static ExpressionWithFlag22 findRoot(MathNode term, SymbolNode variable) {
        final Direction Up = Direction.Up;
        final Direction Down = Direction.Down;

        double positiveFactor = 1.0;
        try {
            variable = (variable == null ? null : new SymbolNode(variable));
            // get intervals alternating around zero
            for (double i = 0.0; i != 100; i += positiveFactor < 0 ? 1 : 0, positiveFactor *= -1) {
                // Example: with i = 2 and positiveFactor = -1, start is -2 and end is -1. The
                // interval always has width 1 and lies to the right of start.
                double start = i * positiveFactor, end = start + 1;
                // evaluate function boundaries
                double y1 = term.evaluate(variable.name, start, null);
                double y2 = term.evaluate(variable.name, end, null);
                // check for a zero
                if (y1 == 0) {
                    // An exact zero at the boundary is returned at once with the flag false. The
                    // NumberNode stores the sign separately from the magnitude, so -1 becomes
                    // (true, 1).
                    return new ExpressionWithFlag22(new NumberNode(start < 0, Math.abs(start)), Boolean.FALSE);
                } else if (y2 == 0) {
                    return new ExpressionWithFlag22(new NumberNode(end < 0, Math.abs(end)), Boolean.FALSE);
                } else {
                    // <editor-fold defaultstate="collapsed" desc="zero in interval">
                    if (y1 * y2 < 0) {
                        // A sign change guarantees a crossing for a continuous term. The result
                        // flag is inverted here, so a successful interval search is reported as
                        // false, meaning "found".
                        DoubleWithFlag temp = findRoot(term, variable, start, end, 6);
                        return new ExpressionWithFlag22(new NumberNode(temp.value < 0, Math.abs(temp.value)), !temp.flag);
                    } //</editor-fold>
                    // <editor-fold defaultstate="collapsed" desc="check for minimum or maximum">
                    else {
                        // Neither endpoint is zero and no sign change was found. The interval may
                        // still hold two roots around a local extremum, so the limits are probed
                        // with a step of 10^-6 from each side: forward from start, backward from
                        // end.
                        Sign sign = signOfProduct(y1, y2);
                        // check approaching limits
                        if (sign == Sign.Positive
                                && compareWithLimit(term, start, y1, Math.pow(10, Math.abs(6) * -1), variable) == Down
                                && compareWithLimit(term, end, y2, Math.pow(10, Math.abs(6) * -1) * -1, variable) == Down) {
                            // minimum: if it lies below zero, search roots on both sides of it
                            DoubleWithFlag tmp = bisectRoot(term, variable, start, end, 6, ExtremumKind.Minimum);
                            y1 = term.evaluate(variable.name, tmp.value, null);
                            if (y1 == 0) {
                                return new ExpressionWithFlag22(new NumberNode(tmp.value < 0, Math.abs(tmp.value)), true);
                            } else if (y1 < 0) {
                                double mid = tmp.value;
                                // lower border
                                DoubleWithFlag r = findRoot(term, variable, start, mid, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double x = r.value;

                                // upper border
                                r = findRoot(term, variable, mid, end, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double xx = r.value;

                                // The root whose value is closer to zero is preferred. If the
                                // upper root is closer, nothing is returned here and the scan
                                // continues to the next interval.
                                if (Math.abs(term.evaluate(variable.name, x, null)) <= Math.abs(term.evaluate(variable.name, xx, null))) {
                                    // return lower root
                                    return new ExpressionWithFlag22(new NumberNode(x < 0, Math.abs(x)), false);
                                }
                            }
                        }
                        // get maximum in interval
                        else if (signOfProduct(y1, y2) == Sign.Negative
                                && compareWithLimit(term, start, y1, Math.pow(10, Math.abs(6) * -1), variable) == Up
                                && compareWithLimit(term, end, y2, Math.pow(10, Math.abs(6) * -1) * -1, variable) == Up) {
                            // This mirrors the minimum branch, but only a value below zero at the
                            // extremum leads to a root search.
                            DoubleWithFlag tmp = bisectRoot(term, variable, start, end, 6, ExtremumKind.Maximum);
                            y1 = term.evaluate(variable.name, tmp.value, null);
                            if (y1 == 0) {
                                return new ExpressionWithFlag22(new NumberNode(tmp.value < 0, Math.abs(tmp.value)), true);
                            } else if (y1 < 0) {
                                double mid = tmp.value;
                                // lower border
                                DoubleWithFlag r = findRoot(term, variable, start, mid, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double x = r.value;

                                // upper border
                                r = findRoot(term, variable, mid, end, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double xx = r.value;

                                if (Math.abs(term.evaluate(variable.name, x, null)) <= Math.abs(term.evaluate(variable.name, xx, null))) {
                                    // return lower root
                                    return new ExpressionWithFlag22(new NumberNode(x < 0, Math.abs(x)), false);
                                }
                            }
                        } else if (signOfProduct(y1, y2) == Sign.Neutral) {
                            // A neutral sign product returns the smaller of the two function
                            // values, y1 or y2, not an x position.
                            if (Math.abs(y1) < Math.abs(y2)) {
                                return new ExpressionWithFlag22(new NumberNode(y1 < 0, Math.abs(y1)), false);
                            } else {
                                return new ExpressionWithFlag22(new NumberNode(y2 < 0, Math.abs(y2)), false);
                            }
                        }
                    } //</editor-fold>
                }
            }

            // no root found
            return new ExpressionWithFlag22(term, Boolean.TRUE);
        } catch (CalculationException ex) {
            return new ExpressionWithFlag22(term, Boolean.TRUE);
        }
    }

    /**
     * Splits the input into a coefficient c, a simplified base and an exponent b. The operator
     * says what the caller will combine with. With ⋅, exponents are split off from their bases.
     * With anything else, a power is kept whole. Signs are always moved into c, so the base comes
     * out positive.
     */
    public static TernaryTerms extractFactor(MathNode input, String operator, Boolean split, SymbolNode variable) {
        MathNode c, b;
        c = b = null;

        input = input.copy();
        variable = (variable == null ? null : new SymbolNode(variable));

        // <editor-fold defaultstate="collapsed" desc="TermNode">
        if (input instanceof SubtermNode) {
            SubtermNode operand = (SubtermNode) input;
            operand.wrapped = false;
            operand.base.wrapped = false;
            // Under ⋅, x^n yields base x and exponent n. Otherwise, the power stays whole as an
            // OperatorNode "^".
            if (operator.equals("\u22c5")) {
                input = new SubtermNode(false, null, operand.base, null);
                b = operand.exponent;
            } else {
                input = operand.hasExponent()
                        ? new OperatorNode(Boolean.FALSE, "^", Lists.newList(operand.base, operand.exponent), Boolean.FALSE)
                        : new SubtermNode(false, null, operand.base, null);
            }
            if (operand.hasPrefix()) {
                c = operand.prefix;
                c.wrapped = false;
                c.negative = operand.negative;
            } else if (operand.negative) {
                // a bare sign becomes the factor -1
                c = new NumberNode(true, 1, true);
            }
            if (b != null) {
                b.wrapped = false;
            }
        } //</editor-fold>
        // <editor-fold defaultstate="collapsed" desc="OperatorNode">
        else if (input instanceof OperatorNode) {
            OperatorNode operand0 = (OperatorNode) input;
            // byVariable is set only when a variable is given, the node depends on it, and the
            // caller combines with +. In that case, factors that do not depend on the variable are
            // moved into the coefficient as well.
            final Boolean byVariable = variable != null && operand0.differentiate(variable, true).flag && operator.equals("+");

            // <editor-fold defaultstate="collapsed" desc="operator '⋅'">
            if (operand0.operator.equals("\u22c5")) {
                ArrayList<MathNode> operands = Lists.newList();
                ArrayList<MathNode> factors = Lists.newList();
                for (MathNode element : operand0.operands) {
                    // constant numbers
                    if (element instanceof NumberNode) {
                        operands.add(element);
                    } // exponentiation
                    else if (element instanceof SubtermNode) {
                        SubtermNode element0 = (SubtermNode) element;
                        if (element0.hasPrefix()) {
                            operands.add(element0.prefix);
                            element0.prefix = null;
                            element0.propagateSign();
                            // The term's sign is moved onto the prefix that was just added to
                            // operands. The remaining factor keeps no sign.
                            if (element0.negative) {
                                ((MathNode) TextBuilders.getAtReverseOffset(operands, 1)).negative = true;
                                element0.negative = false;
                            }
                            if (byVariable && !element0.differentiate(variable, true).flag) {
                                operands.add(element0);
                            } else {
                                factors.add(element0);
                            }
                        } else {
                            if (!byVariable || element.differentiate(variable, true).flag) {
                                factors.add(element);
                                // get sign
                                if (Nodes.isMinusNode(factors.get(factors.size() - 1))) {
                                    // clear sign and set new prefix
                                    operands.add(new NumberNode(true, 1, true));
                                    factors.set(factors.size() - 1, Messages.setNegative((MathNode) TextBuilders.getAtReverseOffset(factors, 1), Boolean.FALSE));
                                }
                            } else {
                                operands.add(element);
                            }
                        }
                    } else {
                        if (!byVariable || element.differentiate(variable, true).flag) {
                            factors.add(element);
                            // get sign
                            if (Nodes.isMinusNode(factors.get(factors.size() - 1))) {
                                // clear sign and set new prefix
                                operands.add(new NumberNode(true, 1, true));
                                factors.set(factors.size() - 1, Messages.setNegative((MathNode) TextBuilders.getAtReverseOffset(factors, 1), Boolean.FALSE));
                            }
                        } else {
                            operands.add(element);
                        }
                    }
                }
                if (operands.size() > 0) {
                    c = operands.size() == 1 ? operands.get(0) : new OperatorNode(Boolean.FALSE, "\u22c5", operands, Boolean.FALSE);
                }
                if (factors.size() == 0) {
                    return new TernaryTerms(null, c, null);
                } else if (factors.size() == 1) {
                    // A single power factor under ⋅ is split into its base and its last operand as
                    // the exponent. A negative base flips the sign of c, or creates -1 if there is
                    // no c.
                    if (factors.get(0) instanceof OperatorNode
                            && ((OperatorNode) factors.get(0)).operator.equals("^")
                            && operator.equals("\u22c5")) {
                        MathNode baseTerm = ((OperatorNode) factors.get(0)).operands.get(0);
                        MathNode exponentTerm = ((OperatorNode) factors.get(0)).operands.get(((OperatorNode) factors.get(0)).operands.size() - 1);
                        // move a negative base sign into the prefix
                        if (baseTerm.negative) {
                            baseTerm.negative = false;
                            if (c != null) {
                                c.negative ^= true;
                            } else {
                                c = new NumberNode(true, 1, true);
                            }
                        }
                        return new TernaryTerms(c, baseTerm, exponentTerm);
                    } else {
                        // retrieve positive base
                        MathNode baseTerm = factors.get(0);
                        if (baseTerm.negative) {
                            baseTerm.negative = false;
                            if (c != null) {
                                c.negative ^= true;
                            } else {
                                c = new NumberNode(true, 1, true);
                            }
                        }
                        return new TernaryTerms(c, baseTerm, null);
                    }
                } else {
                    // When there are several factors, a minus on the first factor becomes -1 only
                    // if there is no coefficient yet. The factors then stay together as one
                    // product base.
                    if (Nodes.isMinusNode(factors.get(0)) && c == null) {
                        c = new NumberNode(true, 1, true);
                        factors.set(0, Messages.setNegative(factors.get(0), Boolean.FALSE));
                    }
                    MathNode b0 = factors.size() == 1 ? factors.get(0) : new OperatorNode(Boolean.FALSE, "\u22c5", factors, Boolean.FALSE);
                    input = b0;
                    b = null;
                }
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '÷'">
            else if (operand0.operator.equals("\u00f7")) {
                // A flat fraction with an ungrouped numerator is split only when split is true.
                // The numerator is stripped of its sign and split recursively with split false.
                // The coefficient becomes the numerator's coefficient divided by the denominator.
                // If the numerator has no coefficient, ±1 divided by the denominator is used
                // instead.
                if (split && operand0.operands.size() == 2 && !operand0.wrapped && !operand0.operands.get(0).wrapped) {
                    Boolean numeratorNegative = Nodes.isMinusNode(operand0.operands.get(0));
                    ArrayList<MathNode> fractionOperands = operand0.operands;
                    // This changes the operand list of the copied node in place. The numerator
                    // passed on below is therefore already unsigned.
                    fractionOperands.set(0, Messages.setNegative(fractionOperands.get(0), Boolean.FALSE));
                    TernaryTerms numerator = extractFactor(operand0.operands.get(0), operator, Boolean.FALSE, variable);
                    if (numerator.first != null) {
                        c = new OperatorNode(Boolean.FALSE, "\u00f7",
                                Lists.newList(numerator.first, (MathNode) TextBuilders.getAtReverseOffset(operand0.operands, 1)),
                                Boolean.FALSE);
                    } else {
                        c = new OperatorNode(Boolean.FALSE, "\u00f7",
                                Lists.newList(new NumberNode(numeratorNegative, 1.0), (MathNode) TextBuilders.getAtReverseOffset(operand0.operands, 1)),
                                Boolean.FALSE);
                    }
                    input = numerator.second;
                    b = numerator.third;
                } else if (Nodes.isMinusNode(operand0.operands.get(0))) {
                    c = new NumberNode(true, 1, true);
                    operand0 = (OperatorNode) Messages.setNegative(operand0, Boolean.FALSE);
                    input = operand0;
                }
            } // </editor-fold>
            // A power that reaches this point, whether top-level or left as input, gives its sign
            // to c as -1. The exponent is split off only under ⋅.
            if (operand0.operator.equals("^")) {
                if (operand0.negative) {
                    c = new NumberNode(true, 1, true);
                }
                operand0.negative = false;
                if (!operator.equals("\u22c5")) {
                    input = operand0;
                    b = null;
                } else {
                    input = operand0.operands.get(0);
                    b = (MathNode) TextBuilders.getAtReverseOffset(operand0.operands, 1);
                }
            }
        } // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="ConstantNode">
        else if (input instanceof ConstantNode) {
            ConstantNode operand0 = (ConstantNode) input;
            input = operand0;
            if (operand0.negative) {
                c = new NumberNode(true, 1);
                operand0.negative = false;
            }
        }// </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="parentheses">
        else if (input instanceof ParenthesisNode) {
            ParenthesisNode operand0 = (ParenthesisNode) input;
            if (operand0.negative) {
                c = new NumberNode(true, 1);
                operand0.negative = false;
            }
            // The parentheses are dropped, and the inner node is simplified as the base.
            input = operand0.inner;
        } //</editor-fold>

        return new TernaryTerms(c, simplifyProduct(input), b);
    }

    /**
     * For each row i, this adds factor⋅cell(i,row) into cell(i,column) of both matrices, on
     * copies. The inputs themselves are not modified. Example: with factor 2, a cell (i,column) of
     * 0 and a cell (i,row) of a, the result cell becomes 2⋅a.
     */
    public static VectorPair distributeProduct(Integer row, MathNode factor, Integer column, MatrixNode mat1, MatrixNode mat2) {
        mat1 = mat1 == null ? null : new MatrixNode(mat1);
        mat2 = mat2 == null ? null : new MatrixNode(mat2);
        MatrixNode out1 = mat1 == null ? null : new MatrixNode(mat1);
        MatrixNode out2 = mat2 == null ? null : new MatrixNode(mat2);

        // <editor-fold defaultstate="collapsed" desc="prepare factor">
        // set parenthesis
        if (Messages.needsParentheses(factor)) {
            factor = new ParenthesisNode(false, factor, false);
        } else {
            // copy node instance
            factor = factor.copy();
        }
        // checks for reducing
        Boolean isOne = Simplifier2.isPositiveOne(factor);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="iterate">
        for (int i = 0; i < out1.getDimensions().second; i++) {
            // <editor-fold defaultstate="collapsed" desc="left matrix">
            MathNode leftOperand = out1.getCell(i, row);

            if (Messages.needsParentheses(leftOperand)) {
                leftOperand = new ParenthesisNode(false, leftOperand, false);
            }
            // A factor of exactly +1 adds no ⋅ node.
            if (!isOne) {
                leftOperand = new OperatorNode(Boolean.FALSE, "\u22c5", Lists.newList(factor, leftOperand), Boolean.FALSE);
            }
            if (!Simplifier2.isZero(leftOperand)) {
                leftOperand = Nodes.getMultiplyOneNode(leftOperand);
            }
            // matrix A: summarize results
            if (Simplifier2.isZero(out1.getCell(i, column))) {
                out1.setElement(i, column, leftOperand);
            } else {
                out1.setElement(i, column, new OperatorNode(Boolean.FALSE, "+", Lists.newList(out1.getCell(i, column), leftOperand), Boolean.FALSE));
            } //</editor-fold>

            // <editor-fold defaultstate="collapsed" desc="right matrix">
            MathNode rightOperand = out2.getCell(i, row);

            if (Messages.needsParentheses(rightOperand)) {
                rightOperand = new ParenthesisNode(false, rightOperand, false);
            }
            if (!isOne) {
                rightOperand = (new OperatorNode(Boolean.FALSE, "\u22c5", Lists.newList(factor, rightOperand), Boolean.FALSE));
            }
            // Unlike the left matrix, this call is made even when the operand is zero.
            rightOperand = Nodes.getMultiplyOneNode(rightOperand);
            // matrix B: summarize results
            if (Simplifier2.isZero(out2.getCell(i, column))) {
                out2.setElement(i, column, rightOperand);
            } else {
                out2.setElement(i, column, new OperatorNode(Boolean.FALSE, "+", Lists.newList(out2.getCell(i, column), rightOperand), Boolean.FALSE));
            } //</editor-fold>
        } //</editor-fold>

        // return
        return new VectorPair(out1, out2);
    }

    /**
     * Each TermSet is combined into one product, and the products are joined by +. A single
     * product is returned unwrapped. The list must not be empty, because list.get(0) would fail.
     */
    public static MathNode sumOfProducts(ArrayList<TermSet> oTerms) throws CalculationException {
        oTerms = new ArrayList<>(oTerms);
        ArrayList<MathNode> list = Lists.newList();
        for (TermSet oTermsSet : oTerms) {
            list.add(combineTerms(oTermsSet.terms, "\u22c5", false, true, true));
        }
        return (list.size() > 1 ? (new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE)) : (list.get(0)));
    }

    public static ArrayList<OutputItem> collectSteps(MathNode a, MathNode b, boolean subStep) throws CalculationException {
        double gcd = 0.0;

        boolean invalidInput;
        boolean hasZero;
        double aValue;
        double bValue;
        if (!(a instanceof NumberNode)) {
            aValue = 0.0;
            hasZero = false;
            invalidInput = true;
        } else {
            aValue = ((NumberNode) a).value;
            if (!MathUtils.isFinite(aValue)) {
                hasZero = false;
                invalidInput = true;
            } else {
                hasZero = aValue == 0.0;
                invalidInput = false;
            }
        }

        if (!(b instanceof NumberNode)) {
            bValue = 0.0;
            invalidInput = true;
        } else {
            bValue = ((NumberNode) b).value;
            if (!MathUtils.isFinite(bValue)) {
                invalidInput = true;
            } else if (bValue == 0.0) {
                hasZero = true;
            }
        }
        // The opening step is built before validation so it shows the raw values; it is discarded
        // when the input is rejected below.
        ArrayList<OutputItem> gcdSteps = Expressions.listOf(new OutputItem(Messages.getFormatted("divisibles_9_divisibles_10_divisibles_11", new String[]{MathUtils.formatDecimal(aValue), MathUtils.formatDecimal(bValue)}), null, StepType.Text));
        if (invalidInput) {
            throw new CalculationException(ErrorCode.CalcGgtError);
        }
        // If either operand is zero the division loop is skipped, so the reported gcd stays 0.0.
        if (hasZero) {
            gcdSteps.add(new OutputItem(Messages.get("divisibles_26"), null, StepType.Text));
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
                gcdSteps.add(new OutputItem("", null, Messages.getFormatted("divisibles_12", new String[]{MathUtils.formatDecimal(x), MathUtils.formatDecimal(y), ("" + (int) Math.floor(x / y)), MathUtils.formatDecimal(rest)}), StepType.Text));
                x = y;
                y = rest;
            }
            gcd = x;
        }
        // The spacer and FinalResult type only appear when the sequence is embedded in a larger
        // solution; standalone it ends with a Result step.
        if (subStep) {
            gcdSteps.add(new OutputItem("", null, StepType.Spacer));
        }
        gcdSteps.add(new OutputItem(Messages.get("general_11"), null, Messages.getFormatted("divisibles_14", new String[]{"\\left( " + MathUtils.formatDecimal(aValue) + "; " + MathUtils.formatDecimal(bValue) + "\\right) =", MathUtils.formatDecimal(gcd)}), subStep ? StepType.FinalResult : StepType.Result));
        return gcdSteps;
    }

    public static ValuedSteps scalarMultipleSteps(MathNode a, MathNode b, Boolean subStep) throws CalculationException {
        if (a instanceof MatrixNode && b instanceof MatrixNode) {
            // The sign flags of the two matrices are folded into the ratio: a negated a or b flips
            // the sign of the common factor.
            double multiplier = ((MatrixNode) a).negative ? -1 : 1;
            double divisor = ((MatrixNode) b).negative ? -1 : 1;
            if (((MatrixNode) a).isColumnVector() && ((MatrixNode) b).isColumnVector()) {
                if (((MatrixNode) a).getDimensions().second.equals(((MatrixNode) b).getDimensions().second)) {
                    double quotient = 1;
                    // the common factor is the ratio of the first entries where b is not 0
                    for (int i = 0; i < ((MatrixNode) a).getDimensions().second && ((MatrixNode) a).getCell(0, i).isConstant() && ((MatrixNode) b).getCell(0, i).isConstant(); i++) {
                        double bValue = ((MatrixNode) b).getCell(0, i).toTerm(true).value;
                        if (bValue != 0) {
                            quotient = (multiplier * ((MatrixNode) a).getCell(0, i).toTerm(true).value) / (divisor * bValue);
                            break;
                        }
                    }
                    // index of the last entry that agrees with the common factor
                    int lastMatch = -1;
                    // The scan stops at the first non-constant entry, so lastMatch then stays
                    // below height - 1 and the result is reported as not a multiple.
                    for (int i = 0; i < ((MatrixNode) a).getDimensions().second && ((MatrixNode) a).getCell(0, i).isConstant() && ((MatrixNode) b).getCell(0, i).isConstant(); i++) {
                        double bValue = ((MatrixNode) b).getCell(0, i).toTerm(true).value;
                        // A zero entry in b matches only a zero entry of a.
                        if (bValue == 0) {
                            if (((MatrixNode) a).getCell(0, i).toTerm(true).value != 0) break;
                        } else if (i == 0) {
                            quotient = (multiplier * ((MatrixNode) a).getCell(0, i).toTerm(true).value) / (divisor * bValue);

                        } else {
                            // quotient·b_i is compared with a_i up to rounding (1/3 of 3 is 1)
                            if (Math.abs((quotient * (divisor * bValue)) - multiplier * ((MatrixNode) a).getCell(0, i).toTerm(true).value) > 1e-9) {
                                break;
                            }
                        }
                        lastMatch = i;
                    }

                    ArrayList<OutputItem> steps = Expressions.listOf();
                    steps.add(new OutputItem("", null, "" + ((MatrixNode) a).formatLatex(false) + "=a_{f}\\cdot " + ((MatrixNode) b).formatLatex(false), StepType.Text));
                    // Lists every matching row plus the first mismatching one (shown with \neq),
                    // capped at the vector height.
                    for (int j = 0; j < ((MatrixNode) a).getDimensions().second && j <= lastMatch + 1; j++) {

                        steps.add(new OutputItem("", null, "" + ((MatrixNode) a).getCell(0, j).formatLatex(false) + ((j <= lastMatch) ? "=" : "\\neq ") + MathUtils.formatDecimal(quotient) + "\\cdot " + ((MatrixNode) b).getCell(0, j).formatLatex(false), StepType.Text));
                    }
                    if (lastMatch == ((MatrixNode) a).getDimensions().second - 1) {
                        if (subStep) {
                            steps.add(new OutputItem("", null, StepType.Spacer));
                        }
                        steps.add(new OutputItem(Messages.get("linearalgebra_62"), null, "a_{f}=" + MathUtils.formatDecimal(quotient), subStep ? StepType.FinalResult : StepType.Result));

                    } else {
                        steps.add(new OutputItem(Messages.get("linearalgebra_63"), null, StepType.Error));

                    }
                    // The value is null unless every entry matched, so callers get a factor only
                    // for a full match.
                    return new ValuedSteps(lastMatch == ((MatrixNode) a).getDimensions().second - 1 ? quotient : null, steps);
                }
            }
        }

        // Null means the inputs were not two column vectors of equal height; no steps are
        // produced.
        return null;
    }

    public static ExpressionListFlag inverseSteps(MathNode e, Boolean subStep) throws CalculationException {
        ArrayList<OutputItem> steps;

        OutputItem notInvertible = new OutputItem(Messages.get("linearalgebra_77"), null, StepType.Error);
        if (!(e instanceof MatrixNode)) {
            throw new CalculationException(ErrorCode.NonMatrixInverse);
        }
        // The input is copied so the row swaps and replacements below never alter the caller's
        // expression.
        MatrixNode m = (MatrixNode) e.copy();
        if (!m.isSquare()) {
            return new ExpressionListFlag(Expressions.listOf(new OutputItem(Messages.get("linearalgebra_78"), null, StepType.Error)), m, true);
        }
        // A matrix with an all-zero line is rejected at once as not invertible, before any
        // elimination steps are built.
        if (hasNoZeroLines(m)) {
            ArrayList<ArrayList<MathNode>> identityMatrix = Expressions.listOf();
            for (int i = 0; i < m.getDimensions().second; i++) {
                ArrayList<MathNode> row = Expressions.listOf();
                for (int j = 0; j < m.getDimensions().first; j++) {
                    row.add(new NumberNode(false, i == j ? 1.0 : 0.0));
                }
                identityMatrix.add(row);
            }
            MatrixNode mInv = new MatrixNode(false, identityMatrix, false, false);

            steps = (subStep ? Expressions.listOf(new OutputItem(Messages.get("general_93"), null, null, StepType.Subtitle, "", "", "", 0, null, null, false, null, false, true)) : Expressions.listOf());
            steps.add(new OutputItem(Messages.get("linearalgebra_80"), null, formatBracketedPair(m, mInv), StepType.Text));

            for (int i = 0; i < m.getDimensions().second; i++) {
                int relevantRow = -1;

                // On a zero pivot the column below it is searched for a non-zero entry; get(i, j)
                // takes the column first, as the division loops below also do.
                if (Simplifier2.isZero(m.getCell(i, i))) {
                    for (int j = i + 1; j < m.getDimensions().second; j++) {
                        if (!Simplifier2.isZero(m.getCell(i, j))) {
                            relevantRow = j;

                            break;
                        }
                    }
                    if (relevantRow == -1) {
                        steps.add(notInvertible);
                        return new ExpressionListFlag(steps, m, true);
                    } else {
                        // The rows are swapped in fresh copies so that matrices already captured
                        // in earlier steps keep their displayed state.
                        m = new MatrixNode(new MatrixNode(m));
                        mInv = mInv == null ? null : new MatrixNode(new MatrixNode(mInv));

                        // swap the zero-pivot row with the first row below it that has a non-zero entry
                        ArrayList<MathNode> pivotRow = m.rows.get(i);
                        ArrayList<MathNode> pivotInvRow = mInv.rows.get(i);
                        m.rows.set(i, m.rows.get(relevantRow));
                        mInv.rows.set(i, mInv.rows.get(relevantRow));
                        m.rows.set(relevantRow, pivotRow);
                        mInv.rows.set(relevantRow, pivotInvRow);

                        steps.add(new OutputItem(Messages.getFormatted("linearalgebra_81_linearalgebra_82_linearalgebra_83", new String[]{(i + 1) + "", (relevantRow + 1) + ""}), null, formatBracketedPair(m, mInv), StepType.Text));
                    }

                }
                // The pivot row is divided through by the pivot so the diagonal becomes 1; the
                // pivot entry itself is set to 1 directly instead of becoming x÷x.
                if (!Simplifier2.isOne(m.getCell(i, i))) {
                    MatrixNode m_e = new MatrixNode(new MatrixNode(m));
                    MatrixNode mInv_e = mInv == null ? null : new MatrixNode(new MatrixNode(mInv));
                    MathNode divisor = m_e.getCell(i, i);

                    for (int k = 0; k < m_e.getDimensions().first; k++) {
                        if (!Simplifier2.isZero(m_e.getCell(k, i))) {
                            if (k != i) {
                                m_e.setElement(k, i, new OperatorNode(false, "\u00f7", Expressions.listOf(m_e.getCell(k, i), divisor), false));
                            } else {
                                m_e.setElement(k, i, new NumberNode(false, 1.0));
                            }
                        }
                    }
                    for (int k = 0; k < mInv_e.getDimensions().first; k++) {
                        if (!Simplifier2.isZero(mInv_e.getCell(k, i))) {
                            mInv_e.setElement(k, i, new OperatorNode(false, "\u00f7", Expressions.listOf(mInv_e.getCell(k, i), divisor), false));
                        }
                    }

                    steps.add(new OutputItem(Messages.getFormatted("linearalgebra_84_linearalgebra_85_linearalgebra_86", new String[]{(i + 1) + "", ("" + (i + 1))}), null, formatBracketedPair(m_e, mInv_e), StepType.Text));
                    // The solved pair replaces m and mInv; an error step from simplification ends
                    // the inverse with an error result.
                    VectorStep s1 = ExpressionSteps.solveMatrixPair(m_e, mInv_e);
                    m = s1.first;
                    mInv = s1.second;
                    if (s1.step != null) {
                        steps.add(s1.step);
                        return new ExpressionListFlag(steps, s1.second, true);
                    }
                    if (s1.flag) {
                        steps.add(new OutputItem(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                    }

                }
                // Forward phase: rows below the pivot are cleared using the now-normalised pivot
                // row.
                for (int j = i + 1; j < m.getDimensions().second; j++) {
                    if (!Simplifier2.isZero(m.getCell(i, j))) {
                        VectorPair matrixPair = ExpressionSteps.distributeProduct(i, m.getCell(i, j), j, m, mInv);
                        MatrixNode my = matrixPair.first;
                        MatrixNode myInv = matrixPair.second;
                        steps.add(new OutputItem(Messages.getFormatted("linearalgebra_88_linearalgebra_89_linearalgebra_90_linearalgebra_91", new String[]{(i + 1) + "", ("" + (j + 1)), ("" + (i + 1))}), null, formatBracketedPair(my, myInv), StepType.Text));
                        VectorStep s2 = ExpressionSteps.solveMatrixPair(my, myInv);
                        m = s2.first;
                        mInv = s2.second;
                        if (s2.step != null) {
                            steps.add(s2.step);
                            return new ExpressionListFlag(steps, s2.second, true);
                        }
                        if (s2.flag) {
                            steps.add(new OutputItem(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                        }

                    }

                }
            }
            // Backward phase: working from the last row upward, entries above each diagonal are
            // cleared, which leaves the identity on the left and the inverse on the right.
            for (int i = m.getDimensions().second - 1; i > 0; i--) {

                for (int j = i - 1; j >= 0; j--) {

                    VectorPair matrixPair = ExpressionSteps.distributeProduct(i, m.getElement(i, j, ""), j, m, mInv);
                    MatrixNode my = matrixPair.first;
                    MatrixNode myInv = matrixPair.second;
                    steps.add(new OutputItem(Messages.getFormatted("linearalgebra_93_linearalgebra_94_linearalgebra_95_linearalgebra_96", new String[]{("" + (i + 1)), ("" + (j + 1)), ("" + (i + 1))}), null, formatBracketedPair(my, myInv), StepType.Text));

                    VectorStep s = ExpressionSteps.solveMatrixPair(my, myInv);
                    m = s.first;
                    mInv = s.second;
                    if (s.step != null) {
                        steps.add(s.step);
                        return new ExpressionListFlag(steps, s.second, true);
                    }
                    if (s.flag) {
                        steps.add(new OutputItem(Messages.get("general_94"), null, formatBracketedPair(m, mInv), StepType.OptionalText));
                    }

                }
            }
            if (subStep) {
                steps.add(new OutputItem("", null, StepType.Spacer));
                steps.add(new OutputItem(Messages.get("general_11"), mInv, StepType.FinalResult, TextBuilders.appendFormattedWith(e, false, new StringBuilder(), "^{-1}=")));
            } else {

                OutputItem result = new OutputItem(Messages.get("general_11"), mInv, StepType.Result, TextBuilders.appendFormattedWith(e, false, new StringBuilder(), "^{-1}="));
                steps.add(result);
                // In non-substep mode the result is also kept as a plain text copy, which is
                // passed to Step.group alongside the grouped steps.
                OutputItem collapsedResult = new OutputItem(result);
                collapsedResult.itemType = StepType.Text;
                collapsedResult.text = "";
                steps = OutputItem.buildListWithExtra(steps, Messages.get("general_93"), false, true, ResultMode.ErrorOrResult, Expressions.listOf(collapsedResult));
            }
            return new ExpressionListFlag(steps, mInv, false);
        } else {
            return new ExpressionListFlag(Expressions.listOf(notInvertible), m, true);
        }

    }

    public static ArrayList<OutputItem> factorizationSteps(MathNode e, boolean isSubstep) {
        ArrayList<OutputItem> factorizationSteps = Expressions.listOf();
        Double solution = 0.0;
        // Zero, non-finite or non-numeric input is rejected because it has no prime factorisation.
        boolean error = !(e instanceof NumberNode) || !MathUtils.isFinite(((NumberNode) e).value) || ((NumberNode) e).value == 0;
        if (!error) {
            if (((NumberNode) e).negative) {
                factorizationSteps.add(new OutputItem(Messages.get("divisibles_25"), null, StepType.Text));
                factorizationSteps.add(new OutputItem("", null, StepType.SubSpacer));
            }
            solution = ((NumberNode) e).value;
        }
        if (error) {
            factorizationSteps.add(new OutputItem(Messages.get("divisibles_24"), null, StepType.Error));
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
                    output = TextBuilders.newBuilderWith(output).append(remainingPrimes.get(i)).toString();
                else {
                    hasPowers = true;
                    output = TextBuilders.newBuilderWith(output).append(remainingPrimes.get(i))
                            .append("^{").append(++counter).append("}").toString();
                }
                output = TextBuilders.newBuilderWith(output)
                        .append(i == remainingPrimes.size() - 1 ? "" : "\\cdot ").toString();

                counter = 0;
            }

        }
        // The power form is shown only if some factor repeats; otherwise it would duplicate the
        // plain product line.
        output = hasPowers ? output : null;
        factorizationSteps.add(new OutputItem(Messages.get("divisibles_1"), null, ((int) solution.doubleValue()) + "=" + joinWithCdot(primes), StepType.Text));
        if (output != null) {
            factorizationSteps.add(new OutputItem("", null, TextBuilders.concatTwo("=", output), StepType.Text));
        }
        if (isSubstep) {
            factorizationSteps.add(new OutputItem("", null, StepType.Spacer));
            factorizationSteps.add(new OutputItem(Messages.get("general_11"), null, ((int) solution.doubleValue()) + "=" + joinWithCdot(primes) + (output != null ? TextBuilders.concatTwo("=", output) : ""), StepType.FinalResult));
        }
        return factorizationSteps;
    }

    /**
     * Sort rank for a term: constants rank 0–2 under "+" and 6–8 otherwise, and non-constant terms
     * rank 3–5 by whether and how they involve the variable.
     */
    public static ValueRange termRank(MathNode e, String toplevelOperation, SymbolNode vb) throws CalculationException {
        // The variable is copied before use so splitOnVariable cannot affect the caller's
        // instance.
        SymbolNode v = vb == null ? null : new SymbolNode(vb);
        if (e.isConstant()) {
            if (Messages.unwrap(e) instanceof OperatorNode && ((OperatorNode) Messages.unwrap(e)).operator.equals("\u00f7")) {
                return new ValueRange(toplevelOperation.equals("+") ? 2 : 7, 0.0, 0.0);
            }
            if (Messages.unwrap(e) instanceof OperatorNode && ((OperatorNode) Messages.unwrap(e)).operator.equals("^") && ((OperatorNode) Messages.unwrap(e)).operands.size() == 2) {
                // For a constant power, only its base decides the rank.
                return termRank(((OperatorNode) Messages.unwrap(e)).operands.get(0), toplevelOperation, v);
            }
            if (Messages.unwrap(e) instanceof NumberNode) {
                return new ValueRange(toplevelOperation.equals("+") ? 0 : 8, 0.0, 0.0);
            } else {
                return new ValueRange(!toplevelOperation.equals("+") ? 6 : 1, 0.0, 0.0);
            }
        } else if (v != null) {
            FlaggedExpression fp = e.differentiate(v, true);
            if (fp.flag) {
                // When the term contains the variable, its coefficient is the one taken from the
                // remainder of the split, or from the whole term if the split left no remainder.
                return new ValueRange(5, null, getCoefficientOf(v, fp.expression != null ? fp.expression : e));
            } else {
                return new ValueRange(4, e.variableIndex(), null);
            }
        } else {
            return new ValueRange(3, e.variableIndex(), getCoefficientOf(null, e));
        }
    }

  public static ExpressionListWithStep polynomialWith3Terms(
      MathNode equation, Boolean preferFactorizationSteps, Boolean alwaysFullSteps) throws CalculationException {
    // (a*x^2+b*x+c) -> a*((x+b/2)^2 - (b/2)^2) + c
    // the terms as the helpers below split them (x^2, 6x as SubtermNodes)
    equation = Messages.normalize(equation);

    if (!Messages.isPolynomial(equation)) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }

    FlagTermListState hasPolynomialWith3Terms =
        collectTermsWith(equation, 2.0, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
    if (!hasPolynomialWith3Terms.flag) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }

    ArrayList<String> vars = Messages.getVariableNames(equation);
    // Only single-variable input is completed; with zero or several variables the input comes back
    // untouched.
    if (vars.size() != 1) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }

    String varName = vars.get(0);
    SymbolNode var = new SymbolNode(false, varName);
    NumericValue varExp = findBestTerm(var, equation);
    // Only a highest power of exactly 2 continues; x^3 or x^1 polynomials return the input
    // unchanged with no steps.
    if (varExp.value.doubleValue() != 2.0) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }

    ArgsPair pair = splitByVariable(equation, var);
    // Exactly two variable-bearing groups (the x^2 and x groups) are required; any other count
    // leaves the input unchanged.
    if (pair.guards.size() != 2) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }

    ArrayList<MathNode> xTerms = pair.results;
    // varExp.precision selects which of the two guard entries holds the squared term; the other
    // index is found as |p-1|, so p must be 0 or 1 for both lookups to stay in range and differ.
    EvaluationResult r2 = pair.guards.get(varExp.precision);
    EvaluationResult r1 = pair.guards.get(Math.abs(varExp.precision.intValue() - 1));
    for (int i = 0; i < xTerms.size(); i++) {
      xTerms.get(i).clearColor();
    }

    ArrayList<OutputItem> steps = Lists.listOf(new OutputItem[0]);

    // A missing linear coefficient is taken as 1, so x^2+x+c completes with b=1 and (b/2)^2 = 1/4.
    MathNode b = r1.left;
    if (b == null) {
      b = new NumberNode(false, 1.0);
    }
    MathNode a = r2.left;
    if (a != null) {
      // Factor out the leading coefficient
      a.negative = r2.flag;
      r2.left = null;
      r2.flag = Boolean.FALSE;
      if (r1.left != null) {
        // Once a is factored out, the linear coefficient becomes b/a, e.g. 4x^2+8x gives b = 8/4 =
        // 2, and that is written back into r1.
        b = simplifyWith(new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new MathNode[] {r1.left, a}), Boolean.FALSE), null).expression;
        r1.left = b;
      }
      a.setColor();
      OperatorNode factoredSum = new OperatorNode(Boolean.FALSE, "+",
          Lists.listOf(new MathNode[] {combinePowerTerm(r2), combinePowerTerm(r1)}), Boolean.FALSE);
      steps.add(
          new OutputItem(
              Messages.getString("polynomialhelpers_1"),
              combineTerms(a, factoredSum, xTerms),
              StepType.Text,
              "=",
              Messages.getString("polynomialhelpers_2")));
    } else {
      new OperatorNode(Boolean.FALSE, "+",
          Lists.listOf(new MathNode[] {combinePowerTerm(r2), combinePowerTerm(r1)}), Boolean.FALSE);
      a = null;
    }
    if (a != null) {
      a.clearColor();
    }
    b.negative = b.negative;

    // (b/2)^2 is added and subtracted again
    MathNode halfSquared = new OperatorNode(Boolean.FALSE, "^",
        Lists.listOf(new MathNode[] {
            new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new MathNode[] {b, new NumberNode(false, 2.0)}), Boolean.FALSE),
            new NumberNode(false, 2.0)}), Boolean.TRUE);
    // Same value as halfSquared but with the leading flag set to TRUE, so it is the subtracted
    // copy; adding both keeps the sum equal to the input.
    MathNode negHalfSquared = new OperatorNode(Boolean.TRUE, "^",
        Lists.listOf(new MathNode[] {
            new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new MathNode[] {b, new NumberNode(false, 2.0)}), Boolean.FALSE),
            new NumberNode(false, 2.0)}), Boolean.TRUE);
    steps.add(
        new OutputItem(
            Messages.getString("polynomialhelpers_3"),
            halfSquared,
            StepType.OptionalText,
            Messages.getFormattedString("polynomialhelpers_4_polynomialhelpers_5", new String[] {b.formatLatex(false)}),
            Boolean.TRUE,
            Boolean.TRUE));

    // Simplification steps are shown only when the simplifier did something; otherwise the
    // unsimplified (b/2)^2 is used as it is.
    ExpressionListFlag simplified = simplifyWith(halfSquared, null);
    if (simplified.steps.size() > 0) {
      // The unsimplified term goes first so the shown sub-steps start from the expression being
      // simplified.
      simplified.steps.add(0, new OutputItem("", halfSquared, StepType.Text));
      String title = Messages.getString("polynomialhelpers_6");
      StringBuilder builder = TextBuilders.newBuilderWith("=");
      String resultLatex = TextBuilders.appendFormatted(simplified.expression, false, builder);
      steps.addAll(
          OutputItem.buildListWithExtra(
              simplified.steps,
              title,
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new OutputItem[] {
                  new OutputItem("", halfSquared, null, StepType.Text, "", resultLatex, "", 0, null, null,
                      Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE)})));
      halfSquared = simplified.expression;
    }

    ExpressionListFlag simplifiedPart2 = simplifyWith(negHalfSquared, null);
    if (simplifiedPart2.steps.size() > 0) {
      simplifiedPart2.steps.add(0, new OutputItem("", negHalfSquared, StepType.Text));
      String title = Messages.getString("polynomialhelpers_7");
      StringBuilder builder = TextBuilders.newBuilderWith("=");
      String resultLatex = TextBuilders.appendFormatted(simplifiedPart2.expression, false, builder);
      steps.addAll(
          OutputItem.buildListWithExtra(
              simplifiedPart2.steps,
              title,
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new OutputItem[] {
                  new OutputItem("", negHalfSquared, null, StepType.Text, "", resultLatex, "", 0, null, null,
                      Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE)})));
      negHalfSquared = simplifiedPart2.expression;
    }
    halfSquared.setColor();
    negHalfSquared.setColor();

    // The four-term sum x^2 + bx + (b/2)^2 - (b/2)^2 is the added-and-subtracted form, still equal
    // to the input.
    OperatorNode equation2 = new OperatorNode(
        Boolean.FALSE,
        "+",
        Lists.listOf(new MathNode[] {combinePowerTerm(r2), combinePowerTerm(r1), halfSquared, negHalfSquared}),
        Boolean.FALSE);
    steps.add(
        new OutputItem(
            Messages.getString("polynomialhelpers_8"),
            combineTerms(a, equation2, xTerms),
            StepType.Subtitle,
            "=",
            Messages.getString("polynomialhelpers_9")));
    halfSquared.clearColor();
    negHalfSquared.clearColor();
    equation2.clearColor();
    // Only the subtracted term stays highlighted for the next step, which moves it out of the
    // bracket.
    negHalfSquared.setColor();

    OperatorNode squareSum = new OperatorNode(
        Boolean.FALSE,
        "+",
        Lists.listOf(new MathNode[] {combinePowerTerm(r2), combinePowerTerm(r1), halfSquared}),
        Boolean.FALSE);

    // The subtracted term moves out to the remaining terms
    if (a != null) {
      // With a factored out, the moved term must be multiplied by a to keep the value: a((x+b/2)^2
      // - (b/2)^2) = a(x+b/2)^2 - a(b/2)^2.
      xTerms.add(new OperatorNode(Boolean.FALSE, "\u22c5",
          Lists.listOf(new MathNode[] {a, negHalfSquared}), Boolean.FALSE));
    } else {
      xTerms.add(negHalfSquared);
    }
    steps.add(
        new OutputItem(
            Messages.getString("polynomialhelpers_10"),
            combineTerms(a, squareSum, xTerms),
            StepType.Text,
            "=",
            Messages.getString("polynomialhelpers_11")));
    negHalfSquared.clearColor();
    squareSum.clearColor();
    squareSum.clearColor();
    for (int i = 0; i < xTerms.size(); i++) {
      xTerms.get(i).clearColor();
    }

    // squareSum holds x^2 + bx + (b/2)^2, which the simplifier is expected to turn into the
    // squared binomial.
    ExpressionListFlag squareResult = simplifyWith(squareSum, null);
    squareResult.steps.size();
    if (squareResult.steps.size() > 0) {
      MathNode intermediate = Messages.wrapResult(combineTerms(a, squareResult.expression, xTerms));
      squareResult.steps.add(0, new OutputItem("", squareSum, StepType.Text));
      steps.addAll(
          OutputItem.buildListWithExtra(
              squareResult.steps,
              Messages.getString("polynomialhelpers_12"),
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new OutputItem[] {new OutputItem("", intermediate, StepType.Text, "=")})));
    }
    MathNode squareExpr = squareResult.expression;

    ExpressionListFlag restResult;
    // If the remaining constant terms cannot be simplified, the whole conversion is dropped and
    // the original input returned with no steps.
    try {
      restResult = simplifyWith(
          xTerms.size() > 1 ? new OperatorNode(Boolean.FALSE, "+", xTerms, Boolean.FALSE) : xTerms.get(0), null);
    } catch (CalculationException e) {
      return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
    }
    if (restResult.steps.size() > 0) {
      MathNode intermediate = Messages.wrapResult(
          combineTerms(a, squareExpr, Lists.listOf(new MathNode[] {restResult.expression})));
      if (xTerms.size() > 1) {
        restResult.steps.add(0, new OutputItem("", new OperatorNode(Boolean.FALSE, "+", xTerms, Boolean.FALSE), StepType.Text));
        steps.addAll(
            OutputItem.buildListWithExtra(
                restResult.steps,
                Messages.getString("general_146"),
                Boolean.TRUE,
                Boolean.FALSE,
                ResultMode.ErrorOrResult,
                Lists.listOf(new OutputItem[] {new OutputItem("", intermediate, StepType.Text, "=")})));
      } else {
        restResult.steps.add(0, new OutputItem("", xTerms.get(0), StepType.Text));
        steps.addAll(
            OutputItem.buildListWithExtra(
                restResult.steps,
                Messages.getString("general_146"),
                Boolean.TRUE,
                Boolean.FALSE,
                ResultMode.ErrorOrResult,
                Lists.listOf(new OutputItem[] {new OutputItem("", intermediate, StepType.Text, "=")})));
      }
    }

    MathNode restExpr = restResult.expression;
    ArrayList<MathNode> termsWithoutVar;
    // A top-level sum is split into its operands so each constant term shows as a separate
    // summand; any other result stays as one term.
    if (restExpr instanceof OperatorNode) {
      OperatorNode restNode = (OperatorNode) restExpr;
      if (restNode.operator.equals("+")) {
        termsWithoutVar = restNode.operands;
      } else {
        termsWithoutVar = Lists.listOf(new MathNode[] {restResult.expression});
      }
    } else {
      termsWithoutVar = Lists.listOf(new MathNode[] {restExpr});
    }
    if (a != null) {
      a.clearColor();
    }
    for (int i = 0; i < termsWithoutVar.size(); i++) {
      termsWithoutVar.get(i).clearColor();
    }

    if (preferFactorizationSteps) {
      TermAndContext best;
      // The three reverse searches are tried in order and the first hit wins; with no hit the
      // factorization path returns the input without steps.
      if (Lists.findFirstReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findFirstReverse(squareExpr), SearchOrder.FirstReverse);
      } else if (Lists.findSecondReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findSecondReverse(squareExpr), SearchOrder.SecondReverse);
      } else if (Lists.findThirdReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findThirdReverse(squareExpr), SearchOrder.ThirdReverse);
      } else {
        best = new TermAndContext(squareExpr, SearchOrder.None);
      }

      if (best.context == SearchOrder.None) {
        return new ExpressionListWithStep(Lists.listOf(new OutputItem[0]), equation);
      }

      MathNode termsLatex = Messages.wrapResult(combineTerms(a, best.term, termsWithoutVar));
      steps.add(
          new OutputItem(
              Messages.getFormattedString("polynomialhelpers_15_polynomialhelpers_16", new String[] {
                  Lists.formatSearchOrder(best.context)}),
              termsLatex,
              StepType.Text,
              "=",
              Messages.getFormattedString("polynomialhelpers_17", new String[] {Lists.formatSearchOrder(best.context)})));
      // The spacer and final-result steps are added only in full-steps mode; the returned
      // expression is the same either way.
      if (alwaysFullSteps) {
        steps.add(new OutputItem("", null, StepType.Spacer));
        steps.add(
            new OutputItem(Messages.getString("general_11"), termsLatex, StepType.FinalResult));
      }
      return new ExpressionListWithStep(steps, termsLatex);
    }

    MathNode finalResult = Messages.wrapResult(combineTerms(a, squareExpr, termsWithoutVar));
    return new ExpressionListWithStep(steps, finalResult);
  }

  /**
   * Builds a*(r) + terms, or (r) + terms when a is null. a is copied so later colour changes on a
   * do not reach the built tree; terms is copied so the caller's list is not shared.
   */
  public static MathNode combineTerms(MathNode a, MathNode r, ArrayList<MathNode> terms) {
    ArrayList<MathNode> t;
    if (terms == null) {
      t = null;
    } else {
      t = new ArrayList<>(terms);
    }
    ArrayList<MathNode> list;
    if (a != null) {
      MathNode aCopy = a.copy();
      list =
          Lists.listOf(new MathNode[] {
              new OperatorNode(
                  Boolean.FALSE, "\u22c5",
                  Lists.listOf(new MathNode[] {aCopy, new ParenthesisNode(Boolean.FALSE, r, Boolean.FALSE)}),
                  Boolean.FALSE)});
      // terms must not be null here; a null list makes this addAll fail.
      list.addAll(t);
      return new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE);
    }
    list = Lists.listOf(new MathNode[] {new ParenthesisNode(Boolean.FALSE, r, Boolean.FALSE)});
    list.addAll(t);
    return new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE);
  }

    // This file holds part of the ExpressionSteps class. This part turns a token list into an
    // expression by splitting it at a relation, an operator or a parenthesis group. It uses these
    // members declared in the other parts:
    //   public static TokenPair splitAt(ArrayList<Token> tokens, int index)
    //   public static ExpressionFlag parseExpression(ArrayList<Token> tokens) throws CalculationException
    //   public static ExpressionFlag parseExpressionWithFlag(ArrayList<Token> tokens, Boolean flag) throws CalculationException

    //recursive
    public static ExpressionFlag parseTokens(ArrayList<Token> tokens, Boolean flag, MathNode context, Boolean skipDivisionRewrite) throws CalculationException {
        ErrorCode relationError = ErrorCode.MisplacedRelation;
        ErrorCode atomarError = ErrorCode.AtomarTokenCanNotBeConvertedToNode;
        ErrorCode operatorError = ErrorCode.UnexpectedOperator;
        // The list is copied so that splitting and sublisting never touch the caller's list. A
        // null input skips every scan and ends in OtherSyntaxError.
        ArrayList<Token> tokenList = tokens == null ? null : new ArrayList<Token>(tokens);
        System.out.println("Parsing " + tokenList);
        // Step 0: look for relation token. If there is none -> no equation
        ArrayList<Token> copy = tokenList == null ? null : new ArrayList<Token>(tokenList);
        String relation = "";
        Integer relationIndex = -1;
        Integer bracketDepth = 0;
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                if (copy.get(i) instanceof RelationToken) {
                    RelationToken relationToken = (RelationToken) copy.get(i);
                    // A relation inside parentheses, such as "(a=b)+c", is rejected here. Only
                    // depth zero can hold the relation.
                    if (bracketDepth != 0) {
                        ErrorCode error = ErrorCode.UnexpectedRelation;
                        throw new CalculationException(error);
                    }
                    // The check treats a relation as already seen when `relation` is non-empty.
                    // With this rule, "a=b=c" fails with SecondRelationFound.
                    if (!relation.equals("")) {
                        ErrorCode error = ErrorCode.SecondRelationFound;
                        throw new CalculationException(error);
                    }
                    relation = relationToken.text;
                    relationIndex = i;
                } else if (copy.get(i) instanceof OpenParenthesisToken) {
                    OpenParenthesisToken parenthesisToken = (OpenParenthesisToken) copy.get(i);
                    bracketDepth++;
                } else if (copy.get(i) instanceof ClosedParenthesisToken) {
                    ClosedParenthesisToken parenthesisToken = (ClosedParenthesisToken) copy.get(i);
                    bracketDepth--;
                }
            }
        }
        if (relationIndex >= 0) {
            TokenPair pair = splitAt(tokenList, relationIndex);
            // An empty side, as in "=b" or "a=", gives a null half from splitAt and is reported as
            // a misplaced relation.
            if (pair.first == null) throw new CalculationException(relationError);
            ExpressionFlag left = parseExpression(pair.first);
            // A side whose parse consumed borrowed context is returned alone, and the relation is
            // dropped.
            if (left.flag) {
                return new ExpressionFlag(left.expression, false);
            }
            if (pair.second == null) throw new CalculationException(relationError);
            ExpressionFlag right = parseExpression(pair.second);
            if (right.flag) {
                return new ExpressionFlag(right.expression, false);
            }
            RelationNode equation = new RelationNode(false, relation, left.expression, right.expression);
            return new ExpressionFlag(equation, false);
        } else {
            // Step 1: look for highest operator (must be in brackets level zero)
            ArrayList<Token> copy1 = tokenList == null ? null : new ArrayList<Token>(tokenList);
            // Strength runs from 4 for + - ± down to 1 for ^. Only a strictly greater value
            // replaces the current pick, so among equal operators the leftmost wins. In "a-b-c"
            // the split is at the first '-', and the tail "b-c" is negated as a whole through the
            // '-' flag.
            Integer highestOperator = 0;
            Integer operatorPosition = -1;
            String operatorString = "";
            Integer bracketDepth2 = 0;
            if (copy1 != null) {
                for (int i = 0; i < copy1.size(); i++) {
                    if (copy1.get(i) instanceof OperatorToken) {
                        OperatorToken operatorToken = (OperatorToken) copy1.get(i);
                        // Operators nested in parentheses are skipped, because the whole group is
                        // handled later as one atom.
                        if (bracketDepth2 != 0) {
                            continue;
                        }
                        Integer operatorStrength = 0;
                        // The match uses the normalized text, while operatorString keeps the raw
                        // text. Any later comparison against "⋅" or "÷" therefore depends on the
                        // raw token already being in that form. An operator outside these cases
                        // keeps strength 0 and is never chosen.
                        switch (Lists.normalize(operatorToken.text)) {
                            case "+":
                            case "-":
                            case "±":
                                operatorStrength = 4;
                                break;
                            case "⋅":
                                operatorStrength = 3;
                                break;
                            case "÷":
                                operatorStrength = 2;
                                break;
                            case "^":
                                operatorStrength = 1;
                                break;
                        }
                        if (operatorStrength > highestOperator) {
                            highestOperator = operatorStrength;
                            operatorPosition = i;
                            operatorString = operatorToken.text;
                        }
                    } else if (copy1.get(i) instanceof OpenParenthesisToken) {
                        OpenParenthesisToken parenthesisToken = (OpenParenthesisToken) copy1.get(i);
                        bracketDepth2++;
                    } else if (copy1.get(i) instanceof ClosedParenthesisToken) {
                        ClosedParenthesisToken parenthesisToken = (ClosedParenthesisToken) copy1.get(i);
                        bracketDepth2--;
                    }
                }
            }
            if (operatorPosition >= 0) {
                TokenPair pair = splitAt(tokenList, operatorPosition);
                Boolean containsFirstArgument = pair.first != null;
                Boolean containsSecondArgument = pair.second != null;
                if (containsFirstArgument && containsSecondArgument) {
                    // An additive split becomes a binary "+" (or "±"). For '-' the right side is
                    // parsed with the negate flag, so "a-b" becomes +(a, -b).
                    if (operatorString.equals("+") || operatorString.equals("-") || operatorString.equals("±")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.second, operatorString.equals("-"));
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        MathNode rightExpression = right.expression;
                        MathNode context2;
                        // A non-power operator node on the right lends its first operand as
                        // context to the left side. In "2⋅sin x⋅3", the left-side function can
                        // take x as its argument.
                        if (rightExpression instanceof OperatorNode && !((OperatorNode) rightExpression).operator.equals("^")) {
                            context2 = ((OperatorNode) rightExpression).operands.get(0);
                        } else {
                            context2 = rightExpression;
                        }
                        ExpressionFlag left = parseTokens(pair.first, flag, context2, false);
                        if (left.flag) {
                            // When the left side consumed that operand, it is put back in the
                            // operand's place inside a copy of the right node. The original right
                            // node is left unchanged.
                            if (rightExpression instanceof OperatorNode && !((OperatorNode) rightExpression).operator.equals("^")) {
                                OperatorNode rightNode = (OperatorNode) rightExpression.copy();
                                rightNode.operands.remove(0);
                                rightNode.operands.add(0, left.expression);
                                return new ExpressionFlag(rightNode, false);
                            } else {
                                return new ExpressionFlag(left.expression, false);
                            }
                        }
                        if (operatorString.equals("±")) {
                            OperatorNode equation = new OperatorNode(false, "±", Lists.newArrayList(left.expression, rightExpression), false);
                            return new ExpressionFlag(equation, false);
                        } else {
                            OperatorNode equation = new OperatorNode(false, "+", Lists.newArrayList(left.expression, rightExpression), false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else {
                        Boolean useChainRule = false;
                        if (operatorString.equals("^")) {
                            Boolean skip = false;
                            // The scan checks whether the exponent starts with optional '(' tokens
                            // and then an apostrophe. An apostrophe there marks a derivative. Any
                            // other first token ends the scan with useChainRule false.
                            for (int i = 0; i < pair.second.size(); i++) {
                                if (pair.second.get(i) instanceof OpenParenthesisToken && !skip) {
                                    continue;
                                }
                                if (pair.second.get(i) instanceof ApostropheToken && !skip) {
                                    skip = true;
                                } else if (pair.second.get(i) instanceof ClosedParenthesisToken && skip) {
                                    continue;
                                } else {
                                    break;
                                }

                            }
                            useChainRule = skip;
                        }
                        ExpressionFlag left = parseExpression(pair.first);
                        if (left.flag) {
                            return new ExpressionFlag(left.expression, false);
                        }

                        // In the derivative case, the exponent tokens are discarded. The base is
                        // wrapped in a parenthesis node marked derivative and carries the caller's
                        // sign.
                        if (useChainRule) {
                            MathNode expression = new ParenthesisNode(flag, left.expression, false);
                            expression.derivative = true;
                            return new ExpressionFlag(expression, false);
                        }
                        // The right operand never receives `flag`, because the sign goes to the
                        // left factor, or to the node itself for '^'. For a division the nested
                        // call is told to skip the division rewrite, so the rewrite below runs
                        // only once, at the outermost '÷'.
                        ExpressionFlag right = parseTokens(pair.second, false, context, operatorString.equals("÷"));

                        // if either factor yields a variable name, the other factor is bound to it
                        if (operatorString.equals("⋅")) {
                            // If a factor yields a divisor name from MathUtils.extractDivisor, the
                            // product is dropped. The other factor is marked derivative and bound
                            // to that name.
                            String simplify = MathUtils.extractDivisor(left.expression);
                            if (simplify != null) {
                                right.expression.derivative = true;
                                MathNode temp = Messages.attachVariable(right.expression, simplify);
                                temp.variable = simplify;
                                if (flag) {
                                    temp = Messages.negate(temp);
                                }
                                return new ExpressionFlag(temp, false);
                            } else {
                                simplify = MathUtils.extractDivisor(right.expression);
                                if (simplify != null) {
                                    left.expression.derivative = true;
                                    MathNode temp = Messages.attachVariable(left.expression, simplify);
                                    temp.variable = simplify;
                                    if (flag) {
                                        temp = Messages.negate(temp);
                                    }
                                    return new ExpressionFlag(temp, false);
                                }
                            }
                        }

                        MathNode expression = left.expression;
                        // For '⋅' and '÷' the sign sits on the left operand. For '^' the sign goes
                        // on the power node instead, so that -a^b means -(a^b) and not (-a)^b.
                        if (!operatorString.equals("^")) {
                            if (flag) {
                                expression = Messages.negate(left.expression);
                            }
                        }
                        OperatorNode equation = new OperatorNode(operatorString.equals("^") ? flag : false, operatorString, Lists.newArrayList(expression, right.expression), false);

                        // The loop reshapes a ÷ (x ÷ y) found in the last operand into (a ÷ x) ÷
                        // y. It repeats while that operand still contains a division. For example,
                        // "a÷b÷c" split at the first ÷ gives a÷(b÷c), which this turns into
                        // (a÷b)÷c.
                        if (operatorString.equals("÷") && !skipDivisionRewrite) {
                            equation = new OperatorNode(equation);
                            while (equation.operator.equals("÷")
                                    && Messages.findOperator(equation.operands.get(equation.operands.size() - 1), "÷", false, -1).operator != null) {
                                OperatorNode tempOperator = Messages.findOperator(equation.operands.get(equation.operands.size() - 1), "÷", false, -1).operator;
                                MathNode tempA = tempOperator.operands.get(0).copy();
                                MathNode tempB = tempOperator.operands.get(tempOperator.operands.size() - 1).copy();
                                OperatorNode left1 = new OperatorNode(false, "÷", Lists.newArrayList(equation.operands.get(0).copy(), tempA), false);
                                equation = new OperatorNode(false, "÷", Lists.newArrayList(left1, tempB), false);
                            }
                        }
                        // right.flag is passed up, so a caller learns when the right side consumed
                        // borrowed context.
                        return new ExpressionFlag(equation, right.flag);
                    }
                } else if (containsFirstArgument && !containsSecondArgument) {
                    if (operatorString.equals("+") || operatorString.equals("-") || operatorString.equals("±")) {
                        throw new CalculationException(operatorError);
                    } else {
                        // A trailing operator with no right operand, as in "a⋅", borrows `context`
                        // as its operand. Without context the input fails as an unexpected
                        // operator.
                        if (context == null) throw new CalculationException(operatorError);
                        ExpressionFlag left = parseTokens(pair.first, false, context, false);
                        if (left.flag) {
                            return new ExpressionFlag(left.expression, false);
                        }
                        MathNode expression = left.expression;
                        if (flag) expression = Messages.negate(expression);
                        OperatorNode tempTokens = new OperatorNode(false, operatorString, Lists.newArrayList(expression, context), false);
                        // true signals that `context` is now used. The caller must not also keep
                        // it as its own operand.
                        return new ExpressionFlag(tempTokens, true);
                    }
                } else if (!containsFirstArgument && containsSecondArgument) {
                    // A leading '+' keeps the caller's sign. A leading '-' inverts it, so a second
                    // minus cancels the first.
                    if (operatorString.equals("+")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.second, flag);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        return new ExpressionFlag(right.expression, false);
                    } else if (operatorString.equals("-")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.second, !flag);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        return new ExpressionFlag(right.expression, false);
                    } else if (operatorString.equals("±")) {
                        ExpressionFlag right = parseExpression(pair.second);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        MathNode expression = right.expression;
                        // A leading '±' gives a one-operand "±" node. The caller's flag is not
                        // applied to it.
                        OperatorNode equation = new OperatorNode(false, "±", Lists.newArrayList(expression), false);
                        return new ExpressionFlag(equation, false);
                    } else {
                        throw new CalculationException(operatorError);
                    }
                } else {
                    throw new CalculationException(operatorError);
                }
            } else {
                // Step 2: no top-level operator means function parsing, otherwise parentheses expression
                if (copy1 != null && copy1.size() >= 2) {
                    if (copy1.get(0) instanceof FunctionToken) {
                        String content = ((FunctionToken) copy1.get(0)).name;
                        // Everything after the function token becomes its argument, for example
                        // "sin(x)" parses "(x)".
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            FunctionCall equation = new FunctionCall(flag, content, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof ParameterFunctionToken) {
                        ParameterFunctionToken functionToken = (ParameterFunctionToken) copy1.get(0);
                        String content = functionToken.name;
                        ArrayList<ArrayList<Token>> parameters = functionToken.arguments;
                        ArrayList<MathNode> parameterExpressions = Lists.newArrayList();
                        for (ArrayList<Token> parameter : parameters) {
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            // A parameter that consumed context ends the whole parse with just
                            // that parameter's expression.
                            if (parameterResult.flag) {
                                return new ExpressionFlag(parameterResult.expression, false);
                            } else {
                                parameterExpressions.add(parameterResult.expression);
                            }
                        }
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, content, contentTokens.expression, parameterExpressions);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof IntegralFunctionToken) {
                        IntegralFunctionToken functionToken = (IntegralFunctionToken) copy1.get(0);
                        ArrayList<MathNode> parameterExpressions = Lists.newArrayList();
                        // Integral parameters are taken whatever their flag is. With no bounds,
                        // the body itself is marked integral. With bounds, an "int" node is built
                        // with the bounds as parameters.
                        for (ArrayList<Token> parameter : functionToken.arguments) {
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            parameterExpressions.add(parameterResult.expression);
                        }
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        MathNode equation;
                        if (parameterExpressions.size() == 0) {
                            equation = contentTokens.expression;
                            equation.integral = true;
                        } else {
                            equation = new ParameterFunctionNode(flag, "int", contentTokens.expression, parameterExpressions);
                        }
                        equation = Messages.attachVariable(equation, functionToken.name);
                        return new ExpressionFlag(equation, false);
                    } else if (copy1.get(copy1.size() - 1) instanceof RevFunctionToken) {
                        String content = ((RevFunctionToken) copy1.get(copy1.size() - 1)).value;
                        List<Token> sublist = copy1.subList(0, copy1.size() - 1);
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            if (content.equals("!")) {
                                MathNode test = contentTokens.expression;
                                // The finite check on a number node before "!" raises
                                // FacultyNotBuildable when it fails.
                                if (test instanceof NumberNode) {
                                    if (!MathUtils.isFinite(((NumberNode) test).value)) {
                                        ErrorCode error = ErrorCode.FacultyNotBuildable;
                                        throw new CalculationException(error);
                                    }
                                }
                            }
                            FunctionCall equation = new FunctionCall(flag, content, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof OpenParenthesisToken) {
                        OpenParenthesisToken leftParenthesis = (OpenParenthesisToken) copy1.get(0);
                        // The group must end in a closing token. Because no top-level operator was
                        // found, "(a)(b)" reaches this point and is also taken as a single group
                        // with inner tokens "a)(b".
                        if (!(copy1.get(copy1.size() - 1) instanceof ClosedParenthesisToken)) {
                            ErrorCode error = ErrorCode.MissingParenthesis;
                            throw new CalculationException(error);
                        }
                        ClosedParenthesisToken rightParenthesis = (ClosedParenthesisToken) copy1.get(copy1.size() - 1);
                        List<Token> sublist = copy1.subList(1, copy1.size() - 1);
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        }
                        // A closing '|' turns the group into an abs() call.
                        if (rightParenthesis.value.equals("|")) {
                            FunctionCall equation = new FunctionCall(flag, "abs", contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        } else {
                            ParenthesisNode equation = new ParenthesisNode(flag, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    }
                } else if (copy1 != null && copy1.size() == 1) {
                    // Step 3: Atom handling
                    if (copy1.get(0) instanceof ParameterFunctionToken) {
                        ParameterFunctionToken functionToken = (ParameterFunctionToken) copy1.get(0);
                        // sqrt uses only its first parameter. Any further parameters are ignored.
                        if (functionToken.name.equals("sqrt")) {
                            ArrayList<Token> parameter = functionToken.arguments.get(0);
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            if (parameterResult.flag) {
                                return new ExpressionFlag(parameterResult.expression, false);
                            }
                            FunctionCall equation = new FunctionCall(flag, functionToken.name, parameterResult.expression, false);
                            return new ExpressionFlag(equation, false);
                        } else if (functionToken.name.equals("root")) {
                            ArrayList<MathNode> parameterExpressions = Lists.newArrayList();
                            for (ArrayList<Token> parameter : functionToken.arguments) {
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                parameterExpressions.add(parameterResult.expression);
                            }
                            // For root, the last parameter is the radicand and the first is the
                            // degree. With one parameter, both come from the same expression.
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, functionToken.name, parameterExpressions.get(parameterExpressions.size() - 1), Lists.newArrayList(parameterExpressions.get(0)));
                            return new ExpressionFlag(equation, false);
                        } else if (functionToken.name.equals("log")) {
                            // A lone log token takes `context` as its argument, so it needs one.
                            // The result is flagged so the caller drops the borrowed operand.
                            if (context == null) {
                                ErrorCode error = atomarError;
                                throw new CalculationException(error);
                            }
                            ArrayList<MathNode> parameterExpressions = Lists.newArrayList();
                            for (ArrayList<Token> parameter : functionToken.arguments) {
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                parameterExpressions.add(parameterResult.expression);
                            }
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, functionToken.name, context, Lists.newArrayList(parameterExpressions.get(0)));
                            return new ExpressionFlag(equation, true);
                        }
                    }
                    // A function name standing alone, as in "sin" before "⋅x", applies to the
                    // borrowed context. Without one the atom cannot be converted.
                    if (copy1.get(0) instanceof FunctionToken) {
                        FunctionToken functionToken = (FunctionToken) copy1.get(0);
                        if (context == null) {
                            ErrorCode error = atomarError;
                            throw new CalculationException(error);
                        }
                        FunctionCall equation = new FunctionCall(flag, functionToken.name, context, false);
                        return new ExpressionFlag(equation, true);
                    }
                    Token symbolToken = copy1.get(0);

                    MathNode expression;
                    if (symbolToken instanceof NumberTokenValue) {
                        NumberTokenValue numberTokenValue = (NumberTokenValue) symbolToken;
                        expression = new NumberNode(flag, numberTokenValue.value);
                    } else if (symbolToken instanceof SymbolToken) {
                        SymbolToken symbolTokenValue = (SymbolToken) symbolToken;
                        String text = "";
                        // A subscript is written into the symbol name, so "x" with subscript "1"
                        // gives the name "x_{1}".
                        if (symbolTokenValue.subscript.equals("")) {
                            text = symbolTokenValue.symbol;
                        } else {
                            text = symbolTokenValue.symbol + "_{" + symbolTokenValue.subscript + "}";
                        }
                        expression = new SymbolNode(flag, text);
                    } else if (symbolToken instanceof ConstantToken) {
                        ConstantToken constantTokenValue = (ConstantToken) symbolToken;
                        expression = new ConstantNode(flag, constantTokenValue.text, false);
                    } else if (symbolToken instanceof MatrixToken) {
                        MatrixToken matrixTokenValue = (MatrixToken) symbolToken;
                        ArrayList<ArrayList<MathNode>> matrixExpressions = Lists.newArrayList();
                        for (int i = 0; i < matrixTokenValue.rows.size(); i++) {
                            ArrayList<MathNode> rowExpressions = Lists.newArrayList();
                            // Each matrix cell is parsed on its own. A cell's context flag is
                            // ignored, and only its expression is kept.
                            for (int j = 0; j < matrixTokenValue.rows.get(i).size(); j++) {
                                ArrayList<Token> parameter = matrixTokenValue.rows.get(i).get(j);
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                rowExpressions.add(parameterResult.expression);
                            }
                            matrixExpressions.add(rowExpressions);
                        }
                        MatrixNode matrixNode = new MatrixNode(flag, matrixExpressions, false, false);
                        matrixNode.vertical = matrixTokenValue.parenthesized;
                        expression = matrixNode;
                    } else {
                        throw new CalculationException(atomarError);
                    }
                    return new ExpressionFlag(expression, false);
                }
                // Reached for an empty or null list, or for a multi-token list that matches no
                // function or group form.
                ErrorCode error = ErrorCode.OtherSyntaxError;
                throw new CalculationException(error);
            }
        }
    }

    // Converts a plane from coordinate form into parameter form, recording each step.
    public static ParameterFormWithSteps plainConversionSteps(CoordinatePlain coords) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf();
        ArrayList<SymbolNode> variables = Expressions.listOf(
                coords.varX == null ? null : new SymbolNode(coords.varX),
                coords.varY == null ? null : new SymbolNode(coords.varY),
                coords.varZ == null ? null : new SymbolNode(coords.varZ));
        ArrayList<MathNode> coefficients = Expressions.listOf(coords.getCoefX(), coords.getCoefY(),
                coords.getCoefZ());
        // The last variable with a non-zero coefficient is the one solved for
        int maxIndex = 2;
        while (maxIndex >= 0) {
            if (Simplifier2.isZero(coefficients.get(maxIndex))) {
                maxIndex--;
            } else {
                break;
            }
        }
        // All three coefficients are zero, so the equation describes no plane; an error step is
        // returned instead of throwing.
        if (maxIndex == -1) {
            ArrayList<OutputItem> zeroSteps = Expressions.listOf(
                    new OutputItem(Messages.getMessage("plainconversion_19"), null, StepType.Error)
            );
            return new ParameterFormWithSteps(null, zeroSteps);
        }
        ArrayList<MathNode> eqParts;
        // A zero constant is left out so the right side does not start with a redundant 0 term.
        if (Simplifier2.isZero(coords.getConstant())) {
            eqParts = Expressions.listOf();
        } else {
            eqParts = Expressions.listOf(
                    coords.getConstant()
            );
        }
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            eqParts.add(new OperatorNode(false, "⋅", Expressions.listOf(
                    Simplifier2.isZero(coefficients.get(i)) ? coefficients.get(i)
                            : Messages.negate(coefficients.get(i)),
                    variables.get(i)
            ), false));
        }
        MathNode eq1 = new RelationNode(false, "=", Simplifier2.isPositiveOne(coefficients.get(maxIndex)) ? variables.get(maxIndex) : new OperatorNode(false, "⋅", Expressions.listOf(
                coefficients.get(maxIndex),
                variables.get(maxIndex)
        ), false), Messages.joinWithOperator(eqParts, "+"));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_14"), eq1, StepType.Text));
        // With the coefficient 1 nothing is divided: the other coefficients only change their sign
        // on the right side.
        for (int i = 0; i < 3 && Simplifier2.isPositiveOne(coefficients.get(maxIndex)); i++) {
            if (i != maxIndex && !Simplifier2.isZero(coefficients.get(i))) coefficients.set(i, Messages.negate(coefficients.get(i)));
        }
        // The constant over the solved variable's coefficient (the support point's entry).
        MathNode constant = Messages.divide(new OperatorNode(false, "÷", Expressions.listOf(coords.getConstant(), Expressions.listOf(coords.getCoefX(), coords.getCoefY(), coords.getCoefZ()).get(maxIndex)), false)).expression;
        // Division is only needed when the solved variable's coefficient is not already 1;
        // otherwise the first step is final.
        if (!Simplifier2.isPositiveOne(coefficients.get(maxIndex))) {
            ArrayList<MathNode> eq2Parts;
            if (Simplifier2.isZero(coords.getConstant())) {
                eq2Parts = Expressions.listOf();
            } else {
                eq2Parts = Expressions.listOf(
                        Messages.divide(new OperatorNode(false, "÷", Expressions.listOf(
                                coords.getConstant(),
                                coefficients.get(maxIndex)
                        ), false)).expression
                );
            }
            for (int i = 0; i < 3; i++) {
                if (i == maxIndex) {
                    // The solved variable's coefficient is set to 1 after all divisions use the
                    // original value; index order matters only because maxIndex is skipped in the
                    // division branch.
                    coefficients.set(i, new NumberNode(false, 1.0));
                } else {
                    ExpressionListFlag cResult = Messages.divide(new OperatorNode(false, "÷", Expressions.listOf(
                            coefficients.get(i),
                            coefficients.get(maxIndex)
                    ), false));
                    // On a failed division only the last step of the division is kept, since it
                    // carries the error message, and no parameter form is returned.
                    if (cResult.flag) {
                        if (cResult.steps.size() > 0) {
                            steps.add(cResult.steps.get(cResult.steps.size() - 1));
                        }
                        return new ParameterFormWithSteps(null, steps);
                    }
                    // A zero coefficient is kept as the quotient without negation, so no negated
                    // zero appears in the shown equation; others move across the equals sign and
                    // change sign.
                    coefficients.set(i, Simplifier2.isZero(coefficients.get(i)) ? cResult.expression : Messages.negate(cResult.expression));
                }
                if (i == maxIndex) {
                    continue;
                }
                eq2Parts.add(new OperatorNode(false, "⋅", Expressions.listOf(
                        coefficients.get(i),
                        variables.get(i)
                ), false));
            }
            MathNode eq2 = new RelationNode(false, "=", variables.get(maxIndex), Messages.joinWithOperator(eq2Parts, "+"));
            steps.add(new OutputItem(Messages.getMessage("plainconversion_15"), eq2, StepType.Text));
        }
        // The two remaining variables become the parameters r and s
        SymbolNode firstParameter = variables.get(0), secondParameter = variables.get(0);
        int firstParameterIndex = -1, secondParameterIndex = -1;
        for (int i = 0, count = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            if (count == 0) {
                firstParameter = variables.get(i);
                variables.set(i, new SymbolNode(false, "r"));
                firstParameterIndex = i;
            } else {
                secondParameter = variables.get(i);
                variables.set(i, new SymbolNode(false, "s"));
                secondParameterIndex = i;
            }
            count++;
        }
        // With maxIndex in 0..2 exactly two indices remain, so this is a guard against that loop
        // not assigning both.
        if (firstParameterIndex == -1 || secondParameterIndex == -1) {
            throw new CalculationException(ErrorCode.PlainConversionError);
        }
        ArrayList<MathNode> eq3Parts;
        if (Simplifier2.isZero(coords.getConstant())) {
            eq3Parts = Expressions.listOf();
        } else {
            eq3Parts = Expressions.listOf(constant);
        }
        // eq3 is the solved equation rewritten with r and s substituted for the remaining
        // variables.
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            eq3Parts.add(new OperatorNode(false, "⋅", Expressions.listOf(
                    coefficients.get(i),
                    variables.get(i)
            ), false));
        }
        MathNode eq3 = new RelationNode(false, "=", Simplifier2.isPositiveOne(coefficients.get(maxIndex)) ? variables.get(maxIndex) : new OperatorNode(false, "⋅", Expressions.listOf(
                Messages.inverseOf(coefficients.get(maxIndex)),
                variables.get(maxIndex)
        ), false), Messages.joinWithOperator(eq3Parts, "+"));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_16"), eq3, StepType.Text));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_17"), null, StepType.Text));
        // The parameter steps use the original variable names captured before they were replaced
        // by r and s in the variables list.
        steps.add(new OutputItem("", null, TextBuilders.appendTwoAndBuild(new StringBuilder(), firstParameter.name, "=1\\cdot r"), StepType.Text));
        steps.add(new OutputItem("", null, TextBuilders.appendTwoAndBuild(new StringBuilder(), secondParameter.name, "=1\\cdot s"), StepType.Text));
        steps.add(new OutputItem("", eq3, StepType.Text));
        ArrayList<ArrayList<MathNode>> minors = Expressions.listOf(), firstVector = Expressions.listOf(), secondVector = Expressions.listOf();
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                // The support vector's entry for the solved variable is the constant term, which
                // is the first element of eq3Parts only when the constant is non-zero; a zero
                // constant gives 0.
                minors.add(Simplifier2.isZero(coords.getConstant()) ? Expressions.listOf(
                        new NumberNode(false, 0.0)
                ) : Expressions.listOf(
                        eq3Parts.get(0)
                ));
                // After division the solved row holds the already negated, divided coefficients,
                // so they become the direction entries directly.
                firstVector.add(Expressions.listOf(
                        coefficients.get(firstParameterIndex)
                ));
                secondVector.add(Expressions.listOf(
                        coefficients.get(secondParameterIndex)
                ));
            } else {
                minors.add(Expressions.listOf(
                        new NumberNode(false, 0.0)
                ));
                // The solved variable's row is handled above, so each remaining row is either r or
                // s and gets a unit entry in the matching direction vector.
                if (variables.get(i).name.equals("r")) {
                    firstVector.add(Expressions.listOf(
                            new NumberNode(false, 1.0)
                    ));
                    secondVector.add(Expressions.listOf(
                            new NumberNode(false, 0.0)
                    ));
                } else {
                    firstVector.add(Expressions.listOf(
                            new NumberNode(false, 0.0)
                    ));
                    secondVector.add(Expressions.listOf(
                            new NumberNode(false, 1.0)
                    ));
                }
            }
        }
        VectorParameterForm plain = new VectorParameterForm(
                coords.name,
                "",
                variables.get(firstParameterIndex),
                variables.get(secondParameterIndex),
                new MatrixNode(false, minors, false, false),
                new MatrixNode(false, firstVector, false, false),
                new MatrixNode(false, secondVector, false, false));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_18"), null, plain.toText(), StepType.Text));
        return new ParameterFormWithSteps(plain, steps);
    }

    // Parses a plane in coordinate form; returns null when the tokens do not describe one.
    public static CoordinatePlain parseMatrix(ArrayList<Token> expression) {
        Dimension plainDimension = Dimension.Invalid;
        CoordinatePlain plain = null;
        ArrayList<Token> parsed = expression == null ? null : new ArrayList<>(expression);
        if (parsed == null) {
            return null;
        }
        ArrayList<Token> temp = new ArrayList<>(parsed);
        int colonIndex = -1;
        // Exactly one colon may separate the name from the body; a second colon makes the input
        // unparsable.
        for (int i = 0; i < temp.size(); ++i) {
            if (temp.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) temp.get(i);
                if (token.text.equals(":") || token.text.equals("\u2236")) {
                    if (colonIndex == -1) {
                        colonIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        try {
            if (colonIndex >= 0) {
                // Everything before the colon is parsed as the name and stored as its LaTeX text.
                name = parseExpression(new ArrayList<>(parsed.subList(0, colonIndex))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(colonIndex + 1, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        MathNode expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            // plain is still null here, so a parse failure returns null.
            return plain;
        }
        if (expressionRepresentation instanceof RelationNode) {
            RelationNode equation = (RelationNode) expressionRepresentation;
            MathNode constantSide;
            // The constant side may be either side; a matrix counts as non-constant so vector
            // equations are rejected.
            if (!equation.right.isConstant() || equation.right instanceof MatrixNode) {
                if (!equation.left.isConstant() || equation.left instanceof MatrixNode) {
                    return plain;
                }
                constantSide = equation.left;
                expressionRepresentation = equation.right;
            } else {
                constantSide = equation.right;
                expressionRepresentation = equation.left;
            }
            if (expressionRepresentation instanceof OperatorNode) {
                OperatorNode operation = (OperatorNode) expressionRepresentation;
                ArrayList<MathNode> parts = Messages.operandsOf(operation);
                ArrayList<MathNode> coefficients = Expressions.listOf();
                ArrayList<MathNode> constant = Expressions.listOf();
                ArrayList<SymbolNode> variables = Expressions.listOf();
                for (MathNode part : parts) {
                    // Each term must be a coefficient times a variable or a non-matrix constant;
                    // any other term rejects the input.
                    if (splitCoefficient(part) != null) {
                        ExpressionContext coefficient = splitCoefficient(part);
                        coefficients.add(coefficient.expression);
                        variables.add(coefficient.context);
                    } else if (part.isConstant() && !(part instanceof MatrixNode)) {
                        constant.add(part);
                    } else {
                        return null;
                    }
                }
                // A plane needs at least one variable term; a pure constant equation is rejected.
                if (variables.size() == 0) {
                    return null;
                }
                try {
                    // Constants move to the other side of the equation
                    for (int i = 0; i < constant.size(); ++i) {
                        if (!Simplifier2.isZero(constant.get(i))) {
                            constant.set(i,
                                    Messages.negate(constant.get(i)));
                        }
                    }
                    // The other side's constant goes first so the sum reads constant plus moved
                    // terms; a zero is omitted.
                    if (!Simplifier2.isZero(constantSide)) {
                        constant.add(0, constantSide);
                    }
                    CoordinatePlain candidate = new CoordinatePlain(name, coefficients, variables,
                            constant.size() == 0 ? new NumberNode(false, 0.0)
                                    : Messages.joinWithOperator(constant, "+"));
                    // The ternary yields D3 only when the candidate is valid, so the comparison
                    // with Invalid is true exactly when valid; an invalid candidate leaves the
                    // result null.
                    if ((candidate.valid.booleanValue() ? Dimension.D3 : plainDimension) != plainDimension) {
                        plain = candidate;
                    }
                } catch (final CalculationException e) {
                    // Not a valid plane; the result stays null
                }
            } else if (expressionRepresentation instanceof SymbolNode) {
                SymbolNode variable = (SymbolNode) expressionRepresentation;
                boolean negative = variable.negative;
                variable.negative = false;
                plain = new CoordinatePlain(name,
                        Expressions.listOf(
                                new NumberNode(negative, 1.0)),
                        Expressions.listOf(variable), constantSide);
            }
        }
        return plain;
    }

    // Converts a plane in normal form into coordinate form.
    public static PlainWithSteps solveSteps(NormalPlain plain) throws CalculationException {
        ExpressionListWithStep listSteps = zeroEquationSteps(plain);
        ArrayList<OutputItem> steps = listSteps.steps;
        MathNode expression = listSteps.expression;
        // A null result means the expansion failed; its steps are still returned so the error can
        // be shown.
        if (expression == null) {
            return new PlainWithSteps(null, steps);
        } else {
            RelationNode equation = new RelationNode(false, "=",
                    expression,
                    new NumberNode(false, 0.0));
            CoordinatePlain equationPlain = parseMatrix(
                    LatexParser.tokenize(plain.name + ":" + equation.formatLatex(false), true));
            // A reparse failure here means the expansion produced something that is not a plane.
            if (equationPlain == null) {
                throw new CalculationException(
                        ErrorCode.PlainConversionError);
            }
            return new PlainWithSteps(equationPlain, steps);
        }
    }

    // Parses a plane in normal form; returns null when the tokens do not describe one.
    public static NormalPlain parseDecomposition(ArrayList<Token> expression, MatrixKind matrixType) {
        Dimension plainDimension = Dimension.Invalid;
        NormalPlain plain = null;
        ArrayList<Token> parsedInput = expression == null ? null : new ArrayList<>(expression);
        if (parsedInput == null) {
            return null;
        }
        ArrayList<Token> parsed = new ArrayList<>(parsedInput);
        int equalsIndex = -1;
        for (int i = 0; i < parsed.size(); ++i) {
            if (parsed.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) parsed.get(i);
                if (token.text.equals(":") || token.text.equals("\u2236")) {
                    if (equalsIndex == -1) {
                        equalsIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        try {
            if (equalsIndex >= 0) {
                // The post-increment moves the index past the colon so the body starts after it.
                name = parseExpression(new ArrayList<>(parsed.subList(0, equalsIndex++))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(equalsIndex, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        MathNode expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            return plain;
        }
        if (expressionRepresentation instanceof RelationNode) {
            RelationNode equation = (RelationNode) expressionRepresentation;
            // Normal form must equal zero on one side; any other equation is rejected.
            if (Simplifier2.isZero(equation.right)) {
                expressionRepresentation = equation.left;
            } else if (Simplifier2.isZero(equation.left)) {
                expressionRepresentation = equation.right;
            } else {
                return plain;
            }
            MatrixNode matrix = null;
            if (expressionRepresentation instanceof OperatorNode) {
                OperatorNode operation = (OperatorNode) expressionRepresentation;
                if (operation.operator.equals("\u22c5") && operation.operands.size() == 2) {
                    // The normal vector is the symbolic matrix factor, the one whose elements are
                    // not all numeric; the other factor is the bracketed difference.
                    if (Messages.asMatrix(operation.operands.get(0)) != null && !allElementsNumeric(operation.operands.get(0))) {
                        matrix = (MatrixNode) operation.operands.get(0);
                        expressionRepresentation = (MathNode) TextBuilders.getAtOffset(operation.operands, -1);
                    } else if (Messages.asMatrix((MathNode) TextBuilders.getAtOffset(operation.operands, -1)) != null && !allElementsNumeric((MathNode) TextBuilders.getAtOffset(operation.operands, -1))) {
                        matrix = (MatrixNode) TextBuilders.getAtOffset(operation.operands, -1);
                        expressionRepresentation = operation.operands.get(0);
                    } else {
                        return null;
                    }
                }
            }
            // Without a dot product with a symbolic vector the input is not in normal form.
            if (matrix == null) {
                return null;
            }
            if (expressionRepresentation instanceof ParenthesisNode) {
                ParenthesisNode node = (ParenthesisNode) expressionRepresentation;
                // A flagged parenthesis (e.g. a negated group) is rejected instead of being
                // unwrapped.
                if (node.negative) {
                    return null;
                }
                expressionRepresentation = node.inner;
            }
            MatrixNode secondDiagonal = null;
            if (expressionRepresentation instanceof OperatorNode) {
                OperatorNode operation = (OperatorNode) expressionRepresentation;
                // The bracket must be exactly a sum of two terms, one numeric vector and one other
                // matrix.
                if (!operation.operator.equals("+")
                        || operation.operands.size() != 2) {
                    return null;
                }
                if (allElementsNumeric(operation.operands.get(0))) {
                    expressionRepresentation = operation.operands.get(0);
                    if (Messages.asMatrix((MathNode) TextBuilders
                            .getAtOffset(operation.operands, -1)) == null) {
                        return null;
                    }
                    secondDiagonal = (MatrixNode) Messages.asMatrix(
                            Messages.negate(operation.operands.get(operation.operands.size() - 1))).copy();
                } else if (allElementsNumeric((MathNode) TextBuilders.getAtOffset(operation.operands, -1))) {
                    expressionRepresentation = (MathNode) TextBuilders.getAtOffset(operation.operands, -1);
                    if (Messages.asMatrix(operation.operands.get(0)) == null) {
                        return null;
                    }
                    secondDiagonal = (MatrixNode) Messages.asMatrix(
                            Messages.negate(operation.operands.get(0))).copy();
                } else {
                    return null;
                }
            }
            // Whatever remains must be a numeric vector, whether or not a sum was split above.
            if (!allElementsNumeric(expressionRepresentation)) {
                return null;
            }
            NormalPlain candidate = new NormalPlain(name, matrix,
                    (MatrixNode) expressionRepresentation, secondDiagonal, matrixType);
            // Accepts the candidate only when all three matrices are three-row column vectors;
            // otherwise the comparison with Invalid fails and null is returned.
            if ((candidate.offset.isColumnVector().booleanValue() && candidate.normal.isColumnVector().booleanValue()
                    && candidate.variables.isColumnVector().booleanValue()
                    && candidate.variables.rows.size() == 3 && candidate.normal.rows.size() == 3
                    && candidate.offset.rows.size() == 3 ? Dimension.D3 : plainDimension) != plainDimension) {
                plain = candidate;
            }
        }
        return plain;
    }

    // Converts a plane in normal form into Hessian normal form by normalizing the normal vector.
    public static RuleSteps hessianSteps(NormalPlain plain) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf();
        steps.add(new OutputItem(Messages.getMessage("linearalgebra_65"), null, StepType.Subtitle));
        // The normal vector is copied so building the steps does not change the input plane.
        MathNode expression = new FunctionCall(false, "abs", plain.normal == null ? null : new MatrixNode(plain.normal), false);
        StepAndTerm stepAndTerm = prepareAbs(expression);
        if (stepAndTerm.step != null) {
            steps.add(stepAndTerm.step);
            expression = (FunctionCall) stepAndTerm.term;
        }
        ExpressionListFlag cOut = buildAbsSteps(expression, false);
        // A normal vector of length 1 already gives Hessian form, so the input plane is returned
        // unchanged with a single result step.
        if (Simplifier2.isPositiveOne(cOut.expression)) {
            ArrayList<OutputItem> unitSteps = Expressions.listOf(
                    new OutputItem(Messages.getMessage("plainconversion_10"), null, StepType.Result, true)
            );
            return new RuleSteps(plain, unitSteps);
        }
        steps.addAll(cOut.steps);
        // Multiplies the normal vector by the reciprocal of its length, e.g. (0,3,4) has length 5
        // and becomes (0,0.6,0.8).
        expression = new OperatorNode(false, "⋅", Expressions.listOf(
                new OperatorNode(false, "÷", Expressions.listOf(
                        new NumberNode(false, 1.0),
                        cOut.expression
                ), false),
                plain.normal == null ? null : new MatrixNode(plain.normal)
        ), false);
        steps.add(new OutputItem(Messages.getMessage("plainconversion_11"), expression.copy(), StepType.Text));
        cOut = simplifyExpression(expression);
        steps.addAll(cOut.steps);
        // Simplifying must leave a three-row column vector; anything else is treated as the matrix
        // being lost.
        if (!(cOut.expression instanceof MatrixNode)) {
            throw new CalculationException(ErrorCode.SimplifyDeletedMatrix);
        }
        MatrixNode fourthComponent = (MatrixNode) cOut.expression;
        if (!fourthComponent.isColumnVector() || fourthComponent.getDimensions().second.longValue() != 3L) {
            throw new CalculationException(ErrorCode.SimplifyDeletedMatrix);
        }
        // The shape is checked before the failure flag, so a wrong shape throws even when
        // simplification also failed.
        if (cOut.flag) {
            return new RuleSteps(null, steps);
        }
        NormalPlain newPlain = new NormalPlain(plain.name, fourthComponent,
                plain.getVariables(), plain.offset == null ? null : new MatrixNode(plain.offset), MatrixKind.Hessian);
        steps.add(new OutputItem(Messages.getMessage("plainconversion_12"), null, newPlain.toText(), StepType.Text));
        return new RuleSteps(newPlain, steps);
    }

    // Converts a plane in coordinate form into Hessian normal form by dividing the equation by the
    // length of its normal vector.
    public static PlainWithSteps hessianSteps(CoordinatePlain plain) throws CalculationException {
        ArrayList<OutputItem> steps = Expressions.listOf();
        steps.add(new OutputItem(Messages.getMessage("linearalgebra_65"), null, StepType.Subtitle));
        // The normal vector holds the coefficients of the three variables.
        MatrixNode normal = new MatrixNode(false, Expressions.listOf(Expressions.listOf(plain.getCoefX()),
                Expressions.listOf(plain.getCoefY()), Expressions.listOf(plain.getCoefZ())), false, false);
        MathNode expression = new FunctionCall(false, "abs", normal, false);
        StepAndTerm stepAndTerm = prepareAbs(expression);
        if (stepAndTerm.step != null) {
            steps.add(stepAndTerm.step);
            expression = stepAndTerm.term;
        }
        ExpressionListFlag length = buildAbsSteps(expression, false);
        if (Simplifier2.isPositiveOne(length.expression)) {
            return new PlainWithSteps(plain, Expressions.listOf(
                    new OutputItem(Messages.getMessage("plainconversion_10"), null, StepType.Result, true)));
        }
        steps.addAll(length.steps);
        if (length.flag) {
            return new PlainWithSteps(null, steps);
        }
        // Every coefficient and the constant are divided by the length.
        ArrayList<MathNode> parts = Expressions.listOf(plain.getCoefX(), plain.getCoefY(), plain.getCoefZ(), plain.getConstant());
        for (int i = 0; i < parts.size(); i++) {
            parts.set(i, new OperatorNode(false, "\u00f7", Expressions.listOf(parts.get(i), length.expression.copy()), false));
        }
        CoordinatePlain divided = new CoordinatePlain(plain.name, new ArrayList<>(parts.subList(0, 3)),
                Expressions.listOf(plain.getVariable(1), plain.getVariable(2), plain.getVariable(3)), parts.get(3));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_13"), divided.toEquation(), StepType.Text));
        for (int i = 0; i < parts.size(); i++) {
            ExpressionListFlag simplified = Messages.simplify(parts.get(i));
            if (simplified.flag) {
                return new PlainWithSteps(null, steps);
            }
            parts.set(i, simplified.expression);
        }
        CoordinatePlain newPlain = new CoordinatePlain(plain.name, new ArrayList<>(parts.subList(0, 3)),
                Expressions.listOf(plain.getVariable(1), plain.getVariable(2), plain.getVariable(3)), parts.get(3));
        steps.add(new OutputItem(Messages.getMessage("plainconversion_12"), null, newPlain.toText(), StepType.Text));
        return new PlainWithSteps(newPlain, steps);
    }

    // Parses a plane in parameter form; returns null when the tokens do not describe one.
    public static VectorParameterForm parseElimination(ArrayList<Token> expression) {
        Dimension plainDimension = Dimension.Invalid;
        VectorParameterForm plain = null;
        ArrayList<Token> parsedInput = expression == null ? null : new ArrayList<>(expression);
        if (parsedInput == null) {
            return null;
        }
        ArrayList<Token> parsed = new ArrayList<>(parsedInput);
        int equalsIndex = -1;
        for (int i = 0; i < parsed.size(); ++i) {
            if (parsed.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) parsed.get(i);
                if (token.text.equals(":") || token.text.equals("\u2236")) {
                    if (equalsIndex == -1) {
                        equalsIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        String equalsFunctionValue = "";
        try {
            if (equalsIndex >= 0) {
                name = parseExpression(new ArrayList<>(parsed.subList(0, equalsIndex++))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(equalsIndex, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        MathNode expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            return plain;
        }
        if (expressionRepresentation instanceof RelationNode) {
            RelationNode equation = (RelationNode) expressionRepresentation;
            try {
                // A named left or right variable such as x in x=... is kept as the function value;
                // an equation without a bare variable side is rejected.
                if (equation.left instanceof SymbolNode) {
                    equalsFunctionValue = equation.left.formatLatex(false);
                    expressionRepresentation = equation.right;
                } else if (equation.right instanceof SymbolNode) {
                    equalsFunctionValue = equation.right.formatLatex(false);
                    expressionRepresentation = equation.left;
                } else {
                    return null;
                }
            } catch (final CalculationException e) {
                return null;
            }
        }
        if (expressionRepresentation instanceof OperatorNode) {
            OperatorNode operation = (OperatorNode) expressionRepresentation;
            // Parameter form must be a sum of exactly three terms: one support vector and two
            // parameter-times-direction terms.
            if (!operation.operator.equals("+") || operation.operands.size() != 3) {
                return null;
            }
            // The operand that is a plain vector is the support vector
            MatrixNode matrix = null;
            if (operation.operands.size() == 3) {
                for (int i = 0; i < 3; ++i) {
                    if (Messages.asMatrix(operation.operands.get(i)) != null) {
                        MatrixNode found = Messages.asMatrix(operation.operands.get(i));
                        matrix = found == null ? null : new MatrixNode(found);
                        // The support vector is removed so the two remaining operands are the
                        // direction terms.
                        operation.operands.remove(i);
                        break;
                    }
                }
            }
            // If no plain vector was found three operands remain and the input is rejected.
            if (operation.operands.size() != 2 || splitVectorTerm(operation.operands.get(0)) == null) {
                return null;
            }
            ContextTerm firstPart = splitVectorTerm(operation.operands.get(0));
            if (splitVectorTerm((MathNode) TextBuilders.getAtOffset(operation.operands, -1)) == null) {
                return null;
            }
            ContextTerm secondPart = splitVectorTerm((MathNode) TextBuilders.getAtOffset(operation.operands, -1));
            VectorParameterForm candidate = new VectorParameterForm(name, equalsFunctionValue, firstPart.context,
                    secondPart.context, matrix, firstPart.term, secondPart.term);
            // Same check as in the normal form: support and both directions must be three-row
            // column vectors, or the result stays null.
            if ((candidate.sumVector.isColumnVector().booleanValue() && candidate.firstVector.isColumnVector().booleanValue()
                    && candidate.secondVector.isColumnVector().booleanValue()
                    && candidate.sumVector.rows.size() == 3 && candidate.firstVector.rows.size() == 3
                    && candidate.secondVector.rows.size() == 3 ? Dimension.D3 : plainDimension) != plainDimension) {
                plain = candidate;
            }
        }
        return plain;
    }

    //Füllt die Zahl mit Nullen auf length Stellen auf; führende Nullen und die letzten hide Stellen werden transparent gefärbt
    public static String formatIntegers(Integer number, Integer length, Integer hide)
    {
        // digits is counted before padding and rises with each added zero, so after padding it
        // equals length; the rebuild loop relies on this to decide whether a tail follows position
        // d.
        Integer digits = number.toString().length();
        String temp;
        // The int cast of Math.pow limits this to lengths whose power of ten fits in an int.
        // Numbers with more digits than length are kept unpadded.
        if (number < (int) Math.pow(10, length))
        {
            temp = "";
            while (digits < length)
            {
                temp += "0";
                digits++;
            }
            temp = temp + number;
        }
        else
        {
            temp = number.toString();
        }
        // Positions are rewritten from right to left, so the characters before d keep their
        // indices while the text after d grows with the inserted markup.
        for (Integer d = length-1; d >= 0; d--)
        {
            String s = temp.substring(d, d+1);
            // A digit turns transparent if it is a padding zero or lies in the last hide
            // positions. A padding zero is a 0 with number below 10^(length-d), except the ones
            // digit of the number 0. Every digit gets a transparent subscript 0 to keep column
            // widths equal. Example: number 5, length 3, hide 0 gives "005" with both zeros
            // transparent and the 5 visible.
            temp = temp.substring(0, d)
                    + ((s.equals("0")
                            && number < (int) Math.pow(10, length-d)
                            && !(number == 0 && d == length-1) || length-1-d < hide ? "\\color{#00000000}{" + s + "}" : s))
                    + "_{\\color{#00000000}{0}}" + (d < digits -1 ? temp.substring(d+1, temp.length()) : "");
        }

        return temp;
    }

    public static ExpressionListFlag simplifyExpression(MathNode expression) throws CalculationException
    {
        return buildSteps(expression, "", "");
    }

    /**
     * For a sum, this takes the coefficient of sub in the first operand as count. It then makes
     * operands 1, 2, ... carry sub with coefficients count-1, count-2, ... down to above 0. Any
     * operand that lacks sub or has another coefficient gets a new subterm inserted in front of
     * it. Example: count 3 leads to inserted coefficients 2 and 1 where needed. The sum is changed
     * in place, and the flag reports whether anything was inserted.
     */
    public static TermWithFlag expandAddition(MathNode expression, MathNode sub) throws CalculationException
    {
        if (expression instanceof OperatorNode && ((OperatorNode) expression).operator.equals("+")) {
            Boolean modified = false;
            OperatorNode n = (OperatorNode) expression;
            ArrayList<DoubleValueHolder> t = getTerms(n.operands.get(0));
            Double count = 0.0;
            Boolean found = false;

            for (DoubleValueHolder d : t) {
                // Only the first matching term counts. If the first operand has no term matching
                // sub, the expression comes back unchanged.
                if (d.basis.matches(sub)) {
                    count = d.value;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return new TermWithFlag(expression, false);
            }

            Double countRemain = count - 1;
            Integer pos = 1;
            double currentCount = 0;

            while (countRemain > 0) {
                if (pos < n.operands.size()) {
                    t = getTerms(n.operands.get(pos));
                    found = false;

                    for (DoubleValueHolder dd : t) {
                        if (dd.basis.matches(sub)) {
                            currentCount = dd.value;
                            found = true;
                            break;
                        }
                    }
                    // A remaining coefficient below 1 is not inserted in front of an operand
                    // without sub. The expansion stops there and keeps what was inserted so far.
                    if (!found) {
                        if (countRemain >= 1)
                        {
                            modified = true;
                            n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                        }
                        else
                        {
                            return new TermWithFlag(n, modified);
                        }
                    } else if (currentCount != countRemain) {
                        modified = true;
                        n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                    }
                } else {
                    modified = true;
                    n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                }
                pos++;
                countRemain--;
            }

            return new TermWithFlag(n, modified);
        }

        return new TermWithFlag(expression, false);
    }

    //Vereinfacht einen Ausdruck schrittweise und fasst die Schritte zusammen
    public static ExpressionListFlag buildSteps(MathNode expression, String sideFactor, String orgExpressionTeX) throws CalculationException
    {
        StepType fullText = StepType.Text;
        ArrayList<OutputItem> completeList = Lists.toArrayList(new OutputItem[0]);
        ExpressionListFlag r1 = Messages.simplifyOperands(expression);
        ArrayList<OutputItem> subSteps = r1.steps;
        if (r1.flag) {
            return new ExpressionListFlag(subSteps, expression, true);
        }

        ExpressionListFlag r2 = simplifySteps(r1.expression, false);
        // When the rule loop yields exactly one step with substeps, that step is completed before
        // it is merged.
        if (r2.steps.size() == 1 && r2.steps.get(0) instanceof StepWithSubsteps) {
            ((StepWithSubsteps) r2.steps.get(0)).complete();
        }

        subSteps.addAll(r2.steps);
        if (r2.flag) {
            return new ExpressionListFlag(subSteps, expression, true);
        }

        //neue Vereinfachung
        ExpressionListFlag r3 = Messages.simplifyOperands(r2.expression);

        // Output is built only when some stage produced steps. Otherwise the list stays empty, and
        // only the final expression and flag are returned.
        if (subSteps.size() > 0 || r3.steps.size() > 0) {
            OutputItem result = new OutputItem("", r3.expression, null, fullText, sideFactor.equals("") ? "=" : sideFactor, orgExpressionTeX, "", 0, null, null, false, null, false, true);
            // The unchanged input is placed first so the listed steps start from the original
            // expression.
            subSteps.add(0, new OutputItem("", expression, null, fullText, "", "", "", 0, null, null, false, null, false, true));
            subSteps.addAll(r3.steps);
            // The result line goes into the visible list only when the caller gave a side factor
            // or an original expression. It is always passed as the extra result item.
            if (!sideFactor.equals("") || !orgExpressionTeX.equals("")) {
                subSteps.add(result);
            }
            completeList.addAll(OutputItem.buildWithExtraList(subSteps, Messages.getMessage("general_13"), true, false, false, ResultMode.ErrorOrResult, Lists.toArrayList(new OutputItem[]{new OutputItem(result)})));
        }
        return new ExpressionListFlag(completeList, r3.expression, r3.flag);
    }

    public static Sign signOfProduct(double left, double right) {
        return left > 0 && right > 0 ? ((left == 0 && right == 0) ? Sign.Neutral : Sign.Positive) : Sign.Negative;
    }

    //Schrittweise Auflösung eines Ausdrucks
    //resultKnown: true hängt das Endergebnis an, false fasst die Schritte zusammen
    public static ExpressionListFlag simplifySteps(MathNode expression, Boolean resultKnown) throws CalculationException
    {
        StepType fullText = StepType.Text;
        TraversalOrder expressionOrder = TraversalOrder.PostOrder;

        ArrayList<OutputItem> steps = Lists.toArrayList(new OutputItem[0]);
        MathNode expr = expression.copy();

        Boolean finished = false;
        Integer maxSteps = 100;
        Boolean normalPowerMul = false;
        while (steps.size() < maxSteps)
        {
            // Colors from the previous pass are cleared so that only the current change is
            // highlighted.
            expr.clearColor();

            Boolean deleted = false;
            TaggedResult r19 = Messages.splitLeadingMinus(expr);
            MathNode expr2 = r19.left;
            if (r19.flag) {
                steps.add(new OutputItem(Messages.getMessage("general_2"), r19.left, StepType.OptionalText, "=", Messages.getMessage("general_3")));
                expr = r19.left;
                continue;
            }

            ExpressionDoubleFlag r21 = expr2.toTerm(false);
            if (r21.flag) {
                steps.add(new OutputItem(Messages.getMessage("general_9"), r21.expression, fullText, "=", Messages.getMessage("general_10")));
                expr = r21.expression;
                continue;
            }

            // finished is set by the division or matrix-product rule. The pass right after such a
            // rule tries to reduce the fraction first.
            if (finished) {
                finished = false;
                ExpressionWithFlag2 e2 = Simplifier.simplifyFraction(expr2, true, null, false, true);
                if (e2.steps.size() > 0) {
                    steps.addAll(e2.steps);
                    expr = e2.expression;
                    if (e2.flag) {
                        return new ExpressionListFlag(steps, expr, true);
                    }
                    continue;
                }
            }

            //Die Regeln werden nacheinander angewendet, bis eine davon greift
            ValueArray matrixSumValues = new ValueArray(new Object[]{steps, deleted});
            expr = Lists.traverse(expr2, expressionOrder, new MatrixSumProcessor(), matrixSumValues);
            steps = (ArrayList<OutputItem>)matrixSumValues.values[0];
            deleted = (Boolean)matrixSumValues.values[1];

            if (!deleted) {
                ValueArray collectFirstValues = new ValueArray(new Object[]{steps, deleted});
                expr = Lists.traverse(expr, expressionOrder, new CollectFirstRule(), collectFirstValues);
                steps = (ArrayList<OutputItem>)collectFirstValues.values[0];
                deleted = (Boolean)collectFirstValues.values[1];
                if (!deleted) {
                    ValueArray collectOneValues = new ValueArray(new Object[]{steps, deleted});
                    expr = Lists.traverse(expr, expressionOrder, new CollectOneRule(), collectOneValues);
                    steps = (ArrayList<OutputItem>)collectOneValues.values[0];
                    deleted = (Boolean)collectOneValues.values[1];
                    if (!deleted) {
                        ValueArray divisionValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new DivisionRule(), divisionValues);
                        steps = (ArrayList<OutputItem>)divisionValues.values[0];
                        deleted = (Boolean)divisionValues.values[1];
                        if (deleted) {
                            // After a division, finished is kept and deleted is reset, so the
                            // remaining rules in this pass still run on the divided expression.
                            finished = true;
                            deleted = false;
                            // Each rule that fires appends its own step. The content of that last
                            // step is replaced with the whole rewritten expression, not only the
                            // changed part.
                            steps.get(steps.size() - 1).content = expr;
                        }

                        //finished ist hier nur gesetzt, wenn der vorige Schritt gegriffen hat
                        if (!finished) {
                            ValueArray aimValues = new ValueArray(new Object[]{steps, deleted});
                            expr = Lists.traverse(expr, expressionOrder, new SimplificationRule(), aimValues);
                            steps = (ArrayList<OutputItem>)aimValues.values[0];
                            deleted = (Boolean)aimValues.values[1];
                            if (deleted) {
                                steps.get(steps.size() - 1).content = expr;
                                continue;
                            }
                        }

                        ValueArray stepMatrixValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new MatrixProductStep(), stepMatrixValues);
                        steps = (ArrayList<OutputItem>)stepMatrixValues.values[0];
                        deleted = (Boolean)stepMatrixValues.values[1];
                        ArrayList<OutputItem> tempSteps;
                        MathNode lastResult;
                        if (deleted) {
                            finished = true;
                            steps.get(steps.size() - 1).content = expr;
                            continue;
                        }

                        tempSteps = new ArrayList<OutputItem>();
                        lastResult = null;
                        ValueArray multiPurposeValues = new ValueArray(new Object[]{steps, deleted, tempSteps, lastResult});
                        expr = Lists.traverse(expr, expressionOrder, new PendingStateStep(), multiPurposeValues);
                        steps = (ArrayList<OutputItem>)multiPurposeValues.values[0];
                        deleted = (Boolean)multiPurposeValues.values[1];
                        tempSteps = (ArrayList<OutputItem>)multiPurposeValues.values[2];
                        lastResult = (MathNode)multiPurposeValues.values[3];
                        if (deleted) {
                            // The pending-state rule collects its own substeps. They are wrapped
                            // into one step, with the final expression attached only when the rule
                            // gave no last result.
                            steps.addAll(OutputItem.buildResult(tempSteps, Messages.getMessage("simplifymatrices_8"), true, false, false, lastResult == null ? ResultMode.ErrorOrResult : ResultMode.None, lastResult == null ? new ArrayList<OutputItem>() : Lists.toArrayList(new OutputItem[]{new OutputItem("", expr, fullText, "=")}), false));
                            continue;
                        }

                        ValueArray matrixStepValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new MatrixSumStep(), matrixStepValues);
                        steps = (ArrayList<OutputItem>)matrixStepValues.values[0];
                        deleted = (Boolean)matrixStepValues.values[1];
                        if (deleted) {
                            steps.get(steps.size() - 1).content = expr;
                            continue;
                        }

                        ValueArray multiplicationValues = new ValueArray(new Object[]{steps, deleted, normalPowerMul});
                        expr = Lists.traverse(expr, expressionOrder, new MultiplicationRule(), multiplicationValues);
                        steps = (ArrayList<OutputItem>)multiplicationValues.values[0];
                        deleted = (Boolean)multiplicationValues.values[1];
                        normalPowerMul = (Boolean)multiplicationValues.values[2];
                        if (deleted) {
                            // When normalPowerMul is set, a fired multiplication or power rule
                            // does not restart the loop. Control falls through to the end, which
                            // returns the result.
                            if (!normalPowerMul) {
                                steps.add(new OutputItem("", expr, fullText, "="));
                                continue;
                            }
                        } else {
                            ValueArray powerValues = new ValueArray(new Object[]{steps, deleted, normalPowerMul});
                            expr = Lists.traverse(expr, expressionOrder, new PowerTermProcessor(), powerValues);
                            steps = (ArrayList<OutputItem>)powerValues.values[0];
                            deleted = (Boolean)powerValues.values[1];
                            normalPowerMul = (Boolean)powerValues.values[2];
                            if (deleted && !normalPowerMul) {
                                steps.add(new OutputItem("", expr, fullText, "="));
                                continue;
                            }
                        }

                        // Reaching this point means no rule fired. An error step is added only
                        // when a result is expected and nothing was simplified.
                        if (steps.size() == 0) {
                            if (resultKnown) {
                                steps.add(new OutputItem(Messages.getMessage("simplifymatrices_5"), null, StepType.Error));
                            }
                        } else {
                            if (!resultKnown) {
                                steps = OutputItem.buildListWithExtra(steps, Messages.getMessage("simplifymatrices_7"), false, false, ResultMode.ErrorOrResult, Lists.toArrayList(new OutputItem[]{new OutputItem("", expr, fullText, "=")}));
                            } else {
                                steps.add(new OutputItem("", null, StepType.Spacer));
                                steps.add(new OutputItem(Messages.getMessage("general_11"), expr, StepType.FinalResult));
                            }
                        }
                        return new ExpressionListFlag(steps, expr, false);
                    }
                }
            }

            // Reached only when one of the first three rules fired, each of which appended a step,
            // so the list is not empty here.
            steps.get(steps.size() - 1).content = expr;
        }

        throw new CalculationException(ErrorCode.SimplificationInfinite);
    }

    public static ArrayList<String> getGeneralMessages() {
        return Lists.toArrayList(new String[]{Messages.getMessage("general_49"), Messages.getMessage("general_50"), Messages.getMessage("general_51"), Messages.getMessage("general_52")});
    }

    public static TernaryTerms describeSteps(MathNode node, String stepFunction, Boolean mode)
    {
        return extractFactor(node, stepFunction, mode, null);
    }

    /**
     * Non-square matrices count as false. For each index t, column t and row t are both checked,
     * and any line made up entirely of zeros gives false.
     */
    public static Boolean hasNoZeroLines(MatrixNode matrix) {
        // Works on a copy built from the given matrix.
        MatrixNode m = new MatrixNode(matrix);
        if (!m.isSquare()) {
            return false;
        }

        for (int t = 0; t < m.getDimensions().first; t++) {
            Boolean c = true;
            for (int s = 0; s < m.getDimensions().second; s++) {
                if (!Simplifier2.isZero(m.getCell(s, t))) {
                    c = false;
                }
            }
            if (c) {
                return false;
            }
            c = true;
            for (int s = 0; s < m.getDimensions().second; s++) {
                if (!Simplifier2.isZero(m.getCell(t, s))) {
                    c = false;
                }
            }
            if (c) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parentheses are removed recursively. Only a subterm at the core counts as simple.
     */
    public static BooleanWithStep findSimpleTerm(MathNode expression)
    {
        if (expression instanceof ParenthesisNode) {
            return findSimpleTerm(((ParenthesisNode) expression).inner);
        }
        if (expression instanceof SubtermNode) {
            return new BooleanWithStep(true, (SubtermNode) expression);
        }
        return new BooleanWithStep(false, null);
    }

    /**
     * Any parse or tokenize exception counts as false, the same as a non-2D or missing form.
     */
    public static boolean isSimpleD2(String str) {
        try {
            StraightForm form = parseLabeledFormula(LatexParser.tokenize(str, true));
            if (form == null || form.getForm() != Dimension.D2) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isSimpleD3(String str) {
        try {
            StraightForm form = parseLabeledFormula(LatexParser.tokenize(str, true));
            if (form == null || form.getForm() != Dimension.D3) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Like the simple-form checks, but the input is parsed as point groups, and exceptions count
     * as false.
     */
    public static boolean isD2Form(String str) {
        try {
            PointList form = parseGroups(LatexParser.tokenize(str, true));
            if (form != null && form.getDimension() == Dimension.D2) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isD3Form(String str) {
        try {
            PointList form = parseGroups(LatexParser.tokenize(str, true));
            if (form != null && form.getDimension() == Dimension.D3) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Joins the values with ";" and no trailing separator. Example: [1, 2, 3] gives "1;2;3", and
     * an empty list gives "". The input list is copied, not changed.
     */
    public static String joinIntegers(ArrayList<Integer> parts) {
        ArrayList<Integer> p = new ArrayList<Integer>(parts);
        String result = "";
        for (int n = 0; n < p.size(); n++) {
            result = new StringBuilder().append(result).append(p.get(n)).append(n == p.size() - 1 ? "" : ";").toString();
        }
        return result;
    }

    //Anzeigename, LaTeX- und Textkürzel einer Einheit; bei unbekannter Einheit wird das Programm beendet
    public static UnitLabel getUnitInfo(Unit unit, Boolean singular) {
        if (unit instanceof LengthUnit) {
            switch (((LengthUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_10" : "units_11"), "nm", "nm");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_12" : "units_13"), "\\mu m", "\u00b5m");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_14" : "units_15"), "mm", "mm");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_16" : "units_17"), "cm", "cm");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_18" : "units_19"), "dm", "dm");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_20" : "units_21"), "m", "m");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_22" : "units_23"), "km", "km");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_24" : "units_25"), "mile", "mile");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_26" : "units_27"), "yd", "yd");
                case 9:
                    return new UnitLabel(Messages.getMessage(singular ? "units_28" : "units_29"), "ft", "ft");
                case 10:
                    return new UnitLabel(Messages.getMessage(singular ? "units_30" : "units_31"), "in", "in");
                case 11:
                    return new UnitLabel(Messages.getMessage(singular ? "units_34" : "units_35"), "sm", "sm");
                case 12:
                    return new UnitLabel(Messages.getMessage(singular ? "units_36" : "units_37"), "Lj", "Lj");
                default:
                    break;
            }
        } else if (unit instanceof MassUnit) {
            switch (((MassUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_38" : "units_39"), "\\mu g", "\u00b5g");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_40" : "units_41"), "mg", "mg");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_42" : "units_43"), "g", "g");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_44" : "units_45"), "kg", "kg");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_46" : "units_47"), "dt", "dt");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_48" : "units_49"), "t", "t");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_50" : "units_51"), "st", "st");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_52" : "units_53"), "lb", "lb");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_54" : "units_55"), "oz", "oz");
                default:
                    break;
            }
        } else if (unit instanceof TimeUnit) {
            switch (((TimeUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_56" : "units_57"), "ns", "ns");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_58" : "units_59"), "\\mu s", "\u00b5s");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_60" : "units_61"), "ms", "ms");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_62" : "units_63"), "s", "s");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_64" : "units_65"), "m", "m");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_66" : "units_67"), "h", "h");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_68" : "units_69"), "d", "d");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_70" : "units_71"), "w", "w");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_72" : "units_73"), "mon", "mon");
                case 9:
                    return new UnitLabel(Messages.getMessage(singular ? "units_74" : "units_75"), "a", "a");
                default:
                    break;
            }
        } else if (unit instanceof VolumeUnit) {
            int ordinal = ((VolumeUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_76" : "units_77"), "l", "l");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_78" : "units_79"), "ml", "ml");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_80" : "units_81"), "m^3", "cm");
            }
            if (ordinal == 3) {
                return new UnitLabel(Messages.getMessage(singular ? "units_82" : "units_83"), "cm^3", "cc");
            }
            if (ordinal == 4) {
                return new UnitLabel(Messages.getMessage(singular ? "units_86" : "units_87"), "mm^3", "cmm");
            }
            if (ordinal == 5) {
                return new UnitLabel(Messages.getMessage(singular ? "units_84" : "units_85"), "gal", "gal");
            }
        } else if (unit instanceof SpeedUnit) {
            int ordinal = ((SpeedUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_88" : "units_89"), "\\frac{km}{h}", "km/h");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_90" : "units_91"), "mph", "mph");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_92" : "units_93"), "\\frac{m}{s}", "m/s");
            }
        } else if (unit instanceof AngleUnit) {
            int ordinal = ((AngleUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_94" : "units_95"), "\\text{deg}", "deg");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_96" : "units_97"), "\\text{rad}", "rad");
            }
        } else if (unit instanceof AreaUnit) {
            int ordinal = ((AreaUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_100" : "units_101"), "m^{2}", "sm");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_98" : "units_99"), "km^{2}", "skm");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_102" : "units_103"), "\\text{Hectare}", "hec");
            }
        }
        // Any unit type or ordinal without a case ends the process with status 25. The null return
        // is never reached.
        System.exit(25);
        return null;
    }

    /**
     * Expression analysis helpers and step-by-step arithmetic layouts.
     */

	public static Boolean hasMatchingTerm(MathNode c,SymbolNode symbol) throws CalculationException {
		Boolean found=false;
		FlagTermListState collected=collectTermsWith(c, 1.0, false, true,true);
		for(MathNode term:collected.list) {
			if(term.matches(symbol)) {
				found=true;
				break;
			}
		}
		return found;
	}

	public static String getGeneralLabel(
			EquationForm form) {
		switch (form.ordinal()) {
		case 0:
			return Messages.getString("general_49");
		case 1:
			return Messages.getString("general_50");
		case 2:
			return Messages.getString("general_51");
		case 3:
			return Messages.getString("general_52");
		default:
			// An ordinal outside 0 to 3 ends the JVM with exit status 8.
			System.exit(8);
			return null;
		}
	}

	/**
	 * Column addition layout; carries are shown as subscripts above each digit.
	 */
	public static ArrayList<OutputItem> buildColumnSumTable(
			ArrayList<Integer> row, Boolean header) {
		StepType row2;
		row2=StepType.Text;
		Integer sum;
		ArrayList<Integer> Regional;
		Regional=new ArrayList<Integer>(row);
		sum=0;
		Integer width;
		width=-1;
		for(Integer j:Regional) {
			String s=j.toString();
			if(s.length()>width) {
				width=s.length();
			}
			sum=j+sum;
		}
		if(sum>=(int)(Math.pow(10, width))) {
			width=width+1;
		}
		ArrayList<OutputItem> result=Lists.newList();
		// Every addend except the last gets a row here; the last is built column by column below
		// so that the carries sit on its digits.
		for(int i=0;i<Regional.size()-1;i++) {
			String outstr="";
			if(header) {
				outstr=formatIntegers(Regional.get(i), width, Regional.size()-1-i);
			}else {
				outstr=formatIntegers(Regional.get(i),width, 0);
			}
			// The plus sign goes before every addend but the first, and only when there is no
			// header.
			outstr=(i>0&&!header?"+":"")+outstr;

			result.add(new OutputItem("", null, outstr, row2,"","","",0,(i!=0&&!header?"":"+"),null, false, null, true,false));
		}
		String rowdata;
		rowdata="";
		int carry =0;
		// Columns run from least to most significant, so the carry produced by column i is shown
		// above column i-1 on the next pass.
		for(int i=width-1;i>=0;i--) {
			String index;
			// A zero carry is still written, in a fully transparent color, so every column keeps
			// the same height and the digits stay aligned.
			if(carry==0) {
				index="_{\\color{#00000000}{";
			}else {index="_{\\color{"+Settings2.instance.accentColor+"}{";
			}

			index+=carry+"}}";
			String res;
			// Leading zeros of the last addend are drawn transparent as padding, but a last addend
			// of 0 keeps its visible digit in the units column.
			if(extractDigit(i, Regional.get(Regional.size()-1), width)==0&&Regional.get(Regional.size()-1)<(int)(Math.pow(10, width-i))
					&&!(Regional.get(Regional.size()-1)==0&&i==width-1)) {
				res="\\color{#00000000}{0";
				index+="}";
			}else {
				res=extractDigit(i, Regional.get(Regional.size()-1), width).toString();
			}
			rowdata=res+index+rowdata;
			// The carry into this column is already in the total, so the new carry is (incoming
			// carry + column digits) / 10, e.g. 7+8+1 = 16 gives carry 1.
			for(Integer ci:Regional) {
				carry +=extractDigit(i, ci, width);
			}
			if(carry>=10) {
				carry =(int)Math.floor(carry/10.0);
			}else {
				carry =0;
			}
		}
		result.add(new OutputItem("", null, (header?"":"+")+rowdata, row2,"","","",0,(header?"+":""),null, false, null, true,false));

		result.add(new OutputItem("", null, StepType.Divider));
		result.add(new OutputItem("", null, formatIntegerPair(sum, width), row2,"+"));
		return result;
	}

	public static Boolean isFullyCollected(MathNode c) throws CalculationException {
		Boolean result=false;
		FlagTermListState collected=collectTermsWith(c, 1.0, false, true,true);
		// The result is true only when the number of collected terms equals the number of
		// top-level elements.
		if(collected.list.size()==Messages.getElements(c).size()) {
			result=true;
		}
		return result;
	}

	/**
	 * Long division steps; a remainder seen before marks the repeating digits.
	 */
	public static TermsAndLabel longDivision(MathNode c, Boolean frac) throws CalculationException {
		StepType step=StepType.Text;

		ErrorCode e=ErrorCode.AdvancedDivisionError;
		ArrayList<NumberNode> nums=Lists.newList();
		int stepCount=0;
		Integer repeatValue=0;
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("÷")) {
				// Exactly two operands are accepted: a whole, non-negative dividend and a whole,
				// positive divisor. Anything else throws.
				if(op.operands.size()==2) {
					for(int i=0;i<op.operands.size();i++) {
						if(op.operands.get(i) instanceof NumberNode) {
							NumberNode num=(NumberNode)op.operands.get(i);
							if(MathUtils.hasFractionalDigits(0, num.value)||num.negative) {
								throw new CalculationException(e);
							}else {
								// Only the divisor, the last operand, must be nonzero; a zero
								// dividend is allowed.
								if(num.value==0&&i==op.operands.size()-1) {
									throw new CalculationException(e);
								}
								nums.add(num);
							}
						}else {
							throw new CalculationException(e);
						}
					}
				}else {
					throw new CalculationException(ErrorCode.TooManyNumbersInDivision);
				}
			}else {
				throw new CalculationException(e);
			}
		}else {
			throw new CalculationException(e);
		}
		ArrayList<OutputItem> steps2=Lists.newList();
		Integer dividend=(int)(nums.get(0).value);
		Integer originalDigits=dividend.toString().length();
		Double currentNumber=0.0;
		ArrayList<Double> seen=Lists.newList();
		Double div=nums.get(1).value;

		Boolean repeating=false;

		String num2=dividend+"\\div "+(Integer.valueOf((int)(div.doubleValue()))).toString()+"=";

		Boolean dividerPlaced=false;
		Boolean hasInitial=true;
		String quotient="";
		// A dividend smaller than the divisor has an integer part of 0, so the quotient starts
		// with "0".
		if(dividend<div) {
			quotient="0";
		}
		String outnum="";
		String prevsteps="";
		Integer totalSteps=0;
		double prevLength=0.0;
		boolean stopAtDigits=frac;
		// With frac set, division stops once all dividend digits are used and the remainder is
		// reported. Otherwise it continues into decimals until the remainder is 0, or for at most
		// 10 steps past the last digit.
		while(stopAtDigits?stepCount<originalDigits:(!((stepCount>=originalDigits)&&(prevLength==0.0))&&totalSteps<10)) {

			if(stepCount>=originalDigits) {
				totalSteps=totalSteps+1;
			}
			Boolean divisible=false;
			while(!divisible) {
				// Digits are brought down until the running number reaches the divisor. Once the
				// digits are used up, zeros are appended instead, and the decimal separator goes
				// in at the first such step.
				if(currentNumber<div) {
					if(stepCount<originalDigits) {
						currentNumber=extractDigit(stepCount, dividend, originalDigits).longValue()+currentNumber*10.0;
						stepCount++;
						continue;
					}
					if(stopAtDigits) {
						break;
					}
					if(stepCount==originalDigits&&!dividerPlaced) {
						dividerPlaced=true;
						quotient+=Messages.getString("DIVIDERCOMMA");
					}
					currentNumber=currentNumber*10.0;
				}
				// A remainder seen before means the decimals repeat from here on. The digits
				// collected since the separator get an overline, and repeatValue records where the
				// cycle starts.
				if(!seen.contains(currentNumber)) {
					seen.add(currentNumber);

					divisible=true;
				}else {
					repeatValue=(int)currentNumber.doubleValue();
					if(outnum.length()==0) {
						outnum+=(int)(Math.floor(currentNumber/div));
					}

					repeating=true;
					outnum="\\overline{"+outnum+"}";
					break;
				}
			}
			if(!divisible) {
				break;
			}
			// No working-number row is written for the first step, because that number is already
			// part of the dividend shown in the header.
			if(!hasInitial) {
				String vals=new Integer((int)currentNumber.doubleValue()).toString();

				steps2.add(new OutputItem("", null, vals, step,prevsteps));
			}
			hasInitial=false;
			Double outNum2=Math.floor(currentNumber/div);
			if(dividerPlaced) {
				outnum+=(int)outNum2.doubleValue();
			}else {
				quotient+=(int)outNum2.doubleValue();
			}
			Double mult=div*outNum2;
			String outMult=(Integer.valueOf((int)(mult.doubleValue()))).toString();
			steps2.add(new OutputItem("", null, outMult, step,"-","","",repeatValue,prevsteps,"-", false, null,false,false));
			steps2.add(new OutputItem("", null, StepType.Divider));

			currentNumber-=mult;
			// prevLength holds the remainder; a remainder of 0 ends the non-frac loop, and in frac
			// mode this value is printed as the remainder.
			prevLength=currentNumber;

			// The offset prefix gets one character shorter than the subtracted product, which
			// shifts each later row one column to the right.
			prevsteps=prevsteps+outMult.substring(0, outMult.length()-1)+"";

		}
		String answer=quotient+outnum;
		String stepsOut=num2+answer;

		String result=new Integer(currentNumber.intValue()).toString();
		steps2.add(new OutputItem("", null, result, step,prevsteps));
		if(stopAtDigits) {
			String remainder="";
			remainder=new StringBuilder().append((int)(prevLength)).toString();
			String reminderExp=Messages.formatString("advancedbaseoperations_2",new String[]{remainder});
			stepsOut+=reminderExp;
		}

		// The summary line is inserted at index 0 last, and the repeating note is inserted ahead
		// of it, so the note appears first.
		steps2.add(0,new OutputItem("", null, stepsOut, step));

		if(repeating) {
			steps2.add(0,new OutputItem(Messages.formatString("advancedbaseoperations_3_advancedbaseoperations_4",new String[]{repeatValue+""}), null, step));
		}

		steps2=OutputItem.applyTitle("-", steps2);
		return new TermsAndLabel(steps2,answer);
	}

	public static boolean isParsableExpression(String s) {
		boolean result=false;
		try {
			ArrayList<Token> tokens=LatexParser.tokenize(s,true);
			NormalPlain c=parseDecomposition(tokens,MatrixKind.Regular);
			if(c!=null) {
				result=true;
			}
		}catch (Exception e) {
			result=false;
		}
		return result;
	}

	public static boolean isParsableSum(String s) {
		boolean result=false;
		try {
			ArrayList<Token> tokens=LatexParser.tokenize(s,true);
			VectorParameterForm c=parseElimination(tokens);
			if(c!=null) {
				result=true;
			}
		}catch (Exception e) {
			result=false;
		}
		return result;
	}

	public static OperatorResult analyzeOperator(OperatorNode c) {
		return analyzeOperatorFor(c,null);
	}

	/**
	 * The quotient with its signs written into the numerator (Messages.analyzeOperator); a null
	 * negated counts as false.
	 */
	public static OperatorResult analyzeOperatorFor(OperatorNode c, Boolean negated) {
		return Messages.analyzeOperator(c, Boolean.TRUE.equals(negated));
	}

	public static FlagTermListState getDivisionResult(MathNode c, Boolean denCollect) throws CalculationException {
		return collectLikeTerms(c, 0.0, false,true,denCollect,true);
	}

	public static FlagTermListState collectTermsWith(MathNode c, Double targetCoeff, Boolean singleTerm,Boolean omitNegative,Boolean omitMissing) throws CalculationException {
		return collectLikeTerms(c, targetCoeff, singleTerm,true,omitNegative,omitMissing);
	}

	public static TermPair extractFactor(MathNode c, SymbolNode symbol) throws CalculationException {
		TermPair result=null;
		SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
		if(c instanceof OperatorNode) {
			OperatorNode op=((OperatorNode)c.copy());
			if(op.operator.equals("^")) {
				if(op.operands.size()==2) {
					// For a power, the result is (base, exponent). A quotient is searched only in
					// its numerator, and gives null when the denominator contains the symbol.
					return new TermPair(op.operands.get(0), op.operands.get(op.operands.size()-1));
				}
			}
			if(op.operator.equals("÷")) {
				if(op.operands.size()==2) {
					if(op.operands.get(op.operands.size()-1).differentiate(symbolCopy,false).flag) {
						return null;
					}
					return extractFactor(op.operands.get(0), symbolCopy);
				}
			}
			// In a product, only one factor may contain the symbol; a second such factor throws
			// SimplificationIncomplete.
			if(op.operator.equals("⋅")) {
				for(MathNode node:op.operands) {

					Boolean foundV=node.differentiate(symbolCopy,false).flag;
					if(foundV) {
						if(result==null) {
							result=extractFactor(node,symbolCopy);
						}else {
							throw new CalculationException(ErrorCode.SimplificationIncomplete);
						}
					}
				}
				return result;
			}
		}
		if(c instanceof SubtermNode) {
			SubtermNode sub=(SubtermNode)c;
			if(sub.hasExponent()) {
				return new TermPair(sub.base, sub.exponent);
			}
		}
		return null;
	}

	public static FlagTermListState collectLikeTerms(MathNode c, Double targetCoeff, Boolean singleTerm,Boolean omitFocused,Boolean omitNegative,Boolean omitMissing) throws CalculationException {
		c=c.copy();
		// With singleTerm set, an expression that does not have exactly one element returns an
		// empty, unflagged result at once.
		if(singleTerm) {
			if(Messages.getElements(c).size()!=1) {
				return new FlagTermListState(false, Lists.newList());
			}
		}
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("+")) {
				ArrayList<ArrayList<DoubleValueHolder>> terms;
				terms=Lists.newList();
				ArrayList<String> blacklist=Lists.newList();
				for(MathNode node:op.operands) {
					ArrayList<DoubleValueHolder> newTerms=collectTerms(node,false,omitMissing);
					// With omitFocused set, a summand with no collectable terms blacklists all of
					// its elements.
					if(newTerms.size()==0&&omitFocused) {
						blacklist.addAll(Messages.getElements(node));
					}else {
						if(omitNegative) {
							for(int i3=0;i3<newTerms.size();i3++) {
								boolean found9=!MathUtils.hasFractionalDigits(0, newTerms.get(i3).value);
								// With omitNegative set, terms whose exponent is not a positive
								// whole number are dropped, and their basis is blacklisted so it
								// is never collected.
								if(!found9||(!(newTerms.get(i3).value>0))) {

									blacklist.add(newTerms.get(i3).basis.name);
									newTerms.remove(i3);
									i3--;
								}
							}
						}
						if(newTerms.size()==0) {
							continue;
						}
						termLoop:
						for(int i3=0;i3<newTerms.size();i3++) {
							for(int i=0;i<terms.size();i++) {
								for(int i2=0;i2<terms.get(i).size();i2++) {
									// Terms with the same basis and the same value in two summands
									// cancel out of both lists, so only terms that differ between
									// summands are left as candidates.
									if(terms.get(i).get(i2).basis.matches(newTerms.get(i3).basis)) {
										if(terms.get(i).get(i2).value==newTerms.get(i3).value) {
											terms.get(i).remove(i2);
											if(terms.get(i).size()==0) {
												terms.remove(i);
											}
											newTerms.remove(i3);
											i3--;
											continue termLoop;
										}
									}
								}
							}
						}
						if(newTerms.size()>0) {
							terms.add(newTerms);
						}
					}
				}
				ArrayList<SymbolNode> coll=Lists.newList();
				for(int i=0;i<terms.size();i++) {
					candidateLoop:
					for(int i2=0;i2<terms.get(i).size();i2++) {
						DoubleValueHolder term=terms.get(i).get(i2);
						if(omitFocused&&blacklist.contains(term.basis.name)) {
							continue;
						}
						Boolean found=false;
						for(SymbolNode collected:coll) {
							if(collected.matches(term.basis)) {
								found=true;
								break;
							}
						}
						// A candidate basis is taken only if its exponent is at most targetCoeff;
						// a targetCoeff of 0 accepts any exponent.
						if(!found&&(!(term.value>targetCoeff)||!(targetCoeff!=0))) {
							found=false;
							// It is flagged when the exponent equals targetCoeff exactly; the loop
							// below also flags it when an equal exponent appears in another
							// summand.
							if(term.value.doubleValue()==targetCoeff.doubleValue()||targetCoeff==0) {
								found=true;
							}
							Integer n=0;
							n=n+1;
							for(int i4=0;i4<terms.size();i4++) {
								if(i4!=i) {
									for(int i3=0;i3<terms.get(i4).size();i3++) {
										if(terms.get(i4).get(i3).basis.matches(term.basis)) {
											// a higher power elsewhere excludes this basis
											if(!(terms.get(i4).get(i3).value<=targetCoeff)
													&&targetCoeff!=0) {
												continue candidateLoop;
											}
											if(terms.get(i4).get(i3).value.doubleValue()==targetCoeff.doubleValue()||targetCoeff==0) {
												found=true;
											}
											n=n+1;
											break;
										}
									}
								}
							}

							if(found) {
								coll.add(term.basis);
							}
						}
					}
				}

				return new FlagTermListState(coll.size()>0?true:false,MathNode.castList(coll));
			}
		}

		ArrayList<DoubleValueHolder> terms=collectTerms(c,false,omitMissing);
		ArrayList<MathNode> result=Lists.newList();
		for(DoubleValueHolder term:terms) {
			if(term.value.doubleValue()==targetCoeff.doubleValue()||(targetCoeff==0)) {
				result.add(term.basis);
			}
		}
		return new FlagTermListState(result.size()>0?true:false,result);
	}

	/**
	 * Bisection on [d, e] for a zero, minimum or maximum, to a precision of 10^-|iterations|.
	 */
	public static DoubleWithFlag bisectRoot(MathNode c, SymbolNode symbol, double d, double e,
			int iterations, ExtremumKind type) {
		double upper=e;
		double lower=d;
		int target=iterations;
		try {
			SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
			// The precision exponent is always made negative, so iterations of 3 or -3 both stop
			// once the interval is narrower than 10^-3.
			target=Math.abs(target)*-1;
			double target2=Math.pow(10,target);
			while(upper-lower>target2) {
				double middle=(upper+lower)/2.0;
				// A null symbol makes this line throw a NullPointerException, which the
				// CalculationException catch does not handle.
				double value=Messages.evaluateAt(c,middle,symbolCopy.name);
				double lvalue=Messages.evaluateAt(c,lower,symbolCopy.name);
				// For a zero, a sign change between lower and middle keeps the left half. For a
				// minimum or maximum, the half is chosen by comparing f(lower) with f(middle).
				Boolean b=type==ExtremumKind.Zero&&(value*lvalue)<0;

				if(type==ExtremumKind.Minimum) {
					b=(lvalue-value)<0;
				}
				if(type==ExtremumKind.Maximum) {
					b=(lvalue-value)>0;
				}
				if(b) {
					upper=middle;
				}else {
					lower=middle;
				}
			}
			double result=(upper+lower)/2.0;
			result=MathUtils.roundTo(result,iterations);
			if(type==ExtremumKind.Zero) {
				double value2=Messages.evaluateAt(c,result,symbolCopy.name);
				// A root is accepted only if f at the rounded result is at most 10^-|iterations|.
				// This is a signed test, so any negative value also passes.
				if(value2<=(target2)) {
					return new DoubleWithFlag(result, true);
				}else {
					return new DoubleWithFlag(0.0, false);
				}
			}else {
				return new DoubleWithFlag(result, true);
			}
		} catch (CalculationException e1) {
		}
		return new DoubleWithFlag(0.0, false);
	}

	public static ArrayList<DoubleValueHolder> getTerms(MathNode c) throws CalculationException {
		return collectTerms(c,false,true);
	}

	public static DoubleWithFlag findRoot(MathNode c, SymbolNode symbol, double d, double e,
			Integer iterations) {
		return bisectRoot(c, symbol, d, e,  iterations,
				ExtremumKind.Zero);
	}

	public static ArrayList<DoubleValueHolder> getTermList(MathNode c, Boolean skip) throws CalculationException {
		return collectTerms(c, skip,true);
	}

	public static NodePair extractCommonFactor(SymbolNode symbol, MathNode c) throws CalculationException {
		SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
		ArrayList<MathNode> denominators=Lists.newList();
		MathNode base=null;
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("+")) {
				for(MathNode element:op.operands) {
					// Every summand that contains the symbol must be a power of one shared base.
					// Otherwise the result is (null, symbol).
					if(element.differentiate(symbolCopy,false).flag) {
						TermPair res=extractFactor(element, symbolCopy);
						if(res==null) {
							return new NodePair(null,symbolCopy);
						}else {
							if(base==null) {
								base=res.target;
							}else if(!base.matches(res.target)){
								return new NodePair(null,symbolCopy);
							}
							denominators.add(res.expr);
						}
					}
				}
			}
		}
		// Only two or more matching exponents are combined; with fewer, the result is (null,
		// symbol).
		if(denominators.size()>=2) {
			MathNode l;
			l=ExpressionSteps.combineSum(Messages.joinTerms(denominators, "+")).second;
			if(l==null) {
				return new NodePair(null, symbolCopy);
			}
			return new NodePair(l,base);
		}else {
			return new NodePair(null, symbolCopy);
		}
	}

    /**
     * Combines a base term with a power expression.
     * If a term exists, returns {@code base ^ power} multiplied by the term.
     */
    public static MathNode combinePowerTerm(EvaluationResult po) {
        Boolean renderLatex = po.flag;
        MathNode TPPTerm = po.left;
        SymbolNode TPPbase = po.context;
        MathNode powerNode = null;
        if (po.right == null) {
            // Without a power, the result is the base alone, wrapped in a SubtermNode.
            powerNode = new SubtermNode(false, null, TPPbase, null);
        } else {
            powerNode = new OperatorNode(false, "^", Expressions.a(TPPbase, po.right), false);
        }

        if (TPPTerm != null) {
            // When a term is present, it is placed in front of the power in the product.
            powerNode = new OperatorNode(false, "\u22c5", Expressions.a(TPPTerm, powerNode), false);
        }
        return Messages.l0(powerNode, renderLatex);
    }
    /**
     * Calculates the determinant of a square matrix symbolically.
     * Supports 2x2, 3x3, and general cases (via cofactor expansion along column {@code mNum};
     * with {@code mCompile} other than -1 only the cofactor term of that row is returned).
     * The result may contain variables or symbolic expressions.
     */
    public static MathNode determinant(MatrixNode inew, int mNum, int mCompile) {
        // Works on a new MatrixNode built from inew, so the caller's matrix object is not the one
        // indexed below.
        MatrixNode m = inew == null ? null : new MatrixNode(inew);
        if (m.getDimensions().second == 2) {
			// The 2×2 case is a00·a11 plus a01·a10, with a01 wrapped in Messages.Q0, joined by
			// "+".
			return new OperatorNode(false, "+", Expressions.a(new OperatorNode(false, "\u22c5", Expressions.a(m.getElement(0, 0, "\u22c5"), m.getElement(1, 1, "\u22c5")), false), new OperatorNode(false, "\u22c5", Expressions.a(Messages.negate(m.getElement(1, 0, "\u22c5")), m.getElement(0, 1, "\u22c5")), false)), false);
		} else if (m.getDimensions().second == 3) {
			// The 3×3 case uses the diagonal pattern. The first three products run along the
			// wrapped main diagonals, and the last three wrap their first factor in Messages.Q0.
			// All six are then joined with "+".
			ArrayList<MathNode> dets = Expressions.a();
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.getElement(0, 0, "\u22c5"), m.getElement(1, 1, "\u22c5"), m.getElement(2, 2, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.getElement(0, 1, "\u22c5"), m.getElement(1, 2, "\u22c5"), m.getElement(2, 0, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.getElement(0, 2, "\u22c5"), m.getElement(1, 0, "\u22c5"), m.getElement(2, 1, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.negate(m.getElement(2, 0, "\u22c5")), 
					m.getElement(1, 1, "\u22c5"), 
					m.getElement(0, 2, "\u22c5")
				), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.negate(m.getElement(2, 1, "\u22c5")), 
					m.getElement(1, 2, "\u22c5"), 
					m.getElement(0, 0, "\u22c5")
				), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.negate(m.getElement(2, 2, "\u22c5")),
					m.getElement(1, 0, "\u22c5"),
					m.getElement(0, 1, "\u22c5")
				), false));
			return Messages.joinOperands(dets, "+");
		} else {
			ArrayList<MathNode> dets = Expressions.a();
			ArrayList<MathNode> keep = Expressions.a();
			ArrayList<ArrayList<MathNode>> matrix = Expressions.a();
			// This is the column part of the cofactor sign: an odd mNum flips every term.
			int multiplier = mNum % 2 != 0 ? -1 : 1;

			for (int r = 0; r < m.getDimensions().second; ++r) {
				if (mCompile == -1 || r == mCompile) {
					matrix = Expressions.a();
					// Each kept column c (every column except mNum) becomes one inner list holding
					// that column's entries with row r left out.
					for (int c = 0; c < m.getDimensions().first; ++c) {
						keep = Expressions.a();
						if (c != mNum) {
							for (int abcd = 0; abcd < m.getDimensions().second; ++abcd) {
								if (abcd != r) {
									keep.add(m.getCell(c, abcd));
								}
							}
							matrix.add(keep);
						}
					}

					MatrixNode mm = new MatrixNode(false, matrix, false, true);
					// Combined with the multiplier this gives the checkerboard sign (−1)^(r+mNum).
					// For example, r = 1 and mNum = 2 gives −1·1 = −1, so the entry is wrapped in
					// Messages.Q0.
					int rNum = ((r + 1) % 2 == 0 ? -1 : 1) * multiplier;
					OperatorNode det = new OperatorNode(false, "\u22c5", Expressions.a(rNum == 1 ? m.getElement(mNum, r, "\u22c5") : Messages.negate(m.getElement(mNum, r, "\u22c5")), mm), false);
					dets.add(det);
				}
			}

			if (mCompile == -1) {
				return Messages.joinOperands(dets, "+");
			} else {
				// When mCompile is set, at most one r passes the filter, so dets holds that single
				// cofactor term. If mCompile matches no row, dets is empty and get(0) throws
				// IndexOutOfBoundsException.
				return dets.get(0);
			}
		}
	}
    /**
     * Divides the exponent found in an expression by {@code b}, setting {@code variable} as the base.
     * Recurses into quotients and into the single factor of a product that depends on {@code domain}.
     * Returns null when no exponent can be rewritten.
     */
    public static MathNode distribute(MathNode copy, MathNode b, SymbolNode variable, SymbolNode domain) throws CalculationException {
        // The recursive calls receive these copies, not the caller's SymbolNode objects.
        SymbolNode domain_copy = domain == null ? null : new SymbolNode(domain);
        SymbolNode variable_copy = variable == null ? null : new SymbolNode(variable);
        if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("^") && ((OperatorNode)copy).operands.size() == 2) {
                // A two-operand power is replaced by a new SubtermNode. Its base is variable, and
                // its exponent is the power's last operand ÷ b. The sign of the original power is
                // kept.
                return new SubtermNode(((OperatorNode)copy).negative, null, variable_copy, new OperatorNode(false, "÷", Expressions.a((MathNode) TextBuilders.getAtReverseOffset(((OperatorNode)copy).operands, 1), b), false));
            } else if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("÷") && ((OperatorNode)copy).operands.size() == 2) {
                // Only the numerator of a quotient is rewritten. The quotient itself is changed in
                // place and returned, so the caller's tree is modified.
                b = distribute(((OperatorNode)copy).operands.get(0), b, variable_copy, domain_copy);
                if (b == null) {
                    return null;
                } else {
                    ((OperatorNode)copy).operands.set(0, b);
                    return (OperatorNode)copy;
                }
            } else if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("\u22c5")) {
                Boolean dr = false;

                for(int i = 0; i < ((OperatorNode)copy).operands.size(); ++i) {
                    // Only factors that depend on domain, as reported by the flag from
                    // differentiate, are rewritten. Constant factors are left as they are.
                    if (((OperatorNode)copy).operands.get(i).differentiate(domain_copy, false).flag) {
                        // A second factor depending on domain is rejected rather than rewritten,
                        // so at most one factor per product is changed.
                        if (dr) {
                            throw new CalculationException(ErrorCode.SimplificationIncomplete);
                        }

                        b = distribute(((OperatorNode)copy).operands.get(i), b, variable_copy, domain_copy);
                        // A null from the chosen factor makes the whole product null. Factors
                        // rewritten before it stay replaced.
                        if (b == null) {
                            return null;
                        }

                        ((OperatorNode)copy).operands.set(i, b);
                        dr = true;
                    }
                }

                return (OperatorNode)copy;
            } else if (copy instanceof SubtermNode && ((SubtermNode)copy).hasExponent()) {
                ((SubtermNode)copy).base = variable_copy;
                ((SubtermNode)copy).propagateSign();
                ((SubtermNode)copy).exponent = new OperatorNode(false, "÷", Expressions.a(((SubtermNode)copy).exponent, b), false);
                return (SubtermNode)copy;
            } else {
                return null;
            }
    }
    /**
     * Builds an identity explanation step for a given expression.
     * Used for the matrix-based solution steps
     */
    public static StepAndTerm buildIdentitySteps(MathNode a) {
        if (a instanceof MatrixNode && ((MatrixNode)a).negative) {
            ((MatrixNode)a).clearColor();
            ArrayList<MathNode> row = Expressions.a();
            ArrayList<ArrayList<MathNode>> collector = Expressions.a();

            // The outer index walks the columns and reads the cell (mCompile, c), so each collected row holds
            // one column of the input. Every entry is prefixed with a NumberNode 1·.
            for(int mCompile = 0; mCompile < ((MatrixNode)a).getDimensions().first; ++mCompile) {
                row = Expressions.a();

                for(int c = 0; c < ((MatrixNode)a).getDimensions().second; ++c) {
                    row.add(
                    		new OperatorNode(false, "\u22c5", Expressions
                    				.a(new NumberNode(true, 1.0, true), ((MatrixNode)a).getElement(mCompile, c, "\u22c5")),
                    				false)
                    		);
                }

                collector.add(row);
            }

            String elem = Messages.getString(((MatrixNode)a).isColumnVector() ? "linearalgebra_17" : "linearalgebra_18");
            // The step item and the returned term are two MatrixNodes built from the same
            // collector lists.
            return new StepAndTerm(
            		new OutputItem(
                		Messages.format("linearalgebra_19_linearalgebra_20", new String[]{elem}),
                		new MatrixNode(false, collector, false, false),
                        null, StepType.Text, "=", "", "", 0, null,
                        null, false, null, false, false),
                    
                    new MatrixNode(false, collector, false, false)
            );
        } else {
            return new StepAndTerm(null, a);
        }

    }
    /**
     * Divides two expressions (a ÷ b) and returns a detailed step-by-step solution.
     * Handles like-term collection, polynomial division.
     */
    public static SolutionSteps divideWithSteps(MathNode a, MathNode b, SymbolNode d) throws CalculationException {
        SymbolNode requested = d == null ? null : new SymbolNode(d);
        ArrayList<OutputItem> out = Expressions.a();
        FlagTermListState tlstate = getDivisionResult(a, true);
        if (!tlstate.flag) {
            return new SolutionSteps(Expressions.a(), a, b);
        } else {
            SymbolNode main;
            if (requested != null) {
                boolean found = false;
                for (MathNode term : tlstate.list) {
                    if (term.matches(requested)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }
                main = requested;
            } else {
                // Without a requested variable, the dividend must contain exactly one symbol term,
                // and that symbol becomes the division variable.
                if (tlstate.list.size() != 1) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }
                main = (SymbolNode) tlstate.list.get(0);
            }

            tlstate = collectLikeTerms(b, 0.0, false, true, false, true);
            if (!tlstate.flag) {
                return new SolutionSteps(Expressions.a(), a, b);
            } else {
                // the divisor is checked against the requested variable, which may be null
                boolean divisorHasVariable = false;
                for (MathNode term : tlstate.list) {
                    if (term.matches(requested)) {
                        divisorHasVariable = true;
                        break;
                    }
                }

                if (!divisorHasVariable) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }

                MathNode a_ = sortTerms(a, main).glyph;
                MathNode b_sign = sortTerms(b, main).glyph;
                ArrayList<MathNode> output = Expressions.a();
                ArrayList<MathNode> out_equ = Expressions.a();
                ArrayList<MathNode> numerator;
                if (a_ instanceof OperatorNode) {
                    if (((OperatorNode)a_).operator.equals("+")) {
                        numerator = ((OperatorNode)a_).operands;
                    } else {
                        numerator = Expressions.a(a_);
                    }
                } else {
                    numerator = Expressions.a(a);
                }

                ArrayList<MathNode> denominator = Expressions.a();
                if (b_sign instanceof OperatorNode) {
                    if (((OperatorNode)b_sign).operator.equals("+")) {
                        denominator = ((OperatorNode)b_sign).operands;
                    } else {
                        denominator = Expressions.a(b_sign);
                    }
                } else {
                    denominator = Expressions.a(b);
                }

                // If findBestTerm reports 0 for the divisor, no division is attempted and an empty
                // step list is returned.
                double max_factor = findBestTerm(main, b_sign).value;
                if (max_factor == 0.0) {
                    return new SolutionSteps(Expressions.a(), a, b);
                } else {
                    // The loop is capped: after 20 further repetitions without reaching a
                    // remainder of lower order, the method gives up and returns empty steps.
                    Integer steps = 20;
                    Integer repetition = 0;
                    String l1 = "";
                    String l2 = "";

                    do {
                        // Each round divides the leading terms of the current remainder and the
                        // divisor. This relies on both having been ordered by sortTerms for main.
                        MathNode m1 = numerator.get(0);
                        MathNode m2 = denominator.get(0);
                        OperatorNode matrix = new OperatorNode(false, "÷", Expressions.a(m1, m2), false);
                        MathNode quotient = Messages.q0(matrix, main, false, true, false).left;
                        if (Messages.needsParentheses(quotient)) {
                            // A quotient term that Messages.P flags is parenthesized before being
                            // added to the quotient sum.
                            quotient = new ParenthesisNode(false, quotient, false);
                        }

                        output.add(quotient);
                        out_equ = Expressions.a();
                        ArrayList<MathNode> fia = Messages.flattenSum((MathNode) TextBuilders.getAtReverseOffset(output, 1));
                        ArrayList<MathNode> fib = Messages.flattenSum(b_sign);

                        // The newest quotient term is multiplied factor by factor with the
                        // divisor. The products are summed and simplified, giving the amount to
                        // subtract.
                        for (MathNode quotientFactor : fia) {
                            for (MathNode divisorFactor : fib) {
                                out_equ.add(new OperatorNode(false, "\u22c5", Expressions.a(quotientFactor, divisorFactor), false));
                            }
                        }

                        MathNode product = Messages.q0(new OperatorNode(false, "+", out_equ, false), main, false, true, false).left;
                        ParenthesisNode ta = new ParenthesisNode(false, product, false);
                        // The copy is taken before ta is negated, so the printed "-" row shows the
                        // product itself.
                        MathNode subtracted = ta.copy();
                        out.add(new OutputItem("", subtracted, null, StepType.Text, "-", "", "", 0, l1, l2, true, null, true, true));
                        // l1 accumulates the LaTeX of every product subtracted so far and is
                        // passed to each later step.
                        l1 = l1 + ta.formatLatex(false);
                        ta.negative = true;
                        MathNode remaining = numerator.size() > 1 ? new OperatorNode(false, "+", numerator, false) : numerator.get(0);
                        // The new remainder is (old remainder) + (−product), simplified for main.
                        a_ = Messages.q0(new OperatorNode(false, "+", Expressions.a(new ParenthesisNode(false, remaining, false), ta), false), main, false, true, false).left;
                        out.add(new OutputItem("", null, StepType.Divider, true, true));
                        if (a_ instanceof OperatorNode && ((OperatorNode)a_).operator.equals("+")) {
                            numerator = ((OperatorNode)a_).operands;
                        } else {
                            numerator = Expressions.a(a_);
                        }

                        StringBuilder tc = TextBuilders.newBuilderWith(l2);
                        l2 = TextBuilders.appendFormatted(numerator.get(0), false, tc);
                        out.add(new OutputItem("", a_, null, StepType.Text, "", "", "", 0, l1, l2, false, null, true, true));
                        // A numeric remainder of exactly 0 ends the loop. Any other remainder
                        // continues only while its findBestTerm value is at least the divisor's.
                        if (a_.kind != ExpressionKind.Number || ((NumberNode)a_).value != 0.0) {
                            if (findBestTerm(main, a_).value < max_factor) {
                                break;
                            }

                            if (repetition >= steps) {
                                return new SolutionSteps(Expressions.a(), a, b);
                            }

                            repetition = TextBuilders.addToInteger(repetition, 1);
                            continue;
                        }
                        break;
                    } while(true);

                    // A non-zero remainder is appended to the quotient as remainder ÷ divisor. For
                    // example, (x²+1)÷(x) yields x + 1÷x.
                    if (a_.kind != ExpressionKind.Number || ((NumberNode)a_).value != 0.0) {
                        output.add(new OperatorNode(false, "÷", Expressions.a(a_, b_sign), false));
                    }

                    OperatorNode test = new OperatorNode(false, "+", output, false);
                    String title = Messages.getString("polynomialhelpers_34");
                    // The subtitle is inserted at index 0, so it precedes all subtraction and
                    // divider rows.
                    out.add(0, new OutputItem(title, b, null, StepType.Subtitle, TextBuilders.appendFormattedWith(a, false, TextBuilders.newBuilderWith("\\left( "), "\\right) \\div \\left( "), TextBuilders.newBuilderWith("\\right) =").append(test.formatLatex(false)).toString(), "", 0, null, null, false, null, true, true));
                    out = OutputItem.applyTitle("-", out);
                    return new SolutionSteps(out, test, b_sign);
                }
            }
        }
    }
    /**
     * Formats a double value, rounded to 8 significant digits, into a string.
     * Numbers in scientific notation are written as {@code \times 10^{...}} when
     * {@code latex} is set, otherwise expanded with the localized decimal separator.
     */
    public static String formatNumber(Double d, boolean latex) throws CalculationException {
        // Rounding to 8 significant digits happens before any formatting, so all branches see the
        // rounded value.
        Double r = MathUtils.roundToSignificant(new Double(d), 8d, true);
        if (!MathUtils.isFinite(r)) {
            String v = r.toString();
            String sign;
            if (v.contains("E")) {
                String[] elements;
                if (latex) {
                    // In the LaTeX branch, Java's "1.5E10" form becomes "1.5\times 10^{10}". Any
                    // "+" in the exponent is removed before parsing.
                    elements = v.split("E");
                    if (elements.length == 2 && elements.length >= 2) {
                        sign = elements[0] + "\\times 10^{";
                        Integer exponent = Integer.parseInt(Expressions.s(elements[1]).replace("+", ""));
                        String exponentText = exponent != null ? exponent.toString() : null;
                        if (exponentText == null) {
                            System.exit(27);
                        }

                        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith(sign), exponentText, "}");
                    } else {
                        throw new CalculationException(ErrorCode.NumberRenderingFailed);
                    }
                } else if (!r.toString().contains("E")) {
                    return r.toString();
                } else if (Math.abs(r.doubleValue()) > 1.0) {
                    System.out.println(Math.floor(r.doubleValue()));
                    Double availableOption = Math.floor(r);
                    return availableOption.longValue() + Messages.getString("DIVIDERCOMMA") + (new Double(Math.abs(r.doubleValue()) - Math.abs(availableOption.doubleValue()))).longValue();
                } else {
                    int k = 0;
                    double absValue;
                    // k is the smallest power with 10^k·|r| ≥ 1. For 0.00012, k = 4, which gives 3
                    // leading zeros.
                    for(absValue = Math.abs(r.doubleValue()); Math.pow(10.0, (double)k) * absValue < 1.0; ++k) {
                        ;
                    }

                    int zerosNumber = k - 1;
                    StringBuffer zeros = new StringBuffer(zerosNumber);

                    for(int zi = 0; zi < zerosNumber; ++zi) {
                        zeros.append("0");
                    }

                    // k then grows until 10^k·|r| is a whole number. For 0.00012 that is k = 5,
                    // giving 12, so the result reads 0, then the separator, then 00012. The loop
                    // ends only once the scaled value is exactly integral.
                    while(Math.pow(10.0, (double)k) * absValue != Math.floor(Math.pow(10.0, (double)k) * absValue)) {
                        ++k;
                    }

                    // The sign is written separately because the digits come from |r|.
                    sign = r.doubleValue() < 0.0 ? "-" : "";
                    Double fractionValue = Math.pow(10.0, (double)k) * absValue;
                    return sign + "0" + Messages.getString("DIVIDERCOMMA") + zeros.toString() + (new Double(fractionValue)).longValue();
                }
            } else {
                return v;
            }
        } else {
            // longValue truncates toward zero.
            return (new Long(r.longValue())).toString();
        }
    }
    /**
     * Multiplies a list of terms by another expression: the terms are placed,
     * in reverse order, in front of the parenthesized expression.
     */
    public static MathNode multiplyTerms(ArrayList<MathNode> terms, MathNode ia) {
        // The terms are copied into a new list, so the caller's list is not reordered.
        ArrayList<MathNode> nia = new ArrayList<>(terms);
        if (nia.size() == 0) {
            return ia;
        } else {
            OperatorNode list = new OperatorNode(false, "\u22c5", Expressions.a(new ParenthesisNode(false, ia, false)), false);

            for(int i = 0; i < nia.size(); ++i) {
                // Inserting each term at index 0 reverses the order. For example, [x, y] with ia
                // gives y·x·(ia).
                list.operands.add(0, nia.get(i));
            }

            return list;
        }
    }

    /**
     * Merges each group of collected like terms back into one node joined by tp. Only "+" and the
     * multiplication dot are handled; any other operator exits the process.
     */
    public static MathNode combineTerms(ArrayList<DualExpressionLists> values, String tp, Boolean minus, Boolean one, Boolean f) throws CalculationException {
        ArrayList<MathNode> terms2 = Lists.listOf();
        MathNode result;
        ArrayList<MathNode> multParams;

        for (DualExpressionLists v : values) {
            if (tp.equals("+")) {
                // A group with one multiplier is passed through as its original node when minus is
                // set. Otherwise each multiplier is rebuilt as multiplier times the signed shared
                // part.
                if (v.perMult.size() > 1 || !minus) {
                    if (v.exponents.size() > 0) {
                        System.exit(12);
                        return null;
                    } else {
                        for (int i = 0; i < v.perMult.size(); i++) {
                            multParams = Lists.listOf();

                            Boolean s2 = Messages.isNegative(v.base);
                            multParams.add(v.perMult.get(i));
                            // The sign of the shared part is taken from itself and then reapplied,
                            // so every rebuilt product carries that sign explicitly.
                            multParams.add(Messages.applySign(v.base, s2));

                            result = new OperatorNode(false, "\u22c5", multParams, false);
                            // Keeps the plain product when it cannot be merged into a single
                            // fraction, which is signalled by null.
                            MathNode nResult = Simplifier.combineFractionProduct((OperatorNode) result);
                            if (nResult != null)
                                result = nResult;

                            terms2.add(result);
                        }
                    }
                } else
                    terms2.add(v.value);
            } else if (tp.equals("\u22c5")) {
                // A group is rebuilt only when it has several multipliers or several divisors, or
                // when minus is off. Otherwise the original operand is kept unchanged.
                if (v.perMult.size() > 1 || v.exponents.size() > 1 || !minus) {
                    // Walks to the longer of the two lists. A missing divisor at position i counts
                    // as 1, so 2 multipliers and 0 divisors give two terms, each with exponent 1.
                    for (int i = 0; i < Math.max(v.perMult.size(), v.exponents.size()); i++) {
                        multParams = Lists.listOf();

                        Boolean s2 = Messages.isNegative(v.base);
                        MathNode right = null;

                        if (v.perMult.size() > i) {
                            // A multiplier of exactly 1 is dropped, not written out. A negative 1
                            // only flips the sign of the power, and a positive 1 is kept only
                            // while one is false.
                            if (v.perMult.get(i).kind == ExpressionKind.Number && ((NumberNode) v.perMult.get(i)).value == 1) {
                                if (v.perMult.get(i).negative) // negative one in multiply
                                    s2 = !s2;
                                else { // positive one in multiply
                                    if (!one)
                                        multParams.add(v.perMult.get(i));
                                }
                            } else
                                multParams.add(v.perMult.get(i));
                        }
                        if (v.exponents.size() > i)
                            right = v.exponents.get(i);
                        else
                            right = new NumberNode(false, 1);

                        // With divisor 1 and f set, the shared part is emitted without "^1". It is
                        // omitted entirely when it is +1 and one is set, which can leave
                        // multParams empty.
                        if (Simplifier2.isPositiveOne(right) && f) {
                            if (!Simplifier2.isPositiveOne(v.base) || !one)
                                multParams.add(Messages.applySign(v.base, s2));
                        } else {
                            multParams.add(new OperatorNode(s2, "^",
                                    Lists.listOf(v.base, right), false));
                        }
                        // An empty factor list adds no term at all, so the iteration contributes
                        // nothing.
                        if (multParams.size() != 0) {
                            result = new OperatorNode(false, "\u22c5", multParams, false);

                            // Try to combine into single fraction
                            MathNode r2 = Simplifier.combineFractionProduct((OperatorNode) result);
                            if (r2 == null)
                                terms2.add(result);
                            else {
                                result = r2;

                                // Simplify numerator
                                if (Messages.checkFlag(r2, false, 2).flag) {
                                    OperatorNode r3 = (OperatorNode) r2;
                                    result = r3;

                                    // Simplify numerator in fraction
                                    MathNode n = Simplifier2.simplifyNode(r3.operands.get(0),
                                            new FiveFlags(false, false, false, true, false), false);
                                    if (n != null)
                                        r3.operands.set(0, n);
                                }
                                terms2.add(result);
                            }
                        }
                    }
                } else
                    terms2.add(v.value);
            } else {
                System.exit(13);
                return null;
            }
        }

        // No collected terms yields the neutral value 1. A single term is returned without an
        // operator wrapper.
        if (terms2.size() == 0)
            return new NumberNode(false, 1);
        else if (terms2.size() == 1)
            return Messages.wrapResult(terms2.get(0));
        else
            return Messages.wrapResult(new OperatorNode(false, tp, terms2, false));
    }

    /**
     * Returns base multiplied by params. The params list is copied first, so the caller's list is
     * never shared with the new node.
     */
    public static MathNode appendOperands(MathNode base, ArrayList<MathNode> params) {
        params = params != null ? new ArrayList<MathNode>(params) : null;

        // When base is +1, the factor is dropped and only params remain. A single param is
        // returned bare.
        if (Simplifier2.isPositiveOne(base)) // Special case
            return params.size() == 1 ? params.get(0) : new OperatorNode(false, "\u22c5", params, false);
        if (base instanceof OperatorNode) { // Special case
            OperatorNode r3 = (OperatorNode) base;
            // When base is already a product, params are appended to its own operand list and the
            // same node is returned, so base is changed in place.
            if (r3.operator.equals("\u22c5")) {
                r3.operands.addAll(params);
                return r3;
            }
        }
        ArrayList<MathNode> aParam = Lists.listOf(base);
        aParam.addAll(params);
        return new OperatorNode(false, "\u22c5", aParam, false);
    }

    /**
     * Solves a sum of the form x^2 + p*x + q with the pq-formula and records each step. The
     * operand at index is the square term. An empty result pair means the sum was not solvable
     * this way.
     */
    public static Bundle2 quadraticSteps(OperatorNode expr, int index, SymbolNode v, Boolean flag) throws CalculationException {
        // Works on copies, so the caller's expression and symbol are left untouched by the
        // in-place edits below.
        expr = new OperatorNode(expr);
        v = v == null ? null : new SymbolNode(v);

        if (expr.operator.equals("+") && expr.operands.size() >= 2) { // x^2 + p*x + q
            // Find the first other operand flagged for the variable
            int pIndex = -1;
            int nextIndex = 0;
            // Finds the first operand after skipping index that depends on v. nextIndex counts the
            // skipped operands before it that do not depend on v.
            for (int i = 0; i < expr.operands.size(); i++) {
                if (i == index)
                    continue;

                if (expr.operands.get(i).differentiate(v, false).flag) {
                    pIndex = i;
                    break;
                } else
                    nextIndex++;
            }

            ArgsPair v4 = splitByVariable(expr, v);
            ArrayList<OutputItem> stepsRes = null;
            ArrayList<MathNode> terms = v4.results;
            EvaluationResult res;

            OutputItem sBuild = new OutputItem(Messages.getString("polynomialhelpers_35"), expr, StepType.Subtitle,
                Messages.getString("polynomialhelpers_36"), true);
            stepsRes = Lists.listOf(sBuild);

            /*
             * p,q calculation
             */
            MathNode p;
            MathNode q;

            if (pIndex == -1) {
                res = new EvaluationResult(false, new NumberNode(false, 0), v, null);
            } else
                res = v4.guards.get(pIndex - nextIndex);

            // A linear term with no coefficient of its own, such as a bare x, means p = 1. No
            // linear term at all means p = 0.
            p = res.left;
            if (p == null)
                p = new NumberNode(false, 1);
            if (res.flag)
                p = Messages.simplifyValue(p);

            stepsRes.add(new OutputItem(Messages.getString("polynomialhelpers_37"), p, null, StepType.Text, "p=", "", "",
                0, null, null, false, null, true, false));

            // Calculate q
            if (terms.size() == 0)
                q = new NumberNode(false, 0);
            else if (terms.size() == 1)
                q = terms.get(0);
            else
                q = new OperatorNode(false, "+", terms, false);

            stepsRes.add(new OutputItem(Messages.getString("polynomialhelpers_38"), q, null, StepType.Text, "q=", "", "",
                0, null, null, false, null, true, false));
            q = Messages.simplifyValue(q);

            /*
             * Compute square root sqrt(p/2^2 -q)
             */
            MathNode halfP = new OperatorNode(false, "\u00f7",
                Lists.listOf(Messages.simplifyValue(p), new NumberNode(false, 2)), false);

            // (p/2)^2 is built from the unsimplified p, while the -p/2 part above uses the
            // simplified p.
            MathNode halfPSquared = new OperatorNode(false, "^",
                Lists.listOf((MathNode) new OperatorNode(false, "\u00f7",
                    Lists.listOf(p, new NumberNode(false, 2)), false),
                    new NumberNode(false, 2)), false);
            MathNode aSqrt = new FunctionCall(false, "sqrt", new OperatorNode(false, "+",
                    Lists.listOf(halfPSquared, q), false), false);
            // The two operands of the ± node are the part outside the root and the root itself.
            MathNode aSqrt2 = new OperatorNode(false, "\u00b1", Lists.listOf(halfP, aSqrt), false);

            // Simplify result
            stepsRes.add(new OutputItem("pq-Formel:", null, "-\\frac{p}{2}\\pm \\sqrt{\\left( \\frac{p}{2}\\right) ^{2}-q}", StepType.Text));
            stepsRes.add(new OutputItem(Messages.getString("polynomialhelpers_39"), aSqrt2, null,
                StepType.Text, "", "", Messages.getString("polynomialhelpers_40"),
                0, null, null, false, null, false, false));
            ExpressionListFlag sResult = Messages.splitSteps(aSqrt2);
            if (sResult.steps.size() > 0) {
                stepsRes.addAll(sResult.steps);
                aSqrt2 = sResult.expression;
            }

            // A flag from the simplification ends the solving, but the steps gathered so far are
            // still returned.
            if (sResult.flag) { // Flagged: return the steps without solutions
                return new Bundle2(stepsRes, Lists.listOf());
            }
            // If simplification removed the ± node, no solution pair can be formed and nothing is
            // returned.
            if (!Messages.hasOperator(aSqrt2, "\u00b1").flag)
                return new Bundle2(Lists.listOf(), Lists.listOf());
            
            ArrayList<MathNode> newTerms = Lists.listOf();
            OperatorNode t2 = (OperatorNode) aSqrt2;

            // Check if we can omit results
            if (Simplifier2.isZero(t2.operands.get(0))) {
                // first is zero
                newTerms = Lists.listOf((MathNode) TextBuilders.getAtReverseOffset(t2.operands, 1),
                    Messages.simplifyValue((MathNode) TextBuilders.getAtReverseOffset(t2.operands, 1)));
            } else if (Simplifier2.isZero((MathNode) TextBuilders.getAtReverseOffset(t2.operands, 1))) {
                // second is zero
                newTerms = Lists.listOf(t2.operands.get(0));
            } else {
                newTerms = Lists.listOf(new OperatorNode(false, "+",
                        Lists.listOf(t2.operands.get(0), (MathNode) TextBuilders.getAtReverseOffset(t2.operands, 1)), false),
                    new OperatorNode(false, "+",
                        Lists.listOf(t2.operands.get(0), Messages.simplifyValue(TextBuilders.getAtReverseOffset(t2.operands, 1))), false));
            }

            OutputItem nItem = new OutputItem("",null,Messages.formatList(newTerms,v), StepType.Text);
            ArrayList<OutputItem> lSteps = Lists.listOf(nItem);
            ArrayList<OutputItem> nSteps2;

            for (int i = 0; i < newTerms.size(); i++) {
                ExpressionListFlag r = Messages.extractSteps(newTerms.get(i), v);

                if (r.steps.size() > 0) {
                    nSteps2 = r.steps;
                    nSteps2.add(0, new OutputItem("",null, TextBuilders.appendFormatted(newTerms.get(i), false,
                        new StringBuilder().append(v.name).append("_{").append(i + 1).append("}=")),StepType.Text));

                    lSteps.addAll(
                        OutputItem.buildListWithExtra(nSteps2,
                            Messages.formatString("general_201", new String[]{TextBuilders.concatWithInt("", i + 1)}),
                            true, false, ResultMode.ErrorOrResult,
                            Lists.listOf(new OutputItem("", r.expression,StepType.Text, v.name + "_{" + (i + 1) + "}="))
                        ));

                    newTerms.set(i, r.expression);
                } // has steps

                // A flagged solution is removed. Stepping i back keeps the next element from being
                // skipped after the shift.
                if (r.flag) {
                    // Flagged solution is dropped
                    newTerms.remove(i);
                    i--;
                } // flag
            }

            // lSteps starts with one header item, so it grows past one only if some solution
            // produced steps.
            if (lSteps.size() > 1)
                stepsRes.addAll(OutputItem.buildListWithExtra(lSteps, Messages.getString("polynomialhelpers_41"), false, false, ResultMode.ErrorOrResult,
                    Lists.listOf(new OutputItem("", null, Messages.formatList(newTerms, v), StepType.Text))
                ));

            // Final result
            if (flag)
                stepsRes.add(new OutputItem("",null,StepType.Spacer));

            stepsRes.add(new OutputItem(Messages.getString("general_147"), null, Messages.formatList(newTerms, v),
                flag ? StepType.FinalResult : StepType.Result, Messages.getString("polynomialhelpers_43"), true));

            return new Bundle2(stepsRes, newTerms);
        }

        return new Bundle2(Lists.listOf(), Lists.listOf());                                // Failure
    }

    /**
     * Groups the operands of a sum or product by their shared part. For a product, each group also
     * records the divisor paired with each multiplier. Any other operator yields an empty set.
     */
    public static TermSet collectLikeTerms(OperatorNode expr, SymbolNode symbol) {
        // Copies the input, because the group entries below are built from and then edited through
        // these nodes.
        expr = new OperatorNode(expr);
        symbol = symbol == null ? null : new SymbolNode(symbol);

        ArrayList<DualExpressionLists> lists = Lists.listOf();
        int i;

        ExpressionLists res;
        
        MathNode separator;

        // Loop through operands
        if (expr.operator.equals("+") || expr.operator.equals("\u22c5")) {
            for (MathNode o : expr.operands) {
                // Check if operand is a simple term
                separator = null;
                res = null;

                TernaryTerms terms = extractFactor(o, expr.operator, true, symbol);

                // When no group matches, this loop leaves i equal to lists.size(), and a new group
                // is created below.
                for (i = 0; i < lists.size(); i++) {
                    // An operand whose coefficient passes checkSimple never joins an existing
                    // group, so it always opens its own group.
                    if (Messages.checkSimple(terms.second, true).flag)
                        continue;

                    if (!terms.second.matches(lists.get(i).base)) {
                        if (Messages.isSimpleTerm(terms.second) || Messages.isSimpleTerm(lists.get(i).base)) {
                            // Try to split into common parts
                            res = partitionCommon(terms.second, lists.get(i).base);
                            if (res.primary.size() > 0) {
                                separator = res.primary.size() == 1 ? res.primary.get(0)
                                    : new OperatorNode(false, "\u22c5", res.primary, false);
                                terms.second = separator;
                                lists.get(i).base = terms.second;

                                // This operand's own remainder moves into its multiplier.
                                if (res.tertiary.size() > 0) { // update exponent
                                    if (terms.first != null)
                                        terms.first = appendOperands(terms.first, res.tertiary);
                                    else {
                                        terms.first = res.tertiary.size() == 1 ? res.tertiary.get(0) :
                                            new OperatorNode(false, "\u22c5", res.tertiary, false);
                                    }
                                }

                                break;
                            }
                            // a split that found nothing common carries nothing over to a later group
                            res = null;
                        } // if is simple
                    } else // found matching coefficient
                        break;
                } // loop terms

                if (i == lists.size()) { // not found
                    // Create new entry
                    if (expr.operator.equals("\u22c5"))
                        lists.add(new DualExpressionLists((terms.first != null ?
                            Lists.listOf(terms.first) : Lists.listOf(new NumberNode(false, 1, true))),
                            terms.second,
                            (terms.third != null ?
                                Lists.listOf(terms.third) : Lists.listOf(new NumberNode(false, 1, true))), o));
                    else
                        lists.add(new DualExpressionLists((terms.first != null ?
                            Lists.listOf(terms.first) : Lists.listOf(new NumberNode(false, 1, true))),
                            terms.second,
                            Lists.listOf(), o));
                } else { // found
                    // Update exponent
                    if (res != null && res.secondary.size() > 0) {
                        // The group's remainder is pushed into every multiplier already collected,
                        // so each one still multiplies out to its original term.
                        for (int k = 0; k < lists.get(i).perMult.size(); k++)
                            lists.get(i).perMult.set(k, appendOperands(lists.get(i).perMult.get(k), res.secondary));
                    }

                    // Multipliers and divisors are appended in step, so index k of perMult matches
                    // index k of perDiv for products.
                    lists.get(i).perMult.add(terms.first != null ? terms.first : new NumberNode(false, 1, true));

                    // Update constant
                    if (expr.operator.equals("\u22c5")) // multiplication
                        lists.get(i).exponents.add(terms.third != null ? terms.third : new NumberNode(false, 1, true));
                }
            } // loop parts
        } // check for multiplication and add

        // Simple loop to merge terms
        ArrayList<DualExpressionLists> terms2 = new ArrayList<DualExpressionLists>(lists);
        boolean aHas = false;
        boolean dHas = false;

        // A lone positive 1 in either list is cleared to an empty list, which combineTerms reads
        // as "nothing to write".
        for (i = 0; i < terms2.size(); i++) {
            if (terms2.get(i).perMult.size() == 1 && terms2.get(i).perMult.get(0) instanceof NumberNode) {
                NumberNode n = (NumberNode) terms2.get(i).perMult.get(0);
                if (n.value == 1 && !n.negative)
                    terms2.get(i).perMult = Lists.listOf();
            }

            if (terms2.get(i).exponents.size() == 1 && terms2.get(i).exponents.get(0) instanceof NumberNode) {
                NumberNode n = (NumberNode) terms2.get(i).exponents.get(0);
                if (n.value == 1 && !n.negative)
                    terms2.get(i).exponents = Lists.listOf();
            }
        }

        // The break leaves only the inner loop. aHas ends true if any group still holds a positive
        // 1 multiplier, and dHas does the same for divisors.
        for (DualExpressionLists t : terms2)
            for (MathNode n : t.perMult)
                if (n.kind == ExpressionKind.Number && !n.negative && ((NumberNode) n).value == 1) {
                    aHas = true;
                    break;
                }
        for (DualExpressionLists t : terms2)
            for (MathNode n : t.exponents)
                if (n.kind == ExpressionKind.Number && !n.negative && ((NumberNode) n).value == 1) {
                    dHas = true;
                    break;
                }

        return new TermSet(terms2, aHas, dHas);
    }

    /**
     * Builds the steps for the length of a column vector written as abs(...): the square root of
     * the sum of its squared components. Any other input comes back unchanged and marked failed,
     * with no steps.
     */
    public static ExpressionListFlag buildAbsSteps(MathNode input, Boolean showWork) throws CalculationException {

        if (input instanceof FunctionCall &&
                ((FunctionCall) input).functionName.equals("abs") &&
                (((FunctionCall) input).argument instanceof MatrixNode && ((MatrixNode) ((FunctionCall) input).argument).isColumnVector())) {

            //here we have an abs of a vector

            FunctionCall afterNorm = ((FunctionCall) input);
            // This clears the colouring on the node the caller passed in, not on a copy, so the
            // caller's tree is changed as well.
            afterNorm.clearColor();

            ArrayList<OutputItem> steps = ListUtils.listOf(

            );

            // A negated vector argument first gets its own step from prepareAbs, so the sign
            // handling appears before the norm.
            if (afterNorm.argument.negative) {

                steps.add(prepareAbs(afterNorm).step);

            }

            // Components are read from row 0, column i. The loop runs over the second dimension,
            // which holds the vector's length.
            MatrixNode m = (MatrixNode) afterNorm.argument;
            ArrayList<MathNode> x = ListUtils.listOf(
            );

            //sum of the squared components
            for (int i = 0; i < m.getDimensions().second; i++) {

                // Each squared component is wrapped in its own "+" node before joining. For (3, 4)
                // the joined sum is 3^2 + 4^2, and the square root of that gives 5.
                x.add(new OperatorNode(false, "+",
                        ListUtils.listOf(
                                new OperatorNode(
                                        false,
                                        "^",
                                        ListUtils.listOf(
                                                m.getCell(0, i),
                                                new NumberNode(false, 2.0)
                                        ),
                                        false)
                        ),
                        false));
            }

            // The negative flag of the abs node moves onto the sqrt node, so -|v| becomes
            // -sqrt(...).
            MathNode before = new FunctionCall(
                    afterNorm.negative, "sqrt",
                    Messages.joinOperands(x, "+"),
                    false);

            // Marks the built root as coloured so it stands out in the step that introduces it.
            before.colored = true;

            if (!showWork) {
                //calculate result, and append
                ExpressionListFlag c = Messages.simplifySteps(before);

                // The simplification steps are shown only if simplifying actually produced some.
                // Otherwise only the framed final result follows.
                if (c.steps.size() > 0) {
                    steps.add(new OutputItem(
                            "",
                            before,
                            null,
                            StepType.Text,
                            afterNorm.formatLatex(false) + "=",
                            "", "", 0, null, null, false, null, false, true));

                    //now we have c.steps as steps, plus the last one has result, but we need it as extra

                    steps.addAll(OutputItem.buildListWithExtra(c.steps,
                            Calculations.translate("general_13"),
                            true, true,
                            ResultMode.ErrorOrResult,
                            ListUtils.listOf(
                                    //the result of c
                                    new OutputItem("", c.expression, StepType.Text, "=")
                            )));
                }

                // This branch wraps every collected step under one heading and attaches the result
                // as an extra line, "|v| = result".
                ArrayList<OutputItem> totalResult = OutputItem.buildListWithExtra(steps,
                        Calculations.translate("general_91"),
                        true, false,
                        ResultMode.ErrorOrResult,
                        ListUtils.listOf(
                                new OutputItem(
                                        "",
                                        c.expression,
                                        //the result of c
                                        StepType.Text,
                                        afterNorm.formatLatex(false) + "=")
                        ));
                // The failure flag comes from the simplification. No separate failure return is
                // made in this branch.
                return new ExpressionListFlag(totalResult, c.expression, c.flag);
            }

            ExpressionListFlag c = Messages.simplifySteps(before);

            steps.add(new OutputItem(
                    Calculations.translate("general_91"),
                    before,
                    null, StepType.Text,
                    afterNorm.formatLatex(false) + "=",
                    "", "", 0, null, null, false, null, false, true));

            //calculate result, and append
            if (c.steps.size() > 0) {
                // The unsimplified root is put in front, so the simplification list starts from
                // the expression it rewrites.
                c.steps.add(0, new OutputItem(
                        "",
                        before,
                        null,
                        StepType.Text,
                        "",
                        "", "", 0, null, null, false, null, false, true));

                //now we have c.steps as steps, plus the last one has result, but we need it as extra

                steps.addAll(OutputItem.buildListWithExtra(c.steps,
                        Calculations.translate("general_13"),
                        true, true,
                        ResultMode.ErrorOrResult,
                        ListUtils.listOf(
                                new OutputItem("", c.expression, StepType.Text, "=")
                        )));
            }

            // On failure the expression before simplification is returned as the result, and no
            // spacer or final-result line is added.
            if (c.flag) {

                //failed
                return new ExpressionListFlag(steps,
                        before, true);

            }

            // A spacer always comes before the final result line.
            steps.add(new OutputItem("", null,
                    StepType.Spacer

            ));

            steps.add(new OutputItem(
                    Calculations.translate("general_11"),
                    c.expression,
                    StepType.FinalResult));

            return new ExpressionListFlag(steps, c.expression, false);
        }

        return new ExpressionListFlag(
                ListUtils.listOf(

                ),
                input, true);
    }

    /**
     * Cross product of two 3-component column vectors. Non-matrix input, non-vectors, or vectors
     * of different lengths throw. Two vectors of equal length other than 3 return an error step
     * and a null matrix instead.
     */
    public static ResultWithSteps crossProductSteps(MathNode a,
                                                    MathNode b,
                                                    Boolean showSteps) throws CalculationException {

        if (!(a instanceof MatrixNode) || !(b instanceof MatrixNode)) {

            throw new CalculationException(
                    ErrorCode.WrongInput
            );
        }

        // Works on copies, so clearing colours and resolving signs below leave the caller's a and
        // b untouched.
        MatrixNode matA = (MatrixNode) a.copy();
        MatrixNode matB = (MatrixNode) b.copy();

        if (!matA.isColumnVector() ||
                !matB.isColumnVector() ||
                !matA.getDimensions().second.
                        equals(
                                matB.getDimensions().second
                        )) {

            throw new CalculationException(ErrorCode.
                    WrongInput
            );
        }

        // Only length 3 reaches the component formulas. Every other matched length ends here as a
        // failed result.
        if (matA.getDimensions().second != 3) {

            return new ResultWithSteps(

                    null,
                    ListUtils.listOf(
                            new OutputItem(
                                    Calculations.translate("linearalgebra_40"),
                                    null,
                                    null,
                                    StepType.Error,
                                    "",
                                    "",
                                    "",
                                    0,
                                    null,
                                    null,
                                    false,
                                    null,
                                    false,
                                    true
                            )
                    ),
                    true
            );

        }

        /*
        To get the cross product of
        A
        b
        c

        and

        d
        e
        f
        we do

        bf−ce , for i
        cd−af , for j
        ae−bd, for k

        A☓B is normal to the plane that both A and B are in.

        */

        matA.clearColor();
        matB.clearColor();

        ArrayList<OutputItem> steps = ListUtils.listOf(

        );

        // A negated vector gets a subtitle and an identity step, plus a follow-up step when
        // checkConditions offers one. After that the sign-resolved matrix replaces the operand.
        if (matA.negative) {
            StepAndTerm negation = buildIdentitySteps(matA);

            steps.add(new OutputItem(
                    Calculations.translate("general_88"),
                    null,
                    null,
                    StepType.
                            Subtitle,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));
            steps.add(negation.step);

            if (UnitUtils.checkConditions(negation.term) != null) {

                StepAndTerm withOneLess = UnitUtils.checkConditions(negation.term);
                steps.add(withOneLess.step);
                negation.term = withOneLess.term;
            }

            // From here on matA is the sign-resolved matrix, so the component products below use
            // it without an outer sign.
            matA = (MatrixNode) negation.term;

        }

        // Same treatment as for the first vector, under the second vector's own subtitle.
        if (matB.negative) {
            StepAndTerm negation = buildIdentitySteps(matB);

            steps.add(new OutputItem(
                    Calculations.translate("general_89"),
                    null,
                    null,
                    StepType.
                            Subtitle,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));

            steps.add(negation.step);

            if (UnitUtils.checkConditions(negation.term) != null) {

                StepAndTerm withOneLess = UnitUtils.checkConditions(negation.term);
                steps.add(withOneLess.step);
                negation.term = withOneLess.term;
            }

            matB = (MatrixNode) negation.term;

        }

        // Colours are cleared again because the sign-resolution steps may have produced coloured
        // nodes.
        matA.clearColor();
        matB.clearColor();
        ArrayList<ArrayList<MathNode>> n = ListUtils.listOf(

        );

        // Each component is written as a sum with the second product negated, not as a
        // subtraction. Example: (1,2,3)×(4,5,6) gives i = 2⋅6 + (-3)⋅5 = -3.
        n.add(

                ListUtils.listOf(

                        //i component
                        //bf - ce

                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 1, "⋅"),
                                                        matB.getElement(0, 2, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Messages.negate(matA.getElement(0, 2, "⋅")),
                                                        matB.getElement(0, 1, "⋅")
                                                ), true)

                                ),
                                false)
                )
        );

        // j component, cd - af. With the same example vectors, 3⋅4 + (-1)⋅6 = 6.
        n.add(
                ListUtils.listOf(
                        //j component
                        //cd - af

                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 2, "⋅"),
                                                        matB.getElement(0, 0, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Messages.negate(matA.getElement(0, 0, "⋅")),
                                                        matB.getElement(0, 2, "⋅")
                                                ), true)

                                ), false)
                )
        );

        // k component, ae - bd. With the same example vectors, 1⋅5 + (-2)⋅4 = -3, so the whole
        // product is (-3, 6, -3).
        n.add(

                ListUtils.listOf(

                        //k component
                        //ae - bd
                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 0, "⋅"),
                                                        matB.getElement(0, 1, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Messages.negate(matA.getElement(0, 1, "⋅")),
                                                        matB.getElement(0, 0, "⋅")
                                                ), true)

                                ),
                                false)
                ));

        // The three one-entry rows form a 3×1 column vector.
        MathNode m = new MatrixNode(false, n, false, false);

        // The step shows a copy, because m itself is passed into the simplifier below.
        steps.add(
                new OutputItem(
                        Calculations.translate("linearalgebra_43"),
                        m.copy(),
                        null,
                        StepType.
                                Text,
                        matA.formatLatex(false) + "\\times " + matB.formatLatex(false) + "=",
                        "",
                        "",
                        0,
                        null,
                        null,
                        false,
                        null,
                        false,
                        true
                ));

        ExpressionListFlag preSimpl = Messages.simplifySteps(
                m
        );

        if (preSimpl.steps.size() > 0) {
            // The unsimplified vector goes first, so the simplification list starts from the
            // expression it rewrites.
            preSimpl.steps.add(0, new OutputItem(
                    "",
                    m,
                    null,
                    StepType.
                            Text,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));

            steps.addAll(
                    OutputItem.buildListWithExtra(
                            preSimpl.steps,
                            Calculations.translate("general_13"),
                            true,
                            true,
                            ResultMode.
                                    ErrorOrResult,
                            ListUtils.listOf(
                                    new OutputItem("", preSimpl.expression,
                                            StepType.
                                                    Text, "=")
                            )
                    )
            );

        }

        //if the simplification failed, its steps already show that, so no extra result is shown

        if (preSimpl.flag) {

            return new ResultWithSteps(

                    null,
                    steps,
                    true
            );
        }

        // The spacer and final-result line are added only when showSteps is set. The returned
        // matrix is the same either way.
        if (showSteps) {

            steps.add(new OutputItem(
                    "",
                    null,
                    StepType.Spacer));

            steps.add(
                    new OutputItem(
                            Calculations.translate("general_11"),
                            preSimpl.expression,
                            StepType.
                                    FinalResult
                    ));
        }

        // Only a matrix result is returned as a successful product.
        if (preSimpl.expression instanceof MatrixNode) {

            return new ResultWithSteps(
                    (MatrixNode) preSimpl.expression,
                    steps,
                    false
            );
        }

        //just crash the program
        System.exit(18);

        return null;

    }

    /**
     * Determinant with steps. Non-matrix input throws. A non-square matrix gives an error step and
     * a null result. A 2×2 or 3×3 matrix is expanded directly. Anything larger is expanded by
     * cofactors along one column, recursing into the sub-matrices.
     */
    public static ItemTermState determinantSteps(
            MathNode input,
            Boolean showResult
    ) throws CalculationException {

        /*2x2 and 3x3 matrices are expanded directly.
                                For anything bigger, expand along the column with the most zeros,
                                the first column if none has more zeros than another.*/

        input = input.copy();

        if (!(input instanceof MatrixNode)) {
            throw new CalculationException(
                    ErrorCode.
                            CalculatingDeterminantOfNonMatrix
            );
        }

        MatrixNode nodeAsMatrix = (MatrixNode) input;

        ArrayList<OutputItem> remainingSteps = ListUtils.listOf(

        );

        MatrixNode matrixNodeCopy = (MatrixNode) nodeAsMatrix.copy();
        // Only the copy shown on the left of the "=" step is marked vertical.
        matrixNodeCopy.vertical = true;

        MathNode before = null;

        if (!nodeAsMatrix.isSquare()) {

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_1"),
                            null,
                            null,
                            StepType.
                                    Error,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true
                    )
            );

            return new ItemTermState(
                    remainingSteps, null
            );
        }

        // Only the first dimension is checked, which is enough because squareness was confirmed
        // above.
        if (nodeAsMatrix.getDimensions().first == 2) {

            // The column index is 0 and the row argument is -1. The same call with a real row
            // index below yields a single cofactor summand.
            before = determinant(nodeAsMatrix, 0, -1);
            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_2"),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );

        } else if (nodeAsMatrix.getDimensions().first == 3) {

            before = determinant(nodeAsMatrix, 0, -1);

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_3"),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );

        } else if (nodeAsMatrix.getDimensions().first > 3) {

            //expand along the column with the most zeros, the first one if there is a tie
            MatrixNode matrixCopy = new MatrixNode(nodeAsMatrix);
            // Starting at column 0 with best count 0 means a matrix with no zero entries is
            // expanded along the first column.
            int colNumber = 0;
            int bestValue = 0;

            for (int x = 0; x < matrixCopy.getDimensions().second; x++) {

                int counter = 0;
                for (int y = 0; y < matrixCopy.getDimensions().first; y++) {

                    if (Simplifier2.isZero(
                            matrixCopy.getCell(y, x))) {

                        counter += 1;
                    }
                }

                // The strict ">" keeps the earliest column on a tie. Example: zero counts 1, 2, 2,
                // 0 per column select column 1.
                if (counter > bestValue) {
                    bestValue = counter;
                    colNumber = x;

                }
            }

            // Uses the chosen column, so rows with zero entries in it can be skipped below.
            before = determinant(nodeAsMatrix, colNumber, -1);

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translateFormatted(
                                    "linearalgebra_4_linearalgebra_5",
                                    new String[]{
                                    TextBuilders.newBuilderWith("")
                                            .append(nodeAsMatrix.getDimensions().first)
                                            .toString(),

                                    TextBuilders.newBuilderWith("")
                                            .append(nodeAsMatrix.getDimensions().first)
                                            .toString()}
                            ),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );

            //now go through the whole column,
            //for each non-zero entry, add its sub-matrix

            String type = "";

            // Exactly 4×4 gets one sub-heading text, and every larger size gets the other.
            if (nodeAsMatrix.getDimensions().first == 4) {

                type = Calculations.translate("linearalgebra_6");
            } else {

                type = Calculations.translate("linearalgebra_7");
            }

            ArrayList<MathNode> summedUp = new ArrayList<MathNode>(

            );

            // Rows whose entry in the chosen column is zero add no summand and no steps.
            for (int rowNum = 0; rowNum < nodeAsMatrix.getDimensions().first; rowNum++) {

                MathNode currentValue = nodeAsMatrix.getCell(rowNum, colNumber);
                if (!Simplifier2.isZero(currentValue)) {

                    // Expanding at one row yields a sum whose first summand is factor ⋅
                    // sub-matrix.
                    ArrayList<MathNode> routine = Messages.flattenSum(determinant(nodeAsMatrix, colNumber, rowNum));

                    // The operand order is relied on here: index 0 is the factor (the signed
                    // entry) and index 1 is the minor.
                    MathNode sub = ((OperatorNode) routine.get(0)).operands.get(1);
                    MathNode factor = ((OperatorNode) routine.get(0)).operands.get(0);

                    if (sub instanceof MatrixNode) {

                        // The recursion passes false so that the minor's steps end without their
                        // own final-result block.
                        ItemTermState subState = determinantSteps(sub, false);

                        ArrayList<OutputItem> extra;

                        // A failed minor has a null result, so no "minor = value" extra line is
                        // attached.
                        if (subState.term != null) {

                            extra = ListUtils.listOf(
                                    new OutputItem(
                                            "",
                                            (MatrixNode) sub,
                                            StepType.Text,
                                            "",
                                            TextBuilders.appendFormatted(subState.term, false, TextBuilders.newBuilderWith("=")),
                                            ""
                                    )
                            );
                        } else {
                            extra = new ArrayList<OutputItem>();
                        }

                        remainingSteps.addAll(
                                OutputItem
                                        .buildResult(
                                                subState.keyList,
                                                type,
                                                true,
                                                true,
                                                true,
                                                ResultMode.ErrorOrResult,
                                                extra,
                                                true

                                        )
                        );

                        // The entry is multiplied by the minor's value, and all such products are
                        // summed after the loop.
                        summedUp.add(new OperatorNode(
                                false,

                                "⋅", ListUtils.listOf(
                                factor, subState.term
                        ), false));
                    }

                }
            }

            // For example, a column holding the entries 2 and 3 gives 2⋅d1 + 3⋅d2, where d1 and d2
            // are the minor values.
            MathNode afterSum = Messages.joinOperands(summedUp, "+");

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_11"),
                            null,
                            TextBuilders.appendFormatted(afterSum, false, TextBuilders.newBuilderWith("=")),
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true
                    )

            );

            // The joined sum replaces the direct formula as the expression to simplify.
            before = afterSum;

        } else {

            System.exit(17);
            return null;
        }

        // Every size path meets here. Only the expression in before is simplified.
        ExpressionListFlag c = Messages.simplifySteps(before);

        if (c.flag) {

            // On failure only the last simplification step is kept, and the result is null.
            if (c.steps.size() > 0) {
                remainingSteps.add(

                        c.steps.get(c.steps.size() - 1)
                );
            }

            return new ItemTermState(remainingSteps, null);
        }

        // All simplification steps are appended before the optional final result.
        remainingSteps.addAll(c.steps);

        if (showResult && !c.flag) {

            remainingSteps.add(new OutputItem(
                    "",
                    null,
                    StepType.Spacer));

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("general_11"),
                            c.expression,
                            StepType.
                                    FinalResult
                    ));
        }

        return new ItemTermState(
                remainingSteps, c.expression

        );
    }

    /**
     * Lists the divisors of a positive whole number. Non-finite values and values below 1 give an
     * error step only. Up to 150, every trial division is shown. Above that only the result is
     * shown.
     */
    public static ArrayList<OutputItem> divisorSteps(MathNode input, boolean showBigResult) throws CalculationException {
        ArrayList<OutputItem> result = ListUtils.listOf(
        );

        Integer number = 0;

        boolean necessaryIntegerCheck = true;

        if (input instanceof NumberNode) {

            NumberNode c = (NumberNode) input;
            // The cast drops the fraction, so 12.7 is handled as 12. The finite and at-least-1
            // check uses the unconverted value.
            number = new Integer((int) c.value);
            if (MathUtils.isFinite(c.value) && !(c.value < 1)) {

                necessaryIntegerCheck = false;

                // The sign is kept as a separate flag, so a negative input passes the check and
                // only gets an explanatory text and spacer.
                if (c.negative) {
                    result.add(new OutputItem(
                            Calculations.translate("divisibles_22"),
                            null,
                            StepType.
                                    Text));

                    result.add(new OutputItem("", null,
                            StepType.
                                    SubSpacer));
                }
            }
        }

        if (
                necessaryIntegerCheck) {

            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_21"),
                            null,
                            StepType.
                                    Error

                    ));
            return result;
        }

        OutputItem realResultStep;

        // 150 is the cutoff for listing the individual divisions.
        if (number <= 150) {

            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_3"),
                            null,
                            showBigResult ? StepType.
                                    Subtitle : StepType.
                                    Text));

            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_4"),
                            null,
                            !showBigResult ? StepType.
                                    Text : StepType.
                                    Subtitle));

            //divide by every number up to half of it
            for (int x = 1; x < number / 2 + 1; x++) {

                result.add(
                        new OutputItem("", null,
                                TextBuilders.appendTwoAndBuild(new StringBuilder()
                                        .append(number)
                                        .append("\\div ")
                                        .append(x).append("=")
                                        .append(MathUtils.formatDecimal((double) number.intValue() / x))
                                        .append("\\color{#919191}{\\text{"),
                                        MathUtils.isFinite(
                                                (double) number / x) ? Calculations.translate(
                                                "divisibles_5") : Calculations.translate("divisibles_6"), "}}"),
                                StepType.
                                Text));

            }

            result.add(
                    realResultStep = new OutputItem("", null,

                            new StringBuilder()
                                    .append(
                                            number
                                    )
                                    .append(
                                            "\\div "
                                    )
                                    .append(
                                            number
                                    ).append(
                                    "=1"

                            )
                                    .append("\\color{#919191}{\\text{")
                                    .append(Calculations.translate("divisibles_5"))
                                    .append("}}")
                                    .toString(), StepType.
                            Text)
            );

        } else {
            result.add(
                    realResultStep = new OutputItem(
                            "Die Zahl ist sehr groß. Deswegen zeigen wir nur das Ergebnis der Rechnung.",
                            null,
                            StepType.
                                    Subtitle)
            );
        }

        String target;

        // With showBigResult set, the divisor list follows a spacer and is styled as the final
        // result. Otherwise it is plain text.
        if (showBigResult) {
            result.add(new OutputItem(
                    "",
                    null,
                    StepType.
                            Spacer));

            realResultStep = new OutputItem(
                    "",
                    null,
                    target = Calculations.translateFormatted("divisibles_8",
                            new String[]{number + ""

                            , joinIntegers(getDivisors(number))}
                    ),
                    StepType.
                            FinalResult);
        } else {

            target = Calculations.translateFormatted("divisibles_8",
                    new String[]{number + ""

                    , joinIntegers(getDivisors(number))}
            );

            realResultStep = new OutputItem(
                    "",
                    null,
                    target,
                    StepType.
                            Text);
        }

        result.add(realResultStep);

        return result;
    }

    /**
     * Splits a product into a constant coefficient and one symbol, or a lone symbol into 1 and the
     * symbol. Examples: 2⋅3⋅x gives (2⋅3, x), and -x gives (-1, x). A second symbol, a matrix, or
     * any other term gives null, as does a product with no symbol.
     */
    public static ExpressionContext splitCoefficient(MathNode t) {

        if (t instanceof OperatorNode) {

            OperatorNode c = (OperatorNode) t.copy();

            if (c.operator.equals("⋅")) {

                ArrayList<MathNode> subAfterOp = ListUtils.listOf(
                );
                SymbolNode symbolBit = null;

                for (MathNode term : ((OperatorNode) c).operands) {

                    // Matrices are excluded even when constant, so a product with a matrix factor
                    // cannot be split.
                    if (term.isConstant() && !(term instanceof MatrixNode)) {
                        subAfterOp.add(term);
                    } else if (term instanceof SymbolNode && symbolBit == null) {
                        //move the symbol's sign into the coefficient
                        SymbolNode symb = (SymbolNode) term;
                        if (symb.negative) {

                            symb.negative = false;

                            // The symbol's sign moves onto the first coefficient factor. For
                            // example, 3⋅(-x) gives -3 and x. With no factor yet, the coefficient
                            // starts as -1.
                            if (subAfterOp.size() > 0) {
                                subAfterOp.set(0, Messages.negate(subAfterOp.get(0)));
                            } else {
                                subAfterOp = ListUtils.listOf(
                                        new NumberNode(true,1)
                                );

                            }
                        }

                        symbolBit = symb;
                    } else {
                        //there are multiple symbols or other terms, so it can't be split

                        return null;
                    }

                }

                if (symbolBit == null) {

                    //there is no symbol, All the MathNodes have been added to the coefficient
                    return null;
                }

                // One factor is used as it stands, none becomes 1, and several are joined into a
                // new product.
                return new ExpressionContext(
                        subAfterOp.size() == 1 ? subAfterOp.get(0) :
                                subAfterOp.size() == 0 ? new NumberNode(false,1)
                                        : new OperatorNode(false, "⋅", subAfterOp, false), symbolBit);

            }
        } else if (t instanceof SymbolNode) {
            SymbolNode symb = (SymbolNode) t.copy();
            boolean wasNegative = symb.negative;
            symb.negative = false;
            return new ExpressionContext(new NumberNode(wasNegative, 1), symb);
        }

        return null;
    }

    /**
     * Recognises a two-operand product of a symbol and a vector, in either order. It returns the
     * symbol and the vector, or null for anything else.
     */
    public static ContextTerm splitVectorTerm(MathNode term) {

        if (term instanceof OperatorNode) {

            OperatorNode c = (OperatorNode) term.copy();

            if (c.operator.equals("⋅") &&

                    c.operands.size() == 2) {

                //a symbol times a vector, in either order

                if ((c.operands.get(0) instanceof SymbolNode)) {

                    // With exactly two operands, the element taken from the end is the second
                    // operand.
                    if (Messages.asVector((MathNode) TextBuilders.getAtOffset(c.operands, -1)) != null) {

                        MatrixNode vector = Messages.asVector((MathNode) TextBuilders.getAtOffset(c.operands, -1));

                        return new ContextTerm((SymbolNode) c.operands.get(0), vector);

                    }
                } else if ((MathNode) TextBuilders.getAtOffset(c.operands, -1) instanceof SymbolNode
                        && Messages.asVector(c.operands.get(0)) != null) {

                    MatrixNode vector = Messages.asVector(c.operands.get(0));

                    return new ContextTerm(
                            (SymbolNode) TextBuilders.getAtOffset(c.operands, -1), vector);
                }
            }
        }

        return null;
    }

	/// <summary> Builds the normal form of a plane from its parametric form, using the cross product of its direction vectors
	public static RuleSteps plainConversion(VectorParameterForm form) throws CalculationException {

		StepType stepType = StepType.Text;

		ArrayList<OutputItem> steps = Expressions.listOf();

		ResultWithSteps crossResult = crossProductSteps(form.getFirstVector(), form.getSecondVector(), false);
		ArrayList<OutputItem> crossSteps;
		if (crossResult.matrix == null)
			crossSteps = Expressions.listOf();
		else
			crossSteps = Expressions.listOf(new OutputItem("", crossResult.matrix, null, stepType, form.getFirstVector().formatLatex(false) + "\\times " + form.getSecondVector().formatLatex(false) + "=", "", "", 0, null, null, false, null, false, true));
		steps.addAll( OutputItem.buildListWithExtra(crossResult.steps, Messages.localize("plainconversion_7"), true, false, ResultMode.ErrorOrResult, crossSteps ) );
		// On failure, only the cross-product steps are returned, with a null plane.
		if (crossResult.flag)
			return new RuleSteps(null, steps);

		((OutputItem) TextBuilders.getAtOffset(steps, -1)).prefix = TextBuilders.newBuilderWith("\\vec{n}").append(((OutputItem) TextBuilders.getAtOffset(steps, -1)).prefix).toString();

		MatrixNode vecSummed = (MatrixNode)Messages.resolveValue(form.getSumVector());
		steps.add(new OutputItem(Messages.localize("plainconversion_8"), vecSummed, stepType));

		// The normal vector is the cross product of the two direction vectors, and the summed
		// support vector is used as the point on the plane.
		NormalPlain result = new NormalPlain(form.name, crossResult.matrix, null, vecSummed, MatrixKind.Regular);
		steps.add(new OutputItem(Messages.localize("plainconversion_9"), null, result.toText(), stepType));

		return new RuleSteps(result, steps);
	}

	public static StepSource firstParse(ArrayList<Token> inTokens) {

		MatrixKind regularKind = MatrixKind.Regular;
		ArrayList<Token> tokens = ((inTokens == null ? null : new ArrayList<Token>(inTokens)));

		StepSource parsed = null;

		if (tokens != null) {
			// The parsers are tried in a fixed order, and the first non-null result wins. Each
			// successful parser runs twice: once to test, and once more to take the result.
			if (parseElimination(tokens) != null)
				parsed = parseElimination(tokens);
			else if (parseMatrix(tokens) != null)
				parsed = parseMatrix(tokens);
			else if (parseDecomposition(tokens, regularKind) != null)
				parsed = parseDecomposition(tokens, regularKind);
		}

		return parsed;
	}

	/// <summary> Parses semicolon-separated expressions, optionally wrapped in parentheses, into a point list
	public static PointList parseGroups(ArrayList<Token> inTokens) {

		ArrayList<Token> tokens = ((inTokens == null ? null : new ArrayList<Token>(inTokens)));
		if (tokens == null)
			return null;

		// Inputs of three tokens or fewer are rejected before any parsing.
		if (tokens.size() <= 3)
			return null;

		ArrayList<Token> unwrapped = new ArrayList<Token>(tokens );

		boolean absent = false;
		boolean hasOpenParen = (unwrapped.get(0) instanceof OpenParenthesisToken) ? (((OpenParenthesisToken)unwrapped.get(0)).value.equals("(")) : absent;
		boolean hasClosingParen = (TextBuilders.getAtReverseOffset(unwrapped, 1) instanceof ClosedParenthesisToken) ? (((ClosedParenthesisToken)TextBuilders.getAtReverseOffset(unwrapped, 1)).value.equals(")")) : absent;

		ArrayList<Token> content;
		// Only a matching pair of outer parentheses is stripped. A single unmatched one leaves
		// empty content, which returns null.
		if (hasOpenParen || hasClosingParen) {
			if (hasOpenParen == hasClosingParen)
				content = (hasOpenParen ? new ArrayList<Token>(unwrapped.subList(1, unwrapped.size() - 1)) : unwrapped);
			else
				content = Expressions.listOf();
		} else
			content = unwrapped;

		if (content.size() == 0)
			return null;

		ArrayList<MathNode> mathNodes = Expressions.listOf();

		ArrayList<Token> tokenSpan = Expressions.listOf();

		int i = 0;
		// The loop runs once past the last token (i == size) so the final span is closed the same
		// way a semicolon closes a span. An empty span, from a leading, doubled or trailing
		// semicolon, rejects the whole input.
		do {

			boolean isSeparator = (i == content.size()) || (content.get(i) instanceof SemicolonToken);
			if (isSeparator) {

				if (tokenSpan.size() == 0)
					return null;

				try {
					mathNodes.add(parseExpression(tokenSpan).expression);
				} catch (CalculationException e) {
					return null;
				}
				tokenSpan = Expressions.listOf();

			} else {
				tokenSpan.add(content.get(i));
			}

			i++;
		} while (i <= content.size());

		PointList result = new PointList(mathNodes);
		if (result.getDimension() == Dimension.Invalid)
			return null;

		return result;
	}

	public static ArrayList<TermSet> splitTerms(ArrayList<MathNode> inNodes) {

		ArrayList<MathNode> nodes = ((inNodes == null ? null : new ArrayList<MathNode>(inNodes)));
		ArrayList<TermSet> tuples = Expressions.listOf();

		for (MathNode node : nodes) {

			MathNode smallA = null;
			MathNode smallB = null;

			TermSet tuple;

			if (node.kind == ExpressionKind.Operator) {
				OperatorNode od = (OperatorNode)node;
				if ((od).operator.equals("⋅")) {
					tuple = collectLikeTerms(od, null);
					tuples.add(tuple);
					continue;
				}
			}

			TernaryTerms result = describeSteps(node, "⋅", true);

			// A division whose split-off middle part is itself a product is handled like a
			// product. The split-off first part is put in front as a separate term with a
			// coefficient of 1.
			if ((Messages.matchOperator(node, "÷").negated) && (Messages.matchOperator(result.second, "⋅").negated)) {

				tuple = collectLikeTerms((OperatorNode)result.second, null);
				tuples.add(tuple);

				if (result.first != null) {
					((TermSet) TextBuilders.getAtReverseOffset(tuples, 1)).terms.add(0, new DualExpressionLists(Expressions.listOf(new NumberNode(false, 1.0)), result.first, Expressions.listOf(new NumberNode(false, 1.0)), result.first));
				}
				continue;
			}

			// A missing first or third part defaults to the number 1.
			tuple = new TermSet( Expressions.listOf(new DualExpressionLists( 
						(smallA = result.first) != null ? Expressions.listOf(smallA) : Expressions.listOf(new NumberNode(false, 1.0)),
						result.second,
						(smallB = result.third) != null ? Expressions.listOf(smallB) : Expressions.listOf(new NumberNode(false, 1.0)),
						node
						))
					, false, false);
			tuples.add(tuple);

		}

		// Second pass: every non-one factor in a term's primary list is pulled out in front as its
		// own term, with that factor and a unit coefficient of 1, and the primary list is then
		// reset to 1.
		for (int i = 0; i < tuples.size(); i++) {

			Integer j = 0; 
			while (j < tuples.get(i).terms.size()) {

				for (MathNode n : tuples.get(i).terms.get(j).perMult) {

					if (Simplifier2.isPositiveOne(n))
						continue;

					// Inserting at j moves the current term one slot right, so j is advanced to
					// keep pointing at it.
					tuples.get(i).terms.add(j, new DualExpressionLists(Expressions.listOf(new NumberNode(false, 1.0)), n, Expressions.listOf(new NumberNode(false, 1.0)), n));
					j++;
				}

				// After the loop, j points at the original term again; an empty secondary list is
				// also filled with 1.
				tuples.get(i).terms.get(j).perMult = Expressions.listOf(new NumberNode(false, 1.0));

				if (tuples.get(i).terms.get(j).exponents.size() == 0) {
					tuples.get(i).terms.get(j).exponents = Expressions.listOf(new NumberNode(false, 1.0));
				}

				j = TextBuilders.addToInteger(j, 1);
			}
		}

		return tuples;
	}

	public static ExpressionLists partitionCommon(MathNode node1, MathNode node2) {

		Expressions.listOf(new MathNode[0]);
		Expressions.listOf(new MathNode[0]);

		ArrayList<MathNode> uniqueRight = Expressions.listOf();
		ArrayList<MathNode> uniqueLeft = Expressions.listOf();
		ArrayList<MathNode> common = Expressions.listOf();

		ArrayList<MathNode> copyL = (Messages.isProduct(node1)) ? ((OperatorNode)node1).operands : Expressions.listOf(node1);
		ArrayList<MathNode> copyR = (Messages.isProduct(node2)) ? ((OperatorNode)node2).operands : Expressions.listOf(node2);

		int i1 = 0;
		// Common factors are removed from both lists in place, so i1 is not advanced after a
		// match. For a product the lists are the node's own operands list, so the product node
		// itself loses its common factors.
		outer_loop: while (i1 < copyL.size()) {

			for (int i2 = 0; i2 < copyR.size(); i2++) {

				if (copyR.get(i2).matches(copyL.get(i1))) {

					common.add(copyR.get(i2));

					copyL.remove(i1);
					copyR.remove(i2);

					// Each right-hand factor can match at most one left-hand factor. For example,
					// a·a·b against a·c gives common [a], left-only [a, b] and right-only [c].
					continue outer_loop;
				}
			}

			uniqueLeft.add(copyL.get(i1));
			i1++;
		}

		uniqueRight.addAll(copyR);

		return new ExpressionLists(common, uniqueRight, uniqueLeft);
	}

	public static TokenPair splitAt(ArrayList<Token> inList, int index) {

		ArrayList<Token> list = ((inList == null ? null : new ArrayList<Token>(inList)));

		ArrayList<Token> first = null;
		ArrayList<Token> second = null;

		if (index == 0) {
			first = null;
			second = new ArrayList<Token>( list.subList( index + 1, list.size() ) );
		} else if (index == list.size() - 1) {
			first = new ArrayList<Token>( list.subList( 0, index ) );
			second = null;
		} else {
			first = new ArrayList<Token>( list.subList( 0, index ) );
			second = new ArrayList<Token>( list.subList( index + 1, list.size() ) );
		}

		return new TokenPair(first, second);
	}

	public static Direction compareWithLimit(MathNode testNode, Double limit, double dir, double tolerance, SymbolNode variable) throws CalculationException {

		// The expression is evaluated just past the limit, at limit + tolerance. The result is
		// compared with dir, not with zero, so dir acts as the reference value. Only an exact
		// match gives Zero.
		double d = Messages.evaluateAt(testNode, limit + tolerance, ((variable == null ? null : new SymbolNode(variable))).name);
		if (d > dir)
			return Direction.Up;
		else if (d < dir)
			return Direction.Down;
		else
			return Direction.Zero;
	}

	public static StepAndTerm checkConditions(MathNode inNode) throws CalculationException {

		StepType stepType = StepType.OptionalText;
		inNode.clearColor();

		Boolean firstFlag = false;
		Boolean secondFlag = false;
		ValueArray flags = new ValueArray(new Object[] { firstFlag, secondFlag });

		MathNode output = Expressions.traverse(inNode, TraversalOrder.PreOrder, new ParityProcessor(), flags);

		Object[] flagArray = flags.values;

		firstFlag = (Boolean)flagArray[0];
		secondFlag = (Boolean)flagArray[1];

		if ((firstFlag) || (secondFlag)) {

			MathNode numerator = Messages.simplifyNode(output);

			// The flags are set by ParityProcessor during the pre-order traversal. Each
			// combination selects its own localized message pair. The result is null when neither
			// flag is set.
			if ((firstFlag) && (secondFlag == false)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_82"), numerator, stepType, "=", Messages.localize("general_83")), numerator);
			} else if ((firstFlag == false) && (secondFlag)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_84"), numerator, stepType, "=", Messages.localize("general_85")), numerator);
			} else if ((firstFlag) && (secondFlag)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_86"), numerator, stepType, "=", Messages.localize("general_87")), numerator);
			}
		}

		return null;
	}

	/// <summary> For a sum, distributes the value into every summand that depends on the variable, then simplifies the sum
	public static MathNode simplifySum(MathNode inNode, MathNode value, SymbolNode inF, SymbolNode inX) throws CalculationException {
		
		// The inX argument is used as the variable f, and inF is passed to distribute as its third
		// argument.
		SymbolNode f = new SymbolNode(inX);
		SymbolNode fCopy = new SymbolNode(inF);
		
		OperatorNode o = null;
		// Only a "+" node is handled. The summands are replaced in place on the given node, not on
		// a copy.
		if (!((inNode instanceof OperatorNode) && (o = (OperatorNode)inNode).operator.equals("+")))
			return null;
		
		for (int i = 0; i < (o).operands.size(); i++) {
			// Only summands whose derivative with respect to the variable reports reduced are
			// distributed. A null from distribute aborts the whole sum and returns null.
			if ((o).operands.get(i).differentiate(f, false).flag) {

				MathNode calculating = distribute((o).operands.get(i), value, fCopy, f);
				if (calculating == null)
					return null;

				(o).operands.set(i, calculating);
			}
		}
		
		return UnitUtils.simplifyWith( o, f).expression;

	}

	public static String formatBracketedPair(MatrixNode inNode2, MatrixNode inNode1) throws CalculationException {

		MatrixNode x = ((inNode2 == null ? null : new MatrixNode(inNode2)));
		x = ((x == null ? null : new MatrixNode(x)));
		x.useMatrixEnv = true;

		MatrixNode y = ((inNode1 == null ? null : new MatrixNode(inNode1)));
		y.useMatrixEnv = true;

		// Formats the first argument to the left of the bar and the second to the right, as an
		// augmented matrix.
		return ("\\left[ ") + (x.formatLatex(false)) + ("\\text{ }\\right| \\left. \\text{ }") + (y.formatLatex(false)) + ("\\right] ");
	}

	public static Boolean isSameUnitKind(Unit unit1, Unit unit2) {

		if ((unit1 instanceof LengthUnit) && (unit2 instanceof LengthUnit))
			return ((LengthUnit)unit1 == (LengthUnit)unit2 ? true : false); 
		if ((unit1 instanceof MassUnit) && (unit2 instanceof MassUnit))
			return ((MassUnit)unit1 == (MassUnit)unit2 ? true : false); 
		if ((unit1 instanceof TimeUnit) && (unit2 instanceof TimeUnit))
			return ((TimeUnit)unit1 == (TimeUnit)unit2 ? true : false); 
		if ((unit1 instanceof VolumeUnit) && (unit2 instanceof VolumeUnit))
			return ((VolumeUnit)unit1 == (VolumeUnit)unit2 ? true : false); 
		if ((unit1 instanceof SpeedUnit) && (unit2 instanceof SpeedUnit))
			return ((SpeedUnit)unit1 == (SpeedUnit)unit2 ? true : false); 
		if ((unit1 instanceof AngleUnit) && (unit2 instanceof AngleUnit))
			return ((AngleUnit)unit1 == (AngleUnit)unit2 ? true : false); 
		if ((unit1 instanceof AreaUnit) && (unit2 instanceof AreaUnit))
			return ((AreaUnit)unit1 == (AreaUnit)unit2 ? true : false); 

		return false;
	}

	public static StepAndTerm prepareAbs(MathNode inNode) throws CalculationException {

		if ((inNode instanceof FunctionCall)) {

			// Work on a copy of the node
			FunctionCall fu = ((FunctionCall)inNode.copy());

			if (fu.functionName.equals("abs")) {
				// The step is produced only for the absolute value of a negated column vector. In
				// that case the sign is dropped, since the norm does not depend on it. In every
				// other case, a copy is returned with no step.
				if (((fu).argument instanceof MatrixNode) && ((MatrixNode) fu.argument).isColumnVector()) {
					if (fu.argument.negative) {

						fu.clearColor();

						fu.argument.negative = false;
						OutputItem outStep = new OutputItem(Messages.localize("linearalgebra_52"), fu, null, StepType.Text, 
							TextBuilders.appendFormattedWith(inNode, false, new StringBuilder(), "="), "", "", 0, null, null, false, null, false, true);

						return new StepAndTerm(outStep, (FunctionCall)fu);
					}
				}
			}

			return new StepAndTerm(null, (FunctionCall)fu);
		}

		MathNode m = inNode.copy();
		return new StepAndTerm(null, m);
	}

	public static Double getCoefficient(MathNode inNode) throws CalculationException {

		return getCoefficientOf(null, inNode);
	}

	public static MathNode cleanUp(MathNode node) throws CalculationException {

		// The copy's result is discarded, so the traversal runs on the node that was passed in.
		node.copy();

		return Expressions.traverse(node, TraversalOrder.PreOrder, new CloneRule(), new ValueArray(new Object[0]));
	}

	/// <summary> With a variable, sums the exponents of that variable over the factors of a product term; without one, returns the largest exponent among the factors
	public static Double getCoefficientOf(SymbolNode variable, MathNode target) throws CalculationException {

		SymbolNode inX = ((variable == null ? null : new SymbolNode(variable)));
		MathNode inNode = target.copy();

		double result = 1.0;

		if (inX != null) {

			if (inNode instanceof OperatorNode) {

				OperatorNode ao = (OperatorNode)inNode;
				if (!(( ao).operator.equals("⋅")))
					return 0.0;

				// With a variable, the exponents of a product add up. For example, x²·x³ gives 5,
				// and a factor that is not x adds 0.
				result = 0.0;
				for (MathNode element : (( ao)).operands)
					result += getCoefficientOf(inX, element);

			} else if (inNode instanceof SubtermNode)  {

				SubtermNode sub = (SubtermNode)inNode;
				if ((sub.getNodeType() == EquationKind.Polynomial) && (sub.base.matches(inX) == false))
					return 0.0;

				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState r = Simplifier2.decomposePower(sub.base);
					if (r.isPower == false)
						return 0.0;

					if (r.first.matches(inX) == false)
						return 0.0;
				}

				double power = 0;
				if (sub.exponent != null) {
					if (sub.exponent.isConstant() == false)
						return 0.0;

					Double exponentValue = sub.exponent.toTerm(true).value;
					if (exponentValue != null)
						power = (double)exponentValue;
					else
						return 0.0;
				} else
					power = 1.0;

				// For a root, divide by the root's degree
				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState tuple2 = Simplifier2.decomposePower(sub.base);
					if (tuple2.second != null) {
						// A constant root degree divides the power. For example, a square root of
						// x with exponent 1 gives 0.5.
						if (tuple2.second.isConstant())
							power *= (1.0 / (double)tuple2.second.toTerm(true).value);
					}
				}

				result = power;

			} else  if (inNode instanceof SymbolNode) {
				if (((SymbolNode)inNode).name.equals((inX).name) == false)
					return 0.0;
			} else
				return 0.0;

		} else {

			if (inNode instanceof OperatorNode) {

				OperatorNode ao = (OperatorNode)inNode;
				if (!(( ao).operator.equals("⋅")))
					return 0.0;
				
				// Without a variable, the highest exponent among the factors wins. An operator
				// with no operands would leave negative infinity.
				result = Double.NEGATIVE_INFINITY;
				for (MathNode element : (( ao)).operands) {
					double coefficient = getCoefficient(element);
					if (coefficient > result)
						result = coefficient;
				}
					

			} else if (inNode instanceof SubtermNode)  {

				double power = 0;
				SubtermNode sub = (SubtermNode)inNode;
				if (sub.exponent != null) {
					if (sub.exponent.isConstant() == false)
						return 0.0;

					Double exponentValue = sub.exponent.toTerm(true).value;
					if (exponentValue != null)
						power = (double)exponentValue;
					else
						return 0.0;
				} else
					power = 1.0;

				// For a root, divide by the root's degree
				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState r = Simplifier2.decomposePower(sub.base);
					if (r.isPower == false)
						return 0.0;

					if (r.second != null) {
						if (r.second.isConstant())
							power *= (1.0 / (double)r.second.toTerm(true).value);
					}
				}

				result = power;

			} else  if (inNode instanceof SymbolNode) {
				return 1.0;
			} else
				return 0.0;
		}

		return result;
	}

	/// <summary> Conversion factor of a unit within its kind
	public static Double getUnitFactor(Unit unit) {

		if (unit instanceof LengthUnit) {

			switch ((LengthUnit)unit) {
			case Nanometers:  return Math.pow(10.0, -9.0);
			case Micrometers:  return Math.pow(10.0, -6.0);
			case Millimeters:  return Math.pow(10.0, -3.0);
			case Centimeters:  return Math.pow(10.0, -2.0);
			case Decimeters:  return Math.pow(10.0, -1.0);
			case Meters:  return 1.0;
			case Kilometers:  return Math.pow(10.0, 3.0);
			case Miles:  return 1609.34;
			case Yards:  return 0.9144;
			case Feet:  return 0.3048;
			// Factors are relative to the base unit multiplyAndDivide converts through: the meter,
			// kilogram, second, litre, kilometres per hour, degree and square meter.
			case Inch:  return 0.025400000000000002;
			case NauticMiles:  return 1852.0;
			case LightYear:  return 9.4607304725808E15;
			}

		}  else if (unit instanceof MassUnit) {

			switch ((MassUnit)unit) {
			case Microgramms:  return Math.pow(10.0, -9.0);
			case Milligramms:  return Math.pow(10.0, -6.0);
			case Gramms:  return Math.pow(10.0, -3.0);
			case Kilogramms:  return 1.0;
			case Decitons:  return Math.pow(10.0, 2.0);
			case Tons:  return Math.pow(10.0, 3.0);
			case Stone:  return 6.35029;
			case Pounds:  return 0.453592;
			case Ounces:  return 0.0283495;
			}

		} else if (unit instanceof TimeUnit) {

			switch ((TimeUnit)unit) {
			case Nanoseconds:  return 1.0 / Math.pow(10.0, 9.0);
			case Microseconds:  return 1.0 / Math.pow(10.0, 6.0);
			case Milliseconds:  return 1.0 / Math.pow(10.0, 3.0);
			case Seconds:  return 1.0;
			case Minutes:  return 60.0;
			case Hours:  return 3600.0;
			case Days:  return 86400.0;
			case Weeks:  return 604800.0;
			case Months:  return 2628000.0;
			case Years:  return 31536000.0;
			}

		} else if (unit instanceof VolumeUnit) {

			switch ((VolumeUnit)unit) {
			case Cubicmeters:  return Math.pow(10.0, 3.0);
			case Cubiccentimeters:  return Math.pow(10.0, -3.0);
			case Liters:  return 1.0;
			case Milliliters:  return Math.pow(10.0, -3.0);
			case Cubicmillimeters:  return Math.pow(10.0, -6.0);
			case Gallon:  return 4.54609;
			}

		} else if (unit instanceof SpeedUnit) {

			switch ((SpeedUnit)unit) {
			case MeterPerSecond:  return 3.6;
			case MilesPerHour:  return 1.609;
			case KilometersPerHour:  return 1.0;
			}

		} else if (unit instanceof AngleUnit) {

			switch ((AngleUnit)unit) {
			case Radians:  return 57.29577951308232;
			case Degrees:  return 1.0;
			}

		} else if (unit instanceof AreaUnit) {

			switch ((AreaUnit)unit) {
			case SquareMeter:  return 1.0;
			case SquareKilometer:  return Math.pow(10.0, 6.0);
			case Hectare:  return Math.pow(10.0, 4.0);
			}
		}

		// Reached only when the unit's kind or value has no case above; the process exits with
		// status 26, so the return below is never reached.
		System.exit(26);
		return null;
	}

	public static ExpressionListFlag simplifyWith(MathNode inNode, SymbolNode variable) throws CalculationException {

		return simplifyFully(inNode, variable, false, false);
	}
	
	public static String joinWithCdot(ArrayList<Integer> values) {

		ArrayList<Integer> inValues = new ArrayList<Integer>(values);
		String joined = "";

		for (int i = 0; i < inValues.size(); i++)
			joined = ( (joined) ) + (inValues.get(i)) + ( (((i == inValues.size() - 1) ? "" : "\\cdot "))   ) ;

		return joined;
	}

	public static String formatIntegerPair(Integer first, Integer second) {

		return formatIntegers(first, second, 0);
	}

	/// <summary> Simplifies both matrices; if a simplification fails, returns its last step with the unsimplified matrices
	public static VectorStep solveMatrixPair(MatrixNode inMatrix1, MatrixNode inMatrix2) throws CalculationException {

		ErrorCode noErrorStep = ErrorCode.SimplifyDidNotProduceErrorStep;
		ErrorCode deletedMatrix = ErrorCode.SimplifyDeletedMatrix;

		// Clone matrices to preserve original state
		MatrixNode normA = ((inMatrix1 == null ? null : new MatrixNode(inMatrix1)));
		MatrixNode normB = ((inMatrix2 == null ? null : new MatrixNode(inMatrix2)));

		MatrixNode workA = ((normA == null ? null : new MatrixNode(normA)));
		MatrixNode workB = ((normB == null ? null : new MatrixNode(normB)));

		// Set if either simplification produced any steps.
		Boolean hasIntermediate = false;

		ExpressionListFlag r0 = Messages.simplifyMatrix(workA);

		if (r0.steps.isEmpty() == false)
			hasIntermediate = true;

		// A failed simplification of either matrix returns the copies taken before any
		// simplification, together with the last step. A failure with no steps throws.
		if (r0.flag) {
			if (r0.steps.size() > 0)
				return new VectorStep(normA, normB, (OutputItem) TextBuilders.getAtOffset(r0.steps, -1), false);
			else
				throw new CalculationException(noErrorStep);
		}

		// A result that is no longer a matrix throws.
		if ((r0.expression instanceof MatrixNode) == false)
			throw new CalculationException(deletedMatrix);

		MatrixNode x = (MatrixNode)r0.expression;

		ExpressionListFlag r1 = Messages.simplifyMatrix(workB);

		if (r1.steps.isEmpty() == false)
			hasIntermediate = true;

		if (r1.flag) {
			if (r1.steps.size() > 0)
				return new VectorStep(normA, normB, (OutputItem) TextBuilders.getAtOffset(r1.steps, -1), false);
			else
				throw new CalculationException(noErrorStep);
		}

		if ((r1.expression instanceof MatrixNode) == false)
			throw new CalculationException(deletedMatrix);

		MatrixNode x1 = (MatrixNode)r1.expression;

		return new VectorStep(x, x1, null, hasIntermediate);
	}

    public static ArrayList<DoubleValueHolder> collectTerms(MathNode c, Boolean bo, Boolean allowFraction) throws CalculationException {
        MathNode copy = c.copy();
        if (copy instanceof SubtermNode) {
            SubtermNode sn = (SubtermNode) copy;
            // Outside bo mode, only polynomial subterms add a term. Any other kind yields an empty
            // list.
            if (sn.getNodeType() != EquationKind.Polynomial && !bo) return Lists.listOf();
            // Only a literal number exponent can be recorded. Symbolic exponents make the whole
            // node yield nothing.
            if (sn.hasExponent() && sn.exponent.kind != ExpressionKind.Number) return Lists.listOf();
            Double exponent = sn.hasExponent() ? ((NumberNode) sn.exponent).value : 1;
            SymbolNode base;
            if (sn.getNodeType() == EquationKind.Root && bo) {
                TermLabelState td = Simplifier2.decomposePower(sn.base);
                if (td.second == null || !td.second.isConstant()) return Lists.listOf();
                if (!(td.first instanceof SymbolNode)) return Lists.listOf();
                base = (SymbolNode) td.first;
                // A root of a power turns into a fractional exponent. If the base splits into x
                // and 2, the exponent is multiplied by 1/2, so a plain root of x gives 0.5.
                exponent = exponent * (1.0 / td.second.toTerm(true).value);
            }
            else {
                if (!(sn.base instanceof SymbolNode)) return Lists.listOf();
                else base = (SymbolNode) sn.base;
            }
            return Lists.listOf(new DoubleValueHolder(exponent, base));
        }
        else if (copy instanceof OperatorNode) {
            OperatorNode opnode = (OperatorNode) copy;
            if (opnode.operator.equals("⋅")) {
                ArrayList<SymbolNode> nullTerms = Lists.listOf();
                ArrayList<DoubleValueHolder> total = Lists.listOf();
                for (MathNode cls : opnode.operands) {
                    ArrayList<DoubleValueHolder> jlist = getTerms(cls);
                    for (DoubleValueHolder dvh : total) {
                        Boolean found = false;
                        for (DoubleValueHolder dh : jlist) {
                            if (dh.basis.matches(dvh.basis)) {
                                found = true;
                                break;
                            }
                        }
                        // A basis collected from earlier factors is dropped for good when a later
                        // factor depends on it but yields no power term for it. In x⋅sin(x), the x
                        // from the first factor is removed because sin(x) differentiates
                        // non-trivially in x.
                        if (cls.differentiate(dvh.basis, false).flag) {
                            if (!found) nullTerms.add(dvh.basis);
                        }
                    }
                    int ij = 0;
                    while (ij < jlist.size()) {
                        Boolean found = false;
                        // Exponents of equal bases add up across factors, so x^2⋅x^3 collects a
                        // single entry for x with the value 5.
                        for (int ir = 0; ir < total.size(); ir++) {
                            if (total.get(ir).basis.matches(jlist.get(ij).basis)) {
                                total.get(ir).value += jlist.get(ij).value;
                                // The index only moves forward when nothing was removed. A removal
                                // shifts the next element into slot ij.
                                jlist.remove(ij);
                                found = true;
                                break;
                            }
                        }
                        if (!found) ij++;
                    }
                    // Only bases not yet present in total are appended here, so each basis appears
                    // in total at most once.
                    total.addAll(jlist);
                }
                for (SymbolNode sn : nullTerms) {
                    int ij = 0;
                    while (ij < total.size()) {
                        if (total.get(ij).basis.matches(sn)) {
                            total.remove(ij);
                        }
                        else ij++;
                    }
                }
                return total;
            }
            else if (opnode.operator.equals("÷") && allowFraction) {
                if (opnode.operands.size() != 2) return Lists.listOf();
                // Fractions are followed one level deep only. The numerator is collected with
                // allowFraction false, so a nested ÷ inside it yields nothing.
                ArrayList<DoubleValueHolder> res = collectTerms(opnode.operands.get(0), bo, false);
                if (res.size() == 0) return Lists.listOf();
                int ij = 0;
                while (ij < res.size()) {
                    Boolean hasDependence = false;
                    for (DoubleValueHolder basis : res) {
                        // The dependence check always runs against the last operand, the
                        // denominator, and it checks every numerator basis, not only the one at
                        // ij. So one dependent basis clears the whole list, one entry per pass.
                        if (((MathNode) TextBuilders.getAtReverseOffset(opnode.operands, 1)).differentiate(basis.basis, false).flag) {
                            hasDependence = true;
                            break;
                        }
                    }
                    if (hasDependence) {
                        res.remove(ij);
                    }
                    else ij++;
                }
                return res;
            }
        }
        return Lists.listOf();
    }

    public static Boolean matchesPolynomial(SymbolNode base, MathNode c) {
        SymbolNode symbolCase = base == null ? null : new SymbolNode(base);
        if (c instanceof SubtermNode) {
            SubtermNode bt = (SubtermNode) c;
            if (bt.base.matches(symbolCase) && !bt.negative && !bt.hasExponent() && !bt.hasPrefix()) return true;
            else return false;
        }
        return false;
    }

    public static TermQuadruple extractOperand(MathNode c, Boolean allowExponent) {
        if (c instanceof OperatorNode) {
            OperatorNode on = (OperatorNode) c.copy();
            // Only a power with a non-symbol exponent and a simple operand is split here.
            // Exponents that are SymbolNodes fall through to the generic checks below.
            if (on.operands.size() == 2 && on.operator.equals("^") && allowExponent && !(TextBuilders.getAtOffset(on.operands, -1) instanceof SymbolNode)) {
                TermQuadruple td = extractOperand(on.operands.get(0), false);
                if (td.flag) {
                    if (td.complex) {
                        // A negated base under a power cannot be split, so the original node is
                        // returned unsplit with flag false.
                        return new TermQuadruple(false, c, null, false);
                    }
                    if (on.colored) {
                        td.term.setColor();
                        ((MathNode) TextBuilders.getAtOffset(on.operands, -1)).setColor();
                    }
                    return new TermQuadruple(true, td.term, (MathNode) TextBuilders.getAtOffset(on.operands, -1), on.negative);
                }
            }
        }
        if (!c.wrapped && c.kind != ExpressionKind.Operator) {
            if (c instanceof SymbolNode) {
                MathNode sn = (SymbolNode) c.copy();
                if (sn.negative) {
                    sn.negative = false;
                    // The sign is moved off the copy and into the negated flag. The input node is
                    // left unchanged.
                    return new TermQuadruple(true, sn, null, true);
                }
                return new TermQuadruple(true, sn, null, false);
            }
            else if (c instanceof SubtermNode) {
                SubtermNode sn = (SubtermNode) c.copy();
                if (!sn.hasPrefix() && (allowExponent || !sn.hasExponent())) {
                    if (sn.getNodeType() == EquationKind.Polynomial) {
                        if (sn.colored) sn.base.setColor();
                        if (sn.hasExponent() && sn.colored) sn.exponent.setColor();
                        return new TermQuadruple(true, sn.base, sn.exponent, sn.negative);
                    }
                }
            }
            else if (c instanceof FunctionCall) {
                FunctionCall fn = (FunctionCall) c.copy();
                // The radicand must itself be a simple operand. A SubtermNode radicand is reduced
                // to its base, dropping its sign and exponent.
                if (fn.functionName.equals("sqrt") && extractOperand(fn.argument, false).flag) {
                    if (fn.argument instanceof SubtermNode) fn.argument = ((SubtermNode) fn.argument).base;
                    return new TermQuadruple(true, fn, null, fn.negative);
                }
            }
            else if (c instanceof ParameterFunctionNode) {
                ParameterFunctionNode fn = (ParameterFunctionNode) c.copy();
                if (fn.functionName.equals("root") && extractOperand(fn.argument, false).flag) {
                    if (fn.argument instanceof SubtermNode) fn.argument = ((SubtermNode) fn.argument).base;
                    return new TermQuadruple(true, fn, null, fn.negative);
                }
            }
        }
        return new TermQuadruple(false, c, null, false);
    }

    public static Boolean allElementsNumeric(MathNode c) {
        if (Messages.toMatrix(c) != null) {
            MatrixNode a = Messages.toMatrix(c.copy());
            for (int ij = 0; ij < a.getDimensions().first; ij++) {
                // Only row 0 is checked. The result is true when each cell in the first row is a
                // SymbolNode.
                if (!(a.getCell(0, ij) instanceof SymbolNode)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static ArrayList<Integer> getDivisors(Integer i) {
        ArrayList<Integer> divs = Lists.listOf();
        // Trial division from 1 to i inclusive, so 12 gives [1, 2, 3, 4, 6, 12]. An input of zero
        // or less gives an empty list.
        for (int ij = 1; ij < i+1; ij++) {
            if (i % ij == 0) {
                divs.add(ij);
            }
        }
        return divs;
    }

    public static NumericValue findBestTerm(SymbolNode base, MathNode c) throws CalculationException {
        SymbolNode symbolCase = base == null ? null : new SymbolNode(base);
        Boolean match = false;
        Double best = Double.NEGATIVE_INFINITY;
        Integer cls = 0;
        MathNode a = c;
        if (a instanceof OperatorNode) {
            if (((OperatorNode) a).operator.equals("+")) {
                for (int ij = 0; ij < ((OperatorNode) a).operands.size(); ij++) {
                    ArrayList<DoubleValueHolder> la = getTermList(((OperatorNode) a).operands.get(ij), true);
                    for (DoubleValueHolder dvh : la) {
                        if (dvh.basis.matches(symbolCase)) {
                            match = true;
                            // With >=, a later summand wins a tie, so cls ends up at the last
                            // operand holding the highest exponent.
                            if (dvh.value >= best) {
                                best = dvh.value;
                                cls = ij;
                            }
                        }
                    }
                }
            }
        }
        // The whole expression is scanned as well. It can raise best but never changes cls, which
        // stays 0 when c is not a sum.
        ArrayList<DoubleValueHolder> aj = getTermList(a, true);
        for (DoubleValueHolder dvh : aj) {
            if (dvh.basis.matches(symbolCase)) {
                match = true;
                if (dvh.value >= best) {
                    best = dvh.value;
                }
            }
        }
        // With no matching basis, the result is 0 rather than negative infinity.
        return new NumericValue(match ? best : 0d, cls);
    }

    public static Integer extractDigit(Integer offset, Integer n, Integer intLimit) {
        String disp = n.toString();
        // Digit at position offset of n, right-aligned in a field of width intLimit. With n=42,
        // intLimit=5 and offset=4, the index is 4-(5-2)=1, which gives 2. Positions in the left
        // padding give 0.
        if (disp.length() >= intLimit - offset) {
            return Integer.parseInt(disp.substring(offset - (intLimit - disp.length()), offset - (intLimit - disp.length())+1));
        }
        return 0;
    }

    public static ExpressionFlag parseExpression(ArrayList<Token> tokens) throws CalculationException {
        return parseTokens(tokens, false, null, false);
    }

    public static ExpressionFlag parseExpressionWithFlag(ArrayList<Token> tokens, Boolean english) throws CalculationException {
        return parseTokens(tokens, english, null, false);
    }

    public static EvaluableStep convertPlainForm(StepSource plainI, EquationForm formOut, Boolean justification) throws CalculationException {
        StepType resultType = StepType.Result;
        EquationForm formIn = plainI.getRuleType();
        // Converting a form to itself adds no steps and returns the input unchanged with the flag
        // set to true, the same flag every failed conversion returns.
        if (formIn == formOut) return new EvaluableStep(plainI, Lists.listOf(new OutputItem(Messages.getFormatted("plainconversion_1_plainconversion_2", new String[]{getGeneralLabel(formIn)}), null, resultType, true)), true);
        ArrayList<OutputItem> sp;
        if (justification) sp = Lists.listOf(new OutputItem(Messages.getFormatted("plainconversion_3_plainconversion_4", new String[]{getGeneralLabel(formIn), getGeneralLabel(formOut)}), null, StepType.Subtitle));
        else sp = Lists.listOf();
        // The Hesse normal form is a normal form whose normal vector has length 1 (a NormalPlain, as
        // the callers read it); the other forms become a normal form first.
        if (formOut == EquationForm.HessianNormalForm) {
            if (formIn != EquationForm.NormalForm) {
                EvaluableStep normal = convertPlainForm(plainI, EquationForm.NormalForm, false);
                sp.addAll(normal.steps);
                if (normal.done) return new EvaluableStep(plainI, sp, true);
                plainI = normal.evaluable;
            }
            RuleSteps hesse = hessianSteps((NormalPlain) plainI);
            sp.addAll(hesse.steps);
            return new EvaluableStep(hesse.rule == null ? plainI : hesse.rule, sp, hesse.rule == null);
        }
        if (formIn == EquationForm.HessianNormalForm && formOut == EquationForm.NormalForm) {
            return new EvaluableStep(plainI, Lists.listOf(new OutputItem(Messages.getMessage("plainconversion_6"), null, resultType, true)), false);
        }
        int exitCode;
        // Source and target forms are selected by plainFormCase
        switch (plainFormCase(formIn)) {
            case 0:
                switch (plainFormCase(formOut)) {
                    case 1: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) {
                            ParameterFormWithSteps pp = plainConversionSteps(tp1);
                            sp.addAll(pp.steps);
                            VectorParameterForm vp1 = pp.form;
                            if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        }
                        // When a step in the chain yields null, the steps gathered so far are
                        // kept, but the original form is returned with the flag set to true.
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) {
                            PlainWithSteps ps2 = hessianSteps(tp1);
                            sp.addAll(ps2.steps);
                            CoordinatePlain tp2 = ps2.plain;
                            if (tp2 != null) return new EvaluableStep(tp2, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 19;
                break;
            case 1:
                switch (plainFormCase(formOut)) {
                    case 0: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) return new EvaluableStep(o1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) {
                            PlainWithSteps ps = solveSteps(o1);
                            sp.addAll(ps.steps);
                            CoordinatePlain tp1 = ps.plain;
                            if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) {
                            PlainWithSteps ps = solveSteps(o1);
                            sp.addAll(ps.steps);
                            CoordinatePlain tp1 = ps.plain;
                            if (tp1 != null) {
                                PlainWithSteps ps2 = hessianSteps(tp1);
                                sp.addAll(ps2.steps);
                                CoordinatePlain tp2 = ps2.plain;
                                if (tp2 != null) return new EvaluableStep(tp2, sp, false);
                            }
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 20;
                break;
            case 2:
                switch (plainFormCase(formOut)) {
                    case 0: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) {
                            RuleSteps ss = plainConversion(vp1);
                            sp.addAll(ss.steps);
                            NormalPlain o1 = ss.rule;
                            if (o1 != null) return new EvaluableStep(o1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 1: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        PlainWithSteps ps = hessianSteps((CoordinatePlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 21;
                break;
            case 3:
                // For source ordinal 3 this note comes before every conversion step. The input is
                // then handled as a CoordinatePlain; conversions to the Hesse form don't reach here.
                sp.add(new OutputItem(Messages.getMessage("plainconversion_5"), null, StepType.Text, true));
                switch (plainFormCase(formOut)) {
                    case 0: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) {
                            RuleSteps ss = plainConversion(vp1);
                            sp.addAll(ss.steps);
                            NormalPlain o1 = ss.rule;
                            if (o1 != null) return new EvaluableStep(o1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 1: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2:
                        // Ordinal 3 to ordinal 2 discards the note and steps gathered so far and
                        // returns the input as is, with only a single result line.
                        return new EvaluableStep(plainI, Lists.listOf(new OutputItem(Messages.getMessage("plainconversion_6"), null, resultType, true)), true);
                }
                exitCode = 22;
                break;
            default:
                exitCode = 23;
                break;
        }
        // Unsupported conversion
        System.exit(exitCode);
        return null;
    }

    /**
     * The case of a form in the switches of convertPlainForm: normal form 0 (a Hesse normal form is
     * one), parametric form 1, coordinate form 2.
     */
    static int plainFormCase(EquationForm form) {
        return form == EquationForm.ParameterForm ? 1 : form == EquationForm.CoordinateForm ? 2 : 0;
    }

    public static Integer countOccurrences(Integer search, ArrayList<Integer> a) {
        Integer ij = 0;
        // Objects.equals is used so Integer values compare by value, not by reference, and a null
        // search counts null entries.
        for (Integer cls : a) if (Objects.equals(cls, search)) ++ij;
        return ij;
    }

    public static StraightForm parseLabeledFormula(ArrayList<Token> tokens) {
        ArrayList<Token> tokens2 = tokens == null ? null : new ArrayList<>(tokens);
        if (tokens2 == null) return null;
        Integer colonIndex = -1;
        ArrayList<Token> r = new ArrayList<>(tokens2);
        for (int ij = 0; ij < r.size(); ++ij) {
            if (r.get(ij) instanceof RelationToken) {
                RelationToken rt = (RelationToken) r.get(ij);
                if (rt.text.equals(":") || rt.text.equals("∶")) {
                    // More than one colon makes the input invalid. At most one label separator is
                    // allowed.
                    if (colonIndex != -1) return null;
                    colonIndex = ij;
                }
            }
        }
        String label = "";
        if (colonIndex >= 0) {
            try {
                // The tokens before the colon are parsed and rendered as the label. A parse
                // failure rejects the whole input instead of dropping the label.
                tokens = new ArrayList<>(r.subList(0, colonIndex));
                ExpressionFlag labelNode = parseExpression(tokens);
                label = labelNode.expression.formatLatex(false);
                r = new ArrayList<>(r.subList(colonIndex + 1, r.size()));
            } catch (CalculationException ex) {
                return null;
            }
        }
        try {
            tokens2 = r;
            ExpressionFlag formula = parseExpression(tokens2);
            String left = "";
            MathNode formulaNode = formula.expression;
            if (formulaNode instanceof RelationNode) {
                RelationNode rel = (RelationNode) formulaNode;
                try {
                    left = rel.left.formatLatex(false);
                } catch (CalculationException ex) {
                    return null;
                }
                // For a relation such as g = ..., the left side is kept as LaTeX text and only the
                // right side is parsed as the line.
                formulaNode = rel.right;
            }
            if (formulaNode instanceof OperatorNode) {
                OperatorNode opnode = (OperatorNode) formulaNode;
                if (opnode.operator.equals("+") && opnode.operands.size() == 2) {
                    MatrixNode base1;
                    ContextTerm vt1;
                    // The vector part may be on either side of the +. When both operands are
                    // matrices, the first is taken as the base and the second must still split
                    // into a context and term.
                    if (Messages.toMatrix(opnode.operands.get(0)) != null) {
                        base1 = Messages.toMatrix(opnode.operands.get(0));
                        if (splitVectorTerm((MathNode) TextBuilders.getAtOffset(opnode.operands, -1)) == null) {
                            return null;
                        }
                        vt1 = new ContextTerm(splitVectorTerm((MathNode) TextBuilders.getAtOffset(opnode.operands, -1)));
                    }
                    else if (Messages.toMatrix((MathNode) TextBuilders.getAtOffset(opnode.operands, -1)) != null) {
                        base1 = Messages.toMatrix((MathNode) TextBuilders.getAtOffset(opnode.operands, -1));
                        if (splitVectorTerm(opnode.operands.get(0)) != null) {
                            vt1 = new ContextTerm(splitVectorTerm(opnode.operands.get(0)));
                        }
                        else return null;
                    } else return null;
                    StraightForm sf = new StraightForm(label, left, vt1.context, base1, vt1.term);
                    // Forms whose dimension comes out Invalid are rejected here. This method
                    // signals every failure with null and never throws.
                    return sf.getForm() == Dimension.Invalid ? null : sf;
                }
                else if (opnode.operator.equals("⋅")) {
                    if (splitVectorTerm(opnode) != null) {
                        ContextTerm vt2 = splitVectorTerm(opnode);
                        StraightForm sf = new StraightForm(label, left, vt2.context, null, vt2.term);
                        return sf.getForm() == Dimension.Invalid ? null : sf;
                    }
                }
            }
        } catch (CalculationException ex) {
            return null;
        }
        return null;
    }

    // The solver's normal form and solution steps.

    /**
     * The polynomial division of the term by the divisor, with its steps (divideWithSteps).
     */
    public static SolutionSteps buildSolution(MathNode expression, MathNode value, SymbolNode variable) throws CalculationException {
        return divideWithSteps(expression, value, variable);
    }

    /**
     * The polynomial multiplied out, like terms combined and sorted by powers; the flag is set
     * when that changed it.
     */
    public static TermFlagState normalizeEquation(MathNode expression, SymbolNode variable) throws CalculationException {
        MathNode normal = Messages.simplifyTerm(expression, variable, true).expression;
        return new TermFlagState(normal, !normal.formatLatex(false).equals(expression.formatLatex(false)));
    }
}
