/*
 * Removes neutral operands from the input under a fixed flag set. A non-null result replaces the
 * input and sets the first ValueArray slot; a null result keeps both the input and the slot as
 * they were.
 */
package algebra;

public final class NonNullRule implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode divisionMode, ValueArray valueArray) throws CalculationException {
        Boolean alreadyApplied = (Boolean) valueArray.values[0];
        MathNode outputNode = Simplifier2.removeNeutralOperands(input, new FlagSet(false, false, false, false, true, false, false));
        alreadyApplied = outputNode != null ? true : alreadyApplied;
        valueArray.values[0] = alreadyApplied;
        return new Pair<>(valueArray, outputNode != null ? outputNode : input);
    }
}
