package algebra;

/**
 * {@code UnitUtils} is a utility class in the {@code algebra} package,
 * providing static helper methods for symbolic and numerical operations
 * on mathematical expressions, such as symbolic determinants, polynomial
 * division with solution steps and number formatting.
 *
 * @see MathNode
 * @see MatrixNode
 * @see OutputItem
 * @see StepAndTerm
 */
public class UnitUtils extends ExpressionSteps {
}
