/*
 * Expression node that wraps one inner node and adds its own sign, derivative and integral
 * markers. Most operations delegate to the inner node: evaluation and term conversion flip the
 * inner result when this node is negative, while expandSymbol and getCoefficients push a pending
 * derivative or integral marker down to the inner node, or first pull out a factor of -1 when this
 * node is negative. Substitution and both expansions work on a clone from the copy constructor,
 * and toLatex wraps formatLatex in a color command when the node is highlighted.
 */
package algebra;

public class ParenthesisNode extends MathNode {
	/**
	 * Every method here except setColor, and matches against a non-parenthesis node, dereferences
	 * this field, so it must not be null.
	 */
	public MathNode inner;

	@Override
	public StepTermFlag expandSymbol(SymbolNode f) throws CalculationException {
		f = (f == null) ? null : new SymbolNode(f);
		if (this.derivative) {
			// The marker is cleared on this node itself as well as on the clone, so the caller's
			// node no longer carries a derivative after the call.
			this.derivative = false;
			ParenthesisNode clone = new ParenthesisNode(this);
			clone.derivative = false;

			// A negative node is not expanded yet: the result is -1 ⋅ (clone), with the sign moved
			// to the number and the derivative marker kept on the now positive clone, returned
			// with a text step and flag false; e.g. -(x²)' becomes -1 ⋅ (x²)'.
			if (clone.negative) {
				clone.negative = false;
				clone.derivative = true;
				OutputItem scalar = new OutputItem(Messages.getString("general_135"), null, StepType.Text, "=", Messages.getString("general_117"));
				MathNode value = new NumberNode(true, 1.0, true);
				return new StepTermFlag(scalar, new OperatorNode(false, "\u22c5", Lists.listOf(new MathNode[]{ value, clone }), false), false);
			}

			// For a positive node the marker moves to the inner node, which expands itself; its
			// step and flag are returned and its term becomes the clone's inner node.
			clone.inner.derivative = true;
			StepTermFlag difference = clone.inner.expandSymbol(f);
			clone.inner = difference.term;
			return new StepTermFlag(difference.step, clone, difference.flag);
		}

		// Without a marker the inner node is still expanded, so markers nested deeper are handled.
		ParenthesisNode clone = new ParenthesisNode(this);
		StepTermFlag difference = clone.inner.expandSymbol(f);
		clone.inner = difference.term;
		return new StepTermFlag(difference.step, clone, difference.flag);
	}

	@Override
	public ExpressionDoubleFlag toTerm(boolean degree) throws CalculationException {
		ExpressionDoubleFlag df = this.inner.toTerm(degree);
		// With no numeric value the parentheses stay, rebuilt uncolored with this node's sign
		// around the converted inner expression and with the inner flag.
		if (df.value == null) {
			return new ExpressionDoubleFlag(new ParenthesisNode(this.negative, df.expression, false), null, df.flag);
		}

		// With a value the parentheses are dropped: the inner expression is highlighted, its sign
		// flipped for a negative node and the value negated to match, so an inner value of 5 under
		// a minus gives -5 with the flag true.
		df.expression.setColor();
		df.expression.negative = (this.negative) ? !df.expression.negative : df.expression.negative;
		return new ExpressionDoubleFlag(df.expression, df.value * ((this.negative) ? -1 : 1), true);
	}

	@Override
	public double variableIndex() {
		return this.inner.variableIndex();
	}

	@Override
	public double evaluate(String name, double value, NamedValue variables) throws CalculationException {
		name = Lists.normalize(name);
		variables = (variables == null) ? null : new NamedValue(variables);

		// The inner result is negated for a negative node, so -(x + 1) at x = 2 gives -3.
		return this.inner.evaluate(name, value, variables) * ((this.negative) ? -1 : 1);
	}

