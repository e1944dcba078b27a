/*
 * Mutable holder for an output-item list, two Boolean flags and a query list.
 */
package algebra;

import java.util.ArrayList;

public class PairListState {
    public ArrayList<OutputItem> keyList;
    public Boolean flag;
    public Boolean flag2;
    public QueryList queryList;
    public PairListState(ArrayList<OutputItem> keyList, Boolean flag, Boolean flag2, QueryList list) {
        this.keyList = keyList;
        this.flag = flag;
        this.flag2 = flag2;
        // The constructor parameter `list` ends up in the `queryList` field.
        queryList = list;
    }
}
