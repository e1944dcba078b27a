package algebra;

/**
 * Two nodes, e.g. a factor and what remains of the term.
 */
public class NodePair {
    public MathNode first;
    public MathNode second;

    /**
     * Keeps both nodes as given; neither is copied.
     */
    public NodePair(MathNode first, MathNode second) {
        this.first = first;
        this.second = second;
    }
}
