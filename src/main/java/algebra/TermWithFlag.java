/*
 * Plain holder pairing a MathNode with one Boolean flag.
 */
package algebra;

public class TermWithFlag {
    public MathNode term;
    public Boolean flag;

    public TermWithFlag(MathNode term, Boolean flag) {
        this.term = term;
        this.flag = flag;
    }
}
