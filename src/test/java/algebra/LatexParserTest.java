package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LaTeX goes through the app's parser into the node model and back to LaTeX; the LaTeX written
 * parses again to the same values.
 */
@RunWith(RobolectricTestRunner.class)
public class LatexParserTest {

    @Test
    public void quadraticEquation() throws CalculationException {
        RelationNode equation = (RelationNode) Lists.parse("\\frac{1}{2}x^{2}+3x-4=0");
        assertEquals("=", equation.operator);
        OperatorNode sum = (OperatorNode) equation.left;
        assertEquals("+", sum.operator);
        assertEquals(0.0, ((NumberNode) equation.right).value, 0.0);
        // 1/2·4 + 3·2 - 4 = 4 at x = 2
        assertEquals(4.0, sum.evaluate("x", 2.0, null), 1e-9);

        String latex = equation.formatLatex(false);
        assertTrue(latex, latex.contains("\\frac{") && latex.endsWith("+3x-4=0"));
        RelationNode again = (RelationNode) Lists.parse(latex);
        assertEquals(4.0, again.left.evaluate("x", 2.0, null), 1e-9);
        assertEquals(-6.5, again.left.evaluate("x", -1.0, null), 1e-9);
    }

    /** A number is rounded to its typed decimals, also past a double's own; a value that is no number stays as it is. */
    @Test
    public void numbersAreRoundedToTheirDecimals() throws CalculationException {
        assertEquals(Math.PI, ((NumberNode) Lists.parse("3.14159265358979323846")).value, 1e-15);
        assertTrue(Double.isNaN(MathUtils.roundToSignificant(0.0 / 0.0, 5, true)));
    }

    @Test
    public void columnVector() throws CalculationException {
        MatrixNode vector = (MatrixNode) Lists.parse("\\begin{pmatrix}1\\\\2\\end{pmatrix}");
        assertTrue(vector.isColumnVector());
        assertEquals(2.0, ((NumberNode) vector.getCell(0, 1)).value, 0.0);
        assertEquals("\\begin{pmatrix}1\\\\ 2\\end{pmatrix}", vector.formatLatex(false));
    }
}
