/*
 * Pairs two lists of expressions, storing the list references exactly as they are passed.
 */
package algebra;

import java.util.ArrayList;

public class TwoExpressionLists {

    public ArrayList<MathNode> firstList;
    public ArrayList<MathNode> secondList;

    public TwoExpressionLists(ArrayList<MathNode> firstList, ArrayList<MathNode> secondList) {
        this.firstList = firstList;
        this.secondList = secondList;
    }
}
