package algebra;

import java.util.ArrayList;

/**
 * The conditions under which a term depends on the variable, and the matching results.
 */
public class ArgsPair {
    /**
     * Both lists are kept as given, not copied.
     */
    public ArrayList<EvaluationResult> guards;
    public ArrayList<MathNode> results;

    public ArgsPair(ArrayList<EvaluationResult> guards, ArrayList<MathNode> results) {
        this.guards = guards;
        this.results = results;
    }
}
