/*
 * Holds a flag, a term, a value node and a Boolean named complex, stored as given.
 */
package algebra;

public class TermQuadruple {
	public Boolean flag;
	public MathNode term;
	public MathNode value;
	public Boolean complex;

	public TermQuadruple(Boolean flag, MathNode term, MathNode value, Boolean complex) {
		this.flag = flag;
		this.term = term;
		this.value = value;
		this.complex = complex;
	}
}
