/*
 * Mutable pair of public strings with no behavior of its own.
 */
package app.model;

public class StringPair {
    public String first;
    public String second;
}
