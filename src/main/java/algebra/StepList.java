/*
 * Pairs a list of output steps with a Boolean completion flag.
 */
package algebra;

import java.util.ArrayList;

public class StepList {
	public ArrayList<OutputItem> steps;
	public Boolean complete;

	public StepList(ArrayList<OutputItem> steps, Boolean complete) {
		this.steps = steps;
		this.complete = complete;
	}
}
