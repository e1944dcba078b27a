package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds step-by-step explanations for written arithmetic, quadratic expansion, the angle between
 * two vectors, simplification and Roman numeral conversion; every method returns a StepLog or
 * throws CalculationException.
 */
public class LinearAlgebraSteps {

	public static StepLog explainBasicArithmetic(String expr, String Operation,
			String language) throws CalculationException {
		ResultMode resultMode = ResultMode.None;
		StepType divider = StepType.Divider;
		StepType text = StepType.Text;
		ErrorCode LOGIC_ERROR = ErrorCode.LogicError;

		ArrayList<OutputItem> outputList = Lists.arrayListOf(new OutputItem[0]);

		ExpressionWithSteps2 computed2 = Lists.parseWithSteps(expr, language);

		MathNode exprAst = computed2.expression;
		outputList.addAll(computed2.steps);

		Lists.arrayListOf(new OutputItem[0]);
		Lists.arrayListOf(new OutputItem[0]);

		String heading;
		ArrayList<OutputItem> tableSteps;
		ArrayList<OutputItem> explanation;

		switch (Operation) {
		case "b_add": {

			explanation = OutputItem.fromText(Messages.getString(
					"concept_manual_addition_heading"), Messages.getString(
							"concept_manual_addition_content"));
			heading = Messages.getString("cas_basics_1");

			ErrorCode additionError = ErrorCode.AdvancedAdittionError;

			ArrayList<Integer> summands = Lists.arrayListOf(new Integer[0]);

			if (!(exprAst instanceof OperatorNode)) {
				throw new CalculationException(additionError);
			}

			OperatorNode sum = (OperatorNode) exprAst.copy();
			if (!sum.operator.equals("+")) {
				throw new CalculationException(additionError);
			}

			// Between 2 and 9 summands are accepted; one number or ten and more are reported as
			// too many.
			if (sum.operands.size() < 2 || sum.operands.size() > 9) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInAddition);
			}

			for (MathNode arg : sum.operands) {
				if (!(arg instanceof NumberNode)) {
					throw new CalculationException(additionError);
				}

				NumberNode number = (NumberNode) arg.copy();
				if (!MathUtils.isFinite(number.value) || number.negative) {
					throw new CalculationException(additionError);
				}

				// The value is cut to an int, so any fractional part is dropped before the column
				// sum is built.
				summands.add(Integer.valueOf((int) number.value));
			}

			tableSteps = ExpressionSteps.buildColumnSumTable(
					summands, Boolean.FALSE);

			break;
		}

