/*
 * Records in slots 0 and 1 of the argument array whether Simplifier2.normalizeSign reported an odd
 * or an even positive count for a node. Each flag only ever latches to true, and a count of zero
 * changes neither. The normalized term is returned alongside the updated arguments.
 */
package algebra;

public final class ExponentParityVisitor implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode divisionMode, ValueArray arg) {
        Object[] seperatedArgument = arg.values;
        Boolean odd = (Boolean) seperatedArgument[0];
        Boolean hasEven = (Boolean) seperatedArgument[1];

        TermCountPair result = Simplifier2.normalizeSign(current);

        if (result.count > 0) {
            if (result.count % 2 == 0) {
                hasEven = true;
            } else {
                odd = true;
            }
        }

        seperatedArgument[0] = odd;
        seperatedArgument[1] = hasEven;
        return new Pair<>(arg, result.fTerm);
    }
}
