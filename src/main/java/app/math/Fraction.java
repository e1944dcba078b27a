/*
 * Fraction node whose numerator and denominator start as empty sequences and render as
 * \frac{numerator}{denominator} plus scripts; an empty part prints {{}}.
 */
package app.math;

import app.helpers.TextBuilders;

public class Fraction extends MathNode {
    public Sequence numerator = new Sequence();
    public Sequence denominator = new Sequence();

    public String toString() {
        return TextBuilders.newBuilderWith("\\frac")
            .append("{")
            .append(numerator).append("}")
            .append("{")
            .append(denominator).append("}")
            .append(formatScripts()).toString();
    }
}
