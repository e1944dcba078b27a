package algebra;

/**
 * Holds two flags, a name and two terms.
 */
public class TermLabelState {
    public Boolean r;
    public Boolean f;
    public String name;
    public MathNode term1;
    public MathNode term2;
    public TermLabelState(Boolean r, Boolean f, String name, MathNode term1, MathNode term2) {
        this.r = r;
        this.f = f;
        this.name = name;
        this.term1 = term1;
        this.term2 = term2;
    }
}
