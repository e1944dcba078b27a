/*
 * Holds a left node, a right node and a Boolean flag, stored as given.
 */
package algebra;

public class TaggedResult {
    public MathNode left;
    public Boolean flag;
    public MathNode right;

    public TaggedResult(MathNode l, Boolean f, MathNode r) {
        this.left = l;
        this.flag = f;
        this.right = r;
    }
}
