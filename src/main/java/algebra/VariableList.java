package algebra;

import java.util.ArrayList;

/**
 * Steht für eine Relation mit Liste der in der Relation enthaltenen
 * Variablen
 */
public class VariableList {

    public String name;                     // Name der Gleichung
    public RelationNode relation;           // Relation
    public ArrayList<String> variables;     // Liste der Variablen

    /**
     * Konstruktor
     *
     * @param name      Name der Gleichung
     * @param relation  Relation
     * @param variables Liste der Variablen
     */
    public VariableList(String name, RelationNode relation,
                        ArrayList<String> variables) {
        // The relation and the list are copied, so later changes to the arguments do not reach
        // this object.
        this.name = Lists.normalizeName(name);
        this.relation = new RelationNode(relation);
        this.variables = new ArrayList<>(variables);
    }

    /**
     * Returns the names that occur at least twice among the input names and the variables, once
     * each, at the position of their last occurrence.
     */
    public ArrayList<String> distinctNames(ArrayList<FormulaInput> inputs) {
        if (inputs == null) {
            inputs = new ArrayList<>();
        } else {
            inputs = new ArrayList<>(inputs);
        }
        ArrayList<String> names = Lists.listOf();
        for (FormulaInput f : inputs) {
            names.add(f.name);
        }
        names.addAll(variables);
        // Behalten wird nur das letzte Vorkommen von Namen, die mehrfach in der Liste vorkommen
        ArrayList<String> all = new ArrayList<>(names);
        for (int i = 0; i < names.size(); ) {
            boolean repeated = false;
            for(int j = i+1; j < names.size(); j++) {
                if(names.get(i).equals(names.get(j))) {
                    repeated = true;
                    break;
                }
            }
            if(!repeated && all.indexOf(names.get(i)) != all.lastIndexOf(names.get(i))) {
                i++;
            } else {
                names.remove(i);
            }
        }
        return names;
    }

    /**
     * Returns the single one of this object's variables that is not among the given names, or
     * null if none or several remain.
     */
    public String singleRemaining(ArrayList<String> names) {
        names = new ArrayList<>(names);
        ArrayList<String> varNames = new ArrayList<>(variables);
        for(String name : names ) {
            for(int i = 0; i < varNames.size();) {
                if(varNames.get(i).equals(name)) {
                    varNames.remove(i);
                } else {
                    i++;
                }
            }
        }
        return varNames.size() == 1 ? varNames.get(0) : null;
    }
}
