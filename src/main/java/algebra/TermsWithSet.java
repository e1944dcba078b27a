package algebra;

import java.util.ArrayList;

/**
 * The outcome of solving an equation or inequality: its solutions, the step that shows the
 * solving, and how it ended.
 */
public class TermsWithSet {
    // The solutions; for an inequality, the values where its sides are equal, in ascending order.
    public ArrayList<MathNode> nodes;
    // The working under the solver's title, its result line as the result.
    public StepWithSubsteps kind;
    // Every value solves it.
    public Boolean done;
    // It could not be solved (so the solutions are not known); expanded and failed are set together.
    public Boolean expanded;
    /**
     * Read it together with expanded; the two are always set as a pair.
     */
    public Boolean failed;
    // A term of it has no value.
    public Boolean invalid;
    // The solutions are no list of values: set with done.
    public Boolean indeterminate;

    /**
     * Arguments are in field order. The flags are boxed, so any of them may be passed as null.
     */
    public TermsWithSet(ArrayList<MathNode> nodes, StepWithSubsteps kind, Boolean done, Boolean expanded, Boolean failed,
                        Boolean invalid, Boolean indeterminate) {
        // The list and the step are stored as given, not copied.
        this.nodes = nodes;
        this.kind = kind;
        this.done = done;
        this.expanded = expanded;
        this.failed = failed;
        this.invalid = invalid;
        this.indeterminate = indeterminate;
    }
}
