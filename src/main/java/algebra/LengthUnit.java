/*
 * Lists the supported length units, from nanometers to light years, as a Unit type.
 */
package algebra;

/**
 * Units für Längeneinheiten
 */
public enum LengthUnit implements Unit {
    Nanometers,
    Micrometers,
    Millimeters,
    Centimeters,
    Decimeters,
    Meters,
    Kilometers,
    Miles,
    Yards,
    Feet,
    Inch,
    NauticMiles,
    LightYear;
}
