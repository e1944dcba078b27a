/*
 * Pairs a Double value with a Boolean flag as one return value.
 */
package algebra;

public class DoubleWithFlag {

    public Double value;
    public Boolean flag;

    public DoubleWithFlag(Double value, Boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
