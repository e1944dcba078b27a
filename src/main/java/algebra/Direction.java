/*
 * Three direction values: Up, Down and Zero.
 */
package algebra;

public enum Direction {
    Up,
    Down,
    Zero;
}
