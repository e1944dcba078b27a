/*
 * Each method hands its arguments straight to one Lists method and returns its result, so parsing,
 * step building, traversal and exceptions behave exactly as there; the trace check alone asks
 * Android's Trace API.
 */
package algebra;

import android.os.Trace;

import java.util.ArrayList;

/**
 * Other names of the list factories, parse entry points and step-list openers of {@link Lists}.
 */
public class Expressions {

    /**
     * A fresh mutable ArrayList of the arguments; calling with none gives an empty list.
     */
    @SafeVarargs
    public static <T> ArrayList<T> listOf(T... items) {
        return Lists.listOf(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> a(T... items) {
        return Lists.listOf(items);
    }

    /**
     * Parses with token normalization on; unparsable input throws CalculationException.
     */
    public static MathNode parse(String latex) throws CalculationException {
        return Lists.parse(latex);
    }

    /**
     * Parses, then opens the steps: title, the parsed input with an empty task text, spacer.
     */
    public static ExpressionWithSteps2 parseWithContext(String latex, String title) throws CalculationException {
        return Lists.parseWithSteps(latex, title);
    }

    public static ExpressionWithSteps2 parseLatex(String latex, String title) throws CalculationException {
        return Lists.parseWithSteps(latex, title);
    }

    public static ArrayList<OutputItem> introSteps(String title, MathNode content, String task) {
        return Lists.titleWithTask(title, content, task);
    }

    public static ArrayList<OutputItem> createTitled(String title, MathNode content, String task) {
        return Lists.titleWithTask(title, content, task);
    }

    /**
     * Same three opening steps as introSteps: title, task text with formula, spacer.
     */
    public static ArrayList<OutputItem> buildExpressionSteps(String title, MathNode content, String task, boolean editable) {
        return Lists.titleWithTask(title, content, task);
    }

    /**
     * One editable formula per line between title and spacer; an empty list yields only those two.
     */
    public static ArrayList<OutputItem> buildTaskSteps(String title, ArrayList<String> lines) {
        return Lists.titleWithLines(title, lines);
    }

    public static ArrayList<OutputItem> createList(String title, ArrayList<String> lines) {
        return Lists.titleWithLines(title, lines);
    }

    /**
     * Walks a copy, leaving the caller's tree unchanged; the rule's results land in state.
     */
    public static MathNode traverse(MathNode node, TraversalOrder order, Processor rule, ValueArray state) throws CalculationException {
        return Lists.traverse(node, order, rule, state);
    }

    public static MathNode transform(MathNode node, TraversalOrder order, Processor rule, ValueArray state) throws CalculationException {
        return Lists.traverse(node, order, rule, state);
    }

    public static MathNode simplifyTraversal(MathNode node, TraversalOrder order, Processor rule, ValueArray state) throws CalculationException {
        return Lists.traverse(node, order, rule, state);
    }

    public static String s(String text) {
        return text;
    }

    /**
     * Whether system tracing is on, so that start-up sections are traced.
     */
    public static boolean isTraceEnabled() {
        return Trace.isEnabled();
    }
}
