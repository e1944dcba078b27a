/*
 * Token carrying the raw text of a constant; toString prints it as ConstantToken(text).
 */
package algebra;

import app.helpers.TextBuilders;

public class ConstantToken implements Token {

    public String text;

    public ConstantToken(String text) {
        this.text = text;
    }

    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("ConstantToken("), this.text, ")");
    }
}
