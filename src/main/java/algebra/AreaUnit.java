/*
 * Constants for area units, usable wherever the Unit interface is expected.
 */
package algebra;

public enum AreaUnit implements Unit {
    SquareMeter,
    SquareKilometer,
    Hectare
}
