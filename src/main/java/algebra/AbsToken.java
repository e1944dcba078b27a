/*
 * Marker token with no state; toString always gives the fixed text "AbsToken()".
 */
package algebra;

public class AbsToken implements Token {
    @Override
    public String toString() {
        return "AbsToken()";
    }
}
