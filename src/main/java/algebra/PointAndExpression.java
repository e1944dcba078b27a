/*
 * Pairs a SymbolNode point with an expression as one result.
 */
package algebra;

public class PointAndExpression {
    public SymbolNode point;
    public MathNode expression;

    public PointAndExpression(SymbolNode point, MathNode expression) {
        this.point = point;
        this.expression = expression;
    }
}
