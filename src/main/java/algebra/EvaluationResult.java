/*
 * Plain holder for a Boolean flag, left and right MathNode parts and a SymbolNode context, all
 * public and stored as given by the constructor.
 */
package algebra;

public class EvaluationResult {
	
	public Boolean flag;
	
	public MathNode left;
	
	public SymbolNode context;
	
	public MathNode right;
	
	public EvaluationResult (Boolean flag, MathNode left, SymbolNode context, MathNode right) {
		this.flag = flag;
		this.left = left;
		this.context = context;
		this.right = right;
		
		
	}
}
