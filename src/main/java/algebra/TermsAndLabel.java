package algebra;

import java.util.ArrayList;

/**
 * The steps of a long division and its result in LaTeX.
 */
public class TermsAndLabel {
    public ArrayList<OutputItem> steps;
    /**
     * The result as one LaTeX string, shown after the steps.
     */
    public String result;

    public TermsAndLabel(ArrayList<OutputItem> steps, String result) {
        this.steps = steps;
        this.result = result;
    }
}
