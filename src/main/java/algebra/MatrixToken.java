package algebra;

import app.helpers.TextBuilders;

import java.util.ArrayList;

/**
 * A matrix: its rows of cells, each cell a token list; parenthesized marks a determinant (vmatrix
 * or det(...)).
 */
public class MatrixToken implements Token {

    /**
     * Three levels of lists: the rows, the cells of one row, and the tokens that make up one cell.
     */
    public ArrayList<ArrayList<ArrayList<Token>>> rows;
    public Boolean parenthesized = false;

    public MatrixToken(ArrayList<ArrayList<ArrayList<Token>>> rows) {
        this.rows = rows;
    }

    public String toString() {
        return TextBuilders.newBuilderWith("MatrixToken(").append(this.rows).append(")").toString();
    }
}
