/*
 * Token for a symbol with a subscript. toString shows the subscript after a comma only when its
 * length is above zero, as in SymbolToken(x, 1) versus SymbolToken(x).
 */
package algebra;

import app.helpers.TextBuilders;

public class SymbolToken implements Token {
    public String symbol;
    public String subscript;

    public SymbolToken(String symbol, String subscript) {
        this.symbol = symbol;
        this.subscript = subscript;
    }

    @Override
    public String toString() {
        return this.subscript.length() > 0
                ? TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("SymbolToken(")
                        .append(this.symbol).append(", "), this.subscript, ")")
                : TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("SymbolToken("), this.symbol, ")");
    }
}
