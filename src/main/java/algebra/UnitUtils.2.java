package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class UnitUtils {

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
                    if (v.perDiv.size() > 0) {
                        System.exit(12);
                        return null;
                    } else {
                        for (int i = 0; i < v.perMult.size(); i++) {
                            multParams = Lists.listOf();

                            Boolean s2 = Messages.isNegative(v.simple);
                            multParams.add(v.perMult.get(i));
                            // The sign of the shared part is taken from itself and then reapplied,
                            // so every rebuilt product carries that sign explicitly.
                            multParams.add(Messages.applySign(v.simple, s2));

                            result = new OperatorNode(false, "\u22c5", multParams, false);
                            // Keeps the plain product when it cannot be merged into a single
                            // fraction, which is signalled by null.
                            MathNode nResult = Simplifier.combineFractionProduct(result);
                            if (nResult != null)
                                result = nResult;

                            terms2.add(result);
                        }
                    }
                } else
                    terms2.add(v.orig);
            } else if (tp.equals("\u22c5")) {
                // A group is rebuilt only when it has several multipliers or several divisors, or
                // when minus is off. Otherwise the original operand is kept unchanged.
                if (v.perMult.size() > 1 || v.perDiv.size() > 1 || !minus) {
                    // Walks to the longer of the two lists. A missing divisor at position i counts
                    // as 1, so 2 multipliers and 0 divisors give two terms, each with exponent 1.
                    for (int i = 0; i < Math.max(v.perMult.size(), v.perDiv.size()); i++) {
                        multParams = Lists.listOf();

                        Boolean s2 = Messages.isNegative(v.simple);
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
                        if (v.perDiv.size() > i)
                            right = v.perDiv.get(i);
                        else
                            right = new NumberNode(false, 1);

                        // With divisor 1 and f set, the shared part is emitted without "^1". It is
                        // omitted entirely when it is +1 and one is set, which can leave
                        // multParams empty.
                        if (Simplifier2.isPositiveOne(right) && f) {
                            if (!Simplifier2.isPositiveOne(v.simple) || !one)
                                multParams.add(Messages.applySign(v.simple, s2));
                        } else {
                            multParams.add(new OperatorNode(s2, "^",
                                    Lists.listOf(v.simple, right), false));
                        }
                        // An empty factor list adds no term at all, so the iteration contributes
                        // nothing.
                        if (multParams.size() != 0) {
                            result = new OperatorNode(false, "\u22c5", multParams, false);

                            // Try to combine into single fraction
                            MathNode r2 = Simplifier.combineFractionProduct(result);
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
                                            new SimplifyOptions(false, false, false, true, false), false);
                                    if (n != null)
                                        r3.operands.set(0, n);
                                }
                                terms2.add(result);
                            }
                        }
                    }
                } else
                    terms2.add(v.orig);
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
            p = res.guard;
            if (p == null)
                p = new NumberNode(false, 1);
            if (res.inverted)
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
            MathNode aSqrt = new FunctionNode(false, "sqrt", new OperatorNode(false, "+",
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
                newTerms = Lists.listOf(TextBuilders.getAtReverseOffset(t2.operands, 1),
                    Messages.simplifyValue(TextBuilders.getAtReverseOffset(t2.operands, 1)));
            } else if (Simplifier2.isZero(TextBuilders.getAtReverseOffset(t2.operands, 1))) {
                // second is zero
                newTerms = Lists.listOf(t2.operands.get(0));
            } else {
                newTerms = Lists.listOf(new OperatorNode(false, "+",
                        Lists.listOf(t2.operands.get(0), TextBuilders.getAtReverseOffset(t2.operands, 1)), false),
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
                    if (Messages.checkSimple(terms.coefficient, true).flag)
                        continue;

                    if (!terms.coefficient.matches(lists.get(i).simple)) {
                        if (Messages.isSimpleTerm(terms.coefficient) || Messages.isSimpleTerm(lists.get(i).simple)) {
                            // Try to split into common parts
                            res = partitionCommon(terms.coefficient, lists.get(i).simple);
                            if (res.primary.size() > 0) {
                                separator = res.primary.size() == 1 ? res.primary.get(0)
                                    : new OperatorNode(false, "\u22c5", res.primary, false);
                                terms.coefficient = separator;
                                lists.get(i).simple = terms.coefficient;

                                // This operand's own remainder moves into its multiplier.
                                if (res.tertiary.size() > 0) { // update exponent
                                    if (terms.exponent != null)
                                        terms.exponent = appendOperands(terms.exponent, res.tertiary);
                                    else {
                                        terms.exponent = res.tertiary.size() == 1 ? res.tertiary.get(0) :
                                            new OperatorNode(false, "\u22c5", res.tertiary, false);
                                    }
                                }

                                break;
                            }
                        } // if is simple
                    } else // found matching coefficient
                        break;
                } // loop terms

                if (i == lists.size()) { // not found
                    // Create new entry
                    if (expr.operator.equals("\u22c5"))
                        lists.add(new DualExpressionLists((terms.exponent != null ?
                            Lists.listOf(terms.exponent) : Lists.listOf(new NumberNode(false, 1, true))),
                            terms.coefficient,
                            (terms.constant != null ?
                                Lists.listOf(terms.constant) : Lists.listOf(new NumberNode(false, 1, true))), o));
                    else
                        lists.add(new DualExpressionLists((terms.exponent != null ?
                            Lists.listOf(terms.exponent) : Lists.listOf(new NumberNode(false, 1, true))),
                            terms.coefficient,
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
                    lists.get(i).perMult.add(terms.exponent != null ? terms.exponent : new NumberNode(false, 1, true));

                    // Update constant
                    if (expr.operator.equals("\u22c5")) // multiplication
                        lists.get(i).perDiv.add(terms.constant != null ? terms.constant : new NumberNode(false, 1, true));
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

            if (terms2.get(i).perDiv.size() == 1 && terms2.get(i).perDiv.get(0) instanceof NumberNode) {
                NumberNode n = (NumberNode) terms2.get(i).perDiv.get(0);
                if (n.value == 1 && !n.negative)
                    terms2.get(i).perDiv = Lists.listOf();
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
            for (MathNode n : t.perDiv)
                if (n.kind == ExpressionKind.Number && !n.negative && ((NumberNode) n).value == 1) {
                    dHas = true;
                    break;
                }

        return new TermSet(terms2, aHas, dHas);
    }
} // class
