package algebra;

import java.util.ArrayList;
import java.util.List;

// This file holds part of the ExpressionSteps class. This part turns a token list into an
// expression by splitting it at a relation, an operator or a parenthesis group. It uses these
// members declared in the other parts:
//   public static TokenPair splitAt(ArrayList<Token> tokens, int index)
//   public static ExpressionFlag parseExpression(ArrayList<Token> tokens) throws CalculationException
//   public static ExpressionFlag parseExpressionWithFlag(ArrayList<Token> tokens, Boolean flag) throws CalculationException
public class ExpressionSteps {

    //recursive
    public static ExpressionFlag parseTokens(ArrayList<Token> tokens, Boolean flag, Expression context, Boolean skipDivisionRewrite) throws CalculationException {
        ErrorCode relationError = ErrorCode.MisplacedRelation;
        ErrorCode atomarError = ErrorCode.AtomarTokenCanNotBeConvertedToNode;
        ErrorCode operatorError = ErrorCode.UnexpectedOperator;
        // The list is copied so that splitting and sublisting never touch the caller's list. A
        // null input skips every scan and ends in OtherSyntaxError.
        ArrayList<Token> tokenList = tokens == null ? null : new ArrayList<Token>(tokens);
        System.out.println("Parsing " + tokenList);
        // Step 0: look for relation token. If there is none -> no equation
        ArrayList<Token> copy = tokenList == null ? null : new ArrayList<Token>(tokenList);
        String relation = "";
        Integer relationIndex = -1;
        Integer bracketDepth = 0;
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                if (copy.get(i) instanceof RelationToken) {
                    RelationToken relationToken = (RelationToken) copy.get(i);
                    // A relation inside parentheses, such as "(a=b)+c", is rejected here. Only
                    // depth zero can hold the relation.
                    if (bracketDepth != 0) {
                        ErrorCode error = ErrorCode.UnexpectedRelation;
                        throw new CalculationException(error);
                    }
                    // The check treats a relation as already seen when `relation` is non-empty.
                    // With this rule, "a=b=c" fails with SecondRelationFound.
                    if (!relation.equals("")) {
                        ErrorCode error = ErrorCode.SecondRelationFound;
                        throw new CalculationException(error);
                    }
                    relation = relationToken.text;
                    relationIndex = i;
                } else if (copy.get(i) instanceof OpenParenthesisToken) {
                    OpenParenthesisToken parenthesisToken = (OpenParenthesisToken) copy.get(i);
                    bracketDepth++;
                } else if (copy.get(i) instanceof ClosedParenthesisToken) {
                    ClosedParenthesisToken parenthesisToken = (ClosedParenthesisToken) copy.get(i);
                    bracketDepth--;
                }
            }
        }
        if (relationIndex >= 0) {
            TokenPair pair = splitAt(tokenList, relationIndex);
            // An empty side, as in "=b" or "a=", gives a null half from splitAt and is reported as
            // a misplaced relation.
            if (pair.left == null) throw new CalculationException(relationError);
            ExpressionFlag left = parseExpression(pair.left);
            // A side whose parse consumed borrowed context is returned alone, and the relation is
            // dropped.
            if (left.flag) {
                return new ExpressionFlag(left.expression, false);
            }
            if (pair.right == null) throw new CalculationException(relationError);
            ExpressionFlag right = parseExpression(pair.right);
            if (right.flag) {
                return new ExpressionFlag(right.expression, false);
            }
            RelationNode equation = new RelationNode(false, relation, left.expression, right.expression);
            return new ExpressionFlag(equation, false);
        } else {
            // Step 1: look for highest operator (must be in brackets level zero)
            ArrayList<Token> copy1 = tokenList == null ? null : new ArrayList<Token>(tokenList);
            // Strength runs from 4 for + - ± down to 1 for ^. Only a strictly greater value
            // replaces the current pick, so among equal operators the leftmost wins. In "a-b-c"
            // the split is at the first '-', and the tail "b-c" is negated as a whole through the
            // '-' flag.
            Integer highestOperator = 0;
            Integer operatorPosition = -1;
            String operatorString = "";
            Integer bracketDepth2 = 0;
            if (copy1 != null) {
                for (int i = 0; i < copy1.size(); i++) {
                    if (copy1.get(i) instanceof OperatorToken) {
                        OperatorToken operatorToken = (OperatorToken) copy1.get(i);
                        // Operators nested in parentheses are skipped, because the whole group is
                        // handled later as one atom.
                        if (bracketDepth2 != 0) {
                            continue;
                        }
                        Integer operatorStrength = 0;
                        // The match uses the normalized text, while operatorString keeps the raw
                        // text. Any later comparison against "⋅" or "÷" therefore depends on the
                        // raw token already being in that form. An operator outside these cases
                        // keeps strength 0 and is never chosen.
                        switch (Lists.normalize(operatorToken.text)) {
                            case "+":
                            case "-":
                            case "±":
                                operatorStrength = 4;
                                break;
                            case "⋅":
                                operatorStrength = 3;
                                break;
                            case "÷":
                                operatorStrength = 2;
                                break;
                            case "^":
                                operatorStrength = 1;
                                break;
                        }
                        if (operatorStrength > highestOperator) {
                            highestOperator = operatorStrength;
                            operatorPosition = i;
                            operatorString = operatorToken.text;
                        }
                    } else if (copy1.get(i) instanceof OpenParenthesisToken) {
                        OpenParenthesisToken parenthesisToken = (OpenParenthesisToken) copy1.get(i);
                        bracketDepth2++;
                    } else if (copy1.get(i) instanceof ClosedParenthesisToken) {
                        ClosedParenthesisToken parenthesisToken = (ClosedParenthesisToken) copy1.get(i);
                        bracketDepth2--;
                    }
                }
            }
            if (operatorPosition >= 0) {
                TokenPair pair = splitAt(tokenList, operatorPosition);
                Boolean containsFirstArgument = pair.left != null;
                Boolean containsSecondArgument = pair.right != null;
                if (containsFirstArgument && containsSecondArgument) {
                    // An additive split becomes a binary "+" (or "±"). For '-' the right side is
                    // parsed with the negate flag, so "a-b" becomes +(a, -b).
                    if (operatorString.equals("+") || operatorString.equals("-") || operatorString.equals("±")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.right, operatorString.equals("-"));
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        Expression rightExpression = right.expression;
                        Expression context2;
                        // A non-power operator node on the right lends its first operand as
                        // context to the left side. In "2⋅sin x⋅3", the left-side function can
                        // take x as its argument.
                        if (rightExpression instanceof OperatorNode && !((OperatorNode) rightExpression).operator.equals("^")) {
                            context2 = ((OperatorNode) rightExpression).operands.get(0);
                        } else {
                            context2 = rightExpression;
                        }
                        ExpressionFlag left = parseTokens(pair.left, flag, context2, false);
                        if (left.flag) {
                            // When the left side consumed that operand, it is put back in the
                            // operand's place inside a copy of the right node. The original right
                            // node is left unchanged.
                            if (rightExpression instanceof OperatorNode && !((OperatorNode) rightExpression).operator.equals("^")) {
                                OperatorNode rightNode = (OperatorNode) rightExpression.copy();
                                rightNode.operands.remove(0);
                                rightNode.operands.add(0, left.expression);
                                return new ExpressionFlag(rightNode, false);
                            } else {
                                return new ExpressionFlag(left.expression, false);
                            }
                        }
                        if (operatorString.equals("±")) {
                            OperatorNode equation = new OperatorNode(false, "±", Lists.newArrayList(left.expression, rightExpression), false);
                            return new ExpressionFlag(equation, false);
                        } else {
                            OperatorNode equation = new OperatorNode(false, "+", Lists.newArrayList(left.expression, rightExpression), false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else {
                        Boolean useChainRule = false;
                        if (operatorString.equals("^")) {
                            Boolean skip = false;
                            // The scan checks whether the exponent starts with optional '(' tokens
                            // and then an apostrophe. An apostrophe there marks a derivative. Any
                            // other first token ends the scan with useChainRule false.
                            for (int i = 0; i < pair.right.size(); i++) {
                                if (pair.right.get(i) instanceof OpenParenthesisToken && !skip) {
                                    continue;
                                }
                                if (pair.right.get(i) instanceof ApostropheToken && !skip) {
                                    skip = true;
                                } else if (pair.right.get(i) instanceof ClosedParenthesisToken && skip) {
                                    continue;
                                } else {
                                    break;
                                }

                            }
                            useChainRule = skip;
                        }
                        ExpressionFlag left = parseExpression(pair.left);
                        if (left.flag) {
                            return new ExpressionFlag(left.expression, false);
                        }

                        // In the derivative case, the exponent tokens are discarded. The base is
                        // wrapped in a parenthesis node marked derivative and carries the caller's
                        // sign.
                        if (useChainRule) {
                            Expression expression = new ParenthesisNode(flag, left.expression, false);
                            expression.derivative = true;
                            return new ExpressionFlag(expression, false);
                        }
                        // The right operand never receives `flag`, because the sign goes to the
                        // left factor, or to the node itself for '^'. For a division the nested
                        // call is told to skip the division rewrite, so the rewrite below runs
                        // only once, at the outermost '÷'.
                        ExpressionFlag right = parseTokens(pair.right, false, context, operatorString.equals("÷"));

                        // if either factor yields a variable name, the other factor is bound to it
                        if (operatorString.equals("⋅")) {
                            // If a factor yields a divisor name from MathUtils.extractDivisor, the
                            // product is dropped. The other factor is marked derivative and bound
                            // to that name.
                            String simplify = MathUtils.extractDivisor(left.expression);
                            if (simplify != null) {
                                right.expression.derivative = true;
                                Expression temp = Messages.attachVariable(right.expression, simplify);
                                temp.variable = simplify;
                                if (flag) {
                                    temp = Messages.negate(temp);
                                }
                                return new ExpressionFlag(temp, false);
                            } else {
                                simplify = MathUtils.extractDivisor(right.expression);
                                if (simplify != null) {
                                    left.expression.derivative = true;
                                    Expression temp = Messages.attachVariable(left.expression, simplify);
                                    temp.variable = simplify;
                                    if (flag) {
                                        temp = Messages.negate(temp);
                                    }
                                    return new ExpressionFlag(temp, false);
                                }
                            }
                        }

                        Expression expression = left.expression;
                        // For '⋅' and '÷' the sign sits on the left operand. For '^' the sign goes
                        // on the power node instead, so that -a^b means -(a^b) and not (-a)^b.
                        if (!operatorString.equals("^")) {
                            if (flag) {
                                expression = Messages.negate(left.expression);
                            }
                        }
                        OperatorNode equation = new OperatorNode(operatorString.equals("^") ? flag : false, operatorString, Lists.newArrayList(expression, right.expression), false);

                        // The loop reshapes a ÷ (x ÷ y) found in the last operand into (a ÷ x) ÷
                        // y. It repeats while that operand still contains a division. For example,
                        // "a÷b÷c" split at the first ÷ gives a÷(b÷c), which this turns into
                        // (a÷b)÷c.
                        if (operatorString.equals("÷") && !skipDivisionRewrite) {
                            equation = new OperatorNode(equation);
                            while (equation.operator.equals("÷")
                                    && Messages.findOperator(equation.operands.get(equation.operands.size() - 1), "÷", false, -1).node != null) {
                                OperatorNode tempOperator = Messages.findOperator(equation.operands.get(equation.operands.size() - 1), "÷", false, -1).node;
                                Expression tempA = tempOperator.operands.get(0).copy();
                                Expression tempB = tempOperator.operands.get(tempOperator.operands.size() - 1).copy();
                                OperatorNode left1 = new OperatorNode(false, "÷", Lists.newArrayList(equation.operands.get(0).copy(), tempA), false);
                                equation = new OperatorNode(false, "÷", Lists.newArrayList(left1, tempB), false);
                            }
                        }
                        // right.flag is passed up, so a caller learns when the right side consumed
                        // borrowed context.
                        return new ExpressionFlag(equation, right.flag);
                    }
                } else if (containsFirstArgument && !containsSecondArgument) {
                    if (operatorString.equals("+") || operatorString.equals("-") || operatorString.equals("±")) {
                        throw new CalculationException(operatorError);
                    } else {
                        // A trailing operator with no right operand, as in "a⋅", borrows `context`
                        // as its operand. Without context the input fails as an unexpected
                        // operator.
                        if (context == null) throw new CalculationException(operatorError);
                        ExpressionFlag left = parseTokens(pair.left, false, context, false);
                        if (left.flag) {
                            return new ExpressionFlag(left.expression, false);
                        }
                        Expression expression = left.expression;
                        if (flag) expression = Messages.negate(expression);
                        OperatorNode tempTokens = new OperatorNode(false, operatorString, Lists.newArrayList(expression, context), false);
                        // true signals that `context` is now used. The caller must not also keep
                        // it as its own operand.
                        return new ExpressionFlag(tempTokens, true);
                    }
                } else if (!containsFirstArgument && containsSecondArgument) {
                    // A leading '+' keeps the caller's sign. A leading '-' inverts it, so a second
                    // minus cancels the first.
                    if (operatorString.equals("+")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.right, flag);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        return new ExpressionFlag(right.expression, false);
                    } else if (operatorString.equals("-")) {
                        ExpressionFlag right = parseExpressionWithFlag(pair.right, !flag);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        return new ExpressionFlag(right.expression, false);
                    } else if (operatorString.equals("±")) {
                        ExpressionFlag right = parseExpression(pair.right);
                        if (right.flag) {
                            return new ExpressionFlag(right.expression, false);
                        }
                        Expression expression = right.expression;
                        // A leading '±' gives a one-operand "±" node. The caller's flag is not
                        // applied to it.
                        OperatorNode equation = new OperatorNode(false, "±", Lists.newArrayList(expression), false);
                        return new ExpressionFlag(equation, false);
                    } else {
                        throw new CalculationException(operatorError);
                    }
                } else {
                    throw new CalculationException(operatorError);
                }
            } else {
                // Step 2: no top-level operator means function parsing, otherwise parentheses expression
                if (copy1 != null && copy1.size() >= 2) {
                    if (copy1.get(0) instanceof FunctionToken) {
                        String content = ((FunctionToken) copy1.get(0)).name;
                        // Everything after the function token becomes its argument, for example
                        // "sin(x)" parses "(x)".
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            FunctionNode equation = new FunctionNode(flag, content, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof ParameterFunctionToken) {
                        ParameterFunctionToken functionToken = (ParameterFunctionToken) copy1.get(0);
                        String content = functionToken.name;
                        ArrayList<ArrayList<Token>> parameters = functionToken.parameters;
                        ArrayList<Expression> parameterExpressions = Lists.newArrayList();
                        for (ArrayList<Token> parameter : parameters) {
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            // A parameter that consumed context ends the whole parse with just
                            // that parameter's expression.
                            if (parameterResult.flag) {
                                return new ExpressionFlag(parameterResult.expression, false);
                            } else {
                                parameterExpressions.add(parameterResult.expression);
                            }
                        }
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, content, contentTokens.expression, parameterExpressions);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof IntegralFunctionToken) {
                        IntegralFunctionToken functionToken = (IntegralFunctionToken) copy1.get(0);
                        ArrayList<Expression> parameterExpressions = Lists.newArrayList();
                        // Integral parameters are taken whatever their flag is. With no bounds,
                        // the body itself is marked integral. With bounds, an "int" node is built
                        // with the bounds as parameters.
                        for (ArrayList<Token> parameter : functionToken.parameters) {
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            parameterExpressions.add(parameterResult.expression);
                        }
                        List<Token> sublist = copy1.subList(1, copy1.size());
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        Expression equation;
                        if (parameterExpressions.size() == 0) {
                            equation = contentTokens.expression;
                            equation.integral = true;
                        } else {
                            equation = new ParameterFunctionNode(flag, "int", contentTokens.expression, parameterExpressions);
                        }
                        equation = Messages.attachVariable(equation, functionToken.variable);
                        return new ExpressionFlag(equation, false);
                    } else if (copy1.get(copy1.size() - 1) instanceof RevFunctionToken) {
                        String content = ((RevFunctionToken) copy1.get(copy1.size() - 1)).name;
                        List<Token> sublist = copy1.subList(0, copy1.size() - 1);
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        } else {
                            if (content.equals("!")) {
                                Expression test = contentTokens.expression;
                                // The finite check on a number node before "!" raises
                                // FacultyNotBuildable when it fails.
                                if (test instanceof NumberNode) {
                                    if (!MathUtils.isFinite(((NumberNode) test).value)) {
                                        ErrorCode error = ErrorCode.FacultyNotBuildable;
                                        throw new CalculationException(error);
                                    }
                                }
                            }
                            FunctionNode equation = new FunctionNode(flag, content, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    } else if (copy1.get(0) instanceof OpenParenthesisToken) {
                        OpenParenthesisToken leftParenthesis = (OpenParenthesisToken) copy1.get(0);
                        // The group must end in a closing token. Because no top-level operator was
                        // found, "(a)(b)" reaches this point and is also taken as a single group
                        // with inner tokens "a)(b".
                        if (!(copy1.get(copy1.size() - 1) instanceof ClosedParenthesisToken)) {
                            ErrorCode error = ErrorCode.MissingParenthesis;
                            throw new CalculationException(error);
                        }
                        ClosedParenthesisToken rightParenthesis = (ClosedParenthesisToken) copy1.get(copy1.size() - 1);
                        List<Token> sublist = copy1.subList(1, copy1.size() - 1);
                        ExpressionFlag contentTokens = parseExpression(new ArrayList<Token>(sublist));
                        if (contentTokens.flag) {
                            return new ExpressionFlag(contentTokens.expression, false);
                        }
                        // A closing '|' turns the group into an abs() call.
                        if (rightParenthesis.text.equals("|")) {
                            FunctionNode equation = new FunctionNode(flag, "abs", contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        } else {
                            ParenthesisNode equation = new ParenthesisNode(flag, contentTokens.expression, false);
                            return new ExpressionFlag(equation, false);
                        }
                    }
                } else if (copy1 != null && copy1.size() == 1) {
                    // Step 3: Atom handling
                    if (copy1.get(0) instanceof ParameterFunctionToken) {
                        ParameterFunctionToken functionToken = (ParameterFunctionToken) copy1.get(0);
                        // sqrt uses only its first parameter. Any further parameters are ignored.
                        if (functionToken.name.equals("sqrt")) {
                            ArrayList<Token> parameter = functionToken.parameters.get(0);
                            ExpressionFlag parameterResult = parseExpression(parameter);
                            if (parameterResult.flag) {
                                return new ExpressionFlag(parameterResult.expression, false);
                            }
                            FunctionNode equation = new FunctionNode(flag, functionToken.name, parameterResult.expression, false);
                            return new ExpressionFlag(equation, false);
                        } else if (functionToken.name.equals("root")) {
                            ArrayList<Expression> parameterExpressions = Lists.newArrayList();
                            for (ArrayList<Token> parameter : functionToken.parameters) {
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                parameterExpressions.add(parameterResult.expression);
                            }
                            // For root, the last parameter is the radicand and the first is the
                            // degree. With one parameter, both come from the same expression.
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, functionToken.name, parameterExpressions.get(parameterExpressions.size() - 1), Lists.newArrayList(parameterExpressions.get(0)));
                            return new ExpressionFlag(equation, false);
                        } else if (functionToken.name.equals("log")) {
                            // A lone log token takes `context` as its argument, so it needs one.
                            // The result is flagged so the caller drops the borrowed operand.
                            if (context == null) {
                                ErrorCode error = atomarError;
                                throw new CalculationException(error);
                            }
                            ArrayList<Expression> parameterExpressions = Lists.newArrayList();
                            for (ArrayList<Token> parameter : functionToken.parameters) {
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                parameterExpressions.add(parameterResult.expression);
                            }
                            ParameterFunctionNode equation = new ParameterFunctionNode(flag, functionToken.name, context, Lists.newArrayList(parameterExpressions.get(0)));
                            return new ExpressionFlag(equation, true);
                        }
                    }
                    // A function name standing alone, as in "sin" before "⋅x", applies to the
                    // borrowed context. Without one the atom cannot be converted.
                    if (copy1.get(0) instanceof FunctionToken) {
                        FunctionToken functionToken = (FunctionToken) copy1.get(0);
                        if (context == null) {
                            ErrorCode error = atomarError;
                            throw new CalculationException(error);
                        }
                        FunctionNode equation = new FunctionNode(flag, functionToken.name, context, false);
                        return new ExpressionFlag(equation, true);
                    }
                    Token symbolToken = copy1.get(0);

                    Expression expression;
                    if (symbolToken instanceof NumberTokenValue) {
                        NumberTokenValue numberTokenValue = (NumberTokenValue) symbolToken;
                        expression = new NumberNode(flag, numberTokenValue.value);
                    } else if (symbolToken instanceof SymbolToken) {
                        SymbolToken symbolTokenValue = (SymbolToken) symbolToken;
                        String text = "";
                        // A subscript is written into the symbol name, so "x" with subscript "1"
                        // gives the name "x_{1}".
                        if (symbolTokenValue.subscript.equals("")) {
                            text = symbolTokenValue.name;
                        } else {
                            text = symbolTokenValue.name + "_{" + symbolTokenValue.subscript + "}";
                        }
                        expression = new SymbolNode(flag, text);
                    } else if (symbolToken instanceof ConstantToken) {
                        ConstantToken constantTokenValue = (ConstantToken) symbolToken;
                        expression = new ConstantNode(flag, constantTokenValue.name, false);
                    } else if (symbolToken instanceof MatrixToken) {
                        MatrixToken matrixTokenValue = (MatrixToken) symbolToken;
                        ArrayList<ArrayList<Expression>> matrixExpressions = Lists.newArrayList();
                        for (int i = 0; i < matrixTokenValue.rows.size(); i++) {
                            ArrayList<Expression> rowExpressions = Lists.newArrayList();
                            // Each matrix cell is parsed on its own. A cell's context flag is
                            // ignored, and only its expression is kept.
                            for (int j = 0; j < matrixTokenValue.rows.get(i).size(); j++) {
                                ArrayList<Token> parameter = matrixTokenValue.rows.get(i).get(j);
                                ExpressionFlag parameterResult = parseExpression(parameter);
                                rowExpressions.add(parameterResult.expression);
                            }
                            matrixExpressions.add(rowExpressions);
                        }
                        MatrixNode matrixNode = new MatrixNode(flag, matrixExpressions, false, false);
                        matrixNode.vertical = matrixTokenValue.vertical;
                        expression = matrixNode;
                    } else {
                        throw new CalculationException(atomarError);
                    }
                    return new ExpressionFlag(expression, false);
                }
                // Reached for an empty or null list, or for a multi-token list that matches no
                // function or group form.
                ErrorCode error = ErrorCode.OtherSyntaxError;
                throw new CalculationException(error);
            }
        }
    }
}
