/*
 * Contract for a step that maps one token list to another.
 */
package algebra;

import java.util.ArrayList;

public interface ExpressionTransform {
    public ArrayList<Token> transform(ArrayList<Token> input);
}
