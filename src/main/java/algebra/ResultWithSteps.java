package algebra;

import java.util.ArrayList;

/**
 * Hat eine Matrix mit einer Liste von Schritten
 */
public class ResultWithSteps {
    /**
     * A matrix result with its steps and a flag.
     */
    public MatrixNode matrix;               // Ergebnis
    public ArrayList<OutputItem> steps;     // Schritte
    public Boolean flag;

    public ResultWithSteps(MatrixNode matrix, ArrayList<OutputItem> steps, Boolean flag) {
        this.matrix = matrix;
        this.steps = steps;
        this.flag = flag;
    }
}
