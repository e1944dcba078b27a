/*
 * Pairs a validity flag with an OperatorNode, both stored as given.
 */
package algebra;

public class OperatorResult {
    public Boolean valid;
    public OperatorNode operator;

    public OperatorResult(Boolean isValidResult, OperatorNode node) {
        valid = isValidResult;
        operator = node;
    }
}
