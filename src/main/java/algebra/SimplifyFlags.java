/*
 * Holds what simplifying a power found: five boxed Boolean flags about its base and exponent, any
 * of which may be null, plus the resulting node, all set once by the constructor and publicly
 * writable.
 */
package algebra;

/**
 * What simplifying a power found, and the node it gives.
 */
public class SimplifyFlags {
    public Boolean baseIsOne;
    public Boolean baseIsZero;
    public Boolean exponentIsOne;
    public Boolean exponentIsZero;
    public Boolean evenExponent;
    public MathNode expression;

    public SimplifyFlags(Boolean baseIsOne, Boolean baseIsZero, Boolean exponentIsOne, Boolean exponentIsZero,
                         Boolean evenExponent, MathNode expression) {
        this.baseIsOne = baseIsOne;
        this.baseIsZero = baseIsZero;
        this.exponentIsOne = exponentIsOne;
        this.exponentIsZero = exponentIsZero;
        this.evenExponent = evenExponent;
        this.expression = expression;
    }
}
