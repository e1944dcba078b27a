/*
 * Base node carrying raw text and optional sub- and superscript lists. Every subclass appends
 * scriptString after its own output.
 */
package com.lanvivo.Algemator.MathView;

public class LatexNode implements LatexObject {
    /**
     * Raw text of a plain node: one character, a \text body, a blank or "%".
     */
    public String latex;
    public LatexList subScript;
    public LatexList superScript;

    public String toString() {
        return latex + scriptString();
    }

    /**
     * Superscript is printed before subscript whatever the input order, so "x_1^2" prints as
     * "x^{2}_{1}"; absent scripts (null) add nothing.
     */
    public String scriptString() {
        String s = "";
        if (superScript != null) {
            s += "^{" + superScript + "}";
        }
        if (subScript != null) {
            s += "_{" + subScript + "}";
        }
        return s;
    }
}
