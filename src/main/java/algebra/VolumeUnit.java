/*
 * Volume units, metric first and then gallon, that can be used wherever a Unit is expected.
 */
package algebra;

public enum VolumeUnit implements Unit {

    Liters,
    Milliliters,
    Cubicmeters,
    Cubiccentimeters,
    Cubicmillimeters,
    Gallon;
}
