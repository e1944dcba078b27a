/*
 * Bundles a NormalPlain rule with a list of output items, stored as given.
 */
package algebra;

import java.util.ArrayList;

public class RuleSteps {
    public NormalPlain rule;
    public ArrayList<OutputItem> steps;

    public RuleSteps(NormalPlain left_rule, ArrayList<OutputItem> left_steps) {
        rule = left_rule;
        steps = left_steps;
    }
}
