/*
 * Pairs a Boolean flag with a MathNode; SimplifyRule2 reads both from the power-rule pass.
 */
package algebra;

public class BooleanNodePair {
    public Boolean flag;
    public MathNode node;

    public BooleanNodePair(Boolean flag, MathNode node) {
        this.flag=flag;
        this.node=node;
    }
}
