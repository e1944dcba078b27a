/*
 * Applies the power rules with only the third RuleFlags entry enabled, using the context from the
 * second ValueArray slot. It returns the resulting node and sets the first slot when the pass
 * reports a change; a flag that is already set is never cleared.
 */
package algebra;

public final class SimplifyRule2 implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode divisionMode, ValueArray valueArray) throws CalculationException {
        Boolean alreadyApplied = (Boolean) valueArray.values[0];
        SymbolNode parseContext = (SymbolNode) valueArray.values[1];
        BooleanNodePair outputNode = Simplifier2.applyPowerRules(input, new RuleFlags(false, false, true, false, false, false, false, false, false, false), parseContext);
        alreadyApplied = outputNode.flag ? true : alreadyApplied;
        valueArray.values[0] = alreadyApplied;
        valueArray.values[1] = parseContext;
        return new Pair<>(valueArray, outputNode.node);
    }
}
