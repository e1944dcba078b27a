/*
 * Holds a list of Double values, taken from the constructor's x argument.
 */
package algebra;

import java.util.ArrayList;

public class ValueList {

    public ArrayList<Double> values;

    public ValueList(Double x0, Double step, ArrayList<Double> x) {
        this.values = x;
    }
}
