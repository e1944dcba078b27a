package algebra;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List factories, the LaTeX parse entry points and the opening steps of a step list.
 */
public class Lists {

    /**
     * A new mutable list of the given elements; no arguments give an empty list.
     */
    @SafeVarargs
    public static <T> ArrayList<T> listOf(T... items) {
        // Copied into an ArrayList so the list can grow; Arrays.asList alone has a fixed size.
        return new ArrayList<T>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> ArrayList<T> asList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> of(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> newList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> toList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        return listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> fromArray(T... items) {
        return listOf(items);
    }

    /**
     * Parses LaTeX into a node: the tokenizer (normalizing its tokens when asked), then the token
     * parser; the brackets the parser keeps around braces are dropped where they change nothing.
     * Unparsable input throws a CalculationException.
     */
    public static MathNode parse(String latex, Boolean normalize) throws CalculationException {
        // Tokenize, parse the tokens, then drop the brackets that change nothing, in this order.
        return Messages.wrapOutput(ExpressionSteps.parseExpression(LatexParser.tokenize(latex, normalize)).expression);
    }

    public static MathNode parse(String latex) throws CalculationException {
        // The tokens are normalized by default.
        return parse(latex, true);
    }

    public static MathNode parseExpression(String latex) throws CalculationException {
        return parse(latex);
    }

    public static MathNode parseMathNode(String latex) throws CalculationException {
        return parse(latex);
    }

    public static MathNode parseExpressionStrict(String latex) throws CalculationException {
        return parse(latex);
    }

    /**
     * Parses the input and opens the step list with the title and the parsed input.
     */
    public static ExpressionWithSteps2 parseWithSteps(String latex, String title) throws CalculationException {
        MathNode expression = parse(latex);
        // The task text is empty; the parsed input stands as the formula of the task.
        return new ExpressionWithSteps2(expression, titleWithTask(title, expression, ""));
    }

    public static ExpressionWithSteps2 parseWithTitle(String latex, String title) throws CalculationException {
        return parseWithSteps(latex, title);
    }

    public static ExpressionWithSteps2 parseExercise(String latex, String title) throws CalculationException {
        return parseWithSteps(latex, title);
    }

    public static ExpressionWithSteps2 compare(String latex, String title) throws CalculationException {
        return parseWithSteps(latex, title);
    }

    /**
     * The opening steps of a step list: the title, the task as text with an optional formula, and
     * a spacer before the steps that follow.
     */
    public static ArrayList<OutputItem> titleWithTask(String title, MathNode content, String task) {
        // Always three items in this order: title, task, spacer.
        return listOf(new OutputItem(title, null, StepType.Title), new OutputItem(task, content, StepType.EditableMath),
                new OutputItem("", null, StepType.Spacer));
    }

    public static ArrayList<OutputItem> introSteps(String title, MathNode content, String task) {
        return titleWithTask(title, content, task);
    }

    public static ArrayList<OutputItem> exerciseSteps(String title, MathNode content, String task) {
        return titleWithTask(title, content, task);
    }

    public static ArrayList<OutputItem> taskSteps(String title, MathNode content, String task) {
        return titleWithTask(title, content, task);
    }

    public static ArrayList<OutputItem> inputSteps(String title, MathNode content, String task) {
        return titleWithTask(title, content, task);
    }

    public static ArrayList<OutputItem> taskWithText(String title, MathNode content, String task) {
        return titleWithTask(title, content, task);
    }

    /**
     * Opens a step list with a single LaTeX formula under the title.
     */
    public static ArrayList<OutputItem> titleWithFormula(String title, MathNode content, String latex, boolean editable) {
        return listOf(new OutputItem(title, null, StepType.Title),
                new OutputItem("", content, latex, editable ? StepType.EditableMath : StepType.Text),
                new OutputItem("", null, StepType.Spacer));
    }

    /**
     * The opening steps of a step list: the title, one formula per input line in LaTeX, a spacer.
     */
    public static ArrayList<OutputItem> titleWithLines(String title, ArrayList<String> lines) {
        // An empty list of lines gives only the title and the spacer.
        ArrayList<OutputItem> steps = listOf(new OutputItem(title, null, StepType.Title));
        for (String line : lines) {
            // Each line is given as LaTeX only, without a parsed node.
            steps.add(new OutputItem("", null, line, StepType.EditableMath));
        }
        steps.add(new OutputItem("", null, StepType.Spacer));
        return steps;
    }

    public static ArrayList<OutputItem> headerSteps(String title, ArrayList<String> lines) {
        return titleWithLines(title, lines);
    }

    public static ArrayList<OutputItem> introStepsFor(String title, ArrayList<String> lines) {
        return titleWithLines(title, lines);
    }

    public static ArrayList<OutputItem> taskWithInputs(String title, ArrayList<String> lines) {
        return titleWithLines(title, lines);
    }

    /**
     * Names, operators and texts are taken as they are given.
     */
    public static String normalize(String text) {
        return text;
    }

    public static String normalizeName(String text) {
        return text;
    }

    public static String normalizeString(String text) {
        return text;
    }

    public static String normalizeInput(String text) {
        return text;
    }

    public static String normalizeOperator(String text) {
        return text;
    }

    public static String normalizeText(String text) {
        return text;
    }

    public static String getOperatorKey(String text) {
        return text;
    }

    public static String cleanName(String text) {
        return text;
    }

    public static String trim(String text) {
        return text;
    }

    public static String prepareTitle(String text) {
        return text;
    }

    /**
     * An empty text counts as no text.
     */
    public static String nullIfEmpty(String text) {
        // Both null and "" give null.
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Walks the tree and lets the rule replace each node: in pre-order a node is visited before its
     * children (the children of its replacement are walked), in post-order after them. The rule
     * keeps its state in the value array; the tree passed in is not changed.
     */
    public static MathNode traverse(MathNode node, TraversalOrder order, Processor rule, ValueArray state) throws CalculationException {
        // The copy is walked and its parts are replaced; the caller's tree is left as it was.
        return visit(node.copy(), order, rule, state, DivisionMode.Anything);
    }

    private static MathNode visit(MathNode node, TraversalOrder order, Processor rule, ValueArray state, DivisionMode mode) throws CalculationException {
        // In pre-order the rule runs first, so the children of its replacement are the ones
        // walked.
        if (order == TraversalOrder.PreOrder) {
            node = apply(node, rule, state, mode);
        }
        // The mode tells a node where it stands: directly as a sum over or under a fraction bar,
        // anywhere else inside a fraction, or outside of any fraction.
        DivisionMode inner = mode == DivisionMode.NumeratorSum || mode == DivisionMode.DenominatorSum ? DivisionMode.Division : mode;
        if (node instanceof OperatorNode) {
            OperatorNode operation = (OperatorNode) node;
            for (int i = 0; i < operation.operands.size(); i++) {
                DivisionMode childMode = inner;
                // Operand 0 counts as numerator; every later operand counts as denominator.
                if (operation.operator.equals("÷")) {
                    boolean sum = Messages.isOperation(operation.operands.get(i), "+", false, -1).flag;
                    childMode = !sum ? DivisionMode.Division : i == 0 ? DivisionMode.NumeratorSum : DivisionMode.DenominatorSum;
                }
                // The node the rule returns takes the child's place in the tree.
                operation.operands.set(i, visit(operation.operands.get(i), order, rule, state, childMode));
            }
        } else if (node instanceof ParenthesisNode) {
            ((ParenthesisNode) node).inner = visit(((ParenthesisNode) node).inner, order, rule, state, inner);
        } else if (node instanceof SubtermNode) {
            SubtermNode term = (SubtermNode) node;
            if (term.hasPrefix()) term.prefix = visit(term.prefix, order, rule, state, inner);
            term.base = visit(term.base, order, rule, state, inner);
            if (term.hasExponent()) term.exponent = visit(term.exponent, order, rule, state, inner);
            // Runs after all parts are replaced, so it sees the new prefix, base and exponent.
            Messages.settleSigns(term);
        } else if (node instanceof FunctionCall) {
            ((FunctionCall) node).argument = visit(((FunctionCall) node).argument, order, rule, state, inner);
        } else if (node instanceof ParameterFunctionNode) {
            ParameterFunctionNode function = (ParameterFunctionNode) node;
            function.argument = visit(function.argument, order, rule, state, inner);
            for (int i = 0; i < function.parameters.size(); i++) {
                function.parameters.set(i, visit(function.parameters.get(i), order, rule, state, inner));
            }
        } else if (node instanceof MatrixNode) {
            for (ArrayList<MathNode> row : ((MatrixNode) node).rows) {
                for (int i = 0; i < row.size(); i++) {
                    row.set(i, visit(row.get(i), order, rule, state, inner));
                }
            }
        } else if (node instanceof RelationNode) {
            RelationNode relation = (RelationNode) node;
            relation.left = visit(relation.left, order, rule, state, inner);
            relation.right = visit(relation.right, order, rule, state, inner);
        }
        if (order == TraversalOrder.PostOrder) {
            // In post-order the children are rewritten first, so the rule sees them in their new
            // form.
            node = apply(node, rule, state, mode);
        }
        return node;
    }

    private static MathNode apply(MathNode node, Processor rule, ValueArray state, DivisionMode mode) throws CalculationException {
        Pair<ValueArray, MathNode> result = rule.process(node, mode, state);
        // A rule may return a new array instead of the one passed in; the shared state takes over
        // its values so later calls and the caller see them.
        if (result.first != state) {
            state.values = result.first.values;
        }
        return result.second;
    }

    /**
     * The sum as the square of a sum, a^2+2ab+b^2 = (a+b)^2 (first binomial formula read
     * backwards); null when the sum has not this form.
     */
    public static MathNode findFirstReverse(MathNode sum) throws CalculationException {
        return Simplifier2.binomial(sum, 1);
    }

    /**
     * The sum as the square of a difference, a^2-2ab+b^2 = (a-b)^2; null when it has not this form.
     */
    public static MathNode findSecondReverse(MathNode sum) throws CalculationException {
        return Simplifier2.binomial(sum, 2);
    }

    /**
     * The difference of two squares as a product, a^2-b^2 = (a+b)(a-b); null when it has not this
     * form.
     */
    public static MathNode findThirdReverse(MathNode sum) throws CalculationException {
        return Simplifier2.binomial(sum, 3);
    }

    /**
     * The number of the binomial formula a search order stands for, as the step texts name it.
     */
    public static String formatSearchOrder(SearchOrder order) {
        // Two search orders belong to each formula. Ordinals 0 and 1 give "1", 2 and 3 give "2", 4
        // and 5 give "3".
        return Integer.toString(order.ordinal() / 2 + 1);
    }

    /**
     * A power that undoes a root, (√a)^2 = a or (ⁿ√a)^n = a; null for any other node.
     */
    public static MathNode unwrap(MathNode node) throws CalculationException {
        TermLabelState power = Simplifier2.powerParts(node);
        // Only a plain power with the operator ^ is looked at.
        if (!power.isPower || !power.name.equals("^")) return null;
        TermLabelState root = Simplifier2.powerParts(Messages.unwrap(power.first));
        Double degree = Simplifier2.rootDegree(Messages.unwrap(power.first));
        Integer exponent = Messages.getIntegerValue(power.second);
        // The exponent must equal the root degree. (∛a)^3 gives a, (∛a)^2 gives null. The
        // comparison is done on doubles.
        if (degree == null || exponent == null || exponent.doubleValue() != degree) return null;
        // The copy, not root.first, is colored and returned. Sign example: (−√a)^2 gives a,
        // (−∛a)^3 gives −a.
        MathNode radicand = root.first.copy();
        radicand.setColor();
        // an even power takes away the sign of the root, an odd one keeps it
        return Messages.setNegative(radicand, power.negative != (root.negative && exponent % 2 != 0));
    }

    /**
     * A power with the exponent 1/n written as a root, a^{1/n} = ⁿ√a; null for any other node.
     */
    public static MathNode unwrapNode(MathNode node) throws CalculationException {
        TermLabelState power = Simplifier2.powerParts(node);
        if (!power.isPower || !power.name.equals("^")) return null;
        FractionMatch fraction = Messages.matchFraction(power.second, false);
        // The exponent must be a fraction with numerator one: a^{1/3} is taken, a^{2/3} gives
        // null.
        if (!fraction.matched || !Simplifier2.isPositiveOne(fraction.fraction.operands.get(0))) return null;
        Integer degree = Messages.getIntegerValue(fraction.fraction.operands.get(1));
        // A degree below 2 is no root, so a^{1/1} gives null.
        if (degree == null || degree < 2) return null;
        // Degree 2 gives a square root, a^{1/2} = √a. Higher degrees give a root with the degree
        // as parameter, a^{1/3} = ∛a. The sign of the power goes to the root.
        MathNode root = degree == 2 ? new FunctionCall(power.negative, "sqrt", power.first, true)
                : new ParameterFunctionNode(power.negative, "root", power.first, listOf(new NumberNode(false, degree)), true);
        return root;
    }
}
