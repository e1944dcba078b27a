/*
 * Names the two axes, X and Y.
 */
package algebra;

public enum Axis {
    X,
    Y;
}
