/*
 * Pairs two Integer values.
 */
package algebra;

public class IntegerPair {

    public Integer first;
    public Integer second;

    public IntegerPair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
