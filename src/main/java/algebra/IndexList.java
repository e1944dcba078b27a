/*
 * Holds one boxed index alongside a list of further integer indices.
 */
package algebra;

import java.util.ArrayList;

public class IndexList {
    public Integer index;
    public ArrayList<Integer> indices;

    public IndexList(Integer index, ArrayList<Integer> indices) {
        this.index = index;
        this.indices = indices;
    }
}
