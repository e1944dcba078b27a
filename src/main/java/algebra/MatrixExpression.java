/*
 * Holds a list of Evaluator rows, renders them as a LaTeX vmatrix or as a text dump, and gathers
 * the distinct variable names the rows report through solutions().
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class MatrixExpression {

    public ArrayList<Evaluator> rows;


    public String toLatex () throws CalculationException {

        String result = "\\begin{vmatrix}";

        // For two rows this gives the begin marker, row 0, a LaTeX line break, row 1 and the end
        // marker; with no rows only the two markers remain.
        for (int i = 0; i < this.rows.size(); i++) {
            Evaluator row = this.rows.get(i);
            result = TextBuilders.concatTwo(
                    result,
                    row.settings.formatLatex(false)
            );

            if (i < this.rows.size()-1) {   // only add "\\" if not last row
                result = TextBuilders.concatTwo(result, "\\\\");

            }
        }

        return TextBuilders.concatTwo(result, "\\end{vmatrix}");
    }

    @Override
    public String toString () {

        String result = "";

        // Each row adds one newline-ended line with its settings, its variable (printed as null
        // when absent) and its last result.
        for (Evaluator z: this.rows) {

            result = TextBuilders.newBuilderWith(result)
                    .append(z.settings)
                    .append(" | var: ")
                    .append(z.variable == null ? "null" : z.variable)
                    .append(" | solved: ")
                    .append(z.lastResult)
                    .append("\n")
                    .toString()
            ;
        }

        return result;
    }

    public MatrixExpression (MatrixExpression other) {

        // Copies the list but not the Evaluator objects, so both instances share the same rows; a
        // null list stays null.
        this.rows = other.rows == null ? null : new ArrayList<Evaluator>(other.rows);

    }
    public MatrixExpression (ArrayList<Evaluator> rows) {

        // The ArrayList copy constructor throws NullPointerException on a null list, so this
        // overload needs a non-null argument.
        this.rows = new ArrayList<>(rows);
    }

    public Integer size () {
        return this.rows.size();
    }

    public Evaluator getRow (Integer row) {
        return this.rows.get(row);
    }

    public ArrayList<String> getVariables () {
        ArrayList<String> variables = Lists.arrayListOf(new String[0]);


        // collect the distinct variables of all rows, in order of appearance

        for (Evaluator z: this.rows) {
            // contains scans the list linearly, so collecting names is quadratic in their number.
            for (String varName: z.solutions()) {
                if (!variables.contains(varName)) {
                    variables.add(varName);
                }
            }
        }


        return variables;
    }

    public void setRow (Integer index,  Evaluator newRow) {

        // Replaces the row in place; the index must already exist or set throws
        // IndexOutOfBoundsException.
        this.rows.set(index, newRow);

    }


}
