/*
 * Holds a Double value paired with an Integer precision, both publicly writable.
 */
package algebra;

public class NumericValue {
  public Double value;
  public Integer precision;

  public NumericValue(Double value, Integer precision) {
    this.value = value;
    this.precision = precision;
  }

}
