package algebra;

/**
 * What a subterm is: a power with a plain exponent, or a root.
 */
public enum EquationKind {
    /**
     * The declared order fixes ordinal() and compareTo; appending keeps the existing ordinals.
     */
    Polynomial,
    Root
}
