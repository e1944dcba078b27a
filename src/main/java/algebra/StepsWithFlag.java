package algebra;

import java.util.ArrayList;

/**
 * Steps, and whether they ended in a failure.
 */
public class StepsWithFlag {
    /**
     * Stored as given: the constructor keeps the caller's list and does not copy it.
     */
    public ArrayList<OutputItem> steps;
    public Boolean failed;

    public StepsWithFlag(ArrayList<OutputItem> steps, Boolean failed) {
        this.steps = steps;
        this.failed = failed;
    }
}
