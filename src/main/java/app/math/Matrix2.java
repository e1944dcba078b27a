/*
 * Matrix node whose style selects the LaTeX environment name; rows of cell sequences render with &
 * between cells and \\ between rows, then the scripts.
 */
package app.math;

import java.util.ArrayList;
import java.util.List;

import app.helpers.TextBuilders;

public class Matrix2 extends MathNode {
    public enum MatrixStyle {
        NONE,
        P, // ( )
        B, // [ ]
        V, // | |
        ;

        public String toString() {
            switch (this) {
                case NONE: return "matrix";
                case P: return "pmatrix";
                case B: return "bmatrix";
                case V: return "vmatrix";
            }
            return "";
        }
    }
    public MatrixStyle style;
    public ArrayList<ArrayList<Sequence>> rows = new ArrayList<ArrayList<Sequence>>();

    public String toString() {
        StringBuilder builder = new StringBuilder(TextBuilders.newBuilderWith("\\begin{")
                .append(style).append("} ").toString());

        for (ArrayList<Sequence> row : rows) {
            List<String> columns = new ArrayList<String>();
            for (MathNode node : row)
                columns.add(node.toString());
            builder.append(String.join(" & ", columns) + " \\\\ ");
        }

        // Each row ends in " \\ " (four characters), so cutting four drops the last one: rows [a,
        // b] and [c] under P give \begin{pmatrix} a & b \\ c\end{pmatrix}.
        return builder.substring(0, builder.length() - 4) + "\\end{" + style + "}" + formatScripts();
    }
}
