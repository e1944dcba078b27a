/*
 * Carries a step source together with the output rows it produced and a boxed done flag.
 */
package algebra;

import java.util.ArrayList;

public class EvaluableStep {
    public StepSource evaluable;
    public ArrayList<OutputItem> steps;
    public Boolean done;

    public EvaluableStep(StepSource evaluable, ArrayList<OutputItem> steps, Boolean done) {
        this.evaluable = evaluable;
        this.steps = steps;
        this.done = done;
    }
}
