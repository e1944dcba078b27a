/*
 * Constants naming number sets, from Real down to Natural.
 */
package algebra;

public enum NumberSet {
    Real,
    Rational,
    Integer,
    Natural
}
