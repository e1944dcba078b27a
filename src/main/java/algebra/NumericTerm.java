/*
 * Pairs a Double with a MathNode; the copy constructor shares the same node reference rather than
 * copying the node.
 */
package algebra;

public class NumericTerm {
    public Double value;
    public MathNode expression;

    public NumericTerm(Double left_value, MathNode left_node) {
        value = left_value;
        expression = left_node;
    }

    public NumericTerm(NumericTerm other) {
        value = other.value;
        expression = other.expression;
    }
}
