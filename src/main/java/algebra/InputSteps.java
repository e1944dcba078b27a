/*
 * Each method forwards its arguments unchanged to one Lists method, so results and
 * CalculationException come from there.
 */
package algebra;

import java.util.ArrayList;

/**
 * Other names of the list factory, parse entry points and step-list openers of {@link Lists}.
 */
public class InputSteps {

    @SafeVarargs
    public static <T> ArrayList<T> fromArray(T... items) {
        return Lists.listOf(items);
    }

    /**
     * Normalizes tokens before parsing, as Lists.parse(String) passes true.
     */
    public static MathNode parse(String latex) throws CalculationException {
        return Lists.parse(latex);
    }

    public static ExpressionWithSteps2 parseWithSteps(String latex, String title) throws CalculationException {
        return Lists.parseWithSteps(latex, title);
    }

    /**
     * An empty lines list yields only the title and the spacer.
     */
    public static ArrayList<OutputItem> headerSteps(String title, ArrayList<String> lines) {
        return Lists.titleWithLines(title, lines);
    }

    public static ArrayList<OutputItem> titledSteps(String title, MathNode content, String task) {
        return Lists.titleWithTask(title, content, task);
    }
}
