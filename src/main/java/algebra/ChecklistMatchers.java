/*
 * Turns the user's raw input strings into Suggestion objects for guided calculations. Each public
 * match method copies the input, checks that it holds the expected number of strings, and parses
 * each one. Each accepted string, either as typed or re-rendered as LaTeX, goes into a map under
 * fixed key names; the first input that fails any check makes the method return null. Methods that
 * take two or three inputs fill their slots in a set order and use hasKey to skip slots already
 * filled, so a role is matched by content more than by position. Most methods attach a local
 * Evaluable that captures the item parameter. When apply runs, it reads the stored strings back
 * from the Suggestion under the same key names and passes them, with item.argument, to a
 * LinearAlgebraSteps method that returns a StepLog.
 */
package algebra;

import algebra.Suggestion.CalculationItem;
import java.util.ArrayList;
import java.util.HashMap;
import app.helpers.TextBuilders;

/**
 * Contextual suggestion matchers that inspect calculation text and produce guided builders.
 */
public class ChecklistMatchers {

	/**
	 * Needs exactly one input. The function text re-rendered by MathUtils.parseAndRender is
	 * preferred. Only when rendering gives null is the raw text kept, and then only if the parsed
	 * node has its integral flag set. The resulting suggestion carries an
	 * IndefiniteIntegralBuilder built from item, not a local solver.
	 */
	public static Suggestion matchIndefiniteIntegral(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		// Copying the caller's list means the loop never iterates over a list the caller could
		// still be changing. The same copy opens every match method.
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		// RequiredInput is the exact number of strings this checklist takes. Both the input-count
		// gate and the final map-size gate compare against it.
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		// args.size() is an int, so RequiredInput is unboxed and the two are compared by value.
		// Any other input count goes straight to the final return of null.
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedIntegralFunction = MathUtils.parseAndRender(arg, true);
				// A non-null render is stored in place of the raw text, so later steps see the
				// normalised form of the function.
				if (formattedIntegralFunction != null) {
					addKeys.put("IndefiniteIntegralFunction", formattedIntegralFunction);
				}
				// Parse integral expression
				else if (expression != null && expression.integral) {
					// Fallback for text that does not render but still parses to a node marked as
					// an integral; the string is kept exactly as the user typed it.
					addKeys.put("IndefiniteIntegralFunction", arg);
				}
				// Parse disabled
				else {
					// One input that neither renders nor parses as an integral rejects the whole
					// suggestion. The parse result is read only in the else-if branch, so a null
					// expression cannot reach the field access there.
					return null;
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// With one input and one fixed key, reaching this point means the map holds
				// exactly one entry. The builder receives item directly, and item is not checked
				// for null at this point.
				return new Suggestion("f_uin", addKeys, fastForward,
						new IndefiniteIntegralBuilder(item));
			}
		}

