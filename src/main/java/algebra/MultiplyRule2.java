/*
 * Distributes multiplication over sums inside one "⋅" node, changing its operand list in place.
 * Adjacent factors are paired from the left. When Messages.sumTerms finds terms in both, the pair
 * is replaced by one parenthesized sum, and the scan stays at that index so the sum meets the next
 * factor. Other nodes pass through unchanged, and data.values[0] is ORed with whether anything
 * expanded.
 */
package algebra;

/**
 * Distributes products of adjacent factors over their sum terms.
 */
public final class MultiplyRule2 implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process (MathNode term, DivisionMode div, ValueArray data) throws CalculationException {
        var e = (Boolean) data.values[0];

        BooleanNodePair res;

        if (!(term instanceof OperatorNode) || !((OperatorNode) term).operator.equals("⋅")) {
            res = new BooleanNodePair(false, term);
        }
        else {
            var terms = (OperatorNode) term;

            var m1 = Lists.of(new MathNode [] {});
            var m2 = Lists.of(new MathNode [] {});
            var m = Lists.of(new MathNode [] {});
            var r = false;

            // The index only advances when no product was expanded at it
            for (var i = 0; i < terms.operands.size() - 1;) {
                m1 = Messages.sumTerms(terms.operands.get(i));
                m2 = Messages.sumTerms(terms.operands.get(i + 1));

                if (m1.size() > 0 && m2.size() > 0) {
                    var b = (MathNode) terms.operands.get(i);
                    if (b instanceof ParenthesisNode) b = ((ParenthesisNode) b).inner;

                    var s = (MathNode) terms.operands.get(i + 1);
                    if (s instanceof ParenthesisNode) s = ((ParenthesisNode) s).inner;

                    // Each term of the less complex side is multiplied by the whole other factor,
                    // and on a tie the left factor's terms are used. For (a+b)⋅(c+d+e) with the
                    // left side not more complex, this gives a⋅(c+d+e)+b⋅(c+d+e).
                    if (Messages.complexity(m1) > Messages.complexity(m2)) {
                        m1 = Lists.of(new MathNode [] {});
                        m1 = m2;
                    }
                    else {
                        var tmp = b;
                        b = s;
                        s = tmp;
                    }

                    for (var t : m1)
                        m.add(new OperatorNode(false, "⋅", Lists.of(new MathNode [] { t, new ParenthesisNode(false, b, false) }), true));

                    // The right operand is removed first so index i still points at the left one.
                    terms.operands.remove(i + 1);
                    terms.operands.remove(i);

                    terms.operands.add(i, new ParenthesisNode(false, new OperatorNode(false, "+", m, false), false));

                    r = true;

                    m = Lists.of(new MathNode [] {});
                }
                else i++;
            }

            // A product left with one operand is unwrapped to it; an empty operand list raises
            // EmptyOperatorProduced.
            if (terms.operands.size() > 1) 
                res = new BooleanNodePair(r, terms);
            else if (terms.operands.size() == 1) 
                res = new BooleanNodePair(r, terms.operands.get(0));
            else
                throw new CalculationException(ErrorCode.EmptyOperatorProduced);
        }

        e = res.flag || e;

        data.values[0] = e;

        return new Pair<>(data, res.node);
    }
}
