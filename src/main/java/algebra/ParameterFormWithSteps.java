/*
 * Pairs a VectorParameterForm with the output steps that go with it.
 */
package algebra;

import java.util.ArrayList;

public class ParameterFormWithSteps {

    public VectorParameterForm form;
    public ArrayList<OutputItem> steps;

    public ParameterFormWithSteps(VectorParameterForm form, ArrayList<OutputItem> steps) {
        this.form = form;
        this.steps = steps;
    }
}
