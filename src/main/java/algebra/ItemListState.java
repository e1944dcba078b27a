/*
 * Mutable holder grouping a matrix target, a list of output items and a Boolean flag.
 */
package algebra;

import java.util.ArrayList;

public class ItemListState {
    public MatrixExpression target;
    public ArrayList<OutputItem> items;
    public Boolean flag;
    public ItemListState(MatrixExpression target, ArrayList<OutputItem> items, Boolean flag) {
        this.target = target;
        this.items = items;
        this.flag = flag;
    }
}
