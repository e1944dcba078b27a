/*
 * Holds the output rows built so far with a change flag and three further boxed flags; any of the
 * Boolean fields may be null.
 */
package algebra;

import java.util.ArrayList;

public class StepState {
    public ArrayList<OutputItem> rows;
    public Boolean changed;
    public Boolean flagC;
    public Boolean flagD;
    public Boolean flagE;

    public StepState(ArrayList<OutputItem> rows, Boolean changed, Boolean flagC, Boolean flagD, Boolean flagE) {
        this.rows = rows;
        this.changed = changed;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
    }
}
