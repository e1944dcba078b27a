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
        // This takes one argument only, so it resolves apart from the key-and-parameters overload,
        // which it bypasses.
        return text;
    }

    public static String formatMessage(String key, String... parameters) {
        return format(key, parameters);
    }

    /**
     * Binds the node to a variable, as in the derivative or integral it was parsed from; an
     * integral written without its d-variable keeps the name "int" and binds none.
     */
    public static MathNode attachVariable(MathNode node, String variable) {
        // "int" here is the name an integral gets when it has no d-variable.
        node.variable = "int".equals(variable) ? null : variable;
        return node;
    }

    // The node toolkit.
    /**
     * A copy of the node with its sign flipped; a product or quotient flips its first operand.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MathNode> T negate(T node) {
        T copy = (T) node.copy();
        // For a product or quotient only the first operand changes sign: −(2⋅x) becomes (−2)⋅x,
        // and −(a/b) becomes (−a)/b. The recursion follows nested first operands down to the
        // leading factor.
        if (copy instanceof OperatorNode && (((OperatorNode) copy).operator.equals("⋅") || ((OperatorNode) copy).operator.equals("÷"))
                && ((OperatorNode) copy).operands.size() > 0) {
            ArrayList<MathNode> operands = ((OperatorNode) copy).operands;
            operands.set(0, negate(operands.get(0)));
        } else {
            copy.negative = !copy.negative;
        }
        return copy;
    }

    /**
     * Whether the node has to be bracketed as a factor, a base or an inserted value: a sum.
     */
    public static Boolean needsParentheses(MathNode node) {
        // && binds tighter than ||, so the operand-count test applies only to ±. A ± with a single
        // operand is a sign, not a sum, and needs no brackets.
        return isOperation(node, "+", false, -1).flag || isOperation(node, "±", false, -1).flag && ((OperatorNode) node).operands.size() > 1;
    }

    /**
     * The node in its tidy form: parentheses that change nothing dropped, nested sums and products
     * flattened, operations with a single operand replaced by it. The node passed in is not changed.
     */
    public static MathNode wrapOutput(MathNode node) throws CalculationException {
        return tidy(node.copy(), null);
    }

    public static MathNode wrapResult(MathNode node) throws CalculationException {
        return wrapOutput(node);
    }

    public static MathNode wrapAsTerm(MathNode node) throws CalculationException {
        return wrapOutput(node);
    }

    /**
     * Tidies the node in place; parent is the operator the node is an operand of ("()" for a
     * function argument, null at the top).
     */
    private static MathNode tidy(MathNode node, String parent) {
        if (node instanceof ParenthesisNode) {
            ParenthesisNode group = (ParenthesisNode) node;
            group.inner = tidy(group.inner, "()");
            boolean sum = needsParentheses(group.inner);
            // kept: marked brackets, brackets a sum needs, and the minus in front of a negative term
            if (group.derivative || group.integral || sum && (group.negative || "⋅".equals(parent) || "±".equals(parent))
                    || group.negative && isNegative(group.inner)) {
                return group;
            }
            // Without a kept bracket, its minus sign passes to the inner node. For a product it
            // lands on the first factor.
            MathNode inner = group.negative ? negate(group.inner) : group.inner;
            inner.colored = inner.colored || group.colored;
            return inner;
        }
        if (node instanceof OperatorNode) {
            OperatorNode operation = (OperatorNode) node;
            String operator = operation.operator;
            ArrayList<MathNode> operands = new ArrayList<>();
            for (MathNode operand : operation.operands) {
                MathNode tidied = tidy(operand, operator);
                // an operand of the same sum or product joins the outer operands
                if ((operator.equals("+") || operator.equals("⋅")) && tidied instanceof OperatorNode && ((OperatorNode) tidied).operator.equals(operator)
                        && !tidied.negative && !tidied.derivative && !tidied.integral) {
                    for (MathNode inner : ((OperatorNode) tidied).operands) {
                        // The operands inherit the highlighting of the group they leave.
                        inner.colored = inner.colored || tidied.colored;
                        operands.add(inner);
                    }
                } else {
                    operands.add(tidied);
                }
            }
            boolean marked = operation.derivative || operation.integral;
            if ((operator.equals("+") || operator.equals("⋅")) && operands.size() <= 1 && !marked) {
                // A sum or product left with one operand is replaced by that operand. With no
                // operands it becomes its neutral element: 0 for a sum, 1 for a product.
                MathNode single = operands.isEmpty() ? new NumberNode(false, operator.equals("+") ? 0.0 : 1.0) : operands.get(0);
                single = operation.negative ? negate(single) : single;
                single.colored = single.colored || operation.colored;
                // The replacement is tidied again under the same parent, since it may itself be a
                // bracket or an operation that tidying can reduce.
                return tidy(single, parent);
            }
            // The rebuilt operation starts unsigned, and the sign is applied below.
            OperatorNode result = new OperatorNode(false, operator, operands, operation.colored);
            result.derivative = operation.derivative;
            result.integral = operation.integral;
            result.variable = operation.variable;
            if (operation.negative) {
                if (operator.equals("+") || operator.equals("±")) {
                    // a sum carries its sign on brackets around it
                    return "⋅".equals(parent) ? new ParenthesisNode(true, result, false) : tidy(new ParenthesisNode(true, result, false), parent);
                }
                result.negative = true;
                result.normalizeNegation();
            }
            return result;
        }
        if (node instanceof SubtermNode) {
            SubtermNode term = (SubtermNode) node;
            // The parent passed in decides which brackets stay. A prefix sits like a factor, a
            // base like the base of a power, and an exponent like a function argument.
            if (term.hasPrefix()) term.prefix = tidy(term.prefix, "⋅");
            term.base = tidy(term.base, "^");
            if (term.hasExponent()) term.exponent = tidy(term.exponent, "()");
            settleSigns(term);
        } else if (node instanceof FunctionCall) {
            ((FunctionCall) node).argument = tidy(((FunctionCall) node).argument, "()");
        } else if (node instanceof ParameterFunctionNode) {
            ParameterFunctionNode function = (ParameterFunctionNode) node;
            function.argument = tidy(function.argument, "()");
            for (int i = 0; i < function.parameters.size(); i++) {
                function.parameters.set(i, tidy(function.parameters.get(i), "()"));
            }
        } else if (node instanceof MatrixNode) {
            for (ArrayList<MathNode> row : ((MatrixNode) node).rows) {
                for (int i = 0; i < row.size(); i++) {
                    row.set(i, tidy(row.get(i), "()"));
                }
            }
        } else if (node instanceof RelationNode) {
            RelationNode relation = (RelationNode) node;
            relation.left = tidy(relation.left, "=");
            relation.right = tidy(relation.right, "=");
        }
        return node;
    }

    /**
     * A term carries the sign of its parts itself: a negative prefix or base moves its sign onto
     * the term. A base that is itself a term of only a base (and maybe an exponent) is merged into
     * it.
     */
    static void settleSigns(SubtermNode term) {
        // Nested terms made only of a base are merged while at most one exponent is involved, so
        // (x^2) as a base becomes x^2, but (x^2)^3 keeps its inner term. Each merged level's sign
        // is combined with the outer sign, so two minus signs cancel.
        while (term.base instanceof SubtermNode && !((SubtermNode) term.base).hasPrefix()
                && (!term.hasExponent() || !((SubtermNode) term.base).hasExponent())) {
            SubtermNode inner = (SubtermNode) term.base;
            term.negative = term.negative != inner.negative;
            term.exponent = term.hasExponent() ? term.exponent : inner.exponent;
            term.base = inner.base;
        }
        // The sign of the prefix or the base moves out onto the term. For example, a term whose
        // base is −x becomes a negative term with base x.
        if (term.hasPrefix() && term.prefix.negative) {
            term.prefix = setNegative(term.prefix, false);
            term.negative = !term.negative;
        }
        if (term.base.negative) {
            term.base = setNegative(term.base, false);
            term.negative = !term.negative;
        }
    }

    /**
     * The names of the variables in the tree, in the order they first appear.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> variableNames(MathNode node) throws CalculationException {
        ValueArray names = new ValueArray(new Object[]{new ArrayList<String>()});
        Lists.traverse(node, TraversalOrder.PreOrder, new CollectVariableRule(), names);
        return (ArrayList<String>) names.values[0];
    }

    public static ArrayList<String> variablesOf(MathNode node) throws CalculationException {
        return variableNames(node);
    }

    public static ArrayList<String> getVariableNames(MathNode node) throws CalculationException {
        return variableNames(node);
    }

    public static ArrayList<String> variables(MathNode node) throws CalculationException {
        return variableNames(node);
    }

    public static ArrayList<String> findVariables(MathNode node) throws CalculationException {
        return variableNames(node);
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

    /**
     * The node as a matrix, or null when it is none.
     */
    public static MatrixNode asMatrix(MathNode node) {
        return node instanceof MatrixNode ? (MatrixNode) node : null;
    }

    public static MatrixNode toMatrix(MathNode node) {
        return asMatrix(node);
    }

    /**
     * The node as a column vector, or null when it is none.
     */
    public static MatrixNode asVector(MathNode node) {
        return node instanceof MatrixNode && ((MatrixNode) node).isColumnVector() ? (MatrixNode) node : null;
    }

    /**
     * The matrix with each of its entries simplified.
     */
    public static MathNode resolveValue(MatrixNode node) throws CalculationException {
        return simplifyMatrix(node).expression;
    }

    /**
     * The operands joined with the operator; a single operand stands alone, none give the neutral
     * element (0 for a sum, 1 for a product).
     */
    public static MathNode joinOperands(ArrayList<MathNode> operands, String operator) {
        if (operands.size() == 1) return operands.get(0);
        if (operands.isEmpty()) return new NumberNode(false, operator.equals("+") ? 0.0 : 1.0);
        return new OperatorNode(false, operator, operands, false);
    }

    public static MathNode joinWithOperator(ArrayList<MathNode> operands, String operator) throws CalculationException {
        return joinOperands(operands, operator);
    }

    public static MathNode joinTerms(ArrayList<MathNode> operands, String operator) throws CalculationException {
        return joinOperands(operands, operator);
    }

    public static MathNode combine(ArrayList<MathNode> operands, String operator) throws CalculationException {
        return joinOperands(operands, operator);
    }

    /**
     * The node in its normal form: tidy, neutral operands dropped, and a number times a variable
     * or a power of a variable written as one term (3x, x^2).
     */
    public static MathNode normalize(MathNode node) throws CalculationException {
        MathNode tidied = wrapOutput(node);
        ValueArray state = new ValueArray(new Object[]{false});
        // The three passes share one state array and run bottom-up. The result is tidied again,
        // because removing neutral operands can leave single-operand sums or products.
        tidied = Lists.traverse(tidied, TraversalOrder.PostOrder, new NonZeroTestRule(), state);
        tidied = Lists.traverse(tidied, TraversalOrder.PostOrder, new SubtractRule(), state);
        return wrapOutput(Lists.traverse(tidied, TraversalOrder.PostOrder, new CleanupStep(), state));
    }

    /**
     * The operation in its normal form; with negated, its sign is first written into its first
     * operand.
     */
    public static MathNode normalize(OperatorNode node, Boolean negated) throws CalculationException {
        OperatorNode operation = new OperatorNode(node);
        // The sign is written into the operation before normalizing only when negated is set and
        // the operation is negative.
        if (negated && operation.negative) {
            operation.normalizeNegation();
        }
        return normalize(operation);
    }

    public static MathNode normalizeExpression(MathNode node) throws CalculationException {
        return normalize(node);
    }

    public static MathNode normalizeFactor(MathNode node) throws CalculationException {
        return normalize(node);
    }

    public static MathNode normalizeTerm(MathNode node) throws CalculationException {
        return normalize(node);
    }

    public static MathNode cleanUp(MathNode node) throws CalculationException {
        return ExpressionSteps.cleanUp(node);
    }

    /**
     * The term in its normal form, with a minus sign when negated.
     */
    public static MathNode l0(MathNode node, Boolean negated) {
        try {
            return negated ? negate(normalize(node)) : normalize(node);
        } catch (CalculationException e) {
            return node;
        }
    }

    /**
     * The negative of the node, written as -(…) when it needs brackets.
     */
    public static MathNode rewriteNegated(MathNode node) throws CalculationException {
        // A sum is negated as a whole inside −( … ). Any other node has its sign flipped, which
        // for a product flips the first factor.
        return needsParentheses(node) ? new ParenthesisNode(true, node, false) : negate(node);
    }

    /**
     * A factor of a product: a sum is put in parentheses.
     */
    public static MathNode prepareFactor(MathNode node) {
        // Only a bare sum gets brackets here. A bracket or any other node is returned as it is.
        return node instanceof OperatorNode && ((OperatorNode) node).operator.equals("+") ? new ParenthesisNode(false, node, false) : node;
    }

    /**
     * The node without its enclosing parentheses; the sign of a negative pair moves inside.
     */
    public static MathNode unwrap(MathNode node) {
        while (node instanceof ParenthesisNode) {
            // Nested brackets are removed one level at a time. The minus of a negative pair goes
            // onto its contents, so −(−(a)) becomes a.
            node = node.negative ? negate(((ParenthesisNode) node).inner) : ((ParenthesisNode) node).inner;
        }
        return node;
    }

    public static MathNode unwrapParentheses(MathNode node) {
        return unwrap(node);
    }

    /**
     * The node with the sign it is written with set (its own, or its first factor's): a copy when
     * that changes it.
     */
    public static <T extends MathNode> T setNegative(T node, Boolean negative) {
        // The same instance is returned when the written sign already matches. A copy is made only
        // when the sign must change.
        return isNegative(node) == negative ? node : negate(node);
    }

    public static <T extends MathNode> T applySign(T node, Boolean negative) {
        return setNegative(node, negative);
    }

    public static <T extends MathNode> T withSign(T node, Boolean negative) {
        return setNegative(node, negative);
    }

    public static <T extends MathNode> T negateIf(T node, Boolean negate) {
        return negate ? negate(node) : node;
    }

    /**
     * Whether the node, in parentheses or not, is an operation with this operator; the match is
     * reported in the first field, the operation in the second.
     */
    public static NegationResult matchOperator(MathNode node, String operator) {
        return matchOperator(node, operator, true, -1);
    }

    public static NegationResult matchOperator(MathNode node, String operator, Boolean allowNegated, Integer operandCount) {
        MathNode inner = unwrap(node);
        // The sign is tested on the node as given, before its brackets are removed, so −(a+b) does
        // not match when negated nodes are not allowed.
        if ((allowNegated || !isNegative(node)) && MathUtils.isOperator(inner, operator, operandCount, false)) {
            return new NegationResult(true, (OperatorNode) inner);
        }
        return new NegationResult(false, null);
    }

    /**
     * The node as an operation with this operator and operand count (any count when negative).
     */
    public static OperatorResult findOperator(MathNode node, String operator, Boolean checkErrors, Integer operandCount) {
        return MathUtils.isOperator(node, operator, operandCount, checkErrors) ? new OperatorResult(true, (OperatorNode) node) : new OperatorResult(false, null);
    }

    public static FlaggedNode hasOperator(MathNode node, String operator) throws CalculationException {
        ValueArray found = new ValueArray(new Object[]{false});
        Lists.traverse(node, TraversalOrder.PreOrder, (term, mode, state) -> {
            // The flag is accumulated with ||, so one match anywhere in the tree keeps it set for
            // the rest of the traversal.
            state.values[0] = (Boolean) state.values[0] || term instanceof OperatorNode && ((OperatorNode) term).operator.equals(operator);
            return new Pair<>(state, term);
        }, found);
        return new FlaggedNode((Boolean) found.values[0], node);
    }

    /**
     * Whether a quotient has a sign to be written into its numerator: the quotient itself or one of
     * its denominators is negative.
     */
    public static OperatorResult analyzeOperator(OperatorNode node, Boolean negated) {
        // A quotient needs rewriting when its own sign, flipped once more if negated is set, or
        // the sign of any denominator leaves a minus outside the numerator.
        boolean signed = node.negative != negated;
        for (int i = 1; i < node.operands.size(); i++) {
            signed = signed || isNegative(node.operands.get(i));
        }
        if (!signed || !node.operator.equals("÷")) {
            return new OperatorResult(false, node);
        }
        OperatorNode quotient = new OperatorNode(node);
        // Each negative denominator flips the collected sign once, and the result is put on the
        // numerator. In −a/(−b) the two signs cancel, giving a/b.
        boolean sign = quotient.negative != negated;
        quotient.negative = false;
        for (int i = 1; i < quotient.operands.size(); i++) {
            if (isNegative(quotient.operands.get(i))) {
                quotient.operands.set(i, setNegative(quotient.operands.get(i), false));
                sign = !sign;
            }
        }
        quotient.operands.set(0, sign ? negate(quotient.operands.get(0)) : quotient.operands.get(0));
        return new OperatorResult(true, quotient);
    }

    public static FlaggedNode isOperator(MathNode node, String operator) throws CalculationException {
        return new FlaggedNode(isOperation(node, operator, false, -1).flag, node);
    }

    public static FlaggedExpression isOperation(MathNode node, String operator, Boolean checkErrors, Integer operandCount) {
        return new FlaggedExpression(MathUtils.isOperator(node, operator, operandCount, checkErrors), node);
    }

    /**
     * The operands of an operation; any other node is its own only operand.
     */
    public static ArrayList<MathNode> operandsOf(MathNode node) {
        return node instanceof OperatorNode ? new ArrayList<>(((OperatorNode) node).operands) : Lists.listOf(node);
    }

    public static ArrayList<String> getElements(MathNode node) throws CalculationException {
        return variableNames(node);
    }

    /**
     * The node, in parentheses when it needs them.
     */
    public static MathNode parenthesize(MathNode node) throws CalculationException {
        return needsParentheses(node) ? new ParenthesisNode(false, node, false) : node;
    }

    public static MathNode wrap(MathNode node) throws CalculationException {
        return parenthesize(node);
    }

    /**
     * The summands of a sum, also in parentheses; empty for any other node.
     */
    public static ArrayList<MathNode> sumTerms(MathNode node) throws CalculationException {
        // Only an unsigned bracket is looked into. The summands of −(a+b) are not its own
        // summands.
        MathNode inner = node instanceof ParenthesisNode && !node.negative ? ((ParenthesisNode) node).inner : node;
        return isOperation(inner, "+", false, -1).flag ? flattenSum(inner) : Lists.listOf();
    }

    public static ArrayList<MathNode> findSums(MathNode node) throws CalculationException {
        return sumTerms(node);
    }

    /**
     * The summands of a sum, nested sums taken apart; any other node is its own only summand.
     */
    public static ArrayList<MathNode> flattenSum(MathNode node) {
        ArrayList<MathNode> summands = new ArrayList<>();
        // A negative nested sum is kept as one summand, because its sign applies to all its parts.
        if (isOperation(node, "+", false, -1).flag && !node.negative) {
            for (MathNode operand : ((OperatorNode) node).operands) {
                summands.addAll(flattenSum(operand));
            }
        } else {
            summands.add(node);
        }
        return summands;
    }

    public static ArrayList<MathNode> splitTerms(MathNode node) throws CalculationException {
        return flattenSum(node);
    }

    public static Boolean isProduct(MathNode node) {
        return isOperation(node, "⋅", false, -1).flag;
    }

    /**
     * The node, in parentheses or not, as a quotient of two parts; a negative one only when
     * allowed, then with the sign in its numerator.
     */
    public static FractionMatch matchFraction(MathNode node, Boolean allowNegated) throws CalculationException {
        if (node instanceof ParenthesisNode) {
            if (node.negative && !allowNegated) return new FractionMatch(false, null);
            FractionMatch inner = matchFraction(((ParenthesisNode) node).inner, allowNegated);
            // A negative bracket's sign is passed into the fraction. negate puts it on the
            // numerator.
            return inner.matched && node.negative ? new FractionMatch(true, negate(inner.fraction)) : inner;
        }
        if (MathUtils.isOperator(node, "÷", 2, false) && (allowNegated || !isNegative(node))) {
            return new FractionMatch(true, (OperatorNode) node);
        }
        return new FractionMatch(false, null);
    }

    public static Boolean isInfinite(MathNode node) throws CalculationException {
        return node instanceof NumberNode && Double.isInfinite(((NumberNode) node).value);
    }

    public static Boolean isUndefined(MathNode node) throws CalculationException {
        return node instanceof NumberNode && Double.isNaN(((NumberNode) node).value);
    }

    /**
     * Whether the tree holds a value that is no number (infinite or undefined).
     */
    public static Boolean containsError(MathNode node) {
        return !node.isValid();
    }

    /**
     * The prime factors of the number in ascending order, each as often as it divides it.
     */
    public static ArrayList<Integer> primeFactors(Integer number) {
        ArrayList<Integer> factors = new ArrayList<>();
        // 0, 1 and −1 give an empty list. Integer.MIN_VALUE also gives an empty list, because
        // Math.abs leaves it negative.
        int rest = Math.abs(number);
        // The product is taken in long so that factor⋅factor cannot overflow near
        // Integer.MAX_VALUE. Trial division runs only up to √rest, and whatever is left above 1 is
        // a prime. For 360 the factors are 2, 2, 2, 3, 3, 5.
        for (int factor = 2; (long) factor * factor <= rest; factor++) {
            while (rest % factor == 0) {
                factors.add(factor);
                rest /= factor;
            }
        }
        if (rest > 1) factors.add(rest);
        return factors;
    }

    public static double evaluateAt(MathNode node, double value, String variable) throws CalculationException {
        return node.evaluate(variable, value, null);
    }

    /**
     * Whether the node is a plain number.
     */
    public static Boolean isSimpleTerm(MathNode node) {
        return unwrap(node) instanceof NumberNode;
    }

    /**
     * Whether the node is a quotient with this many operands (any count when negative); a negative
     * one only when allowed.
     */
    public static FlaggedNode checkFlag(MathNode node, Boolean allowNegated, Integer operandCount) throws CalculationException {
        return new FlaggedNode(MathUtils.isOperator(node, "÷", operandCount, false) && (allowNegated || !isNegative(node)), node);
    }

    /**
     * Whether the node is a plain number; a negative one only when allowed.
     */
    public static FlaggedNode checkSimple(MathNode node, Boolean allowNegated) {
        return new FlaggedNode(isSimpleTerm(node) && (allowNegated || !isNegative(node)), node);
    }

    /**
     * The size of the terms: the number of leaves below them.
     */
    public static Integer complexity(ArrayList<MathNode> nodes) {
        double total = 0;
        for (MathNode node : nodes) {
            total += node.complexity();
        }
        // The sizes are added as doubles and the total is cut to an int at the end.
        return (int) total;
    }

    public static Integer countNodes(ArrayList<MathNode> nodes) {
        return complexity(nodes);
    }

    /**
     * Whether the variable occurs in the node; with the options given (false), whether the node is
     * the variable itself (x, not 2x or x^2; brackets around it do not count): the derivative and
     * integral rules take a table entry as it is only then, otherwise with the chain rule or a
     * substitution.
     */
    public static Boolean dependsOn(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        if (first == null) {
            // With first set to null, this only asks whether the variable occurs anywhere in the
            // node.
            return variable != null && node.differentiate(variable, false).flag;
        }
        MathNode inner = unwrap(node);
        // A plain term wrapping the variable, without prefix, exponent or sign, counts as the
        // variable itself.
        if (inner instanceof SubtermNode && !((SubtermNode) inner).hasPrefix() && !((SubtermNode) inner).hasExponent() && !inner.negative) {
            inner = ((SubtermNode) inner).base;
        }
        return variable != null && inner instanceof SymbolNode && !inner.negative && ((SymbolNode) inner).name.equals(variable.name);
    }

    public static Boolean isVariable(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return dependsOn(node, variable, first, second, third);
    }

    public static Boolean isSymbol(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return dependsOn(node, variable, first, second, third);
    }

    public static Boolean containsVariable(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return dependsOn(node, variable, first, second, third);
    }

    public static Boolean isFunctionOf(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third, Boolean fourth, Boolean fifth) throws CalculationException {
        return dependsOn(node, variable, first, second, third);
    }

    /**
     * The tidy form of the node and whether tidying changed how it is written.
     */
    public static FlaggedExpression normalizeStructure(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        MathNode tidied = wrapOutput(node);
        // A change is detected by comparing the LaTeX text, so a change that does not show in the
        // LaTeX does not count.
        return new FlaggedExpression(!tidied.formatLatex(false).equals(node.formatLatex(false)), tidied);
    }

    public static FlaggedExpression wrapWithFlags(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return normalizeStructure(node, first, second, third);
    }

    public static Boolean isZero(MathNode node) throws CalculationException {
        return Simplifier2.isZero(node);
    }

    /**
     * The reciprocal 1/c of the node.
     */
    public static MathNode inverseOf(MathNode node) throws CalculationException {
        return new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.0), node), false);
    }

    /**
     * Whether the node is a relation with this operator; with negated, one with another operator.
     */
    public static Boolean hasRelation(MathNode node, String operator, Boolean negated) throws CalculationException {
        return node instanceof RelationNode && ((RelationNode) node).operator.equals(operator) != negated;
    }

    public static Boolean matchesAny(MathNode node, ArrayList<MathNode> candidates) throws CalculationException {
        for (MathNode candidate : candidates) {
            if (candidate.matches(node)) return true;
        }
        return false;
    }

    /**
     * The greatest common divisor of whole numbers; null when one of them is not whole.
     */
    public static Double commonDivisor(ArrayList<Double> values) {
        Double divisor = null;
        for (Double value : values) {
            // The first value is paired with itself, which checks that it is whole and gives its
            // absolute value. An empty list gives null.
            divisor = divisor == null ? gcd(value, value) : gcd(divisor, value);
            if (divisor == null) return null;
        }
        return divisor;
    }

    public static Double gcd(Double a, Double b) {
        if (a == null || b == null || a % 1 != 0 || b % 1 != 0) return null;
        double x = Math.abs(a), y = Math.abs(b);
        // Euclid's algorithm on whole doubles: gcd(12, 18) goes 18, 12, 6, 0 and returns 6. gcd(0,
        // 0) returns 0.
        while (y > 0) {
            double rest = x % y;
            x = y;
            y = rest;
        }
        return x;
    }

    /**
     * The first variable both nodes have; x when they share none.
     */
    public static String sharedVariable(MathNode first, MathNode second) throws CalculationException {
        ArrayList<String> names = variableNames(second);
        for (String name : variableNames(first)) {
            // The first shared name in the order of the first node wins. The fallback is x,
            // whether or not either node contains it.
            if (names.contains(name)) return name;
        }
        return "x";
    }

    public static String commonVariable(MathNode first, MathNode second) throws CalculationException {
        return sharedVariable(first, second);
    }

    /**
     * The value of a constant node when it is a whole number, else null.
     */
    public static Integer getIntegerValue(MathNode node) throws CalculationException {
        if (node == null || !node.isConstant()) return null;
        Double value = node.toTerm(true).value;
        // The bound keeps intValue from saturating at the int limits.
        return value != null && MathUtils.isFinite(value) && Math.abs(value) < Integer.MAX_VALUE ? (Integer) value.intValue() : null;
    }

    /**
     * Whether the node is a constant with a positive value.
     */
    public static Boolean isPositive(MathNode node) throws CalculationException {
        if (node == null || !node.isConstant()) return false;
        Double value = node.toTerm(true).value;
        return value != null && value > 0;
    }

    /**
     * The node in its normal form, and whether that changed how it is written (the step of
     * rewriting a term before it is simplified).
     */
    public static TaggedResult splitLeadingMinus(MathNode node) throws CalculationException {
        MathNode tidied = wrapOutput(node);
        ValueArray state = new ValueArray(new Object[]{false});
        tidied = Lists.traverse(tidied, TraversalOrder.PostOrder, (term, mode, values) -> new Pair<>(values, Simplifier2.orderFactors(term)), state);
        tidied = wrapOutput(Lists.traverse(tidied, TraversalOrder.PostOrder, new CleanupStep(), state));
        // A change is detected by comparing LaTeX text, as in normalizeStructure.
        boolean changed = !tidied.formatLatex(false).equals(node.formatLatex(false));
        return new TaggedResult(tidied, changed, tidied);
    }

    /**
     * A name for a new variable that is none of the given names.
     */
    public static String freeName(ArrayList<String> names) {
        // The short names are tried in this fixed order. After them come t_{1}, t_{2}, … until a
        // name is not taken.
        for (String name : Lists.listOf("t", "s", "r", "u", "v", "w", "k")) {
            if (!names.contains(name)) return name;
        }
        int index = 1;
        while (names.contains("t_{" + index + "}")) index++;
        return "t_{" + index + "}";
    }

    public static Boolean isEuler(MathNode node) throws CalculationException {
        MathNode inner = unwrap(node);
        return inner instanceof ConstantNode && ((ConstantNode) inner).symbol.equals("e") && !inner.negative;
    }

    public static Boolean isSingleVariable(MathNode node) throws CalculationException {
        return variableNames(node).size() == 1;
    }

    // Simplification with steps.
    /**
     * The steps of simplifying the term: rewriting, the rules, calculating and fractions, until
     * nothing changes. With expand, brackets and powers of sums are multiplied out as well. The
     * flag is set when the term cannot be simplified (it is undefined).
     */
    static ExpressionListFlag simplifyTerm(MathNode node, SymbolNode variable, boolean expand) throws CalculationException {
        ExpressionListFlag result = ExpressionSteps.simplifyFully(node.copy(), variable, false, false);
        ArrayList<OutputItem> steps = new ArrayList<>(result.steps);
        MathNode expression = result.expression;
        // The loop stops when the term is flagged as undefined, or when neither expanding nor
        // sorting has anything left to do. The 100-round limit stops two rewrites from undoing
        // each other forever.
        for (int round = 0; !result.flag; round++) {
            if (round == 100) throw new CalculationException(ErrorCode.SimplificationInfinite);
            // multiplied out with expand, then the terms of the sums put in order
            ExpressionWithFlag2 next = expand ? Simplifier2.generateSteps(expression, variable, true, false) : null;
            // If expanding finds the term undefined, the term reached so far is returned with the
            // flag set.
            if (next != null && next.flag) return new ExpressionListFlag(steps, expression, true);
            // Sorting the sums is tried only when expanding was not asked for or produced no
            // steps.
            if (next == null || next.steps.isEmpty()) next = Simplifier2.sortSums(expression, variable);
            if (next == null) break;
            steps.addAll(next.steps);
            result = ExpressionSteps.simplifyFully(next.expression, variable, false, false);
            steps.addAll(result.steps);
            expression = result.expression;
        }
        return new ExpressionListFlag(steps, expression, result.flag);
    }

    public static ExpressionListFlag simplify(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    public static ExpressionListFlag simplify(MathNode node, SymbolNode variable) throws CalculationException {
        return simplifyTerm(node, variable, false);
    }

    /**
     * The simplified term; with keepWritten (the plane parsers) only tidied, so that variables and
     * their coefficients stay as written (x, 2⋅x_{1}), the form those parsers read.
     */
    public static ExpressionListFlag simplify(MathNode node, Boolean first, Boolean second, Boolean keepWritten) throws CalculationException {
        // The keepWritten path produces no steps and never sets the flag.
        return keepWritten ? new ExpressionListFlag(new ArrayList<>(), wrapOutput(node), false) : simplifyTerm(node, null, false);
    }

    /**
     * The negative of the term (the pq formula's −p/2, −q and −root).
     */
    public static MathNode simplifyValue(Object node) throws CalculationException {
        return rewriteNegated((MathNode) node);
    }

    /**
     * The simplified term, its parts still to be differentiated or integrated kept as they are:
     * each stands for a new variable while the rest is simplified (a rule that takes the mark down
     * one part, as the chain rule, simplifies the rest around it).
     */
    private static MathNode simplifyAroundMarks(MathNode node) throws CalculationException {
        ArrayList<String> names = variableNames(node);
        ArrayList<MathNode> marked = new ArrayList<>();
        MathNode term = Lists.traverse(node, TraversalOrder.PreOrder, (part, mode, state) -> {
            if (!part.derivative && !part.integral) return new Pair<>(state, part);
            // freeName is called against the growing names list, so each mark gets a name that
            // differs from the term's variables and from the earlier marks.
            names.add(freeName(names));
            marked.add(part);
            return new Pair<>(state, new SymbolNode(false, names.get(names.size() - 1)));
        }, new ValueArray(new Object[0]));
        term = simplifyTerm(term, null, false).expression;
        return marked.isEmpty() ? term : Lists.traverse(term, TraversalOrder.PreOrder, (part, mode, state) -> {
            MathNode base = part instanceof SubtermNode ? ((SubtermNode) part).base : part;
            // The new names take up the last marked.size() places of names, in the order the marks
            // were found, so subtracting the original count gives the index into marked. Take
            // names [x] and two marks: names becomes [x, t, s], and s maps to 2 − (3 − 2) = 1. The
            // original variables map to a negative index and stay as they are.
            int index = base instanceof SymbolNode ? names.indexOf(((SymbolNode) base).name) - (names.size() - marked.size()) : -1;
            if (index < 0) return new Pair<>(state, part);
            // a marked part stays an operand of its own, where the rules find it
            MathNode value = marked.get(index).copy();
            if (part instanceof SubtermNode && ((SubtermNode) part).hasExponent()) {
                value = new OperatorNode(false, "^", Lists.listOf(value, ((SubtermNode) part).exponent), false);
            }
            if (part instanceof SubtermNode && ((SubtermNode) part).hasPrefix()) {
                value = new OperatorNode(false, "⋅", Lists.listOf(((SubtermNode) part).prefix, value), false);
            }
            // The sign the term carries on top of its base's own sign belongs to the whole
            // restored part. That is why the restored part is negated as a unit.
            return new Pair<>(state, part.negative != base.negative ? rewriteNegated(value) : value);
        }, new ValueArray(new Object[0]));
    }

    /**
     * The simplified term (left), whether simplifying succeeded, and the term given (right).
     */
    public static TaggedResult q0(OperatorNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        ExpressionListFlag result = simplifyTerm(node, variable, false);
        return new TaggedResult(result.expression, !result.flag, node);
    }

    public static ExpressionListFlag simplifySteps(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    /**
     * The steps of calculating the value of a term; the flag is set when it has none.
     */
    public static ExpressionListFlag evaluateExpression(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    public static ExpressionListFlag simplifyOperands(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    public static MathNode simplifyExpression(MathNode node) throws CalculationException {
        return simplifyAroundMarks(node);
    }

    public static Pair<ArrayList<OutputItem>, MathNode> simplifyExpression(OperatorNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        ExpressionListFlag result = simplifyTerm(node, variable, false);
        return new Pair<>(result.steps, result.expression);
    }

    public static ExpressionListFlag simplifyAll(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third, Boolean fourth, Boolean fifth, Boolean sixth) throws CalculationException {
        return simplifyTerm(node, variable, false);
    }

    public static ExpressionListFlag splitSteps(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    public static ExpressionListFlag extractSteps(MathNode node, SymbolNode variable) throws CalculationException {
        return simplifyTerm(node, variable, false);
    }

    public static MathNode simplifyNode(MathNode node) throws CalculationException {
        return simplifyAroundMarks(node);
    }

    public static ExpressionListFlag simplifyFor(MathNode node, SymbolNode variable) throws CalculationException {
        return simplifyTerm(node, variable, false);
    }

    /**
     * One rewrite of the term into its normal form (left) when that changes how it is written
     * (flag); right is the term to go on with.
     */
    public static TaggedResult simplifyOnce(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return splitLeadingMinus(node);
    }

    /**
     * The steps of simplifying the term; detailed, brackets are multiplied out as well (the
     * distributive law of the arithmetic-laws calculator).
     */
    public static ExpressionListWithStep simplifyWithSteps(MathNode node, Boolean detailed, SymbolNode variable) throws CalculationException {
        ExpressionListFlag result = simplifyTerm(node, variable, detailed);
        return new ExpressionListWithStep(result.steps, result.expression);
    }

    public static ExpressionListFlag simplifyFull(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    public static MathNode simplifyCopy(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false).expression;
    }

    /**
     * The base of a power in its normal form.
     */
    public static MathNode simplifyPower(MathNode node) throws CalculationException {
        return normalize(node);
    }

    /**
     * The simplified term, its value when it is a number, and whether simplifying changed it.
     */
    public static ExpressionDoubleFlag simplifyWithFlags(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        ExpressionListFlag result = simplifyTerm(node, null, false);
        // Changed means that simplifying produced at least one step.
        return new ExpressionDoubleFlag(result.expression, Simplifier2.literal(result.expression), !result.steps.isEmpty());
    }

    public static ExpressionListFlag evaluate(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    /**
     * The steps of calculating the term, its definite integrals first; detailed, they end with the
     * result.
     */
    public static ExpressionListFlag evaluate(MathNode node, Boolean detailed) throws CalculationException {
        // Definite integrals are replaced first. When one of them fails, its steps are returned at
        // once, with no simplification.
        ExpressionListFlag integrals = definiteIntegrals(node);
        if (integrals.flag) return integrals;
        ExpressionListFlag result = simplifyTerm(integrals.expression, null, false);
        // The integral steps come before the simplification steps.
        result.steps.addAll(0, integrals.steps);
        if (detailed && !result.flag && !result.steps.isEmpty()) {
            result.steps.add(new OutputItem("", null, StepType.Spacer));
            result.steps.add(new OutputItem(getString("general_11"), result.expression, StepType.FinalResult));
        }
        return result;
    }

    public static ExpressionListFlag divide(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    /**
     * The matrix with its entries simplified, as one step; the flag is set, with the failing
     * step last, when an entry cannot be simplified.
     */
    public static ExpressionListFlag simplifyMatrix(MatrixNode matrix) throws CalculationException {
        // The entries are simplified in a copy. On failure the original matrix is returned with
        // the failing entry's steps.
        MatrixNode result = new MatrixNode(matrix);
        boolean changed = false;
        for (ArrayList<MathNode> row : result.rows) {
            for (int i = 0; i < row.size(); i++) {
                ExpressionListFlag entry = simplifyTerm(row.get(i), null, false);
                if (entry.flag) {
                    return new ExpressionListFlag(entry.steps, matrix, true);
                }
                // An entry counts as changed only if it produced steps.
                changed = changed || !entry.steps.isEmpty();
                row.set(i, entry.expression);
            }
        }
        ArrayList<OutputItem> steps = new ArrayList<>();
        // A single summary step is added, and only when at least one entry changed.
        if (changed) {
            steps.add(new OutputItem(getString("simplifymatrices_1"), result, StepType.Text, "=", getString("simplifymatrices_2")));
        }
        return new ExpressionListFlag(steps, result, false);
    }

    /**
     * The vector with its entries simplified; a point stays the same point.
     */
    public static ExpressionListFlag reduceVector(MatrixNode vector) throws CalculationException {
        return simplifyMatrix(vector);
    }

    /**
     * The derivative of the term with its steps.
     */
    public static ExpressionListFlag simplifyFraction(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        return differentiate(node, variable, detailed);
    }

    /**
     * The derivative of the given order (the term being the derivative of the order before).
     */
    public static ExpressionListFlag simplifyFractionOfOrder(MathNode node, SymbolNode variable, Integer order, Boolean detailed) throws CalculationException {
        return deriveSteps(node, variable, order, null, detailed);
    }

    public static ExpressionListFlag simplifyBigNumberFractionSteps(MathNode node) throws CalculationException {
        return simplifyTerm(node, null, false);
    }

    /**
     * The steps of solving a linear system (see solveSystem); its values as a column when it has
     * one solution.
     */
    public static ExpressionListFlag determinant(MatrixExpression matrix) throws CalculationException {
        PairListState solved = solveSystem(matrix);
        ArrayList<ArrayList<MathNode>> values = new ArrayList<>();
        for (PointAndExpression value : solved.queryList.queries) {
            values.add(Lists.listOf(value.expression));
        }
        // With no unique solution there are no values, so the result is null rather than an empty
        // column.
        return new ExpressionListFlag(solved.keyList, values.isEmpty() ? null : new MatrixNode(false, values, false, false), false);
    }

    /**
     * Solves a linear system: the equations brought into the form a₁x₁+…+aₙxₙ = c, then
     * eliminated one variable after another (Gauss). The steps, ending with a result line; whether
     * it has infinitely many solutions (flag) or none (flag2); the value of each variable when it
     * has one solution.
     */
    public static PairListState solveSystem(MatrixExpression matrix) throws CalculationException {
        ArrayList<String> names = new ArrayList<>();
        for (Evaluator row : matrix.rows) {
            for (String name : variableNames(row.settings)) {
                if (!names.contains(name)) names.add(name);
            }
        }
        // The variables are sorted so that the columns, the shown equations and the result line
        // all use the same alphabetical order.
        names.sort(null);
        int count = names.size(), size = matrix.rows.size();
        double[][] system = new double[size][count + 1];
        for (int row = 0; row < size; row++) {
            RelationNode equation = matrix.rows.get(row).settings;
            // The equation is rewritten as left − right, so every row has the form (difference) =
            // 0 before it is probed.
            MathNode difference = new OperatorNode(false, "+", Lists.listOf(equation.left, rewriteNegated(equation.right)), false);
            double[] origin = new double[count], probe = new double[count];
            double constant = valueAt(difference, names, origin);
            double check = constant;
            for (int column = 0; column < count; column++) {
                origin[column] = 1;
                // The coefficient of a variable is the change in left − right when that variable
                // goes from 0 to 1 and the others stay 0. For 2x+3y+1 = 7 the difference at the
                // origin is −6, and at x = 1 it is −4, so x gets 2.
                system[row][column] = valueAt(difference, names, origin) - constant;
                origin[column] = 0;
                // The probe point gives each variable a different value (0.5, 1.8, 3.1, …). A term
                // that is not linear, such as x⋅y or x², then misses the value the coefficients
                // predict.
                probe[column] = 0.5 + 1.3 * column;
                check += system[row][column] * probe[column];
            }
            // a term that is not linear in the variables does not belong in a linear system
            if (Math.abs(valueAt(difference, names, probe) - check) > 1e-9 * (1 + Math.abs(check))) {
                throw new CalculationException(ErrorCode.WrongInput);
            }
            // The constant part moves to the right-hand side with its sign flipped. In 2x+3 = 7
            // the constant is 3−7 = −4, so the row stores 2 | 4.
            system[row][count] = -constant;
        }
        ArrayList<OutputItem> steps = new ArrayList<>();
        steps.add(new OutputItem(getString("general_77"), null, StepType.Subtitle));
        addEquations(steps, system, names);
        int rank = 0;
        // Gauss–Jordan elimination. rank counts the pivot rows found so far, and a column with no
        // usable pivot is skipped. Elimination runs on every other row, above and below, so each
        // pivot column ends with a single 1.
        for (int column = 0; column < count && rank < size; column++) {
            int pivot = rank;
            while (pivot < size && Math.abs(system[pivot][column]) < 1e-12) pivot++;
            if (pivot == size) continue;
            double[] swap = system[pivot];
            system[pivot] = system[rank];
            system[rank] = swap;
            double factor = system[rank][column];
            // The pivot row is scaled so that its pivot becomes 1. That is why the value of a
            // variable can later be read straight from the last column.
            for (int i = 0; i <= count; i++) system[rank][i] /= factor;
            for (int row = 0; row < size; row++) {
                double times = system[row][column];
                if (row == rank || times == 0) continue;
                for (int i = 0; i <= count; i++) system[row][i] -= times * system[rank][i];
            }
            steps.add(new OutputItem(format("general_78", names.get(column)), null, StepType.Text));
            addEquations(steps, system, names);
            rank++;
        }
        // This check comes before the one for infinitely many solutions. Rows below the rank have
        // only zero coefficients, so a nonzero right side there reads 0 = c, and the system has no
        // solution.
        for (int row = rank; row < size; row++) {
            if (Math.abs(system[row][count]) > 1e-9) {
                steps.add(new OutputItem(getString("general_80"), null, StepType.Result));
                return new PairListState(steps, false, true, new QueryList(new ArrayList<>()));
            }
        }
        // When there are fewer pivots than variables, at least one variable stays free, so the
        // system has infinitely many solutions.
        if (rank < count) {
            steps.add(new OutputItem(getString("general_109"), null, StepType.Result));
            return new PairListState(steps, true, false, new QueryList(new ArrayList<>()));
        }
        ArrayList<PointAndExpression> values = new ArrayList<>();
        StringBuilder solution = new StringBuilder();
        for (int column = 0; column < count; column++) {
            // Here rank equals count, so every column got a pivot and the pivot of column i sits
            // in row i. Any extra rows are all zero at this point.
            MathNode value = exactValue(system[column][count]);
            values.add(new PointAndExpression(new SymbolNode(false, names.get(column)), value));
            solution.append(column > 0 ? ",\\; " : "").append(names.get(column)).append("=").append(value.formatLatex(false));
        }
        steps.add(new OutputItem(getString("general_79"), null, solution.toString(), StepType.Result));
        return new PairListState(steps, false, false, new QueryList(values));
    }

    /**
     * The value of the term with the variables set to the values.
     */
    private static double valueAt(MathNode node, ArrayList<String> names, double[] values) throws CalculationException {
        MathNode inserted = Lists.traverse(node, TraversalOrder.PostOrder, (term, mode, state) -> {
            int index = term instanceof SymbolNode ? names.indexOf(((SymbolNode) term).name) : -1;
            // A number node holds its size and its sign separately. The sign of the value is
            // therefore combined with the sign written on the symbol: −x with x = −2 gives a
            // positive 2.
            return new Pair<>(state, index < 0 ? term : new NumberNode(term.negative != values[index] < 0, Math.abs(values[index])));
        }, new ValueArray(new Object[0]));
        // All the listed variables have already been replaced by numbers. The variable name and
        // value passed here only satisfy the call.
        return inserted.evaluate("", 0, null);
    }

    /**
     * The rows of a linear system as equations a₁x₁+…+aₙxₙ = c, one step each.
     */
    private static void addEquations(ArrayList<OutputItem> steps, double[][] system, ArrayList<String> names) throws CalculationException {
        int count = names.size();
        for (double[] row : system) {
            ArrayList<MathNode> terms = new ArrayList<>();
            for (int column = 0; column < count; column++) {
                if (Math.abs(row[column]) < 1e-12) continue;
                MathNode coefficient = exactValue(row[column]);
                terms.add(new OperatorNode(false, "⋅", Lists.listOf(coefficient, new SymbolNode(false, names.get(column))), false));
            }
            MathNode left = normalize(joinOperands(terms, "+"));
            steps.add(new OutputItem("", new RelationNode(false, "=", left, exactValue(row[count])), StepType.Text));
        }
    }

    /**
     * A value as a whole number, or as a fraction when one with a small denominator has it.
     */
    static MathNode exactValue(double value) {
        // Denominators are tried from 1 upward, so the smallest one that fits wins. 0.75 gives 3/4
        // at denominator 4, and a whole number stops at 1.
        for (int denominator = 1; denominator <= 1000; denominator++) {
            double numerator = value * denominator;
            // The tolerance applies to the scaled numerator, so a larger denominator accepts a
            // relatively coarser fit.
            if (Math.abs(numerator - Math.rint(numerator)) < 1e-9) {
                // The sign goes on the numerator, and the denominator is always positive.
                NumberNode top = new NumberNode(numerator < 0, Math.abs(Math.rint(numerator)));
                return denominator == 1 ? top : new OperatorNode(false, "÷", Lists.listOf(top, new NumberNode(false, denominator)), false);
            }
        }
        // A value that no denominator up to 1000 fits is written as a decimal number.
        return new NumberNode(value < 0, Math.abs(value));
    }

    // Equations, inequalities and systems.
    /**
     * Solves left relation right (=, <, >, ≤, ≥) for the variable, with the steps in one group
     * (see EquationSolver). The callers pass -1 for the index.
     */
    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    /**
     * Solves the relation under the title given.
     */
    public static TermsWithSet solveEquation(MathNode left, MathNode right, String relation, SymbolNode variable, String title) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, title);
    }

    public static TermsWithSet solveFor(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    public static TermsWithSet solveFor(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index, String title) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, title);
    }

    public static TermsWithSet solve(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    /**
     * The names of the variables the relation can be solved for: those it is linear in.
     */
    public static ArrayList<String> solve(RelationNode relation) throws CalculationException {
        MathNode difference = new OperatorNode(false, "+", Lists.listOf(relation.left, rewriteNegated(relation.right)), false);
        ArrayList<String> names = new ArrayList<>();
        for (String name : variableNames(relation)) {
            // Each variable is tested after the difference is fully expanded for that variable, so
            // a form like (x+1)⋅2 still counts as linear.
            if (PolynomialAnalyzer.isLinear(simplifyTerm(difference, new SymbolNode(false, name), true).expression, new SymbolNode(false, name))) {
                names.add(name);
            }
        }
        return names;
    }

    public static TermsWithSet solveEquationTitled(MathNode left, MathNode right, String relation, SymbolNode variable, Integer index, String title) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, title);
    }

    public static TermsWithSet collectTerms(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    public static TermsWithSet solveInequality(MathNode left, MathNode right, String relation, SymbolNode variable) throws CalculationException {
        return EquationSolver.solve(left, right, relation, variable, null);
    }

    /**
     * Whether the term is a polynomial in each of its variables: sums, products and whole
     * powers of them, divided only by constants.
     */
    public static Boolean isPolynomial(MathNode node) throws CalculationException {
        for (String name : variableNames(node)) {
            if (EquationSolver.degree(node, new SymbolNode(false, name), false) < 0) return false;
        }
        // A relation or a matrix is never a polynomial, even when every degree test above passed.
        return !(node instanceof RelationNode) && !(node instanceof MatrixNode);
    }

    public static FlaggedExpression isPolynomial(MathNode node, Boolean strict) throws CalculationException {
        return new FlaggedExpression(isPolynomial(node), node);
    }

    /**
     * Whether the term is a polynomial of degree 2 (in one of its variables, none higher).
     */
    public static Boolean isQuadratic(MathNode node) throws CalculationException {
        int highest = 0;
        for (String name : variableNames(node)) {
            highest = Math.max(highest, EquationSolver.degree(node, new SymbolNode(false, name), false));
        }
        // Degree 2 is the highest degree over all variables. A term like x²+y³ reaches 3 in y and
        // is not quadratic.
        return highest == 2 && isPolynomial(node);
    }

    /**
     * The solutions as LaTeX: x=2, or x_{1}=2,\; x_{2}=3 for several.
     */
    public static String formatList(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        return EquationSolver.formatList(solutions, variable);
    }

    public static String solutionsLatex(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        return EquationSolver.formatList(solutions, variable);
    }

    public static String formatTerms(ArrayList<MathNode> solutions, SymbolNode variable) throws CalculationException {
        return EquationSolver.formatList(solutions, variable);
    }

    /**
     * A sum with its common factor taken out (see ExpressionSteps.combineSum): the steps, and the
     * factored term.
     */
    public static SumParts extractSumParts(MathNode node, Boolean first, Boolean second, Boolean third) throws CalculationException {
        DecomposedTerms factored = ExpressionSteps.combineSum(node);
        return new SumParts(factored.terms, factored.first);
    }

    /**
     * The coefficient of the square of the variable in the sum; the flag is set when there is a
     * summand with it.
     */
    public static TermFlagState quadraticCoefficient(OperatorNode node, SymbolNode variable, Boolean strict) throws CalculationException {
        ArrayList<MathNode> coefficients = EquationSolver.coefficients(simplifyTerm(node, variable, true).expression, variable);
        // The coefficients are indexed by power, so index 2 holds the coefficient of x².
        boolean found = coefficients != null && coefficients.size() == 3;
        return new TermFlagState(found ? coefficients.get(2) : null, found);
    }

    /**
     * A summand c⋅xⁿ split into the power of the variable (first), its coefficient c (second) and
     * n (third).
     */
    public static TernaryTerms extractCoefficient(MathNode node, SymbolNode variable, Boolean strict) throws CalculationException {
        int degree = EquationSolver.degree(node, variable, true);
        if (degree < 0) return new TernaryTerms(null, null, null);
        // Setting the variable to 1 leaves only the coefficient. 5x³ gives 5, x³ and 3.
        MathNode coefficient = simplifyTerm(node.substitute(variable, new NumberNode(false, 1.0), true), variable, false).expression;
        MathNode power = new OperatorNode(false, "^", Lists.listOf(new SymbolNode(variable), new NumberNode(false, degree)), false);
        return new TernaryTerms(normalize(power), coefficient, new NumberNode(false, degree));
    }

    /**
     * The steps of simplifying one solution; the flag is set when it has no value (a root of a
     * negative number).
     */
    public static ExpressionListFlag simplifySolution(MathNode node, SymbolNode variable) throws CalculationException {
        return simplifyTerm(node, variable, false);
    }

    /**
     * The quadratic equation left = right in the normal form x² + px + q = 0 for the pq formula:
     * divided by the coefficient of x², the order of the terms kept. No steps when it is in that
     * form; valid (a warning) when it cannot be brought into it.
     */
    public static StepGroup equationSteps(MathNode left, MathNode right, SymbolNode variable, String relation) throws CalculationException {
        ArrayList<MathNode> coefficients = EquationSolver.coefficients(simplifyTerm(
                new OperatorNode(false, "+", Lists.listOf(left, rewriteNegated(right)), false), variable, true).expression, variable);
        Double leading = coefficients == null || coefficients.size() != 3 ? null : EquationSolver.numeric(coefficients.get(2));
        // A missing or zero x² coefficient means the equation is not quadratic. The last argument
        // set to true reports that.
        if (leading == null || leading == 0) {
            return new StepGroup(new ArrayList<>(), left, right, true);
        }
        // With a leading coefficient of 1 and right = 0, the equation is already in normal form.
        // null steps report that.
        if (leading == 1 && Simplifier2.isZero(right)) {
            return new StepGroup(null, left, right, false);
        }
        MathNode moved = Simplifier2.isZero(right) ? left : new OperatorNode(false, "+", Lists.listOf(left, rewriteNegated(right)), false);
        ArrayList<MathNode> divided = new ArrayList<>();
        // Each summand is divided on its own, so the normal form keeps the order of the terms as
        // written.
        for (MathNode summand : flattenSum(moved)) {
            divided.add(simplifyTerm(new OperatorNode(false, "÷", Lists.listOf(summand, coefficients.get(2)), false), variable, false).expression);
        }
        MathNode normal = normalize(joinOperands(divided, "+"));
        ArrayList<OutputItem> steps = Lists.listOf(new OutputItem(getString("cas_equations_13"),
                new RelationNode(false, relation, normal, new NumberNode(false, 0.0)), StepType.Text, "", getString("cas_equations_16")));
        return new StepGroup(steps, normal, new NumberNode(false, 0.0), false);
    }

    /**
     * The steps of simplifying a term completely, brackets and powers of sums multiplied out; the
     * flag is set when it cannot be simplified.
     */
    public static ExpressionListFlag solveExpression(MathNode node, SymbolNode variable, Boolean first, Boolean second, Boolean third) throws CalculationException {
        return simplifyTerm(node, variable, true);
    }

    // Derivatives and integrals.
    /**
     * The derivative of the term with its steps (the first derivative f'(x)); the flag is set when
     * a part of it cannot be differentiated.
     */
    public static ExpressionListFlag differentiate(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        return deriveSteps(node, variable, 1, null, detailed);
    }

    /**
     * The derivative of the term, which is the derivative of the order before: times is the order
     * the result has (f''(x) for 2).
     */
    public static ExpressionListFlag differentiateRepeatedly(MathNode node, SymbolNode variable, Integer times, Boolean detailed) throws CalculationException {
        return deriveSteps(node, variable, times, null, detailed);
    }

    /**
     * The derivative of the term with its steps: the term is marked, and the rules of the node
     * classes (expandSymbol) take the mark down one rule at a time, each rule a step, until no
     * part is marked; then the result is simplified. order is the order of the result and name
     * the function's name, as the result is shown (u' for the name u, f''(x) for order 2). Unless
     * detailed, the steps are one group with the result; detailed, they end with the final result.
     */
    public static ExpressionListFlag deriveSteps(MathNode node, SymbolNode variable, Integer order, String name, Boolean detailed) throws CalculationException {
        // The prime mark is repeated order times, with at least one. With order 2 and no name the
        // label is f with two primes of (x).
        String primes = "^{" + "\\apo".repeat(Math.max(order, 1)) + "}";
        String label = name != null ? name + primes + "=" : "f" + primes + "\\left( " + (variable == null ? "x" : variable.name) + "\\right) =";
        // Orders 2 and 3 have their own headings, and a higher order is placed into a general
        // heading. Any order of 1 or less uses the heading of the first derivative.
        String heading = order == 2 ? getString("calculus_2") : order == 3 ? getString("calculus_3") : order > 3 ? format("calculus_4", String.valueOf(order)) : getString("calculus_1");
        return calculusSteps(node, variable, true, label, heading, detailed);
    }

    /**
     * An antiderivative of the term with its steps, by the rules of the node classes (integrate),
     * one rule a step, then simplified; detailed, the steps end with the result plus the constant
     * C. A term already marked as an integral is integrated by its own variable. The flag is set
     * when a part of it cannot be integrated.
     */
    public static ExpressionListFlag integrateSteps(MathNode node, SymbolNode variable, Boolean detailed) throws CalculationException {
        // An integrand that carries an integral mark and a variable is integrated by that
        // variable, and the variable passed in is ignored.
        SymbolNode symbol = node.integral && node.variable != null ? new SymbolNode(false, node.variable) : variable;
        String label = "F\\left( " + (symbol == null ? "x" : symbol.name) + "\\right) =";
        return calculusSteps(node, symbol, false, label, getString("calculus_5"), detailed);
    }

    /**
     * Takes the derivative (derive) or the integral of the term step by step; label names the
     * result.
     */
    private static ExpressionListFlag calculusSteps(MathNode node, SymbolNode variable, boolean derive, String label, String heading, Boolean detailed) throws CalculationException {
        SymbolNode symbol = variable == null ? new SymbolNode(false, "x") : new SymbolNode(variable);
        // The term is normalized and its variables turned into terms before it is marked, so the
        // rules always start from the same form.
        MathNode term = asTerms(normalize(node));
        term.derivative = derive;
        term.integral = !derive;
        term.variable = symbol.name;
        ArrayList<OutputItem> steps = Lists.listOf(new OutputItem("", term.copy(), StepType.Text, derive ? label : ""));
        // Each rule moves the mark one level down. The loop runs until nothing in the tree is
        // marked, and the 100-round limit stops a rule that never removes its mark.
        for (int round = 0; isMarked(term); round++) {
            if (round == 100) throw new CalculationException(ErrorCode.SimplificationInfinite);
            StepTermFlag next = derive ? term.expandSymbol(symbol) : term.integrate(symbol);
            // A failed rule, or a step that returns no step, ends the derivation. Any partial step
            // is kept, an error line is added, and the flag is set with the term reached so far.
            if (next.flag || next.step == null) {
                if (next.step != null) steps.add(next.step);
                steps.add(new OutputItem(getString(derive ? "calculus_6" : "calculus_7"), null, StepType.Error));
                return new ExpressionListFlag(steps, term, true);
            }
            // The result of a rule is tidied and its variables rewritten as terms again, because
            // the next rule expects that form. Highlighting from the previous step is cleared so
            // each step marks only its own change.
            term = asTerms(wrapOutput(next.term));
            term.clearColor();
            // A step with substeps shows its own content, so the term it produced follows as a
            // separate "=" line. A plain step gets the new term as its content.
            if (next.step instanceof StepWithSubsteps) {
                steps.add(next.step);
                steps.add(new OutputItem("", term.copy(), StepType.Text, "="));
            } else {
                next.step.content = term.copy();
                steps.add(next.step);
            }
        }
        ExpressionListFlag simplified = simplifyTerm(term, symbol, false);
        if (!simplified.steps.isEmpty()) {
            simplified.steps.add(0, new OutputItem("", term, StepType.Text, true, true));
            steps.addAll(OutputItem.buildListWithExtra(simplified.steps, getString("general_13"), true, true, ResultMode.ErrorOrResult,
                    Lists.listOf(new OutputItem("", simplified.expression, StepType.Text, "="))));
        }
        if (simplified.flag) return new ExpressionListFlag(steps, simplified.expression, true);
        if (!detailed) {
            steps = OutputItem.buildListWithExtra(steps, heading, true, true, ResultMode.ErrorOrResult,
                    Lists.listOf(new OutputItem("", simplified.expression, StepType.Result, label)));
            return new ExpressionListFlag(steps, simplified.expression, false);
        }
        // The constant C is added only to the shown final line. The returned expression is the
        // antiderivative without it.
        MathNode result = derive ? simplified.expression : new OperatorNode(false, "+", Lists.listOf(simplified.expression, new SymbolNode(false, "C")), false);
        steps.add(new OutputItem("", null, StepType.Spacer));
        steps.add(new OutputItem(getString("general_11"), result, StepType.FinalResult, label));
        return new ExpressionListFlag(steps, simplified.expression, false);
    }

    /**
     * The term with each definite integral replaced by F(b) − F(a), F an antiderivative, and the
     * steps; the flag is set when an integrand cannot be integrated.
     */
    @SuppressWarnings("unchecked")
    private static ExpressionListFlag definiteIntegrals(MathNode node) throws CalculationException {
        ValueArray state = new ValueArray(new Object[]{new ArrayList<OutputItem>(), false});
        MathNode term = Lists.traverse(node, TraversalOrder.PostOrder, (part, mode, values) -> {
            // Once one integrand fails (values[1]), later integrals are left unchanged, so the
            // steps end at the first failure.
            if ((Boolean) values.values[1] || !(part instanceof ParameterFunctionNode) || !((ParameterFunctionNode) part).functionName.equals("int")) {
                return new Pair<>(values, part);
            }
            ParameterFunctionNode integral = (ParameterFunctionNode) part;
            SymbolNode symbol = new SymbolNode(false, integral.variable == null ? "x" : integral.variable);
            ExpressionListFlag antiderivative = integrateSteps(integral.argument, symbol, false);
            ((ArrayList<OutputItem>) values.values[0]).addAll(antiderivative.steps);
            values.values[1] = antiderivative.flag;
            if (antiderivative.flag) return new Pair<>(values, part);
            // parameters[0] is the upper bound and parameters[1] the lower one. Both are put into
            // the antiderivative: F(b) − F(a).
            MathNode upper = antiderivative.expression.substitute(symbol, integral.parameters.get(0), false);
            MathNode lower = antiderivative.expression.substitute(symbol, integral.parameters.get(1), false);
            // F(b) gets brackets if it is a sum, and F(a) is subtracted as a unit, so each summand
            // of F(a) changes sign.
            MathNode difference = new OperatorNode(false, "+", Lists.listOf(prepareFactor(upper), rewriteNegated(lower)), false);
            String bounds = "\\left[ " + antiderivative.expression.formatLatex(false) + "\\right] _{" + integral.parameters.get(1).formatLatex(false)
                    + "}^{" + integral.parameters.get(0).formatLatex(false) + "}=";
            ((ArrayList<OutputItem>) values.values[0]).add(new OutputItem(getString("calculus_11"), difference, StepType.Text, bounds));
            // The difference stays in brackets so it remains a single operand in the surrounding
            // term. A negative integral negates the whole difference.
            return new Pair<>(values, integral.negative ? rewriteNegated(difference) : new ParenthesisNode(false, difference, false));
        }, state);
        return new ExpressionListFlag((ArrayList<OutputItem>) state.values[0], term, (Boolean) state.values[1]);
    }

    /**
     * The node with each variable written as a term (x as a SubtermNode), the form the rules of
     * the node classes work on.
     */
    private static MathNode asTerms(MathNode node) throws CalculationException {
        return Lists.traverse(node, TraversalOrder.PostOrder, (part, mode, state) -> {
            if (part instanceof SymbolNode) {
                SymbolNode symbol = new SymbolNode((SymbolNode) part);
                symbol.negative = symbol.derivative = symbol.integral = false;
                // The mark, sign and variable of a symbol move onto the term that wraps it. The
                // symbol inside is left unsigned and unmarked, so the sign and the mark each
                // appear only once.
                SubtermNode term = new SubtermNode(part.negative, null, symbol, null);
                term.derivative = part.derivative;
                term.integral = part.integral;
                term.variable = part.variable;
                return new Pair<>(state, term);
            }
            // the base of a term stays the variable itself
            if (part instanceof SubtermNode && ((SubtermNode) part).base instanceof SubtermNode) {
                SubtermNode base = (SubtermNode) ((SubtermNode) part).base;
                // A plain inner term (no prefix, exponent or sign) is merged away, so the base is
                // the variable itself.
                if (!base.hasPrefix() && !base.hasExponent() && !base.negative) ((SubtermNode) part).base = base.base;
            }
            return new Pair<>(state, part);
        }, new ValueArray(new Object[0]));
    }

    /**
     * Whether a part of the node is still to be differentiated or integrated.
     */
    private static boolean isMarked(MathNode node) throws CalculationException {
        ValueArray marked = new ValueArray(new Object[]{false});
        Lists.traverse(node, TraversalOrder.PreOrder, (part, mode, state) -> {
            // Like hasOperator, the flag stays set once any part carries a mark.
            state.values[0] = (Boolean) state.values[0] || part.derivative || part.integral;
            return new Pair<>(state, part);
        }, marked);
        return (Boolean) marked.values[0];
    }

    /**
     * The integral of f(u) by the substitution u = inner, where inner is linear in the variable:
     * the integral of f(u) du divided by the constant du/dx. The flag is set when inner is not
     * linear or f cannot be integrated.
     */
    public static StepTermFlag integrateBySubstitution(OperatorNode node, MathNode inner, SymbolNode variable) throws CalculationException {
        StepTermPair result = integrateBySubstitution((MathNode) node, inner, variable);
        return new StepTermFlag(result.step, result.term, result.flag);
    }

    public static StepTermPair integrateBySubstitution(MathNode node, MathNode inner, SymbolNode variable) throws CalculationException {
        MathNode outer = node.copy();
        outer.integral = false;
        ExpressionListFlag slope = differentiate(inner, variable, false);
        // The substitution needs du/dx to be a nonzero constant. If du/dx still contains the
        // variable, or is zero, the integral cannot be divided by it.
        if (slope.flag || slope.expression.differentiate(variable, false).flag || Simplifier2.isZero(slope.expression)) {
            return new StepTermPair(null, node, true);
        }
        // The name for u is chosen to differ from every variable in the integrand.
        String name = freeName(variableNames(node));
        SymbolNode u = new SymbolNode(false, name);
        MathNode substituted = outer.substitute(inner, u, false);
        // If the variable survives the substitution, it is tried again with inner unbracketed,
        // since the integrand may hold inner without the brackets it was passed with.
        if (substituted.differentiate(variable, false).flag) {
            substituted = outer.substitute(unwrap(inner), u, false);
        }
        ExpressionListFlag integral = substituted.differentiate(variable, false).flag ? null : integrateSteps(substituted, u, false);
        if (integral == null || integral.flag) {
            return new StepTermPair(null, node, true);
        }
        MathNode back = integral.expression.substitute(u, prepareFactor(inner.copy()), false);
        // The result is F(inner) divided by the constant slope. For ∫cos(3x+1) this gives u =
        // 3x+1, du/dx = 3, and the result 1/3⋅sin(3x+1).
        MathNode result = new OperatorNode(false, "⋅", Lists.listOf(
                new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.0), slope.expression), false), prepareFactor(back)), true);
        ArrayList<OutputItem> steps = Lists.listOf(
                new OutputItem(getString("calculus_8"), inner, StepType.Text, name + "="),
                new OutputItem("", slope.expression, StepType.Text, "\\frac{d" + name + "}{d" + variable.name + "}="));
        steps.addAll(integral.steps);
        steps.add(new OutputItem(getString("calculus_9"), result, StepType.Text));
        return new StepTermPair((OutputItem) OutputItem.buildList(steps, getString("calculus_10"), true, true, ResultMode.ErrorOrResult).get(0), result, false);
    }

    /**
     * The integral of a power whose exponent is linear in the variable (a^(mx+c)), by the
     * substitution u = mx+c.
     */
    public static StepTermPair matchingTermSteps(SubtermNode node, MathNode exponent, SymbolNode variable) throws CalculationException {
        return integrateBySubstitution(node, exponent, variable);
    }

    /**
     * Whether the factor is the one to differentiate in an integration by parts, the other factor
     * being integrated: a logarithm or an inverse trigonometric function, which have no simple
     * integral, or a power of a variable, which the differentiating takes down.
     */
    public static Boolean isFactorToDifferentiate(MathNode node) throws CalculationException {
        MathNode factor = unwrap(node);
        if (factor instanceof SubtermNode && !((SubtermNode) factor).hasPrefix()) {
            MathNode exponent = ((SubtermNode) factor).exponent;
            return ((SubtermNode) factor).base instanceof SymbolNode && (exponent == null || exponent.isConstant());
        }
        if (factor instanceof ParameterFunctionNode) return ((ParameterFunctionNode) factor).functionName.equals("log");
        return factor instanceof SymbolNode
                || factor instanceof FunctionCall && Lists.listOf("ln", "log", "asin", "acos", "atan").contains(((FunctionCall) factor).functionName);
    }
}
