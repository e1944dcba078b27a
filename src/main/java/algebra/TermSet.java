/*
 * Holds a list of paired expression lists with strictness and validity flags, all set straight
 * from the constructor.
 */
package algebra;

import java.util.ArrayList;

public class TermSet {
    public ArrayList<DualExpressionLists> terms;
    public Boolean strict;
    public Boolean valid;

    public TermSet(ArrayList<DualExpressionLists> left_terms, Boolean left_is_strict, Boolean valid_flag) {
        terms = left_terms;
        strict = left_is_strict;
        valid = valid_flag;
    }
}
