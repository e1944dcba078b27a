package algebra;

/**
 * A named input: its symbol, its label and the value entered for it (null when empty).
 */
public class StringTriple {
    public String name;
    /**
     * prefix holds the label and suffix holds the entered value, as in the class note above.
     */
    public String prefix;
    public String suffix;

    public StringTriple(String name, String prefix, String suffix) {
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
    }
}
