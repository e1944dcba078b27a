/*
 * Pairs a PointList with the output steps that go with it.
 */
package algebra;

import java.util.ArrayList;

public class PointWithSteps {

    public ArrayList<OutputItem> steps;
    public PointList point;

    public PointWithSteps(ArrayList<OutputItem> steps, PointList point) {
        this.steps = steps;
        this.point = point;
    }
}
