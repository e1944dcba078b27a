/*
 * Pairs a function name, normalized by Lists.normalizeName on construction, with its defining
 * expression.
 */
package algebra;

import app.helpers.TextBuilders;

// Paar (Name, MathNode) für Funktionseinträge
public class FormulaInput {

    public String name;         // Name der Funktion
    public MathNode expression; // Ausdruck der Funktion

    // Konstruktor
    public FormulaInput(String name, MathNode expression) {
        this.name = Lists.normalizeName(name);

        this.expression = expression;
    }

    public String toString() {
        StringBuilder builder = TextBuilders.newBuilderWith("FormulaInput(")
                .append(name)
                .append("=");
        // A null expression prints as N/S, so toString never dereferences it; an example result is
        // FormulaInput(f=...).
        return TextBuilders.appendTwoAndBuild(builder,
                expression != null ? expression.toString() : "N/S", ")");
    }
}
