/*
 * Holds a list of items of type T in a public field.
 */
package algebra;

import java.util.ArrayList;

public class GenericPair<T> {
    public ArrayList<T> items;

    public GenericPair(ArrayList<T> ts1, ArrayList<T> ts2) {
        this.items = ts1;
    }
}
