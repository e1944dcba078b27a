/*
 * Root node printed as \sqrt with an optional bracketed degree before the braced radicand.
 */
package com.lanvivo.Algemator.MathView;

public class LatexRadical extends LatexNode {
    /**
     * null means a plain square root, printed without brackets.
     */
    public LatexList degree;
    public LatexList radicand;

    @Override
    public String toString() {
        return "\\sqrt" + (degree != null ? "[" + degree + "]" : "") + "{" + radicand + "}" + scriptString();
    }
}
