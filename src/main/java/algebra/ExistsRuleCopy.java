/*
 * Runs the trig simplifier with only its second option set, ORs its change flag into values slot
 * 0, and returns the simplifier's node.
 */
package algebra;

public final class ExistsRuleCopy implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expression, DivisionMode mode, ValueArray values) {
        Boolean flag = (Boolean) values.values[0];

        BooleanNodePair result = Simplifier2.simplifyTrig(expression, new BooleanTriple2(false, true, false));

        values.values[0] = result.flag || flag;

        return new Pair<>(values, result.node);
    }
}
