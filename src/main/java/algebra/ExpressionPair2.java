/*
 * Holds two MathNode terms, first and second, in public fields set by the constructor.
 */
package algebra;

/**
 * Hält zwei Terme
 */
public class ExpressionPair2 {
    public MathNode first;
    public MathNode second;

    public ExpressionPair2(MathNode first, MathNode second) {
        this.first = first;
        this.second = second;
    }
}
