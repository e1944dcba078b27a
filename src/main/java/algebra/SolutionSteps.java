/*
 * Groups a list of output steps with two expression nodes, result and next, in public fields set
 * by the constructor.
 */
package algebra;

import java.util.ArrayList;

public class SolutionSteps {
  public ArrayList<OutputItem> steps;
  public MathNode result, next;

  public SolutionSteps(ArrayList<OutputItem> steps, MathNode result, MathNode next) {
    this.steps = steps;
    this.result = result;
    this.next = next;
  }

}
