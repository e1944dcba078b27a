/*
 * Plain holder pairing a MathNode with a SearchOrder value.
 */
package algebra;

public class TermAndContext {
	public MathNode term;
	public SearchOrder context;

	public TermAndContext(MathNode term, SearchOrder context) {
		this.term = term;
		this.context = context;
	}
}
