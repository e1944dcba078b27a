package algebra;

/**
 * Holder pairing a term with an Integer count; the constructor argument `step` becomes `count`.
 */
public class TermCountPair {
    public MathNode fTerm;
    public Integer count;

    public TermCountPair(MathNode fTerm, Integer step) {
        this.fTerm = fTerm;
        count = step;
    }
}
