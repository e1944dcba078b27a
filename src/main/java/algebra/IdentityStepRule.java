/*
 * Node visitor that weights each visited node into an Integer counter kept in `values[0]` and
 * returns the term unchanged.
 */
package algebra;

public final class IdentityStepRule implements Processor {
    /*
    Increases the step counter depending on the kind of the term
    */
    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode dMode, ValueArray values) {
        Integer step = (Integer) values.values[0];

        // Root subterms are tested first and add 1. Other nodes add 1, parentheses add 2 and
        // operators add nothing. For example, one parenthesis node, two symbols and one operator
        // raise the counter by 2+1+1+0 = 4.
        if (term.kind == ExpressionKind.Subterm && (((SubtermNode) term).getNodeType() == EquationKind.Root)) {
            step += 1;
        } else if (term.kind != ExpressionKind.Operator) {
            if (term.kind == ExpressionKind.Parenthesis) {
                step += 2;
            } else {
                step += 1;
            }
        }
        // `step += …` creates a new boxed Integer, so the write-back is required for the count to
        // persist.
        values.values[0] = step;
        return new Pair<>(values, term);
    }
}
