/*
 * A sequence of nodes printed in order, separated by spaces. It serves both as a parse result and
 * as the content of every group, script and cell.
 */
package com.lanvivo.Algemator.MathView;

import java.util.ArrayList;

public class LatexList extends LatexNode {
    public ArrayList<LatexNode> list;

    public LatexList() {
        list = new ArrayList<>();
    }

    public String toString() {
        ArrayList<String> listStrings = new ArrayList<>();
        for (LatexNode node : list) {
            listStrings.add(node.toString());
        }
        // An empty list prints as "{}", so an empty base under a script still prints as valid
        // LaTeX, e.g. "{}^{2}".
        return (list.isEmpty() ? "{}" : String.join(" ",listStrings)) + scriptString();
    }
}
