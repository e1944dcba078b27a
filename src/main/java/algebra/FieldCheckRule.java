/*
 * Sorts the input's terms against the context given at construction and returns the sorted node.
 * It sets the first ValueArray slot when sorting reports a change; a flag that is already set is
 * never cleared.
 */
package algebra;

public final class FieldCheckRule implements Processor {
    public final SymbolNode parseContext;

    public FieldCheckRule(SymbolNode parseContext) {
        this.parseContext = parseContext;
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode divisionMode, ValueArray valueArray) throws CalculationException {
        Boolean alreadyApplied = (Boolean) valueArray.values[0];
        TermFlagState2 termFlagState2 = ExpressionSteps.sortTerms(input, parseContext);
        alreadyApplied = termFlagState2.flag ? true : alreadyApplied;
        valueArray.values[0] = alreadyApplied;
        return new Pair<>(valueArray, termFlagState2.glyph);
    }
}
