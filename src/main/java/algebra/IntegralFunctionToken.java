/*
 * Token carrying a name and a list of arguments, each argument itself a token list. toString
 * prints both, using the lists' own toString for the arguments.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class IntegralFunctionToken implements Token {
    public String name;
    public ArrayList<ArrayList<Token>> arguments;

    public IntegralFunctionToken(String name, ArrayList<ArrayList<Token>> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return TextBuilders.newBuilderWith("IntegralFunctionToken(").append(this.name).append(", ")
                .append(this.arguments).append(")").toString();
    }
}
