/*
 * Represents an expression-tree node for a function with parameters, in two parts: a name (root,
 * log or int), an argument, and a parameter list. expandSymbol and getCoefficients each do a
 * single rewrite step. When this node carries the derivative or integral flag, they return a
 * rewritten term with an OutputItem explaining it. Otherwise they pass the call to the argument
 * and then to the parameters, stopping at the first child that reports a step or flag, so one call
 * yields at most one step. Rendering, evaluation, simplification (toTerm), domain building,
 * matching and substitution walk the argument and parameters the same way.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

// Функции с параметрами: корни, логарифмы и определённые интегралы
public class ParameterFunctionNode extends MathNode implements Serializable {
	/**
	 * Picks the branch in each switch here: "root" and "log" expect exactly one parameter and
	 * "int" expects two. Other names throw in formatLatex and toTerm, and evaluate throws for
	 * "int" as well.
	 */
	public String functionName;
	/**
	 * For root the single entry is the index and for log the base; for int, index 0 is rendered as
	 * the upper limit and the entry from TextBuilders.getAtReverseOffset(parameters, 1) as the
	 * lower one.
	 */
	public ArrayList<MathNode> parameters;
	public MathNode argument;

	/**
	 * Does one differentiation step when the derivative flag is set, otherwise hands the call down
	 * to the children. A null variable makes every dependence test below false, so a flagged,
	 * non-negative node then differentiates to 0.
	 */
	@Override
	public StepTermFlag expandSymbol(SymbolNode variable) throws CalculationException {
		SymbolNode var;
		if (variable == null)
			var = null;
		else
			var = new SymbolNode(variable);
		// node is the working copy that gets rewritten, and original is kept to show u in the
		// chain-rule steps. Both are copied while derivative is still set, so both start out
		// flagged.
		ParameterFunctionNode node = new ParameterFunctionNode(this);
		MathNode original = new ParameterFunctionNode(this);
		MathNode answer;
		// Дифференцируем функцию
		if (derivative) {
			// Clears the flag on this node itself, not only on the copies.
			derivative = false;
			// The sign is split off first as (-1)⋅f. node still carries the derivative flag copied
			// above, so a later pass differentiates the unsigned function.
			if (node.negative) {
				node.negative = false;
				answer = new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(true, 1., true), node), false);
				return new StepTermFlag(
						new OutputItem(Messages.getString("general_138"), null, StepType.Text, "=", Messages.getString("general_117")),
						answer, false);
			}
			if (node.functionName.equals("int"))
				throw new CalculationException(ErrorCode.NonDeriveableFunctionFound);
			// Checks this node's own list; root and log are only differentiated with exactly one
			// parameter.
			if (parameters.size() != 1)
				throw new CalculationException(ErrorCode.NonDeriveableFunctionFound);
			node.derivative = false;
			original.derivative = false;
			// dArg: the parameter (index or base) depends on var. dVar: the argument depends on
			// var. vVar: Messages.isVariable reports the argument as var itself. All three are
			// false when var is null.
			Boolean dArg = var != null && node.parameters.get(0).differentiate(var, false).flag;
			Boolean dVar = var != null && node.argument.differentiate(var, false).flag;
			Boolean vVar = var != null && Messages.isVariable(node.argument, var, false, false, false);
			if (node.functionName.equals("log") && node.functionName.equals("root"))
				throw new CalculationException(ErrorCode.NonDeriveableFunctionFound);
			// Neither part depends on the variable, so the function is a constant and its
			// derivative is 0.
			if (!dArg && !dVar) {
				return new StepTermFlag(
						new OutputItem(Messages.getString("general_141"), null, StepType.Text, "=",
								Messages.getString("general_142")),
						new NumberNode(negative, 0., true), false);
			}
			// A root is rewritten as a power with the derivative flag moved onto it, e.g. the cube
			// root of x becomes x^(1÷3), for a later pass to differentiate.
			if (node.functionName.equals("root")) {
				answer = new OperatorNode(false, "^", Lists.listOf(node.argument,
						new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.), parameters.get(0)), false)), false);
				answer.derivative = true;
				answer.colored = true;
				return new StepTermFlag(
						new OutputItem(Messages.getString("general_75"), null, StepType.Text, "=",
								Messages.getString("general_76")),
						answer, false);
			}
			// Constant base with a variable argument uses d/dx log_b(f) = 1 ÷ (ln b ⋅ f), e.g.
			// log_2(x) gives 1 ÷ (ln(2) ⋅ x).
			if (!dArg && dVar) {
				String start = Messages.getString("parameterfunctionnode_13");
				String title = Messages.getString("general_143");
				// A compound argument is wrapped in parentheses so it stays grouped as a factor of
				// the product in the denominator.
				MathNode argument = Messages.needsParentheses(node.argument) ? new ParenthesisNode(false, node.argument, false)
						: node.argument;
				argument = argument.copy();
				OperatorNode result = (OperatorNode) new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.),
						new OperatorNode(false, "⋅", Lists.listOf(new FunctionCall(false, "ln", parameters.get(0), false), argument), false)), false).copy();
				// Если аргумент совпадает с переменной, правило сложной функции не нужно
				if (vVar) {
					result.colored = true;
					return new StepTermFlag(
							new OutputItem(TextBuilders.newBuilderWith(start).append(Messages.getString("parameterfunctionnode_15")).toString(), null,
									StepType.Text, "=", title),
							result, false);
				}
				// А в остальных случаях применяется формула дифференцирования сложной функции
				title = TextBuilders.newBuilderWith(start).append(Messages.getString("general_144")).toString();
				String title2 = Messages.getString("general_130");
				// Функция записывается как составная в виде u(v)
				// Правило: u(v)'=v'⋅u'(v)
				MathNode inner = Messages.normalizeTerm(argument.copy());
				argument.derivative = true;
				// u is shown as the original function with its argument replaced by the symbol v,
				// e.g. log_2(v); original had its derivative flag cleared above, so u appears
				// without a prime.
				MathNode u = new SubtermNode(false, null, new SymbolNode(false, "v"), null);
				ParameterFunctionNode derivative = (ParameterFunctionNode) original.copy();
				derivative.argument = u;
				// The returned term is v'⋅(1 ÷ (ln b ⋅ v)).
				result = (OperatorNode) new OperatorNode(false, "⋅", Lists.listOf(argument, result), false).copy();
				ArrayList<OutputItem> steps = Lists.listOf();
				// Шаги решения:
				// функция u(v)
				steps.add(new OutputItem(title, null, "u(v)^{\\apo}=v^{\\apo}\\cdot u^{\\apo}(v)", StepType.Text));
				// u=
				steps.add(new OutputItem("", derivative, StepType.Text, "u="));
				// v=
				steps.add(new OutputItem("", inner, StepType.Text, "v="));
				// результат
				result.colored = true;
				steps.add(new OutputItem(Messages.getString("general_323"), result, StepType.Text));
				// OutputItem.buildList groups the steps under title2, and only its first returned
				// item is used as this call's step.
				return new StepTermFlag((OutputItem) OutputItem.buildList(steps, title2,
						true, true, ResultMode.ErrorOrResult).get(0), result, false);
			}

			// Переход к натуральным логарифмам: log_b(a) = ln a ÷ ln b

			answer = new OperatorNode(false, "÷", Lists.listOf(
					new FunctionCall(false, "ln", node.argument, false),
					new FunctionCall(false, "ln", node.parameters.get(0), false)), false);
			// Reached when the parameter depends on the variable and the name is not root, e.g.
			// log_x(5) becomes ln 5 ÷ ln x; flagging the quotient leaves the actual
			// differentiation to a later pass.
			answer.derivative = true;
			answer.colored = true;

			return new StepTermFlag(
					new OutputItem(Messages.getString("parameterfunctionnode_19"), null, StepType.Text,
							"=", Messages.getString("general_140")),
					answer, false);
		}
		// Рекурсивно обрабатываем аргумент, затем параметры
		StepTermFlag arg = node.argument.expandSymbol(var);
		node.argument = arg.term;
		if (arg.step != null || arg.flag) {
			// Если найдено действие, возвращаемся назад
			return new StepTermFlag(arg.step, node, arg.flag);
		} else {
			for (int i = 0; i < node.parameters.size(); i++) {
				StepTermFlag p = node.parameters.get(i).expandSymbol(var);
				node.parameters.set(i, p.term);
				if (p.step != null || p.flag) {
					return new StepTermFlag(p.step, node, p.flag);
				}
			}
		}
		// No child reported anything, so this node itself is returned with no step.
		return new StepTermFlag(null, this, false);
	}

	// Format as LaTeX
	@Override
	public String formatLatex(boolean decimals) throws CalculationException {
		String result = "";
		switch (functionName) {
			case "log" :
			if (parameters.size() != 1) {
				throw new CalculationException(ErrorCode.latexRenderingError);
			}
			if (!decimals)
				result = TextBuilders.appendFormattedWith(argument, decimals,
						new StringBuilder().append(!negative ? "" : "-").append("\\log _{")
								.append(parameters.get(0).formatLatex(decimals)).append("}\\left( "),
						"\\right) ");
			else
				result = String.format("%s\\log _{%s}\\left( %s\\right) ", !negative ? "" : "-", parameters.get(0).toLatex(),
						argument.toLatex());
			break;
			case "int":
			if (parameters.size() != 2) {
				throw new CalculationException(ErrorCode.latexRenderingError);
			}
			// The differential defaults to dx when no variable is stored, giving e.g. \int
			// ^{b}_{a}f\text{ }dx.
			String v = variable;
			if (v == null)
				v = "x";
			if (!decimals)
				result = String.format(
						"%s\\int ^{%s}_{%s}%s\\text{ }d%s",
						!negative ? "" : "-",
						parameters.get(0).formatLatex(decimals),
						((MathNode) TextBuilders.getAtReverseOffset(parameters, 1)).formatLatex(decimals),
						argument.formatLatex(decimals),
						v);
			else
				result = String.format("%s\\int ^{%s}_{%s}%s\\text{ }d%s", !negative ? "" : "-",
						parameters.get(0).toLatex(),
						((MathNode) TextBuilders.getAtReverseOffset(parameters, 1)).toLatex(),
						argument.toLatex(),
						v);
			break;
			case "root":
			if (parameters.size() != 1)
				throw new CalculationException(ErrorCode.latexRenderingError);
			if (!decimals)
				result = TextBuilders.appendFormattedWith(argument, decimals,
						new StringBuilder().append(!negative ? "" : "-").append("\\sqrt[")
								.append(parameters.get(0).formatLatex(decimals)).append("]{"),
						"}");
			else
				result = String.format("%s\\sqrt[%s]{%s}", !negative ? "" : "-", parameters.get(0).toLatex(),
						argument.toLatex());
			break;
			default:
			throw new CalculationException(ErrorCode.latexRenderingError);
		}
		// The derivative flag wins over integral. Leibniz form, e.g. \left( ...\right)
		// \frac{d}{dx}, is used only when the global setting is on and a variable is known;
		// otherwise a prime is appended.
		if (derivative) {
			if (GlobalFlags.instance.leibnizNotation && variable != null)
				result = TextBuilders.appendTwoAndBuild(TextBuilders.buildStringBuilder3("\\left( ", result, "\\right) \\frac{d}{d"), variable, "}");
			else
				result = TextBuilders.concatThree("\\left( ", result, "\\right) ^{\\apo}");
		} else if (integral) {
			// The indefinite-integral wrapper is added only when a variable is stored; without one
			// the body is returned unwrapped.
			if (variable != null)
				result = String.format("\\int %s\\text{ }d%s", result, variable);
		}

		return result;
	}

	// Find integrals
	@Override
	public StepTermPair getCoefficients(SymbolNode variable) throws CalculationException {
		SymbolNode var;
		if (variable == null)
			var = null;
		else
			var = new SymbolNode(variable);
		ParameterFunctionNode node = new ParameterFunctionNode(this);
		MathNode answer;
		// Интегрируем функцию
		if (integral) {
			derivative = false;
			// As in differentiation the sign is split off as (-1)⋅f, and node keeps the integral
			// flag from the copy so the unsigned function is integrated next.
			if (node.negative) {
				node.negative = false;
				answer = new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(true, 1., true), node), false);
				return new StepTermPair(
						new OutputItem(Messages.getString("general_138"), null, StepType.Text, "=", Messages.getString("general_117")),
						answer, false);
			}
			if (node.functionName.equals("int"))
				throw new CalculationException(ErrorCode.NonIntegrateableFunctionFound);
			if (parameters.size() != 1)
				throw new CalculationException(ErrorCode.NonIntegrateableFunctionFound);
			switch (node.functionName) {
				case "log":
					node.integral = false;
					answer = new OperatorNode(false, "÷", Lists.listOf(
							new FunctionCall(false, "ln", node.argument, false),
							new FunctionCall(false, "ln", parameters.get(0), false)), false);
					answer.integral = true;
					answer.variable = node.variable;
					answer.colored = true;
					return new StepTermPair(
							new OutputItem(Messages.getString("general_139"), null, StepType.Text, "=", Messages.getString("general_140")),
							answer, false);
				case "root":
					node.integral = false;
					answer = new OperatorNode(false, "^",
							Lists.listOf(node.argument, new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.), parameters.get(0)), false)), false);
					answer.integral = true;
					answer.variable = node.variable;
					answer.colored = true;
					return new StepTermPair(new OutputItem(Messages.getString("general_136"), null, StepType.Text, "=",
							Messages.getString("general_76")), answer, false);
				default:
					throw new CalculationException(ErrorCode.NonIntegrateableFunctionFound);
			}
		}

		// Рекурсивно обрабатываем аргумент, затем параметры
		StepTermPair arg = node.argument.getCoefficients(var);
		node.argument = arg.term;
		// Here a child's flag takes precedence: it is returned with a null step and flag true,
		// while a step alone is returned with flag false.
		if (arg.flag) {
			return new StepTermPair(null, node, true);
		}
		if (arg.step != null) {
			return new StepTermPair(arg.step, node, false);
		} else {
			for (int i = 0; i < node.parameters.size(); i++) {
				StepTermPair p = node.parameters.get(i).getCoefficients(var);
				node.parameters.set(i, p.term);
				if (p.flag) {
					return new StepTermPair(null, node, true);
				}
				if (p.step != null) {
					return new StepTermPair(p.step, node, false);
				}
			}
		}
		return new StepTermPair(null, this, false);
	}

	// Copy constructor
	public ParameterFunctionNode(ParameterFunctionNode f) {
		ArrayList<MathNode> p = new ArrayList<>();
		if (f.parameters != null) {
			for (MathNode pp : f.parameters) {
				p.add(pp.copy());
			}
			parameters = p;
		} else
			parameters = null;
		functionName = new String(f.functionName);
		argument = f.argument.copy();
		colored = f.colored;
		negative = f.negative;
		wrapped = f.wrapped;
		integral = f.integral;
		variable = f.variable == null ? null : new String(f.variable);
		derivative = f.derivative;
		kind = f.kind;
	}

	// Constructor
	public ParameterFunctionNode(Boolean negated, String functionName, MathNode argument, ArrayList<MathNode> parameters) {
		this(negated, functionName, argument, parameters, false);
	}

	/**
	 * The argument is stored through copy(), but the parameter list is only a new ArrayList
	 * holding the caller's own element nodes. derivative, integral and variable are not set here.
	 */
	public ParameterFunctionNode(Boolean negated, String functionName, MathNode argument, ArrayList<MathNode> parameters, Boolean colored) {
		this.colored = colored;
		this.negative = negated;
		this.functionName = functionName;
		this.argument = argument.copy();
		this.parameters = parameters == null ? null : new ArrayList<>(parameters);
		kind = ExpressionKind.ParameterFunction;
		wrapped = false;
	}

	@Override
	public double variableIndex() {
		// Only the argument is consulted; the parameters do not affect the result.
		return argument.variableIndex();
	}

	/** The n-th root of a; an odd root of a negative number is the negative real root. */
	private static double realRoot(double a, double n) {
		// Example: a = -8, n = 3 gives -8 < 0 and |3 % 2| = 1, so -(8^(1/3)) = -2; n = -3 also
		// qualifies since |-3 % 2| = 1. For an even or fractional n, a negative a goes to
		// Math.pow, which returns NaN.
		return a < 0 && Math.abs(n % 2) == 1 ? -Math.pow(-a, 1d / n) : Math.pow(a, 1d / n);
	}

	// Calculate
	@Override
	public double evaluate(String variable, double x, NamedValue namedValue) throws CalculationException {
		// Each child is evaluated with the normalized name and a NamedValue built from the
		// caller's (null stays null). Only root and log are evaluated; infinite results throw
		// CouldNotEvaluate.
		variable = Lists.normalizeName(variable);
		NamedValue namedValue2 = namedValue == null ? null : new NamedValue(namedValue);
		double answer = 1;
		switch (functionName) {
			case "root":
				if (parameters.size() != 1)
					throw new CalculationException(ErrorCode.latexRenderingError);
				answer = realRoot(argument.evaluate(variable, x, namedValue2),
						parameters.get(0).evaluate(variable, x, namedValue2)) * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(answer))
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				break;
			case "log":
				if (parameters.size() != 1)
					throw new CalculationException(ErrorCode.latexRenderingError);
				// MathUtils.logBase gets the argument's value first and the base's second; the
				// sign is applied to the result.
				answer = MathUtils.logBase(argument.evaluate(variable, x, namedValue2),
						parameters.get(0).evaluate(variable, x, namedValue2)) * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(answer))
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				break;
			default:
				throw new CalculationException(ErrorCode.CouldNotEvaluate);
		}
		return answer;
	}

	// Check dependence on v
	@Override
	public FlaggedExpression differentiate(MathNode v, boolean domain) {

		// Reports whether v occurs in this node and, if so, the first subexpression containing it,
		// or this node when the child gave none. With domain true the parameters are skipped and
		// only the argument is checked. A node equal to v as a whole gives true with a null
		// expression.
		FlaggedExpression result;

		// Проверяем параметры
		if (!domain) {
			for (MathNode pp : parameters) {
				result = pp.differentiate(v, domain);
				if (result.flag)
					return new FlaggedExpression(true, result.expression != null ? result.expression : this);
			}
		}
		// Проверяем аргумент
		result = argument.differentiate(v, domain);
		if (result.flag)
			return new FlaggedExpression(true, result.expression != null ? result.expression : this);
		// Само выражение совпадает с v
		if (matches(v))
			return new FlaggedExpression(true, null);
		return new FlaggedExpression(false, null);
	}

	/**
	 * Equal when name, argument, sign, derivative flag, parameter count and each parameter in
	 * order all match; integral and colour are not compared, and any other node type gives false.
	 */
	@Override
	public boolean matches(MathNode expression) {
		// Совпадают имя, аргумент, знак, штрих и все параметры
		boolean result = false;
		if (expression == null)
			return false;
		if (expression instanceof ParameterFunctionNode) {
			ParameterFunctionNode node = (ParameterFunctionNode) expression;
			if (!node.functionName.equals(functionName) || !node.argument.matches(argument)
					|| node.negative != negative
					|| node.parameters.size() != parameters.size()
					|| !(node.derivative == derivative))
				return false;
			result = true;
			for (int i = 0; i < node.parameters.size(); i++) {
				if (!node.parameters.get(i).matches(parameters.get(i)))
					return false;
			}
		}

		return result;
	}

	/**
	 * Simplifies the children and folds root and log into a NumberNode when their values are
	 * known. Otherwise, or on an infinite result, it rebuilds the function from the simplified
	 * children with a null value, carrying the children's flags. "int" is never folded.
	 */
	@Override
	public ExpressionDoubleFlag toTerm(boolean decimals) throws CalculationException {
		ExpressionDoubleFlag root, logr;
		switch (functionName) {
			case "root":
				if (parameters.size() != 1)
					throw new CalculationException(ErrorCode.latexRenderingError);
				root = argument.toTerm(decimals);
				logr = parameters.get(0).toTerm(decimals);
				// A root is folded only in decimals mode, e.g. index 3 over -8 gives -2, stored as
				// NumberNode(true, 2) with value -2 and flag true.
				if (root.value != null && logr.value != null && decimals) {
					Double result = realRoot(root.value, logr.value);
					NumberNode answer1 = null;
					result = result * (negative ? -1 : 1);
					if (MathUtils.isInfiniteValue(result)) {
						return new ExpressionDoubleFlag(
								new ParameterFunctionNode(negative, functionName,
										root.expression, Lists.listOf(logr.expression)),
								null, root.flag || logr.flag);
					}
					answer1 = new NumberNode(result < 0, Math.abs(result));
					return new ExpressionDoubleFlag(answer1, result, true);
				} else {
					return new ExpressionDoubleFlag(
							new ParameterFunctionNode(negative, functionName, root.expression,
									Lists.listOf(logr.expression)),
							null, root.flag || logr.flag);
				}
			case "log":
				if (parameters.size() != 1)
					throw new CalculationException(ErrorCode.latexRenderingError);
				root = argument.toTerm(decimals);
				// Values are also taken in decimals mode. So a log is folded to a number even when
				// decimals is false, provided both sides have values and logBase is finite.
				ExpressionDoubleFlag rootValue = argument.toTerm(true);
				logr = parameters.get(0).toTerm(decimals);
				ExpressionDoubleFlag logrValue = parameters.get(0).toTerm(true);
				if ((root.value != null && logr.value != null && decimals)
						|| (rootValue.value != null && logrValue.value != null
								&& MathUtils.isFinite(MathUtils.logBase(rootValue.value, logrValue.value)))) {
					Double result = MathUtils.logBase(rootValue.value.doubleValue(), logrValue.value.doubleValue());
					NumberNode answer1 = null;
					result = result * (negative ? -1 : 1);
					if (MathUtils.isInfiniteValue(result)) {
						return new ExpressionDoubleFlag(
								new ParameterFunctionNode(negative, functionName,
										root.expression, Lists.listOf(logr.expression)),
								null, root.flag || logr.flag);
					}
					answer1 = new NumberNode(result < 0, Math.abs(result));
					return new ExpressionDoubleFlag(answer1, result, true);
				} else {
					return new ExpressionDoubleFlag(
							new ParameterFunctionNode(negative, functionName, root.expression,
									Lists.listOf(logr.expression)),
							null, root.flag || logr.flag);
				}
			case "int":
				if (parameters.size() != 2)
					throw new CalculationException(ErrorCode.latexRenderingError);
				root = argument.toTerm(decimals);
				logr = parameters.get(0).toTerm(decimals);
				// Both limits are simplified and kept in the same order: index 0, then the
				// TextBuilders.getAtReverseOffset entry.
				ExpressionDoubleFlag logr2 = ((MathNode) TextBuilders.getAtReverseOffset(parameters, 1)).toTerm(decimals);
				// На данном этапе интеграл не вычисляется
				return new ExpressionDoubleFlag(
						new ParameterFunctionNode(negative, functionName, root.expression,
								Lists.listOf(logr.expression, logr2.expression)),
						null,
						root.flag || logr.flag || logr2.flag);
			default:
				throw new CalculationException(ErrorCode.latexRenderingError);
		}
	}

	// Return output the function
	@Override
	public String toLatex() throws CalculationException {
		// When this node is coloured, the rendering is wrapped in \color{...}{...} with the
		// highlight colour from Settings2. The children render through their own toLatex, so
		// nested colours remain.
		return colored ? TextBuilders.newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{").append(formatLatex(true)).append("}").toString() : formatLatex(true);
	}

	/**
	 * Starts from the argument's domain and adds the bounds the function needs; a wrong parameter
	 * count or unknown name returns just that domain.
	 */
	@Override
	public Range getDomain(SymbolNode variable) throws CalculationException {
		// Параметрическая функция может иметь свою ООФ
		SymbolNode v;
		if (variable == null)
			v = null;
		else
			v = new SymbolNode(variable);
		Range result = argument.getDomain(v);
		switch (functionName) {
			case "root":
				if (parameters.size() != 1)
					return result;

				// Для корня чётной степени подкоренное выражение
				// должно быть неотрицательным
				if (parameters.get(0).isConstant()) {
					if (argument.differentiate(v, false).flag && parameters.get(0).toTerm(true).value.doubleValue() % 2.0 == 0.0) {
						TermsWithSet tws = Messages.solveInequality(argument, new NumberNode(false, 0.), "≥", v);
						if (tws.done) {
							throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
						}
						if (!tws.nodes.isEmpty())
							result.addBounds(Lists.listOf(new ValueFlag(
									new NumericTerm(null, tws.nodes.get(0)), true)));
					}
				} else {
					throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
				}
				break;
			case "log":
				if (parameters.size() != 1)
					return result;
				// Argument and base must each be positive. Every part that depends on v
				// contributes its own domain and the first node solving part > 0, as a bound with
				// flag false.
				if (argument.differentiate(v, false).flag) {
					result.merge(argument.getDomain(v));
					TermsWithSet tws = Messages.solveInequality(argument, new NumberNode(false, 0.), ">", v);
					if (tws.done) {
						throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
					}
					if (!tws.nodes.isEmpty()) {
						result.addBounds(Lists.listOf(new ValueFlag(new NumericTerm(null, tws.nodes.get(0)), false)));
					}
				}
				if (parameters.get(0).differentiate(v, false).flag) {
					result.merge(parameters.get(0).getDomain(v));
					TermsWithSet tws = Messages.solveInequality(parameters.get(0), new NumberNode(false, 0.), ">", v);
					if (tws.done) {
						throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
					}
					if (!tws.nodes.isEmpty()) {
						result.addBounds(Lists.listOf(new ValueFlag(new NumericTerm(null, tws.nodes.get(0)), false)));
					}
				}
				break;
			case "int":
				if (parameters.size() != 2)
					return result;
				// For an integral, both limits' domains are merged into the argument's.
				for (MathNode s : parameters) {
					result.merge(s.getDomain(v));
				}
				break;
			default:
				return result;
		}

		return result;
	}

	@Override
	public boolean isConstant() {
		// Constant only when every parameter and the argument are; an empty parameter list leaves
		// it to the argument.
		for (MathNode p : parameters) {
			if (!p.isConstant()) {
				return false;
			}
		}
		return argument.isConstant();
	}

	@Override
	public void clearColor() {
		// Clears colour here and recursively on all children, whereas setColor marks only this
		// node.
		colored = false;
		argument.clearColor();
		for (int i = 0; i < parameters.size(); i++) {
      parameters.get(i).clearColor();
    }
	}

	@Override
	public void setColor() {
		colored = true;
	}

	/**
	 * When this whole node matches expression, subExpression itself is returned. Otherwise the
	 * parameters and argument of a copy are substituted without optimizing, and the result is
	 * simplified once at the end only if optimize is set.
	 */
	@Override
	public MathNode substitute(MathNode expression, MathNode subExpression, boolean optimize) throws CalculationException {
		MathNode result = new ParameterFunctionNode(this);
		if (matches(expression)) {
			return subExpression;
		}
		for (int i = 0; i < ((ParameterFunctionNode)result).parameters.size(); i++) {
			((ParameterFunctionNode)result).parameters.set(i, ((ParameterFunctionNode)result).parameters.get(i).substitute(expression, subExpression, false));
		}
		((ParameterFunctionNode)result).argument = ((ParameterFunctionNode)result).argument.substitute(expression, subExpression, false);
		if (optimize) {
			result = Messages.simplify(result, true, false, false).expression;
		}
		return result;
	}

	@Override
	public String toString() {
		// Debug form: log with argument A and parameters P1, P2 gives
		// "ParameterFunctionNode(log:A::P1:P2)". A ' follows the class name for derivative and a $
		// for integral, and a - precedes the name when negative.
		String p = "";
		for (MathNode pp : parameters) {
			p = TextBuilders.newBuilderTwo(p, ":").append(pp.toString()).toString();
		}
		return TextBuilders.newBuilderWith("ParameterFunctionNode").append(derivative ? "'" : "").append(integral ? "$" : "").append("(").append(negative ? "-" : "").append(functionName).append(":")
				.append(argument).append(":")
				.append(p).append(")").toString();
	}
}
