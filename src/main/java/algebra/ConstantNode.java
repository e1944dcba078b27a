/*
 * Leaf term for π or Euler's number, carrying a sign, a highlight flag and the derivative and
 * integral flags inherited from MathNode. value() returns Math.PI for "π" and Math.E for any other
 * symbol, and evaluate and toTerm apply the sign to that value. differentiate always reports no
 * dependence on the variable, which is the test the equation solver uses. expandSymbol and
 * getCoefficients each act on a pending derivative or integral flag once: they clear the flag on
 * this node itself and return the step together with the rewritten term.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Leaf node for a named constant: "π" or Euler's number "e".
 */
public class ConstantNode extends MathNode implements Serializable {
    public String symbol;

    /**
     * Copies every field set by the other constructors, including kind; the symbol string is
     * shared, not cloned.
     */
    public ConstantNode(ConstantNode rhs) {
        this.colored = rhs.colored;
        this.negative = rhs.negative;
        this.symbol = rhs.symbol;
        this.wrapped = rhs.wrapped;
        this.integral = rhs.integral;
        this.variable = rhs.variable;
        this.derivative = rhs.derivative;
        this.kind = rhs.kind;
    }

    public ConstantNode(boolean negative, String symbol) {
        this(negative, symbol, false);
    }

    public ConstantNode(boolean negative, String symbol, boolean colored) {
        this.colored = colored;
        this.negative = negative;
        this.symbol = symbol;
        this.kind = ExpressionKind.Constant;
    }

    /**
     * The value of the constant, without its sign.
     */
    public double value() {
        // Anything other than exactly "π" counts as e, so an unexpected symbol evaluates to about
        // 2.718.
        return symbol.equals("π") ? Math.PI : Math.E;
    }

    @Override
    public String formatLatex(boolean withSum) {
        String base = (negative ? "-" : "") + (symbol.equals("π") ? "\\pi " : symbol);
        // A pending derivative wraps the signed constant in parentheses with an apostrophe mark,
        // so −π prints as \left( -\pi \right) ^{\apo}.
        if (derivative) {
            return TextBuilders.concatThree("\\left( ", base, "\\right) ^{\\apo}");
        } else if (integral && variable != null) {
            // The integral form is printed only when the integration variable is set; otherwise
            // the plain constant is printed.
            return TextBuilders.newBuilderWith("\\int ").append(base).append("\\text{ }d").append(variable).toString();
        }
        return base;
    }

    @Override
    public double variableIndex() {
        return 0;
    }

    @Override
    public double evaluate(String variable, double value, NamedValue namedValue) {
        // A negative e gives −2.718…; the variable and its value play no part.
        return value() * (negative ? -1 : 1);
    }

    @Override
    public FlaggedExpression differentiate(MathNode symbol, boolean withSum) {
        // The flag is always false: a constant never depends on the symbol, and the equation
        // solver uses this flag as its dependence test.
        return new FlaggedExpression(false, null);
    }

    @Override
    public StepTermFlag expandSymbol(SymbolNode op) {
        // The derivative is resolved only once because the flag is cleared on this instance; the
        // result is a zero number that keeps the sign.
        if (derivative) {
            derivative = false;
            return new StepTermFlag(new OutputItem(Messages.getString("numbernode_3"), null, StepType.Text, "=",
                    Messages.getString("numbernode_4")), new NumberNode(negative, 0, true), false);
        }
        return new StepTermFlag(null, this, false);
    }

    @Override
    public boolean matches(MathNode rhs) {
        // Equality looks at symbol, sign and derivative flag only; color and the integral flag are
        // ignored.
        return rhs instanceof ConstantNode && ((ConstantNode) rhs).symbol.equals(symbol)
                && rhs.negative == negative && rhs.derivative == derivative;
    }

    /**
     * The constant stays as it is; its decimal value comes with it only when decimals are wanted
     * (an exact calculation keeps 2π as it is, as the operations expect).
     */
    @Override
    public ExpressionDoubleFlag toTerm(boolean preferContracted) {
        // With preferContracted set, −π carries −3.14159…; otherwise the number slot is null and
        // only the symbolic term travels on.
        return new ExpressionDoubleFlag(this, preferContracted ? value() * (negative ? -1 : 1) : null, false);
    }

    @Override
    public String toLatex() {
        return colored ? TextBuilders.newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{")
                .append(formatLatex(true)).append("}").toString() : formatLatex(true);
    }

    @Override
    public Range getDomain(SymbolNode variable) {
        // A constant is defined for every real value, from negative to positive infinity, with an
        // empty list of exclusions.
        return new Range(variable.name, NumberSet.Real,
                Lists.listOf(new ValueFlag(new NumericTerm(Double.NEGATIVE_INFINITY, null), false)),
                Lists.listOf(new ValueFlag(new NumericTerm(Double.POSITIVE_INFINITY, null), false)),
                new ArrayList<>());
    }

    @Override
    public StepTermPair getCoefficients(SymbolNode variable) {
        // Consumes the integral flag like expandSymbol does: an unsigned copy goes inside a
        // SubtermNode that carries this node's sign and the integration variable.
        if (integral) {
            integral = false;
            ConstantNode simple = new ConstantNode(this);
            simple.negative = false;
            return new StepTermPair(new OutputItem(Messages.getString("numbernode_1"), null, StepType.Text, "=",
                    Messages.getString("numbernode_2")), new SubtermNode(negative, simple, variable, null, true), false);
        }
        return new StepTermPair(null, this, false);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public void clearColor() {
        colored = false;
    }

    @Override
    public void setColor() {
        colored = true;
    }

    @Override
    public MathNode substitute(MathNode from, MathNode to, boolean ignoreCoefficients) {
        // The whole node is replaced only on a full match as defined by matches.
        return matches(from) ? to : this;
    }

    @Override
    public String toString() {
        return TextBuilders.newBuilderWith("ConstantNode(").append(negative ? "-" : "").append(symbol).append(")").toString();
    }
}
