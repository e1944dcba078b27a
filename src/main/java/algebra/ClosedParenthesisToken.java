/*
 * A token that holds the text of a closing parenthesis.
 */
package algebra;

import app.helpers.TextBuilders;

public class ClosedParenthesisToken implements Token {

    public String value;

    public ClosedParenthesisToken(String value) {
        this.value = value;
    }

    /**
     * Renders the token with its value in quotes, so value ) gives ClosedParenthesisToken(')').
     */
    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("ClosedParenthesisToken('"), this.value, "')");
    }
}
