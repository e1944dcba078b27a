package algebra;

/**
 * Other names of the text lookups of {@link Messages}.
 */
public class Calculations {

    /**
     * Same key and same result as Messages.getString, with nothing added.
     */
    public static String translate(String key) {
        return Messages.getString(key);
    }

    public static String translateFormatted(String key, String... parameters) {
        return Messages.format(key, parameters);
    }
}
