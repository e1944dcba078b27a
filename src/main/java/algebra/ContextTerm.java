/*
 * Pairs a symbol node with a matrix node; the copy constructor shares both references instead of
 * building new nodes.
 */
package algebra;

public class ContextTerm {
	public SymbolNode context;
	public MatrixNode term;

	public ContextTerm(SymbolNode context, MatrixNode term) {
		this.context = context;
		this.term = term;
	}

	public ContextTerm(ContextTerm other) {
		this.context = other.context;
		this.term = other.term;
	}
}
