/*
 * Marker token with no state; toString always gives the fixed text "ApostropheToken()".
 */
package algebra;

public class ApostropheToken implements Token {
    @Override
    public String toString() {
        return "ApostropheToken()";
    }
}
