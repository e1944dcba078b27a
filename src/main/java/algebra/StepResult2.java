/*
 * Holds a list of output rows together with boxed changed and finished flags, either of which may
 * be null.
 */
package algebra;

import java.util.ArrayList;

public class StepResult2 {
    public ArrayList<OutputItem> steps;
    public Boolean changed;
    public Boolean finished;

    public StepResult2(ArrayList<OutputItem> steps, Boolean changed, Boolean finished) {
        this.steps = steps;
        this.changed = changed;
        this.finished = finished;
    }
}
