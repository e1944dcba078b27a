/*
 * Bundles a list of output steps, an expression and a Boolean flag so that one method can return
 * all three together.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionListFlag {

    public ArrayList<OutputItem> steps;
    public MathNode expression;
    public Boolean flag;

    public ExpressionListFlag(ArrayList<OutputItem> steps, MathNode expression, Boolean flag) {
        this.steps = steps;
        this.expression = expression;
        this.flag = flag;
    }
}
