/*
 * Holds the same pair as ExpressionWithSteps, but its constructor takes the expression first.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionWithSteps2 {

    public MathNode expression;
    public ArrayList<OutputItem> steps;

    public ExpressionWithSteps2(MathNode expression, ArrayList<OutputItem> steps) {
        this.expression = expression;
        this.steps = steps;
    }
}
