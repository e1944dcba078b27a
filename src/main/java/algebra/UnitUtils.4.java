package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class UnitUtils {

	/// <summary> Builds the normal form of a plane from its parametric form, using the cross product of its direction vectors
	public static RuleSteps plainConversion(VectorParameterForm form) throws CalculationException {

		StepType stepType = StepType.Text;

		ArrayList<OutputItem> steps = Expressions.listOf();

		CrossProductResult crossResult = crossProductSteps(form.getFirstVector(), form.getSecondVector(), false);
		ArrayList<OutputItem> crossSteps;
		if (crossResult.matrix == null)
			crossSteps = Expressions.listOf();
		else
			crossSteps = Expressions.listOf(new OutputItem("", crossResult.matrix, null, stepType, form.getFirstVector().formatLatex(false) + "\\times " + form.getSecondVector().formatLatex(false) + "=", "", "", 0, null, null, false, null, false, true));
		steps.addAll( OutputItem.buildListWithExtra(crossResult.steps, Messages.localize("plainconversion_7"), true, false, ResultMode.ErrorOrResult, crossSteps ) );
		// On failure, only the cross-product steps are returned, with a null plane.
		if (crossResult.failed)
			return new RuleSteps(null, steps);

		((OutputItem) TextBuilders.getAtOffset(steps, -1)).prefix = TextBuilders.builderOf("\\vec{n}").append(((OutputItem) TextBuilders.getAtOffset(steps, -1)).prefix).toString();

		MatrixNode vecSummed = (MatrixNode)Messages.resolveValue(form.getSumVector());
		steps.add(new OutputItem(Messages.localize("plainconversion_8"), vecSummed, stepType));

		// The normal vector is the cross product of the two direction vectors, and the summed
		// support vector is used as the point on the plane.
		NormalPlain result = new NormalPlain(form.name, crossResult.matrix, null, vecSummed, MatrixKind.Regular);
		steps.add(new OutputItem(Messages.localize("plainconversion_9"), null, result.toLatex(), stepType));

		return new RuleSteps(result, steps);
	}

	public static StepSource firstParse(ArrayList<Token> inTokens) {

		MatrixKind regularKind = MatrixKind.Regular;
		ArrayList<Token> tokens = ((inTokens == null ? null : new ArrayList<Token>(inTokens)));

		StepSource parsed = null;

		if (tokens != null) {
			// The parsers are tried in a fixed order, and the first non-null result wins. Each
			// successful parser runs twice: once to test, and once more to take the result.
			if (parseElimination(tokens) != null)
				parsed = parseElimination(tokens);
			else if (parseMatrix(tokens) != null)
				parsed = parseMatrix(tokens);
			else if (parseDecomposition(tokens, regularKind) != null)
				parsed = parseDecomposition(tokens, regularKind);
		}

		return parsed;
	}

	/// <summary> Parses semicolon-separated expressions, optionally wrapped in parentheses, into a point list
	public static PointList parseGroups(ArrayList<Token> inTokens) {

		ArrayList<Token> tokens = ((inTokens == null ? null : new ArrayList<Token>(inTokens)));
		if (tokens == null)
			return null;

		// Inputs of three tokens or fewer are rejected before any parsing.
		if (tokens.size() <= 3)
			return null;

		ArrayList<Token> unwrapped = new ArrayList<Token>(tokens );

		boolean absent = false;
		boolean hasOpenParen = (unwrapped.get(0) instanceof OpenParenthesisToken) ? (((OpenParenthesisToken)unwrapped.get(0)).text.equals("(")) : absent;
		boolean hasClosingParen = (TextBuilders.getAtReverseOffset(unwrapped, 1) instanceof ClosedParenthesisToken) ? (((ClosedParenthesisToken)TextBuilders.getAtReverseOffset(unwrapped, 1)).text.equals(")")) : absent;

		ArrayList<Token> content;
		// Only a matching pair of outer parentheses is stripped. A single unmatched one leaves
		// empty content, which returns null.
		if (hasOpenParen || hasClosingParen) {
			if (hasOpenParen == hasClosingParen)
				content = (hasOpenParen ? new ArrayList<Token>(unwrapped.subList(1, unwrapped.size() - 1)) : unwrapped);
			else
				content = Expressions.listOf();
		} else
			content = unwrapped;

		if (content.size() == 0)
			return null;

		ArrayList<MathNode> mathNodes = Expressions.listOf();

		ArrayList<Token> tokenSpan = Expressions.listOf();

		int i = 0;
		// The loop runs once past the last token (i == size) so the final span is closed the same
		// way a semicolon closes a span. An empty span, from a leading, doubled or trailing
		// semicolon, rejects the whole input.
		do {

			boolean isSeparator = (i == content.size()) || (content.get(i) instanceof SemicolonToken);
			if (isSeparator) {

				if (tokenSpan.size() == 0)
					return null;

				try {
					mathNodes.add(parseExpression(tokenSpan).expression);
				} catch (CalculationException e) {
					return null;
				}
				tokenSpan = Expressions.listOf();

			} else {
				tokenSpan.add(content.get(i));
			}

			i++;
		} while (i <= content.size());

		PointList result = new PointList(mathNodes);
		if (result.getDimension() == Dimension.Invalid)
			return null;

		return result;
	}

	public static ArrayList<TermSet> splitTerms(ArrayList<MathNode> inNodes) {

		ArrayList<MathNode> nodes = ((inNodes == null ? null : new ArrayList<MathNode>(inNodes)));
		ArrayList<TermSet> tuples = Expressions.listOf();

		for (MathNode node : nodes) {

			MathNode smallA = null;
			MathNode smallB = null;

			TermSet tuple;

			if (node.kind == ExpressionKind.Operator) {
				OperatorNode od = (OperatorNode)node;
				if ((od).operator.equals("⋅")) {
					tuple = getDivisionResult(od);
					tuples.add(tuple);
					continue;
				}
			}

			TernaryTerms result = describeSteps(node, "⋅", true);

			// A division whose split-off middle part is itself a product is handled like a
			// product. The split-off first part is put in front as a separate term with a
			// coefficient of 1.
			if ((Messages.matchOperator(node, "÷").matched) && (Messages.matchOperator(result.second, "⋅").matched)) {

				tuple = getDivisionResult((OperatorNode)result.second);
				tuples.add(tuple);

				if (result.first != null) {
					((TermSet) TextBuilders.getAtReverseOffset(tuples, 1)).terms.add(0, new DualExpressionLists(Expressions.listOf(new Number(false, 1.0)), result.first, Expressions.listOf(new Number(false, 1.0)), result.first));
				}
				continue;
			}

			// A missing first or third part defaults to the number 1.
			tuple = new TermSet( Expressions.listOf(new DualExpressionLists( 
						(smallA = result.first) != null ? Expressions.listOf(smallA) : Expressions.listOf(new Number(false, 1.0)),
						result.second,
						(smallB = result.third) != null ? Expressions.listOf(smallB) : Expressions.listOf(new Number(false, 1.0)),
						node
						))
					, false, false);
			tuples.add(tuple);

		}

		// Second pass: every non-one factor in a term's primary list is pulled out in front as its
		// own term, with that factor and a unit coefficient of 1, and the primary list is then
		// reset to 1.
		for (int i = 0; i < tuples.size(); i++) {

			Integer j = 0; 
			while (j < tuples.get(i).terms.size()) {

				for (MathNode n : tuples.get(i).terms.get(j).primary) {

					if (Simplifier2.isPositiveOne(n))
						continue;

					// Inserting at j moves the current term one slot right, so j is advanced to
					// keep pointing at it.
					tuples.get(i).terms.add(j, new DualExpressionLists(Expressions.listOf(new Number(false, 1.0)), n, Expressions.listOf(new Number(false, 1.0)), n));
					j++;
				}

				// After the loop, j points at the original term again; an empty secondary list is
				// also filled with 1.
				tuples.get(i).terms.get(j).primary = Expressions.listOf(new Number(false, 1.0));

				if (tuples.get(i).terms.get(j).secondary.size() == 0) {
					tuples.get(i).terms.get(j).secondary = Expressions.listOf(new Number(false, 1.0));
				}

				j = TextBuilders.plus(j, 1);
			}
		}

		return tuples;
	}

	public static ExpressionLists partitionCommon(MathNode node1, MathNode node2) {

		Expressions.listOf(new MathNode[0]);
		Expressions.listOf(new MathNode[0]);

		ArrayList<MathNode> uniqueRight = Expressions.listOf();
		ArrayList<MathNode> uniqueLeft = Expressions.listOf();
		ArrayList<MathNode> common = Expressions.listOf();

		ArrayList<MathNode> copyL = (Messages.isProduct(node1)) ? ((OperatorNode)node1).operands : Expressions.listOf(node1);
		ArrayList<MathNode> copyR = (Messages.isProduct(node2)) ? ((OperatorNode)node2).operands : Expressions.listOf(node2);

		int i1 = 0;
		// Common factors are removed from both lists in place, so i1 is not advanced after a
		// match. For a product the lists are the node's own operands list, so the product node
		// itself loses its common factors.
		outer_loop: while (i1 < copyL.size()) {

			for (int i2 = 0; i2 < copyR.size(); i2++) {

				if (copyR.get(i2).matches(copyL.get(i1))) {

					common.add(copyR.get(i2));

					copyL.remove(i1);
					copyR.remove(i2);

					// Each right-hand factor can match at most one left-hand factor. For example,
					// a·a·b against a·c gives common [a], left-only [a, b] and right-only [c].
					continue outer_loop;
				}
			}

			uniqueLeft.add(copyL.get(i1));
			i1++;
		}

		uniqueRight.addAll(copyR);

		return new ExpressionLists(common, uniqueRight, uniqueLeft);
	}

	public static TokenPair splitAt(ArrayList<Token> inList, int index) {

		ArrayList<Token> list = ((inList == null ? null : new ArrayList<Token>(inList)));

		ArrayList<Token> first = null;
		ArrayList<Token> second = null;

		if (index == 0) {
			first = null;
			second = new ArrayList<Token>( list.subList( index + 1, list.size() ) );
		} else if (index == list.size() - 1) {
			first = new ArrayList<Token>( list.subList( 0, index ) );
			second = null;
		} else {
			first = new ArrayList<Token>( list.subList( 0, index ) );
			second = new ArrayList<Token>( list.subList( index + 1, list.size() ) );
		}

		return new TokenPair(first, second);
	}

	public static Direction compareWithLimit(MathNode testNode, Double limit, double dir, double tolerance, SymbolNode variable) throws CalculationException {

		// The expression is evaluated just past the limit, at limit + tolerance. The result is
		// compared with dir, not with zero, so dir acts as the reference value. Only an exact
		// match gives Zero.
		double d = Messages.evaluateAt(testNode, limit + tolerance, ((variable == null ? null : new SymbolNode(variable))).name);
		if (d > dir)
			return Direction.Up;
		else if (d < dir)
			return Direction.Down;
		else
			return Direction.Zero;
	}

	public static StepAndTerm checkConditions(MathNode inNode) throws CalculationException {

		StepType stepType = StepType.OptionalText;
		inNode.clearColor();

		Boolean firstFlag = false;
		Boolean secondFlag = false;
		ValueArray flags = new ValueArray(new Object[] { firstFlag, secondFlag });

		MathNode output = Expressions.traverse(inNode, TraversalOrder.PreOrder, new ParityProcessor(), flags);

		Object[] flagArray = flags.values;

		firstFlag = (Boolean)flagArray[0];
		secondFlag = (Boolean)flagArray[1];

		if ((firstFlag) || (secondFlag)) {

			MathNode numerator = Messages.simplifyNode(output);

			// The flags are set by ParityProcessor during the pre-order traversal. Each
			// combination selects its own localized message pair. The result is null when neither
			// flag is set.
			if ((firstFlag) && (secondFlag == false)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_82"), numerator, stepType, "=", Messages.localize("general_83")), numerator);
			} else if ((firstFlag == false) && (secondFlag)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_84"), numerator, stepType, "=", Messages.localize("general_85")), numerator);
			} else if ((firstFlag) && (secondFlag)) {
				return new StepAndTerm(new OutputItem(Messages.localize("general_86"), numerator, stepType, "=", Messages.localize("general_87")), numerator);
			}
		}

		return null;
	}

	/// <summary> For a sum, distributes the value into every summand that depends on the variable, then simplifies the sum
	public static MathNode simplifySum(MathNode inNode, MathNode value, SymbolNode inF, SymbolNode inX) throws CalculationException {
		
		// The inX argument is used as the variable f, and inF is passed to distribute as its third
		// argument.
		SymbolNode f = new SymbolNode(inX);
		SymbolNode fCopy = new SymbolNode(inF);
		
		OperatorNode o = null;
		// Only a "+" node is handled. The summands are replaced in place on the given node, not on
		// a copy.
		if (!((inNode instanceof OperatorNode) && (o = (OperatorNode)inNode).operator.equals("+")))
			return null;
		
		for (int i = 0; i < (o).operands.size(); i++) {
			// Only summands whose derivative with respect to the variable reports reduced are
			// distributed. A null from distribute aborts the whole sum and returns null.
			if ((o).operands.get(i).differentiate(f, false).reduced) {

				MathNode calculating = distribute((o).operands.get(i), value, fCopy, f);
				if (calculating == null)
					return null;

				(o).operands.set(i, calculating);
			}
		}
		
		return UnitUtils.simplifyWith( o, f).result;

	}

	public static String formatBracketedPair(MatrixNode inNode2, MatrixNode inNode1) throws CalculationException {

		MatrixNode x = ((inNode2 == null ? null : new MatrixNode(inNode2)));
		x = ((x == null ? null : new MatrixNode(x)));
		x.useMatrixEnv = true;

		MatrixNode y = ((inNode1 == null ? null : new MatrixNode(inNode1)));
		y.useMatrixEnv = true;

		// Formats the first argument to the left of the bar and the second to the right, as an
		// augmented matrix.
		return ("\\left[ ") + (x.formatLatex(false)) + ("\\text{ }\\right| \\left. \\text{ }") + (y.formatLatex(false)) + ("\\right] ");
	}

	public static Boolean isSameUnitKind(Unit unit1, Unit unit2) {

		if ((unit1 instanceof LengthUnit) && (unit2 instanceof LengthUnit))
			return ((LengthUnit)unit1 == (LengthUnit)unit2 ? true : false); 
		if ((unit1 instanceof MassUnit) && (unit2 instanceof MassUnit))
			return ((MassUnit)unit1 == (MassUnit)unit2 ? true : false); 
		if ((unit1 instanceof TimeUnit) && (unit2 instanceof TimeUnit))
			return ((TimeUnit)unit1 == (TimeUnit)unit2 ? true : false); 
		if ((unit1 instanceof VolumeUnit) && (unit2 instanceof VolumeUnit))
			return ((VolumeUnit)unit1 == (VolumeUnit)unit2 ? true : false); 
		if ((unit1 instanceof SpeedUnit) && (unit2 instanceof SpeedUnit))
			return ((SpeedUnit)unit1 == (SpeedUnit)unit2 ? true : false); 
		if ((unit1 instanceof AngleUnit) && (unit2 instanceof AngleUnit))
			return ((AngleUnit)unit1 == (AngleUnit)unit2 ? true : false); 
		if ((unit1 instanceof AreaUnit) && (unit2 instanceof AreaUnit))
			return ((AreaUnit)unit1 == (AreaUnit)unit2 ? true : false); 

		return false;
	}

	public static StepAndTerm prepareAbs(MathNode inNode) throws CalculationException {

		if ((inNode instanceof FunctionNode)) {

			// Work on a copy of the node
			FunctionNode fu = ((FunctionNode)inNode.copy());

			if (fu.functionName.equals("abs")) {
				// The step is produced only for the absolute value of a negated column vector. In
				// that case the sign is dropped, since the norm does not depend on it. In every
				// other case, a copy is returned with no step.
				if (((fu).argument instanceof MatrixNode) && ((MatrixNode) fu.argument).isColumnVector()) {
					if (fu.argument.negative) {

						fu.clearColor();

						fu.argument.negative = false;
						OutputItem outStep = new OutputItem(Messages.localize("linearalgebra_52"), fu, null, StepType.Text, 
							TextBuilders.formatWithSuffix(inNode, false, new StringBuilder(), "="), "", "", 0, null, null, false, null, false, true);

						return new StepAndTerm(outStep, (FunctionNode)fu);
					}
				}
			}

			return new StepAndTerm(null, (FunctionNode)fu);
		}

		MathNode m = inNode.copy();
		return new StepAndTerm(null, m);
	}

	public static Double getCoefficient(MathNode inNode) throws CalculationException {

		return getCoefficientOf(null, inNode);
	}

	public static MathNode cleanUp(MathNode node) throws CalculationException {

		// The copy's result is discarded, so the traversal runs on the node that was passed in.
		node.copy();

		return Expressions.traverse(node, TraversalOrder.PreOrder, new CloneRule(), new ValueArray(new Object[0]));
	}

	/// <summary> With a variable, sums the exponents of that variable over the factors of a product term; without one, returns the largest exponent among the factors
	public static Double getCoefficientOf(SymbolNode variable, MathNode target) throws CalculationException {

		SymbolNode inX = ((variable == null ? null : new SymbolNode(variable)));
		MathNode inNode = target.copy();

		double result = 1.0;

		if (inX != null) {

			if (inNode instanceof OperatorNode) {

				OperatorNode ao = (OperatorNode)inNode;
				if (!(( ao).operator.equals("⋅")))
					return 0.0;

				// With a variable, the exponents of a product add up. For example, x²·x³ gives 5,
				// and a factor that is not x adds 0.
				result = 0.0;
				for (MathNode element : (( ao)).operands)
					result += getCoefficientOf(inX, element);

			} else if (inNode instanceof SubtermNode)  {

				SubtermNode sub = (SubtermNode)inNode;
				if ((sub.getNodeType() == EquationKind.Polynomial) && (sub.base.matches(inX) == false))
					return 0.0;

				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState r = Simplifier2.decomposePower(sub.base);
					if (r.flagA == false)
						return 0.0;

					if (r.first.matches(inX) == false)
						return 0.0;
				}

				double power = 0;
				if (sub.exponent != null) {
					if (sub.exponent.isConstant() == false)
						return 0.0;

					Double exponentValue = sub.exponent.toTerm(true).value;
					if (exponentValue != null)
						power = (double)exponentValue;
					else
						return 0.0;
				} else
					power = 1.0;


				// For a root, divide by the root's degree
				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState tuple2 = Simplifier2.decomposePower(sub.base);
					if (tuple2.second != null) {
						// A constant root degree divides the power. For example, a square root of
						// x with exponent 1 gives 0.5.
						if (tuple2.second.isConstant())
							power *= (1.0 / (double)tuple2.second.toTerm(true).value);
					}
				}

				result = power;

			} else  if (inNode instanceof SymbolNode) {
				if (((SymbolNode)inNode).name.equals((inX).name) == false)
					return 0.0;
			} else
				return 0.0;

		} else {

			if (inNode instanceof OperatorNode) {

				OperatorNode ao = (OperatorNode)inNode;
				if (!(( ao).operator.equals("⋅")))
					return 0.0;
				
				// Without a variable, the highest exponent among the factors wins. An operator
				// with no operands would leave negative infinity.
				result = Double.NEGATIVE_INFINITY;
				for (MathNode element : (( ao)).operands) {
					double coefficient = getCoefficient(element);
					if (coefficient > result)
						result = coefficient;
				}
					

			} else if (inNode instanceof SubtermNode)  {

				double power = 0;
				SubtermNode sub = (SubtermNode)inNode;
				if (sub.exponent != null) {
					if (sub.exponent.isConstant() == false)
						return 0.0;

					Double exponentValue = sub.exponent.toTerm(true).value;
					if (exponentValue != null)
						power = (double)exponentValue;
					else
						return 0.0;
				} else
					power = 1.0;

				// For a root, divide by the root's degree
				if (sub.getNodeType() == EquationKind.Root) {
					TermLabelState r = Simplifier2.decomposePower(sub.base);
					if (r.flagA == false)
						return 0.0;

					if (r.second != null) {
						if (r.second.isConstant())
							power *= (1.0 / (double)r.second.toTerm(true).value);
					}
				}

				result = power;

			} else  if (inNode instanceof SymbolNode) {
				return 1.0;
			} else
				return 0.0;
		}

		return result;
	}

	/// <summary> Conversion factor of a unit within its kind
	public static Double getUnitFactor(Unit unit) {

		if (unit instanceof LengthUnit) {

			switch ((LengthUnit)unit) {
			case Nanometer:  return Math.pow(10.0, -9.0);
			case Micrometer:  return Math.pow(10.0, -6.0);
			case Millimeter:  return Math.pow(10.0, -3.0);
			case Centimeter:  return Math.pow(10.0, -2.0);
			case Decimeter:  return Math.pow(10.0, -1.0);
			case Meter:  return 1.0;
			case Kilometer:  return Math.pow(10.0, 3.0);
			case Mile:  return 1609.34;
			case Yard:  return 0.9144;
			case Foot:  return 0.3048;
			// Factors are relative to the kind's base unit: the meter, gram, second, cubic meter,
			// meters per second, radian and square meter.
			case Inch:  return 0.025400000000000002;
			case NautialMile:  return 1852.0;
			case LightYear:  return 9.4607304725808E15;
			}

		}  else if (unit instanceof MassUnit) {

			switch ((MassUnit)unit) {
			case Nanogram:  return Math.pow(10.0, -9.0);
			case Microgram:  return Math.pow(10.0, -6.0);
			case Milligram:  return Math.pow(10.0, -3.0);
			case Gram:  return 1.0;
			case Hectogram:  return Math.pow(10.0, 4.0);
			case Kilogram:  return Math.pow(10.0, 3.0);
			case Imperialton:  return 6.35029;
			case Pound:  return 0.453592;
			case Ounce:  return 0.0283495;
			}

		} else if (unit instanceof TimeUnit) {

			switch ((TimeUnit)unit) {
			case Nanosecond:  return 1.0 / Math.pow(10.0, 9.0);
			case Microsecond:  return 1.0 / Math.pow(10.0, 6.0);
			case Millisecond:  return 1.0 / Math.pow(10.0, 3.0);
			case Second:  return 1.0;
			case Minute:  return 60.0;
			case Hour:  return 3600.0;
			case Day:  return 86400.0;
			case Week:  return 604800.0;
			case Month:  return 18748800.0;
			case Year:  return 220752000.0;
			}

		} else if (unit instanceof VolumeUnit) {

			switch ((VolumeUnit)unit) {
			case CubicMeter:  return 1.0;
			case CubicCentimeter:  return Math.pow(10.0, -3.0);
			case Liter:  return Math.pow(10.0, 3.0);
			case Milliliter:  return Math.pow(10.0, -3.0);
			case Microliter:  return Math.pow(10.0, -6.0);
			case ImperialGallon:  return 4.54609;
			}

		} else if (unit instanceof SpeedUnit) {

			switch ((SpeedUnit)unit) {
			case MetersPerSecond:  return 1.0;
			case MilesPerHour:  return 1.609;
			case KilometersPerHour:  return 3.6;
			}

		} else if (unit instanceof AngleUnit) {

			switch ((AngleUnit)unit) {
			case Radian:  return 1.0;
			case DecimalDegree:  return 57.29577951308232;
			}

		} else if (unit instanceof AreaUnit) {

			switch ((AreaUnit)unit) {
			case SquareMeter:  return 1.0;
			case SquareKilometer:  return Math.pow(10.0, 6.0);
			case Hectare:  return Math.pow(10.0, 4.0);
			}
		}

		// Reached only when the unit's kind or value has no case above; the process exits with
		// status 26, so the return below is never reached.
		System.exit(26);
		return null;
	}

	public static ExpressionResult simplifyWith(MathNode inNode, SymbolNode variable) throws CalculationException {

		return simplifyFully(inNode, variable, false, false);
	}
	
	public static String joinWithCdot(ArrayList<Integer> values) {

		ArrayList<Integer> inValues = new ArrayList<Integer>(values);
		String joined = "";

		for (int i = 0; i < inValues.size(); i++)
			joined = ( (joined) ) + (inValues.get(i)) + ( (((i == inValues.size() - 1) ? "" : "\\cdot "))   ) ;

		return joined;
	}

	public static String formatIntegerPair(Integer first, Integer second) {

		return formatIntegers(first, second, 0);
	}

	/// <summary> Simplifies both matrices; if a simplification fails, returns its last step with the unsimplified matrices
	public static MatrixPair solveMatrixPair(MatrixNode inMatrix1, MatrixNode inMatrix2) throws CalculationException {

		ErrorCode noErrorStep = ErrorCode.SimplifyDidNotProduceErrorStep;
		ErrorCode deletedMatrix = ErrorCode.SimplifyDeletedMatrix;

		// Clone matrices to preserve original state
		MatrixNode normA = ((inMatrix1 == null ? null : new MatrixNode(inMatrix1)));
		MatrixNode normB = ((inMatrix2 == null ? null : new MatrixNode(inMatrix2)));

		MatrixNode workA = ((normA == null ? null : new MatrixNode(normA)));
		MatrixNode workB = ((normB == null ? null : new MatrixNode(normB)));

		// Set if either simplification produced any steps.
		Boolean hasIntermediate = false;

		ExpressionResult r0 = Messages.simplifyMatrix(workA);

		if (r0.steps.isEmpty() == false)
			hasIntermediate = true;

		// A failed simplification of either matrix returns the copies taken before any
		// simplification, together with the last step. A failure with no steps throws.
		if (r0.failed) {
			if (r0.steps.size() > 0)
				return new MatrixPair(normA, normB, (OutputItem) TextBuilders.getAtOffset(r0.steps, -1), false);
			else
				throw new CalculationException(noErrorStep);
		}

		// A result that is no longer a matrix throws.
		if ((r0.result instanceof MatrixNode) == false)
			throw new CalculationException(deletedMatrix);

		MatrixNode x = (MatrixNode)r0.result;

		ExpressionResult r1 = Messages.simplifyMatrix(workB);

		if (r1.steps.isEmpty() == false)
			hasIntermediate = true;

		if (r1.failed) {
			if (r1.steps.size() > 0)
				return new MatrixPair(normA, normB, (OutputItem) TextBuilders.getAtOffset(r1.steps, -1), false);
			else
				throw new CalculationException(noErrorStep);
		}

		if ((r1.result instanceof MatrixNode) == false)
			throw new CalculationException(deletedMatrix);

		MatrixNode x1 = (MatrixNode)r1.result;

		return new MatrixPair(x, x1, null, hasIntermediate);
	}

}
