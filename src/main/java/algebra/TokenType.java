package algebra;

// Die Typen der Token
public enum TokenType {
    /**
     * The lexer's token kinds. Apostrophe tokens mark derivatives; revfunction, parameter and
     * integral functions are separate kinds.
     */
    NumberToken,            // Zahl
    SymbolToken,            // Variable
    FunctionToken,          // Funktion
    RevFunctionToken,       // Umgekehrte Funktion
    ParameterFunctionToken, // Parameter-Funktion
    ConstantToken,          // Konstante
    OperatorToken,          // Operator
    RelationToken,          // Relation
    CommaToken,             // Komma
    SemicolonToken,         // Semikolon
    MatrixToken,            // Matrix
    ApostropheToken,        // Apostroph für Ableitungen
    OpenParenthesisToken,   // Öffnende Klammer
    ClosedParenthesisToken, // Schließende Klammer
    IntegralFunctionToken   // Integralfunktion
}
