package algebra;

import java.util.ArrayList;

/**
 * Steps taken, the resulting expression, and the expression to go on with.
 */
public class SolutionSteps {
  public ArrayList<Step> steps;
  public Expression result, next;

  public SolutionSteps(ArrayList<Step> steps, Expression result, Expression next) {
    this.steps = steps;
    this.result = result;
    this.next = next;
  }

}
