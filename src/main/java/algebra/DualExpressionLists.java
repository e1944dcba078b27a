package algebra;

import java.util.ArrayList;

/**
 * The first constructor copies the lists but keeps their elements; only the two expressions are
 * copied.
 */
public class DualExpressionLists {

    public DualExpressionLists(ArrayList<MathNode> firstList, MathNode firstExpression,
                               ArrayList<MathNode> secondList, MathNode secondExpression) {
        this.firstList = new ArrayList<>(firstList);
        this.firstExpression = firstExpression.copy();
        this.secondList = new ArrayList<>(secondList);
        this.secondExpression = secondExpression.copy();
    }

    /**
     * The copy constructor copies every list element and both expressions, so nothing is shared
     * with other.
     */
    public DualExpressionLists(DualExpressionLists other) {
        this.firstList = new ArrayList<>();
        for (MathNode node : other.firstList) {
            this.firstList.add(node.copy());
        }
        this.firstExpression = other.firstExpression.copy();
        this.secondList = new ArrayList<>();
        for (MathNode node : other.secondList) {
            this.secondList.add(node.copy());
        }
        this.secondExpression = other.secondExpression.copy();
    }

    public ArrayList<MathNode> firstList;
    public MathNode firstExpression;
    public ArrayList<MathNode> secondList;
    public MathNode secondExpression;
}
