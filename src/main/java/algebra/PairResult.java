/*
 * Bundles a step list with two StepSource results, such as planes, and a Boolean flag, all public
 * and assigned as passed.
 */
package algebra;

import java.util.ArrayList;

public class PairResult {
    public ArrayList<OutputItem> steps;         // Schritte
    public StepSource first;                    // 1. Ergebnis
    public StepSource second;                   // 2. Ergebnis
    public Boolean flag;                        // Wahrheitswert

    public PairResult(ArrayList<OutputItem> steps, StepSource first, StepSource second, Boolean flag) {
        this.steps = steps;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }
}
