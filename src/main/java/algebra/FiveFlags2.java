/*
 * Holds four Boolean flags and an expression. The constructor takes them in field order, and the
 * fifth field is a MathNode, not a flag.
 */
package algebra;

public class FiveFlags2 {
    public Boolean firstFlag;
    public Boolean secondFlag;
    public Boolean thirdFlag;
    public Boolean fourthFlag;
    public MathNode expression;

    public FiveFlags2(Boolean firstFlag, Boolean secondFlag, Boolean thirdFlag, Boolean fourthFlag, MathNode expression) {
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.fourthFlag = fourthFlag;
        this.expression = expression;
    }
}
