/*
 * Replaces a node with what Simplifier2.extractRoot returns for it and sets the found flag in slot
 * 0 of the ValueArray. When extractRoot gives null, the node passes through unchanged.
 */
package algebra;

public final class FirstTermProcessor implements Processor {
    public FirstTermProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode leaf, DivisionMode mode, ValueArray in) throws CalculationException {
        Boolean found = (Boolean)in.values[0];
        // extractRoot is called twice, once to test and once to take the result. found is never
        // cleared, so an earlier true survives a miss.
        if (Simplifier2.extractRoot(leaf) != null) {
            MathNode temp = Simplifier2.extractRoot(leaf);
            found = Boolean.valueOf(true);
            in.values[0] = found;
            return new Pair<ValueArray, MathNode>((ValueArray)in, (MathNode)temp);
        }
        in.values[0] = found;
        return new Pair<ValueArray, MathNode>((ValueArray)in, (MathNode)leaf);
    }
}
