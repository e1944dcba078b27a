/*
 * Bundles an expression, a Double value and a Boolean flag into one return value.
 */
package algebra;

public class ExpressionDoubleFlag {

    public MathNode expression;
    public Double value;
    public Boolean flag;

    public ExpressionDoubleFlag(MathNode expression, Double value, Boolean flag) {
        this.expression = expression;
        this.value = value;
        this.flag = flag;
    }
}
