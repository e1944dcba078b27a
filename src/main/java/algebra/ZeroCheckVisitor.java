/*
 * Runs Simplifier2.simplifyTrig on each visited node with the options false, false, true. It
 * latches slot 0 of the arguments to true whenever that call's flag is set, and returns the node
 * from that call.
 */
package algebra;

public final class ZeroCheckVisitor implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode divisionMode, ValueArray arg) {
        Boolean hasExpression = (Boolean) arg.values[0];
        BooleanTriple2 trig = new BooleanTriple2(false, false, true);
        BooleanNodePair inside = Simplifier2.simplifyTrig(current, trig);
        hasExpression = inside.flag ? true : hasExpression;
        arg.values[0] = hasExpression;
        return new Pair<>(arg, inside.node);
    }
}
