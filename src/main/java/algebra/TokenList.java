/*
 * Wraps a token list. One constructor starts a new list with a single token; the other keeps the
 * given list itself, so later changes to that list show here.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class TokenList {

    public ArrayList<Token> tokens;

    public TokenList(Token token) {
        tokens = new ArrayList<>();
        tokens.add(token);
    }

    public TokenList(ArrayList<Token> tokens) {
        this.tokens = tokens;
    }

    @Override
    public String toString() {
        return TextBuilders.newBuilderWith("Tokens(")
                .append(tokens)
                .append(")")
                .toString();
    }
}
