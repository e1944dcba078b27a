/*
 * Pairs a list of output steps with an expression as one return value.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionListWithStep {

    public ArrayList<OutputItem> steps;
    public MathNode expression;

    public ExpressionListWithStep(ArrayList<OutputItem> steps, MathNode expression) {
        this.steps = steps;
        this.expression = expression;
    }
}
