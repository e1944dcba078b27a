/*
 * Carries output steps, an expression and a Boolean flag together. The fields and the constructor
 * order match ExpressionListFlag.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionWithFlag2 {

    public ArrayList<OutputItem> steps;
    public MathNode expression;
    public Boolean flag;

    public ExpressionWithFlag2(ArrayList<OutputItem> steps, MathNode expression, Boolean flag) {
        this.steps = steps;
        this.expression = expression;
        this.flag = flag;
    }
}
