/*
 * Holds three MathNode references in order, assigned directly by the constructor.
 */
package algebra;

public class TernaryTerms {
    public MathNode first;
    public MathNode second;
    public MathNode third;

    public TernaryTerms(MathNode f, MathNode s, MathNode t) {
        this.first = f;
        this.second = s;
        this.third = t;
    }
}
