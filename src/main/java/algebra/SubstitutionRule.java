/*
 * Sorts the terms of a copy of the expression by the SymbolNode in values slot 1, and ORs the
 * sort's change flag into slot 0.
 */
package algebra;

/** Prozessor, der die Terme nach einer Variablen sortiert */
public final class SubstitutionRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expression,
                                              DivisionMode mode, ValueArray values) throws CalculationException {
        Object[] arr = values.values;
        Boolean flag = (Boolean) arr[0];

        // Slot 1 must hold a SymbolNode or this cast fails; it is written back unchanged below.
        SymbolNode aux = (SymbolNode) arr[1];

        TermFlagState2 result1 = ExpressionSteps.sortTerms( expression.copy(), aux);
        values.values[0] = result1.flag || flag;
        values.values[1] = aux;
        return new Pair<>(values, result1.glyph);
    }
}
