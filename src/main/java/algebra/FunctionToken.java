/*
 * A token holding a function name; toString wraps the name as FunctionToken(name).
 */
package algebra;

import app.helpers.TextBuilders;

public class FunctionToken implements Token {

    public String name;

    public FunctionToken(String name) {
        this.name = name;
    }

    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("FunctionToken("), this.name, ")");
    }
}
