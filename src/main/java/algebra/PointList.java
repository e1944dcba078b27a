/*
 * Wraps a list of coordinate expressions. It can turn them into a column matrix, a dimension tag,
 * LaTeX or debug text.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class PointList {

    public ArrayList<MathNode> points;

    public PointList(ArrayList<MathNode> points) {
        // Copies the list itself, so adding to or removing from the caller's list does not affect
        // this one, but the node objects are shared.
        this.points = new ArrayList<>(points);
    }

    public MathNode getPoint(int i) {
        return this.points.get(i).copy();
    }

    public int size() {
        return this.points.size();
    }

    /**
     * Each coordinate becomes a one-element row, so three points give a 3×1 column matrix.
     */
    public MatrixNode toVector() {
        ArrayList<ArrayList<MathNode>> rows = Lists.<ArrayList<MathNode>>listOf();

        for (MathNode node : this.points) {
            rows.add(Lists.<MathNode>listOf(node.copy()));
        }

        return new MatrixNode(false, rows, false, false);
    }

    public Dimension getDimension() {
        // Only sizes 2 and 3 are valid. A list of 0, 1, or 4 or more entries gives
        // Dimension.Invalid.
        if (this.points.size() == 2)
            return Dimension.D2;
        else if (this.points.size() == 3)
            return Dimension.D3;
        else
            return Dimension.Invalid;
    }

    public String toTex() throws CalculationException {
        String s = "";

        // Separators go only between entries, so coordinates a, b, c give \left( a;b;c\right) and
        // an empty list gives \left( \right) .
        for (int i = 0; i < this.points.size(); i++) {
            s = TextBuilders.concatTwo(s, this.points.get(i).formatLatex(false));
            if (i < this.points.size() - 1) {
                s = TextBuilders.concatTwo(s, ";");
            }
        }

        return TextBuilders.concatThree("\\left( ", s, "\\right) ");
    }

    public String toString() {
        return TextBuilders.newBuilderWith("Point(").append(this.points).append(")").toString();
    }
}