		case "b_sub": {

			explanation = OutputItem.fromText(Messages.getString(
					"concept_manual_subtraction_heading"), Messages.getString(
							"concept_manual_subtraction_content"));
			heading = Messages.getString("cas_basics_2");

			ErrorCode subtractionError = ErrorCode.AdvancedSubtractionError;

			MathNode copied = exprAst.copy();
			Integer zero = 0;
			ArrayList<NumberNode> numbers = Lists.arrayListOf(new NumberNode[0]);

			if (!(copied instanceof OperatorNode)) {
				throw new CalculationException(subtractionError);
			}

			OperatorNode sum = (OperatorNode) copied;
			if (!sum.operator.equals("+")) {
				throw new CalculationException(subtractionError);
			}

			// The parser gives a subtraction as a "+" node whose later operands are negative,
			// which is why this case also requires "+"; between 2 and 9 numbers are allowed.
			if (sum.operands.size() < 2 || sum.operands.size() > 9) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInSubtraction);
			}

			// only the first number may be positive, all following ones are subtracted
			for (int i = 0; i < sum.operands.size(); i++) {
				// negative must be false for the first operand and true for every later one, so 50
				// - 7 - 3 passes but 50 + 7 - 3 or -50 - 7 fails; this check reads the operand
				// before its type is known to be a number.
				if (sum.operands.get(i).negative != (i != 0)) {
					throw new CalculationException(subtractionError);
				}

				if (!(sum.operands.get(i) instanceof NumberNode)) {
					throw new CalculationException(subtractionError);
				}

				NumberNode number = (NumberNode) sum.operands.get(i);
				if (!MathUtils.isFinite(number.value)) {
					throw new CalculationException(subtractionError);
				}

				numbers.add(number);
			}

			// max becomes the longest text form among the numbers and sets the column width for
			// all rows; it is measured on the Double text, so 12 counts as "12.0", four
			// characters.
			Integer max = -1;
			Integer difference = zero;

			for (int i = 0; i < numbers.size(); i++) {
				String numberText = Double.valueOf(numbers.get(i).value).toString();

				if (numberText.length() > max.intValue()) {
					max = numberText.length();
				}

				int current = difference;
				int value = (int) numbers.get(i).value;
				difference = i == 0 ? current + value : current - value;
			}

			// Written subtraction cannot show a negative result, so inputs like 3 - 5 are rejected
			// before any table is built.
			if (difference.intValue() < 0) {
				throw new CalculationException(
						ErrorCode.AdvancedSubtractionNotSuitable);
			}

			tableSteps = Lists.arrayListOf(new OutputItem[0]);

			String lastLine = "";
			int i = 0;
			while (i < numbers.size() - 1) {
				String padded = ExpressionSteps.formatIntegerPair(
						(int) numbers.get(i).value, max);
				String line = TextBuilders.appendBoth(new StringBuilder(),
						i > 0 ? "-" : "", padded);

				tableSteps.add(new OutputItem("", null, line, text, "",
						"", "", zero, i == 0 ? "-" : "", null, Boolean.FALSE, null,
						Boolean.TRUE, Boolean.FALSE));

				i++;
				lastLine = "";
			}

			int position = max.intValue() - 1;
			// Only the last subtrahend is drawn digit by digit with borrow subscripts; the earlier
			// numbers were already written as plain rows by the loop above.
			int subtrahend = (int) ((NumberNode) TextBuilders
					.getAtSizeOffset(numbers, -1)).value;
			int borrow = 0;

			// last line digit by digit, with the borrowed amount as subscript
			for (; position >= 0; position--) {
				StringBuilder builder = new StringBuilder();
				String colorEnd;
				if (borrow == 0) {
					// With no borrow the subscript is still emitted, fully transparent, so every
					// column has the same height and the digits stay aligned.
					colorEnd = "_{\\color{#00000000}{";
				} else {
					builder.append("_{\\color{");
					builder.append(ThemeColors.current.highlight);
					colorEnd = "}{";
				}

				String subscript = builder.append(colorEnd).append(borrow)
						.append("}}").toString();

				StringBuilder digitBuilder;
				// A zero digit is drawn transparently when it lies left of the subtrahend's
				// highest digit, so the column keeps its width; the units column of a zero
				// subtrahend stays visible.
				if (ExpressionSteps.extractDigit(Integer.valueOf(position),
						Integer.valueOf(subtrahend), max).intValue() == 0
						&& subtrahend < (int) Math.pow(10.0, max.intValue() - position)
						&& (subtrahend != 0 || position != max.intValue() - 1)) {
					// leading zero is drawn invisible
					digitBuilder = TextBuilders.builderOf("\\color{#00000000}{0",
							subscript);
					subscript = "}";
				} else {
					digitBuilder = new StringBuilder();
					digitBuilder.append(ExpressionSteps.extractDigit(
							Integer.valueOf(position), Integer.valueOf(subtrahend), max));
				}

				lastLine = TextBuilders.appendBoth(digitBuilder, subscript, lastLine);

				// The i2 == 0 branch adds nothing, so the minuend's digit never counts towards the
				// borrow; only the subtrahends' digits at this position and the borrow from the
				// previous column are summed.
				for (int i2 = 0; i2 < numbers.size(); i2++) {
					if (i2 == 0) {
						borrow += 0;
					} else {
						borrow = ExpressionSteps.extractDigit(position,
								(int) numbers.get(i2).value, max).intValue() + borrow;
					}
				}

				// A borrow is carried into the next column only when the summed subtrahend digits
				// plus the incoming borrow exceed the minuend's digit here; the amount is that
				// total divided by 10 and rounded up, e.g. total 13 gives a borrow of 2.
				if (borrow > ExpressionSteps.extractDigit(position,
						(int) numbers.get(0).value, max).intValue()) {
					borrow = (int) Math.ceil(borrow / 10.0);
				} else {
					borrow = 0;
				}
			}

			tableSteps.add(new OutputItem("", null,
					TextBuilders.concatTwo("-", lastLine), text, Boolean.TRUE));

			tableSteps.add(new OutputItem("", null, divider));

			tableSteps.add(new OutputItem("", null, ExpressionSteps.formatIntegerPair(
					difference, max), text, "+"));

			break;
		}

		case "b_mul": {

			explanation = OutputItem.fromLines(Messages.getString(
					"concept_manual_multiplication_heading"), Messages.getString(
							"concept_manual_multiplication_content"), OutputItem.fromText(
									Messages.getString("concept_manual_addition_heading"),
									Messages.getString("concept_manual_addition_content")));
			heading = Messages.getString("cas_basics_3");

			ErrorCode multiplicationError = ErrorCode.AdvancedMultiplicationError;

			ArrayList<NumberNode> factors = Lists.arrayListOf(new NumberNode[0]);

			if (!(exprAst instanceof OperatorNode)) {
				throw new CalculationException(multiplicationError);
			}

			OperatorNode product = (OperatorNode) exprAst;
			if (!product.operator.equals("\u22c5")) {
				throw new CalculationException(multiplicationError);
			}

			// Written multiplication here takes exactly two factors; the second factor's digits
			// drive the partial products.
			if (product.operands.size() != 2) {
				throw new CalculationException(
						ErrorCode.TooManyNumbersInMultiplication);
			}

			for (MathNode arg : product.operands) {
				if (!(arg instanceof NumberNode)) {
					throw new CalculationException(multiplicationError);
				}

				NumberNode number = (NumberNode) arg;
				if (!MathUtils.isFinite(number.value) || number.negative) {
					throw new CalculationException(multiplicationError);
				}

				factors.add(number);
			}

			tableSteps = Lists.arrayListOf(new OutputItem[0]);

			ArrayList<Integer> partialProducts = Lists.arrayListOf(new Integer[0]);

			int length = Integer.valueOf((int) factors.get(1).value)
					.toString().length();

			tableSteps.add(new OutputItem("", null,
					(int) factors.get(0).value + "\\cdot "
					+ ExpressionSteps.formatIntegerPair(
							Integer.valueOf((int) factors.get(1).value),
							Integer.valueOf(length)), text));

			tableSteps.add(new OutputItem("", null, divider));

			// one partial product per digit of the second factor
			for (int i = 0; i < length; i++) {
				double partial = factors.get(0).value
						* ExpressionSteps.extractDigit(i,
								(int) factors.get(1).value, length).intValue();
				partialProducts.add(Integer.valueOf(
						(int) (Math.pow(10.0, length - i - 1) * partial)));
			}

			tableSteps.addAll(ExpressionSteps.buildColumnSumTable(
					partialProducts, Boolean.TRUE));

			break;
		}

		case "b_div": {

			Boolean isComplexExpression = Boolean.FALSE;

			ArrayList<OutputItem> withoutRemainder = ExpressionSteps
					.longDivision(exprAst, isComplexExpression).steps;

			// The explanation text is inserted in front before the emptiness check, so
			// withoutRemainder has at least those items whenever fromText returns any.
			withoutRemainder.addAll(0, OutputItem.fromText(
					Messages.getString("concept_manual_division_without_remainder_heading"),
					Messages.getString("concept_manual_division_without_remainder_content")));

			if (withoutRemainder.size() != 0) {
				isComplexExpression = Boolean.TRUE;

				outputList.addAll(OutputItem.buildList(withoutRemainder,
						Messages.getString("cas_basics_4"), Boolean.FALSE,
						Boolean.TRUE, resultMode));
			}

			ArrayList<OutputItem> withRemainder = ExpressionSteps
					.longDivision(exprAst, Boolean.TRUE).steps;

			withRemainder.addAll(0, OutputItem.fromText(
					Messages.getString("concept_manual_division_with_remainder_heading"),
					Messages.getString("concept_manual_division_with_remainder_content")));

			// Output with remainder is added unless it is empty or consists of a single error
			// item.
			if (withRemainder.size() != 0 && (withRemainder.size() != 1
					|| ((OutputItem) TextBuilders.getAtReverseOffset(withRemainder, 1))
							.itemType != StepType.Error)) {
				isComplexExpression = Boolean.TRUE;

				outputList.addAll(OutputItem.buildList(withRemainder,
						Messages.getString("cas_basics_5"), Boolean.FALSE,
						Boolean.TRUE, resultMode));
			}

			// If neither division form gave output, the input is treated as unsuitable.
			if (!isComplexExpression) {
				throw new CalculationException(LOGIC_ERROR);
			}

			return new StepLog(outputList, Boolean.FALSE, Boolean.FALSE);
		}

		default:
			throw new CalculationException(LOGIC_ERROR);

		}

		// An empty table means nothing could be explained, reported as a logic error.
		if (tableSteps.size() == 0) {
			throw new CalculationException(LOGIC_ERROR);
		}

		// The concept explanation comes before the heading and the table, followed by a spacer.
		if (!explanation.isEmpty()) {
			outputList.addAll(explanation);

			outputList.add(new OutputItem("", null, StepType.SubSpacer));
		}

		outputList.add(new OutputItem(heading, null, StepType.Subtitle, Boolean.TRUE));

		outputList.addAll(tableSteps);

		return new StepLog(outputList, Boolean.FALSE, Boolean.FALSE);
	}

	public static StepLog explainTheoremExpansion(String InputStr,
			String leftS, String rightS, String language)
					throws CalculationException {
		ErrorCode LOGIC_ERROR = ErrorCode.LogicError;

		ArrayList<OutputItem> outputList = Lists.arrayListOf(new OutputItem[0]);

		MathNode small;

		// With InputStr present it is parsed directly; otherwise leftS and rightS are taken as p
		// and q of x^2 + p*x + q, and both must be given.
		if (InputStr != null) {
			ExpressionWithSteps2 parsed = Lists.parseWithSteps(InputStr, language);
			small = parsed.expression;
			outputList.addAll(parsed.steps);
		} else {
			if (leftS == null || rightS == null) {
				throw new CalculationException(LOGIC_ERROR);
			}

			MathNode big = Lists.parseExpressionStrict(leftS);
			MathNode least = Lists.parseExpressionStrict(rightS);

			outputList.addAll(Lists.introSteps(language, null,
					Messages.format("cas_theoremes_1", new String[] {
							big.formatLatex(false), least.formatLatex(false) })));

			// x^2 + p*x + q
			small = Messages.normalizeExpression(new OperatorNode(
					Boolean.FALSE, "+",
					Lists.arrayListOf(new MathNode[] {
							new OperatorNode(Boolean.FALSE, "^",
									Lists.arrayListOf(new MathNode[] {
											new SymbolNode(false, "x"),
											new NumberNode(false, 2.0) }),
									Boolean.FALSE),
							new OperatorNode(Boolean.FALSE, "\u22c5",
									Lists.arrayListOf(new MathNode[] {
											big,
											new SymbolNode(false, "x") }),
									Boolean.FALSE),
							least }),
					Boolean.FALSE));
		}

		if (Messages.isPolynomial(small)) {
			DegreeInfo key1 = new DegreeInfo(0.0, 0);

			VariableScan scan = ExpressionSteps.collectVariables(small, Boolean.TRUE);
			if (!scan.found) {
				throw new CalculationException(LOGIC_ERROR);
			}

			// find a variable in which the expression is quadratic
			Boolean seraBl = Boolean.FALSE;
			SymbolNode x = null;
			for (MathNode t2 : scan.variables) {
				x = (SymbolNode) t2;
				DegreeInfo degree = ExpressionSteps.degreeIn(x, small);
				if (degree.degree.doubleValue() == 2.0) {
					seraBl = Boolean.TRUE;
					key1 = degree;
					break;
				}
			}

			if (!seraBl) {
				throw new CalculationException(LOGIC_ERROR);
			}

			Boolean bol = Boolean.FALSE;
			NumberNode ergs = new NumberNode(false, 0.0);
			bol.booleanValue();
			String equalsSign = Lists.normalizeInput("=");

			// The expression is set equal to 0 and rearranged first; if no steps come back, small
			// stays as it was.
			if (key1.degree.doubleValue() != 0.0) {
				StepGroup equation = Messages.equationSteps(small, ergs, x, equalsSign);

				ArrayList<OutputItem> equationSteps = equation.steps;
				if (equationSteps != null) {
					outputList.addAll(equationSteps);
					small = equation.left;
					MathNode rightSide = equation.right;
					small.clearColor();
					rightSide.clearColor();

					if (equation.hasWarning) {
						outputList.add(new OutputItem("", null, StepType.Spacer));

						outputList.add(new OutputItem(Messages.getString(
								"cas_theoremes_2"), null, StepType.Error));
					}
				}
			}

			// quadraticSteps is only reached while small is still a polynomial after rearranging;
			// an empty step list falls through to the logic error below.
			if (key1.degree.doubleValue() == 2.0 && Messages.isPolynomial(small)) {
				QuadraticSolution solution = ExpressionSteps.quadraticSteps(
						(OperatorNode) small, key1.index, x, Boolean.TRUE);

				if (solution.steps.size() > 0) {
					outputList.addAll(solution.steps);
					return new StepLog(outputList, Boolean.FALSE, Boolean.TRUE);
				}
			}
		}

		throw new CalculationException(LOGIC_ERROR);
	}

	public static StepLog explainVectorAngle(String As, String Bs, String language)
			throws CalculationException {
		MathNode left = Lists.parseExpressionStrict(As);
		MathNode right = Lists.parseExpressionStrict(Bs);
		String[] tempArray = new String[2];
		Integer zero = 0;
		tempArray[0] = left.formatLatex(false);
		tempArray[1] = right.formatLatex(false);

		ArrayList<OutputItem> items = Lists.introSteps(language, null,
				Messages.format("cas_matrices_3", tempArray));

		StepType RESULT = StepType.FinalResult;
		AngleUnit2 DEGREES = AngleUnit2.Degrees;
		StepType SUBTITLE = StepType.Subtitle;
		ErrorCode WRONG_INPUT = ErrorCode.WrongInput;

		if (!(left instanceof MatrixNode) || !(right instanceof MatrixNode)) {
			throw new CalculationException(WRONG_INPUT);
		}

		MatrixNode mAs = (MatrixNode) left.copy();
		MatrixNode mBs = (MatrixNode) right.copy();
		// Both inputs must be column vectors with equal second dimensions, otherwise the input is
		// wrong.
		if (!mAs.isColumnVector() || !mBs.isColumnVector()
				|| mAs.getDimensions().second.longValue() != mBs
						.getDimensions().second.longValue()) {
			throw new CalculationException(WRONG_INPUT);
		}

		mAs.clearColor();
		mBs.clearColor();

		ArrayList<OutputItem> actigList = Lists.arrayListOf(new OutputItem[0]);

		// A negated vector has its sign worked into its entries first, with its own subtitle and
		// steps, so the angle formula gets plain vectors.
		if (mAs.negative) {
			StepAndTerm step1 = ExpressionSteps.buildIdentitySteps(mAs);
			actigList.add(new OutputItem(Messages.getString("general_88"),
					null, null, SUBTITLE, "", "", "", zero, null, null,
					Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
			actigList.add(step1.step);

			// checkConditions is called twice; its second result is the one used.
			if (ExpressionSteps.checkConditions(step1.term) != null) {
				StepAndTerm step2 = ExpressionSteps.checkConditions(step1.term);
				actigList.add(step2.step);

				step1.term = step2.term;
			}

			mAs = (MatrixNode) step1.term;
		}

		if (mBs.negative) {
			StepAndTerm step1 = ExpressionSteps.buildIdentitySteps(mBs);
			actigList.add(new OutputItem(Messages.getString("general_89"),
					null, null, SUBTITLE, "", "", "", zero, null, null,
					Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE));
			actigList.add(step1.step);

			if (ExpressionSteps.checkConditions(step1.term) != null) {
				StepAndTerm step2 = ExpressionSteps.checkConditions(step1.term);
				actigList.add(step2.step);

				step1.term = step2.term;
			}

			mBs = (MatrixNode) step1.term;
		}

		mAs.clearColor();
		mBs.clearColor();

		// acos((a * b) / (|a| * |b|))
		MathNode angle = new FunctionNode(
				Boolean.FALSE,
				"acos",
				new OperatorNode(
						Boolean.FALSE,
						"\u00f7",
						Lists.arrayListOf(new MathNode[] {
								new OperatorNode(
										Boolean.FALSE,
										"\u22c5",
										Lists.arrayListOf(new MathNode[] {
												mAs,
												mBs }),
										Boolean.FALSE),
								new OperatorNode(
										Boolean.FALSE,
										"\u22c5",
										Lists.arrayListOf(new MathNode[] {
												new FunctionNode(
														Boolean.FALSE,
														"abs",
														mAs,
														Boolean.FALSE),
												new FunctionNode(
														Boolean.FALSE,
														"abs",
														mBs,
														Boolean.FALSE) }),
										Boolean.FALSE) }),
						Boolean.FALSE), Boolean.FALSE);

		actigList.add(new OutputItem(Messages.getString(
				"linearalgebra_69"), angle.copy(), StepType.Text,
				"\\alpha =", Messages.getString("linearalgebra_70"),
				Boolean.TRUE));

		StepList stepList = ExpressionSteps.simplifySteps(angle, Boolean.FALSE);
		actigList.addAll(stepList.steps);

		StepsWithFlag explanation;
		if (stepList.failed) {
			explanation = new StepsWithFlag(actigList, Boolean.TRUE);
		} else {
			StepList boolList = Messages.simplifyBigNumberFractionSteps(stepList.result);
			actigList.addAll(boolList.steps);

			if (boolList.failed) {
				explanation = new StepsWithFlag(actigList, Boolean.TRUE);
			} else {
				actigList.add(new OutputItem("", null, StepType.Spacer));

				MathNode angleValue = boolList.result;
				// An exact number is shown as is; any other result also gets its approximate term
				// next to it.
				if (angleValue instanceof NumberNode) {
					actigList.add(new OutputItem(Messages.getString("general_92"), null,
							TextBuilders.newBuilderWith("\\alpha =")
							.append(angleValue.formatLatex(false)).append("\\text{ ")
							.append(Messages.getString(
									Settings3.current.angleUnit == DEGREES ? "linearalgebra_72"
											: "linearalgebra_73"))
							.append("}").toString(), RESULT));
				} else {
					MathNode approximation = angleValue.toTerm(true).value;

					actigList.add(new OutputItem(Messages.getString("general_92"), null,
							TextBuilders.newBuilderWith("\\alpha =")
							.append(angleValue.formatLatex(false)).append("=")
							.append(approximation.formatLatex(false))
							.append("\\text{ ")
							.append(Messages.getString(
									Settings3.current.angleUnit == DEGREES ? "linearalgebra_75"
											: "linearalgebra_76"))
							.append("}").toString(), RESULT));
				}

				explanation = new StepsWithFlag(actigList, Boolean.FALSE);
			}
		}

		items.addAll(explanation.steps);

		return new StepLog(items, explanation.failed, Boolean.TRUE);
	}

	public static StepLog explainSimplification(String expr3, String language)
			throws CalculationException {
		ArrayList<OutputItem> steps;

		steps = Lists.arrayListOf(new OutputItem[0]);

		ExpressionWithSteps2 comp = Lists.parseWithSteps(expr3, language);

		MathNode exprAst = comp.expression;
		steps.addAll(comp.steps);

		steps.addAll(ExpressionSteps.factorizationSteps(
				exprAst, true));

		return new StepLog(steps, Boolean.FALSE, Boolean.FALSE);
	}

	public static StepLog explainRomanNumeralConversion(String expr2,
			Boolean isRomeToDecimal, String language)
					throws CalculationException {
		StepType RESULT = StepType.Result;
		StepType TEXT = StepType.Text;
		Integer counter = 0;

		ArrayList<OutputItem> steps = Lists.arrayListOf(new OutputItem[0]);

		ExpressionWithSteps2 comp = Lists.parseWithSteps(expr2, language);

		MathNode exprAst = comp.expression;
		steps.addAll(comp.steps);

		Lists.arrayListOf(new OutputItem[0]);

		ArrayList<OutputItem> outputList;
		String heading;
		// This branch runs when isRomeToDecimal is true, and turns a decimal number into Roman
		// numerals despite the flag's name.
		if (isRomeToDecimal) {
			// decimal number to Roman numerals
			heading = Messages.getString("cas_basics_6");

			ErrorCode conversionError = ErrorCode.RomeToDecimalConversionError;

			MathNode copied = exprAst.copy();
			if (!(copied instanceof NumberNode)) {
				throw new CalculationException(conversionError);
			}

			NumberNode small = (NumberNode) copied;
			if (!MathUtils.isFinite(small.value) || small.negative) {
				throw new CalculationException(conversionError);
			}

			Integer val = (int) small.value;

			// The symbols end at M, so 4000 or more cannot be written; the limit keeps counter + 2
			// inside the symbol list.
			if (val.intValue() >= 4000) {
				throw new CalculationException(
						ErrorCode.DecimalNumberTooBigForConversion);
			}

			ArrayList<String> word = Lists.arrayListOf(
					new String[] { "I", "V", "X", "L", "C", "D", "M" });

			Double power = 0.0;

			outputList = Lists.arrayListOf(new OutputItem[0]);

			Integer val2 = val;

			String word2 = "";

			// one decimal digit per pass; counter points at the symbol for 1, 10, 100, ...
			while (val2.intValue() > 0) {
				int onesDigit = val2.intValue() % 10;
				String auxStr;

				// 4 is written as one-symbol then five-symbol (IV), 9 as one-symbol then
				// ten-symbol (IX), and other digits as an optional five-symbol followed by up to
				// three one-symbols.
				if (onesDigit == 4) {
					auxStr = TextBuilders.newBuilderWith(
							TextBuilders.newBuilderWith("").append(word.get(counter.intValue()))
							.toString())
							.append(word.get(counter.intValue() + 1)).toString();
				} else if (onesDigit != 9) {
					if (onesDigit >= 5) {
						auxStr = TextBuilders.newBuilderWith("")
								.append(word.get(counter.intValue() + 1)).toString();

						onesDigit -= 5;
					} else {
						auxStr = "";
					}

					for (int j2 = 0; j2 < onesDigit; j2++) {
						auxStr = TextBuilders.newBuilderWith(auxStr)
								.append(word.get(counter.intValue())).toString();
					}
				} else {
					auxStr = TextBuilders.newBuilderWith(
							TextBuilders.newBuilderWith("").append(word.get(counter.intValue()))
							.toString())
							.append(word.get(counter.intValue() + 2)).toString();
				}

				val2 = val2.intValue() / 10;

				word2 = TextBuilders.concatTwo(auxStr, word2);

				counter = TextBuilders.addInt(counter, 2);

				// rangeVal is the part of the number still to convert; for 1994 after the first
				// pass it is 199 * 10 = 1990, so the step reports 4 as already converted.
				Integer rangeVal = val2.intValue()
						* (int) Math.pow(10.0, power + 1.0);

				outputList.add(new OutputItem(
						Messages.format("romenumbers_1_romenumbers_2", new String[] {
								TextBuilders.newBuilderWith("")
								.append((int) Math.pow(10.0, power.doubleValue()))
								.toString() }),
						null,
						Messages.format("romenumbers_3", new String[] {
								word2,
								TextBuilders.newBuilderWith("")
								.append(val.intValue() - rangeVal.intValue()).toString(),
								"" + rangeVal }),
						TEXT));

				power = power + 1.0;
			}

			outputList.add(new OutputItem(Messages.format(
					"romenumbers_4_romenumbers_5", new String[] { "" + val }),
					null, word2, RESULT));

		} else {
			// Roman numerals to decimal number
			heading = Messages.getString("cas_basics_7");

			// Spaces are removed and letters upper-cased, so "mc mx" reads as MCMX.
			String epochContent = Lists.normalizeInput(expr2).replace(" ", "").toUpperCase();

			int val = epochContent.length() - 1;

			outputList = Lists.arrayListOf(new OutputItem[0]);

			int delta = 0;

			// read from the right; a symbol smaller than the one to its right is subtracted
			while (val >= 0) {
				String tempStr = epochContent.substring(val, val + 1);

				int symbolIndex;
				switch (Lists.normalizeInput(tempStr)) {
				case "I":
					symbolIndex = 0;
					break;
				case "V":
					symbolIndex = 1;
					break;
				case "X":
					symbolIndex = 2;
					break;
				case "L":
					symbolIndex = 3;
					break;
				case "C":
					symbolIndex = 4;
					break;
				case "D":
					symbolIndex = 5;
					break;
				case "M":
					symbolIndex = 6;
					break;
				default:
					symbolIndex = -1;
					break;
				}

				Integer symbolValue;
				switch (symbolIndex) {
				case 0:
					symbolValue = 1;
					break;
				case 1:
					symbolValue = 5;
					break;
				case 2:
					symbolValue = 10;
					break;
				case 3:
					symbolValue = 50;
					break;
				case 4:
					symbolValue = 100;
					break;
				case 5:
					symbolValue = 500;
					break;
				case 6:
					symbolValue = 1000;
					break;
				default:
					symbolValue = -1;
					break;
				}

				int word2 = symbolValue;
				// Any character other than I, V, X, L, C, D or M stops the conversion.
				if (word2 == -1) {
					throw new CalculationException(
							ErrorCode.DecimalToRomeConversionError);
				}

				int generalDelta;
				if (word2 >= delta) {
					outputList.add(new OutputItem("", null,
							"+" + word2 + "\\text{ (" + tempStr + ")}", TEXT));

					generalDelta = counter.intValue() + word2;
				} else {
					outputList.add(new OutputItem("", null,
							"-" + word2 + "\\text{ (" + tempStr + ")}", TEXT));

					generalDelta = counter.intValue() - word2;
				}

				counter = generalDelta;
				val--;
				delta = word2;
			}

			// Symbols were read right to left, so the steps are reversed to match the written
			// order.
			Collections.reverse(outputList);

			outputList.add(new OutputItem(Messages.format(
					"romenumbers_6_romenumbers_7", new String[] { epochContent }),
					null, counter.toString(), RESULT));
		}

		// An empty list only comes from a zero decimal input or an empty Roman string.
		if (outputList.size() == 0) {
			throw new CalculationException(
					ErrorCode.LogicError);
		}

		steps.add(new OutputItem(heading, null, StepType.Subtitle, Boolean.TRUE));

		steps.addAll(outputList);

		return new StepLog(steps, Boolean.FALSE, Boolean.TRUE);
	}

}
