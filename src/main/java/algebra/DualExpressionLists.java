/*
 * Holds a base, a value and two lists of expressions, perMult and exponents. Both constructors
 * copy their input.
 */
package algebra;

import java.util.ArrayList;

public class DualExpressionLists {

    /**
     * Builds new lists that hold the same node objects as the arguments, but stores copy() results
     * for base and value. All four arguments must be non-null.
     */
    public DualExpressionLists(ArrayList<MathNode> perMult, MathNode base,
                               ArrayList<MathNode> exponents, MathNode value) {
        this.perMult = new ArrayList<>(perMult);
        this.base = base.copy();
        this.exponents = new ArrayList<>(exponents);
        this.value = value.copy();
    }

    /**
     * Unlike the first constructor, this one calls copy() on each list element as well as on base
     * and value.
     */
    public DualExpressionLists(DualExpressionLists other) {
        this.perMult = new ArrayList<>();
        for (MathNode node : other.perMult) {
            this.perMult.add(node.copy());
        }
        this.base = other.base.copy();
        this.exponents = new ArrayList<>();
        for (MathNode node : other.exponents) {
            this.exponents.add(node.copy());
        }
        this.value = other.value.copy();
    }

    public ArrayList<MathNode> perMult;
    public MathNode base;
    public ArrayList<MathNode> exponents;
    public MathNode value;
}
