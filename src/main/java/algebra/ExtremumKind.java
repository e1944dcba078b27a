/*
 * Lists four cases: zero, minimum, maximum, and minimum-or-maximum.
 */
package algebra;

public enum ExtremumKind {
	Zero,
	Minimum,
	Maximum,
	MinimumOrMaximum,
	;
}
