/*
 * Models one function applied to a single sub-expression inside an expression tree: sine, cosine,
 * tangent, their inverses, percent, factorial, square root, absolute value, base-10 log and
 * natural log. Every operation switches on the functionName string, so adding a function means
 * adding a case to each switch. The inherited negative flag is applied after the function value is
 * computed. Pending derivative and integral marks in the inherited flags are consumed one step at
 * a time by expandSymbol and getCoefficients, which return a rewritten tree together with an
 * OutputItem describing the step. Trig results depend on the shared Settings3 angle unit, and
 * LaTeX output depends on shared GlobalFlags and Settings2 settings.
 */
package algebra;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Node for a named unary function; the sign, colour, derivative, integral and variable state come
 * from MathNode fields that this class reads and copies.
 */
public class FunctionCall extends MathNode implements Serializable {

	/**
	 * Selects the behaviour of every method; any string outside the twelve handled names makes
	 * evaluation, folding, rendering and domain building throw CalculationException.
	 */
	public String functionName;
	/**
	 * The single operand. The constructors store a copy() of the node they are given rather than
	 * the caller's instance.
	 */
	public MathNode argument;

	/**
	 * Computes a numeric value by evaluating the argument with the same variable binding and then
	 * applying the function. Trig inputs are converted, and inverse-trig outputs converted back,
	 * according to the angle unit read at call time. The sign flag is multiplied in after the
	 * function is applied. A result flagged by MathUtils.isInfiniteValue becomes CouldNotEvaluate,
	 * and an unknown name becomes ArithmeticEvaluationError.
	 */
	@Override
	public double evaluate(String var, double value, NamedValue constNamed) throws CalculationException {
		var = Lists.cleanName(var);
		Double value_arg_0 = value;
		// The argument works on its own copy of the named value, so anything it does to that
		// object does not reach the caller's instance.
		NamedValue constant_args_0 = constNamed != null ? new NamedValue(constNamed) : null;
		switch (functionName) {
			case "sin" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				// In degree mode the argument is scaled by π/180 before Math.sin: an argument of
				// 90 becomes π/2 and yields 1, or -1 when the node is negative.
				value_arg_0 = Settings3.instance.angleUnit == AngleUnit.Degrees ? (value_arg_0) * Math.PI
						/ 180 : value_arg_0;
				value = Math.sin(value_arg_0) * (!negative ? 1 : -1);
				// A result such as tan at an odd multiple of π/2 can come out huge or infinite; a
				// value flagged here is reported as an error instead of being returned.
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "cos" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				value_arg_0 = Settings3.instance.angleUnit == AngleUnit.Degrees ? (value_arg_0) * Math.PI
						/ 180 : value_arg_0;
				value = Math.cos(value_arg_0) * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "tan" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				value_arg_0 = Settings3.instance.angleUnit == AngleUnit.Degrees ? (value_arg_0) * Math.PI
						/ 180 : value_arg_0;
				value = Math.tan(value_arg_0) * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "asin" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				// Inverse functions convert the other way. Math.asin returns radians, so asin(1) =
				// π/2 is reported as 90 in degree mode.
				value = Settings3.instance.angleUnit == AngleUnit.Degrees
						? Math.asin(value_arg_0) * 180 / Math.PI
						: Math.asin(value_arg_0);
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "acos" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				value = Settings3.instance.angleUnit == AngleUnit.Degrees
						? Math.acos(value_arg_0) * 180 / Math.PI
						: Math.acos(value_arg_0);
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "atan" :
				value_arg_0 = argument.evaluate(var,value_arg_0,constant_args_0);
				value = Settings3.instance.angleUnit == AngleUnit.Degrees
						? Math.atan(value_arg_0) * 180 / Math.PI
						: Math.atan(value_arg_0);
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "%" :
				// Percent divides by one hundred, so an argument of 50 evaluates to 0.5.
				value = (argument.evaluate(var,value_arg_0,constant_args_0) * 0.01);
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "!" :
				value = 1.0;
				// The cast truncates toward zero, so 3.7 gives 3! = 6. For zero or any negative
				// limit the loop never runs and the result stays 1. From 171 upward the product
				// passes the double range and becomes Infinity before the check below.
				Integer limit = (int) argument.evaluate(var,value_arg_0,constant_args_0);
				for (int i = 0; i < limit; i++) {
					value = (i + 1) * value;
				}
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "sqrt" :
				value = Math.sqrt(argument.evaluate(var,value_arg_0,constant_args_0));
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "abs" :
				value = Math.abs(argument.evaluate(var,value_arg_0,constant_args_0));
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "log" :
				// The base-10 logarithm is delegated to MathUtils.logBase with base 10.
				value = MathUtils.logBase(argument.evaluate(var,value_arg_0,constant_args_0), 10);
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			case "ln" :
				value = Math.log(argument.evaluate(var,value_arg_0,constant_args_0));
				value = value * (!negative ? 1 : -1);
				if (MathUtils.isInfiniteValue(value)) {
					throw new CalculationException(ErrorCode.CouldNotEvaluate);
				}
				return value;
			// Names not listed above cannot be evaluated numerically.
			default :
				throw new CalculationException(ErrorCode.ArithmeticEvaluationError);
		}
	}

