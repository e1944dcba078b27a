/*
 * A marker interface with no members. MassUnit and VolumeUnit implement it.
 */
package algebra;

public interface Unit {
}
