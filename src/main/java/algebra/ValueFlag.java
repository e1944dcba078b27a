/*
 * Pairs a NumericTerm with a Boolean sign flag, stored as given.
 */
package algebra;

public class ValueFlag {
    public NumericTerm term;
    public Boolean negative;

    public ValueFlag(NumericTerm number, Boolean negative_flag) {
        term = number;
        negative = negative_flag;
    }
}
