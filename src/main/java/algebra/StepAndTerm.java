/*
 * Pairs an optional output step with a term; MatrixSumProcessor uses a null step for no change.
 */
package algebra;

public class StepAndTerm {
	public OutputItem step;
	public MathNode term;
	
	public StepAndTerm(OutputItem step, MathNode term) {
		this.step = step;
		this.term = term;
	}
}
