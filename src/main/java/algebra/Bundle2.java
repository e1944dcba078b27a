/*
 * Pairs a list of output conditions with a list of value nodes, kept by reference.
 */
package algebra;

import java.util.ArrayList;

public class Bundle2 {
	public ArrayList<OutputItem> conditions;
	public ArrayList<MathNode> values;

	public Bundle2(ArrayList<OutputItem> conditions, ArrayList<MathNode> values) {
		this.conditions = conditions;
		this.values = values;
	}
}
