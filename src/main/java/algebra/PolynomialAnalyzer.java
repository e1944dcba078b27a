package algebra;

/**
 * Whether a term is linear in a variable (#5).
 */
public class PolynomialAnalyzer {

    public static Boolean isLinear(MathNode node, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }
}
