package algebra;

/**
 * Unit für Winkel
 */
public enum AngleUnit implements Unit {
    /**
     * Angle units; Degrees and Radians.
     */
    Degrees,    // Winkel als Grad
    Radians     // Winkel als Radiant
}
