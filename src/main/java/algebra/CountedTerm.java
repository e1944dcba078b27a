/*
 * Plain holder pairing a term with a boxed flag and count; either boxed field may hold null.
 */
package algebra;

public class CountedTerm {
    public Boolean flag;
    public Integer count;
    public MathNode term;

    public CountedTerm(Boolean flag, Integer count, MathNode term) {
        this.flag = flag;
        this.count = count;
        this.term = term;
    }
}
