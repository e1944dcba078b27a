/*
 * Stores five Boolean flags, as given, for negation and for whether a lower and an upper end exist
 * and are inclusive.
 */
package algebra;

public class Flags {
	public Boolean negated;
	public Boolean lowerInclusive;
	public Boolean upperInclusive;
	public Boolean hasLower;
	public Boolean hasUpper;

	public Flags(Boolean negated, Boolean lowerInclusive, Boolean upperInclusive, Boolean hasLower, Boolean hasUpper) {
		this.negated = negated;
		this.lowerInclusive = lowerInclusive;
		this.upperInclusive = upperInclusive;
		this.hasLower = hasLower;
		this.hasUpper = hasUpper;
	}
}
