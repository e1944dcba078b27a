/*
 * Holds one MathNode in a public field that callers may read and reassign.
 */
package algebra;

import java.util.ArrayList;

/**
 * Hält einen MathNode
 */
public class ExpressionHolder {
    public MathNode expression;

    public ExpressionHolder(MathNode expression, ArrayList<MathNode> matches) {
        this.expression = expression;
    }
}
