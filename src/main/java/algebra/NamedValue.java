/*
 * Holds a name and a Double value; the copy constructor copies both references.
 */
package algebra;

public class NamedValue {

    public String name;

    public Double value;

    public NamedValue (NamedValue other) {

        this.name = other.name;
        this.value = other.value;
    }
}
