/*
 * Holds a list of output steps, a left and a right expression, and a validity flag, all public and
 * mutable.
 */
package algebra;

import java.util.ArrayList;

public class StepGroup {
    public ArrayList<OutputItem> steps;
    public MathNode lhs;
    public MathNode rhs;
    public Boolean valid;

    public StepGroup(ArrayList<OutputItem> list, MathNode left, MathNode right, Boolean matchesPattern) {
        steps = list;
        lhs = left;
        rhs = right;
        valid = matchesPattern;
    }
}
