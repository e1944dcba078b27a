/*
 * Applies Simplifier2.normalizeSign to a term and always returns its rewritten term. A positive
 * count sets slot 1 when even and slot 0 when odd, so a count of 3 sets odd and 2 sets even.
 */
package algebra;

public final class ParityProcessor implements Processor {
    public ParityProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) {
        Boolean odd = (Boolean) in.values[0];
        Boolean even = (Boolean) in.values[1];
        TermCountPair temp = Simplifier2.normalizeSign(term);
        // A count of 0 changes neither flag, and neither flag is ever cleared.
        if (temp.count > 0) {
            if (temp.count % 2 == 0) {
                even = true;
            } else {
                odd = true;
            }
        }
        in.values[0] = odd;
        in.values[1] = even;
        return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) temp.fTerm);
    }
}
