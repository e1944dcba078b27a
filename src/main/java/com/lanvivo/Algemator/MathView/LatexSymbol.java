/*
 * Command symbol stored without its backslash; toString puts the backslash back, e.g. "pi" prints
 * as "\pi".
 */
package com.lanvivo.Algemator.MathView;

public class LatexSymbol extends LatexNode {
    public String symbol;

    @Override
    public String toString() {
        return "\\" + symbol + scriptString();
    }
}
