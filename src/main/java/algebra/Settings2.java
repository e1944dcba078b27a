/*
 * Display settings that are shared and mutable, reached through one public static instance. Both
 * colors start as null.
 */
package algebra;

public class Settings2 {

    public static Settings2 instance = new Settings2();

    public String highlightColor = null;
    public String accentColor = null;
}
