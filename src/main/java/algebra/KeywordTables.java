/*
 * Lookup tables of LaTeX command names without the leading backslash, grouped by role. The arrays
 * are public and non-final, so an edit is seen by every reader.
 */
package algebra;

public class KeywordTables {
    public static String[] multiplyNames = {"times", "cdot", "div"};
    public static String[] piNames = {"pi"};
    public static String[] relationNames = {"neq", "leq", "geq"};
    public static String[] leftDelimiters = {"left(", "left{", "left["};
    public static String[] rightDelimiters = {"right)", "right}", "right]"};
    public static String[] functionNames = {"sin", "cos", "tan", "asin", "acos", "atan", "ln"};
    public static String[] logNames = {"log"};
}
