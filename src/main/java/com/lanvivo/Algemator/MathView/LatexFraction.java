/*
 * Fraction node holding parsed numerator and denominator lists, printed back as \frac with any
 * scripts.
 */
package com.lanvivo.Algemator.MathView;

public class LatexFraction extends LatexNode {
    public LatexList numerator;
    public LatexList denominator;

    /**
     * Both parts start as empty lists, which print as "{}", so an unfilled fraction prints as
     * "\frac{{}}{{}}".
     */
    public LatexFraction() {
        this.numerator = new LatexList();
        this.denominator = new LatexList();
    }

    @Override
    public String toString() {
        return "\\frac{" + numerator + "}{" + denominator + "}" + scriptString();
    }
}
