/*
 * Token for a comma; its only behavior is a fixed toString text.
 */
package algebra;

public class CommaToken implements Token {


    @Override
    public String toString() {
        return "CommaToken()";
    }
}
