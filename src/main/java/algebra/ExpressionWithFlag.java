/*
 * Public pair of a MathNode expression and a Boolean flag, stored as given.
 */
package algebra;

public class ExpressionWithFlag   {
    public MathNode expression;

    public Boolean  flag;

    public ExpressionWithFlag (MathNode expression, Boolean flag) {
        this.expression = expression;
        this.flag = flag;
    }
}
