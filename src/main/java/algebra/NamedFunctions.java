package algebra;

import java.util.ArrayList;

/**
 * The suggestions found for one calculation group, under the group's label.
 */
public class NamedFunctions {
    public ArrayList<Suggestion> functions;
    public String label;

    /**
     * Both values are kept as given; the list is shared with the caller, not copied.
     */
    public NamedFunctions(ArrayList<Suggestion> functions, String label) {
        this.functions = functions;
        this.label = label;
    }
}