	@Override
	public FlaggedExpression differentiate(MathNode e, boolean integrate) {
		MathNode top = this;
		// The inner node is searched first and its expression returned, or this node when it gives
		// none; this node is compared with e as a whole only when the inner search returns false.
		FlaggedExpression innerf = this.inner.differentiate(e, integrate);
		if (innerf.flag) {
			return new FlaggedExpression(true, (innerf.expression != null) ? innerf.expression : top);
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

		if (other instanceof ParenthesisNode) {
			ParenthesisNode parenthesis = (ParenthesisNode) other;
			// Sign, derivative marker and inner node must agree; color, integral marker and
			// variable are not compared.
			if (parenthesis.negative == this.negative && parenthesis.inner.matches(this.inner) &&
					parenthesis.derivative == this.derivative) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String formatLatex(boolean decimals) throws CalculationException {
		// With decimals true the inner node goes through toLatex and keeps its own highlight;
		// otherwise formatLatex recurses with false.
		String expression = (!decimals) ? this.inner.formatLatex(decimals) : this.inner.toLatex();
		StringBuilder sb = null;
		// The derivative marker takes precedence over the integral marker; Leibniz form is used
		// only when the global flag is on and a variable is set, otherwise the \apo superscript.
		if (this.derivative) {
			if (GlobalFlags.instance.leibnizNotation && this.variable != null) {
				sb = new StringBuilder("\\left( ").append(expression).append("\\right) ");
				sb.append("\\frac{d}{d").append(this.variable).append("}");
			}
			else {
				sb = new StringBuilder("\\left( ").append(expression).append("\\right) ^{\\apo}");
			}
		}
		else if (this.integral && this.variable != null) {
			sb = new StringBuilder("\\int ").append(expression).append("\\text{ }d");
			sb.append(this.variable);
		}
		else {
			sb = new StringBuilder("\\left( ").append(expression).append("\\right) ");
		}
		expression = sb.toString();
		// The minus sign is put in front of the whole text, including any integral or derivative
		// form.
		return ((new StringBuilder()).append((this.negative) ? "-" : "").append(expression)).toString();
	}

	@Override
	public boolean isConstant() {
		return this.inner.isConstant();
	}

	@Override
	public void clearColor() {
		this.colored = false;
		// Clearing recurses into the inner node, while setColor marks only this node.
		this.inner.clearColor();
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
	public String toString() {
		return ((new StringBuilder()).append("ParenthesisNode").append((this.derivative) ? "'" : "").append((this.integral) ? "$" : "").append("(").append((this.negative) ? "-" : "").append(this.inner).append(")")).toString();
	}

	@Override
	public MathNode substitute(MathNode e, MathNode withExpr, boolean addParen) throws CalculationException {
		// The clone is made before the match test; on a match the replacement is returned as it
		// is, otherwise only the clone's inner node is substituted, with addParen false.
		ParenthesisNode clone = new ParenthesisNode(this);
		MathNode top = clone;
		if (this.matches(e)) {
			return withExpr;
		}
		clone.inner = clone.inner.substitute(e, withExpr, false);
		// Only the top result is passed through normalizeStructure, with a true flag, and its
		// expression returned.
		if (addParen) {
			Boolean f = Boolean.TRUE;
			top = Messages.normalizeStructure(top, f, false, false).expression;
		}
		return top;
	}

	@Override
	public Range getDomain(SymbolNode f) throws CalculationException {
		f = (f == null) ? null : new SymbolNode(f);
		// This node's sign and markers do not change the domain; it is the inner node's domain.
		return this.inner.getDomain(f);
	}

	/**
	 * The inner node is rebuilt with copy() and the variable as a new string; sign, color,
	 * markers, wrapped and kind are copied as they stand.
	 */
	public ParenthesisNode(ParenthesisNode t) {
		this.inner = t.inner.copy();
		this.colored = t.colored;
		this.negative = t.negative;
		this.wrapped = t.wrapped;
		this.integral = t.integral;
		this.variable = (t.variable == null) ? null : new String(t.variable);
		this.derivative = t.derivative;
		this.kind = t.kind;
	}

	@Override
	public StepTermPair getCoefficients(SymbolNode f) throws CalculationException {
		f = (f == null) ? null : new SymbolNode(f);
		// Mirrors the derivative case of expandSymbol for a pending integral marker, which is
		// cleared on this node as well as on the clone.
		if (this.integral) {
			this.integral = false;
			ParenthesisNode clone = new ParenthesisNode(this);
			clone.integral = false;

			if (clone.negative) {
				clone.negative = false;
				clone.integral = true;
				// The symbol must not be null here, since its name becomes the integral variable
				// of the -1 ⋅ (clone) result.
				clone.variable = f.name;
				OutputItem scalar = new OutputItem(Messages.getString("general_135"), null, StepType.Text, "=", Messages.getString("general_117"));
				MathNode value = new NumberNode(true, 1.0, true);
				return new StepTermPair(scalar, new OperatorNode(false, "\u22c5", Lists.listOf(new MathNode[]{ value, clone }), false), false);
			}

			// For a positive node the integral marker and the clone's variable move to the inner
			// node before it computes coefficients.
			clone.inner.integral = true;
			clone.inner.variable = clone.variable;
			StepTermPair separated = clone.inner.getCoefficients(f);
			clone.inner = separated.term;
			return new StepTermPair(separated.step, clone, separated.flag);
		}

		ParenthesisNode clone = new ParenthesisNode(this);
		StepTermPair separated = clone.inner.getCoefficients(f);
		clone.inner = separated.term;
		return new StepTermPair(separated.step, clone, separated.flag);
	}

	public ParenthesisNode(Boolean negative, MathNode inner) {
		this(negative, inner, Boolean.FALSE);
	}

	/**
	 * Markers and variable are not set here, and wrapped always starts false.
	 */
	public ParenthesisNode(Boolean negative, MathNode inner, Boolean colored) {
		this.colored = colored;
		this.negative = negative;
		this.inner = inner;
		this.wrapped = false;
		this.kind = ExpressionKind.Parenthesis;
	}
}
