/*
 * Bundles a list of output steps with two Boolean flags and a point list, all stored as given.
 */
package algebra;

import java.util.ArrayList;

public class StepContext {
	public ArrayList<OutputItem> steps;
	public Boolean done;
	public Boolean changed;
	public PointList state;

	public StepContext(ArrayList<OutputItem> steps, Boolean done, Boolean changed, PointList state) {
		this.steps = steps;
		this.done = done;
		this.changed = changed;
		this.state = state;
	}
}
