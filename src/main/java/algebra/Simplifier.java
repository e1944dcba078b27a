package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;
import java.util.Iterator;

public class Simplifier {
    /**
     * Returns a pair whose first node is the rebuilt division and whose second is the cancelled
     * factor, or the product of several. When nothing can be cancelled or a guard fails, the first
     * node is null and the second is the division built at the start. Each side is split into
     * numeric factors and symbolic base/exponent factors. Symbolic factors with equal bases are
     * cancelled pairwise, and then the numeric parts are reduced by their gcd.
     */
    public static ExpressionPair2 simplifyDivision(OperatorNode expression, SymbolNode var) throws CalculationException {
        ExpressionKind numberKind = ExpressionKind.Number;
        ExpressionKind operatorKind = ExpressionKind.Operator;
        OperatorNode parsedDivision;
        // Later steps read and change parsedDivision and the terms derived from it, never the
        // expression argument directly; a null expression leaves parsedDivision null.
        if (expression == null) {
            parsedDivision = null;
        } else {
            parsedDivision = new OperatorNode(expression);
        }
        SymbolNode symbol;
        if (var == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(var);
        }
        // Set when at least one symbolic base is cancelled, or when the numbers share a factor
        // other than 0 or ±1; if it stays false, the method returns the division unchanged at the
        // gcd step.
        Boolean changed = Boolean.FALSE;
        if (parsedDivision != null) {
            new OperatorNode(parsedDivision);
        }
        if (!parsedDivision.operator.equals("÷")) {
            return new ExpressionPair2(null, parsedDivision);
        }
        // Only plain binary divisions are handled here; a chained a ÷ b ÷ c is returned untouched,
        // and simplifyFractionSteps splits such chains in its second stage.
        if (parsedDivision.operands.size() != 2) {
            return new ExpressionPair2(null, parsedDivision);
        }
        MathNode left = parsedDivision.operands.get(0);
        MathNode right = (MathNode) TextBuilders.getAtReverseOffset(parsedDivision.operands, 1);
        // leftSide and rightSide gather numeric factors; the Uncommon lists hold symbolic factors
        // as TernaryTerms with a null first part, the base as second and an optional single
        // exponent as third. An ExpressionWithTerm's extra stays null until that factor is
        // cancelled or reduced, and once set it replaces the factor in the rebuilt output.
        ArrayList<ExpressionWithTerm> leftSide = Lists.listOf(new ExpressionWithTerm[0]);
        ArrayList<ExpressionWithTerm> leftSideUncommon = Lists.listOf(new ExpressionWithTerm[0]);
        ArrayList<ExpressionWithTerm> rightSide = Lists.listOf(new ExpressionWithTerm[0]);
        ArrayList<ExpressionWithTerm> rightSideUncommon = Lists.listOf(new ExpressionWithTerm[0]);
        // Collects, in order, the parts divided out of both sides; a gcd is inserted at the front,
        // and the list becomes the second node of the returned pair.
        ArrayList<MathNode> cancelledFactors = Lists.listOf(new MathNode[0]);
        OperatorNode leftProduct;
        TermSet leftFactorSet;
        // A numerator that is itself a product is grouped with collectLikeTerms. Any other
        // numerator counts as one factor: extractFactor splits it into three parts and it is
        // wrapped in a single-entry TermSet, so both branches feed the same classification loop.
        if (left.kind == operatorKind && (leftProduct = (OperatorNode) left).operator.equals("⋅")) {
            leftFactorSet = ExpressionSteps.collectLikeTerms(leftProduct, null);
        } else {
            // extractFactor is asked to split left with respect to "⋅"; its three parts are only
            // repackaged here.
            TernaryTerms terms = ExpressionSteps.extractFactor(left, "⋅", Boolean.FALSE, null);
            DualExpressionLists[] parts = new DualExpressionLists[1];
            MathNode termsFirst = terms.first;
            ArrayList<MathNode> firstList;
            if (termsFirst != null) {
                firstList = Lists.listOf(new MathNode[]{termsFirst});
            } else {
                firstList = Lists.listOf(new MathNode[0]);
            }
            MathNode termsSecond = terms.second;
            MathNode termsThird = terms.third;
            ArrayList<MathNode> thirdList = termsThird != null ? Lists.listOf(new MathNode[]{termsThird}) : Lists.listOf(new MathNode[0]);
            // The first and third parts of extractFactor become one-element lists when present and
            // empty lists otherwise, and the whole operand is passed along as the term's value.
            parts[0] = new DualExpressionLists(firstList, termsSecond, thirdList, left);
            ArrayList<DualExpressionLists> partList = Lists.listOf(parts);
            Boolean flag = Boolean.FALSE;
            leftFactorSet = new TermSet(partList, flag, flag);
        }
        // Bases are normalized before any of them is classified or compared, because the
        // cancellation loop relies on matches() between numerator and denominator bases.
        for (int i = 0; i < leftFactorSet.terms.size(); i++) {
            MathNode normalized = Messages.normalizeExpression(leftFactorSet.terms.get(i).base);
            leftFactorSet.terms.get(i).base = normalized;
        }
        // Classifies each grouped term. A term with a number value goes to leftSide whole.
        // Otherwise its perMult entries move to leftSide as separate factors, and the base with
        // its single exponent goes to leftSideUncommon. A term with more than one exponent
        // abandons the whole simplification.
        for (int i = 0; i < leftFactorSet.terms.size(); i++) {
            DualExpressionLists source = leftFactorSet.terms.get(i);
            MathNode sourceNode = source.value;
            // A term whose whole value is a number node is kept intact as a numeric factor; its
            // exponents are not examined.
            if (sourceNode.kind == numberKind) {
                TernaryTerms terms = new TernaryTerms(null, sourceNode, null);
                leftSide.add(new ExpressionWithTerm(terms, null));
            } else {
                if (source.perMult.size() != 0) {
                    for (MathNode node : source.perMult) {
                        TernaryTerms terms = new TernaryTerms(null, node, null);
                        leftSide.add(new ExpressionWithTerm(terms, null));
                    }
                    // Clearing perMult after its entries were moved keeps each multiplier from
                    // being counted twice.
                    source.perMult = Lists.listOf(new MathNode[0]);
                }
                if (source.perMult.size() > 0 || source.exponents.size() > 1) {
                    return new ExpressionPair2(null, parsedDivision);
                }
                // For a factor x^3 this yields (null, x, 3); for a plain x the exponent part is
                // null.
                MathNode second = source.base;
                // At most one exponent can reach this point; an empty exponent list gives a null
                // exponent.
                MathNode third = source.exponents.size() == 0 ? null : source.exponents.get(0);
                TernaryTerms terms = new TernaryTerms(null, second, third);
                leftSideUncommon.add(new ExpressionWithTerm(terms, null));
            }
        }
        OperatorNode rightProduct;
        TermSet rightFactorSet;
        // The denominator is classified exactly like the numerator, filling rightSide and
        // rightSideUncommon with the same layout and the same early return for terms with several
        // exponents.
        if (right.kind == operatorKind && (rightProduct = (OperatorNode) right).operator.equals("⋅")) {
            rightFactorSet = ExpressionSteps.collectLikeTerms(rightProduct, null);
        } else {
            TernaryTerms terms = ExpressionSteps.extractFactor(right, "⋅", Boolean.FALSE, null);
            DualExpressionLists[] parts = new DualExpressionLists[1];
            MathNode termsFirst = terms.first;
            ArrayList<MathNode> firstList = termsFirst != null ? Lists.listOf(new MathNode[]{termsFirst}) : Lists.listOf(new MathNode[0]);
            MathNode termsSecond = terms.second;
            MathNode termsThird = terms.third;
            ArrayList<MathNode> thirdList = termsThird != null ? Lists.listOf(new MathNode[]{termsThird}) : Lists.listOf(new MathNode[0]);
            parts[0] = new DualExpressionLists(firstList, termsSecond, thirdList, right);
            ArrayList<DualExpressionLists> partList = Lists.listOf(parts);
            Boolean flag = Boolean.FALSE;
            rightFactorSet = new TermSet(partList, flag, flag);
        }
        for (int i = 0; i < rightFactorSet.terms.size(); i++) {
            MathNode normalized = Messages.normalizeExpression(rightFactorSet.terms.get(i).base);
            rightFactorSet.terms.get(i).base = normalized;
        }
        for (int i = 0; i < rightFactorSet.terms.size(); i++) {
            DualExpressionLists source = rightFactorSet.terms.get(i);
            MathNode sourceNode = source.value;
            if (sourceNode.kind == numberKind) {
                TernaryTerms terms = new TernaryTerms(null, sourceNode, null);
                rightSide.add(new ExpressionWithTerm(terms, null));
            } else {
                if (source.perMult.size() != 0) {
                    for (MathNode node : source.perMult) {
                        TernaryTerms terms = new TernaryTerms(null, node, null);
                        rightSide.add(new ExpressionWithTerm(terms, null));
                    }
                    source.perMult = Lists.listOf(new MathNode[0]);
                }
                if (source.perMult.size() > 0 || source.exponents.size() > 1) {
                    return new ExpressionPair2(null, parsedDivision);
                }
                MathNode second = source.base;
                MathNode third = source.exponents.size() == 0 ? null : source.exponents.get(0);
                TernaryTerms terms = new TernaryTerms(null, second, third);
                rightSideUncommon.add(new ExpressionWithTerm(terms, null));
            }
        }
        // cancel factors that share a base between denominator and numerator
        for (int m = 0; m < rightSideUncommon.size(); m++) {
            // Each denominator factor is compared with every numerator factor. A match only needs
            // equal bases; the exponents then decide whether the factor cancels fully or leaves a
            // remaining power on one side.
            ExpressionWithTerm rightItem = rightSideUncommon.get(m);
            for (int n = 0; n < leftSideUncommon.size(); n++) {
                ExpressionWithTerm leftItem = leftSideUncommon.get(n);
                if (rightItem.ternary.second.matches(leftItem.ternary.second)) {
                    // A numerator factor that already has an extra was consumed by an earlier
                    // denominator factor, so a second match for it abandons the whole
                    // simplification instead of cancelling it twice.
                    if (leftItem.extra != null) {
                        return new ExpressionPair2(null, parsedDivision);
                    }
                    changed = Boolean.TRUE;
                    // Taken when at least one side carries an exponent that differs from the
                    // other. When neither has one, or the exponents match, control drops to the
                    // full cancellation below, where both factors become 1.
                    if (leftItem.ternary.third != null || rightItem.ternary.third != null) {
                        MathNode leftExponent = leftItem.ternary.third;
                        if (leftExponent == null || !leftExponent.matches(rightItem.ternary.third)) {
                            TernaryTerms leftTerms = leftItem.ternary;
                            // A missing exponent means power 1, so it is filled in before
                            // subtracting: x ÷ x^3 gets exponents 1 and 3 and a difference of 1 +
                            // (−3).
                            if (leftTerms.third == null) {
                                leftTerms.third = new NumberNode(false, 1.0);
                            }
                            TernaryTerms rightTerms = rightItem.ternary;
                            if (rightTerms.third == null) {
                                rightTerms.third = new NumberNode(false, 1.0);
                            }
                            // negatedRight and exponentDifference only serve the sign test of the
                            // remainder; each branch below builds its own unevaluated exponent sum
                            // for display.
                            MathNode negatedRight = Messages.negate(rightItem.ternary.third);
                            Object precedence = OperatorNode.PRECEDENCE;
                            ArrayList<MathNode> exponentDifference = Lists.listOf(new MathNode[]{leftItem.ternary.third, negatedRight});
                            MathNode finalExp;
                            // Checks whether the numerator exponent minus the denominator exponent
                            // simplifies to something other than zero or a negative value. Example: x^5 ÷ x^2 gives 5
                            // + (−2) = 3, so the numerator keeps x^(5+−2), the denominator factor
                            // becomes 1, and x^2 is recorded as cancelled.
                            MathNode exponentRemainder = Messages.simplifyExpression(new OperatorNode(Boolean.FALSE, "+", exponentDifference, Boolean.FALSE), symbol, Boolean.TRUE).second.toTerm(true).expression;
                            // A zero or negative remainder goes to the else branch, where the
                            // denominator keeps the power. For x^2 ÷ x^5 the remainder is −3, so
                            // the denominator becomes x^(5+−2), the numerator factor becomes 1 and
                            // x^2 is recorded as cancelled.
                            if (!Messages.isZero(exponentRemainder) && !exponentRemainder.negative) {
                                // the numerator keeps the remaining power
                                MathNode negated = Messages.negate(rightItem.ternary.third);
                                ArrayList<MathNode> exponentOperands = Lists.listOf(new MathNode[]{leftItem.ternary.third, negated});
                                OperatorNode exponentSum = new OperatorNode(Boolean.FALSE, "+", exponentOperands, Boolean.FALSE);
                                ArrayList<MathNode> powerOperands = Lists.listOf(new MathNode[]{leftItem.ternary.second, exponentSum.toTerm(false).expression});
                                OperatorNode power = new OperatorNode(Boolean.FALSE, "^", powerOperands, Boolean.FALSE);
                                if (leftItem.ternary.first != null) {
                                    ArrayList<MathNode> productOperands = Lists.listOf(new MathNode[]{leftItem.ternary.first, power});
                                    power = new OperatorNode(Boolean.FALSE, "⋅", productOperands, Boolean.FALSE);
                                }
                                // The numerator factor now shows the power with its reduced
                                // exponent, and the denominator factor is reduced to 1.
                                leftItem.extra = power;
                                rightItem.extra = new NumberNode(false, 1.0);
                                // The cancelled factor shown to the user is the denominator's
                                // whole power. It is written as the bare base when its exponent is
                                // missing or Simplifier2.isPositiveOne accepts it.
                                MathNode rightExponent = rightItem.ternary.third;
                                if (rightExponent != null && !Simplifier2.isPositiveOne(rightExponent)) {
                                    ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{rightItem.ternary.second, rightItem.ternary.third});
                                    finalExp = new OperatorNode(Boolean.FALSE, "^", operands, Boolean.FALSE);
                                } else {
                                    finalExp = rightItem.ternary.second;
                                }
                                if (rightItem.ternary.first != null) {
                                    ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{rightItem.ternary.first, finalExp});
                                    finalExp = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                                }
                            } else {
                                // the denominator keeps the remaining power
                                MathNode negated = Messages.negate(leftItem.ternary.third);
                                ArrayList<MathNode> exponentOperands = Lists.listOf(new MathNode[]{rightItem.ternary.third, negated});
                                OperatorNode exponentSum = new OperatorNode(Boolean.FALSE, "+", exponentOperands, Boolean.FALSE);
                                ArrayList<MathNode> powerOperands = Lists.listOf(new MathNode[]{rightItem.ternary.second, exponentSum.toTerm(false).expression});
                                OperatorNode power = new OperatorNode(Boolean.FALSE, "^", powerOperands, Boolean.FALSE);
                                leftItem.extra = new NumberNode(false, 1.0);
                                if (rightItem.ternary.first != null) {
                                    ArrayList<MathNode> productOperands = Lists.listOf(new MathNode[]{rightItem.ternary.first, power});
                                    power = new OperatorNode(Boolean.FALSE, "⋅", productOperands, Boolean.FALSE);
                                }
                                rightItem.extra = power;
                                MathNode otherExponent = leftItem.ternary.third;
                                if (otherExponent != null && !Simplifier2.isPositiveOne(otherExponent)) {
                                    ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{leftItem.ternary.second, leftItem.ternary.third});
                                    finalExp = new OperatorNode(Boolean.FALSE, "^", operands, Boolean.FALSE);
                                } else {
                                    finalExp = leftItem.ternary.second;
                                }
                                if (leftItem.ternary.first != null) {
                                    ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{leftItem.ternary.first, finalExp});
                                    finalExp = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                                }
                            }
                            // setColor marks both replaced factors for highlighting and the items
                            // are written back at their indices. continue moves on to the next
                            // numerator factor, skipping the full-cancellation code below.
                            cancelledFactors.add(Messages.wrapOutput(finalExp));
                            leftItem.extra.setColor();
                            leftSideUncommon.set(n, leftItem);
                            rightItem.extra.setColor();
                            rightSideUncommon.set(m, rightItem);
                            continue;
                        }
                    }
                    // Full cancellation: equal or absent exponents turn both factors into 1, so
                    // x^2 ÷ x^2 and x ÷ x both end here.
                    rightItem.extra = new NumberNode(false, 1.0, true);
                    rightSideUncommon.set(m, rightItem);
                    leftItem.extra = new NumberNode(false, 1.0, true);
                    leftSideUncommon.set(n, leftItem);
                    MathNode finalExp5;
                    // The cancelled factor is again taken from the denominator side. The power
                    // form is used only when the numerator had an exponent; otherwise the base
                    // alone, with any coefficient, is recorded, so for x·y ÷ x the list receives
                    // x.
                    if (leftItem.ternary.third != null) {
                        MathNode rightExponent = rightItem.ternary.third;
                        if (rightExponent != null && !Simplifier2.isPositiveOne(rightExponent)) {
                            Object precedence = OperatorNode.PRECEDENCE;
                            ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{rightItem.ternary.second, rightItem.ternary.third});
                            finalExp5 = new OperatorNode(Boolean.FALSE, "^", operands, Boolean.FALSE);
                        } else {
                            finalExp5 = rightItem.ternary.second;
                        }
                        if (rightItem.ternary.first != null) {
                            Object precedence = OperatorNode.PRECEDENCE;
                            ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{rightItem.ternary.first, finalExp5});
                            finalExp5 = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                        }
                    } else {
                        TernaryTerms rightTerms = rightItem.ternary;
                        if (rightTerms.first == null) {
                            finalExp5 = rightTerms.second;
                        } else {
                            Object precedence = OperatorNode.PRECEDENCE;
                            ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{rightItem.ternary.first, rightItem.ternary.second});
                            finalExp5 = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                        }
                    }
                    // Each full cancellation adds one entry, wrapped by Messages.wrapOutput like
                    // the partial case.
                    cancelledFactors.add(Messages.wrapOutput(finalExp5));
                }
            }
        }
        // Several numeric numerator factors are shown as their product, and toTerm(true).value
        // gives its numeric value. No numeric factor stands for 1, and a single factor is used as
        // it is; a null value skips the gcd step.
        ArrayList<MathNode> numbersNumerator = Lists.listOf(new MathNode[0]);
        MathNode finalNumerator;
        Double numLeft;
        if (leftSide.size() > 1) {
            for (ExpressionWithTerm number : leftSide) {
                numbersNumerator.add(number.ternary.second);
            }
            Object precedence = OperatorNode.PRECEDENCE;
            Boolean flag = Boolean.FALSE;
            OperatorNode operatorNode = new OperatorNode(flag, "⋅", numbersNumerator, flag);
            finalNumerator = operatorNode;
            numLeft = operatorNode.toTerm(true).value;
        } else if (leftSide.size() == 0) {
            finalNumerator = new NumberNode(false, 1.0);
            numLeft = 1.0;
        } else {
            finalNumerator = leftSide.get(0).ternary.second;
            numLeft = leftSide.get(0).ternary.second.toTerm(true).value;
        }
        ArrayList<MathNode> numbersDenominator = Lists.listOf(new MathNode[0]);
        Double numRight;
        MathNode finalDenominator;
        if (rightSide.size() > 1) {
            for (ExpressionWithTerm number : rightSide) {
                numbersDenominator.add(number.ternary.second);
            }
            Object precedence = OperatorNode.PRECEDENCE;
            Boolean flag = Boolean.FALSE;
            OperatorNode operatorNode = new OperatorNode(flag, "⋅", numbersDenominator, flag);
            finalDenominator = operatorNode;
            numRight = operatorNode.toTerm(true).value;
        } else if (rightSide.size() == 0) {
            finalDenominator = new NumberNode(false, 1.0);
            numRight = 1.0;
        } else {
            finalDenominator = rightSide.get(0).ternary.second;
            numRight = rightSide.get(0).ternary.second.toTerm(true).value;
        }
        // Both numeric values are needed. When either is null, the method reaches its last line
        // and returns the division unchanged, whatever the base cancellation did.
        if (numLeft != null && numRight != null) {
            Double commonFactor = Messages.gcd(numLeft, numRight);
            // A gcd of 0 or ±1 reduces nothing. For 6·x ÷ 4 the gcd is 2: the numeric numerator
            // becomes 3, the numeric denominator 2, and 2 goes first among the cancelled factors.
            // Signs are kept as the negative flag, with the absolute value as the magnitude.
            if (Math.abs(commonFactor.doubleValue()) != 1.0 && commonFactor.doubleValue() != 0.0) {
                changed = Boolean.TRUE;
                Double d1 = numLeft / commonFactor;
                Double d2 = numRight / commonFactor;
                ExpressionWithTerm[] leftItems = new ExpressionWithTerm[1];
                TernaryTerms leftTerms = new TernaryTerms(null, finalNumerator, null);
                NumberNode leftNumber = new NumberNode(d1 < 0.0, Math.abs(d1.doubleValue()), true);
                leftItems[0] = new ExpressionWithTerm(leftTerms, leftNumber);
                // Each side's numeric list is replaced by one item whose extra holds the reduced
                // number, so the rebuild below prints that number instead of the original numeric
                // factors.
                leftSide = Lists.listOf(leftItems);
                ExpressionWithTerm[] rightItems = new ExpressionWithTerm[1];
                TernaryTerms rightTerms = new TernaryTerms(null, finalDenominator, null);
                NumberNode rightNumber = new NumberNode(d2 < 0.0, Math.abs(d2.doubleValue()), true);
                rightItems[0] = new ExpressionWithTerm(rightTerms, rightNumber);
                rightSide = Lists.listOf(rightItems);
                // The gcd goes to the front of the cancelled list, ahead of symbolic factors, with
                // its sign carried in the negative flag.
                cancelledFactors.add(0, new NumberNode(commonFactor < 0.0, Math.abs(commonFactor.doubleValue())));
            }
            if (!changed) {
                return new ExpressionPair2(null, parsedDivision);
            }
            // Rebuilds the numerator from numeric items first, then symbolic ones. An item with
            // extra set contributes that node. Otherwise it contributes its base, raised to its
            // exponent if it has one and multiplied by its coefficient if present. Nodes that
            // needsParentheses flags are wrapped.
            ArrayList<MathNode> leftTemp = Lists.listOf(new MathNode[0]);
            for (ExpressionWithTerm subpart : leftSide) {
                MathNode extra = subpart.extra;
                MathNode result;
                if (extra != null) {
                    if (Messages.needsParentheses(extra)) {
                        result = new ParenthesisNode(Boolean.FALSE, subpart.extra, Boolean.FALSE);
                    } else {
                        result = subpart.extra;
                    }
                } else if (Messages.needsParentheses(subpart.ternary.second)) {
                    result = new ParenthesisNode(Boolean.FALSE, subpart.ternary.second, Boolean.FALSE);
                } else {
                    result = subpart.ternary.second;
                }
                leftTemp.add(result);
            }
            // Symbolic numerator factors follow the numeric ones, in their original order.
            for (ExpressionWithTerm subpart : leftSideUncommon) {
                MathNode extra = subpart.extra;
                MathNode result;
                if (extra != null) {
                    if (Messages.needsParentheses(extra)) {
                        result = new ParenthesisNode(Boolean.FALSE, subpart.extra, Boolean.FALSE);
                    } else {
                        result = subpart.extra;
                    }
                } else {
                    TernaryTerms terms = subpart.ternary;
                    if (terms.third != null) {
                        Object precedence = OperatorNode.PRECEDENCE;
                        ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{subpart.ternary.second, subpart.ternary.third});
                        result = new OperatorNode(Boolean.FALSE, "^", operands, Boolean.FALSE);
                    } else if (Messages.needsParentheses(terms.second)) {
                        result = new ParenthesisNode(Boolean.FALSE, subpart.ternary.second, Boolean.FALSE);
                    } else {
                        result = subpart.ternary.second;
                    }
                    if (subpart.ternary.first != null) {
                        Object precedence = OperatorNode.PRECEDENCE;
                        ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{subpart.ternary.first, result});
                        result = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                    }
                }
                leftTemp.add(result);
            }
            // Cancelled factors leave 1s behind, and all but the first are removed here; a single
            // remaining factor is used without a product around it.
            removeExtraNegatives(leftTemp);
            MathNode finalLeftNode;
            if (leftTemp.size() == 1) {
                finalLeftNode = leftTemp.get(0);
            } else {
                Object precedence = OperatorNode.PRECEDENCE;
                Boolean flag = Boolean.FALSE;
                finalLeftNode = new OperatorNode(flag, "⋅", leftTemp, flag);
            }
            ArrayList<MathNode> rightTemp = Lists.listOf(new MathNode[0]);
            for (ExpressionWithTerm subpart : rightSide) {
                MathNode extra = subpart.extra;
                MathNode r;
                if (extra != null) {
                    if (Messages.needsParentheses(extra)) {
                        r = new ParenthesisNode(Boolean.FALSE, subpart.extra, Boolean.FALSE);
                    } else {
                        r = subpart.extra;
                    }
                } else if (Messages.needsParentheses(subpart.ternary.second)) {
                    r = new ParenthesisNode(Boolean.FALSE, subpart.ternary.second, Boolean.FALSE);
                } else {
                    r = subpart.ternary.second;
                }
                rightTemp.add(r);
            }
            // Denominator symbolic factors follow the numerator rules with one addition: any sum
            // that needsParentheses did not already wrap is parenthesized, so it keeps its
            // grouping when a coefficient is put in front.
            for (ExpressionWithTerm subpart : rightSideUncommon) {
                MathNode extra = subpart.extra;
                if (extra != null) {
                    MathNode r;
                    if (Messages.needsParentheses(extra)) {
                        r = new ParenthesisNode(Boolean.FALSE, subpart.extra, Boolean.FALSE);
                    } else {
                        r = subpart.extra;
                    }
                    rightTemp.add(r);
                } else {
                    TernaryTerms terms = subpart.ternary;
                    MathNode r;
                    if (terms.third != null) {
                        Object precedence = OperatorNode.PRECEDENCE;
                        ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{subpart.ternary.second, subpart.ternary.third});
                        r = new OperatorNode(Boolean.FALSE, "^", operands, Boolean.FALSE);
                    } else if (Messages.needsParentheses(terms.second)) {
                        r = new ParenthesisNode(Boolean.FALSE, subpart.ternary.second, Boolean.FALSE);
                    } else {
                        r = subpart.ternary.second;
                    }
                    if (r.kind == operatorKind && ((OperatorNode) r).operator.equals("+")) {
                        r = new ParenthesisNode(Boolean.FALSE, r, Boolean.FALSE);
                    }
                    if (subpart.ternary.first != null) {
                        Object precedence = OperatorNode.PRECEDENCE;
                        ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{subpart.ternary.first, r});
                        r = new OperatorNode(Boolean.FALSE, "⋅", operands, Boolean.FALSE);
                    }
                    rightTemp.add(r);
                }
            }
            removeExtraNegatives(rightTemp);
            MathNode finalRightNode;
            if (rightTemp.size() == 1) {
                finalRightNode = rightTemp.get(0);
            } else {
                Object precedence = OperatorNode.PRECEDENCE;
                Boolean flag = Boolean.FALSE;
                finalRightNode = new OperatorNode(flag, "⋅", rightTemp, flag);
            }
            Object precedence = OperatorNode.PRECEDENCE;
            ArrayList<MathNode> operands = Lists.listOf(new MathNode[]{finalLeftNode, finalRightNode});
            OperatorNode div = new OperatorNode(Boolean.FALSE, "÷", operands, Boolean.FALSE);
            // A change without any recorded cancelled factor is still reported as no
            // simplification.
            if (cancelledFactors.size() == 0) {
                return new ExpressionPair2(null, parsedDivision);
            }
            MathNode finalNode;
            // One cancelled factor is returned as it is; several are joined into a product, with
            // the gcd first when there is one.
            if (cancelledFactors.size() == 1) {
                finalNode = cancelledFactors.get(0);
            } else {
                Boolean flag = Boolean.FALSE;
                finalNode = new OperatorNode(flag, "⋅", cancelledFactors, flag);
            }
            // Success returns the new division first and the cancelled factors second.
            return new ExpressionPair2(div, finalNode);
        }
        return new ExpressionPair2(null, parsedDivision);
    }

    /**
     * For a division flagged derivative or integral whose numerator Simplifier2.isOne accepts,
     * rewrites 1 ÷ d as d with a negated exponent and moves the flags and integration variable
     * onto it; returns null for any other node. It handles three forms of d: a SubtermNode, a "^"
     * operator, and anything else, which is wrapped in a new power with exponent −1.
     */
    public static MathNode simplifyReciprocalProduct(OperatorNode nodeLink) {
        OperatorNode op = new OperatorNode(nodeLink);
        Boolean isDerivative = op.derivative;
        Boolean isIntegral = op.integral;
        // Both flags are read from op before any change, and the rewrite needs exactly two
        // operands.
        if (op.operator.equals("÷") && op.operands.size() == 2 && (isDerivative || isIntegral)) {
            ArrayList<MathNode> operands = op.operands;
            boolean negative = false;
            if (Simplifier2.isOne(operands.get(0))) {
                ArrayList<MathNode> denominatorOperands = op.operands;
                boolean flag = true;
                // A SubtermNode has its exponent's sign flag flipped in place, so x^2 becomes
                // x^(−2); one without an exponent gets −1.
                if (TextBuilders.getAtReverseOffset(denominatorOperands, 1) instanceof SubtermNode) {
                    SubtermNode subterm = (SubtermNode) TextBuilders.getAtReverseOffset(op.operands, 1);
                    if (subterm.hasExponent()) {
                        subterm.exponent.negative ^= true;
                    } else {
                        subterm.exponent = new NumberNode(true, 1.0);
                    }
                    // The result's sign combines the signs of numerator and denominator: it is
                    // negative when exactly one of them is, so −1 ÷ (−x) gives a positive x^(−1).
                    if (op.operands.get(0).negative) {
                        if (!subterm.negative) {
                            negative = true;
                        }
                    } else {
                        negative = subterm.negative;
                    }
                    subterm.negative = negative;
                    // Flags are only ever switched on. Derivative and integral become true when
                    // the division had them and are otherwise left as they were, and the
                    // division's variable is copied only for integrals.
                    subterm.derivative = isDerivative.booleanValue() ? true : subterm.derivative;
                    subterm.integral = !isIntegral.booleanValue() ? subterm.integral : flag;
                    subterm.variable = isIntegral.booleanValue() ? op.variable : subterm.variable;
                    return subterm;
                }
                if (TextBuilders.getAtReverseOffset(op.operands, 1) instanceof OperatorNode) {
                    OperatorNode merger = (OperatorNode) TextBuilders.getAtReverseOffset(op.operands, 1);
                    if (merger.operator.equals("^")) {
                        // The exponent e is replaced by the fTerm of Simplifier2.normalizeSign
                        // applied to the product (−1)·e, so x^3 gets an exponent built from
                        // (−1)·3.
                        merger.operands.set(1,
                                Simplifier2.normalizeSign(new OperatorNode(Boolean.FALSE, "⋅",
                                        Lists.listOf(new MathNode[]{new NumberNode(true, 1.0), (MathNode) TextBuilders.getAtReverseOffset(merger.operands, 1)}), Boolean.FALSE)).fTerm);
                        if (op.operands.get(0).negative) {
                            if (!merger.negative) {
                                negative = true;
                            }
                        } else {
                            negative = merger.negative;
                        }
                        merger.negative = negative;
                        merger.derivative = isDerivative.booleanValue() ? true : merger.derivative;
                        merger.integral = !isIntegral.booleanValue() ? merger.integral : flag;
                        merger.variable = isIntegral.booleanValue() ? op.variable : merger.variable;
                        return merger;
                    }
                }
                // Fallback: d becomes d^(−1), carrying the numerator's sign; the exponent is a
                // NumberNode with its negative flag set and magnitude 1.
                MathNode finalResult = new OperatorNode(Boolean.valueOf(op.operands.get(0).negative), "^",
                        Lists.listOf(new MathNode[]{(MathNode) TextBuilders.getAtReverseOffset(op.operands, 1), new NumberNode(true, 1.0)}), Boolean.FALSE);
                finalResult.derivative = isDerivative.booleanValue() ? true : finalResult.derivative;
                finalResult.integral = !isIntegral.booleanValue() ? finalResult.integral : flag;
                finalResult.variable = isIntegral.booleanValue() ? op.variable : finalResult.variable;
                return finalResult;
            }
        }
        // null tells the caller that no reciprocal rewrite applies.
        return null;
    }

    /**
     * Converts a number into the division numerator ÷ 10^digits, where digits counts how many
     * times the value was multiplied by 10 before MathUtils.isFinite accepted the rounded result.
     * Returns null when no multiplication was needed. The numerator is built from the original
     * value, not the scaled one.
     */
    public static MathNode toScientificForm(NumberNode number) {
        boolean colored = number.colored;
        boolean negative = number.negative;
        double value = number.value;
        boolean wrapped = number.wrapped;
        boolean integral = number.integral;
        if (number.variable != null) {
            new String(number.variable);
        }
        boolean derivative = number.derivative;
        ExpressionKind kind = number.kind;
        // digits and scaled are boxed Doubles updated together: after k passes scaled is
        // value·10^k and digits is k.
        Double digits = 0.0;
        Double scaled = value;
        // shift the decimal point until the rounded value is whole
        while (!MathUtils.isFinite(MathUtils.roundToSignificant(scaled, Settings3.instance.precision, false))) {
            scaled = scaled * 10.0;
            digits = digits + 1.0;
        }
        // Zero passes means MathUtils.isFinite already accepted the rounded value, so no fraction
        // is produced.
        if (digits.doubleValue() == 0.0) {
            return null;
        }
        Double denominator = Math.pow(10.0, digits);
        // The sign lives in the negative flag, so it is applied here. For value 0.25 with the flag
        // set and two passes, the numerator is 100·(−0.25) = −25, and the fraction is −25 ÷ 100,
        // the minus held as the numerator node's flag with 25 as its magnitude.
        double signedValue = (negative ? -1 : 1) * value;
        Double numerator = denominator * signedValue;
        return new OperatorNode(Boolean.FALSE, "÷",
                Lists.listOf(new MathNode[]{new NumberNode(numerator.doubleValue() < 0.0, Math.abs(numerator.doubleValue())),
                        new NumberNode(false, denominator.doubleValue())}), Boolean.TRUE);
    }

    /**
     * Moves the plain operands of a product into the numerators of its fractions. Returns the
     * rewritten node, or null when the product holds no fraction or nothing would move. Operands
     * before a fraction join that fraction's numerator, and operands after the last fraction join
     * the last numerator. For a·(b÷c)·d the result is ((a·b)·d) ÷ c; several fractions are
     * returned as their product.
     */
    public static MathNode combineFractionProduct(OperatorNode sourceNode) {
        OperatorNode node1;
        if (sourceNode == null) {
            node1 = null;
        } else {
            node1 = new OperatorNode(sourceNode);
        }
        // Only products are handled; the input is read through node1 and then temp2, a second node
        // built from it whose operand list the loop empties.
        if (!node1.operator.equals("⋅")) {
            return null;
        }
        OperatorNode temp2 = new OperatorNode(node1);
        ArrayList<OperatorNode> fractions = Lists.listOf(new OperatorNode[0]);
        ArrayList<MathNode> otherOperands = Lists.listOf(new MathNode[0]);
        Boolean combined = Boolean.FALSE;
        // Consumes temp2's operands from the front, so each operand is visited once and in order;
        // otherOperands collects the non-fraction operands seen since the last fraction.
        while (!temp2.operands.isEmpty()) {
            OperatorNode fraction;
            if (temp2.operands.get(0) instanceof OperatorNode && (fraction = (OperatorNode) temp2.operands.get(0)).operator.equals("÷")) {
                // A fraction with pending operands before it absorbs them. Its numerator becomes
                // the product of those operands and the old numerator, which is parenthesized when
                // needsParentheses asks, and combined records the change.
                if (otherOperands.size() != 0) {
                    combined = Boolean.TRUE;
                    otherOperands.add(Messages.needsParentheses(fraction.operands.get(0)).booleanValue()
                            ? new ParenthesisNode(Boolean.FALSE, fraction.operands.get(0), Boolean.FALSE)
                            : (MathNode) fraction.operands.get(0));
                    fraction.operands.set(0, new OperatorNode(Boolean.FALSE, "⋅", otherOperands, Boolean.TRUE));
                    otherOperands = Lists.listOf(new MathNode[0]);
                }
                fractions.add(fraction);
            } else {
                otherOperands.add(temp2.operands.get(0));
            }
            temp2.operands.remove(0);
        }
        // Operands left after the last fraction are put behind that fraction's numerator, which is
        // parenthesized only when it is a sum, and the product becomes the new numerator; a
        // product without any fraction returns null.
        if (otherOperands.size() != 0) {
            if (fractions.size() != 0) {
                MathNode plusLeft = ((OperatorNode) TextBuilders.getAtReverseOffset(fractions, 1)).operands.get(0);
                Boolean flag;
                otherOperands.add(0, plusLeft instanceof OperatorNode && ((OperatorNode) plusLeft).operator.equals("+")
                        ? new ParenthesisNode(flag = Boolean.FALSE, plusLeft, flag) : plusLeft);
                fractions.get(fractions.size() - 1).operands.set(0, new OperatorNode(Boolean.FALSE, "⋅", otherOperands, Boolean.TRUE));
                Lists.listOf(new MathNode[0]);
                return fractions.size() == 1 ? (MathNode) fractions.get(0)
                        : new OperatorNode(Boolean.FALSE, "⋅", MathNode.castList(fractions), Boolean.FALSE);
            }
            return null;
        }
        // Without trailing operands the rewrite counts only if some fraction absorbed leading
        // operands, so a product made only of fractions returns null.
        if (fractions.size() != 0 && combined) {
            return fractions.size() == 1 ? (MathNode) fractions.get(0)
                    : new OperatorNode(Boolean.FALSE, "⋅", MathNode.castList(fractions), Boolean.FALSE);
        }
        return null;
    }

    /**
     * Splits a division flagged derivative or integral into a product, so the flag can sit on one
     * factor. Returns null unless the node is a two-operand "÷" with one of the flags and a
     * numerator that Simplifier2.isOne rejects. With distribute set and a product numerator,
     * factors whose differentiate flag is true are pulled out in front; otherwise the whole
     * numerator is pulled out and 1 ÷ denominator remains.
     */
    public static OperatorNode simplifyDenominator(OperatorNode equation, Boolean distribute, SymbolNode rhsNode) {
        OperatorNode op = new OperatorNode(equation);
        SymbolNode symbol;
        if (rhsNode == null) {
            symbol = null;
        } else {
            symbol = new SymbolNode(rhsNode);
        }
        Boolean isDerivative = op.derivative;
        Boolean isIntegral = op.integral;
        // Both flags are kept in locals, so the assignments below test the division's original
        // flags even after the copy's flags are cleared.
        if (!op.derivative && !op.integral) {
            return null;
        }
        if (!op.operator.equals("÷")) {
            return null;
        }
        if (op.operands.size() != 2) {
            return null;
        }
        // A numerator that Simplifier2.isOne accepts is not split, since the division is already
        // of the form 1 ÷ d.
        if (Simplifier2.isOne(op.operands.get(0))) {
            return null;
        }
        // denominator holds the whole division from op.copy(); its numerator is replaced below,
        // and it becomes the second factor of the result.
        OperatorNode denominator = (OperatorNode) op.copy();
        // move the factors of a product numerator that depend on the variable in front of the fraction
        if (distribute && op.operands.get(0) instanceof OperatorNode) {
            OperatorNode left = (OperatorNode) op.operands.get(0);
            MathNode leftNode = left;
            if (left.operator.equals("⋅")) {
                ArrayList<MathNode> temp = Lists.listOf(new MathNode[0]);
                int i = 0;
                // Factors are removed in place from op's numerator product; i advances only when
                // the current factor stays, because remove shifts the next factor into slot i.
                while (i < left.operands.size()) {
                    if (left.operands.get(i).differentiate(symbol, false).flag) {
                        temp.add(left.operands.get(i));
                        left.operands.remove(i);
                        continue;
                    }
                    i++;
                }
                // If every factor was pulled out, 1 is left as the numerator, so the division
                // keeps two operands.
                if (left.operands.size() == 0) {
                    left.operands.add(new NumberNode(false, 1.0));
                }
                // A single remaining factor replaces the product; the flags are cleared on the
                // division because they move to the pulled-out factors.
                denominator.operands.set(0, left.operands.size() == 1 ? left.operands.get(0) : leftNode);
                denominator.derivative = isDerivative.booleanValue() ? false : denominator.derivative;
                denominator.integral = isIntegral.booleanValue() ? false : denominator.integral;
                MathNode dif1;
                if (temp.size() == 1) {
                    dif1 = temp.get(0);
                } else {
                    Boolean flag;
                    dif1 = new OperatorNode(flag = Boolean.FALSE, "⋅", temp, flag);
                }
                // The pulled-out part receives the flags and, for integrals, the division's
                // variable. Example: with a derivative flag on (x·2) ÷ y and differentiate marking
                // only x, the result is x · (2 ÷ y) with the derivative flag on x.
                dif1.derivative = isDerivative.booleanValue() ? true : denominator.derivative;
                dif1.integral = isIntegral.booleanValue() ? true : denominator.integral;
                dif1.variable = isIntegral.booleanValue() ? op.variable : dif1.variable;
                // The result is the pulled-out factors times the reduced division, with no flag on
                // the product itself.
                return new OperatorNode(Boolean.FALSE, "⋅", Lists.listOf(new MathNode[]{dif1, denominator}), Boolean.FALSE);
            }
        }
        // Whole-numerator form: the numerator, taken through copy(), is parenthesized if it is a
        // sum, so f ÷ g becomes f · (1 ÷ g).
        MathNode result = op.operands.get(0).copy();
        if (result instanceof OperatorNode && ((OperatorNode) result).operator.equals("+")) {
            Boolean flag;
            result = new ParenthesisNode(flag = Boolean.FALSE, result, flag);
        }
        // With a derivative flag, distribute decides which factor carries it: the numerator when
        // distribute is true, the 1 ÷ g factor when it is false. The integral flag moves from the
        // division to the whole product, together with the symbol's name as the variable.
        result.derivative = isDerivative.booleanValue() ? distribute.booleanValue() : result.derivative;
        denominator.integral = false;
        denominator.operands.set(0, new NumberNode(false, 1.0));
        denominator.derivative = isDerivative.booleanValue() ? !distribute.booleanValue() : denominator.derivative;
        OperatorNode product = new OperatorNode(Boolean.FALSE, "⋅", Lists.listOf(new MathNode[]{result, denominator}), Boolean.FALSE);
        product.integral = isIntegral;
        product.variable = symbol.name;
        return product;
    }

    /**
     * Writes |num| as a product of prime factors in which each full group of root equal primes
     * becomes prime^root. Returns null when |num| is below 3, has fewer than two prime factors, or
     * no group was formed. A negative num gets a leading −1 factor.
     */
    public static OperatorNode primeFactorRoot(int num, Double root) {
        // An |num| below 3 has no repeated prime factor to group.
        if (Math.abs(num) < 3) {
            return null;
        }
        ArrayList<Integer> factors = Messages.primeFactors(Math.abs(num));
        if (factors.size() < 2) {
            return null;
        }
        ArrayList<MathNode> terms = Lists.listOf(new MathNode[0]);
        double count = 0.0;
        Boolean changed = Boolean.FALSE;
        int prime = 0;
        // Equal primes are counted as runs by comparing each factor with the previous one, so the
        // list from Messages.primeFactors must keep equal primes next to each other; prime 0 means
        // that no run has started yet.
        for (Integer factor : factors) {
            int value = factor;
            if (value != prime) {
                if (prime != 0) {
                    // A run shorter than root stays as repeated single primes; a longer one
                    // becomes floor(count/root) powers plus count mod root single primes. Example:
                    // if 72 with root 2 yields factors 2,2,2,3,3, the result is 2^2 · 2 · 3^2.
                    if (count < root) {
                        for (int i = 0; i < (int) count; i++) {
                            terms.add(new NumberNode(false, prime));
                        }
                    } else {
                        // changed records that a prime^root power was produced while closing a
                        // run.
                        changed = Boolean.TRUE;
                        double power = Math.floor(count / root);
                        double remainder = count % root;
                        for (int i = 0; i < (int) power; i++) {
                            terms.add(new OperatorNode(Boolean.FALSE, "^",
                                    Lists.listOf(new MathNode[]{new NumberNode(false, prime), new NumberNode(false, root.doubleValue())}), Boolean.FALSE));
                        }
                        for (int i = 0; i < (int) remainder; i++) {
                            terms.add(new NumberNode(false, prime));
                        }
                    }
                }
                prime = value;
                count = 1.0;
                continue;
            }
            count += 1.0;
        }
        // The last run has no following prime to close it, so it is emitted after the loop by the
        // same rules.
        if (count < root) {
            for (int i = 0; i < (int) count; i++) {
                terms.add(new NumberNode(false, prime));
            }
        } else {
            double power = Math.floor(count / root);
            double remainder = count % root;
            for (int i = 0; i < (int) power; i++) {
                terms.add(new OperatorNode(Boolean.FALSE, "^",
                        Lists.listOf(new MathNode[]{new NumberNode(false, prime), new NumberNode(false, root.doubleValue())}), Boolean.FALSE));
            }
            for (int i = 0; i < (int) remainder; i++) {
                terms.add(new NumberNode(false, prime));
            }
        }
        // The sign is kept as a separate −1 factor, because the factoring used |num|.
        if (num < 0) {
            terms.add(0, new NumberNode(true, 1.0));
        }
        // Without a grouped power the factorization brings nothing new, so null is returned.
        if (changed) {
            return new OperatorNode(Boolean.FALSE, "⋅", terms, Boolean.TRUE);
        }
        return null;
    }

    /**
     * Performs one round of fraction simplification on expr and returns the recorded steps, the
     * resulting expression and a flag that is true only when Simplifier2.simplifyFurther reports
     * its own flag. zeroIsError skips the first four stages and the sum stages, and rootSymbol is
     * the variable that tells constant terms from variable ones. keepDenominatorProduct makes the
     * sum stages treat every sum as if it sat inside a division, requireNonJoint restricts which
     * fractions those stages may pair, and displaySteps enables the split pass of the reduction
     * loop.
     */
    public static ExpressionWithFlag2 simplifyFractionSteps(MathNode expr, Boolean keepDenominatorProduct, SymbolNode rootSymbol, Boolean requireNonJoint, Boolean zeroIsError, boolean displaySteps) throws CalculationException {
        ResultMode errorOrResult = ResultMode.ErrorOrResult;
        TraversalOrder preOrder = TraversalOrder.PreOrder;
        TraversalOrder postOrder = TraversalOrder.PostOrder;
        StepType text = StepType.Text;
        // All stages work on expr.copy() with colors cleared, so highlighting from earlier rounds
        // does not carry into the new steps.
        MathNode derivativeLink = expr.copy();
        SymbolNode root;
        if (rootSymbol == null) {
            root = null;
        } else {
            root = new SymbolNode(rootSymbol);
        }
        derivativeLink.clearColor();
        // steps accumulates every OutputItem of this call; each stage adds its entry only when it
        // changed something.
        ArrayList<OutputItem> steps = Lists.listOf(new OutputItem[0]);
        Boolean processed = Boolean.FALSE;
        MathNode lastReplacement;
        // With zeroIsError set, only stage five, the reduction phase and simplifyFurther run.
        if (!zeroIsError) {
            System.out.println("    Divsimp 1");
            // turn decimal numbers into fractions
            ValueArray state1 = new ValueArray(new Object[]{processed});
            // Pre-order pass that replaces number nodes with toScientificForm fractions. Unlike
            // the next stages it does not end the call after a change, so its step is followed by
            // whatever the later stages do.
            MathNode step1 = Lists.traverse(derivativeLink, preOrder, new Processor() {
                @Override
                public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) {
                    Boolean found = (Boolean) state.values[0];
                    if (node instanceof NumberNode) {
                        NumberNode number = (NumberNode) node.copy();
                        // Only numbers that MathUtils.isFinite rejects and that lie strictly
                        // between −9.223372036854776E18 and 9.223372036854776E18 are converted;
                        // values[0] turns true only when toScientificForm returned a fraction.
                        if (!MathUtils.isFinite(number.value)) {
                            double value = number.value;
                            if (value > -9.223372036854776E18 && value < 9.223372036854776E18) {
                                MathNode fraction = Simplifier.toScientificForm(number);
                                Boolean nowFound = fraction != null ? true : found.booleanValue();
                                state.values[0] = nowFound;
                                return new Pair<>(state, fraction != null ? fraction : node);
                            }
                        }
                    }
                    state.values[0] = found;
                    return new Pair<>(state, node);
                }
            }, state1);
            processed = (Boolean) state1.values[0];
            // processed becomes true when any number was converted; that step is recorded, colors
            // are cleared for the following stages, and processed is reset before stage two.
            if (processed) {
                step1 = Messages.wrapOutput(step1);
                steps.add(new OutputItem(Messages.getMessage("divisionhelpers_1"), step1, text, "=", Messages.getMessage("divisionhelpers_2")));
                step1.clearColor();
                processed = Boolean.FALSE;
            }
            System.out.println("    Divsimp 2");
            // split chained divisions and pull fraction numerators out of a fraction
            ValueArray state2 = new ValueArray(new Object[]{processed, null});
            // Post-order pass over divisions. A chain of more than two operands is split into the
            // leading division times 1 ÷ last operand. A binary division whose numerator is itself
            // a fraction, or a product holding one, has that numerator moved out in front.
            // values[0] records whether any node was replaced and values[1] holds the latest
            // replacement.
            MathNode step2 = Lists.traverse(step1, postOrder, new Processor() {
                @Override
                public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) throws CalculationException {
                    Object[] values = state.values;
                    Boolean found = (Boolean) values[0];
                    MathNode replacement = (MathNode) values[1];
                    if (node instanceof OperatorNode) {
                        OperatorNode division = (OperatorNode) node;
                        if (division.operator.equals("÷")) {
                            OperatorNode copy = new OperatorNode(division);
                            if (copy.operator.equals("÷")) {
                                if (copy.operands.size() != 2) {
                                    // One operand, or none, cannot form a division and raises
                                    // DivisionIncomplete.
                                    if (copy.operands.size() <= 2) {
                                        throw new CalculationException(ErrorCode.DivisionIncomplete);
                                    }
                                    ArrayList<MathNode> operands = copy.operands;
                                    // splitIndex = size − 2 puts every operand except the last
                                    // into the leading division: a ÷ b ÷ c becomes (a ÷ b) · (1 ÷
                                    // c), with the leading part colored.
                                    int splitIndex = operands.size() - 2;
                                    MathNode leading = new OperatorNode(Boolean.FALSE, "÷",
                                            (splitIndex >= 0 && splitIndex < operands.size() - 1
                                                    ? new TwoExpressionLists(new ArrayList<>(operands.subList(0, splitIndex + 1)),
                                                    new ArrayList<>(operands.subList(splitIndex + 1, operands.size()))) : null).firstList, Boolean.FALSE);
                                    leading.colored = true;
                                    replacement = new OperatorNode(Boolean.FALSE, "⋅",
                                            Lists.listOf(new MathNode[]{leading,
                                                    new OperatorNode(Boolean.FALSE, "÷",
                                                            Lists.listOf(new MathNode[]{new NumberNode(false, 1.0), (MathNode) TextBuilders.getAtReverseOffset(copy.operands, 1)}),
                                                            Boolean.FALSE)}), Boolean.FALSE);
                                } else {
                                    // Binary division: check whether its numerator itself holds a
                                    // fraction.
                                    MathNode numerator = copy.operands.get(0);
                                    Boolean movable = Boolean.FALSE;
                                    // The numerator can move out when it is a division, or a
                                    // product with at least one factor that matchFraction accepts;
                                    // any other numerator leaves the node as it is.
                                    if (numerator instanceof OperatorNode) {
                                        OperatorNode numeratorOp = (OperatorNode) numerator;
                                        if (numeratorOp.operator.equals("÷")) {
                                            movable = Boolean.TRUE;
                                        } else if (numeratorOp.operator.equals("⋅")) {
                                            Iterator<MathNode> iterator = numeratorOp.operands.iterator();
                                            while (iterator.hasNext()) {
                                                if (Messages.matchFraction(iterator.next(), Boolean.TRUE).matched) {
                                                    movable = Boolean.TRUE;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // n ÷ d becomes n · (1 ÷ d) with n colored, so (a ÷ b) ÷ c
                                    // turns into (a ÷ b) · (1 ÷ c).
                                    if (movable) {
                                        MathNode moved = copy.operands.get(0);
                                        moved.setColor();
                                        OperatorNode reciprocal = new OperatorNode(copy);
                                        reciprocal.operands.set(0, new NumberNode(false, 1.0));
                                        replacement = new OperatorNode(Boolean.FALSE, "⋅", Lists.listOf(new MathNode[]{moved, reciprocal}), Boolean.FALSE);
                                    } else {
                                        replacement = null;
                                    }
                                }
                            } else {
                                replacement = null;
                            }
                            // A replacement sets values[0] and stores itself in values[1]; after
                            // the pass these values seed the next stage's state.
                            if (replacement != null) {
                                state.values[0] = Boolean.TRUE;
                                state.values[1] = replacement;
                                return new Pair<>(state, replacement);
                            }
                        }
                    }
                    state.values[0] = found;
                    state.values[1] = replacement;
                    return new Pair<>(state, node);
                }
            }, state2);
            // found2 and replacement2 seed stage three; found2 is false whenever stage three runs,
            // because a true value returns first.
            Object[] values2 = state2.values;
            Boolean found2 = (Boolean) values2[0];
            MathNode replacement2 = (MathNode) values2[1];
            // Stages two to five each end the call once they change something, returning the
            // wrapped tree with one new step and a false flag.
            if (found2) {
                MathNode finalResult = Messages.wrapOutput(step2);
                steps.add(new OutputItem(Messages.getMessage("divisionhelpers_3"), finalResult, text, "=", Messages.getMessage("divisionhelpers_4")));
                return new ExpressionWithFlag2(steps, finalResult, Boolean.FALSE);
            }
            System.out.println("    Divsimp 3");
            // a fraction in the denominator is flipped into a product
            ValueArray state3 = new ValueArray(new Object[]{found2, replacement2});
            // Post-order pass: a division whose last operand matchFraction accepts as a
            // two-operand fraction has that fraction flipped and the division's last operand set
            // to 1. So a ÷ (b ÷ c) becomes (a ÷ 1) · (c ÷ b), with the flipped fraction colored.
            MathNode step3 = Lists.traverse(step2, postOrder, new Processor() {
                @Override
                public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) throws CalculationException {
                    Object[] values = state.values;
                    Boolean found = (Boolean) values[0];
                    MathNode replacement = (MathNode) values[1];
                    if (node instanceof OperatorNode) {
                        OperatorNode division = (OperatorNode) node;
                        if (division.operator.equals("÷")) {
                            replacement = null;
                            OperatorNode copy = new OperatorNode(division);
                            if (copy.operator.equals("÷")) {
                                // Fewer than two operands cannot form a division and raise
                                // DivisionIncomplete here too.
                                if (copy.operands.size() < 2) {
                                    throw new CalculationException(ErrorCode.DivisionIncomplete);
                                }
                                FractionMatch match = Messages.matchFraction((MathNode) TextBuilders.getAtReverseOffset(copy.operands, 1), Boolean.TRUE);
                                if (match.matched && match.fraction.operands.size() == 2) {
                                    MathNode first = match.fraction.operands.get(0);
                                    ArrayList<MathNode> fractionOperands = match.fraction.operands;
                                    // Swaps the fraction's operands in place through the saved
                                    // first operand, turning b ÷ c into c ÷ b.
                                    fractionOperands.set(0, fractionOperands.get(1));
                                    match.fraction.operands.set(1, first);
                                    match.fraction.colored = true;
                                    ArrayList<MathNode> operands = copy.operands;
                                    operands.set(operands.size() - 1, new NumberNode(false, 1.0));
                                    replacement = new OperatorNode(Boolean.FALSE, "⋅", Lists.listOf(new MathNode[]{copy, match.fraction}), Boolean.TRUE);
                                }
                            }
                            if (replacement != null) {
                                state.values[0] = Boolean.TRUE;
                                state.values[1] = replacement;
                                return new Pair<>(state, replacement);
                            }
                        }
                    }
                    state.values[0] = found;
                    state.values[1] = replacement;
                    return new Pair<>(state, node);
                }
            }, state3);
            Object[] values3 = state3.values;
            Boolean found3 = (Boolean) values3[0];
            MathNode replacement3 = (MathNode) values3[1];
            if (found3) {
                MathNode finalResult = Messages.wrapOutput(step3);
                steps.add(new OutputItem(Messages.getMessage("divisionhelpers_5"), finalResult, text, "=", Messages.getMessage("divisionhelpers_6")));
                return new ExpressionWithFlag2(steps, finalResult, Boolean.FALSE);
            }
            System.out.println("    Divsimp 4");
            // several fractions in one product are joined into a single fraction
            ValueArray state4 = new ValueArray(new Object[]{found3, replacement3});
            // Post-order pass over products: fraction operands are taken out and, when more than
            // one was found, joined into one fraction whose numerator and denominator are the
            // products of the parts. The joined fraction is appended after the remaining operands.
            derivativeLink = Lists.traverse(step3, postOrder, new Processor() {
                @Override
                public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) {
                    Object[] values = state.values;
                    Boolean found = (Boolean) values[0];
                    MathNode replacement = (MathNode) values[1];
                    if (node instanceof OperatorNode) {
                        OperatorNode product = (OperatorNode) node;
                        if (product.operator.equals("⋅")) {
                            OperatorNode copy = new OperatorNode(product);
                            replacement = null;
                            if (copy.operator.equals("⋅")) {
                                OperatorNode remaining = new OperatorNode(copy);
                                MathNode remainingNode = remaining;
                                ArrayList<OperatorNode> fractions = Lists.listOf(new OperatorNode[0]);
                                Boolean combined = Boolean.FALSE;
                                boolean malformed = false;
                                int i = 0;
                                // Each pass inspects the operand at index 0 and, when it is a
                                // two-operand "÷", removes the operand at index i. An OperatorNode
                                // at index 0 with an operand count other than two marks the
                                // product malformed, and then no rewrite happens. For
                                // (p÷q)·(r÷s)·x the two leading fractions are taken out, and the
                                // product becomes x·((p·r)÷(q·s)).
                                while (i < remaining.operands.size()) {
                                    if (remaining.operands.get(0) instanceof OperatorNode) {
                                        OperatorNode operand = (OperatorNode) remaining.operands.get(0);
                                        if (operand.operands.size() != 2) {
                                            malformed = true;
                                            break;
                                        }
                                        if (operand.operator.equals("÷")) {
                                            fractions.add(operand);
                                            remaining.operands.remove(i);
                                            continue;
                                        }
                                    }
                                    i++;
                                }
                                if (!malformed) {
                                    // A single fraction in a product is left alone; joining needs
                                    // two or more.
                                    if (fractions.size() > 1) {
                                        combined = Boolean.TRUE;
                                        ArrayList<MathNode> numerators = Lists.listOf(new MathNode[0]);
                                        ArrayList<MathNode> denominators = Lists.listOf(new MathNode[0]);
                                        // Numerators and denominators that needsParentheses flags
                                        // are wrapped before being multiplied.
                                        for (OperatorNode fraction : fractions) {
                                            numerators.add(Messages.needsParentheses(fraction.operands.get(0)).booleanValue()
                                                    ? new ParenthesisNode(Boolean.FALSE, fraction.operands.get(0), Boolean.FALSE)
                                                    : (MathNode) fraction.operands.get(0));
                                            denominators.add(Messages.needsParentheses((MathNode) TextBuilders.getAtReverseOffset(fraction.operands, 1)).booleanValue()
                                                    ? new ParenthesisNode(Boolean.FALSE, (MathNode) TextBuilders.getAtReverseOffset(fraction.operands, 1), Boolean.FALSE)
                                                    : (MathNode) TextBuilders.getAtReverseOffset(fraction.operands, 1));
                                        }
                                        remaining.operands.add(new OperatorNode(Boolean.FALSE, "÷",
                                                Lists.listOf(new MathNode[]{numerators.size() == 1 ? numerators.get(0)
                                                        : new OperatorNode(Boolean.FALSE, "⋅", numerators, Boolean.TRUE),
                                                        denominators.size() == 1 ? denominators.get(0)
                                                                : new OperatorNode(Boolean.FALSE, "⋅", denominators, Boolean.TRUE)}),
                                                Boolean.FALSE));
                                    }
                                    // If the joined fraction is the only operand left, it replaces
                                    // the product itself; otherwise the product with the new
                                    // fraction at its end is used.
                                    if (combined) {
                                        replacement = remaining.operands.size() == 1 ? remaining.operands.get(0) : remainingNode;
                                    }
                                }
                            }
                            if (replacement != null) {
                                state.values[0] = Boolean.TRUE;
                                state.values[1] = replacement;
                                return new Pair<>(state, replacement);
                            }
                        }
                    }
                    state.values[0] = found;
                    state.values[1] = replacement;
                    return new Pair<>(state, node);
                }
            }, state4);
            Object[] values4 = state4.values;
            // processed and lastReplacement seed stage five's state; the else branch sets
            // lastReplacement to null when zeroIsError skips stages one to four.
            processed = (Boolean) values4[0];
            lastReplacement = (MathNode) values4[1];
            if (processed) {
                MathNode finalResult = Messages.wrapOutput(derivativeLink);
                steps.add(new OutputItem(Messages.getMessage("divisionhelpers_7"), finalResult, text, "=", Messages.getMessage("divisionhelpers_8")));
                return new ExpressionWithFlag2(steps, finalResult, Boolean.FALSE);
            }
        } else {
            lastReplacement = null;
        }
        System.out.println("    Divsimp 5");
        // factors beside a fraction in a product are moved into its numerator
        ValueArray state5 = new ValueArray(new Object[]{processed, lastReplacement});
        // Runs on every call, on the stage-four tree or, when zeroIsError skipped the earlier
        // stages, on the color-cleared copy of expr. Each product is handed to
        // combineFractionProduct, and a non-null result replaces it.
        MathNode combined = Lists.traverse(derivativeLink, postOrder, new Processor() {
            @Override
            public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) {
                Object[] values = state.values;
                Boolean found = (Boolean) values[0];
                MathNode replacement = (MathNode) values[1];
                if (node instanceof OperatorNode) {
                    OperatorNode product = (OperatorNode) node;
                    if (product.operator.equals("⋅")) {
                        replacement = Simplifier.combineFractionProduct(product);
                        if (replacement != null) {
                            state.values[0] = Boolean.TRUE;
                            state.values[1] = replacement;
                            return new Pair<>(state, replacement);
                        }
                    }
                }
                state.values[0] = found;
                state.values[1] = replacement;
                return new Pair<>(state, node);
            }
        }, state5);
        Object[] values5 = state5.values;
        Boolean found5 = (Boolean) values5[0];
        MathNode replacement5 = (MathNode) values5[1];
        if (found5) {
            MathNode finalResult = Messages.wrapOutput(combined);
            steps.add(new OutputItem(Messages.getMessage("divisionhelpers_9"), finalResult, text, "=", Messages.getMessage("divisionhelpers_10")));
            return new ExpressionWithFlag2(steps, finalResult, Boolean.FALSE);
        }
        // Reduction phase: current is the tree the reduction processor works on, original keeps a
        // copy for the cleanup pass, and pair and symbol are threaded through the
        // FractionReductionProcessor state between iterations.
        MathNode current = combined.copy();
        SymbolNode symbol = root == null ? null : new SymbolNode(root);
        ExpressionPair2 pair = new ExpressionPair2(null, combined);
        Boolean reduced = Boolean.FALSE;
        ArrayList<OutputItem> reductionSteps = Lists.listOf(new OutputItem[0]);
        Lists.listOf(new NodePair[0]);
        // splitDone makes the split pass run at most once.
        Boolean splitDone = Boolean.FALSE;
        MathNode original = current.copy();
        ArrayList<OutputItem> splitSteps = Lists.listOf(new OutputItem[0]);
        ExpressionWithFlag2 reduction;
        // The loop body runs at most twice: first a reduction attempt, then, if it found nothing
        // and displaySteps is set, one split of the fractions and a second attempt. If that
        // attempt also fails, or displaySteps is false, the cleanup pass ends the loop.
        while (true) {
            ArrayList<NodePair> pairs = Lists.listOf(new NodePair[0]);
            // State layout for FractionReductionProcessor: [0] whether it reduced, [1] the
            // ExpressionPair2 carried between nodes, [2] the list of reduced NodePairs it fills,
            // [3] the symbol. A new pairs list each iteration keeps pairs from a failed attempt
            // out of the next one.
            ValueArray reduceState = new ValueArray(new Object[]{reduced, pair, pairs, symbol});
            MathNode reducedNode = Lists.traverse(current, postOrder, new FractionReductionProcessor(), reduceState);
            Object[] reduceValues = reduceState.values;
            Boolean didReduce = (Boolean) reduceValues[0];
            pair = (ExpressionPair2) reduceValues[1];
            ArrayList<NodePair> reducedPairs = (ArrayList<NodePair>) reduceValues[2];
            symbol = (SymbolNode) reduceValues[3];
            // A reduction counts only when the processor both flagged it and reported at least one
            // NodePair; split steps from an earlier iteration are shown first, so the reader sees
            // the split before the reduction.
            if (didReduce && reducedPairs.size() > 0) {
                if (splitSteps.size() > 0) {
                    reductionSteps.addAll(splitSteps);
                }
                String explanation = "";
                // Each NodePair contributes one divisionhelpers_18 message with both nodes as
                // LaTeX, separated by a divisionhelpers_19 text block except after the last, and
                // divisionhelpers_20 closes the sentence.
                for (int i = 0; i < reducedPairs.size(); i++) {
                    explanation = TextBuilders.newBuilderWith(explanation)
                            .append(Messages.formatMessage("divisionhelpers_18",
                                    new String[]{reducedPairs.get(i).first.formatLatex(false), reducedPairs.get(i).second.formatLatex(false)}))
                            .append(i == reducedPairs.size() - 1 ? ""
                                    : TextBuilders.newBuilderWith("\\text{").append(Messages.getMessage("divisionhelpers_19")).append("}").toString())
                            .toString();
                }
                // The explanation is wrapped as LaTeX text with the closing message and formatted
                // into the step's second text field.
                String fullExplanation = TextBuilders.newBuilderTwo(explanation, "\\text{").append(Messages.getMessage("divisionhelpers_20")).append("}").toString();
                MathNode finalResult = Messages.wrapOutput(reducedNode);
                reductionSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_21"), finalResult, text, "=", Messages.formatText(fullExplanation), Messages.getMessage("divisionhelpers_22")));
                // break leaves the loop with these steps, so the cleanup pass is skipped once a
                // reduction succeeds.
                reduction = new ExpressionWithFlag2(reductionSteps, finalResult, Boolean.FALSE);
                break;
            }
            // The split runs on reducedNode, the output of the failed reduction pass, and its
            // result becomes current for the second attempt; original is left untouched for the
            // cleanup pass.
            if (!splitDone && displaySteps) {
                splitDone = Boolean.TRUE;
                // Split state: [0] starts as the reduction flag and is read back as whether the
                // split did anything, [1] receives the source node shown before the split, [2] the
                // list of split steps, [3] the DivisionMode that picks the heading.
                ValueArray splitState = new ValueArray(new Object[]{didReduce, null, splitSteps, null});
                current = Lists.traverse(reducedNode, preOrder, new FractionSplitProcessor(), splitState);
                Object[] splitValues = splitState.values;
                Boolean didSplit = (Boolean) splitValues[0];
                MathNode splitSource = (MathNode) splitValues[1];
                splitSteps = (ArrayList<OutputItem>) splitValues[2];
                DivisionMode splitMode = (DivisionMode) splitValues[3];
                reduced = Boolean.FALSE;
                // The split steps are framed with the source before and the split result after,
                // then grouped under divisionhelpers_24 for a numerator sum or divisionhelpers_25
                // otherwise. They reach the output only if the second reduction attempt succeeds.
                if (splitSteps.size() > 0 && splitMode != null && splitSource != null) {
                    splitSteps.add(0, new OutputItem("", splitSource, text));
                    splitSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_23"), current, text, "="));
                    splitSteps = OutputItem.buildListWithExtra(splitSteps, Messages.getMessage(splitMode == DivisionMode.NumeratorSum ? "divisionhelpers_24" : "divisionhelpers_25"),
                            Boolean.TRUE, Boolean.FALSE, errorOrResult, Lists.listOf(new OutputItem[]{new OutputItem("", current, text, "=")}));
                }
                // continue retries the reduction on the split tree; reduced was reset to false, so
                // the new state starts without a reduction.
                continue;
            }
            // Cleanup runs on original, the tree before any split, so a split that led to no
            // reduction leaves no trace. Its step is added only when FractionCleanupProcessor
            // reports a change, so reduction may end with no steps at all.
            ValueArray cleanupState = new ValueArray(new Object[]{Boolean.FALSE, symbol});
            MathNode cleaned = Lists.traverse(original, preOrder, new FractionCleanupProcessor(), cleanupState);
            Object[] cleanupValues = cleanupState.values;
            Boolean didCleanup = (Boolean) cleanupValues[0];
            SymbolNode cleanupSymbol = (SymbolNode) cleanupValues[1];
            if (didCleanup) {
                cleaned = Messages.wrapOutput(cleaned);
                reductionSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_26"), cleaned, text, "=", Messages.getMessage("divisionhelpers_27")));
            }
            // Both exits of the loop assign reduction, so it is set when the loop ends.
            reduction = new ExpressionWithFlag2(reductionSteps, cleaned, Boolean.FALSE);
            break;
        }
        // Any step from the reduction phase ends the call, with the reduction's flag, which is
        // false.
        if (reduction.steps.size() > 0) {
            steps.addAll(reduction.steps);
            return new ExpressionWithFlag2(steps, reduction.expression, reduction.flag);
        }
        Boolean flag = Boolean.FALSE;
        // simplifyFurther receives combined, the stage-five tree, not a tree from the reduction
        // phase, since that phase produced no step.
        ExpressionWithFlag2 further = Simplifier2.simplifyFurther(combined, flag, root, flag);
        Boolean anyFurther = further.steps.size() > 0 ? true : found5.booleanValue();
        // A true flag from simplifyFurther is the only way this call returns true.
        if (further.flag) {
            steps.addAll(further.steps);
            return new ExpressionWithFlag2(steps, further.expression, Boolean.TRUE);
        }
        // Steps from simplifyFurther without its flag also end the call, still with a false flag.
        if (anyFurther) {
            steps.addAll(further.steps);
            return new ExpressionWithFlag2(steps, further.expression, Boolean.FALSE);
        }
        // Sum stages, skipped when zeroIsError is set. Stage six rewrites plain terms of a sum as
        // fractions over 1. Then stages seven and eight repeat, cross-multiplying two fractions
        // and adding two with equal denominators, until stage eight finds nothing to add.
        if (!zeroIsError) {
            Lists.listOf(new OutputItem[0]);
            ArrayList<OutputItem> sumSteps = Lists.listOf(new OutputItem[0]);
            ExpressionWithSteps pending = new ExpressionWithSteps(Lists.listOf(new OutputItem[0]), combined);
            System.out.println("    Divsimp 6");
            // write the plain terms of a sum that holds fractions as fractions over one
            ValueArray state6 = new ValueArray(new Object[]{Boolean.FALSE, replacement5, keepDenominatorProduct, requireNonJoint, root});
            // Only the first sum reached in post-order is rewritten, because the found flag in
            // values[0] blocks later sums; values[2] to [4] carry the options and are written back
            // unchanged.
            MathNode step6 = Lists.traverse(combined, postOrder, new Processor() {
                @Override
                public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) throws CalculationException {
                    Object[] values = state.values;
                    Boolean found = (Boolean) values[0];
                    MathNode replacement = (MathNode) values[1];
                    Boolean forceSplit = (Boolean) values[2];
                    Boolean requireVariable = (Boolean) values[3];
                    SymbolNode variable = (SymbolNode) values[4];
                    if (node instanceof OperatorNode) {
                        OperatorNode sum = (OperatorNode) node;
                        if (sum.operator.equals("+") && !found) {
                            // inDivision is true when the traversal reports the sum inside a
                            // division or keepDenominatorProduct forces it; then every
                            // non-fraction term is turned into a fraction over 1.
                            Boolean inDivision = mode == DivisionMode.Division || forceSplit;
                            OperatorNode sumCopy = new OperatorNode(sum);
                            SymbolNode symbol;
                            if (variable == null) {
                                symbol = null;
                            } else {
                                symbol = new SymbolNode(variable);
                            }
                            ArrayList<MathNode> fractions = Lists.listOf(new MathNode[0]);
                            ArrayList<MathNode> others = Lists.listOf(new MathNode[0]);
                            OperatorNode terms = new OperatorNode(sumCopy);
                            Boolean hasConstantFraction = Boolean.FALSE;
                            int i = 0;
                            // Sorts the terms. Fractions that matchFraction accepts go to
                            // fractions. Constant terms go to others: with a variable, those whose
                            // differentiate flag is false; without one, those isConstant accepts.
                            // Variable terms stay in terms, and hasConstantFraction notes whether
                            // any fraction is itself constant.
                            while (i < terms.operands.size()) {
                                FractionMatch match = Messages.matchFraction(terms.operands.get(i), Boolean.TRUE);
                                if (match.matched) {
                                    fractions.add(match.fraction);
                                    terms.operands.remove(i);
                                    OperatorNode fraction = match.fraction;
                                    if (symbol != null ? !fraction.differentiate(symbol, false).flag.booleanValue() : fraction.isConstant()) {
                                        hasConstantFraction = Boolean.TRUE;
                                    }
                                    continue;
                                }
                                MathNode term = terms.operands.get(i);
                                if (symbol != null ? !term.differentiate(symbol, false).flag.booleanValue() : term.isConstant()) {
                                    others.add(terms.operands.get(i));
                                    terms.operands.remove(i);
                                    continue;
                                }
                                i++;
                            }
                            if (fractions.size() != 0) {
                                Boolean converted = Boolean.FALSE;
                                // Variable terms are inserted at the front of fractions one by
                                // one, so their order is reversed, while constant terms are
                                // appended after the existing fractions.
                                if (inDivision) {
                                    while (terms.operands.size() > 0) {
                                        terms.operands.set(0,
                                                new OperatorNode(Boolean.FALSE, "÷",
                                                        Lists.listOf(new MathNode[]{terms.operands.get(0), new NumberNode(false, 1.0)}), Boolean.TRUE));
                                        converted = Boolean.TRUE;
                                        fractions.add(0, terms.operands.get(0));
                                        terms.operands.remove(0);
                                    }
                                    for (int k = 0; k < others.size(); k++) {
                                        converted = Boolean.TRUE;
                                        fractions.add(new OperatorNode(Boolean.FALSE, "÷",
                                                Lists.listOf(new MathNode[]{others.get(k), new NumberNode(false, 1.0)}), Boolean.TRUE));
                                    }
                                    others = Lists.listOf(new MathNode[0]);
                                } else if (others.size() >= 1 && hasConstantFraction) {
                                    for (int k = 0; k < others.size(); k++) {
                                        converted = Boolean.TRUE;
                                        fractions.add(new OperatorNode(Boolean.FALSE, "÷",
                                                Lists.listOf(new MathNode[]{others.get(k), new NumberNode(false, 1.0)}), Boolean.TRUE));
                                    }
                                    others = Lists.listOf(new MathNode[0]);
                                }
                                // The sum is rebuilt with fractions first, then the constants that
                                // were not converted, then the variable terms that stayed in
                                // terms.
                                if (converted) {
                                    terms.operands.addAll(0, others);
                                    terms.operands.addAll(0, fractions);
                                    replacement = (OperatorNode) Messages.wrapOutput(terms);
                                } else {
                                    replacement = null;
                                }
                            } else {
                                replacement = null;
                            }
                            if (replacement != null) {
                                state.values[0] = Boolean.TRUE;
                                state.values[1] = replacement;
                                state.values[2] = forceSplit;
                                state.values[3] = requireVariable;
                                state.values[4] = variable;
                                return new Pair<>(state, replacement);
                            }
                        }
                    }
                    state.values[0] = found;
                    state.values[1] = replacement;
                    state.values[2] = forceSplit;
                    state.values[3] = requireVariable;
                    state.values[4] = variable;
                    return new Pair<>(state, node);
                }
            }, state6);
            Object[] values6 = state6.values;
            Boolean found6 = (Boolean) values6[0];
            MathNode replacement6 = (MathNode) values6[1];
            Boolean forceSplit = (Boolean) values6[2];
            Boolean requireVariable = (Boolean) values6[3];
            SymbolNode variable6 = (SymbolNode) values6[4];
            // Stage six's step is recorded but does not end the call; found6 is reset, so stage
            // seven may rewrite a sum of its own.
            if (found6) {
                step6 = Messages.wrapOutput(step6);
                sumSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_11"), step6, text, "=", Messages.getMessage("divisionhelpers_12"), Boolean.TRUE));
                found6 = Boolean.FALSE;
                step6.clearColor();
            }
            // Each round runs stage seven, then stage eight; the loop stops at the first round in
            // which stage eight adds nothing.
            while (true) {
                System.out.println("    Divsimp 7");
                // bring two fractions of a sum to a common denominator
                ValueArray state7 = new ValueArray(new Object[]{found6, replacement6, forceSplit, requireVariable, variable6});
                // As in stage six, only the first sum in post-order is changed. Fractions and
                // constant terms are taken out of a copy of the sum, the variable terms staying in
                // place.
                MathNode step7 = Lists.traverse(step6, postOrder, new Processor() {
                    @Override
                    public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) throws CalculationException {
                        Object[] values = state.values;
                        int i = 0;
                        Boolean found = (Boolean) values[0];
                        MathNode replacement = (MathNode) values[1];
                        Boolean forceSplit = (Boolean) values[2];
                        Boolean requireVariable = (Boolean) values[3];
                        SymbolNode variable = (SymbolNode) values[4];
                        if (node instanceof OperatorNode) {
                            OperatorNode sum = (OperatorNode) node;
                            // The sum must be a "+" node with no earlier change in this pass;
                            // inDivision and the symbol are derived as in stage six.
                            if (sum.operator.equals("+") && !found) {
                                Boolean inDivision = mode == DivisionMode.Division || forceSplit.booleanValue();
                                OperatorNode sumCopy = new OperatorNode(sum);
                                SymbolNode symbol;
                                if (variable == null) {
                                    symbol = null;
                                } else {
                                    symbol = new SymbolNode(variable);
                                }
                                ArrayList<OperatorNode> fractions = Lists.listOf(new OperatorNode[0]);
                                ArrayList<MathNode> others = Lists.listOf(new MathNode[0]);
                                OperatorNode terms = new OperatorNode(sumCopy);
                                int index = 0;
                                // hasConstantFraction is not tracked here; fractions and constants
                                // are removed, variable terms kept.
                                while (index < terms.operands.size()) {
                                    FractionMatch match = Messages.matchFraction(terms.operands.get(index), Boolean.TRUE);
                                    if (match.matched) {
                                        fractions.add(match.fraction);
                                    } else {
                                        MathNode term = terms.operands.get(index);
                                        if (symbol != null ? term.differentiate(symbol, false).flag.booleanValue() : !term.isConstant()) {
                                            index++;
                                            continue;
                                        }
                                        others.add(terms.operands.get(index));
                                    }
                                    terms.operands.remove(index);
                                }
                                // At least two fractions are needed to form a pair.
                                if (fractions.size() != 0 && fractions.size() >= 2) {
                                    OperatorNode first = null;
                                    int lastCandidate = -1;
                                    int secondIndex;
                                    OperatorNode second;
                                    search:
                                    while (true) {
                                        // Search for a pair: first is the fraction at i, second
                                        // the first other two-operand fraction that qualifies.
                                        // When no pair is found, i falls back to the last fraction
                                        // tried and secondIndex is −1, which the check below
                                        // treats as no match.
                                        if (i >= fractions.size()) {
                                            second = null;
                                            secondIndex = -1;
                                            i = lastCandidate;
                                            break;
                                        }
                                        // Only two-operand fractions can be paired; lastCandidate
                                        // remembers the latest one tried as first.
                                        if (fractions.get(i).operands.size() == 2) {
                                            first = fractions.get(i);
                                            for (secondIndex = 0; secondIndex < fractions.size(); secondIndex++) {
                                                if (secondIndex != i && fractions.get(secondIndex).operands.size() == 2) {
                                                    Boolean dependsOnVariable = symbol != null && (first.differentiate(symbol, false).flag
                                                            || fractions.get(secondIndex).differentiate(symbol, false).flag);
                                                    // Outside a division, or when requireNonJoint is set
                                                    // and either fraction depends on the variable, a
                                                    // pair qualifies only if both fractions are constant
                                                    // or their denominators match; inside a division
                                                    // without that restriction, any two fractions
                                                    // qualify.
                                                    if (!inDivision || requireVariable && dependsOnVariable) {
                                                        boolean bothConstant = (symbol != null ? !first.differentiate(symbol, false).flag.booleanValue() : first.isConstant())
                                                                && (symbol != null ? !fractions.get(secondIndex).differentiate(symbol, false).flag.booleanValue()
                                                                : fractions.get(secondIndex).isConstant());
                                                        if (!bothConstant && !((MathNode) TextBuilders.getAtOffset(first.operands, -1))
                                                                .matches(fractions.get(secondIndex).operands.get(fractions.get(secondIndex).operands.size() - 1))) {
                                                            continue;
                                                        }
                                                    }
                                                    second = fractions.get(secondIndex);
                                                    break search;
                                                }
                                            }
                                            lastCandidate = i;
                                        }
                                        i++;
                                    }
                                    // The pair is taken out of the list, the larger index first so
                                    // the smaller index stays valid.
                                    if (first != null && second != null && i != -1 && secondIndex != -1) {
                                        OperatorNode earlier = fractions.get(Math.min(i, secondIndex));
                                        OperatorNode later = fractions.get(Math.max(i, secondIndex));
                                        fractions.remove(Math.max(i, secondIndex));
                                        fractions.remove(Math.min(i, secondIndex));
                                        // Fractions whose denominators already match are not
                                        // rewritten here, and replacement stays null; stage eight
                                        // adds those.
                                        if (earlier.operands.size() == 2 && later.operands.size() == 2
                                                && !((MathNode) TextBuilders.getAtReverseOffset(earlier.operands, 1)).matches((MathNode) TextBuilders.getAtReverseOffset(later.operands, 1))) {
                                            // Cross-multiplication keeps both values and gives
                                            // both fractions the denominator d2·d1: n1÷d1 becomes
                                            // (d2·n1)÷(d2·d1) and n2÷d2 becomes (n2·d1)÷(d2·d1),
                                            // so 1÷2 + 1÷3 turns into (3·1)÷(3·2) + (1·2)÷(3·2).
                                            // earlierDenominator is saved because the earlier
                                            // fraction's denominator is overwritten first.
                                            MathNode earlierDenominator = earlier.operands.get(1);
                                            earlier.operands.set(0,
                                                    new OperatorNode(Boolean.FALSE, "⋅",
                                                            Lists.listOf(new MathNode[]{Messages.parenthesize(later.operands.get(1)), Messages.parenthesize(earlier.operands.get(0))}),
                                                            Boolean.FALSE));
                                            earlier.operands.set(1,
                                                    new OperatorNode(Boolean.FALSE, "⋅",
                                                            Lists.listOf(new MathNode[]{Messages.parenthesize(later.operands.get(1)), Messages.parenthesize(earlier.operands.get(1))}),
                                                            Boolean.FALSE));
                                            earlier.colored = true;
                                            later.operands.set(0,
                                                    new OperatorNode(Boolean.FALSE, "⋅",
                                                            Lists.listOf(new MathNode[]{Messages.parenthesize(later.operands.get(0)), earlierDenominator}), Boolean.FALSE));
                                            later.operands.set(1,
                                                    new OperatorNode(Boolean.FALSE, "⋅",
                                                            Lists.listOf(new MathNode[]{Messages.parenthesize(later.operands.get(1)), earlierDenominator}), Boolean.FALSE));
                                            later.colored = true;
                                            // The converted pair goes first among the fractions,
                                            // and the rebuilt sum lists variable terms, then
                                            // fractions, then constants.
                                            fractions.add(0, later);
                                            fractions.add(0, earlier);
                                            for (OperatorNode fraction : fractions) {
                                                terms.operands.add(fraction);
                                            }
                                            terms.operands.addAll(others);
                                            replacement = (OperatorNode) Messages.wrapOutput(terms);
                                        } else {
                                            replacement = null;
                                        }
                                    } else {
                                        replacement = null;
                                    }
                                } else {
                                    replacement = null;
                                }
                                if (replacement != null) {
                                    state.values[0] = Boolean.TRUE;
                                    state.values[1] = replacement;
                                    state.values[2] = forceSplit;
                                    state.values[3] = requireVariable;
                                    state.values[4] = variable;
                                    return new Pair<>(state, replacement);
                                }
                            }
                        }
                        state.values[0] = found;
                        state.values[1] = replacement;
                        state.values[2] = forceSplit;
                        state.values[3] = requireVariable;
                        state.values[4] = variable;
                        return new Pair<>(state, node);
                    }
                }, state7);
                Object[] values7 = state7.values;
                Boolean found7 = (Boolean) values7[0];
                replacement6 = (MathNode) values7[1];
                forceSplit = (Boolean) values7[2];
                Boolean requireVariable7 = (Boolean) values7[3];
                SymbolNode variable7 = (SymbolNode) values7[4];
                // A change is recorded as one step with the whole wrapped tree, and colors are
                // cleared before stage eight searches step7.
                if (found7) {
                    step7 = Messages.wrapOutput(step7);
                    sumSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_13"), step7, text, "=", Messages.getMessage("divisionhelpers_14"),
                            Boolean.TRUE));
                    found7 = Boolean.FALSE;
                    step7.clearColor();
                }
                ValueArray state8 = new ValueArray(new Object[]{found7, pending, requireVariable7, variable7});
                // Stage eight's state: [0] blocks further sums after the first change, [1] carries
                // the pending ExpressionWithSteps, and [2] and [3] carry the requireNonJoint
                // option and the variable.
                System.out.println("    Divsimp 8");
                // add two fractions of a sum that share a denominator
                combined = Lists.traverse(step7, postOrder, new Processor() {
                    @Override
                    public Pair<ValueArray, MathNode> process(MathNode node, DivisionMode mode, ValueArray state) throws CalculationException {
                        Object[] values = state.values;
                        int i = 0;
                        Boolean found = (Boolean) values[0];
                        ExpressionWithSteps pendingResult = (ExpressionWithSteps) values[1];
                        Boolean requireVariable = (Boolean) values[2];
                        SymbolNode variable = (SymbolNode) values[3];
                        // Only a sum with + counts here (a ± pair is not added up), and the node
                        // is cast to OperatorNode on that basis.
                        if (!found && Messages.isOperation(node, "+", false, -1).flag) {
                            // Term sorting matches stage seven: fractions and constant terms are
                            // taken out and variable terms stay.
                            OperatorNode sum = (OperatorNode) node;
                            OperatorNode sumCopy = new OperatorNode(sum);
                            SymbolNode symbol;
                            if (variable == null) {
                                symbol = null;
                            } else {
                                symbol = new SymbolNode(variable);
                            }
                            ArrayList<OperatorNode> fractions = Lists.listOf(new OperatorNode[0]);
                            ArrayList<MathNode> others = Lists.listOf(new MathNode[0]);
                            OperatorNode terms = new OperatorNode(sumCopy);
                            MathNode termsNode = terms;
                            ArrayList<OutputItem> itemSteps = Lists.listOf(new OutputItem[0]);
                            int index = 0;
                            while (index < terms.operands.size()) {
                                FractionMatch match = Messages.matchFraction(terms.operands.get(index), Boolean.TRUE);
                                if (match.matched) {
                                    fractions.add(match.fraction);
                                } else {
                                    MathNode term = terms.operands.get(index);
                                    if (symbol != null ? term.differentiate(symbol, false).flag.booleanValue() : !term.isConstant()) {
                                        index++;
                                        continue;
                                    }
                                    others.add(terms.operands.get(index));
                                }
                                terms.operands.remove(index);
                            }
                            // With no fractions, or no pair found, the sum is carried as a
                            // pendingResult without steps, which counts as no change.
                            if (fractions.size() == 0) {
                                pendingResult = new ExpressionWithSteps(Lists.listOf(new OutputItem[0]), sumCopy);
                            } else if (fractions.size() >= 2) {
                                OperatorNode first = null;
                                int lastCandidate = -1;
                                int secondIndex;
                                OperatorNode second;
                                search:
                                while (true) {
                                    if (i >= fractions.size()) {
                                        secondIndex = -1;
                                        second = null;
                                        i = lastCandidate;
                                        break;
                                    }
                                    // A pair qualifies when the denominators match and, with
                                    // requireNonJoint set, neither numerator scores above 0 in
                                    // ExpressionSteps.findBestTerm for the variable.
                                    if (fractions.get(i).operands.size() == 2) {
                                        first = fractions.get(i);
                                        for (secondIndex = 0; secondIndex < fractions.size(); secondIndex++) {
                                            if (secondIndex != i && fractions.get(secondIndex).operands.size() == 2) {
                                                Boolean sameDenominator = ((MathNode) TextBuilders.getAtOffset(first.operands, -1))
                                                        .matches(fractions.get(secondIndex).operands.get(fractions.get(secondIndex).operands.size() - 1));
                                                Boolean hasVariable = symbol != null && (ExpressionSteps.findBestTerm(symbol, first.operands.get(0)).value > 0.0
                                                        || ExpressionSteps.findBestTerm(symbol, fractions.get(secondIndex).operands.get(0)).value > 0.0);
                                                if (sameDenominator && (!requireVariable || !hasVariable)) {
                                                    second = fractions.get(secondIndex);
                                                    break search;
                                                }
                                            }
                                        }
                                        lastCandidate = i;
                                    }
                                    i++;
                                }
                                if (first != null && second != null && i != -1 && secondIndex != -1) {
                                    OperatorNode earlier = fractions.get(Math.min(i, secondIndex));
                                    OperatorNode later = fractions.get(Math.max(i, secondIndex));
                                    fractions.remove(Math.max(i, secondIndex));
                                    fractions.remove(Math.min(i, secondIndex));
                                    if (earlier.operands.size() == 2 && later.operands.size() == 2) {
                                        // n1÷d + n2÷d becomes (n1 + n2)÷d, using the earlier
                                        // fraction's denominator, so (3·1)÷(3·2) + (1·2)÷(3·2)
                                        // gives (3·1 + 1·2)÷(3·2). The new fraction follows the
                                        // variable terms, then come the other fractions and the
                                        // constants.
                                        OperatorNode sumFraction = new OperatorNode(Boolean.FALSE, "÷",
                                                Lists.listOf(new MathNode[]{new OperatorNode(Boolean.FALSE, "+",
                                                        Lists.listOf(new MathNode[]{earlier.operands.get(0), later.operands.get(0)}), Boolean.TRUE), earlier.operands.get(1)}),
                                                Boolean.FALSE);
                                        terms.operands.add(sumFraction);
                                        for (OperatorNode fraction : fractions) {
                                            terms.operands.add(fraction);
                                        }
                                        terms.operands.addAll(others);
                                        // A sum left with one operand is replaced by that operand.
                                        // The step's content here is the changed sum only, and
                                        // after the traversal it is replaced by the whole tree.
                                        MathNode result = Messages.wrapOutput(terms.operands.size() == 1 ? terms.operands.get(0) : termsNode);
                                        itemSteps.add(new OutputItem(Messages.getMessage("divisionhelpers_28"), result, StepType.Text, "=",
                                                Messages.getMessage("general_148")));
                                        pendingResult = new ExpressionWithSteps(itemSteps, result);
                                    } else {
                                        pendingResult = new ExpressionWithSteps(Lists.listOf(new OutputItem[0]), sumCopy);
                                    }
                                } else {
                                    pendingResult = new ExpressionWithSteps(Lists.listOf(new OutputItem[0]), sumCopy);
                                }
                            } else {
                                pendingResult = new ExpressionWithSteps(Lists.listOf(new OutputItem[0]), sumCopy);
                            }
                            // Only a pendingResult with a step counts as a change, and its
                            // expression replaces the sum node in the tree.
                            if (pendingResult.steps.size() > 0) {
                                state.values[0] = Boolean.TRUE;
                                state.values[1] = pendingResult;
                                state.values[2] = requireVariable;
                                state.values[3] = variable;
                                return new Pair<>(state, pendingResult.expression);
                            }
                        }
                        state.values[0] = found;
                        state.values[1] = pendingResult;
                        state.values[2] = requireVariable;
                        state.values[3] = variable;
                        return new Pair<>(state, node);
                    }
                }, state8);
                Object[] values8 = state8.values;
                Boolean found8 = (Boolean) values8[0];
                pending = (ExpressionWithSteps) values8[1];
                requireVariable = (Boolean) values8[2];
                variable6 = (SymbolNode) values8[3];
                // When stage eight adds nothing, the loop ends, and the sum steps collected from
                // stages six and seven are appended to the call's steps.
                if (!found8 || pending.steps.size() <= 0) {
                    steps.addAll(sumSteps);
                    break;
                }
                // The step recorded by stage eight shows only the changed sum, so its content is
                // replaced by the whole wrapped tree.
                step6 = Messages.wrapOutput(combined);
                ((OutputItem) TextBuilders.getAtReverseOffset(pending.steps, 1)).content = step6;
                sumSteps.addAll(pending.steps);
                // If toTerm(false) sets its flag, its expression is added as an extra step and
                // becomes the tree for the next round.
                ExpressionDoubleFlag term = step6.toTerm(false);
                if (term.flag) {
                    sumSteps.add(new OutputItem(Messages.getMessage("general_9"), term.expression, text, "=", Messages.getMessage("general_10")));
                    step6 = term.expression;
                }
                String title = Messages.getMessage("general_148");
                Boolean expanded = Boolean.TRUE;
                Boolean collapsed = Boolean.FALSE;
                // This round's steps are grouped under general_148 with the current tree as the
                // closing line. Then the buffers and found6 are reset, and stages seven and eight
                // run again on step6.
                steps.addAll(OutputItem.buildWithExtraList(sumSteps, title, expanded, collapsed, collapsed, errorOrResult, Lists.listOf(new OutputItem[]{new OutputItem("", step6, text, "=")})));
                sumSteps = Lists.listOf(new OutputItem[0]);
                found6 = Boolean.FALSE;
            }
        }
        // combined holds the stage-five tree, or the latest stage-eight tree when the sum stages
        // ran, and is returned with a false flag.
        return new ExpressionWithFlag2(steps, combined, Boolean.FALSE);
    }

    /**
     * Runs simplifyFractionSteps with zeroIsError false, passing splitDenominator as
     * keepDenominatorProduct, derivativeVariable as rootSymbol, shouldDerivative as
     * requireNonJoint and finalResult as displaySteps.
     */
    public static ExpressionWithFlag2 simplifyFraction(MathNode step, Boolean splitDenominator, SymbolNode derivativeVariable, Boolean shouldDerivative, boolean finalResult) throws CalculationException {
        return simplifyFractionSteps(step, splitDenominator, derivativeVariable, shouldDerivative, Boolean.FALSE, finalResult);
    }

    /**
     * Removes from a factor list, in place, every factor that Simplifier2.isOne accepts except the
     * first, and only when the list holds more than one entry; [1, x, 1] becomes [1, x].
     */
    public static void removeExtraNegatives(ArrayList<MathNode> outputParts) {
        if (outputParts.size() > 1) {
            int i = 0;
            boolean seen = false;
            while (i < outputParts.size()) {
                // i is not advanced after a removal, because the next element shifts into slot i.
                if (Simplifier2.isOne(outputParts.get(i))) {
                    if (seen) {
                        outputParts.remove(i);
                        continue;
                    }
                    seen = true;
                }
                i++;
            }
        }
    }
}
