/*
 * Three sign categories, declared in the order positive, neutral, negative.
 */
package algebra;

public enum Sign {Positive, Neutral, Negative}
