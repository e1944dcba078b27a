/*
 * Holds three nullable Boolean values that travel together as one value.
 */
package algebra;

public class BooleanTriple2 {
	public Boolean first;
	public Boolean second;
	public Boolean third;

	public BooleanTriple2(Boolean first, Boolean second, Boolean third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
