/*
 * Represents a plane in normal form, with the normal, the variable vector and the offset stored as
 * matrices. The constructor fills defaults: the name E, a column x_{1}, x_{2}, x_{3} for the
 * variables, and a new matrix sized from the normal for the offset. toEquation sets toProduct
 * equal to 0, and toText renders that with the name in front. The kind decides whether the rule
 * type is normal or Hessian normal form.
 */
package algebra;

import app.helpers.TextBuilders;

// Paar einer Ebene in Normalenform mit Name

/**
 * Steht für eine Ebene in Normalenform.
 */
public class NormalPlain extends StepSource {

    public String name;                 // Name der Gleichung
    public MatrixNode normal;
    public MatrixNode variables;
    public MatrixNode offset;

    public MatrixKind kind;             // Art der Ebenenbeschreibung

    public NormalPlain(String name, MatrixNode normal, MatrixNode variables,
                       MatrixNode offset, MatrixKind kind) {
        name = Lists.normalizeName(name);
        this.name = name.equals("") ? "E" : name;
        this.normal = normal;
        this.variables = variables == null ? new MatrixNode(false,
                Lists.listOf(
                        Lists.<MathNode>listOf(new SymbolNode(false, "x_{1}")),
                        Lists.<MathNode>listOf(new SymbolNode(false, "x_{2}")),
                        Lists.<MathNode>listOf(new SymbolNode(false, "x_{3}"))
                ), false, false
        ) : variables;
        // When offset is null, normal must be non-null, because the default offset is built from
        // the second part of its dimensions.
        this.offset = offset == null ? new MatrixNode(false, normal.getDimensions().second) : offset;
        this.kind = kind;
    }

    /**
     * Bildet das Produkt auf der linken Gleichungsseite
     *
     * @return Ausdruck
     */
    public OperatorNode toProduct() {
        // Builds (variables - offset) ⋅ normal; the equation sets this to 0.
        return new OperatorNode(false, "⋅",
                Lists.listOf(
                        new ParenthesisNode(false,
                                new OperatorNode(false, "+",
                                        Lists.listOf(variables.copy(), Messages.negate(offset)), false),
                                false),
                        normal.copy()), false);
    }

    public EquationForm getRuleType() {
        // Any kind other than Hessian, including null, yields NormalForm.
        return this.kind == MatrixKind.Hessian ? EquationForm.HessianNormalForm : EquationForm.NormalForm;
    }

    public String toText() throws CalculationException {
        // Puts the name and a colon in front of the formatLatex(false) text of the equation.
        return name + ":" + toEquation().formatLatex(false);
    }

    public RelationNode toEquation() {
        return new RelationNode(false, "=", toProduct(), new NumberNode(false, 0));
    }

    public MatrixNode getVariables() {
        // Returns a new MatrixNode built from the stored one, or null when none is stored.
        return variables == null ? null : new MatrixNode(variables);
    }

    public String toString() {
        return TextBuilders.newBuilderWith("NormalPlain(")
                .append(name)
                .append(", [")
                .append(variables)
                .append(" - ")
                .append(offset)
                .append("]*")
                .append(normal)
                .toString();
    }
}
