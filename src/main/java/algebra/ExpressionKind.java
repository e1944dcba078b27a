/*
 * Categories an expression node can belong to, from numbers to matrices and functions.
 */
package algebra;

public enum ExpressionKind {
    Number,
    Symbol,
    Constant,
    Operator,
    Relation,
    Subterm,
    Matrix,
    Function,
    ParameterFunction,
    Parenthesis,
    General
}
