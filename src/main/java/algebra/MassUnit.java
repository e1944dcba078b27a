/*
 * Mass units, metric first and then imperial, that can be used wherever a Unit is expected.
 */
package algebra;

public enum MassUnit implements Unit {

    Microgramms,
    Milligramms,
    Gramms,
    Kilogramms,
    Decitons,
    Tons,

    Stone,
    Pounds,
    Ounces;
}
