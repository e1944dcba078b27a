/*
 * Mutable holder pairing a list of output items with a term.
 */
package algebra;

import java.util.ArrayList;

public class ItemTermState {
    public ArrayList<OutputItem> keyList;
    public MathNode term;
    public ItemTermState(ArrayList<OutputItem> keyList, MathNode term) {
        this.keyList = keyList;
        this.term = term;
    }
}
