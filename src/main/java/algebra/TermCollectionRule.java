/*
 * Merges like terms of a sum or product. It reads an expanded flag, a collected-fractions flag and
 * a context from the ValueArray, and passes everything through if either flag is set or the input
 * is not a "+" or "⋅" operator. Otherwise each group from collectLikeTerms is kept as its value or
 * rebuilt as a product of combined multipliers and the base, with summed exponents in a product.
 * Slot 0 then records a collection in a sum and slot 1 a collection in a product.
 */
package algebra;

import java.util.ArrayList;

public final class TermCollectionRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode divisionMode, ValueArray valueArray) throws CalculationException {
        Boolean alreadyExpanded = (Boolean) valueArray.values[0];
        Boolean alreadyCollectedFractions = (Boolean) valueArray.values[1];
        SymbolNode parseContext = (SymbolNode) valueArray.values[2];

        // If either earlier flag is set, this pass is skipped and the input is returned as is.
        if (alreadyExpanded || alreadyCollectedFractions) {
            valueArray.values[0] = alreadyExpanded;
            valueArray.values[1] = alreadyCollectedFractions;
            valueArray.values[2] = parseContext;
            return new Pair<>(valueArray, input);
        }

        // Only sums and products are collected; any other node passes through.
        if (!(input instanceof OperatorNode) || (!((OperatorNode) input).operator.equals("⋅") && !((OperatorNode) input).operator.equals("+"))) {
            valueArray.values[0] = alreadyExpanded;
            valueArray.values[1] = alreadyCollectedFractions;
            valueArray.values[2] = parseContext;
            return new Pair<>(valueArray, input);
        }

        String operator = ((OperatorNode) input).operator;

        // Grouping works on a copy, and the operator was read from the original before copying.
        OperatorNode operatorNode = (OperatorNode) input.copy();

        TermSet likeTerms = ExpressionSteps.collectLikeTerms(operatorNode, parseContext);

        ArrayList<DualExpressionLists> duals = likeTerms.terms;

        // Used below to recognise plain numeric multipliers equal to 1.
        ExpressionKind kind = ExpressionKind.Number;

        MathNode mathNode;

        operator = Lists.normalizeOperator(operator);

        // initialize
        ArrayList<MathNode> values1 = Lists.listOf();
        ArrayList<MathNode> values2 = Lists.listOf();
        Boolean collected = false;

        for (DualExpressionLists item : duals) {
            // A group keeps its original value in a sum when it has at most one multiplier, and in
            // a product when it has at most one multiplier and at most one exponent. Every other
            // group is rebuilt.
            if ((operator.equals("+") && item.perMult.size() <= 1) || operator.equals("⋅") && item.perMult.size() <= 1 && item.exponents.size() <= 1) {

                values2.add(item.value);
            } else {
                ArrayList<MathNode> exponentsInside = item.perMult;
                // In a product, positive numeric multipliers equal to 1 are removed from the
                // group's own perMult list. The index advances only when nothing is removed, so
                // adjacent ones are all dropped; for example, [1, 3, 1] becomes [3].
                if (operator.equals("⋅")) {
                    int i = 0;
                    while (i < exponentsInside.size()) {
                        if (exponentsInside.get(i).kind == kind && !exponentsInside.get(i).negative) {
                            if (((NumberNode) exponentsInside.get(i)).value == 1) {
                                exponentsInside.remove(i);
                                continue;
                            }
                        }
                        i++;
                    }
                }

                ArrayList<MathNode> operands = Lists.listOf();

                // For a product or quotient base, the sign comes from its first operand; otherwise
                // it comes from the base itself.
                MathNode base = item.base instanceof OperatorNode && (((OperatorNode) item.base).operator.equals("⋅") || ((OperatorNode) item.base).operator.equals("÷")) ? ((OperatorNode) item.base).operands.get(0) : item.base;

                Boolean sign = base.negative;

                // Two or more multipliers are combined: in a sum as a parenthesized addition, and
                // in a product as a product. For example, multipliers [2, 3] in a sum with base x
                // end up as (2 + 3)⋅x.
                if (exponentsInside.size() > 1) {
                    collected = true;
                    if (operator.equals("+")) {
                        operands.add(new ParenthesisNode(false, new OperatorNode(false, "+", exponentsInside, true), false));
                    } else {
                        // multiplication
                        operands.add(new OperatorNode(false, "⋅", exponentsInside, true));
                    }
                } else {
                    // A single multiplier is kept unless it is the number 1. A negative 1 is
                    // dropped but flips the sign, so -1 with base x yields x carrying the flipped
                    // sign.
                    if (exponentsInside.size() == 1) {
                        if (exponentsInside.get(0).kind != kind || ((NumberNode) exponentsInside.get(0)).value != 1) {
                            operands.add(exponentsInside.get(0));
                        } else {
                            if (exponentsInside.get(0).negative) {
                                sign = !sign;
                            }
                        }
                    }
                }

                // Several exponents are summed onto the base, which keeps the resolved sign; for
                // example, exponents [2, 3] give base^(2 + 3). In a sum this case ends the process
                // with status 14.
                if (item.exponents.size() > 1) {
                    collected = true;
                    if (operator.equals("⋅")) {
                        operands.add(new OperatorNode(sign, "^", Lists.listOf(item.base, new OperatorNode(false, "+", item.exponents, true)), false));
                    } else {
                        System.exit(14);
                        mathNode = null;
                        break;
                    }
                } else {
                    // A single exponent gives base^exponent in a product and ends the process with
                    // status 15 in a sum. With no exponent, the base itself is added with the
                    // resolved sign.
                    if (item.exponents.size() == 1) {
                        if (operator.equals("⋅")) {
                            operands.add(new OperatorNode(sign, "^", Lists.listOf(item.base, item.exponents.get(0)), false));
                        } else {
                            System.exit(15);
                            mathNode = null;
                            break;
                        }
                    } else {
                        MathNode newBase = Messages.withSign(item.base, sign);

                        operands.add(newBase);

                    }
                }
                // Each rebuilt group becomes a product of its parts, even when there is only one
                // part.
                values2.add(new OperatorNode(false, "⋅", operands, false));
            }
        }
        // A single resulting term is used directly, and several are rejoined with the normalized
        // operator; either way the result goes through wrapAsTerm.
        mathNode = Messages.wrapAsTerm(values2.size() == 1 ? values2.get(0) : new OperatorNode(false, operator, values2, false));
        // The operator comes from the un-normalized copy, so a collection marks slot 0 only for
        // "+" and slot 1 only for "⋅".
        Boolean setFlag = collected && operatorNode.operator.equals("+");
        Boolean otherCollected = collected && operatorNode.operator.equals("⋅");

        valueArray.values[0] = setFlag;
        valueArray.values[1] = otherCollected;
        valueArray.values[2] = parseContext;
        return new Pair<>(valueArray, mathNode);

    }
}
