/*
 * Mutable holder pairing a Boolean flag with a list of terms; both references are stored as given.
 */
package algebra;

import java.util.ArrayList;

public class FlagTermListState {
    public Boolean flag;
    public ArrayList<MathNode> list;
    public FlagTermListState(Boolean flag, ArrayList<MathNode> list) {
        this.flag = flag;
        this.list = list;
    }
}
