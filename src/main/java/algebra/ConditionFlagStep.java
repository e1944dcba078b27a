/*
 * Reorders the tree's terms with ExpressionSteps.sortTerms around the SymbolNode held in
 * acc.values[1]. The sort's flag is ORed into acc.values[0], so an earlier true is never cleared,
 * and the variable is written back unchanged.
 */
package algebra;

public final class ConditionFlagStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        SymbolNode variable = (SymbolNode) acc.values[1];
        TermFlagState2 data = ExpressionSteps.sortTerms(root, variable);
        acc.values[0] = Boolean.valueOf(data.flag.booleanValue() || changed);
        acc.values[1] = variable;
        return new Pair<>(acc, data.glyph);
    }
}
