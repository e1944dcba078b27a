/*
 * Token for a named function whose arguments are held as a list of token lists; toString prints
 * the name and that nested list.
 */
package algebra;

import java.util.ArrayList;

public class ParameterFunctionToken implements Token {
	public String name;
	public ArrayList<ArrayList<Token>> arguments;

	public ParameterFunctionToken(String name, ArrayList<ArrayList<Token>> arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ParameterFunctionToken(").append(this.name).append(", ").append(this.arguments).append(")").toString();
	}
}
