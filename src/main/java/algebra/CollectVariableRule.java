/*
 * Acts as a node visitor that leaves every term unchanged and only reads symbol nodes. It appends
 * the name of each `SymbolNode` to the string list held in `values[0]`.
 */
package algebra;

import java.util.ArrayList;

public final class CollectVariableRule implements Processor {
    // Collects variable names into list.

    @Override
    @SuppressWarnings("unchecked")
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode dMode, ValueArray values) {
        ArrayList<String> keys = (ArrayList<String>) values.values[0];
        // Non-symbol nodes such as operators or numbers contribute nothing and are returned
        // untouched.
        if (!(term instanceof SymbolNode)) {
            values.values[0] = keys;
            return new Pair<>(values, term);
        }
        SymbolNode var = (SymbolNode) term;
        // Skipping duplicates keeps each name once in first-seen order; for example, visiting x,
        // y, x yields [x, y].
        if (!keys.contains(var.name)) {
            keys.add(var.name);
        }
        values.values[0] = keys;
        return new Pair<>(values, term);
    }
}
