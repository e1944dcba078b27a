/*
 * A token that holds the text of an opening parenthesis.
 */
package algebra;

import app.helpers.TextBuilders;

public class OpenParenthesisToken implements Token {

    public String value;

    public OpenParenthesisToken(String value) {
        this.value = value;
    }

    /**
     * Renders the token with its value in quotes, so value ( gives OpenParenthesisToken('(').
     */
    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("OpenParenthesisToken('"), this.value, "')");
    }
}
