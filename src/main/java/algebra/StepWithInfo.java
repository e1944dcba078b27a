/*
 * Pairs a list of output steps with a FormulaInput value.
 */
package algebra;

import java.util.ArrayList;

public class StepWithInfo {
    public ArrayList<OutputItem> steps;
    public FormulaInput info;

    public StepWithInfo(ArrayList<OutputItem> list, FormulaInput formula) {
        steps = list;
        info = formula;
    }
}
