/*
 * Plain holder pairing a MathNode with two Boolean markers, reduced and changed, all public and
 * mutable.
 */
package algebra;

public class FlaggedTerm {
    public Boolean reduced;
    public Boolean changed;
    public MathNode node;

    public FlaggedTerm(Boolean reduced, Boolean changed, MathNode node) {
        this.reduced = reduced;
        this.changed = changed;
        this.node = node;
    }
}
