/*
 * Wraps a list of point-expression queries.
 */
package algebra;

import java.util.ArrayList;

public class QueryList {
    public ArrayList<PointAndExpression> queries;

    public QueryList(ArrayList<PointAndExpression> emptyPlacesList) {
        // Copies the given list, so later adds or removes on the caller's list do not change
        // `queries`; a null argument throws `NullPointerException`.
        queries = new ArrayList<>(emptyPlacesList);
    }
}
