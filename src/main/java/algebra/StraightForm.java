/*
 * Describes a vector form name: vector = firstVector + startPoint ⋅ secondVector, and gives its
 * dimension, an expression tree, LaTeX and debug text. The constructor fills in defaults that the
 * other methods then rely on.
 */
package algebra;

import app.helpers.TextBuilders;

public class StraightForm {

    public String name;
    public String variable;
    public SymbolNode startPoint;
    public MatrixNode firstVector;
    public MatrixNode secondVector;

    public Dimension getForm() {
        Dimension value = Dimension.Invalid;

        // The result is D2 or D3 only when both vectors are column vectors with the same row count
        // of 2 or 3. Every other case stays Invalid.
        if (this.firstVector.isColumnVector() && this.secondVector.isColumnVector()) {
            if (this.firstVector.rows.size() == this.secondVector.rows.size()) {
                if (this.firstVector.rows.size() == 2)
                    value = Dimension.D2;
                else if (this.firstVector.rows.size() == 3)
                    value = Dimension.D3;
            }
        }

        return value;
    }

    public OperatorNode toExpression() {
        // Builds + (firstVector, ⋅ (startPoint, secondVector)) from copy() results of the three
        // parts.
        return new OperatorNode(false, "+", Lists.listOf(this.firstVector.copy(),
                new OperatorNode(false, "⋅", Lists.listOf(this.startPoint.copy(), this.secondVector.copy()), false)), false);
    }

    public String toTex() throws CalculationException {
        // With name g and variable x the text starts g:\vec{x}= and the formatted expression
        // follows.
        return this.name + ":\\vec{" + this.variable + "}=" + toExpression().formatLatex(false);
    }

    public StraightForm(String name, String variable, SymbolNode startPoint,
                        MatrixNode firstVector, MatrixNode secondVector) {
        // The name is trimmed and falls back to g when empty. The variable is not trimmed, falls
        // back to x, and must be non-null.
        String chName = Lists.trim(name);
        this.name = chName.equals("") ? "g" : chName;
        String chVar = variable;
        this.variable = chVar.equals("") ? "x" : chVar;
        this.startPoint = startPoint;
        // When firstVector is absent, one is built from the second dimension of secondVector,
        // which must then be non-null.
        this.firstVector = firstVector == null ? new MatrixNode(false, secondVector.getDimensions().second) : firstVector;
        this.secondVector = secondVector;
    }

    public MatrixNode getFirstVector() {
        // Each getter returns a new MatrixNode or SymbolNode built from the stored field, or null
        // when the field is null.
        return this.firstVector == null ? null : new MatrixNode(this.firstVector);
    }

    public MatrixNode getSecondVector() {
        return this.secondVector == null ? null : new MatrixNode(this.secondVector);
    }

    public SymbolNode getStartPoint() {
        return this.startPoint == null ? null : new SymbolNode(this.startPoint);
    }

    public String toString() {
        return TextBuilders.newBuilderWith("Straight(").append(this.name).append(":").append(this.variable)
                .append("=").append(this.firstVector).append("+")
                .append(this.startPoint).append("*").append(this.secondVector).toString();
    }

}
