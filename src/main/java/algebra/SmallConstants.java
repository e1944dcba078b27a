/*
 * Boxed Integer constants for 1 and 5, shared as static finals.
 */
package algebra;

public class SmallConstants {
    public static final Integer ONE = 1;
    public static final Integer FIVE = 5;
}
