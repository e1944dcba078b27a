/*
 * Holds two token lists, first and second, in public fields.
 */
package algebra;

import java.util.ArrayList;

public class TokenPair {
    public ArrayList<Token> first;
    public ArrayList<Token> second;

    public TokenPair(ArrayList<Token> first, ArrayList<Token> second) {
        this.first = first;
        this.second = second;
    }
}
