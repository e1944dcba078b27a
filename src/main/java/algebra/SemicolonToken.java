/*
 * Token for a semicolon; its only behavior is a fixed toString text.
 */
package algebra;

public class SemicolonToken implements Token {


    @Override
    public String toString() {
        return "SemicolonToken()";
    }
}
