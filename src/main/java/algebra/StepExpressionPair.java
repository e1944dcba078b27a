/*
 * Bundles a list of output steps with two MathNode expressions, first and second, in public
 * fields.
 */
package algebra;

import java.util.ArrayList;

public class StepExpressionPair {
    public ArrayList<OutputItem> steps;
    public MathNode first;
    public MathNode second;

    public StepExpressionPair(ArrayList<OutputItem> steps, MathNode first, MathNode second) {
        this.steps = steps;
        this.first = first;
        this.second = second;
    }
}
