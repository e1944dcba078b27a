/*
 * Bundles a list of output items with two expression nodes, held in public mutable fields that the
 * constructor sets.
 */
package algebra;

import java.util.ArrayList;

public class DecomposedTerms {
    public ArrayList<OutputItem> terms;
    public MathNode first;
    public MathNode second;

    public DecomposedTerms(ArrayList<OutputItem> terms, MathNode first, MathNode second) {
        this.terms = terms;
        this.first = first;
        this.second = second;
    }

}
