/*
 * Replaces the input with Lists.unwrapNode's result when that is non-null and then sets the first
 * ValueArray slot. Otherwise the input and the slot pass through unchanged.
 */
package algebra;

public final class ResultFromHelperRule implements Processor {
    @Override
    public Pair<algebra.ValueArray, algebra.MathNode> process(algebra.MathNode input, algebra.DivisionMode divisionMode, algebra.ValueArray valueArray) throws algebra.CalculationException {
        Boolean flag = (Boolean) valueArray.values[0];
        if (algebra.Lists.unwrapNode(input) != null) {
            input = algebra.Lists.unwrapNode(input);
            flag = true;
        }
        valueArray.values[0] = flag;
        return new algebra.Pair<>(valueArray, input);
    }
}
