/*
 * Bundles a list of output steps, a Boolean flag and a result expression in public fields,
 * assigned as passed.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionResult {
    public ArrayList<OutputItem> steps;
    public Boolean flag;
    public MathNode expression;

    public ExpressionResult(ArrayList<OutputItem> steps, Boolean flag, MathNode expression) {
        this.steps = steps;
        this.flag = flag;
        this.expression = expression;
    }
}
