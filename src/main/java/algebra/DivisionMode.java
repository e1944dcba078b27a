/*
 * Lists the four division modes that a Processor receives with each term.
 */
package algebra;

public enum DivisionMode {
    Division,
    NumeratorSum,
    DenominatorSum,
    Anything
}
