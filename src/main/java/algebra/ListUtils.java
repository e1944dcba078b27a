package algebra;

import java.util.ArrayList;

/**
 * Another name of the list factory {@link Lists#listOf}.
 */
public class ListUtils {

    /**
     * A new mutable list of the items; none give an empty list.
     */
    @SafeVarargs
    public static <T> ArrayList<T> listOf(T... items) {
        return Lists.listOf(items);
    }
}
