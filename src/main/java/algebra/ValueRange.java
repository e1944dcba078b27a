/*
 * Holds a count and a lower and an upper Double bound, all boxed and public.
 */
package algebra;

public class ValueRange {
    public Integer count;
    public Double lower;
    public Double upper;

    public ValueRange(Integer count, Double lower, Double upper) {
        this.count = count;
        this.lower = lower;
        this.upper = upper;
    }
}
