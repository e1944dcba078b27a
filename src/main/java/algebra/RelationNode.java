/*
 * Expression node for a relation between a left and a right side under an operator string,
 * normalized on construction. Traversals visit the left side before the right: differentiate,
 * substitute, clearColor, toTerm and getDomain combine both sides, while evaluate, expandSymbol
 * and getCoefficients always throw. LaTeX output puts the operator between the sides and wraps the
 * whole relation for a derivative or integral marker, and toString prefers that form.
 */
package algebra;

import java.io.Serializable;

public class RelationNode extends MathNode implements Serializable {
	public String operator;
	public MathNode left;
	public MathNode right;

	public RelationNode(Boolean negative, String operator, MathNode left, MathNode right) {
		this.colored = false;
		this.negative = negative;
		this.operator = Lists.normalize(operator);
		this.left = left;
		this.right = right;
		this.wrapped = false;
		this.kind = ExpressionKind.Relation;
	}

	@Override
	public double variableIndex() {
		// The index is the sum of both sides' indices; sides giving 1 and 2 yield 3.
		double i = this.left.variableIndex();
		i += this.right.variableIndex();
		return i;
	}

	@Override
	public double evaluate(String name, double value, NamedValue variables) throws CalculationException {
		name = Lists.normalize(name);

		// Every call throws CouldNotEvaluate, whatever the name, value or variables.
		throw new CalculationException(ErrorCode.CouldNotEvaluate);
	}

	@Override
	public FlaggedExpression differentiate(MathNode e, boolean integrate) {
		MathNode top = this;
		// When both sides return a true flag the left side's result wins; the whole relation is
		// compared with e only when neither side does.
		FlaggedExpression leftf = this.left.differentiate(e, integrate);
		if (leftf.flag) {
			return new FlaggedExpression(true, (leftf.expression != null) ? leftf.expression : top);
		}

		FlaggedExpression rightf = this.right.differentiate(e, integrate);
		if (rightf.flag) {
			return new FlaggedExpression(true, (rightf.expression != null) ? rightf.expression : top);
		}
		else if (this.matches(e)) {
			return new FlaggedExpression(true, null);
		}
		return new FlaggedExpression(false, null);
	}

