package algebra;

/**
 * The calculation settings: the unit of angles and the number of significant digits of decimal
 * results.
 */
public class Settings3 {

    /**
     * One shared instance; a change to it is seen by every reader of Settings3.instance.
     */
    public static Settings3 instance = new Settings3();

    public AngleUnit angleUnit = AngleUnit.Radians;
    public double precision = 5;
}
