package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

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
     * Rewrites operands of a product that extractOperand can split into ProductNodes. A split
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
                        if(i-j>=0&&!(t.negated&&o.operands.get(i-j).negative)&&o.operands.get(i-j).kind==ExpressionKind.Number&&t.first instanceof SymbolNode) {
                            o.operands.set(i-j, new ProductNode(t.negated, o.operands.get(i-j), t.first, t.second));
                            o.operands.get(i-j).derivative=d;
                            o.operands.get(i-j).integral=integral;
                            o.operands.get(i-j).variable=s;
                            o.operands.remove(i);
                            // After removing an operand, the loop bound shrinks. The index is not
                            // decremented, so the element that shifts into slot i is skipped in
                            // this pass.
                            --l;
                        } else {
                            o.operands.set(i, new ProductNode(t.negated, null, t.first, t.second));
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
            t.first.derivative=t.first.integral=false;
            ProductNode p=new ProductNode(t.negated, null, t.first, t.second);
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
            TaggedResult w=Messages.normalize(expression0);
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
        ExpressionListFlag t=buildSteps(p.toExpression(), p.name+":", "=0");
        steps.addAll(t.steps);
        return new ExpressionListWithStep(steps, (t.flag?null:t.expression));
    }

}
