package algebra;

import java.util.ArrayList;

/**
 * The outcome of solving an equation or inequality: its solutions, the step that shows the
 * solving, and how it ended.
 */
public class TermsWithSet {
    public ArrayList<MathNode> nodes;
    public StepWithSubsteps kind;
    // Every value solves it.
    public Boolean done;
    public Boolean expanded;
    public Boolean failed;
    public Boolean invalid;
    public Boolean indeterminate;

    public TermsWithSet(ArrayList<MathNode> nodes, StepWithSubsteps kind, Boolean done, Boolean expanded, Boolean failed,
                        Boolean invalid, Boolean indeterminate) {
        this.nodes = nodes;
        this.kind = kind;
        this.done = done;
        this.expanded = expanded;
        this.failed = failed;
        this.invalid = invalid;
        this.indeterminate = indeterminate;
    }
}