	@Override
	public boolean matches(MathNode other) {
		if (other == null) {
			return false;
		}
		if (other instanceof RelationNode) {
			RelationNode r = (RelationNode) other;
			// Both sides, the operator and the derivative marker must agree; sign, color and
			// integral marker are not compared.
			if (r.right.matches(this.right) && r.left.matches(this.left) &&
					r.operator.equals(this.operator) && r.derivative == this.derivative) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ExpressionDoubleFlag toTerm(boolean degree) throws CalculationException {
		// Both sides are converted, left first, into a new relation with the same sign and
		// operator; the value is always null and the flag is true when either side's flag is.
		ExpressionDoubleFlag result1 = this.left.toTerm(degree);
		ExpressionDoubleFlag result2 = this.right.toTerm(degree);
		return new ExpressionDoubleFlag(new RelationNode(this.negative, this.operator,
				result1.expression, result2.expression), null, result1.flag || result2.flag);
	}

	@Override
	public String formatLatex(boolean decimals) throws CalculationException {
		// Only ≥ and ≤ become LaTeX commands; any other operator text is inserted as it is.
		String operator = this.operator.replace("≥", "\\geq ").replace("≤", "\\leq ");
		// With decimals true both sides go through toLatex and keep their highlight; this node's
		// own sign is not written out.
		String expression = (!decimals) ? ((new StringBuilder()).append(this.left.formatLatex(decimals)).append(operator)).append(this.right.formatLatex(decimals)).toString() : (this.left.toLatex() + operator + this.right.toLatex());

		// The derivative marker takes precedence over the integral marker, and an integral marker
		// without a variable prints the bare relation.
		if (this.derivative) {
			if (GlobalFlags.instance.leibnizNotation && this.variable != null) {
				return ((new StringBuilder("\\left( ").append(expression).append("\\right) ")).append("\\frac{d}{d").append(this.variable)).append("}").toString();
			}
			else {
				return ((("\\left( " + expression) + "\\right) ") + "^{\\apo}");
			}
		}
		else if (this.integral && this.variable != null) {
			return ((new StringBuilder("\\int ").append(expression).append("\\text{ }d")).append(this.variable)).toString();
		}
		return expression;
	}

	@Override
	public boolean isConstant() {
		return this.left.isConstant() && this.right.isConstant();
	}

	@Override
	public void clearColor() {
		// Clearing recurses into both sides, while setColor marks only this node.
		this.colored = false;
		this.left.clearColor();
		this.right.clearColor();
	}

	@Override
	public void setColor() {
		this.colored = true;
	}

	@Override
	public String toLatex() throws CalculationException {
		return (this.colored) ? ((new StringBuilder()).append("\\color{").append(Settings2.instance.highlightColor).append("}{").append(this.formatLatex(true)).append("}")).toString() : this.formatLatex(true);
	}

	@Override
	public MathNode substitute(MathNode e, MathNode withExpr, boolean addParen) throws CalculationException {
		// On a match the replacement itself is returned; otherwise both sides of the copy are
		// substituted with addParen false, and only the top result is normalized when addParen is
		// set.
		RelationNode clone = new RelationNode(this);
		MathNode top = clone;
		if (this.matches(e)) {
			return withExpr;
		}
		clone.left = clone.left.substitute(e, withExpr, false);
		clone.right = clone.right.substitute(e, withExpr, false);

		if (addParen) {
			Boolean f = Boolean.TRUE;
			top = Messages.normalizeStructure(top, f, false, false).expression;
		}
		return top;
	}

	public RelationNode(RelationNode r) {
		// Builds new operator text, copies both sides with copy() and carries over every marker,
		// so rewiring the new node's fields leaves this node's fields alone.
		this.operator = new String(r.operator);
		this.left = r.left.copy();
		this.right = r.right.copy();
		this.colored = r.colored;
		this.negative = r.negative;
		this.wrapped = r.wrapped;
		this.integral = r.integral;
		this.variable = (r.variable == null) ? null : new String(r.variable);
		this.derivative = r.derivative;
		this.kind = r.kind;
	}

	@Override
	public StepTermFlag expandSymbol(SymbolNode f) throws CalculationException {
		if (f != null) {
			f = new SymbolNode(f);
		}

		// Any call, with or without a symbol, throws RelationFoundWhenNotExpected, so a relation
		// has to be split before its sides are expanded.
		throw new CalculationException(ErrorCode.RelationFoundWhenNotExpected);
	}

	@Override
	public String toString() {
		// LaTeX output is tried first; if formatting throws, the exception is dropped and a
		// field-by-field description is built instead.
		try {
			return this.formatLatex(false);
		}
		catch (Exception ignored) {
		}
		return ((((new StringBuilder()).
				append("RelationNode").
				append(((this.derivative) ? "'" : "")).
				append(((this.integral) ? "$" : "")).
				append("(").
				append(((this.negative) ? "-" : ""))).
				append(this.operator).
				append(", left: ").
				append(this.left).
				append(", rigth: ").
				append(this.right).
				append(")"))).toString();
	}

	@Override
	public Range getDomain(SymbolNode f) throws CalculationException {
		f = (f == null) ? null : new SymbolNode(f);

		// Both sides' domains are computed, merge is called on the left range with the right one,
		// and that left Range object is returned.
		Range left = this.left.getDomain(f);
		Range right = this.right.getDomain(f);
		left.merge(right);
		return left;
	}

	@Override
	public StepTermPair getCoefficients(SymbolNode f) throws CalculationException {
		if (f != null) {
			f = new SymbolNode(f);
		}

		// Like expandSymbol, this always throws RelationFoundWhenNotExpected.
		throw new CalculationException(ErrorCode.RelationFoundWhenNotExpected);
	}
}
