/*
 * A token that holds the text of a RevFunctionToken.
 */
package algebra;

import app.helpers.TextBuilders;

public class RevFunctionToken implements Token {

    public String value;

    public RevFunctionToken(String value) {
        this.value = value;
    }

    /**
     * Renders the token without quotes, unlike the parenthesis tokens, so value f gives
     * RevFunctionToken(f).
     */
    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("RevFunctionToken("), this.value, ")");
    }
}
