/*
 * Pairs a Boolean flag with an OperatorNode, both stored as given.
 */
package algebra;

public class NegationResult {
    public Boolean negated;
    public OperatorNode operator;

    public NegationResult(Boolean global, OperatorNode node) {
        negated = global;
        operator = node;
    }
}
