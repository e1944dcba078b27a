/*
 * Pairs two MatrixNode values, first and second.
 */
package algebra;

public class VectorPair {

    public MatrixNode first, second;

    public VectorPair(MatrixNode first, MatrixNode second) {
        this.first = first;
        this.second = second;
    }
}
