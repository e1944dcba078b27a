/*
 * Collects like terms in one sum or one product. Two Boolean slots of the value array record which
 * kind of collection succeeded, and slot 2 carries a SymbolNode that is handed to the collector
 * and written back unchanged.
 */
package algebra;

public final class MultiplyRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean numeratorSum = (Boolean) vals.values[0];
        Boolean denominatorSum = (Boolean) vals.values[1];
        SymbolNode exponent = (SymbolNode) vals.values[2];

        // Once either slot is true, later calls that use the same array return their terms
        // untouched.
        if (numeratorSum || denominatorSum) {
            vals.values[0] = numeratorSum;
            vals.values[1] = denominatorSum;
            vals.values[2] = exponent;
            return new Pair<ValueArray, MathNode>(vals, term);
        }

        if (term instanceof OperatorNode) {
            OperatorNode opNode = (OperatorNode) term.copy();

            // Only ⋅ and + nodes are collected. Other operators and non-operator terms fall
            // through to the unchanged return at the end.
            if (opNode.operator.equals("⋅") || opNode.operator.equals("+")) {
                TermSet set = ExpressionSteps.collectLikeTerms(opNode, exponent);

                // This parses as (strict && +) || old value. So a + node with set.strict true sets
                // slot 0, and a ⋅ node with set.valid true sets slot 1.
                numeratorSum = set.strict && opNode.operator.equals("+") || numeratorSum;
                denominatorSum = set.valid && opNode.operator.equals("⋅") || denominatorSum;

                vals.values[0] = numeratorSum;
                vals.values[1] = denominatorSum;
                vals.values[2] = exponent;

                // Exactly one of the last two arguments is true: the fourth for a ⋅ node and the
                // fifth for a + node.
                return new Pair<ValueArray, MathNode>(vals, ExpressionSteps.combineTerms(set.terms, opNode.operator, true,
                        opNode.operator.equals("⋅"), !opNode.operator.equals("⋅")));
            }
        }

        vals.values[0] = numeratorSum;
        vals.values[1] = denominatorSum;
        vals.values[2] = exponent;
        return new Pair<ValueArray, MathNode>(vals, term);
    }
}
