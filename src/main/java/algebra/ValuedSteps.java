/*
 * Plain holder for a Double value alongside a list of output steps.
 */
package algebra;

import java.util.ArrayList;

public class ValuedSteps {
	public Double value;
	public ArrayList<OutputItem> steps;

	public ValuedSteps(Double value, ArrayList<OutputItem> steps) {
		this.value = value;
		this.steps = steps;
	}
}
