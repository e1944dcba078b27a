/*
 * Token holding an operator's text; toString wraps it as OperatorToken(text), for example
 * OperatorToken(+).
 */
package algebra;

import app.helpers.TextBuilders;

public class OperatorToken implements Token {
    public String text;

    public OperatorToken(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("OperatorToken("), this.text,  ")");
    }
}
