/*
 * Pairs a public Double value with a SymbolNode basis, both stored as given.
 */
package algebra;

public class DoubleValueHolder {

    public Double value;
    public SymbolNode basis;

    public DoubleValueHolder (Double value, SymbolNode basis) {

        this.value = value;
        this.basis = basis;
    }
}
