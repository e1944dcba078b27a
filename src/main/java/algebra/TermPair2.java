package algebra;

/**
 * Holder for two terms, `first` and `second`, stored in argument order.
 */
public class TermPair2 {
    public MathNode first;
    public MathNode second;
    public TermPair2(MathNode first, MathNode second) {
        this.first = first;
        this.second = second;
    }
}
