package algebra;

/**
 * Mutable holder describing a term by two Boolean properties, a name and two subterms. Every field
 * is public and is assigned directly from the constructor arguments in order.
 */
public class TermLabelState {
    public Boolean isPower;
    public Boolean negative;
    public String name;
    public MathNode first;
    public MathNode second;
    public TermLabelState(Boolean isPower, Boolean negative, String name, MathNode first, MathNode second) {
        this.isPower = isPower;
        this.negative = negative;
        this.name = name;
        this.first = first;
        this.second = second;
    }
}
