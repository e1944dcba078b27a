/*
 * Lists LaTeX matrix environment names in a public, mutable static array.
 */
package algebra;

public class MatrixNames {

    public static String[] environmentNames = new String[]{"matrix", "pmatrix", "bmatrix", "vmatrix", "Vmatrix"};
}
