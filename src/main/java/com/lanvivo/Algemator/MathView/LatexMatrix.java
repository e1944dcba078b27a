/*
 * Matrix node holding rows of parsed cells plus the environment kind. It prints back as
 * \begin...\end of that environment, with cells joined by " & " and rows by " \\ ".
 */
package com.lanvivo.Algemator.MathView;

import java.util.ArrayList;

public class LatexMatrix extends LatexNode {
    /**
     * Outer list is rows and inner list is cells. Rows come from splitting on & separately, so
     * they need not be the same length.
     */
    public ArrayList<ArrayList<LatexList>> matrix;
    public MatrixType matrixType;

    public LatexMatrix() {
        matrix = new ArrayList<>();
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder("\\begin{" + matrixType + "} ");

        for (ArrayList<LatexList> row : matrix) {
            ArrayList<String> rowList = new ArrayList<>();
            for (LatexList cell : row) {
                rowList.add(cell.toString());
            }
            strBuilder.append((String.join(" & ", rowList) + " \\\\ "));
        }
        // Removes the last four characters, the trailing " \\ " after the final row. For
        // [[1,2],[3,4]] as P this prints "\begin{pmatrix} 1 & 2 \\ 3 & 4\end{pmatrix}".
        strBuilder = new StringBuilder(strBuilder.substring(0, strBuilder.length() - 4));
        strBuilder.append("\\end{" + matrixType + "}");

        return strBuilder.toString() + scriptString();
    }

    /**
     * Each kind's toString returns the environment name that the parser in Latex maps to it, so
     * names survive a parse-and-print round trip.
     */
    enum MatrixType {
        NONE, P, B, V;

        @Override
        public String toString() {
            switch (this) {
                case NONE:
                    return "matrix";
                case P:
                    return "pmatrix";
                case B:
                    return "bmatrix";
                case V:
                    return "vmatrix";
            }
            return "";
        }
    }
}
