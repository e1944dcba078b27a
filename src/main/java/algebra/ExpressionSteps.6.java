package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class ExpressionSteps {

    // Converts a plane from coordinate form into parameter form, recording each step.
    public static ParameterFormWithSteps plainConversionSteps(CoordinatePlain coords) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf();
        ArrayList<Variable> variables = Expressions.listOf(
                coords.firstVariable == null ? null : new Variable(coords.firstVariable),
                coords.secondVariable == null ? null : new Variable(coords.secondVariable),
                coords.thirdVariable == null ? null : new Variable(coords.thirdVariable));
        ArrayList<Expression> coefficients = Expressions.listOf(coords.getFirstCoefficient(), coords.getSecondCoefficient(),
                coords.getThirdCoefficient());
        // The last variable with a non-zero coefficient is the one solved for
        int maxIndex = 2;
        while (maxIndex >= 0) {
            if (Simplifier2.isZero(coefficients.get(maxIndex))) {
                maxIndex--;
            } else {
                break;
            }
        }
        // All three coefficients are zero, so the equation describes no plane; an error step is
        // returned instead of throwing.
        if (maxIndex == -1) {
            ArrayList<Step> zeroSteps = Expressions.listOf(
                    new Step(Messages.getMessage("plainconversion_19"), null, StepType.Error)
            );
            return new ParameterFormWithSteps(null, zeroSteps);
        }
        ArrayList<Expression> eqParts;
        // A zero constant is left out so the right side does not start with a redundant 0 term.
        if (Simplifier2.isZero(coords.getConstant())) {
            eqParts = Expressions.listOf();
        } else {
            eqParts = Expressions.listOf(
                    coords.getConstant()
            );
        }
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            eqParts.add(new Operation(false, "⋅", Expressions.listOf(
                    Simplifier2.isZero(coefficients.get(i)) ? coefficients.get(i)
                            : Messages.negate(coefficients.get(i)),
                    variables.get(i)
            ), false));
        }
        Expression eq1 = new Equation(false, "=", Simplifier2.isPositiveOne(coefficients.get(maxIndex)) ? variables.get(maxIndex) : new Operation(false, "⋅", Expressions.listOf(
                coefficients.get(maxIndex),
                variables.get(maxIndex)
        ), false), Messages.joinWithOperator(eqParts, "+"));
        steps.add(new Step(Messages.getMessage("plainconversion_14"), eq1, StepType.Text));
        // Division is only needed when the solved variable's coefficient is not already 1;
        // otherwise the first step is final.
        if (!Simplifier2.isPositiveOne(coefficients.get(maxIndex))) {
            ArrayList<Expression> eq2Parts;
            if (Simplifier2.isZero(coords.getConstant())) {
                eq2Parts = Expressions.listOf();
            } else {
                eq2Parts = Expressions.listOf(
                        Messages.divide(new Operation(false, "÷", Expressions.listOf(
                                coords.getConstant(),
                                coefficients.get(maxIndex)
                        ), false)).result
                );
            }
            for (int i = 0; i < 3; i++) {
                if (i == maxIndex) {
                    // The solved variable's coefficient is set to 1 after all divisions use the
                    // original value; index order matters only because maxIndex is skipped in the
                    // division branch.
                    coefficients.set(i, new Number(false, 1.0));
                } else {
                    ExpressionResult cResult = Messages.divide(new Operation(false, "÷", Expressions.listOf(
                            coefficients.get(i),
                            coefficients.get(maxIndex)
                    ), false));
                    // On a failed division only the last step of the division is kept, since it
                    // carries the error message, and no parameter form is returned.
                    if (cResult.failed) {
                        if (cResult.steps.size() > 0) {
                            steps.add(cResult.steps.get(cResult.steps.size() - 1));
                        }
                        return new ParameterFormWithSteps(null, steps);
                    }
                    // A zero coefficient is kept as the quotient without negation, so no negated
                    // zero appears in the shown equation; others move across the equals sign and
                    // change sign.
                    coefficients.set(i, Simplifier2.isZero(coefficients.get(i)) ? cResult.result : Messages.negate(cResult.result));
                }
                if (i == maxIndex) {
                    continue;
                }
                eq2Parts.add(new Operation(false, "⋅", Expressions.listOf(
                        coefficients.get(i),
                        variables.get(i)
                ), false));
            }
            Expression eq2 = new Equation(false, "=", variables.get(maxIndex), Messages.joinWithOperator(eq2Parts, "+"));
            steps.add(new Step(Messages.getMessage("plainconversion_15"), eq2, StepType.Text));
        }
        // The two remaining variables become the parameters r and s
        Variable firstParameter = variables.get(0), secondParameter = variables.get(0);
        int firstParameterIndex = -1, secondParameterIndex = -1;
        for (int i = 0, count = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            if (count == 0) {
                firstParameter = variables.get(i);
                variables.set(i, new Variable(false, "r"));
                firstParameterIndex = i;
            } else {
                secondParameter = variables.get(i);
                variables.set(i, new Variable(false, "s"));
                secondParameterIndex = i;
            }
            count++;
        }
        // With maxIndex in 0..2 exactly two indices remain, so this is a guard against that loop
        // not assigning both.
        if (firstParameterIndex == -1 || secondParameterIndex == -1) {
            throw new CalculationException(ErrorCode.PlainConversionError);
        }
        ArrayList<Expression> eq3Parts;
        if (Simplifier2.isZero(coords.getConstant())) {
            eq3Parts = Expressions.listOf();
        } else {
            eq3Parts = Expressions.listOf(coords.getConstant());
        }
        // eq3 is the solved equation rewritten with r and s substituted for the remaining
        // variables.
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                continue;
            }
            eq3Parts.add(new Operation(false, "⋅", Expressions.listOf(
                    Messages.inverseOf(coefficients.get(i)),
                    variables.get(i)
            ), false));
        }
        Expression eq3 = new Equation(false, "=", Simplifier2.isPositiveOne(coefficients.get(maxIndex)) ? variables.get(maxIndex) : new Operation(false, "⋅", Expressions.listOf(
                Messages.inverseOf(coefficients.get(maxIndex)),
                variables.get(maxIndex)
        ), false), Messages.joinWithOperator(eq3Parts, "+"));
        steps.add(new Step(Messages.getMessage("plainconversion_16"), eq3, StepType.Text));
        steps.add(new Step(Messages.getMessage("plainconversion_17"), null, StepType.Text));
        // The parameter steps use the original variable names captured before they were replaced
        // by r and s in the variables list.
        steps.add(new Step("", null, TextBuilders.appendTwoAndBuild(new StringBuilder(), firstParameter.name, "=1\\cdot r"), StepType.Text));
        steps.add(new Step("", null, TextBuilders.appendTwoAndBuild(new StringBuilder(), secondParameter.name, "=1\\cdot s"), StepType.Text));
        steps.add(new Step("", eq3, StepType.Text));
        ArrayList<ArrayList<Expression>> minors = Expressions.listOf(), firstVector = Expressions.listOf(), secondVector = Expressions.listOf();
        for (int i = 0; i < 3; i++) {
            if (i == maxIndex) {
                // The support vector's entry for the solved variable is the constant term, which
                // is the first element of eq3Parts only when the constant is non-zero; a zero
                // constant gives 0.
                minors.add(Simplifier2.isZero(coords.getConstant()) ? Expressions.listOf(
                        new Number(false, 0.0)
                ) : Expressions.listOf(
                        eq3Parts.get(0)
                ));
                // After division the solved row holds the already negated, divided coefficients,
                // so they become the direction entries directly.
                firstVector.add(Expressions.listOf(
                        coefficients.get(firstParameterIndex)
                ));
                secondVector.add(Expressions.listOf(
                        coefficients.get(secondParameterIndex)
                ));
            } else {
                minors.add(Expressions.listOf(
                        new Number(false, 0.0)
                ));
                // The solved variable's row is handled above, so each remaining row is either r or
                // s and gets a unit entry in the matching direction vector.
                if (variables.get(i).name.equals("r")) {
                    firstVector.add(Expressions.listOf(
                            new Number(false, 1.0)
                    ));
                    secondVector.add(Expressions.listOf(
                            new Number(false, 0.0)
                    ));
                } else {
                    firstVector.add(Expressions.listOf(
                            new Number(false, 0.0)
                    ));
                    secondVector.add(Expressions.listOf(
                            new Number(false, 1.0)
                    ));
                }
            }
        }
        VectorParameterForm plain = new VectorParameterForm(
                coords.name,
                "",
                variables.get(firstParameterIndex),
                variables.get(secondParameterIndex),
                new Matrix2(false, minors, false, false),
                new Matrix2(false, firstVector, false, false),
                new Matrix2(false, secondVector, false, false));
        steps.add(new Step(Messages.getMessage("plainconversion_18"), null, plain.toText(), StepType.Text));
        return new ParameterFormWithSteps(plain, steps);
    }

    // Parses a plane in coordinate form; returns null when the tokens do not describe one.
    public static CoordinatePlain parseMatrix(ArrayList<Token> expression) {
        Dimension plainDimension = Dimension.Invalid;
        CoordinatePlain plain = null;
        ArrayList<Token> parsed = expression == null ? null : new ArrayList<>(expression);
        if (parsed == null) {
            return null;
        }
        ArrayList<Token> temp = new ArrayList<>(parsed);
        int colonIndex = -1;
        // Exactly one colon may separate the name from the body; a second colon makes the input
        // unparsable.
        for (int i = 0; i < temp.size(); ++i) {
            if (temp.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) temp.get(i);
                if (token.symbol.equals(":") || token.symbol.equals("\u2236")) {
                    if (colonIndex == -1) {
                        colonIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        try {
            if (colonIndex >= 0) {
                // Everything before the colon is parsed as the name and stored as its LaTeX text.
                name = parseExpression(new ArrayList<>(parsed.subList(0, colonIndex))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(colonIndex + 1, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        Expression expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            // plain is still null here, so a parse failure returns null.
            return plain;
        }
        if (expressionRepresentation instanceof Equation) {
            Equation equation = (Equation) expressionRepresentation;
            Expression constantSide;
            // The constant side may be either side; a matrix counts as non-constant so vector
            // equations are rejected.
            if (!equation.right.isConstant() || equation.right instanceof Matrix2) {
                if (!equation.left.isConstant() || equation.left instanceof Matrix2) {
                    return plain;
                }
                constantSide = equation.left;
                expressionRepresentation = equation.right;
            } else {
                constantSide = equation.right;
                expressionRepresentation = equation.left;
            }
            if (expressionRepresentation instanceof Operation) {
                Operation operation = (Operation) expressionRepresentation;
                ArrayList<Expression> parts = Messages.operandsOf(operation);
                ArrayList<Expression> coefficients = Expressions.listOf();
                ArrayList<Expression> constant = Expressions.listOf();
                ArrayList<Variable> variables = Expressions.listOf();
                for (Expression part : parts) {
                    // Each term must be a coefficient times a variable or a non-matrix constant;
                    // any other term rejects the input.
                    if (splitCoefficient(part) != null) {
                        ExpressionContext coefficient = splitCoefficient(part);
                        coefficients.add(coefficient.expression);
                        variables.add(coefficient.context);
                    } else if (part.isConstant() && !(part instanceof Matrix2)) {
                        constant.add(part);
                    } else {
                        return null;
                    }
                }
                // A plane needs at least one variable term; a pure constant equation is rejected.
                if (variables.size() == 0) {
                    return null;
                }
                try {
                    // Constants move to the other side of the equation
                    for (int i = 0; i < constant.size(); ++i) {
                        if (!Simplifier2.isZero(constant.get(i))) {
                            constant.set(i,
                                    Messages.negate(constant.get(i)));
                        }
                    }
                    // The other side's constant goes first so the sum reads constant plus moved
                    // terms; a zero is omitted.
                    if (!Simplifier2.isZero(constantSide)) {
                        constant.add(0, constantSide);
                    }
                    CoordinatePlain candidate = new CoordinatePlain(name, coefficients, variables,
                            constant.size() == 0 ? new Number(false, 0.0)
                                    : Messages.joinWithOperator(constant, "+"));
                    // The ternary yields D3 only when the candidate is valid, so the comparison
                    // with Invalid is true exactly when valid; an invalid candidate leaves the
                    // result null.
                    if ((candidate.valid.booleanValue() ? Dimension.D3 : plainDimension) != plainDimension) {
                        plain = candidate;
                    }
                } catch (final CalculationException e) {
                    // Not a valid plane; the result stays null
                }
            } else if (expressionRepresentation instanceof Variable) {
                Variable variable = (Variable) expressionRepresentation;
                boolean negative = variable.flag;
                variable.flag = false;
                plain = new CoordinatePlain(name,
                        Expressions.listOf(
                                new Number(negative, 1.0)),
                        Expressions.listOf(variable), constantSide);
            }
        }
        return plain;
    }

    // Converts a plane in normal form into coordinate form.
    public static PlainWithSteps solveSteps(NormalPlain plain) throws CalculationException {
        ExpressionListWithStep listSteps = zeroEquationSteps(plain);
        ArrayList<Step> steps = listSteps.steps;
        Expression expression = listSteps.result;
        // A null result means the expansion failed; its steps are still returned so the error can
        // be shown.
        if (expression == null) {
            return new PlainWithSteps(null, steps);
        } else {
            Equation equation = new Equation(false, "=",
                    expression,
                    new Number(false, 0.0));
            CoordinatePlain equationPlain = parseMatrix(
                    LatexParser.tokenize(plain.name + ":" + equation.formatLatex(false), true));
            // A reparse failure here means the expansion produced something that is not a plane.
            if (equationPlain == null) {
                throw new CalculationException(
                        ErrorCode.PlainConversionError);
            }
            return new PlainWithSteps(equationPlain, steps);
        }
    }

    // Parses a plane in normal form; returns null when the tokens do not describe one.
    public static NormalPlain parseDecomposition(ArrayList<Token> expression, MatrixKind matrixType) {
        Dimension plainDimension = Dimension.Invalid;
        NormalPlain plain = null;
        ArrayList<Token> parsedInput = expression == null ? null : new ArrayList<>(expression);
        if (parsedInput == null) {
            return null;
        }
        ArrayList<Token> parsed = new ArrayList<>(parsedInput);
        int equalsIndex = -1;
        for (int i = 0; i < parsed.size(); ++i) {
            if (parsed.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) parsed.get(i);
                if (token.symbol.equals(":") || token.symbol.equals("\u2236")) {
                    if (equalsIndex == -1) {
                        equalsIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        try {
            if (equalsIndex >= 0) {
                // The post-increment moves the index past the colon so the body starts after it.
                name = parseExpression(new ArrayList<>(parsed.subList(0, equalsIndex++))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(equalsIndex, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        Expression expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            return plain;
        }
        if (expressionRepresentation instanceof Equation) {
            Equation equation = (Equation) expressionRepresentation;
            // Normal form must equal zero on one side; any other equation is rejected.
            if (Simplifier2.isZero(equation.right)) {
                expressionRepresentation = equation.left;
            } else if (Simplifier2.isZero(equation.left)) {
                expressionRepresentation = equation.right;
            } else {
                return plain;
            }
            Matrix2 matrix = null;
            if (expressionRepresentation instanceof Operation) {
                Operation operation = (Operation) expressionRepresentation;
                if (operation.operator.equals("\u22c5") && operation.operands.size() == 2) {
                    // The normal vector is the symbolic matrix factor, the one whose elements are
                    // not all numeric; the other factor is the bracketed difference.
                    if (Messages.asMatrix(operation.operands.get(0)) != null && !allElementsNumeric(operation.operands.get(0))) {
                        matrix = (Matrix2) operation.operands.get(0);
                        expressionRepresentation = (Expression) TextBuilders.getAtOffset(operation.operands, -1);
                    } else if (Messages.asMatrix((Expression) TextBuilders.getAtOffset(operation.operands, -1)) != null && !allElementsNumeric((Expression) TextBuilders.getAtOffset(operation.operands, -1))) {
                        matrix = (Matrix2) TextBuilders.getAtOffset(operation.operands, -1);
                        expressionRepresentation = operation.operands.get(0);
                    } else {
                        return null;
                    }
                }
            }
            // Without a dot product with a symbolic vector the input is not in normal form.
            if (matrix == null) {
                return null;
            }
            if (expressionRepresentation instanceof ParenthesisNode) {
                ParenthesisNode node = (ParenthesisNode) expressionRepresentation;
                // A flagged parenthesis (e.g. a negated group) is rejected instead of being
                // unwrapped.
                if (node.flag) {
                    return null;
                }
                expressionRepresentation = node.inner;
            }
            Matrix2 secondDiagonal = null;
            if (expressionRepresentation instanceof Operation) {
                Operation operation = (Operation) expressionRepresentation;
                // The bracket must be exactly a sum of two terms, one numeric vector and one other
                // matrix.
                if (!operation.operator.equals("+")
                        || operation.operands.size() != 2) {
                    return null;
                }
                if (allElementsNumeric(operation.operands.get(0))) {
                    expressionRepresentation = operation.operands.get(0);
                    if (Messages.asMatrix((Expression) TextBuilders
                            .getAtOffset(operation.operands, -1)) == null) {
                        return null;
                    }
                    secondDiagonal = (Matrix2) Messages.asMatrix(
                            operation.operands.get(operation.operands.size() - 1)).copy();
                } else if (allElementsNumeric((Expression) TextBuilders.getAtOffset(operation.operands, -1))) {
                    expressionRepresentation = (Expression) TextBuilders.getAtOffset(operation.operands, -1);
                    if (Messages.asMatrix(operation.operands.get(0)) == null) {
                        return null;
                    }
                    secondDiagonal = (Matrix2) Messages.asMatrix(
                            operation.operands.get(0)).copy();
                } else {
                    return null;
                }
            }
            // Whatever remains must be a numeric vector, whether or not a sum was split above.
            if (!allElementsNumeric(expressionRepresentation)) {
                return null;
            }
            NormalPlain candidate = new NormalPlain(name, matrix,
                    (Matrix2) expressionRepresentation, secondDiagonal, matrixType);
            // Accepts the candidate only when all three matrices are three-row column vectors;
            // otherwise the comparison with Invalid fails and null is returned.
            if ((candidate.third.isColumnVector().booleanValue() && candidate.second.isColumnVector().booleanValue()
                    && candidate.first.isColumnVector().booleanValue()
                    && candidate.first.rows.size() == 3 && candidate.second.rows.size() == 3
                    && candidate.third.rows.size() == 3 ? Dimension.D3 : plainDimension) != plainDimension) {
                plain = candidate;
            }
        }
        return plain;
    }

    // Converts a plane in normal form into Hessian normal form by normalizing the normal vector.
    public static RuleSteps hessianSteps(NormalPlain plain) throws CalculationException {
        ArrayList<Step> steps = Expressions.listOf();
        steps.add(new Step(Messages.getMessage("linearalgebra_65"), null, StepType.Subtitle));
        // The normal vector is copied so building the steps does not change the input plane.
        Expression expression = new FunctionCall(false, "abs", plain.second == null ? null : new Matrix2(plain.second), false);
        StepAndTerm stepAndTerm = prepareAbs(expression);
        if (stepAndTerm.step != null) {
            steps.add(stepAndTerm.step);
            expression = (FunctionCall) stepAndTerm.term;
        }
        ExpressionResult cOut = buildAbsSteps(expression, false);
        // A normal vector of length 1 already gives Hessian form, so the input plane is returned
        // unchanged with a single result step.
        if (Simplifier2.isPositiveOne(cOut.result)) {
            ArrayList<Step> unitSteps = Expressions.listOf(
                    new Step(Messages.getMessage("plainconversion_10"), null, StepType.Result, true)
            );
            return new RuleSteps(plain, unitSteps);
        }
        steps.addAll(cOut.steps);
        // Multiplies the normal vector by the reciprocal of its length, e.g. (0,3,4) has length 5
        // and becomes (0,0.6,0.8).
        expression = new Operation(false, "⋅", Expressions.listOf(
                new Operation(false, "÷", Expressions.listOf(
                        new Number(false, 1.0),
                        cOut.result
                ), false),
                plain.second == null ? null : new Matrix2(plain.second)
        ), false);
        steps.add(new Step(Messages.getMessage("plainconversion_11"), expression.copy(), StepType.Text));
        cOut = simplifyExpression(expression);
        steps.addAll(cOut.steps);
        // Simplifying must leave a three-row column vector; anything else is treated as the matrix
        // being lost.
        if (!(cOut.result instanceof Matrix2)) {
            throw new CalculationException(ErrorCode.SimplifyDeletedMatrix);
        }
        Matrix2 fourthComponent = (Matrix2) cOut.result;
        if (!fourthComponent.isColumnVector() || fourthComponent.getDimensions().rowCount.longValue() != 3L) {
            throw new CalculationException(ErrorCode.SimplifyDeletedMatrix);
        }
        // The shape is checked before the failure flag, so a wrong shape throws even when
        // simplification also failed.
        if (cOut.failed) {
            return new RuleSteps(null, steps);
        }
        NormalPlain newPlain = new NormalPlain(plain.name, fourthComponent,
                plain.getFourth(), plain.third == null ? null : new Matrix2(plain.third), MatrixKind.Hessian);
        steps.add(new Step(Messages.getMessage("plainconversion_12"), null, newPlain.toText(), StepType.Text));
        return new RuleSteps(newPlain, steps);
    }

    // Parses a plane in parameter form; returns null when the tokens do not describe one.
    public static VectorParameterForm parseElimination(ArrayList<Token> expression) {
        Dimension plainDimension = Dimension.Invalid;
        VectorParameterForm plain = null;
        ArrayList<Token> parsedInput = expression == null ? null : new ArrayList<>(expression);
        if (parsedInput == null) {
            return null;
        }
        ArrayList<Token> parsed = new ArrayList<>(parsedInput);
        int equalsIndex = -1;
        for (int i = 0; i < parsed.size(); ++i) {
            if (parsed.get(i) instanceof RelationToken) {
                RelationToken token = (RelationToken) parsed.get(i);
                if (token.symbol.equals(":") || token.symbol.equals("\u2236")) {
                    if (equalsIndex == -1) {
                        equalsIndex = i;
                    } else {
                        return null;
                    }
                }
            }
        }
        String name = "";
        String equalsFunctionValue = "";
        try {
            if (equalsIndex >= 0) {
                name = parseExpression(new ArrayList<>(parsed.subList(0, equalsIndex++))).expression.formatLatex(false);
                parsed = new ArrayList<>(parsed.subList(equalsIndex, parsed.size()));
            }
        } catch (final CalculationException e) {
            return null;
        }
        Expression expressionRepresentation;
        try {
            expressionRepresentation = Messages
                    .simplify(parseExpression(parsed).expression, true, false, true).expression;
        } catch (final CalculationException e) {
            return plain;
        }
        if (expressionRepresentation instanceof Equation) {
            Equation equation = (Equation) expressionRepresentation;
            try {
                // A named left or right variable such as x in x=... is kept as the function value;
                // an equation without a bare variable side is rejected.
                if (equation.left instanceof Variable) {
                    equalsFunctionValue = equation.left.formatLatex(false);
                    expressionRepresentation = equation.right;
                } else if (equation.right instanceof Variable) {
                    equalsFunctionValue = equation.right.formatLatex(false);
                    expressionRepresentation = equation.left;
                } else {
                    return null;
                }
            } catch (final CalculationException e) {
                return null;
            }
        }
        if (expressionRepresentation instanceof Operation) {
            Operation operation = (Operation) expressionRepresentation;
            // Parameter form must be a sum of exactly three terms: one support vector and two
            // parameter-times-direction terms.
            if (!operation.operator.equals("+") || operation.operands.size() != 3) {
                return null;
            }
            // The operand that is a plain vector is the support vector
            Matrix2 matrix = null;
            if (operation.operands.size() == 3) {
                for (int i = 0; i < 3; ++i) {
                    if (Messages.asMatrix(operation.operands.get(i)) != null) {
                        Matrix2 found = Messages.asMatrix(operation.operands.get(i));
                        matrix = found == null ? null : new Matrix2(found);
                        // The support vector is removed so the two remaining operands are the
                        // direction terms.
                        operation.operands.remove(i);
                        break;
                    }
                }
            }
            // If no plain vector was found three operands remain and the input is rejected.
            if (operation.operands.size() != 2 || splitVectorTerm(operation.operands.get(0)) == null) {
                return null;
            }
            ContextTerm firstPart = splitVectorTerm(operation.operands.get(0));
            if (splitVectorTerm((Expression) TextBuilders.getAtOffset(operation.operands, -1)) == null) {
                return null;
            }
            ContextTerm secondPart = splitVectorTerm((Expression) TextBuilders.getAtOffset(operation.operands, -1));
            VectorParameterForm candidate = new VectorParameterForm(name, equalsFunctionValue, firstPart.parameter,
                    secondPart.parameter, matrix, firstPart.direction, secondPart.direction);
            // Same check as in the normal form: support and both directions must be three-row
            // column vectors, or the result stays null.
            if ((candidate.support.isColumnVector().booleanValue() && candidate.firstDirection.isColumnVector().booleanValue()
                    && candidate.secondDirection.isColumnVector().booleanValue()
                    && candidate.support.rows.size() == 3 && candidate.firstDirection.rows.size() == 3
                    && candidate.secondDirection.rows.size() == 3 ? Dimension.D3 : plainDimension) != plainDimension) {
                plain = candidate;
            }
        }
        return plain;
    }

}
