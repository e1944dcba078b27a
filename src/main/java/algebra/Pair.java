package algebra;

/**
 * Two values returned together, e.g. a rule's new state and its replacement node.
 */
public class Pair<A, B> {
    public A first;
    public B second;

    /**
     * Holds both values as given; the fields are public and mutable, so a rule can change either.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
