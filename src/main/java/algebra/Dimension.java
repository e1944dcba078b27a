package algebra;

/**
 * Steht für die Dimension eines Vektors oder einer Ebene.
 */
public enum Dimension {
    /**
     * D2 or D3; Invalid when no dimension fits.
     */
    D2,         // 2D
    D3,         // 3D
    Invalid     // Keine passende Dimensionsangabe
}
