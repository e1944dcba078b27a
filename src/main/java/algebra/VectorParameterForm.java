/*
 * Describes a two-parameter vector form name: vector = sumVector + startPoint ⋅ firstVector +
 * endPoint ⋅ secondVector, and renders it as an expression tree, LaTeX or debug text. As a
 * StepSource it reports EquationForm.ParameterForm and produces its text through toText. The
 * constructor supplies defaults for the name, the variable and sumVector.
 */
package algebra;

import app.helpers.TextBuilders;

public class VectorParameterForm extends StepSource {

    public String name;
    public String variable;
    public SymbolNode startPoint;
    public SymbolNode endPoint;

    public MatrixNode sumVector;
    public MatrixNode firstVector;
    public MatrixNode secondVector;

    public OperatorNode toExpression() {
        // Builds one + node with three operands from copy() results. The scalars startPoint and
        // endPoint each multiply one vector.
        return new OperatorNode(false, "+", Lists.listOf(sumVector.copy(),
                new OperatorNode(false, "⋅", Lists.listOf(startPoint.copy(), firstVector.copy()), false),
                new OperatorNode(false, "⋅", Lists.listOf(endPoint.copy(), secondVector.copy()), false)), false);
    }

    @Override
    public EquationForm getRuleType() {
        return EquationForm.ParameterForm;
    }

    @Override
    public String toText() throws CalculationException {
        // With name E and variable x the text starts E:\vec{x}= and the formatted three-term sum
        // follows.
        return name + ":\\vec{" + variable + "}=" + toExpression().formatLatex(false);
    }

    public VectorParameterForm(String name, String variable, SymbolNode startPoint, SymbolNode endPoint,
                               MatrixNode sumVector, MatrixNode firstVector, MatrixNode secondVector) {

        // The name is trimmed with E as its default. The variable is not trimmed, defaults to x,
        // and must be non-null.
        String chName = Lists.trim(name);
        this.name = chName.equals("") ? "E" : chName;
        String chVar = variable;
        this.variable = chVar.equals("") ? "x" : chVar;
        this.startPoint = startPoint;
        this.endPoint = endPoint;

        // A missing sumVector is built from the second dimension of firstVector, so firstVector
        // must then be non-null. secondVector is not consulted.
        this.sumVector = sumVector == null ? new MatrixNode(false, firstVector.getDimensions().second) : sumVector;

        this.firstVector = firstVector;
        this.secondVector = secondVector;
    }

    public MatrixNode getFirstVector() {
        // Each getter returns a new node built from the stored field, or null when the field is
        // null.
        return this.firstVector == null ? null : new MatrixNode(this.firstVector);
    }

    public MatrixNode getSecondVector() {
        return this.secondVector == null ? null : new MatrixNode(this.secondVector);
    }

    public MatrixNode getSumVector() {
        return this.sumVector == null ? null : new MatrixNode(this.sumVector);
    }

    public SymbolNode getStartPoint() {
        return this.startPoint == null ? null : new SymbolNode(this.startPoint);
    }

    public SymbolNode getEndPoint() {
        return this.endPoint == null ? null : new SymbolNode(this.endPoint);
    }

    public String toString() {
        return TextBuilders.newBuilderWith("ParameterPlain(").append(this.name).append(":").append(this.variable)
                .append("=").append(this.sumVector).append("+").append(this.startPoint).append("*")
                .append(this.firstVector).append("+").append(this.endPoint).append("*").append(this.secondVector)
                .toString();
    }
}
