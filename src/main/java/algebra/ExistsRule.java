/*
 * Runs the trig simplifier with only its first option set, ORs its change flag into values slot 0,
 * and returns the simplifier's node.
 */
package algebra;

public final class ExistsRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expression, DivisionMode mode, ValueArray values) {
        Boolean flag = (Boolean) values.values[0];

        BooleanNodePair result = Simplifier2.simplifyTrig(expression, new BooleanTriple2(true, false, false));

        values.values[0] = result.flag || flag;

        return new Pair<>(values, result.node);
    }
}
