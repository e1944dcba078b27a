/*
 * Holds a step, a term and a flag; MathNode.integrate fills one field by field from a
 * StepTermPair.
 */
package algebra;

public class StepTermFlag {
	public OutputItem step;
	public MathNode term;
	public Boolean flag;
	
	public StepTermFlag(OutputItem step, MathNode term, Boolean flag) {
		this.step = step;
		this.term = term;
		this.flag = flag;
	}
}
