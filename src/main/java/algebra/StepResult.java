/*
 * Plain holder for a MatrixExpression, changed and done flags, and a list of output steps.
 */
package algebra;

import java.util.ArrayList;

public class StepResult {
	public MatrixExpression context;
	public Boolean changed;
	public Boolean done;
	public ArrayList<OutputItem> steps;

	public StepResult(MatrixExpression context, Boolean changed, Boolean done, ArrayList<OutputItem> steps) {
		this.context = context;
		this.changed = changed;
		this.done = done;
		this.steps = steps;
	}
}
