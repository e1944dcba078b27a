/*
 * Groups three lists of expression nodes; the constructor stores the given lists themselves, so
 * changes through either reference are seen by both.
 */
package algebra;

import java.util.ArrayList;

public class ExpressionLists {
	public ArrayList<MathNode> primary;
	public ArrayList<MathNode> secondary;
	public ArrayList<MathNode> tertiary;

	public ExpressionLists(ArrayList<MathNode> primary, ArrayList<MathNode> secondary, ArrayList<MathNode> tertiary) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
	}
}
