/*
 * One rewrite step on a node: takes the term, the DivisionMode and a ValueArray of shared state,
 * and returns the updated state with the replacement node.
 */
package algebra;

public interface Processor {
    Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException;
}
