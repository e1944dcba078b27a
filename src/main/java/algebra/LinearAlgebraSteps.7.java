package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

/**
 * Static step generators. Each builds a list of OutputItem steps and returns it in a StepLog or
 * StepContext. On an early failure the steps gathered so far are still returned.
 */
public class LinearAlgebraSteps {

	/**
	 * Find the tangent line of a function at a given point.
	 * Outputs the value and the slope of the function at that point and the resulting line.
	 */
	public static StepLog solveSlopeIntercept(String input, SymbolNode varStep, String heading,
			String calcChange) throws CalculationException {
		// Builds a new node from varStep rather than using it directly. When no variable is given,
		// x is used further down.
		SymbolNode var = varStep == null ? null : new SymbolNode(varStep);
		// If rendering returns null, the raw input is parsed instead.
		String latex = MathUtils.parseAndRender(input, true);
		MathNode problem = Lists.parse(latex == null ? input : latex);
		MathNode rightSide = Lists.parse(heading);
		// The point has to be constant so that substituting it gives f(a) and f'(a) as values.
		if (!rightSide.isConstant())
			// The point must be a constant
			throw new CalculationException(ErrorCode.LogicError);

		ArrayList<OutputItem> outSteps = Lists.exerciseSteps(
				calcChange, null, Messages.format("cas_functions_97",
						new String[] { problem.formatLatex(false), rightSide.formatLatex(false) }));

		boolean isD2;
		if (var == null)
			var = new SymbolNode(false, "x");

		// Differentiate the function
		ExpressionListFlag derivative = Messages.differentiate(problem, var, false);
		outSteps.addAll(derivative.steps);
		// A failed step returns the steps collected so far, with both flags set.
		if (derivative.failed)
			return new StepLog(outSteps, true, true);
		MathNode mExpr = derivative.result;
		outSteps.add(new OutputItem("", null, StepType.SubSpacer));
		// Value of the function at the point
		ExpressionListFlag simplifyFlag = Messages.simplify(problem.substitute(var, rightSide, true));
		if (simplifyFlag.failed)
			return new StepLog(outSteps, true, true);
		OutputItem currentStep = new OutputItem("", simplifyFlag.result, StepType.Text, "y=");
		OutputItem simplifiedCopy =
				new OutputItem("", simplifyFlag.result, null, StepType.Text, TextBuilders.appendFormattedWith(rightSide, false, TextBuilders.newBuilderWith("f\\left( "), "\\right) ="), "", "", 0, null, null, false, null, false, true);
		// The "f(a) =" line goes first in the group's steps. A copy of it is also passed as the
		// group's extra item.
		simplifyFlag.steps.add(0, simplifiedCopy);
		outSteps.addAll(OutputItem.buildListWithExtra(simplifyFlag.steps, Messages.get("general_36"), true, true, ResultMode.ErrorOrResult, Lists.listOf(new OutputItem[] {new OutputItem(simplifiedCopy)})));
		outSteps.add(currentStep);

		// Find the slope at the point
		MathNode startPoint = simplifyFlag.result;
		// The derivative evaluated at the same point gives the slope m.
		simplifyFlag = Messages.simplify(mExpr.substitute(var, rightSide, true));
		if (simplifyFlag.failed)
			return new StepLog(outSteps, true, true);

		currentStep = new OutputItem("", simplifyFlag.result, StepType.Text, "m=");
		simplifiedCopy =
				new OutputItem("", simplifyFlag.result, null, StepType.Text, TextBuilders.appendFormattedWith(rightSide, false, TextBuilders.newBuilderWith("f^{\\apo}\\left( "), "\\right) ="), "", "", 0, null, null, false, null, false, true);
		simplifyFlag.steps.add(0, simplifiedCopy);
		outSteps.addAll(OutputItem.buildListWithExtra(simplifyFlag.steps, Messages.get("general_37"), true, true, ResultMode.ErrorOrResult, Lists.listOf(new OutputItem[] {new OutputItem(simplifiedCopy)})));
		outSteps.add(currentStep);

		// The derivative at the point is the slope
		MathNode yIntercept = simplifyFlag.result;

		RelationNode generalForm =
				new RelationNode(false, "=", new SymbolNode(false, "y"),
						new OperatorNode(false, "+",
								Lists.listOf(new MathNode[] {
										new OperatorNode(false, "\u22c5",
												Lists.listOf(new MathNode[] {
														new SymbolNode(false, "m"),
														new SymbolNode(false, "x")}),
												false),
										new SymbolNode(false, "n")}),
								false));

		outSteps.add(new OutputItem("", null, StepType.SubSpacer));
		outSteps.add(new OutputItem(Messages.get("general_20"), null, "y=m\\cdot x+n", StepType.Subtitle));

		// Substitute slope value into m
		MathNode substitutedSlope =
				generalForm.substitute(new SymbolNode(false, "m"), yIntercept, true);
		outSteps.add(new OutputItem(Messages.get("general_21"), substitutedSlope.copy(), StepType.Text));

		// Substitute (start point, f(start point)) into relation to get n
		MathNode substituted =
				substitutedSlope.substitute(new SymbolNode(false, "x"), rightSide, true)
						.substitute(new SymbolNode(false, "y"), startPoint, true);
		outSteps.add(new OutputItem(Messages.get("general_22"), substituted.copy(), StepType.Text));

		// Solve and insert value of n
		RelationNode calc = (RelationNode) substituted;
		TermsWithSet answer =
				Messages.solveFor(calc.left, calc.right, "=",
						new SymbolNode(false, "n"), -1, Messages.get("general_23"));
		outSteps.add(answer.kind);
		// The final line is only built when n has exactly one solution and answer.done is false.
		if (answer.nodes.size() == 1 && !answer.done) {
			// Equation has one solution
			// If it doesn't all steps below are invalid
			if (answer.expanded) {
				isD2 = false;
			} else {
				// Substitute solution into general form to get final expression
				MathNode solution =
						new OperatorNode(false, "+",
								Lists.listOf(new MathNode[] {
										new OperatorNode(false, "\u22c5",
												Lists.listOf(new MathNode[] {
														new SymbolNode(false, "m"), new SymbolNode(false, "x")}),
												false),
										new SymbolNode(false, "n")}),
								false)
								.substitute(new SymbolNode(false, "m"), yIntercept, true)
								.substitute(new SymbolNode(false, "n"), answer.nodes.get(0), true);

				// The label reads t(var)=, using the name of the chosen variable.
				outSteps.add(new OutputItem(Messages.get("general_24"), solution.copy(), StepType.Text, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t("), var.name, ")=")));
				outSteps.add(new OutputItem("", null, StepType.Spacer));
				outSteps.add(new OutputItem(Messages.get("general_11"), solution.copy(), StepType.FinalResult, TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("t("), var.name, ")=")));
				isD2 = false;
			}
		} else
			isD2 = false;

		return new StepLog(outSteps, isD2, true);
	}


	/**
	 * Find the critical points of f(x) and classify the intervals between them.
	 */
	public static StepLog analyzeSignIntervals(String input, SymbolNode varStep,
			String calcChange) throws CalculationException {
		SymbolNode var = varStep == null ? null : new SymbolNode(varStep);
		ArrayList<OutputItem> items = Lists.listOf(new OutputItem[0]);
		String latex = MathUtils.parseAndRender(input, true);
		ParseResult parse = Lists.parseExercise(latex == null ? input : latex, calcChange);
		MathNode mainExpr = parse.expression;
		items.addAll(parse.steps);
		if (var == null)
			var = new SymbolNode(false, "x");

		// Differentiate the function.
		ExpressionListFlag roots = Messages.differentiate(mainExpr, var, false);
		items.addAll(roots.steps);
		if (roots.failed)
			return new StepLog(items, true, true);
		// Keep f' here, because roots is reused for the next derivative.
		MathNode originalPolynomial = roots.result;

		// Second derivative for classifying the critical points.
		items.add(new OutputItem("", null, StepType.SubSpacer));
		// From here on, roots.result is the expression that each critical point is substituted
		// into as f''.
		roots = Messages.differentiateRepeatedly(roots.result, var, 2, false);
		items.addAll(roots.steps);
		if (roots.failed)
			return new StepLog(items, true, true);
		items.add(new OutputItem("", null, StepType.SubSpacer));

		// Find critical points.
		TermsWithSet checkPoints =
				Messages.solveEquation(originalPolynomial,
						new NumberNode(false, 0.0), "=",
						var, Messages.get("cas_functions_75"));
		items.add(checkPoints.kind);

		// Cannot be solved or has no solution
		if (checkPoints.expanded || checkPoints.done || checkPoints.nodes.size() == 0) {
			OutputItem lastStep = extremumSteps(null, originalPolynomial, var, new SymbolNode(false, "-\\infty"), null);
			// An error step is shown as it is. Only a successful step becomes the final result.
			if (lastStep.itemType != StepType.Error) {
				lastStep.itemType = StepType.FinalResult;
				lastStep.title = Messages.get("general_11");
				items.add(new OutputItem("", null, StepType.Spacer));
			}
			items.add(lastStep);
			return new StepLog(items, true, true);
		}

		// Test intervals
		final ArrayList<OutputItem> intervalSteps = Lists.listOf(new OutputItem[0]);
		// The interval start begins at -∞ and moves to each point that gets classified. A point
		// with zero, non-numeric or failed f'' leaves it unchanged, so the next interval also
		// covers that point.
		MathNode lastInterval = new SymbolNode(false, "-\\infty");
		ArrayList<String> backupResults = Lists.listOf(new String[0]);
		// Null until the first classification. It becomes false after a positive f'' and true
		// after a negative one, and it is passed on for the last interval.
		Boolean modeValue = null;
		int ii = 0;

		while (ii < checkPoints.nodes.size()) {
			MathNode substitutedSecondDerivative = roots.result.substitute(var, checkPoints.nodes.get(ii), true);
			// Add first step
			OutputItem currentStep =
					new OutputItem("", substitutedSecondDerivative, StepType.Text,
							TextBuilders.appendFormattedWith(checkPoints.nodes.get(ii), false,
									TextBuilders.newBuilderWith("f^{\\apo\\apo}\\left("), "\\right)="));
			ArrayList<OutputItem> steps =
					Lists.listOf(new OutputItem[] {currentStep});
			ArrayList<OutputItem> extraSteps =
					Lists.listOf(new OutputItem[] {new OutputItem(currentStep)});
			// Simplify number
			ExpressionListFlag simplifyFlag = Messages.simplifyFor(substitutedSecondDerivative, var);
			steps.addAll(simplifyFlag.steps);
			// If simplifying fails, the point is skipped with no interval text and no change to
			// the interval start.
			if (simplifyFlag.failed) {
				ii++;
				continue;
			}
			if (simplifyFlag.result.isConstant()) {
				// Result is a number
				if (simplifyFlag.result.toTerm(true).value == null)
					// No numeric value
					throw new CalculationException(ErrorCode.LogicError);

				// Classify interval
				final double roundedNumber = simplifyFlag.result.toTerm(true).value;
				// Worked example: for f=x^3-3x, f'=3x^2-3 and the points are -1 and 1. f''(-1)=-6
				// is negative and f''(1)=6 is positive.
				if (roundedNumber > 0) {
					// Positive second derivative

					// Generate interval text
					currentStep =
							new OutputItem(Messages.get("general_28"), null,
									Messages.format("general_33_1",
											new String[] {
													lastInterval.formatLatex(false),
													checkPoints.nodes.get(ii).formatLatex(false)}),
									StepType.Result);
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));
					// The fallback text of each classified interval is collected for the plain
					// summary at the end.
					backupResults.add(steps.get(steps.size() - 1).fallbackText);

					lastInterval = checkPoints.nodes.get(ii);

					modeValue = false;
				} else if (roundedNumber < 0) {
					// Negative second derivative

					// Generate interval text
					currentStep =
							new OutputItem(Messages.get("general_29"), null,
									Messages.format("general_34_1",
											new String[] {
													lastInterval.formatLatex(false),
													checkPoints.nodes.get(ii).formatLatex(false)}),
									StepType.Result);
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));
					backupResults.add(steps.get(steps.size() - 1).fallbackText);

					lastInterval = checkPoints.nodes.get(ii);

					modeValue = true;
				} else {
					// Second derivative is zero
					currentStep =
							new OutputItem(Messages.get("general_30"), null, StepType.Result);
					steps.add(currentStep);
					extraSteps.add(steps.get(steps.size() - 1));

					steps.add(new OutputItem(Messages.get("cas_functions_83"), null, StepType.Text));
				}
			} else {
				// Result is not a number so results cannot be found
				steps.add(new OutputItem(Messages.get("general_27"), null, StepType.Result));
				extraSteps.add(steps.get(steps.size() - 1));
			}
			// Points are labelled from 1, as ii+1.
			intervalSteps.addAll(OutputItem.buildListWithFlag(steps, Messages.format("cas_functions_84_cas_functions_85", new String[] {TextBuilders.newBuilderWith("").append(ii + 1).toString()}), true, false, ResultMode.None, extraSteps, true));

			ii++;
		}
		// The closing interval runs from the last classified point, using the last mode seen.
		intervalSteps.add(extremumSteps(modeValue, originalPolynomial, var, lastInterval, null));
		ArrayList<OutputItem> keyPoints = Lists.listOf(new OutputItem[0]);

		// If the closing step failed, it is shown as the only key point and the summary below is
		// left out.
		if (TextBuilders.getAtReverseOffset(intervalSteps, 1).itemType == StepType.Error) {
			// The last step failed, show it as the key point
			keyPoints = Lists.listOf(new OutputItem[] {new OutputItem(TextBuilders.getAtReverseOffset(intervalSteps, 1))});
		} else
			backupResults.add(TextBuilders.getAtReverseOffset(intervalSteps, 1).fallbackText);

		items.addAll(OutputItem.buildListWithExtra(intervalSteps, Messages.get("general_26"), false, true, ResultMode.None, keyPoints));

		// The final summary lines are only added when the closing step did not fail.
		if (keyPoints.size() == 0) {
			items.add(new OutputItem("", null, StepType.Spacer));
			items.add(new OutputItem(Messages.get("general_11"), null, StepType.FinalResult));
			for (String result : backupResults) {
				items.add(new OutputItem("", null, result, StepType.Text));
			}
		}
		return new StepLog(items, false, true);
	}


	/**
	 * Find the solution to a cross-multiplication equation.
	 * One fraction must be complete; the other must miss either its numerator or its denominator.
	 */
	public static StepLog solveCrossMultiplication(String leftNumStep,
			String leftDenStep, String rightNumStep, String rightDenStep,
			String heading) throws CalculationException {
		// Identifies which fractions have values
		MathNode leftNum;
		if (leftNumStep == null)
			leftNum = null;
		else
			leftNum = Lists.parse(leftNumStep);
		MathNode leftDen;
		if (leftDenStep == null)
			leftDen = null;
		else
			leftDen = Lists.parse(leftDenStep);
		MathNode rightNum;
		if (rightNumStep == null)
			rightNum = null;
		else
			rightNum = Lists.parse(rightNumStep);
		MathNode rightDen;
		if (rightDenStep == null)
			rightDen = null;
		else
			rightDen = Lists.parse(rightDenStep);

		MathNode otherDen;
		MathNode otherNum;
		// From here on, leftNum/leftDen always hold the complete fraction and otherNum/otherDen
		// the partial one.
		if (leftNum != null && leftDen != null) {
			otherNum = rightNum;
			otherDen = rightDen;
		} else {
			// Left fraction is incomplete, the right one must be complete
			if (rightNum == null || rightDen == null)
				throw new CalculationException(ErrorCode.LogicError);
			otherNum = leftNum;
			otherDen = leftDen;
			leftNum = rightNum;
			leftDen = rightDen;
		}

		// Add heading
		ArrayList<OutputItem> items = OutputItem.fromText(
				Messages.get("concept_cross_multiplication_heading"),
				Messages.get("concept_cross_multiplication_content"));
		items.add(new OutputItem("", null, StepType.SubSpacer));
		StringBuilder finalStep =
				TextBuilders.newBuilderWith(
						Messages.format("cas_basics_69_cas_basics_70", new String[] {leftNum.formatLatex(false), leftDen.formatLatex(false)}));
		// The ratio of the complete fraction drives both cases. For example, 2/4 gives 0.5.
		MathNode num = new OperatorNode(false, "\u00f7", Lists.listOf(new MathNode[] {leftNum, leftDen}), false);
		ExpressionListFlag divSteps = Messages.simplify(num);
		MathNode divResult = divSteps.result;
		divSteps.steps.add(0, new OutputItem(Messages.get("cas_basics_71"), num.copy(), StepType.Text));
		items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_72"), false, true, divSteps.failed ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.result, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
		// A failed division returns the steps with both flags false.
		if (divSteps.failed)
			return new StepLog(items, false, false);
		items.add(new OutputItem("", null, Messages.format("cas_basics_73", new String[] {divResult.formatLatex(false)}), StepType.Text));
		OutputItem currentStep;

		// Different final result depending on which part of the other fraction is missing
		if (otherNum == null && otherDen != null) {
			finalStep.append(Messages.format("cas_basics_74_cas_basics_75", new String[] {otherDen.formatLatex(false)}));

			num = new OperatorNode(false, "\u22c5", Lists.listOf(new MathNode[] {otherDen, divResult}), false);
			divSteps = Messages.simplify(num);
			divSteps.steps.add(0, new OutputItem(Messages.get("general_320"), num.copy(), StepType.Text));
			items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_77"), false, true, divSteps.failed ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.result, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
			if (divSteps.failed)
				return new StepLog(items, false, false);

			items.add(new OutputItem("", null, StepType.Spacer));

			currentStep =
					new OutputItem(Messages.get("general_11"), null,
							Messages.format("cas_basics_79_cas_basics_80", new String[] {divSteps.result.formatLatex(false), otherDen.formatLatex(false)}), StepType.FinalResult);
		} else if (otherDen == null && otherNum != null) {
			finalStep.append(Messages.format("cas_basics_81", new String[] {otherNum.formatLatex(false)}));

			num = new OperatorNode(false, "\u00f7", Lists.listOf(new MathNode[] {otherNum, divResult}), false);
			divSteps = Messages.simplify(num);
			divSteps.steps.add(0, new OutputItem(Messages.get("general_320"), num.copy(), StepType.Text));
			items.addAll(OutputItem.buildListWithExtra(divSteps.steps, Messages.get("cas_basics_83"), false, true, divSteps.failed ? ResultMode.ErrorOrResult : ResultMode.None, Lists.listOf(new OutputItem[] {new OutputItem("", num, null, StepType.Text, "", divSteps.steps.size() == 0 ? "" : TextBuilders.appendFormatted(divSteps.result, false, TextBuilders.newBuilderWith("=")), "", 0, null, null, false, null, false, false)})));
			if (divSteps.failed)
				return new StepLog(items, false, false);

			items.add(new OutputItem("", null, StepType.Spacer));

			currentStep =
					new OutputItem(Messages.get("general_11"), null,
							Messages.format("cas_basics_85_cas_basics_86", new String[] {otherNum.formatLatex(false), divSteps.result.formatLatex(false)}), StepType.FinalResult);
		} else
			// Invalid inputs
			throw new CalculationException(ErrorCode.LogicError);

		items.add(currentStep);
		// The heading goes in front, because finalStep is only complete once the missing part is
		// known.
		items.addAll(0, Lists.exerciseSteps(heading, null, finalStep.toString()));

		return new StepLog(items, false, false);
	}


	/**
	 * Find the transpose of a matrix
	 */
	public static StepLog transposeMatrix(String input, String exercise) throws CalculationException {
		ArrayList<OutputItem> items;

		items = Lists.listOf(new OutputItem[0]);
		ParseResult parse = Lists.parseExercise(input, exercise);
		MathNode mainExpr = parse.expression;
		items.addAll(parse.steps);
		// Only a matrix input is accepted.
		if (!(mainExpr instanceof MatrixNode))
			throw new CalculationException(ErrorCode.LogicError);

		MatrixNode m = (MatrixNode) mainExpr;
		ArrayList<ArrayList<MathNode>> cells = Lists.listOf(new ArrayList[0]);
		// dim.first is used as the row count and dim.second as the column count in the loops.
		IntegerPair dim = m.getDimensions();

		for (int currentStep = 0; currentStep < dim.first; currentStep++) {
			cells.add(Lists.listOf(new MathNode[0]));
			for (int jj = 0; jj < dim.second; jj++) {
				cells.get(currentStep).add(m.getCell(currentStep, jj));
			}
		}

		MatrixNode newMatrix = new MatrixNode(false, cells, false, false);

		items.add(new OutputItem(Messages.get("cas_matrices_9"), newMatrix, StepType.Text));
		items.add(new OutputItem("", null, StepType.Spacer));
		items.add(new OutputItem(Messages.get("cas_matrices_10"), newMatrix, StepType.FinalResult, m.formatLatex(false) + "^{T}="));

		return new StepLog(items, false, false);
	}


	/**
	 * Intersect two straight lines by solving the system of their coordinate equations.
	 */
	public static StepContext solveLinearSystem(StraightForm line1, StraightForm line2,
			String sysExercise, Boolean finalOperation, Boolean heading) throws CalculationException {
		ArrayList<OutputItem> items;
		items = Lists.listOf(new OutputItem[0]);

		// Equate both lines.
		RelationNode equalsResult =
				new RelationNode(false, "=", line1.toExpression(), line2.toExpression());
		items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_19"), equalsResult, StepType.Subtitle));

		ArrayList<Evaluator> mat = Lists.listOf(new Evaluator[0]);

		// 2D lines give two coordinate equations and any other form gives three.
		Integer numCoefficients = line1.getForm() == Dimension.D2 ? 2 : 3;
		// One equation per coordinate
		int ii = 0;
		Evaluator numberExpression;
		while (ii < numCoefficients) {
			// Each equation sets coordinate ii of the first line's expression equal to the same
			// coordinate of the second's.
			numberExpression = new Evaluator(
					new RelationNode(false, "=",
									new OperatorNode(false, "+",
											Lists.listOf(new MathNode[] {
													line1.getFirstVector().getCell(0, ii),
													new OperatorNode(false, "\u22c5",
											Lists.listOf(new MathNode[] {
													line1.getSecondVector().getElement(0, ii, "\u22c5"),
													line1.getStartPoint()}),
													false)}),
											false),
									new OperatorNode(false, "+",
											Lists.listOf(new MathNode[] {
													line2.getFirstVector().getElement(0, ii, ""),
													new OperatorNode(false, "\u22c5",
															Lists.listOf(new MathNode[] {
																	line2.getSecondVector().getElement(0, ii, "\u22c5"),
																	line2.getStartPoint()}),
															false)}),
											false)));
			mat.add(numberExpression);
			ii++;
		}

		// Solve the system
		PairListState solveStep = Messages.solveSystem(new MatrixExpression(mat));
		items.addAll(solveStep.items);

		// Two values mean both line parameters were solved. Any other count is reported as no
		// intersection.
		if (solveStep.context.queries.size() == 2) {
			// Add final result
			items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_20"), null, finalOperation ? StepType.Result : StepType.FinalResult));

			if (heading) {
				// Insert the solution into the first line to get the intersection point
				items.add(new OutputItem("", null, StepType.SubSpacer));

				items.add(new OutputItem(Messages.get("general_45"), null, StepType.Subtitle));

				Boolean parenthesis;

				// Pick the value found for the first line's parameter
				MathNode replacement = solveStep.context.queries.get(
						solveStep.context.queries.get(0).variable.matches(line1.getStartPoint()) ? 0 : 1).value;
				// The value is wrapped in parentheses when needed, so the substitution keeps
				// operator precedence.
				if (Messages.needsParentheses(replacement)) {
					parenthesis = false;
					replacement = new ParenthesisNode(parenthesis, replacement, parenthesis);
				}
				MathNode standardisedLine = line1.toExpression().substitute(line1.getStartPoint(), replacement, true);
				items.add(new OutputItem(Messages.get("cas_linearalgebrastraights_22"), standardisedLine, StepType.Text));

				ExpressionListFlag simplifyFlag = ExpressionSteps.simplifyExpression(standardisedLine);
				items.addAll(simplifyFlag.steps);
				if (simplifyFlag.failed)
					return new StepContext(items, true, true, null);
				standardisedLine = simplifyFlag.result;
				// Substituting into a line must simplify to a matrix, from which the point vector
				// is taken.
				if (!(standardisedLine instanceof MatrixNode))
					throw new CalculationException(ErrorCode.LogicError);

				MatrixNode finalVector = (MatrixNode) standardisedLine;

				// Output the intersection point and return it
				if (finalOperation)
					items.add(new OutputItem("", null, StepType.Spacer));

				items.add(new OutputItem(Messages.get("general_46"), null, finalVector.toVector().copy(), finalOperation ? StepType.FinalResult : StepType.Result));

				return new StepContext(items, false, true, finalVector.toVector());
			}
		} else {
			if (finalOperation)
				items.add(new OutputItem("", null, StepType.Spacer));
			// No solution
			items.add(new OutputItem(sysExercise == null ? Messages.get("general_47") : sysExercise, null, finalOperation ? StepType.FinalResult : StepType.Result));
			return new StepContext(items, false, false, null);
		}

		// When heading is false, the intersection is confirmed but no point is computed, so null
		// is returned with success.
		return new StepContext(items, false, true, null);
	}

}
