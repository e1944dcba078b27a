/*
 * Pairs a CoordinatePlain with a list of output steps in public fields.
 */
package algebra;

import java.util.ArrayList;

public class PlainWithSteps {
    public CoordinatePlain plain;
    public ArrayList<OutputItem> steps;

    public PlainWithSteps(CoordinatePlain plain, ArrayList<OutputItem> steps) {
        this.plain = plain;
        this.steps = steps;
    }
}
