/*
 * Pairs a term with a boxed flag, which may be null.
 */
package algebra;

public class FlaggedTerm2 {
    public Boolean flag;
    public MathNode term;

    public FlaggedTerm2(Boolean flag, MathNode term) {
        this.flag = flag;
        this.term = term;
    }
}
