package algebra;

import android.content.res.Resources;

import com.lanvivo.Algemator.AppLocalizationUtil;
import com.lanvivo.Algemator.R;

import java.util.ArrayList;

/**
 * The engine's texts, looked up by resource name in the application's resources, and the node
 * helpers the step generators share.
 */
public class Messages {

    /**
     * The application's resources; set when the application starts.
     */
    public static Resources resources;

    /**
     * The text of the string resource with this name.
     */
    public static String getString(String key) {
        return AppLocalizationUtil.getString(resources, key);
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String getMessage(String key) {
        return getString(key);
    }

    public static String text(String key) {
        return getString(key);
    }

    public static String message(String key) {
        return getString(key);
    }

    public static String localize(String key) {
        return getString(key);
    }

    public static String translate(String key) {
        return getString(key);
    }

    /**
     * The text of the string resource with this name, its %p1%, %p2%, … replaced by the
     * parameters in order.
     */
    public static String format(String key, String... parameters) {
        return AppLocalizationUtil.getString(resources, AppLocalizationUtil.getResId(key, R.string.class), parameters);
    }

    public static String getMessage(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String getFormatted(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String formatString(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String translateFormat(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String getFormattedString(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String formattedMessage(String key, String... parameters) {
        return format(key, parameters);
    }

    public static String formatText(String key, String... parameters) {
        return format(key, parameters);
    }

    /**
     * A text already put together from looked-up parts (the fraction reduction note of
     * Simplifier) is taken as it is.
     */
    public static String formatText(String text) {
        return text;
    }

    public static String formatMessage(String key, String... parameters) {
        return format(key, parameters);
    }

    /**
     * Binds the node to a variable, as in the derivative or integral it was parsed from.
     */
    public static MathNode attachVariable(MathNode node, String variable) {
        node.variable = variable;
        return node;
    }

    // The node toolkit (#5).
    /**
     * A copy of the node with its sign flipped; a product or quotient flips its first operand.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MathNode> T negate(T node) {
        T copy = (T) node.copy();
        if (copy instanceof OperatorNode && (((OperatorNode) copy).operator.equals("⋅") || ((OperatorNode) copy).operator.equals("÷"))
                && ((OperatorNode) copy).operands.size() > 0) {
            ArrayList<MathNode> operands = ((OperatorNode) copy).operands;
            operands.set(0, negate(operands.get(0)));
        } else {
            copy.negative = !copy.negative;
        }
        return copy;
    }

    public static Boolean needsParentheses(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode wrapOutput(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode wrapResult(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode wrapAsTerm(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> variableNames(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> variablesOf(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> getVariableNames(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> variables(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> findVariables(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * Whether the node is written with a leading minus: its own sign, or that of the first
     * operand of a product or quotient.
     */
    public static Boolean isNegative(MathNode node) {
        if (node.negative) return true;
        return node instanceof OperatorNode && (((OperatorNode) node).operator.equals("⋅") || ((OperatorNode) node).operator.equals("÷"))
                && ((OperatorNode) node).operands.size() > 0 && isNegative(((OperatorNode) node).operands.get(0));
    }

    public static MatrixNode asMatrix(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MatrixNode toMatrix(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode resolveValue(MatrixNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MatrixNode asVector(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode joinWithOperator(ArrayList<MathNode> operands, String operator) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode joinTerms(ArrayList<MathNode> operands, String operator) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode joinOperands(ArrayList<MathNode> operands, String operator) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode combine(ArrayList<MathNode> operands, String operator) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode normalize(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode normalize(OperatorNode node, Boolean negated) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode normalizeExpression(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode normalizeFactor(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode normalizeTerm(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode cleanUp(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode l0(MathNode node, Boolean negated) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode rewriteNegated(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * A factor of a product: a sum is put in parentheses.
     */
    public static MathNode prepareFactor(MathNode node) {
        return node instanceof OperatorNode && ((OperatorNode) node).operator.equals("+") ? new ParenthesisNode(false, node, false) : node;
    }

    /**
     * The node without its enclosing parentheses; the sign of a negative pair moves inside.
     */
    public static MathNode unwrap(MathNode node) {
        while (node instanceof ParenthesisNode) {
            node = node.negative ? negate(((ParenthesisNode) node).inner) : ((ParenthesisNode) node).inner;
        }
        return node;
    }

    public static MathNode unwrapParentheses(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * A copy of the node with its sign set.
     */
    public static <T extends MathNode> T setNegative(T node, Boolean negative) {
        return node.negative == negative ? node : negate(node);
    }

    public static <T extends MathNode> T applySign(T node, Boolean negative) {
        throw new UnsupportedOperationException("#5");
    }

    public static <T extends MathNode> T withSign(T node, Boolean negative) {
        throw new UnsupportedOperationException("#5");
    }

    public static <T extends MathNode> T negateIf(T node, Boolean negate) {
        throw new UnsupportedOperationException("#5");
    }

    public static NegationResult matchOperator(MathNode node, String operator) {
        throw new UnsupportedOperationException("#5");
    }

    public static NegationResult matchOperator(MathNode node, String operator, Boolean allowNegated, Integer operandCount) {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * The node as an operation with this operator and operand count (any count when negative).
     */
    public static OperatorResult findOperator(MathNode node, String operator, Boolean checkErrors, Integer operandCount) {
        return MathUtils.isOperator(node, operator, operandCount, checkErrors) ? new OperatorResult(true, (OperatorNode) node) : new OperatorResult(false, null);
    }

    public static FlaggedNode hasOperator(MathNode node, String operator) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static OperatorResult analyzeOperator(OperatorNode node, Boolean negated) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedNode isOperator(MathNode node, String operator) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedExpression isOperation(MathNode node, String operator, Boolean checkErrors, Integer operandCount) {
        return new FlaggedExpression(MathUtils.isOperator(node, operator, operandCount, checkErrors), node);
    }

    public static ArrayList<MathNode> operandsOf(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<String> getElements(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode parenthesize(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode wrap(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<MathNode> sumTerms(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<MathNode> splitTerms(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<MathNode> findSums(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<MathNode> flattenSum(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isProduct(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static FractionMatch matchFraction(MathNode node, Boolean allowNegated) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isInfinite(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isUndefined(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean containsError(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static ArrayList<Integer> primeFactors(Integer number) {
        throw new UnsupportedOperationException("#5");
    }

    public static double evaluateAt(MathNode node, double value, String variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isSimpleTerm(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedNode checkFlag(MathNode node, Boolean allowNegated, Integer operandCount) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedNode checkSimple(MathNode node, Boolean allowNegated) {
        throw new UnsupportedOperationException("#5");
    }

    public static Integer complexity(ArrayList<MathNode> nodes) {
        throw new UnsupportedOperationException("#5");
    }

    public static Integer countNodes(ArrayList<MathNode> nodes) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean dependsOn(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isVariable(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isSymbol(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean containsVariable(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isFunctionOf(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third, Boolean fourth, Boolean fifth) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedExpression normalizeStructure(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static FlaggedExpression wrapWithFlags(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isZero(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode inverseOf(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean hasRelation(MathNode node, String operator, Boolean negated) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean matchesAny(MathNode node, ArrayList<MathNode> candidates) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Double commonDivisor(ArrayList<Double> values) {
        throw new UnsupportedOperationException("#5");
    }

    public static Double gcd(Double a, Double b) {
        throw new UnsupportedOperationException("#5");
    }

    public static String sharedVariable(MathNode first, MathNode second) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static String commonVariable(MathNode first, MathNode second) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Integer getIntegerValue(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isPositive(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static TaggedResult splitLeadingMinus(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static String freeName(ArrayList<String> names) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isEuler(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isSingleVariable(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    // Simplification with steps (#5).
    public static ExpressionListFlag simplify(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplify(MathNode node, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplify(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyValue(Object node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static TaggedResult q0(OperatorNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifySteps(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag evaluateExpression(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyOperands(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyExpression(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static Pair<ArrayList<OutputItem>, MathNode> simplifyExpression(OperatorNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyAll(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third, Boolean fourth, Boolean fifth, Boolean sixth) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag splitSteps(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag extractSteps(MathNode node, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyNode(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyFor(MathNode node, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static TaggedResult simplifyOnce(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListWithStep simplifyWithSteps(MathNode node, Boolean detailed, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyFull(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyCopy(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyPower(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionDoubleFlag simplifyWithFlags(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag evaluate(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag evaluate(MathNode node, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag divide(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyMatrix(MatrixNode matrix) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag reduceVector(MatrixNode vector) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyFraction(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyFractionOfOrder(MathNode node, SymbolNode variable, Integer order, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag simplifyBigNumberFractionSteps(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionListFlag determinant(MatrixExpression matrix) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    // Equations, inequalities and systems (#6).
    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable, String title) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveFor(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveFor(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index, String title) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solve(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static ArrayList<String> solve(RelationNode relation) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveEquationTitled(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index, String title) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet collectTerms(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermsWithSet solveInequality(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static Boolean isPolynomial(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static FlaggedExpression isPolynomial(MathNode node, Boolean strict) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static Boolean isQuadratic(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static String formatList(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static String solutionsLatex(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static String formatTerms(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static PairListState solveSystem(MatrixExpression system) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static SumParts extractSumParts(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TermFlagState quadraticCoefficient(OperatorNode node, SymbolNode variable, Boolean strict) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static TernaryTerms extractCoefficient(MathNode node, SymbolNode variable, Boolean strict) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static ExpressionListFlag simplifySolution(MathNode node, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static StepGroup equationSteps(MathNode left, MathNode right, SymbolNode variable, String relation) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    public static ExpressionListFlag solveExpression(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        throw new UnsupportedOperationException("#6");
    }

    // Derivatives and integrals (#7).
    public static StepTermFlag integrateBySubstitution(OperatorNode node, MathNode inner, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static StepTermPair integrateBySubstitution(MathNode node, MathNode inner, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static ExpressionListFlag integrateSteps(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static StepTermPair matchingTermSteps(SubtermNode node, MathNode other, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static ExpressionListFlag differentiate(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static ExpressionListFlag differentiateRepeatedly(MathNode node, SymbolNode variable, Integer times, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static ExpressionListFlag deriveSteps(MathNode node, SymbolNode variable, Integer times, String name, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }

    public static Boolean isIntegrableFactor(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#7");
    }
}
