package algebra;

/**
 * A linear system has at most {@code count} equations, numbered from {@code first}.
 */
public class EquationSystemLimits {
    /**
     * With first at 1, the equations are numbered 1 to 5.
     */
    public static final int count = 5;
    public static final int first = 1;
}
