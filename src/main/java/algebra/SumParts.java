package algebra;

import java.util.ArrayList;

/**
 * The steps that split a sum, and the node it is lowered to.
 */
public class SumParts {
    public ArrayList<OutputItem> terms;
    /**
     * The node the sum is lowered to, kept apart from the steps that show it.
     */
    public MathNode lower;

    public SumParts(ArrayList<OutputItem> terms, MathNode lower) {
        this.terms = terms;
        this.lower = lower;
    }
}
