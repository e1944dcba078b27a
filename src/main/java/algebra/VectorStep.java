/*
 * Bundles two vectors, an output step and a Boolean flag so that one method can return all four
 * together.
 */
package algebra;

public class VectorStep {

    public MatrixNode first;
    public MatrixNode second;
    public OutputItem step;
    public Boolean flag;

    public VectorStep(MatrixNode first, MatrixNode second, OutputItem step, Boolean flag) {
        this.first = first;
        this.second = second;
        this.step = step;
        this.flag = flag;
    }
}