		return null;
	}

	/**
	 * Accepts one input that parses to a MatrixNode which MathUtils.isNumericMatrix approves. The
	 * text is stored as typed, not re-rendered, under MatrixDeterminantMatrix.
	 */
	public static Suggestion matchMatrixDeterminant(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Parse matrix
				if (expression != null && expression instanceof MatrixNode
						&& MathUtils.isNumericMatrix((MatrixNode) expression)) {
					// instanceof is already false for a null node, so any text that fails to parse
					// lands in the rejecting else branch.
					addKeys.put("MatrixDeterminantMatrix", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class MatrixDeterminantSolver implements Evaluable {
				/**
				 * The local solver captures the method's item parameter. It is effectively final,
				 * so every call to apply sees the same item that was passed to the matcher.
				 */
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					// The null check on item runs only when apply is called, not at match time. A
					// suggestion built with a null item is therefore returned normally and throws
					// MismatchedCASCalculationAndKeyFound only once it is applied. The same guard
					// opens most solvers in this file.
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("MatrixDeterminantMatrix");
					// Reads back the text stored under the same key the matcher wrote;
					// getRequiredInput is used because this key is always present for this
					// checklist.
					return LinearAlgebraSteps.explainComparison(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_d", addKeys, fastForward,
						new MatrixDeterminantSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts a single matrix that may be written raised to a power of minus one. The power is
	 * stripped, the base matrix is checked, and the base is saved as LaTeX, so the stored string
	 * never carries the exponent.
	 */
	public static Suggestion matchMatrixInverse(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse power minus one
				if (expression instanceof OperatorNode) {
					// Only a two-operand power whose exponent Simplifier2.isNegativeOne accepts is
					// unwrapped. Any other operator node, or a power with a different exponent, is
					// left as it is and then fails the MatrixNode test below.
					OperatorNode powerExpression = (OperatorNode) expression;
					if (powerExpression.operator.equals("^")
							&& powerExpression.operands.size() == 2
							&& Simplifier2.isNegativeOne(powerExpression.operands.get(1))) {
						// From here on, expression is the base of the power. For example, a matrix
						// raised to minus one is checked and saved exactly as the bare matrix
						// would be.
						expression = powerExpression.operands.get(0);
					}
				}

				// Parse matrix
				Boolean validMatrix = expression != null && expression instanceof MatrixNode
						&& MathUtils.isNumericMatrix((MatrixNode) expression)
						&& ExpressionSteps.hasNoZeroLines((MatrixNode) expression)
						&& !((MatrixNode) expression).vertical;

				// validMatrix needs all four tests to pass. The matrix must be a MatrixNode,
				// numeric, have no zero lines according to ExpressionSteps.hasNoZeroLines, and not
				// have its vertical flag set. The && chain stops at the first failure, so the
				// casts only run on a real MatrixNode.
				if (validMatrix) {
					// The node is re-formatted rather than storing arg, which drops the minus-one
					// exponent when the input was written as a power.
					String toSave = expression.formatLatex(false);
					addKeys.put("MatrixInverseMatrix", toSave);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class MatrixInverseSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("MatrixInverseMatrix");
					// The stored LaTeX of the base matrix is what LinearAlgebraSteps.expandTerms
					// receives, together with the item's argument.
					return LinearAlgebraSteps.expandTerms(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_i", addKeys, fastForward,
						new MatrixInverseSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts any single input whose parsed form MathUtils.containsMatrix reports as holding a
	 * matrix. The text is kept unchanged under SimplifyMatricesTerm.
	 */
	public static Suggestion matchSimplifyMatrices(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Parse expression
				if (MathUtils.containsMatrix(expression)) {
					// The original string is stored, not a re-rendered one, so the solver
					// re-parses the user's own text.
					addKeys.put("SimplifyMatricesTerm", arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class SimplifyMatricesSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String term = suggestion.getRequiredInput("SimplifyMatricesTerm");
					// LinearAlgebraSteps.simplifyRationalTerms produces the step log from the raw
					// term and item.argument.
					return LinearAlgebraSteps.simplifyRationalTerms(term, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_c", addKeys, fastForward,
						new SimplifyMatricesSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one relation whose operator is anything other than "=", so plain equations are left
	 * to matchEquation. The raw relation is stored under SolveInequationRelation.
	 */
	public static Suggestion matchInequation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse inequation
				if (expression != null && expression instanceof RelationNode
						&& !((RelationNode) expression).operator.equals("=")) {
					// The cast is reached only after the instanceof test succeeds, so the operator
					// read cannot fail on a non-relation node.
					addKeys.put("SolveInequationRelation", arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class InequationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("SolveInequationRelation");
					// The stored relation is parsed a second time at apply time only to list its
					// variable names.
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					// The first variable name found is solved for. A relation with no variables
					// falls back to "x"; for a relation in y and z, whichever name
					// Messages.variableNames returns first is used.
					String variable = variables.size() == 0 ? "x" : variables.get(0);
					// The suggestion's own name goes to solveEquation, the same entry point
					// matchEquation uses, so that value is what sets the two apart in the call.
					return LinearAlgebraSteps.solveEquation(expression,
							new SymbolNode(false, variable), suggestion.name, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// The suggestion code passed here is the one apply later forwards through
				// suggestion.name.
				return new Suggestion("eq_ieq", addKeys, fastForward,
						new InequationSolver());
			}
		}

		return null;
	}

	/**
	 * Needs exactly two inputs for a straight: a point plus either a second point or a directional
	 * vector. Each input is classified by trying the point slot, then the second-point slot, then
	 * the vector slot. An input whose dimension differs from the one already recorded is skipped
	 * rather than stored, so the map then stays short and the final size check returns null.
	 */
	public static Suggestion matchStraightEquation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		// vectorType stays Dimension.Invalid throughout. Each MathUtils.parseType call here is
		// made with Invalid as its second argument and counts as a point when the result is
		// anything other than Invalid.
		Dimension vectorType = Dimension.Invalid;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			// currentDimension is 0 until the first accepted input sets it; later inputs must
			// agree with it.
			Integer currentDimension = 0;
			// Example: for a point followed by a one-row matrix, the first input takes
			// StraightEquationCreationPoint and records its dimension. The second finds that slot
			// taken, fails the point test for the second point, and goes to the directional-vector
			// slot.
			for (String arg : args) {
				String key = "StraightEquationCreationPoint";
				// Parse point
				if (!hasKey(key, addKeys) && MathUtils.parseType(arg, vectorType) != vectorType) {
					// The point's dimension comes from MathUtils.classifyType and is compared with
					// the one recorded from an earlier input.
					Integer dimension = MathUtils.classifyType(arg);
					// Either this is the first input, which sets the dimension, or it must match
					// the recorded value to continue.
					if (currentDimension == 0 || currentDimension == dimension) {
						currentDimension = dimension;
					} else {
						// continue skips the put below, so the mismatched point is dropped. The
						// map then has fewer than two entries, and the suggestion is rejected at
						// the final size check.
						continue;
					}
				}
				// Parse second point
				else {
					// Reached when the first-point slot is taken or the input does not parse as a
					// point. The second-point slot is tried next.
					key = "StraightEquationCreationPoint2";
					// If the second-point slot is taken, or the input is not a point, the
					// directional-vector slot is the last option.
					if (hasKey(key, addKeys)
							|| !(MathUtils.parseType(arg, vectorType) != vectorType)) {
						// If the directional-vector slot is also taken, the input fits no role and
						// the whole match fails at once.
						key = "StraightEquationCreationDirectionalVector";
						if (hasKey(key, addKeys)) {
							// Two inputs that both resolve to the directional-vector slot end
							// here.
							return null;
						} else {
							// The vector is read from the parsed node's shape, not from parseType.
							MathNode expression = Lists.parseExpression(arg);
							// A non-matrix or unparsable input gives null dimensions here.
							IntegerPair dimensions = expression != null && (expression instanceof MatrixNode)
									? ((MatrixNode) expression).getDimensions() : null;
							// Only a matrix whose first dimension is 1 counts as a vector.
							// Anything else is skipped without storing, which leaves the map too
							// small.
							if (dimensions == null || dimensions.first != 1) {
								continue;
							}
							// Validate vector dimensions identical
							Integer dimension = dimensions.second;
							// A vector that comes first records the dimension itself, so the point
							// that follows is checked against it.
							if (currentDimension == 0) {
								currentDimension = dimension;
							} else if (currentDimension == dimension) {
								currentDimension = dimensions.second;
							} else {
								continue;
							}

						}
					}
					// Validate vector dimensions identical
					else {
						// Second-point path: the second point is classified the same way as the
						// first and must agree with the recorded dimension.
						Integer dimension = MathUtils.classifyType(arg);
						if (currentDimension == 0 || currentDimension == dimension) {
							currentDimension = dimension;
						} else {
							continue;
						}
					}

				}
				// No error with new point
				addKeys.put(key, arg);
			}

			// Create builder
			class StraightEquationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					// Every slot is read with findInput because only two of the three keys exist;
					// the one not filled is passed to lineSteps as whatever findInput returns for
					// a missing key.
					String point = suggestion.findInput("StraightEquationCreationPoint");
					String directionalVector = suggestion
							.findInput("StraightEquationCreationDirectionalVector");
					String point2 = suggestion.findInput("StraightEquationCreationPoint2");
					return LinearAlgebraSteps.lineSteps(point, directionalVector, point2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// The size check is what rejects inputs that were skipped by a continue above. For
				// example, two points of different dimensions leave one entry, so no suggestion is
				// made.
				return new Suggestion("v_s", addKeys, fastForward,
						new StraightEquationSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one vector, written either bare or inside an abs function call. The inner vector is
	 * stored as LaTeX, so both forms produce the same stored value.
	 */
	public static Suggestion matchAbsoluteVector(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				// Parse absolute value
				FunctionCall absolute = matrixNode != null && (matrixNode instanceof FunctionCall)
						&& "abs".equals(((FunctionCall) matrixNode).functionName)
								? ((FunctionCall) matrixNode) : null;
				// absolute is non-null only for a FunctionCall named exactly "abs". For any other
				// node the argument stays null and the node is checked unchanged.
				MathNode absoluteArgument = absolute != null ? absolute.argument : null;
				if (absoluteArgument != null) {
					// Unwrapping here lets the vector test below see the inside of the abs call
					// rather than the call itself.
					matrixNode = absoluteArgument;
				}

				// The vector test runs on the unwrapped node, or on the original node when there
				// was no abs wrapper.
				Boolean hasMatrix = MathUtils.isVector(matrixNode);

				// Parse vector
				if (hasMatrix) {
					// The formatted inner node is stored rather than arg, so the abs wrapper never
					// reaches the solver.
					addKeys.put("AbsoluteVectorVector", matrixNode.formatLatex(false));
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class AbsoluteVectorSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("AbsoluteVectorVector");
					return LinearAlgebraSteps.absoluteValueSteps(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_abs", addKeys, fastForward,
						new AbsoluteVectorSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one expression in a single variable that passes three ExpressionSteps checks, and
	 * stores it raw under CompleteSquareTerm. valid starts false, so failing any gate rejects the
	 * input.
	 */
	public static Suggestion matchCompleteSquare(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				Boolean valid = false;
				// First gate: the expression is non-null, Messages.isSingleVariable accepts it,
				// and collectLikeTerms called with 2.0 and the shown flag set reports its flag as
				// true. && stops at the first false, so later calls never see a null expression.
				if (expression != null && Messages.isSingleVariable(expression)
						&& ExpressionSteps.collectLikeTerms(expression, 2D, true, true, false, true).flag) {
					ArrayList<String> variables = Messages.variableNames(expression);
					// The variable list must hold exactly one name; that name is wrapped as a
					// SymbolNode for the two checks that follow.
					if (variables.size() == 1) {
						SymbolNode variable = new SymbolNode(false, variables.get(0));
						// Both checks must hold: findBestTerm for that variable must report the
						// value 2.0, and splitByVariable must return exactly two results.
						valid = ExpressionSteps.findBestTerm(variable, expression).value == 2D
								&& ExpressionSteps.splitByVariable(expression, variable).results.size() == 2;
					}
				}
				// Any failed gate leaves valid false, and the whole match is rejected.
				if (valid) {
					addKeys.put("CompleteSquareTerm", arg);
				} else {
					return null;
				}
			}

			// Create builder
			class CompleteSquareSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String term = suggestion.getRequiredInput("CompleteSquareTerm");
					return LinearAlgebraSteps.functionSteps(term, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_add", addKeys, fastForward,
						new CompleteSquareSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that parses to a NumberNode whose value MathUtils.isFinite reports as
	 * false; other inputs return null. The raw text is stored under DecimalToFractionDecimal.
	 */
	public static Suggestion matchDecimalToFraction(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// The cast to NumberNode happens only after the null and instanceof tests succeed.
				Boolean valid = expression != null && expression instanceof NumberNode
						&& !MathUtils.isFinite(((NumberNode) expression).value);

				if (valid) {
					addKeys.put("DecimalToFractionDecimal", arg);
				}
				// Parse failed
				else {
					return null;
				}
			}

			// Create builder
			class DecimalToFractionSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("DecimalToFractionDecimal");
					// LinearAlgebraSteps.explainDivision receives the stored number text and
					// item.argument.
					return LinearAlgebraSteps.explainDivision(x, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_num", addKeys, fastForward,
						new DecimalToFractionSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one definite integral: a ParameterFunctionNode named "int" with exactly two
	 * parameters whose integrand MathUtils.isSimpleExpression accepts. The raw text is stored, and
	 * a DefiniteIntegralBuilder replaces a local solver.
	 */
	public static Suggestion matchDefiniteIntegral(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Parse only definite integral symbolically
				ParameterFunctionNode function = expression != null
						&& (expression instanceof ParameterFunctionNode)
						&& ((ParameterFunctionNode) expression).functionName.equals("int")
						&& ((ParameterFunctionNode) expression).parameters.size() == 2
								? ((ParameterFunctionNode) expression)
								: null;
				// integrand is non-null only when function matched above and its argument passes
				// the simplicity test, so a single null check below covers every failing case.
				MathNode integrand = function != null && MathUtils.isSimpleExpression(function.argument)
						? function.argument : null;
				if (integrand != null) {
					// The whole integral text is stored, bounds included, not just the integrand
					// that was checked.
					addKeys.put("DefiniteIntegralFunction", arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// As with the indefinite integral, the builder takes item directly, with no null
				// check at this point.
				return new Suggestion("f_din", addKeys, fastForward,
						new DefiniteIntegralBuilder(item));
			}
		}

		return null;
	}

	public static Suggestion matchFractionToDecimal(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				Boolean success = expression != null && expression instanceof OperatorNode
						&& ((OperatorNode) expression).operator.equals("\u00F7")
						&& ((OperatorNode) expression).operands.size() == 2;

				if (success) {
					// Both operands go through the same sign check. Because of the && on the next
					// statement, the denominator is only checked when the numerator passed.
					Boolean valid = MathUtils.isSignConstrained(((OperatorNode) expression).operands.get(0), false,
							false);
					// One failed operand rejects the input; partial acceptance is not possible.
					valid = valid && MathUtils.isSignConstrained(((OperatorNode) expression).operands.get(1),
							false, false);

					if (valid) {
						addKeys.put("FractionToDecimalFraction", arg);
					}
					// Parse failure
					else {
						return null;
					}
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class FractionToDecimalSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("FractionToDecimalFraction");
					// LinearAlgebraSteps.divisionWithoutRemainder produces the steps from the
					// stored fraction text.
					return LinearAlgebraSteps.divisionWithoutRemainder(x, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_fra", addKeys, fastForward,
						new FractionToDecimalSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one equation and splits it into two functions, the left side stored as
	 * FunctionCutsFunction1 and the right side as FunctionCutsFunction2, both as LaTeX. It uses
	 * the same key names and code as matchFunctionCuts but a FunctionCutsBuilder, so either way of
	 * entering two functions leads to the same checklist keys.
	 */
	public static Suggestion matchCutsByEquation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				Boolean valid = false;
				MathNode expression = Lists.parseExpression(arg);
				// A non-relation node or a null parse leaves equation null, and the check on the
				// next statement then fails.
				RelationNode equation = expression instanceof RelationNode ? (RelationNode) expression : null;

				// Parse equality has to be single function
				valid = equation != null && equation.operator.equals("=")
						&& MathUtils.isSimpleExpression(equation.left);
				// Only an "=" relation whose left side MathUtils.isSimpleExpression accepts gets
				// this far. The left side is stored before the right side is checked.
				if (valid) {
					addKeys.put("FunctionCutsFunction1", equation.left.formatLatex(false));
					// valid is reused for the right side. If the right side fails, the left-side
					// entry already stored is thrown away together with the map when null is
					// returned.
					valid = MathUtils.isSimpleExpression(equation.right);
					if (valid) {
						addKeys.put("FunctionCutsFunction2", equation.right.formatLatex(false));
					}
				}

				// There is no final size check in this method. A single passing input always
				// stores both keys, so the suggestion built just after this point holds exactly
				// two entries.
				if (!valid) {
					return null;
				}
			}

			// Create builder
			return new Suggestion("f_cut", addKeys, fastForward, new FunctionCutsBuilder(item));
		}

		return null;
	}

	/**
	 * Needs exactly two inputs that MathUtils.isNonZeroLiteral accepts with its flag true. The
	 * first goes to GreatestCommonDivisorInteger1 and the second to GreatestCommonDivisorInteger2.
	 * Example: for inputs 12 and 18, 12 fills Integer1; 18 then finds Integer1 taken, passes the
	 * same check, and fills Integer2.
	 */
	public static Suggestion matchGreatestCommonDivisor(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Each input starts by trying the first slot; hasKey moves the second input on to
				// the next one.
				String key = "GreatestCommonDivisorInteger1";

				// Parse first integer
				if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
					// Reached when the first slot is taken or the literal check failed. If the
					// check failed, it fails again here on the same node, so a bad first input is
					// rejected rather than parked in the second slot.
					key = "GreatestCommonDivisorInteger2";
					// Parse second integer
					if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
						// A third slot does not exist, so an input that fits neither slot rejects
						// the match.
						return null;
					}
				}

				// key holds whichever slot the cascade settled on, and the raw text is stored
				// there.
				addKeys.put(key, arg);
			}

			// Create builder
			class GreatestCommonDivisorSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("GreatestCommonDivisorInteger1");
					String y = suggestion.getRequiredInput("GreatestCommonDivisorInteger2");
					// LinearAlgebraSteps.fractionOperation receives the two integers in input
					// order, together with item.argument.
					return LinearAlgebraSteps.fractionOperation(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_ggt", addKeys, fastForward,
						new GreatestCommonDivisorSolver());
			}
		}

		return null;
	}

	/**
	 * Same slot cascade as matchGreatestCommonDivisor, but under LeastCommonMultiple keys: two
	 * literals that isNonZeroLiteral accepts, stored in input order.
	 */
	public static Suggestion matchLeastCommonMultiple(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// The first input that passes fills LeastCommonMultipleInteger1; the second moves
				// on because hasKey finds that slot taken.
				String key = "LeastCommonMultipleInteger1";

				// Parse first integer
				if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
					key = "LeastCommonMultipleInteger2";
					// Parse second integer
					if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
						// Either a failed literal check or a second input with both slots taken
						// ends the match here.
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class LeastCommonMultipleSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("LeastCommonMultipleInteger1");
					String y = suggestion.getRequiredInput("LeastCommonMultipleInteger2");
					// LinearAlgebraSteps.leastCommonMultiple receives the two integers in input
					// order.
					return LinearAlgebraSteps.leastCommonMultiple(x, y, item.argument);
				}
			}

			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_kgv", addKeys, fastForward,
						new LeastCommonMultipleSolver());
			}
		}

		return null;
	}

	/**
	 * Matches two points, or a point and an incline, of a linear function.
	 */
	public static Suggestion matchLinearFunction(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		// invalidDimension is compared with each parseType result; anything else counts as a valid
		// point.
		Dimension invalidDimension = Dimension.Invalid;
		// Points are checked with Dimension.D2 passed to MathUtils.parseType, which sets this
		// apart from the three-dimensional point checks later in the file.
		Dimension s = Dimension.D2;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// Slots are tried in the order first point, second point, incline. With two
				// inputs, the second point is only used once the first is filled, so the valid
				// pairs are two points, or a point and an incline in either order.
				String key = "LinearEquationPoint";
				// Parse point
				if (hasKey(key, addKeys) || MathUtils.parseType(arg, s) == invalidDimension) {
					// An input that fails the point parse fails the second-point parse too, since
					// the call is the same, and so falls through to the incline check.
					key = "LinearEquationPoint2";
					// Parse second point
					if (hasKey(key, addKeys) || MathUtils.parseType(arg, s) == invalidDimension) {
						// The incline must pass MathUtils.isIdentity on its parsed node. Two
						// inputs that both need this slot end in null at the hasKey test.
						key = "LinearEquationIncline";
						// Validate third argument
						if (hasKey(key, addKeys) || !MathUtils.isIdentity(Lists.parseExpression(arg))) {
							return null;
						}
					}
				}

				// The raw text is stored under whichever of the three keys the cascade chose.
				addKeys.put(key, arg);
			}

			// Create builder
			class LinearEquationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					// findInput is used for all three keys because one of them is always missing.
					// The absent one, the second point or the incline, reaches lineThroughPoints
					// as whatever findInput returns for a missing key.
					String x = suggestion.findInput("LinearEquationPoint");
					String y = suggestion.findInput("LinearEquationIncline");
					String z = suggestion.findInput("LinearEquationPoint2");
					return LinearAlgebraSteps.lineThroughPoints(x, y, z, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// Two inputs leave two entries whenever no return null fired, so this check
				// matches the slot logic above.
				return new Suggestion("f_l", addKeys, fastForward,
						new LinearEquationSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.parseAndRender can render, and stores the rendered form
	 * under MonotonicityFunction.
	 */
	public static Suggestion matchMonotonicity(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// Rendering is the only check this matcher makes; no separate parse is done.
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse function
				if (formattedFunction != null) {
					addKeys.put("MonotonicityFunction", formattedFunction);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class MonotonicitySolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("MonotonicityFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// The variable passed to analyzeSignIntervals comes from the rendered
					// function, or defaults to "x" when none is found.
					return LinearAlgebraSteps.analyzeSignIntervals(expression, new SymbolNode(false, x),
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_mon", addKeys, fastForward,
						new MonotonicitySolver());
			}
		}

		return null;
	}

	public static Suggestion matchMultiplyFractions(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Any non-product input returns null in the outer else without any division
				// counting.
				if (MathUtils.isOperator(expression, "\u22C5", -1, false)) {
					OperatorNode operation = ((OperatorNode) expression);
					Integer division = 0;
					// Each operand of the top-level product is tested on its own, using
					// TextBuilders.addToInteger to raise the tally.
					for (MathNode operand : operation.operands) {
						if (MathUtils.isOperator(operand, "\u00F7", 2, false)) {
							division = TextBuilders.addToInteger(division, 1);
						}
					}

					// At least two fraction factors are needed. A product with one fraction, or
					// none, is rejected.
					if (division >= 2) {
						addKeys.put("MultiplyFractionsOperator", arg);
					}
					// Parse failure
					else {
						return null;
					}
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class MultiplyFractionsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("MultiplyFractionsOperator");
					// null is passed as the second argument to explainSteps; matchAddFractions
					// calls a different method, explainStepsWithFlag.
					return LinearAlgebraSteps.explainSteps(expression, null, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_mul", addKeys, fastForward,
						new MultiplyFractionsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs: a function that renders, stored rendered under NormalParentFunction, and a
	 * touch point accepted by MathUtils.isIdentity, stored raw under NormalTouchPoint. The
	 * function slot is tried first for every input, so while it is free, any input that renders is
	 * taken as the function.
	 */
	public static Suggestion matchNormalLine(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedIntegralFunction = MathUtils.parseAndRender(arg, true);
				// Once the function slot is filled, later inputs go only to the touch-point test,
				// even if they also render.
				if (!hasKey("NormalParentFunction", addKeys) && formattedIntegralFunction != null) {
					addKeys.put("NormalParentFunction", formattedIntegralFunction);
				}
				// Parse touch point
				else if (!hasKey("NormalTouchPoint", addKeys) && MathUtils.isIdentity(expression)) {
					// A second touch point, or an input that fits neither role, falls to the else
					// below and rejects the match.
					addKeys.put("NormalTouchPoint", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// NormalParentBuilder takes over from here, built from item just as the integral
				// builders are.
				return new Suggestion("f_nor", addKeys, fastForward,
						new NormalParentBuilder(item));
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isVector approves, and stores the raw text under
	 * NormateVectorVector.
	 */
	public static Suggestion matchNormalizeVector(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				// Parse valid
				Boolean hasMatrix = MathUtils.isVector(matrixNode);
				if (hasMatrix) {
					// The key spelling here must match the getRequiredInput call in the solver
					// below, or apply would not find the vector.
					addKeys.put("NormateVectorVector", arg);
				}
				// Parse failed
				else {
					return null;
				}
			}

			// Create builder
			class NormalizeVectorSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("NormateVectorVector");
					// LinearAlgebraSteps.normalizeVector produces the steps from the raw vector
					// text.
					return LinearAlgebraSteps.normalizeVector(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_n", addKeys, fastForward,
						new NormalizeVectorSolver());
			}
		}

		return null;
	}

	/**
	 * Needs three inputs that each parse as points when Dimension.D3 is passed to parseType; they
	 * fill PlaneEquationCreationPoint1, 2 and 3 in input order. This method declares no checked
	 * exception, and fastForward is false.
	 */
	public static Suggestion matchPlaneEquationFromPoints(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		Dimension d = Dimension.D3;
		ArrayList<String> args = new ArrayList<String>(input);
		// fastForward is false here. The solver below only throws
		// TriedToFastForwardANonFastForwardingChecklist, so this checklist is meant to be worked
		// through rather than applied in one go.
		Boolean fastForward = false;
		Integer RequiredInput = 3;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// The cascade moves each input to the first free point slot. An input that fails
				// the point parse fails all three identical checks and returns null.
				String key = "PlaneEquationCreationPoint1";
				// Parse point
				if (hasKey(key, addKeys) || MathUtils.parseType(arg, d) == invalidDimension) {
					key = "PlaneEquationCreationPoint2";
					// Parse second point
					if (hasKey(key, addKeys) || MathUtils.parseType(arg, d) == invalidDimension) {
						key = "PlaneEquationCreationPoint3";
						// Parse third point
						if (hasKey(key, addKeys) || MathUtils.parseType(arg, d) == invalidDimension) {
							return null;
						}
					}
				}

				// Three inputs that pass leave exactly three distinct keys.
				addKeys.put(key, arg);
			}

			// Create builder; this checklist is never fast-forwarded
			class PlaneEquationFromPointsSolver implements Evaluable {
				/**
				 * apply never computes anything: calling it always throws, whatever the item or
				 * the suggestion.
				 */
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					throw new CalculationException(ErrorCode.TriedToFastForwardANonFastForwardingChecklist);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// The suggestion still carries the points, so a guided flow can read them even
				// though apply cannot be used.
				return new Suggestion("v_efp", addKeys, fastForward,
						new PlaneEquationFromPointsSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isParsable approves, and stores it as
	 * PlaneEquationTransformationPlane. As with plane-from-points, fastForward is false and the
	 * solver only throws.
	 */
	public static Suggestion matchPlaneEquationTransformation(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		// fastForward is false, which goes with the throwing solver below.
		Boolean fastForward = false;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();

		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "PlaneEquationTransformationPlane";
				// Parse plane
				if (!hasKey(key, addKeys) && MathUtils.isParsable(arg)) {
					addKeys.put(key, arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder; this checklist is never fast-forwarded
			class PlaneEquationTransformationSolver implements Evaluable {
				/**
				 * Like the plane-from-points solver, this apply exists only to throw if it is ever
				 * called.
				 */
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					throw new CalculationException(ErrorCode.TriedToFastForwardANonFastForwardingChecklist);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_ce", addKeys, fastForward,
						new PlaneEquationTransformationSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a three-dimensional point, checked with parseType and D3, and a plane, checked with
	 * isParsable, in either order. The point slot is tried first for each input, so an input that
	 * passes both checks is taken as the point while that slot is free.
	 */
	public static Suggestion matchPointInPlane(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// Order example: plane first, then point. The plane fails the point parse and
				// fills PointInPlanePlane; the point then finds the point slot free and fills it.
				String key = "PointInPlanePoint";
				// Parse point
				if (hasKey(key, addKeys)
						|| MathUtils.parseType(arg, Dimension.D3) == Dimension.Invalid) {
					// The plane test is only reached when the point slot is taken or the point
					// parse failed.
					key = "PointInPlanePlane";
					// Parse plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				// Raw text is stored for both roles; neither is re-rendered.
				addKeys.put(key, arg);
			}

			// Create builder
			class PointInPlaneSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("PointInPlanePoint");
					String plane = suggestion.getRequiredInput("PointInPlanePlane");
					// LinearAlgebraSteps.buildPlaneSteps receives the point first and the plane
					// second, whatever order they were typed in.
					return LinearAlgebraSteps.buildPlaneSteps(vector, plane, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_ipe", addKeys, fastForward,
						new PointInPlaneSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a point and a straight with matching dimensions, in either order. The local variable d
	 * carries the dimension from one parse to the next, and each parse both reads and overwrites
	 * it.
	 */
	public static Suggestion matchPointOnStraight(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		// d starts as Invalid, so the first parse runs with no dimension constraint passed in.
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "PointOnStraightPoint";
				// Parse point
				if (hasKey(key, addKeys) || (d = (MathUtils.parseType(arg, d)
						)) == invalidDimension) {
					// Reached either with d freshly set to Invalid by a failed point parse, or
					// with d untouched because hasKey stopped the check before the assignment ran,
					// for example when the point came first and set d.
					key = "PointOnStraightStraight";
					// Parse straight
					// Validate points and vectors have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseSolutionType(arg, d)) != invalidDimension)) {
						// parseSolutionType gets the current d and its result replaces d, so a
						// straight that comes first sets the dimension that the point is later
						// checked against.
						return null;
					}
				}

				// When the straight comes first, the point is parsed against the straight's
				// dimension on the next pass, because d was left set by parseSolutionType.
				addKeys.put(key, arg);
			}

			// Create builder
			class PointOnStraightSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("PointOnStraightPoint");
					String straight = suggestion.getRequiredInput("PointOnStraightStraight");
					return LinearAlgebraSteps.buildLineSteps(vector, straight, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_ips", addKeys, fastForward,
						new PointOnStraightSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs: a numerator that renders, plus either a non-zero literal stored as
	 * PolynomialDivisionZero or a second rendered function stored as
	 * PolynomialDivisionDenominator. The first input that renders takes the numerator slot, so
	 * input order decides which polynomial is divided.
	 */
	public static Suggestion matchPolynomialDivision(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// The render is computed before any slot is chosen and reused by the first branch.
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse formatted function
				if (!hasKey("PolynomialDivisionNumerator", addKeys) && formattedFunction != null) {
					// The numerator is stored rendered, not raw.
					addKeys.put("PolynomialDivisionNumerator", formattedFunction);
				}
				// Parse constant
				else if (!hasKey("PolynomialDivisionZero", addKeys)
						&& MathUtils.isNonZeroLiteral(expression, true)) {
					// The literal is stored raw, and only while the numerator slot is filled or
					// the input did not render.
					addKeys.put("PolynomialDivisionZero", arg);
				}
				// Parse formatted function
				else {
					// Same call on the same text as above, made again for the denominator slot.
					formattedFunction = MathUtils.parseAndRender(arg, true);
					if (!hasKey("PolynomialDivisionDenominator", addKeys) && formattedFunction != null) {
						// The denominator is filled only when the input renders and neither the
						// numerator slot nor the literal test took it.
						addKeys.put("PolynomialDivisionDenominator", formattedFunction);
					}
					// Parse disabled
					else {
						// A second denominator, or an input that neither renders nor passes the
						// literal test, rejects the match.
						return null;
					}
				}
			}

			// Create builder
			class PolynomialDivisionSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String numerator = suggestion.getRequiredInput("PolynomialDivisionNumerator");
					// Exactly one of PolynomialDivisionZero and PolynomialDivisionDenominator is
					// present, so both are looked up with findInput.
					String zero = suggestion.findInput("PolynomialDivisionZero");
					String denominator = suggestion.findInput("PolynomialDivisionDenominator");
					// polynomialDivision receives whichever of the literal and the denominator was
					// given, with the other slot's lookup result in its place.
					return LinearAlgebraSteps.polynomialDivision(numerator, zero, denominator, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_pd", addKeys, fastForward,
						new PolynomialDivisionSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isIdentity approves, and stores it raw under
	 * PrimeFactorisationNumeric.
	 */
	public static Suggestion matchPrimeFactorisation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				// The variable name matrixNode notwithstanding, the only test here is
				// MathUtils.isIdentity on the parsed node.
				Boolean hasNumber = MathUtils.isIdentity(matrixNode);
				if (hasNumber) {
					addKeys.put("PrimeFactorisationNumeric", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class PrimeFactorisationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("PrimeFactorisationNumeric");
					// LinearAlgebraSteps.explainSimplification produces the steps from the stored
					// number text.
					return LinearAlgebraSteps.explainSimplification(x, item.argument);
				}
			}

			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_fac", addKeys, fastForward,
						new PrimeFactorisationSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a straight, checked with parseSolutionType and D3, and a plane, checked with
	 * isParsable, in either order. The straight slot is tried first for each input.
	 */
	public static Suggestion matchRelationOfPlaneAndStraight(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// If an input also passes isParsable, it is still taken as the straight while that
				// slot is free, because the straight test runs first.
				String key = "RelationOfPlaneAndStraightStraight";
				// Parse straight
				if (hasKey(key, addKeys) || MathUtils.parseSolutionType(arg, Dimension.D3
						) == Dimension.Invalid) {
					// Reached when the straight slot is taken or the straight parse returned
					// Invalid.
					key = "RelationOfPlaneAndStraightPlane";
					// Parse plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class RelationStraightPlaneSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("RelationOfPlaneAndStraightStraight");
					String plane = suggestion.getRequiredInput("RelationOfPlaneAndStraightPlane");
					// This calls vectorCrossProduct with the straight first, the same call
					// matchCutOfPlaneStraight makes.
					return LinearAlgebraSteps.vectorCrossProduct(vector, plane, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_lse", addKeys, fastForward,
						new RelationStraightPlaneSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs that both pass MathUtils.isParsable, stored in input order as
	 * RelationOfPlanesPlane1 and RelationOfPlanesPlane2.
	 */
	public static Suggestion matchRelationPlanes(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// The first input that parses fills plane 1; the second finds it taken and fills
				// plane 2.
				String key = "RelationOfPlanesPlane1";
				// Parse plane
				if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
					// If the first input fails to parse, this repeated isParsable call gets the
					// same text, so the input is rejected rather than stored as plane 2.
					key = "RelationOfPlanesPlane2";
					// Parse second plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class RelationPlanesSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String plane1 = suggestion.getRequiredInput("RelationOfPlanesPlane1");
					String plane2 = suggestion.getRequiredInput("RelationOfPlanesPlane2");
					// explainEquation gets the two planes in input order; matchCutOfPlanes makes
					// the same call.
					return LinearAlgebraSteps.explainEquation(plane1, plane2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_lee", addKeys, fastForward,
						new RelationPlanesSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two straights whose dimensions agree. d carries the dimension found for the first
	 * straight into the check of the second.
	 */
	public static Suggestion matchRelationStraights(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		// d starts as Invalid, so the first straight is parsed without a dimension constraint.
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// The assignment inside the condition stores the parse result in d whenever that
				// part of the condition runs.
				String key = "RelationOfStraightsStraight1";
				// Parse straight
				if (hasKey(key, addKeys) || (d = (MathUtils.parseSolutionType(arg, d)
						)) == invalidDimension) {
					// A failed first parse leaves d as Invalid, so the second-slot check repeats
					// the same call with the same arguments.
					key = "RelationOfStraightsStraight2";
					// Parse second straight
					// Validate points and vectors have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseSolutionType(arg, d)) != invalidDimension)) {
						// For the second input, hasKey stops the first condition before the
						// assignment, so d still holds the first straight's dimension here.
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class RelationStraightsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("RelationOfStraightsStraight1");
					String straight = suggestion.getRequiredInput("RelationOfStraightsStraight2");
					// explainVectorAngle2 receives the two straights in input order.
					return LinearAlgebraSteps.explainVectorAngle2(vector, straight, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_lss", addKeys, fastForward,
						new RelationStraightsSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, stored rendered, or failing that, one whose parsed node
	 * MathUtils.hasNegation accepts, stored raw, under SecondDifferentiationFunction.
	 */
	public static Suggestion matchSecondDerivative(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedFunction = MathUtils.parseAndRender(arg, true);
				// The rendered form is preferred, just as in matchDifferentiation and
				// matchThirdDerivative.
				if (formattedFunction != null) {
					addKeys.put("SecondDifferentiationFunction", formattedFunction);
				}
				// Parse for negation
				else if (MathUtils.hasNegation(expression)) {
					// The raw-text fallback runs only when rendering returned null.
					addKeys.put("SecondDifferentiationFunction", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class SecondDerivativeSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("SecondDifferentiationFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// The flag pair true, false sets this apart from the third derivative's false,
					// true and the curve discussion's false, false; all three call
					// analyseStepwiseSolution.
					return LinearAlgebraSteps.analyseStepwiseSolution(expression, new SymbolNode(false, x), true, false,
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_de2", addKeys, fastForward,
						new SecondDerivativeSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isIdentity approves, and stores it raw under
	 * SetOfDivisorsNumeric.
	 */
	public static Suggestion matchSetOfDivisors(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Same test as matchPrimeFactorisation, so one input can match both checklists.
				Boolean hasNumber = MathUtils.isIdentity(expression);
				if (hasNumber) {
					addKeys.put("SetOfDivisorsNumeric", arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class SetOfDivisorsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("SetOfDivisorsNumeric");
					// This calls the two-argument simplifyExpression; matchExtrema calls a
					// three-argument form that also takes a variable.
					return LinearAlgebraSteps.simplifyExpression(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_set", addKeys, fastForward,
						new SetOfDivisorsSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isEquation approves, and stores it raw under
	 * SolveEquationRelation.
	 */
	public static Suggestion matchEquation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse equation
				if (MathUtils.isEquation(expression)) {
					// The raw equation is stored so that the solver can parse it again for its
					// variable names.
					addKeys.put("SolveEquationRelation", arg);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class EquationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("SolveEquationRelation");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String variable = variables.size() == 0 ? "x" : variables.get(0);
					// Shares solveEquation with matchInequation; suggestion.name passes along the
					// code this suggestion was built with.
					return LinearAlgebraSteps.solveEquation(expression, new SymbolNode(false, variable), suggestion.name, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("eq_eq", addKeys, fastForward,
						new EquationSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts from two up to EquationSystemLimits.count equations. Each is stored under
	 * SolveEquationSystemRelationPrefix followed by a running index that starts at
	 * EquationSystemLimits.first. Any input that is not an equation rejects the whole system.
	 */
	public static Suggestion matchLinearEquationSystem(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		// A single equation is left to matchEquation; more than the limit gives null.
		if (1 < args.size() && args.size() <= EquationSystemLimits.count) {
			// Example: three equations are stored under the prefix followed by first, first + 1
			// and first + 2.
			Integer index = EquationSystemLimits.first;
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse equation
				if (MathUtils.isEquation(expression)) {
					// The key is the prefix with the integer index appended, so each equation gets
					// its own entry.
					addKeys.put(
							TextBuilders.newBuilderWith("SolveEquationSystemRelationPrefix").append(index.intValue())
									.toString(),
							arg);
					// The index only rises after a successful store, so the keys have no gaps.
					index = index.intValue() + 1;
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class LinearSystemSolver implements Evaluable {
				/**
				 * The solver scans the full range of indexes rather than counting entries, and
				 * collects whichever keys exist in ascending index order.
				 */
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					// Lists.listOf() starts an empty collection that the loop appends to.
					ArrayList<String> equations = Lists.listOf();
					Integer index = EquationSystemLimits.first;
					// The bound is first + count, so the scan covers exactly the count indexes
					// that a system can use.
					for (; index < EquationSystemLimits.count + EquationSystemLimits.first;
							index = TextBuilders.addToInteger(index, 1)) {
						String arg = suggestion.findInput(
								TextBuilders.newBuilderWith("SolveEquationSystemRelationPrefix").append(index.intValue())
										.toString());
						// Missing indexes, which lie beyond the number of equations entered, are
						// skipped.
						if (arg != null) {
							equations.add(arg);
						}
					}
					// The equations reach determinantDisplay in the same order they were entered.
					return LinearAlgebraSteps.determinantDisplay(equations, item.argument);
				}
			}

			// There is no size check before this return: every input either added one key or
			// returned null, so the map size equals the number of inputs.
			return new Suggestion("eq_lgs", addKeys, fastForward,
					new LinearSystemSolver());
		}

		return null;
	}

	/**
	 * Returns true only when key maps to a non-null value. This is how the slot cascades in the
	 * matchers tell a filled slot from a free one.
	 */
	public static Boolean hasKey(String key, HashMap<String, String> addKeys) {
		// HashMap lookup compares keys with equals, so the fresh String copy finds the same entry
		// as the literal.
		return addKeys.get(new String(key)) != null;
	}

	/**
	 * Accepts one function that renders, and stores the rendered form under SymmetryFunction.
	 */
	public static Suggestion matchSymmetry(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();

		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// The rendered form is the only test and is also the value stored.
				String formattedFunction = MathUtils.parseAndRender(arg, true);
				// Parse function
				if (formattedFunction != null) {
					addKeys.put("SymmetryFunction", formattedFunction);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class SymmetrySolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String function = suggestion.getRequiredInput("SymmetryFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(function));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// explainSymmetry gets the function and its first variable, or "x" when the
					// function has none.
					return LinearAlgebraSteps.explainSymmetry(function, new SymbolNode(false, x), item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_sym", addKeys, fastForward,
						new SymmetrySolver());
			}
		}

		return null;
	}

	public static Suggestion matchAddFractions(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// The -1 passed as the operand-count argument is the same one
				// matchMultiplyFractions uses for its product check.
				if (MathUtils.isOperator(expression, "+", -1, false)) {
					OperatorNode operation = ((OperatorNode) expression);
					// Only direct summands are counted; a fraction nested inside a summand adds
					// nothing.
					Integer division = 0;
					for (MathNode operand : operation.operands) {
						if (MathUtils.isOperator(operand, "\u00F7", 2, false)) {
							division = TextBuilders.addToInteger(division, 1);
						}
					}

					// Example: a sum of two fractions and an integer counts 2 and is accepted; one
					// fraction plus an integer counts 1 and is rejected.
					if (division >= 2) {
						addKeys.put("AddFractionsOperator", arg);
					}
					// Parse failure
					else {
						return null;
					}
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class AddFractionsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("AddFractionsOperator");
					// Unlike the product case, the trailing true flag is passed to
					// explainStepsWithFlag.
					return LinearAlgebraSteps.explainStepsWithFlag(expression, null, item.argument, true);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_add", addKeys, fastForward,
						new AddFractionsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a function that renders, stored rendered as TangentParentFunction, and a touch point
	 * approved by isIdentity, stored raw as TangentTouchPoint. The slot logic is the same as
	 * matchNormalLine.
	 */
	public static Suggestion matchTangent(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedIntegralFunction = MathUtils.parseAndRender(arg, true);
				// While the function slot is free, any input that renders takes it, so a touch
				// point that also renders must come after the function.
				if (!hasKey("TangentParentFunction", addKeys) && formattedIntegralFunction != null) {
					addKeys.put("TangentParentFunction", formattedIntegralFunction);
				}
				// Parse touch point
				else if (!hasKey("TangentTouchPoint", addKeys) && MathUtils.isIdentity(expression)) {
					// The touch point is only considered once the function slot is filled or the
					// input failed to render.
					addKeys.put("TangentTouchPoint", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class TangentSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String arg = suggestion.getRequiredInput("TangentParentFunction");
					String touchPoint = suggestion.getRequiredInput("TangentTouchPoint");
					// The variable is taken from the stored function, not from the touch point.
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(arg));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// solveSlopeIntercept receives the function, its variable, the raw touch point
					// text and item.argument.
					return LinearAlgebraSteps.solveSlopeIntercept(arg,
							new SymbolNode(false, x), touchPoint, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_tan", addKeys, fastForward,
						new TangentSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs that MathUtils.isVector approves, stored raw in input order as
	 * AngleBetweenVectorsVector1 and AngleBetweenVectorsVector2.
	 */
	public static Suggestion matchAngleBetweenVectors(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				// The first vector fills slot 1; the second finds it taken and moves to slot 2.
				String key = "AngleBetweenVectorsVector1";

				// Parse for vector
				if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
					// A first input that is not a vector fails the same test again here and is
					// rejected.
					key = "AngleBetweenVectorsVector2";
					// Parse for second vector
					if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class AngleBetweenVectorsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("AngleBetweenVectorsVector1");
					String y = suggestion.getRequiredInput("AngleBetweenVectorsVector2");
					// explainVectorAngle gets the two vectors in input order.
					return LinearAlgebraSteps.explainVectorAngle(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_a", addKeys, fastForward,
						new AngleBetweenVectorsSolver());
			}
		}

		return null;
	}

	/**
	 * Same acceptance rule as matchSecondDerivative, with the rendered form first and the negation
	 * fallback second, stored under ThirdDifferentiationFunction.
	 */
	public static Suggestion matchThirdDerivative(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedFunction = MathUtils.parseAndRender(arg, true);
				if (formattedFunction != null) {
					addKeys.put("ThirdDifferentiationFunction", formattedFunction);
				}
				// Parse for negation
				else if (MathUtils.hasNegation(expression)) {
					// The raw text is stored only when rendering fails and hasNegation accepts the
					// parsed node.
					addKeys.put("ThirdDifferentiationFunction", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class ThirdDerivativeSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("ThirdDifferentiationFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// The flags false, true pick the third-derivative variant of
					// analyseStepwiseSolution.
					return LinearAlgebraSteps.analyseStepwiseSolution(expression, new SymbolNode(false, x), false, true,
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_de3", addKeys, fastForward,
						new ThirdDerivativeSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, and stores it rendered under AxisCutsFunction.
	 */
	public static Suggestion matchAxisCuts(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse function
				if (formattedFunction != null) {
					addKeys.put("AxisCutsFunction", formattedFunction);
				}
				// Parse failure; disabled
				else {
					return null;
				}
			}

			// Create builder
			class AxisCutsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("AxisCutsFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// analyzeFunction gets the rendered function and its first variable, or "x".
					return LinearAlgebraSteps.analyzeFunction(expression, new SymbolNode(false, x),
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_nst", addKeys,
						fastForward, new AxisCutsSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts any single input that parses to a MatrixNode, with no numeric or shape checks, and
	 * stores its LaTeX form.
	 */
	public static Suggestion matchTransposeMatrix(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Parse matrix
				if (expression instanceof MatrixNode) {
					// The formatted matrix is stored instead of arg, so the solver sees the
					// normalised LaTeX.
					String toSave = expression.formatLatex(false);
					addKeys.put("TransposeMatrixMatrix", toSave);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Create builder
			class TransposeMatrixSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String matrix = suggestion.getRequiredInput("TransposeMatrixMatrix");
					// transposeMatrix receives the LaTeX matrix and item.argument.
					return LinearAlgebraSteps.transposeMatrix(matrix, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_tr", addKeys, fastForward,
						new TransposeMatrixSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one input that MathUtils.isDivision approves, and stores it raw under
	 * CancelFractionFraction.
	 */
	public static Suggestion matchCancelFraction(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);

				// Parse division
				if (MathUtils.isDivision(expression)) {
					// Only the division test is applied; unlike matchFractionToDecimal, there is
					// no operand sign check.
					addKeys.put("CancelFractionFraction", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class CancelFractionSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("CancelFractionFraction");
					// explainQuotient produces the steps from the stored fraction text.
					return LinearAlgebraSteps.explainQuotient(expression, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_cut", addKeys, fastForward,
						new CancelFractionSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, stores it rendered, and hands off to a
	 * TurningPointsBuilder built from item.
	 */
	public static Suggestion matchTurningPoints(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse function
				if (formattedFunction != null) {
					addKeys.put("TurningPointsFunction", formattedFunction);
				}
				// Parse failure
				else {
					return null;
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// Like the other builders, the TurningPointsBuilder takes item without a null
				// check here.
				return new Suggestion("f_tur", addKeys, fastForward,
						new TurningPointsBuilder(item));
			}
		}

		return null;
	}

	/**
	 * Needs two vectors accepted by isVector, stored raw in input order under
	 * VectorDotProductVector1 and VectorDotProductVector2. These are the same keys and code that
	 * matchVectorDotProductOfProduct produces.
	 */
	public static Suggestion matchVectorDotProduct(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				// The first vector takes slot 1 and the second moves to slot 2 through hasKey.
				String key = "VectorDotProductVector1";

				// Parse for vector
				if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
					key = "VectorDotProductVector2";
					// Parse for second vector
					if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class VectorDotProductSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("VectorDotProductVector1");
					String y = suggestion.getRequiredInput("VectorDotProductVector2");
					// explainMatrixProduct gets the two vectors in input order.
					return LinearAlgebraSteps.explainMatrixProduct(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_s", addKeys, fastForward,
						new VectorDotProductSolver());
			}
		}

		return null;
	}

	public static Suggestion matchVectorDotProductOfProduct(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Only binary product
				if (MathUtils.isOperator(expression, "\u22C5", 2, false)) {
					// Messages.operandsOf supplies the two factors; isOperator above was given 2
					// as the operand count, and get(0) and get(1) read the two factors.
					ArrayList<MathNode> args2 = Messages.operandsOf(expression);
					// The first factor must be a vector before anything is stored.
					boolean valid = MathUtils.isVector(args2.get(0));
					if (valid) {
						// formatLatex can throw CalculationException; catching it here turns a
						// formatting failure into a rejection rather than an error from the
						// matcher.
						try {
							addKeys.put("VectorDotProductVector1", args2.get(0).formatLatex(false));
						} catch (CalculationException e) {
							// valid set to false here skips the second vector's check as well.
							valid = false;
						}
					}
					// && stops at a false valid, so the second factor is only tested when the
					// first passed and was stored.
					valid = valid && MathUtils.isVector(args2.get(1));
					if (valid) {
						try {
							addKeys.put("VectorDotProductVector2", args2.get(1).formatLatex(false));
						} catch (CalculationException e) {
							valid = false;
						}
					}
					// Any failure returns null, which also discards a first vector that was
					// already stored.
					if (!valid) {
						return null;
					}
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class VectorDotProductOfProductSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("VectorDotProductVector1");
					String y = suggestion.getRequiredInput("VectorDotProductVector2");
					return LinearAlgebraSteps.explainMatrixProduct(x, y, item.argument);
				}
			}

			// There is no size check: reaching here means both keys were stored, since every
			// failing path returned null.
			return new Suggestion("m_s", addKeys, fastForward,
					new VectorDotProductOfProductSolver());
		}

		return null;
	}

	/**
	 * Needs two points whose dimensions agree, in either order. It uses the same shared-d
	 * parseType pattern as matchDistanceTwoPoints but calls matrixAddSteps.
	 */
	public static Suggestion matchConnectingVectorPoints(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		// d starts as Invalid and is replaced by the first point's parse result, which then
		// constrains the second point.
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "ConnectingVectorPointsPoint1";
				// Parse point
				if (hasKey(key, addKeys) || (d = (MathUtils.parseType(arg, d)
						)) == invalidDimension) {
					// A failed first parse leaves d as Invalid, and the second-slot parse repeats
					// the same call with the same arguments.
					key = "ConnectingVectorPointsPoint2";
					// Parse second point
					// Validate points have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseType(arg, d)) != invalidDimension)) {
						// For the second input, hasKey skips the first assignment, so the second
						// point is parsed against the first point's dimension.
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class ConnectingVectorPointsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("ConnectingVectorPointsPoint1");
					String straight = suggestion.getRequiredInput("ConnectingVectorPointsPoint2");
					// matrixAddSteps gets the two points in input order;
					// matchConnectingVectorVectors makes the same call with two vectors.
					return LinearAlgebraSteps.matrixAddSteps(vector, straight, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_cvp", addKeys, fastForward,
						new ConnectingVectorPointsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs accepted by isVector, stored raw in input order as ConnectingVectorVector1
	 * and ConnectingVectorVector2. Unlike the point version, it does not compare dimensions.
	 */
	public static Suggestion matchConnectingVectorVectors(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				String key = "ConnectingVectorVector1";

				// Parse for vector
				if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
					key = "ConnectingVectorVector2";
					// Parse for second vector
					if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class ConnectingVectorVectorsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("ConnectingVectorVector1");
					String y = suggestion.getRequiredInput("ConnectingVectorVector2");
					// This is the same matrixAddSteps call as matchConnectingVectorPoints.
					return LinearAlgebraSteps.matrixAddSteps(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_cv", addKeys, fastForward,
						new ConnectingVectorVectorsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two vectors accepted by isVector, stored raw in input order under the
	 * VectorLinearDependency keys.
	 */
	public static Suggestion matchVectorLinearDependency(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				String key = "VectorLinearDependencyVector1";

				// Parse for vector
				if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
					key = "VectorLinearDependencyVector2";
					// Parse for second vector
					if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class VectorLinearDependencySolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("VectorLinearDependencyVector1");
					String y = suggestion.getRequiredInput("VectorLinearDependencyVector2");
					// matrixMultiplySteps gets the two vectors in input order.
					return LinearAlgebraSteps.matrixMultiplySteps(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_dep", addKeys, fastForward,
						new VectorLinearDependencySolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, stored rendered under CurveDiscussionFunction.
	 */
	public static Suggestion matchCurveDiscussion(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse function
				if (formattedFunction != null) {
					addKeys.put("CurveDiscussionFunction", formattedFunction);
				}
				// Parse failed
				else {
					return null;
				}
			}

			// Create builder
			class CurveDiscussionSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("CurveDiscussionFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// The flags false, false pick the curve-discussion variant of
					// analyseStepwiseSolution.
					return LinearAlgebraSteps.analyseStepwiseSolution(expression, new SymbolNode(false, x), false, false,
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_dis", addKeys, fastForward,
						new CurveDiscussionSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two vectors accepted by isVector, stored raw in input order under VectorProductVector1
	 * and VectorProductVector2; matchVectorProductOfProduct produces the same keys and code.
	 */
	public static Suggestion matchVectorProduct(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode matrixNode = Lists.parseExpression(arg);
				String key = "VectorProductVector1";

				// Parse for vector
				if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
					key = "VectorProductVector2";
					// Parse for second vector
					if (hasKey(key, addKeys) || !MathUtils.isVector(matrixNode)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class VectorProductSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("VectorProductVector1");
					String y = suggestion.getRequiredInput("VectorProductVector2");
					// explainMatrixEquality gets the two vectors in input order.
					return LinearAlgebraSteps.explainMatrixEquality(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("m_p", addKeys, fastForward,
						new VectorProductSolver());
			}
		}

		return null;
	}

	public static Suggestion matchVectorProductOfProduct(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Only binary product
				if (MathUtils.isOperator(expression, "\u22C5", 2, false)) {
					// The two factors are read at indexes 0 and 1 of the operand list.
					ArrayList<MathNode> args2 = Messages.operandsOf(expression);
					boolean valid = MathUtils.isVector(args2.get(0));
					if (valid) {
						try {
							addKeys.put("VectorProductVector1", args2.get(0).formatLatex(false));
						} catch (CalculationException e) {
							valid = false;
						}
					}
					// The second factor is only tested when the first was a vector and formatted
					// without an exception.
					valid = valid && MathUtils.isVector(args2.get(1));
					if (valid) {
						try {
							addKeys.put("VectorProductVector2", args2.get(1).formatLatex(false));
						} catch (CalculationException e) {
							valid = false;
						}
					}
					if (!valid) {
						return null;
					}
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class VectorProductOfProductSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("VectorProductVector1");
					String y = suggestion.getRequiredInput("VectorProductVector2");
					return LinearAlgebraSteps.explainMatrixEquality(x, y, item.argument);
				}
			}

			// There is no size check; every failing path above has already returned null.
			return new Suggestion("m_p", addKeys, fastForward,
					new VectorProductOfProductSolver());
		}

		return null;
	}

	/**
	 * Needs a plane, checked with isParsable, and a straight, checked with parseSolutionType and
	 * D3. The plane slot is tried first here, the reverse of matchRelationOfPlaneAndStraight, so
	 * input order matters whenever a straight also passes isParsable.
	 */
	public static Suggestion matchCutOfPlaneStraight(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// The first input that parses fills the plane slot while it is free, before any
				// straight test is made.
				String key = "CutOfPlaneAndStraightPlane";
				// Parse plane
				if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
					// A second parsable input finds the plane slot taken and must then pass the
					// straight test.
					key = "CutOfPlaneAndStraightStraight";
					// Parse straight
					if (hasKey(key, addKeys) || MathUtils.parseSolutionType(arg,
							Dimension.D3) == Dimension.Invalid) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class CutOfPlaneStraightSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("CutOfPlaneAndStraightStraight");
					String plane = suggestion.getRequiredInput("CutOfPlaneAndStraightPlane");
					// The straight is read first for vectorCrossProduct, whichever order it was
					// stored in.
					return LinearAlgebraSteps.vectorCrossProduct(vector, plane, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_cse", addKeys, fastForward,
						new CutOfPlaneStraightSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs that pass isParsable, stored in input order as CutOfPlanesPlane1 and
	 * CutOfPlanesPlane2.
	 */
	public static Suggestion matchCutOfPlanes(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "CutOfPlanesPlane1";
				// Parse plane
				if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
					key = "CutOfPlanesPlane2";
					// Parse second plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class CutOfPlanesSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String plane1 = suggestion.getRequiredInput("CutOfPlanesPlane1");
					String plane2 = suggestion.getRequiredInput("CutOfPlanesPlane2");
					// This is the same explainEquation call as matchRelationPlanes.
					return LinearAlgebraSteps.explainEquation(plane1, plane2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_cee", addKeys, fastForward,
						new CutOfPlanesSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two straights with matching dimensions, using the shared-d parseSolutionType pattern
	 * of matchRelationStraights.
	 */
	public static Suggestion matchCutOfStraights(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "CutOfStraightsStraight1";
				// Parse straight
				if (hasKey(key, addKeys) || (d = (MathUtils.parseSolutionType(arg, d)
						)) == invalidDimension) {
					// If the first parse fails, d is Invalid here and the same call is repeated
					// for the second slot.
					key = "CutOfStraightsStraight2";
					// Parse second straight
					// Validate points and vectors have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseSolutionType(arg, d)) != invalidDimension)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class CutOfStraightsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String plane1 = suggestion.getRequiredInput("CutOfStraightsStraight1");
					String plane2 = suggestion.getRequiredInput("CutOfStraightsStraight2");
					// solveLinePair is shared with matchDistanceStraights; both pass the two
					// straights in input order.
					return LinearAlgebraSteps.solveLinePair(plane1, plane2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_css", addKeys, fastForward,
						new CutOfStraightsSolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, stored rendered, or failing that, raw text whose parsed
	 * node passes hasNegation, under DifferentiationFunction.
	 */
	public static Suggestion matchDifferentiation(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// Parse normal expression
				String formattedFunction = MathUtils.parseAndRender(arg, true);
				// The rendered text is preferred whenever parseAndRender succeeds.
				if (formattedFunction != null) {
					addKeys.put("DifferentiationFunction", formattedFunction);
				}
				// Parse for negation
				else if (MathUtils.hasNegation(expression)) {
					// The raw fallback runs only when rendering returned null.
					addKeys.put("DifferentiationFunction", arg);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class DifferentiationSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("DifferentiationFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// explainSimplifiedForm gets the function and its first variable, or "x".
					return LinearAlgebraSteps.explainSimplifiedForm(expression, new SymbolNode(false, x),
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_de", addKeys, fastForward,
						new DifferentiationSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a straight, checked with parseSolutionType and D3, and a plane, checked with
	 * isParsable. The straight slot is tried first for each input.
	 */
	public static Suggestion matchDistancePlaneStraight(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// While the straight slot is free, any input that passes the straight test is
				// taken as the straight.
				String key = "DistanceOfPlaneAndStraightStraight";
				// Parse straight
				if (hasKey(key, addKeys) || MathUtils.parseSolutionType(arg,
						Dimension.D3) == Dimension.Invalid) {
					key = "DistanceOfPlaneAndStraightPlane";
					// Parse plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistancePlaneStraightSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("DistanceOfPlaneAndStraightStraight");
					String plane = suggestion.getRequiredInput("DistanceOfPlaneAndStraightPlane");
					// lineToPlaneDistanceSteps receives the straight first and the plane second.
					return LinearAlgebraSteps.lineToPlaneDistanceSteps(vector, plane, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dse", addKeys, fastForward,
						new DistancePlaneStraightSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two inputs that pass isParsable, stored in input order as DistanceOfPlanesPlane1 and
	 * DistanceOfPlanesPlane2.
	 */
	public static Suggestion matchDistancePlanes(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "DistanceOfPlanesPlane1";
				// Parse plane
				if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
					key = "DistanceOfPlanesPlane2";
					// Parse second plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistancePlanesSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String plane1 = suggestion.getRequiredInput("DistanceOfPlanesPlane1");
					String plane2 = suggestion.getRequiredInput("DistanceOfPlanesPlane2");
					// explainLineIntersection gets the two planes in input order.
					return LinearAlgebraSteps.explainLineIntersection(plane1, plane2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dee", addKeys, fastForward,
						new DistancePlanesSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a three-dimensional point, checked with parseType and D3, and a plane, checked with
	 * isParsable, in either order; the point slot is tried first.
	 */
	public static Suggestion matchDistancePointPlane(CalculationItem item, ArrayList<String> input) {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// An input that passes both tests is taken as the point while that slot is free.
				String key = "DistanceOfPointAndPlanePoint";
				// Parse point
				if (hasKey(key, addKeys)
						|| MathUtils.parseType(arg, Dimension.D3) == Dimension.Invalid) {
					key = "DistanceOfPointAndPlanePlane";
					// Parse plane
					if (hasKey(key, addKeys) || !MathUtils.isParsable(arg)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistancePointPlaneSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("DistanceOfPointAndPlanePoint");
					String plane = suggestion.getRequiredInput("DistanceOfPointAndPlanePlane");
					// explainPlaneHessianForm receives the point first and the plane second.
					return LinearAlgebraSteps.explainPlaneHessianForm(vector, plane, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dpe", addKeys, fastForward,
						new DistancePointPlaneSolver());
			}
		}

		return null;
	}

	/**
	 * Needs a point and a straight with matching dimensions, using the same shared-d pattern as
	 * matchPointOnStraight.
	 */
	public static Suggestion matchDistancePointStraight(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		// d starts as Invalid; whichever of the point or the straight is parsed first sets the
		// dimension the other is checked against.
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "DistanceOfPointAndStraightPoint";
				// Parse point
				if (hasKey(key, addKeys) || (d = (MathUtils.parseType(arg, d)
						)) == invalidDimension) {
					// Reached with d either reset to Invalid by a failed point parse or kept from
					// the point when hasKey stopped the check first.
					key = "DistanceOfPointAndStraightStraight";
					// Parse straight
					// Validate points and vectors have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseSolutionType(arg, d)) != invalidDimension)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistancePointStraightSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("DistanceOfPointAndStraightPoint");
					String straight = suggestion.getRequiredInput("DistanceOfPointAndStraightStraight");
					// explainPointOnPlane receives the point first and the straight second.
					return LinearAlgebraSteps.explainPointOnPlane(vector, straight, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dps", addKeys, fastForward,
						new DistancePointStraightSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two straights with matching dimensions, using the same shared-d pattern and the same
	 * solveLinePair call as matchCutOfStraights.
	 */
	public static Suggestion matchDistanceStraights(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "DistanceOfStraightsStraight1";
				// Parse straight
				if (hasKey(key, addKeys) || (d = (MathUtils.parseSolutionType(arg, d)
						)) == invalidDimension) {
					key = "DistanceOfStraightsStraight2";
					// Parse second straight
					// Validate points and vectors have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseSolutionType(arg, d)) != invalidDimension)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistanceStraightsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String plane1 = suggestion.getRequiredInput("DistanceOfStraightsStraight1");
					String plane2 = suggestion.getRequiredInput("DistanceOfStraightsStraight2");
					// The two straights go to solveLinePair in input order.
					return LinearAlgebraSteps.solveLinePair(plane1, plane2, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dss", addKeys, fastForward,
						new DistanceStraightsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two points with matching dimensions, in either order, using the shared-d parseType
	 * pattern.
	 */
	public static Suggestion matchDistanceTwoPoints(CalculationItem item, ArrayList<String> input) {
		Dimension invalidDimension = Dimension.Invalid;
		// d carries the first point's dimension into the parse of the second point.
		Dimension d = invalidDimension;
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String key = "DistanceOfTwoPointsPoint1";
				// Parse point
				if (hasKey(key, addKeys) || (d = (MathUtils.parseType(arg, d)
						)) == invalidDimension) {
					// A first input that fails the point parse leaves d as Invalid, and the
					// repeated call for the second slot gets the same arguments.
					key = "DistanceOfTwoPointsPoint2";
					// Parse second point
					// Validate points have identical size
					if (hasKey(key, addKeys)
							|| !((d = MathUtils.parseType(arg, d)) != invalidDimension)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DistanceTwoPointsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String vector = suggestion.getRequiredInput("DistanceOfTwoPointsPoint1");
					String straight = suggestion.getRequiredInput("DistanceOfTwoPointsPoint2");
					// distanceBetweenPoints gets the two points in input order.
					return LinearAlgebraSteps.distanceBetweenPoints(vector, straight, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("v_dpp", addKeys, fastForward,
						new DistanceTwoPointsSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two literals that isNonZeroLiteral accepts, stored in input order as
	 * DivisibilityInteger1 and DivisibilityInteger2, following the same cascade as the divisor and
	 * multiple matchers.
	 */
	public static Suggestion matchDivisibility(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				MathNode expression = Lists.parseExpression(arg);
				// The first literal takes slot 1; the second finds it taken and moves to slot 2.
				String key = "DivisibilityInteger1";

				// Parse first integer
				if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
					key = "DivisibilityInteger2";
					// Parse second integer
					if (hasKey(key, addKeys) || !MathUtils.isNonZeroLiteral(expression, true)) {
						return null;
					}
				}

				addKeys.put(key, arg);
			}

			// Create builder
			class DivisibilitySolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String x = suggestion.getRequiredInput("DivisibilityInteger1");
					String y = suggestion.getRequiredInput("DivisibilityInteger2");
					// divideWithRemainder gets the two integers in input order.
					return LinearAlgebraSteps.divideWithRemainder(x, y, item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("fr_div", addKeys, fastForward,
						new DivisibilitySolver());
			}
		}

		return null;
	}

	/**
	 * Accepts one function that renders, stored rendered under ExtremaFunction.
	 */
	public static Suggestion matchExtrema(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 1;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				String formattedFunction = MathUtils.parseAndRender(arg, true);

				// Parse function
				if (formattedFunction != null) {
					addKeys.put("ExtremaFunction", formattedFunction);
				}
				// Parse disabled
				else {
					return null;
				}
			}

			// Create builder
			class ExtremaSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression = suggestion.getRequiredInput("ExtremaFunction");
					ArrayList<String> variables = Messages.variableNames(Lists.parseExpression(expression));
					String x = variables.size() == 0 ? "x" : variables.get(0);
					// This calls the three-argument form of simplifyExpression, which also takes
					// the variable, unlike matchSetOfDivisors.
					return LinearAlgebraSteps.simplifyExpression(expression, new SymbolNode(false, x),
							item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				return new Suggestion("f_ext", addKeys, fastForward,
						new ExtremaSolver());
			}
		}

		return null;
	}

	/**
	 * Needs two functions that render, stored rendered in input order as FunctionCutsFunction1 and
	 * FunctionCutsFunction2. It shares its keys and code with matchCutsByEquation but uses a local
	 * solver instead of FunctionCutsBuilder.
	 */
	public static Suggestion matchFunctionCuts(CalculationItem item, ArrayList<String> input)
			throws CalculationException {
		ArrayList<String> args = new ArrayList<String>(input);
		Boolean fastForward = true;
		Integer RequiredInput = 2;
		HashMap<String, String> addKeys = new HashMap<String, String>();
		if (args.size() == RequiredInput) {
			for (String arg : args) {
				// Each input tries slot 1 first; the render result decides whether it can be
				// stored at all.
				String key = "FunctionCutsFunction1";
				// Parse normal expression
				String formattedIntegralFunction = MathUtils.parseAndRender(arg, true);
				// A taken slot 1 or a null render moves the input on to slot 2.
				if (hasKey(key, addKeys) || formattedIntegralFunction == null) {
					// The input is rendered again before the slot-2 check, with the same text and
					// the same flag as before.
					key = "FunctionCutsFunction2";
					// Parse second function
					formattedIntegralFunction = MathUtils.parseAndRender(arg, true);
					// A null render, or both slots taken, rejects the match.
					if (hasKey(key, addKeys) || formattedIntegralFunction == null) {
						return null;
					}
				}

				// The rendered text is stored, not arg, in whichever slot was chosen.
				addKeys.put(key, formattedIntegralFunction);
			}

			// Create builder
			class FunctionCutsSolver implements Evaluable {
				@Override
				public StepLog apply(Suggestion suggestion) throws CalculationException {
					if (item == null) {
						throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
					}
					String expression1 = suggestion.getRequiredInput("FunctionCutsFunction1");
					String expression2 = suggestion.getRequiredInput("FunctionCutsFunction2");
					// Messages.commonVariable looks for a variable shared by the two parsed
					// functions; it may return null.
					String variable = Messages.commonVariable(Lists.parseExpression(expression1),
							Lists.parseExpression(expression2));

					// A null common variable is passed on as a null SymbolNode rather than falling
					// back to "x" as the single-function solvers do.
					return LinearAlgebraSteps.solveEquation(expression1, expression2,
							variable == null ? null : new SymbolNode(false, variable), item.argument);
				}
			}

			// Validate suggestion
			if (addKeys.size() == RequiredInput) {
				// Two rendered inputs leave two entries, so this check holds whenever no return
				// null fired.
				return new Suggestion("f_cut", addKeys, fastForward,
						new FunctionCutsSolver());
			}
		}

		return null;
	}

}
