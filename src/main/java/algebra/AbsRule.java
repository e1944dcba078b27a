/*
 * Rewrites one node per call for a rule pipeline: a call named abs becomes a parenthesized copy of
 * its argument, negated first when Messages judges it negative, and any other node passes through
 * unchanged. The two Boolean flags in data are ORed with this step's result and written back, so
 * once set they stay set across calls.
 */
package algebra;

/**
 * Replaces an abs call by its argument in parentheses, negating the argument when it is negative.
 */
public final class AbsRule implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode expr, DivisionMode div, ValueArray data) {
        var r = (Boolean) data.values[0];
        var e = (Boolean) data.values[1];

        FlaggedTerm res;

        if (!(expr instanceof FunctionCall) || !((FunctionCall) expr).functionName.equals("abs")) {
            res = new FlaggedTerm(false, false, expr);
        }
        else {
            var en = (FunctionCall) expr;
            if (Messages.isNegative(en.argument))
                res = new FlaggedTerm(false, true, new ParenthesisNode(en.negative, Messages.negate(en.argument), true));
            else {
                res = new FlaggedTerm(true, false, new ParenthesisNode(en.negative, en.argument, true));
            }
        }

        r = res.reduced || r;
        e = res.changed || e;

        data.values[0] = r;
        data.values[1] = e;

        return new Pair<>(data, res.node);
    }
}
