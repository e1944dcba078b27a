/*
 * Returns a copy of the term with its wrapped flag cleared. It does not read the mode and returns
 * the value array unchanged.
 */
package algebra;

public final class CloneRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) {
        MathNode copy = term.copy();
        copy.wrapped = false;
        return new Pair<ValueArray, MathNode>(vals, copy);
    }
}
