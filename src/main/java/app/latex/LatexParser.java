/*
 * Converts LaTeX text into the editor's app.math tree in two stages: Latex.stringToLatex parses
 * it, then toMathNode walks the resulting Latex* tree recursively. parse and parseLatex give the
 * same result. toSequence guards against absent lists. toMathNode chooses the app.math class that
 * matches each node's runtime type and converts that node's child lists. It then copies the text,
 * subscript and superscript that every node carries.
 */
package app.latex;

import app.math.Command;
import app.math.Fraction;
import app.math.Matrix2;
import app.math.MathNode;
import app.math.Radical;
import app.math.Sequence;
import app.math.StyledNode;

import com.lanvivo.Algemator.MathView.Latex;
import com.lanvivo.Algemator.MathView.LatexFraction;
import com.lanvivo.Algemator.MathView.LatexList;
import com.lanvivo.Algemator.MathView.LatexMatrix;
import com.lanvivo.Algemator.MathView.LatexNode;
import com.lanvivo.Algemator.MathView.LatexRadical;
import com.lanvivo.Algemator.MathView.LatexStyle;
import com.lanvivo.Algemator.MathView.LatexSymbol;

import java.util.ArrayList;

/**
 * LaTeX to the editor's tree (app.math): the app's parser, Latex.stringToLatex, read into the
 * app.math node classes, which mirror its Latex* nodes one to one. Null wherever that parser
 * gives null.
 */
public class LatexParser {

    public static Sequence parse(String latex) {
        return parseLatex(latex);
    }

    public static Sequence parseLatex(String latex) {
        return toSequence(Latex.stringToLatex(latex));
    }

    /**
     * Every optional child list (degree, scripts, cells) goes through here, so an absent list
     * stays null instead of reaching node.latex in toMathNode; the cast holds because toMathNode
     * builds a Sequence for each LatexList.
     */
    private static Sequence toSequence(LatexList list) {
        return list == null ? null : (Sequence) toMathNode(list);
    }

    private static MathNode toMathNode(LatexNode node) {
        MathNode out;
        if (node instanceof LatexList) {
            Sequence sequence = new Sequence();
            for (LatexNode item : ((LatexList) node).list) {
                sequence.items.add(toMathNode(item));
            }
            out = sequence;
        } else if (node instanceof LatexFraction) {
            Fraction fraction = new Fraction();
            fraction.numerator = toSequence(((LatexFraction) node).numerator);
            fraction.denominator = toSequence(((LatexFraction) node).denominator);
            out = fraction;
        } else if (node instanceof LatexRadical) {
            Radical radical = new Radical();
            radical.degree = toSequence(((LatexRadical) node).degree);
            radical.radicand = toSequence(((LatexRadical) node).radicand);
            out = radical;
        } else if (node instanceof LatexStyle) {
            LatexStyle style = (LatexStyle) node;
            StyledNode styled = new StyledNode();
            // Both style enums use the same constant names.
            styled.kind = StyledNode.StyleKind.valueOf(String.valueOf(style.styleType));
            styled.body = toSequence(style.core);
            styled.color = style.color;
            styled.leftDelimiter = style.left;
            styled.rightDelimiter = style.right;
            out = styled;
        } else if (node instanceof LatexMatrix) {
            LatexMatrix matrix = (LatexMatrix) node;
            Matrix2 matrix2 = new Matrix2();
            // Both matrix enums print the LaTeX environment name.
            for (Matrix2.MatrixStyle style : Matrix2.MatrixStyle.values()) {
                if (style.toString().equals(String.valueOf(matrix.matrixType))) {
                    matrix2.style = style;
                }
            }
            // Rows and cells keep their order, so matrix2.rows[r][c] corresponds to
            // matrix.matrix[r][c].
            for (ArrayList<LatexList> row : matrix.matrix) {
                ArrayList<Sequence> cells = new ArrayList<>();
                for (LatexList cell : row) {
                    cells.add(toSequence(cell));
                }
                matrix2.rows.add(cells);
            }
            out = matrix2;
        } else if (node instanceof LatexSymbol) {
            Command command = new Command();
            command.name = ((LatexSymbol) node).symbol;
            out = command;
        } else {
            // Any other node type becomes a plain MathNode that carries only the text and scripts
            // set below.
            out = new MathNode();
        }
        // Runs for every branch, so each node keeps its own LaTeX text, and its scripts are
        // converted recursively, staying null when the parser gave none.
        out.text = node.latex;
        out.subscript = toSequence(node.subScript);
        out.superscript = toSequence(node.superScript);
        return out;
    }
}
