/*
 * Number leaf of the expression tree: a double value with a separate negative flag, plus
 * derivative and integral markers and a variable name. evaluate and toTerm apply the sign, matches
 * compares value, sign and derivative marker, and substitute swaps the whole node on a match.
 * expandSymbol and getCoefficients turn a pending derivative or integral marker into a text step
 * and a replacement node, and clear the marker on this node. toLatex wraps formatLatex in a
 * highlight color when colored is set.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Klasse für Zahlen
 */
public class NumberNode extends MathNode implements Serializable {

    public double value;

    @Override
    public String formatLatex(boolean flag) throws CalculationException {

        String baseText = "";

        // The sign comes from the negative flag, not from value, and each decimal point is
        // replaced by the localized DIVIDERCOMMA text.
        baseText += (negative ? "-" : "") + MathUtils.formatDecimal(value).replace(".", Messages.getString("DIVIDERCOMMA"));

        // A derivative renders in Leibniz form only when the global flag is on and a variable is
        // known; otherwise the number is put in parentheses with an apostrophe superscript.
        if (derivative) {
            return GlobalFlags.instance.leibnizNotation && variable != null
                    ? TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderTwo(baseText, "\\frac{d}{d"), variable, "}")
                    : TextBuilders.concatThree("\\left( ", baseText, "\\right) ^{\\apo}");
        } else if (integral && variable != null) {
            return TextBuilders.buildStringBuilder3("\\int ", baseText, "\\text{ }d").append(variable).toString();
        } else {
            // An integral marker without a variable also ends here, so it prints as the bare
            // number.
            return baseText;
        }
    }

    /**
     * Copies the sign, value, the colored, wrapped, integral and derivative markers, the kind, and
     * a new String for the variable name.
     */
    public NumberNode(NumberNode instance) {
        colored = instance.colored;
        negative = instance.negative;
        value = instance.value;
        wrapped = instance.wrapped;
        integral = instance.integral;
        variable = instance.variable == null ? null : new String(instance.variable);
        derivative = instance.derivative;
        kind = instance.kind;
    }

    public NumberNode(boolean negative, double value) {
        colored = false;
        this.negative = negative;
        this.value = value;
        this.wrapped = false;
        this.integral = false;
        variable = null;
        this.derivative = false;
        kind = ExpressionKind.Number;
    }

    public NumberNode(boolean negative, double value, boolean colored) {
        this.colored = colored;
        this.negative = negative;
        this.value = value;
        this.wrapped = false;
        this.integral = false;
        variable = null;
        this.derivative = false;
        kind = ExpressionKind.Number;
    }

    @Override
    public double variableIndex() {
        return 0;
    }

    @Override
    public double evaluate(String variable, double value, NamedValue plotValue) {
        // The variable and plot value are not used; the result is value with the sign applied, so
        // negative with 3.0 gives -3.0.
        return this.value * (negative ? -1 : 1);
    }

    @Override
    public FlaggedExpression differentiate(MathNode x, boolean keepDerivative) {
        return new FlaggedExpression(this.matches(x), null);
    }

    @Override
    public StepTermFlag expandSymbol(SymbolNode variable) {
        // Consumes a pending derivative: the marker is cleared on this node, and a highlighted 0
        // is returned with a text step, because a constant's derivative is zero.
        if (derivative) {
            derivative = false;
            return new StepTermFlag(
                    new OutputItem(
                            Messages.getString("numbernode_3"),
                            null,
                            StepType.Text,
                            "=",
                            Messages.getString("numbernode_4")
                    ),
                    new NumberNode(negative, 0, true),
                    false);
        }
        // Without a derivative marker, the node itself is returned with no step.
        return new StepTermFlag(null, this, false);
    }

    @Override
    public boolean matches(MathNode x) {
        if (x == null)
            return false;
        if (x instanceof NumberNode) {
            NumberNode y = (NumberNode) x;
            // The double, the sign and the derivative marker must match exactly; integral, color
            // and variable are not compared, so 3 and 3' differ, but two 3s of different color
            // match.
            return y.value == value && y.negative == negative && y.derivative == derivative;
        }
        return false;
    }

    @Override
    public ExpressionDoubleFlag toTerm(boolean withFactor) {
        // Passes this node together with its signed value, so a negative 2.0 yields -2.0.
        return new ExpressionDoubleFlag(this, value * (negative ? -1 : 1), false);
    }

    @Override
    public String toLatex() throws CalculationException {
        return colored
                ? TextBuilders.newBuilderWith("\\color{")
                .append(Settings2.instance.highlightColor).append("}{")
                .append(formatLatex(true)).append("}").toString()
                : formatLatex(true);
    }

    @Override
    public Range getDomain(SymbolNode variable) {
        // The domain is all reals, with both infinite bounds flagged false; variable must be
        // non-null because its name is read.
        return new Range(variable.name, NumberSet.Real,
                Lists.listOf(new ValueFlag(new NumericTerm(Double.NEGATIVE_INFINITY, null), false)),
                Lists.listOf(new ValueFlag(new NumericTerm(Double.POSITIVE_INFINITY, null), false)),
                new ArrayList<>());
    }

    @Override
    public StepTermPair getCoefficients(SymbolNode variable) {
        // Consumes a pending integral: the marker is cleared before the copy, so the unsigned copy
        // carries no marker either, and a SubtermNode keeps the original sign and the given
        // variable, with a text step.
        if (integral) {
            integral = false;
            MathNode simple = new NumberNode(this);
            simple.negative = false;
            return new StepTermPair(
                    new OutputItem(
                            Messages.getString("numbernode_1"),
                            null,
                            StepType.Text,
                            "=",
                            Messages.getString("numbernode_2")
                    ),
                    new SubtermNode(negative, simple, variable, null, true),
                    false
            );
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
    public MathNode substitute(MathNode source, MathNode target,
                               boolean exactForm) {
        // Uses matches, so only an equal number with the same sign and derivative marker is
        // replaced by target.
        if (matches(source)) {
            return target;
        }
        return this;
    }

    @Override
    public String toString() {
        // Debug text in which an apostrophe marks a derivative and $ an integral; a negative 2.0
        // gives NumberNode(-:2.0).
        return TextBuilders.newBuilderWith("NumberNode")
                .append(derivative ? "'" : "")
                .append(integral ? "$" : "")
                .append("(")
                .append(negative ? "-" : "")
                .append(":").append(value).append(")")
                .toString();
    }
}
