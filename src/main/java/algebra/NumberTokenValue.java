/*
 * Carries a lexer number token's value as a boxed Double; toString prints it as NumberToken(...)
 * for debugging.
 */
package algebra;

import app.helpers.TextBuilders;

/**
 * Hält den Wert eines Zahl-Tokens in der Lexerausgabe.
 */
public class NumberTokenValue implements Token {
    public Double value;

    public NumberTokenValue(Double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return TextBuilders.newBuilderWith("NumberToken(")
                .append(value)
                .append(")")
                .toString();
    }
}
