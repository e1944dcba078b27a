/*
 * Distinguishes a regular matrix from a Hessian one.
 */
package algebra;

public enum MatrixKind {
    Regular,
    Hessian
}
