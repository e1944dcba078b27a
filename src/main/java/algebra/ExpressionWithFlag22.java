/*
 * Pairs an expression with a Boolean flag as one result.
 */
package algebra;

public class ExpressionWithFlag22 {

    public MathNode expression;
    public Boolean flag;

    public ExpressionWithFlag22(MathNode expression, Boolean flag) {
        this.expression = expression;
        this.flag = flag;
    }
}
