package algebra;

public class Settings2 {

    /**
     * A single shared instance; both fields start as null.
     */
    public static Settings2 instance = new Settings2();

    public String first = null;
    public String second = null;
}
