package algebra;

/**
 * Pairs a numeric value with the variable it belongs to.
 */
public class DoubleValueHolder {

    public Double value;
    public Variable basis;

    public DoubleValueHolder (Double value, Variable basis) {

        this.value = value;
        this.basis = basis;
    }
}
