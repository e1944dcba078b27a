/*
 * Expands a product node by distributing adjacent factors over sums, one neighbouring pair at a
 * time, and records in a shared ValueArray whether anything changed. Only operands of a "⋅"
 * operator node are touched. Each pair where either side contains a sum is unwrapped from
 * parentheses and split into term lists, and unless expandAll is set, it is skipped when its terms
 * share no match. Expanded pairs are replaced inside the operand list itself, so the input node is
 * changed in place.
 */
package algebra;

import java.util.ArrayList;

public final class ProductDistributor implements Processor {
    public final Boolean expandAll;

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expr, DivisionMode mode, ValueArray data) throws CalculationException {
        // Slot 0 must be a Boolean and slot 1 a SymbolNode or null; slot 1 is written back as
        // read.
        Boolean moreSteps = (Boolean) data.values[0];
        SymbolNode varContext = (SymbolNode) data.values[1];
        Boolean applyEverywhere = expandAll;



        BooleanNodePair abc;
        if (expr instanceof OperatorNode && ((OperatorNode) expr).operator.equals("⋅") ) {

            OperatorNode multiplication = (OperatorNode) expr;
            Lists.arrayListOf(new MathNode[0]);
            Lists.arrayListOf(new MathNode[0]);
            Lists.arrayListOf(new MathNode[0]);
            ArrayList<MathNode> results = Lists.arrayListOf(new MathNode[0]);

            Boolean productExpanded = false;

            int i = 0;
            // The bound keeps i+1 valid, and once fewer than two operands remain the loop ends.
            while (i < multiplication.operands.size()-1) {
                Boolean multiplyByPolyAdd =
                    Messages.findSums(multiplication.operands.get(i)).size() > 0 ||
                            Messages.findSums(multiplication.operands.get(i+1)).size() > 0
                ;

                if (!multiplyByPolyAdd) {
                    i++;
                    continue;
                }


                // Unwrapping makes a parenthesized sum show up as a "+" operator for the checks
                // below.
                MathNode A = multiplication.operands.get(i) instanceof ParenthesisNode ?
                        ((ParenthesisNode)multiplication.operands.get(i)).inner :
                        multiplication.operands.get(i)
                ;
                MathNode B = multiplication.operands.get(i+1) instanceof ParenthesisNode ?
                        ((ParenthesisNode)multiplication.operands.get(i+1)).inner :
                        multiplication.operands.get(i+1)
                ;

                ArrayList<MathNode> aOperands = A.kind == ExpressionKind.Operator && ((OperatorNode)A).operator.equals("+") ?
                        ((OperatorNode)A).operands :
                        Lists.arrayListOf(A)
                ;
                ArrayList<MathNode> bOperands;

                // only expand if we must.
                if (B.kind == ExpressionKind.Operator && ((OperatorNode)B).operator.equals("+")) {
                    bOperands = ((OperatorNode)B).operands;

                    // With expandAll off, a single term times a sum is left alone unless
                    // matchesAny finds it among the sum's terms, while a sum of several terms
                    // times a sum always expands.
                    if (!applyEverywhere && !Messages.matchesAny(aOperands.get(0), bOperands) && aOperands.size() == 1) {
                        i++;
                        continue;
                    }
                } else {
                    bOperands = Lists.arrayListOf(B);

                    // Here B is a single term, so it must match some term of A unless expandAll is
                    // on.
                    if (!applyEverywhere && !Messages.matchesAny(B, aOperands)) {
                        i++;
                        continue;
                    }
                }

                // the smaller list goes on the left.
                if (Messages.countNodes(aOperands) > Messages.countNodes(bOperands)) {
                    ArrayList<MathNode> swap = bOperands;
                    bOperands = aOperands;
                    aOperands = swap;
                }

                // For A = x+1 and B = x+2 left in that order, the products come out as x⋅x, x⋅2,
                // 1⋅x, 1⋅2, grouped by the left list's terms.
                for (MathNode first: aOperands) {
                    for (MathNode other: bOperands) {
                        results.add(
                                new OperatorNode(
                                        false,
                                        "⋅",
                                        Lists.arrayListOf(first, other),
                                        true
                                )
                        );
                    }
                }

                // Removing i+1 before i keeps that index on the right operand, and the pair then
                // becomes one parenthesized sum at i.
                multiplication.operands.remove(i+1);
                multiplication.operands.remove(i);
                multiplication.operands.add(i, new ParenthesisNode(
                        false,
                        new OperatorNode(
                            false,
                            "+",
                                results,
                            false
                        ),
                        true
                ));

                // A fresh list is needed because the old one now belongs to the new sum node, and
                // clearing it would empty that sum.
                results = Lists.arrayListOf(new MathNode[0]);
                productExpanded = true;
                // i stays: the new sum is checked again against its next neighbour.
            }

            // If every factor merged into one sum, that single operand is returned in place of the
            // product.
            if (multiplication.operands.size() > 1) {
                abc = new BooleanNodePair(productExpanded, multiplication);
            } else if (multiplication.operands.size() == 1) {
                abc = new BooleanNodePair(productExpanded, multiplication.operands.get(0));
            } else {
                throw new CalculationException(ErrorCode.EmptyOperatorProduced);
            }

        }
        else {
            // Any node other than a product passes through with no change flagged.
            abc = new BooleanNodePair(false, expr);
        }

        moreSteps = abc.flag || moreSteps;

        data.values[0] = moreSteps;
        data.values[1] = varContext;


        return new Pair<>(data, abc.node);
    }


    public ProductDistributor (Boolean expandAll) {
        this.expandAll = expandAll;
    }
}
