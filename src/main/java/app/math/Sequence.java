/*
 * Ordered list of child nodes, printed space-separated and followed by scripts; an empty list
 * prints {} instead of nothing.
 */
package app.math;

import java.util.ArrayList;
import java.util.List;

public class Sequence extends MathNode {
    public ArrayList<MathNode> items = new ArrayList<>();

    public String toString() {
        List<String> texts = new ArrayList<>();

        for (MathNode node : items)
            texts.add(node.toString());

        return (items.isEmpty() ? "{" + "}" : String.join(" ", texts)) + formatScripts();
    }
}