	/**
	 * Folds this node to a number when the argument's term carries a numeric value and reduce is
	 * set; otherwise it rebuilds the node around the argument's reduced expression with a null
	 * value. Folded results become a NumberNode that stores the sign in its negative flag and the
	 * magnitude separately, with flag true. A result flagged as infinite is left symbolic, keeping
	 * the argument's own flag.
	 */
	@Override
	public ExpressionDoubleFlag toTerm(boolean reduce) throws CalculationException {
		switch (functionName) {
			case "sin" :
				ExpressionDoubleFlag arg;
				arg = argument.toTerm(reduce);
				Double value_arg;
				value_arg = arg.value;
				// The fold needs both a known argument value and permission to reduce; otherwise
				// the function stays symbolic around the reduced argument.
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? value_arg * Math.PI / 180
							: value_arg;
					value_arg = Math.sin(value_arg) * (!negative ? 1 : -1);
					// When folding would produce an unusable number, the symbolic form is returned
					// instead of an error, unlike evaluate.
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					// Sign and magnitude are split. With the argument -30 in degree mode, sin
					// gives -0.5, stored as NumberNode(true, 0.5) with value -0.5.
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					// No numeric value, or reduce is off: a fresh FunctionCall keeps the sign and
					// name and wraps the argument's reduced expression.
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "cos" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? value_arg * Math.PI / 180
							: value_arg;
					value_arg = Math.cos(value_arg) * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "tan" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? value_arg * Math.PI / 180
							: value_arg;
					value_arg = Math.tan(value_arg) * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "asin" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? Math.asin(value_arg) * 180 / Math.PI
							: Math.asin(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "acos" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? Math.acos(value_arg) * 180 / Math.PI
							: Math.acos(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "atan" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Settings3.instance.angleUnit == AngleUnit.Degrees
							? Math.atan(value_arg) * 180 / Math.PI
							: Math.atan(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "%" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				// Percent folds whenever the argument value is known, even when reduce is false.
				if (value_arg != null) {
					value_arg = (value_arg * 0.01);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "!" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				// Factorial also ignores reduce. It folds any finite argument value, truncating it
				// with intValue, so 4.9 folds to 24.
				if (value_arg != null && MathUtils.isFinite(value_arg)) {
					value_arg = 1.0;
					for (int i = 0; i < arg.value.intValue(); i++) {
						value_arg = (i + 1) * value_arg;
					}
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "sqrt" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Math.sqrt(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "abs" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Math.abs(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(new NumberNode(false, value_arg), value_arg,
							true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "log" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = MathUtils.logBase(value_arg, 10);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			case "ln" :
				arg = argument.toTerm(reduce);
				value_arg = arg.value;
				if (value_arg != null && reduce) {
					value_arg = Math.log(value_arg);
					value_arg = value_arg * (!negative ? 1 : -1);
					if (MathUtils.isInfiniteValue(value_arg)) {
						return new ExpressionDoubleFlag(
								new FunctionCall(negative, functionName, arg.expression), null,
								arg.flag);
					}
					return new ExpressionDoubleFlag(
							new NumberNode(value_arg < 0, Math.abs(value_arg)), value_arg, true);
				} else {
					return new ExpressionDoubleFlag(
							new FunctionCall(negative, functionName, arg.expression), null,
							arg.flag);
				}
			// An unknown function name is treated as an arithmetic error here as well.
			default :
				throw new CalculationException(ErrorCode.ArithmeticEvaluationError);
		}
	}

	/**
	 * Renders the node as LaTeX. With parenthesis false, operands are rendered through
	 * formatLatex(false). With parenthesis true, operands go through toLatex(), which in this
	 * class also wraps coloured nodes in the highlight colour. Both branches then wrap a pending
	 * derivative or integral around the result.
	 */
	@Override
	public String formatLatex(boolean parenthesis) throws CalculationException {
		// Postfix operators (% and !) need explicit brackets around a power operand: (x^2)! must
		// not read as x^{2}!.
		Boolean isOperator = argument instanceof OperatorNode
				&& ((OperatorNode) argument).operator.equals("^");
		// This branch recurses with formatLatex(false) and never calls toLatex, so colour
		// highlighting of nested nodes is not emitted.
		if (!parenthesis) {
			String latex = "";
			switch (functionName) {
				case "sin" :
					latex = (negative ? "-" : "") + "\\sin" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "cos" :
					latex = (negative ? "-" : "") + "\\cos" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "tan" :
					latex = (negative ? "-" : "") + "\\tan" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "asin" :
					latex = (negative ? "-" : "") + "\\asin" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "acos" :
					latex = (negative ? "-" : "") + "\\acos" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "atan" :
					latex = (negative ? "-" : "") + "\\atan" + " \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "%" :
					// The sign goes in front of the whole postfix expression, so a negative
					// percent of x renders as -x\%.
					latex = (negative ? "-" : "")
							+ (isOperator ? "\\left( " + argument.formatLatex(parenthesis)
									+ "\\right) " : argument.formatLatex(parenthesis))
							+ "\\%";
					break;
				case "!" :
					latex = (negative ? "-" : "")
							+ (isOperator ? "\\left( " + argument.formatLatex(parenthesis)
									+ "\\right) " : argument.formatLatex(parenthesis))
							+ "!";
					break;
				case "sqrt" :
					latex = (negative ? "-" : "") + "\\sqrt{"
							+ argument.formatLatex(parenthesis) + "}";
					break;
				case "abs" :
					latex = (negative ? "-" : "") + "\\left| "
							+ argument.formatLatex(parenthesis) + "\\right| ";
					break;
				case "log" :
					latex = (negative ? "-" : "") + "\\log \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				case "ln" :
					latex = (negative ? "-" : "") + "\\ln \\left( "
							+ argument.formatLatex(parenthesis) + "\\right) ";
					break;
				default :
					throw new CalculationException(ErrorCode.latexRenderingError);
			}
			// A pending derivative wraps the rendered function. In Leibniz mode, with a known
			// variable x, this gives \left( … \right) \frac{d}{dx}; otherwise a prime is appended
			// as ^{\apo}.
			if (derivative) {
				if (GlobalFlags.instance.leibnizNotation && variable != null) {
					latex = "\\left( " + latex + "\\right) " + "\\frac{d}{d" + variable + "}";
				} else {
					latex = "\\left( " + latex + "\\right) " + "^{\\apo}";
				}
			} else if (integral && variable != null) {
				latex = "\\int " + latex + "\\text{ }d" + variable;
			}
			return latex;
		} else {
			// This first switch only validates the name and copies it into fn. The rendering
			// switch below then dispatches on fn.
			String fn = "";
			switch (functionName) {
				case "sin" :
					fn = "sin";
					break;
				case "cos" :
					fn = "cos";
					break;
				case "tan" :
					fn = "tan";
					break;
				case "asin" :
					fn = "asin";
					break;
				case "acos" :
					fn = "acos";
					break;
				case "atan" :
					fn = "atan";
					break;
				case "%" :
					fn = "%";
					break;
				case "!" :
					fn = "!";
					break;
				case "sqrt" :
					fn = "sqrt";
					break;
				case "abs" :
					fn = "abs";
					break;
				case "log" :
					fn = "log";
					break;
				case "ln" :
					fn = "ln";
					break;
				default :
					throw new CalculationException(ErrorCode.latexRenderingError);
			}
			String latex = "";
			// The cases mirror the branch above, but they render operands with argument.toLatex()
			// instead of formatLatex.
			switch (fn) {
				case "sin" :
					latex = (negative ? "-" : "") + "\\" + "sin" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "cos" :
					latex = (negative ? "-" : "") + "\\" + "cos" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "tan" :
					latex = (negative ? "-" : "") + "\\" + "tan" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "asin" :
					latex = (negative ? "-" : "") + "\\" + "asin" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "acos" :
					latex = (negative ? "-" : "") + "\\" + "acos" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "atan" :
					latex = (negative ? "-" : "") + "\\" + "atan" + " \\left( "
							+ argument.toLatex() + "\\right) ";
					break;
				case "%" :
					latex = (negative ? "-" : "")
							+ (isOperator
									? "\\left( " + argument.toLatex() + "\\right) " : argument
											.toLatex())
							+ "\\%";
					break;
				case "!" :
					latex = (negative ? "-" : "")
							+ (isOperator
									? "\\left( " + argument.toLatex() + "\\right) " : argument
											.toLatex())
							+ "!";
					break;
				case "sqrt" :
					latex = (negative ? "-" : "") + "\\sqrt{" + argument.toLatex() + "}";
					break;
				case "abs" :
					latex = (negative ? "-" : "") + "\\left| " + argument.toLatex()
							+ " \\right| ";
					break;
				case "log" :
					latex = (negative ? "-" : "") + "\\log \\left( " + argument.toLatex()
							+ "\\right) ";
					break;
				case "ln" :
					latex = (negative ? "-" : "") + "\\ln \\left( " + argument.toLatex()
							+ "\\right) ";
					break;
				default :
					throw new CalculationException(ErrorCode.latexRenderingError);
			}
			if (derivative) {
				if (GlobalFlags.instance.leibnizNotation && variable != null) {
					latex = "\\left( " + latex + "\\right) " + "\\frac{d}{d" + variable + "}";
				} else {
					latex = "\\left( " + latex + "\\right) " + "^{\\apo}";
				}
			} else if (integral && variable != null) {
				latex = "\\int " + latex + "\\text{ }d" + variable;
			}
			return latex;
		}
	}

	// Derivative step of this function node.
	@Override
	public StepTermFlag expandSymbol(SymbolNode symbol) throws CalculationException {
		// Performs one differentiation step. An unmarked node passes the request down to its
		// argument. A node marked for differentiation is rewritten into its derivative, either
		// directly or through the chain rule. The symbol is copied so later steps cannot alter the
		// caller's instance.
		symbol = symbol != null ? new SymbolNode(symbol) : null;
		// The working copy is taken before the derivative flag is cleared below, so output still
		// carries the mark.
		FunctionCall output = new FunctionCall(this);
		OutputItem step;
		MathNode node;
		MathNode term;
		// Not itself marked: recurse into the argument. The copy is returned only when something
		// changed or was flagged; otherwise the same instance comes back with no step.
		if (this.derivative == false) {
			StepTermFlag f = output.argument.expandSymbol(symbol);
			output.argument = f.term;
			if (f.step != null || f.flag) {
				return new StepTermFlag(f.step, output, f.flag);
			} else {
				return new StepTermFlag(null, this, false);
			}
		} else {
			// clear the derivative flag
			derivative = (false);
			// Clearing the flag mutates this node, not just the copy. Calling this again on the
			// same instance takes the non-derivative path.
			if (output.negative) {
				// detect negative sign
				output.negative = false;
				// A negative node becomes (-1)·f with the sign moved into the factor. Because
				// output still holds the derivative mark, the factor rule and a later step finish
				// the work.
				node = new OperatorNode(false, "\u22c5", Lists.toList(
						new MathNode[]{new NumberNode(true, 1), output}), false);
				step = new OutputItem(Messages.getString("general_138"), null, StepType.Text, "=",
						Messages.getString("general_117"));
				return new StepTermFlag(step, node, false);
			} else if (output.functionName.equals("!") || output.functionName.equals("abs")
					|| output.functionName.equals("%")) {
				// Factorial, absolute value and percent have no derivative rule in this code and
				// abort differentiation.
				throw new CalculationException(ErrorCode.NonDeriveableFunctionFound);
			}
			// When the argument does not depend on the symbol, the derivative is zero and no rule
			// is needed.
			if (symbol != null && !output.argument.differentiate(symbol, false).flag) {
				step = new OutputItem(Messages.getString("general_141"), null, StepType.Text, "=",
						Messages.getString("general_142"));
				term = new NumberNode(negative, 0, true);
				return new StepTermFlag(step, term, false);
			} else if (output.functionName.equals("sqrt")) {
				term = new OperatorNode(false, "^", Lists.toList(new MathNode[]{
						output.argument,
						new OperatorNode(false, "÷",
								Lists.toList(
										new MathNode[]{new NumberNode(false, 1),
												new NumberNode(false, 2),}),
								false)}), false);
				step = new OutputItem(Messages.getString("general_75"), null, StepType.Text, "=",
						Messages.getString("general_76"));
				term.derivative = true;
				return new StepTermFlag(step, term, false);
			} else {
				// Table lookup for the outer derivative. expanded keeps the original function,
				// unmarked, for showing u in the chain-rule steps.
				output.derivative = false;
				FunctionCall expanded = new FunctionCall(this);
				expanded.derivative = false;
				// u is the operand, wrapped in a ParenthesisNode when Messages.needsParentheses
				// asks for it, so products built with it keep the right grouping.
				MathNode u = (Messages.needsParentheses(output.argument) ? new ParenthesisNode(false,
						output.argument, false) : output.argument).copy();
				// When the argument is exactly the differentiation symbol, the table result is
				// already the full derivative.
				boolean symbolFound = symbol != null
						&& Messages.isSymbol(output.argument, symbol, false, false, false);
				String stepTitle;
				String stepDetail;
				// output is renamed or rebuilt in place for each rule. term receives a copy, so
				// later changes to output do not leak into it.
				switch (output.functionName) {
					case "sin" :
						output.functionName = "cos";
						term = output.copy();
						stepTitle = Messages.getString("functionnode_22");
						stepDetail = Messages.getString("functionnode_23");
						break;
					case "cos" :
						output.functionName = "sin";
						output.negative = true;
						term = output.copy();
						stepTitle = Messages.getString("functionnode_24");
						stepDetail = Messages.getString("functionnode_25");
						break;
					case "tan" :
						// d/dx tan u = 1/cos²u, built as 1 ÷ (cos(u))^2 with output renamed to
						// cos.
						output.functionName = "cos";
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(false, 1),
								new OperatorNode(false, "^", Lists.toList(new MathNode[]{
										output, new NumberNode(false, 2)}), false)}), false).copy();
						stepTitle = Messages.getString("functionnode_26");
						stepDetail = Messages.getString("functionnode_27");
						break;
					case "asin" :
						// The negative flag on the power node turns 1 + (u^2) into 1 - u², giving
						// 1/√(1 - u²) for asin. The acos case below uses the same root with a
						// numerator of -1.
						output.functionName = "sqrt";
						output.argument = new ParenthesisNode(false, new OperatorNode(false, "+",
								Lists.toList(new MathNode[]{new NumberNode(false, 1),
										new OperatorNode(true, "^", Lists.toList(new MathNode[]{
												output.argument, new NumberNode(false, 2)}), false),
								}), false), false).copy();
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(false, 1), output}), false).copy();
						stepTitle = Messages.getString("functionnode_28");
						stepDetail = Messages.getString("functionnode_29");
						break;
					case "acos" :
						output.functionName = "sqrt";
						output.argument = new ParenthesisNode(false, new OperatorNode(false, "+",
								Lists.toList(new MathNode[]{new NumberNode(false, 1),
										new OperatorNode(true, "^", Lists.toList(new MathNode[]{
												output.argument, new NumberNode(false, 2)}), false),
								}), false), false).copy();
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(true, 1), output}), false).copy();
						stepTitle = Messages.getString("functionnode_30");
						stepDetail = Messages.getString("functionnode_31");
						break;
					// For atan, output's argument is replaced by (1 + u²), and that bracket
					// becomes the denominator of 1/(1 + u²).
					case "atan" :
						output.argument = new ParenthesisNode(false, new OperatorNode(false, "+",
								Lists.toList(new MathNode[]{new NumberNode(false, 1),
										new OperatorNode(false, "^", Lists.toList(new MathNode[]{
												output.argument, new NumberNode(false, 2)}), false),
								}), false), false).copy();
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(false, 1), output.argument}), false).copy();
						stepTitle = Messages.getString("functionnode_32");
						stepDetail = Messages.getString("functionnode_33");
						break;
					// Base-10 log: the derivative 1/(ln(10)·u) is built from a new ln node of the
					// constant 10 and the possibly bracketed operand.
					case "log" :
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(false, 1),
								new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
										new FunctionCall(false, "ln", new NumberNode(false, 10),
												false), u}), false)}), false).copy();
						stepTitle = Messages.getString("functionnode_34");
						stepDetail = Messages.getString("general_143");
						break;
					case "ln" :
						term = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{
								new NumberNode(false, 1), u}), false).copy();
						stepTitle = Messages.getString("functionnode_36");
						stepDetail = Messages.getString("functionnode_37");
						break;
					default :
						throw new CalculationException(ErrorCode.NonDeriveableFunctionFound);
				}
				// Here the argument is the bare symbol, so the table result is coloured and
				// returned without a chain-rule factor.
				if (symbolFound) {
					stepTitle += Messages.getString("functionnode_38");
					term.setColor();
					// chain rule not required for differentiation with respect to x
					step = new OutputItem(stepTitle, null, StepType.Text, "=", stepDetail);
					return new StepTermFlag(step, term, false);
				} else {
					// Chain rule for a compound argument: the outer derivative is multiplied by
					// the argument's own derivative, which is left pending.
					stepTitle += Messages.getString("general_144");
					// apply chain rule
					String title = Messages.getString("general_130");
					// inner is a normalized copy made before u is marked, so the v= line of the
					// step shows the plain inner expression.
					MathNode inner = Messages.normalize(u.copy());
					// Marking u makes the product u'·f'(u) leave the inner derivative for a later
					// expandSymbol pass.
					u.derivative = true;
					output = new FunctionCall(expanded);
					// For display only, u is shown as the original function applied to a
					// placeholder symbol v.
					output.argument = new SubtermNode(false, null, new SymbolNode(false, "v"), null);
					// The returned term is v'·(table result), coloured so the rewritten part
					// stands out.
					MathNode term2 = new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{u,
							term}), false).copy();
					OutputItem step1 = new OutputItem(stepTitle, null,
							"u(v)^{\\apo}=v^{\\apo}\\cdot u^{\\apo}(v)", StepType.Text);
					OutputItem step2 = new OutputItem("", output, StepType.Text, "u=");
					OutputItem step3 = new OutputItem("", inner, StepType.Text, "v=");
					term2.setColor();
					OutputItem step4 = new OutputItem(Messages.getString("general_323"), term2, StepType.Text);
					ArrayList<OutputItem> steps = Lists.toList(new OutputItem[]{step1, step2, step3, step4});
					// The four lines (rule, u, v, result) are packed into one grouped step; only
					// the first entry of the built list is returned.
					return new StepTermFlag((OutputItem) OutputItem.buildList(steps, title, true, true,
							ResultMode.ErrorOrResult).get(0), term2, false);
				}
			}
		}
	}

	/**
	 * Copy constructor. The argument is copied with copy(), the name and variable strings are
	 * duplicated, and every flag is carried over, so a copy can have its argument or name changed
	 * without touching the source.
	 */
	public FunctionCall(FunctionCall p) {
		argument = p.argument.copy();
		functionName = new String(p.functionName);
		colored = p.colored;
		negative = p.negative;
		wrapped = p.wrapped;
		integral = p.integral;
		variable = p.variable == null ? null : new String(p.variable);
		derivative = p.derivative;
		kind = p.kind;
	}

	/**
	 * Builds an uncoloured function node.
	 */
	public FunctionCall(Boolean n, String f, MathNode a) {
		this(n, f, a, false);
	}

	/**
	 * Stores a copy of the argument and resets wrapped. It leaves the derivative, integral and
	 * variable fields unassigned.
	 */
	public FunctionCall(Boolean n, String f, MathNode a, Boolean colored) {
		this.colored = colored;
		negative = n;
		functionName = f;
		argument = a.copy();
		wrapped = false;
		kind = ExpressionKind.Function;
	}

	// Integration step of this function node.
	@Override
	public StepTermPair getCoefficients(SymbolNode x) throws CalculationException {
		// Performs one integration step. An unmarked node forwards the request to its argument. A
		// marked node is rewritten by sign extraction, rewriting, the constant rule, a table of
		// antiderivatives for a bare variable, or substitution. The third field of the result
		// (flag) signals that this node could not be integrated.
		x = x != null ? new SymbolNode(x) : null;
		FunctionCall output = new FunctionCall(this);
		OutputItem step;
		MathNode node;
		// term and output start as the same object, so renaming output below also changes term
		// until term is reassigned.
		MathNode term = output;
		if (this.integral == false) {
			StepTermPair f = output.argument.getCoefficients(x);
			output.argument = f.term;
			// A flag from the argument means integration failed inside it; the failure is passed
			// up with the partly rewritten copy.
			if (f.flag) {
				return new StepTermPair(null, term, true);
			}
			if (f.step != null) {
				return new StepTermPair(f.step, term, false);
			} else {
				return new StepTermPair(null, this, false);
			}
		} else {
			// As in expandSymbol, the mark is cleared on this instance while the copy made above
			// keeps it.
			integral = (false);
			if (term.negative) {
				term.negative = false;
				// ∫-f = (-1)·∫f. The copy still carries the integral mark, so a later step
				// integrates it.
				node = new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
						new NumberNode(true, 1, true), term}), false);
				step = new OutputItem(Messages.getString("general_138"), null, StepType.Text, "=",
						Messages.getString("general_117"));
				return new StepTermPair(step, node, false);
			} else if (output.functionName.equals("sqrt")) {
				node = new OperatorNode(false, "^", Lists.toList(new MathNode[]{output.argument,
						new OperatorNode(false, "÷", Lists.toList(new MathNode[]{new NumberNode(false, 1),
								new NumberNode(false, 2)}), false)}), false);
				node.integral = true;
				node.variable = term.variable;
				step = new OutputItem(Messages.getString("general_136"), null, StepType.Text, "=",
						Messages.getString("general_76"));
				return new StepTermPair(step, node, false);
			} else if (output.functionName.equals("log")) {
				// Change of base: log(a) becomes ln(a)/ln(10), still marked for integration over
				// the same variable and coloured.
				node = new OperatorNode(false, "÷", Lists.toList(new MathNode[]{new FunctionCall(false, "ln",
						output.argument, false), new FunctionCall(false, "ln", new NumberNode(false,
						10), false)}), false);
				node.integral = true;
				node.variable = term.variable;
				node.colored = true;
				step = new OutputItem(Messages.getString("general_139"), null, StepType.Text, "=",
						Messages.getString("general_140"));
				return new StepTermPair(step, node, false);
			} else if (!output.differentiate(x, false).flag) {
				term.integral = false;
				node = new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{term,
						new SubtermNode(false, null, x, null, true)}), false);
				step = new OutputItem(Messages.getString("functionnode_7"), null, StepType.Text, "=",
						Messages.getString("functionnode_8"));
				return new StepTermPair(step, node, false);
			} else if (ExpressionSteps.hasMatchingTerm(output.argument, x)) {
				term.integral = false;
				// The table applies only when the argument is the bare variable: no prefix, no
				// exponent, no sign. For example sin(x) qualifies but sin(2x) or sin(x²) go to
				// substitution.
				if (output.argument instanceof SubtermNode
						&& ((SubtermNode) output.argument).base.matches(x)
						&& !((SubtermNode) output.argument).hasPrefix()
						&& !((SubtermNode) output.argument).hasExponent()
						&& !output.argument.negative) {
					String title;
					switch (output.functionName) {
						case "sin" :
							// ∫sin x = -cos x: output is renamed and term, the same object,
							// receives the minus sign.
							output.functionName = "cos";
							title = Messages.getString("functionnode_9");
							term.negative = true;
							break;
						case "cos" :
							output.functionName = "sin";
							title = Messages.getString("functionnode_10");
							break;
						case "tan" :
							output.functionName = "cos";
							// ∫tan x = -ln|cos x|: output is renamed to cos before being nested in
							// abs and a negative ln.
							term = new FunctionCall(true, "ln", new FunctionCall(false, "abs", term,
									false), false);
							title = Messages.getString("functionnode_11");
							break;
						case "asin" :
							// ∫asin x = x·asin x + √(1 - x²). The negative SubtermNode supplies
							// the minus under the root.
							term = new ParenthesisNode(false, new OperatorNode(false, "+",
									Lists.toList(new MathNode[]{
											new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
													output.argument, term}), false),
											new FunctionCall(false, "sqrt", new OperatorNode(false, "+",
													Lists.toList(new MathNode[]{
															new NumberNode(false, 1),
															new SubtermNode(true, null, x,
																	new NumberNode(false, 2))}),
													false), false)}), false),
									false);
							title = Messages.getString("functionnode_12");
							break;
						case "acos" :
							// ∫acos x = x·acos x - √(1 - x²), with the minus carried by the
							// negative sqrt node.
							term = new ParenthesisNode(false, new OperatorNode(false, "+",
									Lists.toList(new MathNode[]{
											new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
													output.argument, term}), false),
											new FunctionCall(true, "sqrt", new OperatorNode(false, "+",
													Lists.toList(new MathNode[]{
															new NumberNode(false, 1),
															new SubtermNode(true, null, x,
																	new NumberNode(false, 2))}),
													false), false)}), false),
									false);
							title = Messages.getString("functionnode_13");
							break;
						case "atan" :
							// ∫atan x = x·atan x + ((-1)/(-2))·(-ln(1 + x²)). The two negative
							// constants make one half, and the negative ln gives x·atan x - ½ln(1
							// + x²).
							term = new ParenthesisNode(false, new OperatorNode(false, "+",
									Lists.toList(new MathNode[]{
											new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
													output.argument, term}), false),
											new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
													new OperatorNode(false, "÷", Lists.toList(
															new MathNode[]{new NumberNode(true, 1),
																	new NumberNode(true, 2)}), false),
													new FunctionCall(true, "ln", new OperatorNode(false,
															"+", Lists.toList(new MathNode[]{
																	new NumberNode(false, 1),
																	new SubtermNode(false, null, x,
																			new NumberNode(false, 2))}),
															false), false)}), false)}), false),
									false);
							title = Messages.getString("functionnode_14");
							break;
						case "ln" :
							// ∫ln x = x·ln x - x, built with a fresh ln node and a negative x
							// term.
							term = new ParenthesisNode(false, new OperatorNode(false, "+",
									Lists.toList(new MathNode[]{
											new OperatorNode(false, "⋅", Lists.toList(new MathNode[]{
													output.argument,
													new FunctionCall(false, "ln", output.argument,
															false)}), false),
											new SubtermNode(true, null, x, null)}), false), false);
							title = Messages.getString("functionnode_15");
							break;
						// Bare-variable percent, factorial and absolute value reach here, because
						// square root and log were rewritten earlier.
						default :
							throw new CalculationException(
									ErrorCode.NonIntegrateableFunctionFound);
					}
					term.setColor();
					step = new OutputItem(title, null, StepType.Text, "=");
					return new StepTermPair(step, term, false);
				} else {
					// A compound argument that still matches x is passed to substitution, with the
					// unmarked function and its argument.
					return Messages.integrateBySubstitution(term, output.argument, x);
				}
			}
			// The argument depends on x but no match was found, so the node is returned with flag
			// true to signal failure.
			return new StepTermPair(null, this, true);
		}
	}

	/**
	 * Defers to the argument, the only place a variable can appear.
	 */
	@Override
	public double variableIndex() {
		return argument.variableIndex();
	}

	/**
	 * Dependency test rather than a derivative. The flag reports whether the argument, or this
	 * whole node, matches var. When the argument answers true without an expression, this node is
	 * reported in its place.
	 */
	@Override
	public FlaggedExpression differentiate(MathNode var, boolean sq) {
		MathNode term = this;
		FlaggedExpression r = argument.differentiate(var, sq);
		if (r.flag) {
			MathNode node = r.expression;
			return new FlaggedExpression(true, node != null ? node : term);
		} else {
			if (matches(var)) {
				return new FlaggedExpression(true, null);
			} else {
				return new FlaggedExpression(false, null);
			}
		}
	}

	/**
	 * Structural equality: same name, matching argument, and the same sign and derivative flags.
	 * Colour, integral mark and variable are ignored, so a coloured sin(x) matches a plain one.
	 */
	@Override
	public boolean matches(MathNode e) {
		if (e == null) {
			return false;
		}
		if (e instanceof FunctionCall) {
			FunctionCall f = (FunctionCall) e;
			if (f.functionName.equals(functionName) && f.argument.matches(argument)
					&& f.negative == negative && f.derivative == derivative) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders in operand-aware mode and, when this node is coloured, wraps the output in \color
	 * with the configured highlight colour.
	 */
	@Override
	public String toLatex() throws CalculationException {
		String latex = formatLatex(true);
		if (colored) {
			return "\\color{" + Settings2.instance.highlightColor + "}{" + latex + "}";
		}
		return latex;
	}

	/**
	 * Builds the valid range of the variable for this node, starting from the argument's range.
	 * Trig functions cannot be bounded and throw. Square root and logarithms add a bound from
	 * solving an inequality on the argument, and the other functions keep the argument's range.
	 */
	@Override
	public Range getDomain(SymbolNode variable)
			throws CalculationException {
		variable = variable != null ? new SymbolNode(variable) : null;
		Range range = argument.getDomain(variable);
		switch (functionName) {
			case "sin" :
			case "cos" :
			case "tan" :
			case "asin" :
			case "acos" :
			case "atan" :
				throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
			// These functions place no extra restriction here, so the argument's range is returned
			// as it is.
			case "%" :
			case "!" :
			case "abs" :
				break;
			case "sqrt" :
				// Only an argument that depends on the variable constrains it; a constant operand
				// adds nothing.
				if (argument.differentiate(variable, false).flag) {
					TermsWithSet chunk = Messages.solveInequality(argument, new NumberNode(false, 0), "≥",
							variable);
					// A result marked done is treated as unbuildable and aborts, rather than being
					// converted into a bound.
					if (chunk.done) {
						throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
					}
					// Only the first solution node becomes a bound. The ValueFlag is true for this
					// non-strict ≥ case and false for the strict > cases of log and ln below.
					if (!chunk.nodes.isEmpty()) {
						range.addBounds(Lists.toList(new ValueFlag[]{new ValueFlag(new NumericTerm((Double) null,
								chunk.nodes.get(0)), true)}));
					}
				}
				break;
			case "log" :
				if (argument.differentiate(variable, false).flag) {
					TermsWithSet chunk = Messages.solveInequality(argument, new NumberNode(false, 0), ">",
							variable);
					if (chunk.done) {
						throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
					}
					if (!chunk.nodes.isEmpty()) {
						range.addBounds(Lists.toList(new ValueFlag[]{new ValueFlag(new NumericTerm((Double) null,
								chunk.nodes.get(0)), false)}));
					}
				}
				break;
			case "ln" :
				if (argument.differentiate(variable, false).flag) {
					TermsWithSet chunk = Messages.solveInequality(argument, new NumberNode(false, 0), ">",
							variable);
					if (chunk.done) {
						throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
					}
					if (!chunk.nodes.isEmpty()) {
						range.addBounds(Lists.toList(new ValueFlag[]{new ValueFlag(new NumericTerm((Double) null,
								chunk.nodes.get(0)), false)}));
					}
				}
				break;
			// An unknown function name reaches this branch and is reported with the LaTeX
			// rendering error code.
			default :
				throw new CalculationException(ErrorCode.latexRenderingError);
		}
		return range;
	}

	/**
	 * A function of a constant is constant, so the answer comes from the argument.
	 */
	@Override
	public boolean isConstant() {
		return argument.isConstant();
	}

	/**
	 * Clears colour through the whole subtree; setColor below marks only this node.
	 */
	@Override
	public void clearColor() {
		colored = false;
		argument.clearColor();
	}

	@Override
	public void setColor() {
		colored = true;
	}

	/**
	 * Replaces any subtree matching pattern with replacement. A match on the whole node returns
	 * the replacement instance itself, not a copy. Otherwise the argument is substituted inside a
	 * copy, so this node is left unchanged.
	 */
	@Override
	public MathNode substitute(MathNode pattern, MathNode replacement,
			boolean similar) throws CalculationException {
		FunctionCall e = new FunctionCall(this);
		MathNode f;
		if (matches(pattern)) {
			return replacement;
		}
		// Nested substitution is always done with similar false, so simplification runs at most
		// once, at this level.
		e.argument = e.argument.substitute(pattern, replacement, false);
		// With similar set, the rebuilt node is passed through Messages.simplify before being
		// returned.
		if (similar) {
			f = Messages.simplify(e, true, false, false).expression;
		} else {
			f = e;
		}
		return f;
	}

	@Override
	public String toString() {
		// Debug text: a pending derivative adds ', an integral adds $, so a negative marked sine
		// prints as FunctionNode'(-sin:…).
		return "FunctionNode"
				+ (derivative ? "'" : "")
				+ (integral ? "$" : "")
				+ "("
				+ (negative ? "-" : "")
				+ (functionName)
				+ ":"
				+ argument
				+ ")";
	}

}
