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
     * parser. Unparsable input throws a CalculationException.
     */
    public static MathNode parse(String latex, Boolean normalize) throws CalculationException {
        return ExpressionSteps.parseExpression(LatexParser.tokenize(latex, normalize)).expression;
    }

    public static MathNode parse(String latex) throws CalculationException {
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
        ArrayList<OutputItem> steps = listOf(new OutputItem(title, null, StepType.Title));
        for (String line : lines) {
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
        return text == null || text.isEmpty() ? null : text;
    }

    public static MathNode traverse(MathNode node, TraversalOrder order, Processor rule, ValueArray state) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode findFirstReverse(MathNode sum) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode findSecondReverse(MathNode sum) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode findThirdReverse(MathNode sum) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static String formatSearchOrder(SearchOrder order) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode unwrap(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode unwrapNode(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }
}
