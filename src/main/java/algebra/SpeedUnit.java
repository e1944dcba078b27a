package algebra;

/**
 * Units für Geschwindigkeiten
 */
public enum SpeedUnit implements Unit {
    /**
     * Speed units in km/h, mph and m/s.
     */
    KilometersPerHour,
    MilesPerHour,
    MeterPerSecond
}
