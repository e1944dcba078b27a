/*
 * Pairs a list of output steps with an expression, and the constructor takes the steps first.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionWithSteps {

    public ArrayList<OutputItem> steps;
    public MathNode expression;

    public ExpressionWithSteps(ArrayList<OutputItem> steps, MathNode expression) {
        this.steps = steps;
        this.expression = expression;
    }
}
