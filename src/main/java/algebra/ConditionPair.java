/*
 * Plain holder for two Boolean values, a label and a left and right MathNode, all public and
 * mutable.
 */
package algebra;

public class ConditionPair {
	public Boolean first;
	public Boolean second;
	public String label;
	public MathNode left;
	public MathNode right;

	public ConditionPair(Boolean first, Boolean second, String label, MathNode left, MathNode right) {
		this.first = first;
		this.second = second;
		this.label = label;
		this.left = left;
		this.right = right;
	}
}
