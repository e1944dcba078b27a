/*
 * A named variable leaf of the expression tree. It prints itself as LaTeX with an optional minus
 * sign, derivative or integral decoration and highlight colour. It evaluates against one or two
 * supplied values, compares and substitutes by name and sign, and reports an unbounded real
 * domain. Operations that need sub-terms, expandSymbol and getCoefficients, throw
 * NoSubtermsFoundWhenExpected.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SymbolNode extends MathNode implements Serializable {
    public String name;

    @Override
    public String formatLatex(boolean withSum) {
        // withSum is unused. derivative is checked before integral, so a node with both prints
        // only as a derivative. Example: negative x, derivative, variable t and Leibniz notation
        // on give "\left( -x\right) \frac{d}{dt}"; with Leibniz off or no variable, the result is
        // "\left( -x\right) ^{\apo}".
        String base = (this.negative ? "-" : "") + this.name;
        if (this.derivative) {
            if (GlobalFlags.instance.leibnizNotation && this.variable != null) {
                return TextBuilders.appendTwoAndBuild(TextBuilders
                    .newBuilderWith("\\left( ")
                    .append(base)
                    .append("\\right) \\frac{d}{d"),
                this.variable, "}");
            } else {
                return TextBuilders.concatThree("\\left( ", base, "\\right) ^{\\apo}");
            }
        } else if (this.integral && this.variable != null) {
            return TextBuilders.newBuilderWith("\\int ").append(base).append("\\text{ }d")
                    .append(this.variable).toString();
        } else {
            return base;
        }
    }

    /**
     * Copies every field; name and variable get new String objects, and a null variable stays
     * null.
     */
    public SymbolNode(SymbolNode rhs) {
        this.colored = rhs.colored;
        this.negative = rhs.negative;
        this.name = new String(rhs.name);
        this.wrapped = rhs.wrapped;
        this.integral = rhs.integral;
        this.variable = rhs.variable == null ? null : new String(rhs.variable);
        this.derivative = rhs.derivative;
        this.kind = rhs.kind;
    }

    /**
     * A fresh symbol has kind Symbol, colour, wrapping, derivative and integral markers off, and
     * no variable.
     */
    public SymbolNode(boolean negative, String alphabet) {
        this.colored = false;
        this.negative = negative;
        this.name = alphabet;
        this.wrapped = false;
        this.integral = false;
        this.variable = null;
        this.derivative = false;
        this.kind = ExpressionKind.Symbol;
    }

    /**
     * Subtracts 97, the code of 'a', from the first character, so "a" gives 0 and "c" gives 2; an
     * empty name throws.
     */
    @Override
    public double variableIndex() {
        return this.name.charAt(0) - 97;
    }

    /**
     * The main variable is checked before namedValue, so it wins when both names match. The sign
     * is applied after lookup: -x with x = 3 gives -3.0. Any other name throws CouldNotEvaluate.
     */
    @Override
    public double evaluate(String variable, double value, NamedValue namedValue) throws CalculationException {
        if (this.name.equals(variable)) {
            return value * (!this.negative ? 1.0 : -1.0);
        } else if (namedValue != null && this.name.equals(namedValue.name)) {
            return namedValue.value * (!this.negative ? 1.0 : -1.0);
        }
        throw new CalculationException(ErrorCode.CouldNotEvaluate);
    }

    /**
     * No derivative expression is built; the result only reports whether this symbol matches the
     * one differentiated by, with a null expression.
     */
    @Override
    public FlaggedExpression differentiate(MathNode symbol, boolean withSum) {
        return new FlaggedExpression(this.matches(symbol), null);
    }

    @Override
    public StepTermFlag expandSymbol(SymbolNode op) throws CalculationException {
        throw new CalculationException(ErrorCode.NoSubtermsFoundWhenExpected);
    }

    /**
     * Name, sign and derivative marker must all agree; integral, variable and colour are ignored.
     */
    @Override
    public boolean matches(MathNode rhs) {
        if (rhs == null) {
            return false;
        }
        if (rhs instanceof SymbolNode) {
            SymbolNode symbol = (SymbolNode) rhs;
            return symbol.name.equals(this.name) && symbol.negative == this.negative
                    && symbol.derivative == this.derivative;
        }
        else {
            return false;
        }
    }

    @Override
    public ExpressionDoubleFlag toTerm(boolean preferContracted) {
        return new ExpressionDoubleFlag(this, null, false);
    }

    @Override
    public String toLatex() {
        if (this.colored) {
            return TextBuilders.newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{").append(this.formatLatex(true))
                    .append("}").toString();
        } else {
            return this.formatLatex(true);
        }
    }

    /**
     * The range is named after the parameter's name, not this node's. It spans minus to plus
     * infinity, with both bounds flagged false and an empty list of extra values.
     */
    @Override
    public Range getDomain(SymbolNode variable) {
        return new Range(variable.name, NumberSet.Real,
                new ArrayList<ValueFlag>(
                        Arrays.asList(new ValueFlag[] { new ValueFlag(new NumericTerm(Double.NEGATIVE_INFINITY, null), false) })),
                new ArrayList<ValueFlag>(
                        Arrays.asList(new ValueFlag[] { new ValueFlag(new NumericTerm(Double.POSITIVE_INFINITY, null), false) })),
                new ArrayList<NumericTerm>());
    }

    @Override
    public StepTermPair getCoefficients(SymbolNode var) throws CalculationException {
        throw new CalculationException(ErrorCode.NoSubtermsFoundWhenExpected);
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public void clearColor() {
        this.colored = false;
    }

    @Override
    public void setColor() {
        this.colored = true;
    }

    /**
     * Returns the given node itself, not a copy. Example: for this x and from -x, the negated x
     * matches, so negate(to) is returned. A SubtermNode with no prefix or exponent, the same sign
     * and a base of the same name also counts as this symbol.
     */
    @Override
    public MathNode substitute(MathNode from, MathNode to, boolean ignoreCoefficients) {
        if (matches(from)) {
            return to;
        } else if (from instanceof SymbolNode && Messages.negate(this).matches(from)) {
            return Messages.negate(to);
        } else if (from instanceof SubtermNode) {
            SubtermNode temp = (SubtermNode) from;

            if (!temp.hasExponent() && !temp.hasPrefix()
                    && temp.negative == this.negative
                    && ((SymbolNode) temp.base).name.equals(this.name)) {
                return to;
            }
        }
        return this;
    }

    /**
     * Debug form: a prime after SymbolNode for a derivative, a dollar sign for an integral, then
     * the name in parentheses with any minus, as in SymbolNode'(-x).
     */
    @Override
    public String toString() {
        return TextBuilders
                .appendTwoAndBuild(TextBuilders.newBuilderWith("SymbolNode").append(this.derivative ? "'" : "")
                        .append(this.integral ? "$" : "").append("(").append(this.negative ? "-" : ""), this.name, ")");
    }
}
