package algebra;

import java.util.ArrayList;
import support.core.util.common.CollectionHelpers;

public class ExpressionSteps {

    /**
     * Splits a term into guards, each one a sign flag, a coefficient, a variable and an exponent,
     * plus the operands that do not depend on variable. Two empty lists signal that the term
     * cannot be split. The input is copied first, so the caller's tree is never changed.
     */
    public static ArgsPair splitByVariable(Node input, VariableNode variable) {
        variable = (variable == null ? null : new VariableNode(variable));

        input = input.copy();
        if (input instanceof OperatorNode) {
            final OperatorNode expression = (OperatorNode) input;
            // <editor-fold defaultstate="collapsed" desc="operator '+'">
            if (expression.operator.equals("+")) {
                ArrayList<EvaluationResult> guards = Lists.newList();
                ArrayList<Node> results = Lists.newList();
                for (Node operand : expression.operands) {
                    // differentiate(...).flag is used as the "depends on variable" test.
                    // Independent summands go straight into results.
                    if (operand.differentiate(variable, false).flag) {
                        // split the dependent operand recursively
                        ArgsPair entry = splitByVariable(operand, variable);
                        // A dependent summand must reduce to exactly one guard with no leftover
                        // results. Anything else aborts the whole split with empty lists.
                        if (entry.guards.size() == 1 && entry.results.size() == 0) {
                            guards.add(entry.guards.get(0));
                        } else {
                            return new ArgsPair(Lists.newList(), Lists.newList());
                        }
                    } else {
                        results.add(operand);
                    }
                }
                return new ArgsPair(guards, results);
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '÷'">
            else if (expression.operator.equals("\u00f7")) {
                if (expression.operands.size() == 2) {
                    // Only a denominator that does not depend on variable can be split. The
                    // dependent numerator's coefficient is then divided by it, with a missing
                    // coefficient treated as 1. Example: (3⋅x²)÷4 gives the coefficient 3÷4 with
                    // base x and exponent 2.
                    if (!((Node) CollectionHelpers.getAtReverseOffset(expression.operands, 1)).differentiate(variable, false).flag) {
                        ArgsPair args = splitByVariable(expression.operands.get(0), variable);
                        if (args.guards.size() == 1) {
                            return new ArgsPair(Lists.newList(new EvaluationResult(args.guards.get(0).flag,
                                    new OperatorNode(Boolean.FALSE, "\u00f7",
                                            Lists.newList(args.guards.get(0).left == null ? new NumberNode(false, 1.0) : args.guards.get(0).left,
                                                    (Node) CollectionHelpers.getAtReverseOffset(expression.operands, 1)), Boolean.FALSE),
                                    args.guards.get(0).context, args.guards.get(0).right)), Lists.newList());
                        }
                    }
                }
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '⋅'">
            else if (expression.operator.equals("\u22c5")) {
                // A product may contain only one dependent factor. A second dependent factor, or
                // none at all, produces the empty "cannot split" result.
                EvaluationResult guard = null;
                ArrayList<Node> results = Lists.newList();
                for (Node operand : expression.operands) {
                    if (operand.differentiate(variable, false).flag) {
                        // only one dependent factor is allowed
                        if (guard == null) {
                            ArgsPair entry = splitByVariable(operand, variable);
                            if (entry.guards.size() == 1 && entry.results.size() == 0) {
                                guard = entry.guards.get(0);
                            } else {
                                return new ArgsPair(Lists.newList(), Lists.newList());
                            }
                        } else {
                            return new ArgsPair(Lists.newList(), Lists.newList());
                        }
                    } else {
                        results.add(operand);
                    }
                }
                if (guard == null) {
                    return new ArgsPair(Lists.newList(), Lists.newList());
                }
                // The independent factors are merged into the guard's coefficient, either as a new
                // product or appended to the existing one.
                if (guard.left == null) {
                    guard.left = new OperatorNode(Boolean.FALSE, "\u22c5", results, Boolean.FALSE);
                } else {
                    guard.left = appendOperands(guard.left, results);
                }

                // The sign is taken out of the guard and kept in the local flag. A leading minus
                // on the coefficient is then folded into it, so the coefficient stays positive.
                Boolean flag = guard.flag;
                guard.flag = Boolean.FALSE;

                // move a leading minus into the flag
                if (Nodes.isMinusNode(guard.left)) {
                    flag = !flag;
                    guard.left = Nodes.getMultiplyOneNode(guard.left);
                }
                return new ArgsPair(Lists.newList(new EvaluationResult(flag, guard.left, guard.context, guard.right)), Lists.newList());
            } // </editor-fold>
        }
        // <editor-fold defaultstate="collapsed" desc="Type TermNode">
        else if (input instanceof TermNode) {
            final TermNode expression = (TermNode) input;
            if (expression.base.matches(variable) && expression.getNodeType() == NodeType.Polynomial) {
                return new ArgsPair(Lists.newList(new EvaluationResult(expression.negative, expression.prefix, (VariableNode) expression.base, expression.exponent)), Lists.newList());
            } else {
                return new ArgsPair(Lists.newList(new EvaluationResult(expression.negative, expression.prefix, (VariableNode) expression.base, expression.exponent)), Lists.newList());
            }
        } // </editor-fold>

        return new ArgsPair(Lists.newList(), Lists.newList());
    }

    /**
     * Returns a copy of a ⋅ or + node with its operands reordered by termRank. The flag is true
     * only if at least one swap happened. Other nodes come back unchanged with the flag false.
     */
    public static TermFlagState2 sortTerms(Node expression, VariableNode variable) throws CalculationException {
        variable = (variable == null ? null : new VariableNode(variable));

        if (expression instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) expression.copy();
            // only process operators '⋅' and '+'
            if (operatorNode.operator.equals("\u22c5") || operatorNode.operator.equals("+")) {
                // split operands containing constant factors
                ArrayList<Node> operands;
                // For products, a TermNode with a prefix is split in two: the prefix, which takes
                // over the term's sign, is inserted before the term, and the term keeps no sign
                // and no prefix. Example: -3x becomes -3 and x.
                if (operatorNode.operator.equals("\u22c5")) {
                    ArrayList<Node> source = operatorNode.operands == null ? null : new ArrayList<>(operatorNode.operands);
                    operands = source == null ? null : new ArrayList<>(source);
                    for (Integer i = 0; i < operands.size(); i = CollectionHelpers.addToInteger(i, 1)) {
                        if (operands.get(i) instanceof TermNode) {
                            TermNode operand = (TermNode) operands.get(i).copy();
                            if (operand.hasPrefix()) {
                                Node element = operand.prefix;
                                element.negative = operand.negative;
                                operands.add(i, element);
                                operand.negative = false;
                                operand.prefix = null;
                                operand.propagateSign();
                                // The inserted prefix shifted the term one slot to the right. i is
                                // moved onto the term, so the loop step then skips past it and
                                // does not split it again.
                                i = i + 1;
                                operands.set(i, operand);
                            }
                        }
                    }
                } else {
                    operands = operatorNode.operands;
                }

                // sort by complexity
                String operator = Lists.getOperatorKey(operatorNode.operator);
                ArrayList<Node> list = operands == null ? null : new ArrayList<>(operands);
                VariableNode q = variable == null ? null : new VariableNode(variable);
                Boolean flag = Boolean.FALSE;
                // This is a plain bubble sort with list.size() full passes. Each pass compares
                // neighbours at max and max+1, and a lower-ranked element moves toward the end.
                for (int min = 0; min < list.size(); min++) {
                    for (int max = 0; max < list.size() - 1; max++) {
                        //<editor-fold defaultstate="collapsed" desc="check need for exchange">
                        ValueRange ar1 = termRank(list.get(max), operator, q);
                        ValueRange ar2 = termRank(list.get(max + 1), operator, q);
                        // exchange on higher priority; for equal priorities above 2 compare coefficient or exponent
                        if (ar1.priority < ar2.priority
                                || ar1.priority.equals(ar2.priority) && ar1.priority > 2 && (ar1.priority.equals(5)
                                ? Math.abs(ar1.value2) < Math.abs(ar2.value2) // sort by coefficient
                                : ar1.priority.equals(3)
                                ? ar1.value1 > ar2.value1 // sort by exponent
                                || ar1.value1.equals(ar2.value1) && Math.abs(ar1.value2) < Math.abs(ar2.value2)
                                : ar1.value1 > ar2.value1)) {
                            // switch elements
                            Node tmp = list.get(max);
                            list.set(max, list.get(max + 1));
                            list.set(max + 1, tmp);
                            // set flag
                            flag = true;
                        } //</editor-fold>
                    }
                }

                return new TermFlagState2(new OperatorNode(Boolean.FALSE, operatorNode.operator, list, Boolean.FALSE), flag);
            }
        }
        return new TermFlagState2(expression, Boolean.FALSE);
    }

    /**
     * Scans unit intervals that alternate around zero, moving outward: [0,1], [-0,1], [1,2],
     * [-1,0], [2,3], [-2,-1], and so on. The loop ends once i reaches 100, so x is searched
     * roughly within [-99, 100]. Any CalculationException from evaluation is reported as "no root
     * found" with the flag set to true.
     */
    public static ExpressionWithFlag22 findRoot(Node term, VariableNode variable) {
        final Direction Up = Direction.Up;
        final Direction Down = Direction.Down;

        double positiveFactor = 1.0;
        try {
            variable = (variable == null ? null : new VariableNode(variable));
            // get intervals alternating around zero
            for (double i = 0.0; i != 100; i += positiveFactor < 0 ? 1 : 0, positiveFactor *= -1) {
                // Example: with i = 2 and positiveFactor = -1, start is -2 and end is -1. The
                // interval always has width 1 and lies to the right of start.
                double start = i * positiveFactor, end = start + 1;
                // evaluate function boundaries
                double y1 = Nodes.evaluateAt(term, start, variable.name);
                double y2 = Nodes.evaluateAt(term, end, variable.name);
                // check for a zero
                if (y1 == 0) {
                    // An exact zero at the boundary is returned at once with the flag false. The
                    // NumberNode stores the sign separately from the magnitude, so -1 becomes
                    // (true, 1).
                    return new ExpressionWithFlag22(new NumberNode(start < 0, Math.abs(start)), Boolean.FALSE);
                } else if (y2 == 0) {
                    return new ExpressionWithFlag22(new NumberNode(end < 0, Math.abs(end)), Boolean.FALSE);
                } else {
                    // <editor-fold defaultstate="collapsed" desc="zero in interval">
                    if (y1 * y2 < 0) {
                        // A sign change guarantees a crossing for a continuous term. The result
                        // flag is inverted here, so a successful interval search is reported as
                        // false, meaning "found".
                        DoubleWithFlag temp = findRootInInterval(term, variable, start, end, 6);
                        return new ExpressionWithFlag22(new NumberNode(temp.value < 0, Math.abs(temp.value)), !temp.flag);
                    } //</editor-fold>
                    // <editor-fold defaultstate="collapsed" desc="check for minimum or maximum">
                    else {
                        // Neither endpoint is zero and no sign change was found. The interval may
                        // still hold two roots around a local extremum, so the limits are probed
                        // with a step of 10^-6 from each side: forward from start, backward from
                        // end.
                        Sign sign = signOfProduct(y1, y2);
                        // check approaching limits
                        if (sign == Sign.Positive
                                && compareWithLimit(term, start, y1, Math.pow(10, Math.abs(6) * -1), variable) == Down
                                && compareWithLimit(term, end, y2, Math.pow(10, Math.abs(6) * -1) * -1, variable) == Down) {
                            // minimum: if it lies below zero, search roots on both sides of it
                            DoubleWithFlag tmp = bisectRoot(term, variable, start, end, 6, ExtremumKind.Minimum);
                            y1 = Nodes.evaluateAt(term, tmp.value, variable.name);
                            if (y1 == 0) {
                                return new ExpressionWithFlag22(new NumberNode(tmp.value < 0, Math.abs(tmp.value)), true);
                            } else if (y1 < 0) {
                                double mid = tmp.value;
                                // lower border
                                DoubleWithFlag r = findRootInInterval(term, variable, start, mid, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double x = r.value;

                                // upper border
                                r = findRootInInterval(term, variable, mid, end, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double xx = r.value;

                                // The root whose value is closer to zero is preferred. If the
                                // upper root is closer, nothing is returned here and the scan
                                // continues to the next interval.
                                if (Math.abs(Nodes.evaluateAt(term, x, variable.name)) <= Math.abs(Nodes.evaluateAt(term, xx, variable.name))) {
                                    // return lower root
                                    return new ExpressionWithFlag22(new NumberNode(x < 0, Math.abs(x)), false);
                                }
                            }
                        }
                        // get maximum in interval
                        else if (signOfProduct(y1, y2) == Sign.Negative
                                && compareWithLimit(term, start, y1, Math.pow(10, Math.abs(6) * -1), variable) == Up
                                && compareWithLimit(term, end, y2, Math.pow(10, Math.abs(6) * -1) * -1, variable) == Up) {
                            // This mirrors the minimum branch, but only a value below zero at the
                            // extremum leads to a root search.
                            DoubleWithFlag tmp = bisectRoot(term, variable, start, end, 6, ExtremumKind.Maximum);
                            y1 = Nodes.evaluateAt(term, tmp.value, variable.name);
                            if (y1 == 0) {
                                return new ExpressionWithFlag22(new NumberNode(tmp.value < 0, Math.abs(tmp.value)), true);
                            } else if (y1 < 0) {
                                double mid = tmp.value;
                                // lower border
                                DoubleWithFlag r = findRootInInterval(term, variable, start, mid, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double x = r.value;

                                // upper border
                                r = findRootInInterval(term, variable, mid, end, 6);
                                if (!r.flag) {
                                    return new ExpressionWithFlag22(term, true);
                                }
                                // root
                                double xx = r.value;

                                if (Math.abs(Nodes.evaluateAt(term, x, variable.name)) <= Math.abs(Nodes.evaluateAt(term, xx, variable.name))) {
                                    // return lower root
                                    return new ExpressionWithFlag22(new NumberNode(x < 0, Math.abs(x)), false);
                                }
                            }
                        } else if (signOfProduct(y1, y2) == Sign.Neutral) {
                            // A neutral sign product returns the smaller of the two function
                            // values, y1 or y2, not an x position.
                            if (Math.abs(y1) < Math.abs(y2)) {
                                return new ExpressionWithFlag22(new NumberNode(y1 < 0, Math.abs(y1)), false);
                            } else {
                                return new ExpressionWithFlag22(new NumberNode(y2 < 0, Math.abs(y2)), false);
                            }
                        }
                    } //</editor-fold>
                }
            }

            // no root found
            return new ExpressionWithFlag22(term, Boolean.TRUE);
        } catch (CalculationException ex) {
            return new ExpressionWithFlag22(term, Boolean.TRUE);
        }
    }

    /**
     * Splits the input into a coefficient c, a simplified base and an exponent b. The operator
     * says what the caller will combine with. With ⋅, exponents are split off from their bases.
     * With anything else, a power is kept whole. Signs are always moved into c, so the base comes
     * out positive.
     */
    public static TernaryTerms extractFactor(Node input, String operator, Boolean split, VariableNode variable) {
        Node c, b;
        c = b = null;

        input = input.copy();
        variable = (variable == null ? null : new VariableNode(variable));

        // <editor-fold defaultstate="collapsed" desc="TermNode">
        if (input instanceof TermNode) {
            TermNode operand = (TermNode) input;
            operand.marked = false;
            operand.base.marked = false;
            // Under ⋅, x^n yields base x and exponent n. Otherwise, the power stays whole as an
            // OperatorNode "^".
            if (operator.equals("\u22c5")) {
                input = new TermNode(false, null, operand.base, null);
                b = operand.exponent;
            } else {
                input = operand.hasExponent()
                        ? new OperatorNode(Boolean.FALSE, "^", Lists.newList(operand.base, operand.exponent), Boolean.FALSE)
                        : new TermNode(false, null, operand.base, null);
            }
            if (operand.hasPrefix()) {
                c = operand.prefix;
                c.marked = false;
                c.negative = operand.negative;
            } else if (operand.negative) {
                // a bare sign becomes the factor -1
                c = new NumberNode(true, 1, true);
            }
            if (b != null) {
                b.marked = false;
            }
        } //</editor-fold>
        // <editor-fold defaultstate="collapsed" desc="OperatorNode">
        else if (input instanceof OperatorNode) {
            OperatorNode operand0 = (OperatorNode) input;
            // byVariable is set only when a variable is given, the node depends on it, and the
            // caller combines with +. In that case, factors that do not depend on the variable are
            // moved into the coefficient as well.
            final Boolean byVariable = variable != null && operand0.differentiate(variable, true).flag && operator.equals("+");

            // <editor-fold defaultstate="collapsed" desc="operator '⋅'">
            if (operand0.operator.equals("\u22c5")) {
                ArrayList<Node> operands = Lists.newList();
                ArrayList<Node> factors = Lists.newList();
                for (Node element : operand0.operands) {
                    // constant numbers
                    if (element instanceof NumberNode) {
                        operands.add(element);
                    } // exponentiation
                    else if (element instanceof TermNode) {
                        TermNode element0 = (TermNode) element;
                        if (element0.hasPrefix()) {
                            operands.add(element0.prefix);
                            element0.prefix = null;
                            element0.propagateSign();
                            // The term's sign is moved onto the prefix that was just added to
                            // operands. The remaining factor keeps no sign.
                            if (element0.negative) {
                                ((Node) CollectionHelpers.getAtReverseOffset(operands, 1)).negative = true;
                                element0.negative = false;
                            }
                            if (byVariable && !element0.differentiate(variable, true).flag) {
                                operands.add(element0);
                            } else {
                                factors.add(element0);
                            }
                        } else {
                            if (!byVariable || element.differentiate(variable, true).flag) {
                                factors.add(element);
                                // get sign
                                if (Nodes.isMinusNode(factors.get(factors.size() - 1))) {
                                    // clear sign and set new prefix
                                    operands.add(new NumberNode(true, 1, true));
                                    factors.set(factors.size() - 1, Nodes.withNegative((Node) CollectionHelpers.getAtReverseOffset(factors, 1), Boolean.FALSE));
                                }
                            } else {
                                operands.add(element);
                            }
                        }
                    } else {
                        if (!byVariable || element.differentiate(variable, true).flag) {
                            factors.add(element);
                            // get sign
                            if (Nodes.isMinusNode(factors.get(factors.size() - 1))) {
                                // clear sign and set new prefix
                                operands.add(new NumberNode(true, 1, true));
                                factors.set(factors.size() - 1, Nodes.withNegative((Node) CollectionHelpers.getAtReverseOffset(factors, 1), Boolean.FALSE));
                            }
                        } else {
                            operands.add(element);
                        }
                    }
                }
                if (operands.size() > 0) {
                    c = operands.size() == 1 ? operands.get(0) : new OperatorNode(Boolean.FALSE, "\u22c5", operands, Boolean.FALSE);
                }
                if (factors.size() == 0) {
                    return new TernaryTerms(null, c, null);
                } else if (factors.size() == 1) {
                    // A single power factor under ⋅ is split into its base and its last operand as
                    // the exponent. A negative base flips the sign of c, or creates -1 if there is
                    // no c.
                    if (factors.get(0) instanceof OperatorNode
                            && ((OperatorNode) factors.get(0)).operator.equals("^")
                            && operator.equals("\u22c5")) {
                        Node baseTerm = ((OperatorNode) factors.get(0)).operands.get(0);
                        Node exponentTerm = ((OperatorNode) factors.get(0)).operands.get(((OperatorNode) factors.get(0)).operands.size() - 1);
                        // move a negative base sign into the prefix
                        if (baseTerm.negative) {
                            baseTerm.negative = false;
                            if (c != null) {
                                c.negative ^= true;
                            } else {
                                c = new NumberNode(true, 1, true);
                            }
                        }
                        return new TernaryTerms(c, baseTerm, exponentTerm);
                    } else {
                        // retrieve positive base
                        Node baseTerm = factors.get(0);
                        if (baseTerm.negative) {
                            baseTerm.negative = false;
                            if (c != null) {
                                c.negative ^= true;
                            } else {
                                c = new NumberNode(true, 1, true);
                            }
                        }
                        return new TernaryTerms(c, baseTerm, null);
                    }
                } else {
                    // When there are several factors, a minus on the first factor becomes -1 only
                    // if there is no coefficient yet. The factors then stay together as one
                    // product base.
                    if (Nodes.isMinusNode(factors.get(0)) && c == null) {
                        c = new NumberNode(true, 1, true);
                        factors.set(0, Nodes.withNegative(factors.get(0), Boolean.FALSE));
                    }
                    Node b0 = factors.size() == 1 ? factors.get(0) : new OperatorNode(Boolean.FALSE, "\u22c5", factors, Boolean.FALSE);
                    input = b0;
                    b = null;
                }
            } // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="operator '÷'">
            else if (operand0.operator.equals("\u00f7")) {
                // A flat fraction with an ungrouped numerator is split only when split is true.
                // The numerator is stripped of its sign and split recursively with split false.
                // The coefficient becomes the numerator's coefficient divided by the denominator.
                // If the numerator has no coefficient, ±1 divided by the denominator is used
                // instead.
                if (split && operand0.operands.size() == 2 && !operand0.isGrouped() && !operand0.operands.get(0).isGrouped()) {
                    Boolean numeratorNegative = Nodes.isMinusNode(operand0.operands.get(0));
                    ArrayList<Node> fractionOperands = operand0.operands;
                    // This changes the operand list of the copied node in place. The numerator
                    // passed on below is therefore already unsigned.
                    fractionOperands.set(0, Nodes.withNegative(fractionOperands.get(0), Boolean.FALSE));
                    TernaryTerms numerator = extractFactor(operand0.operands.get(0), operator, Boolean.FALSE, variable);
                    if (numerator.first != null) {
                        c = new OperatorNode(Boolean.FALSE, "\u00f7",
                                Lists.newList(numerator.first, (Node) CollectionHelpers.getAtReverseOffset(operand0.operands, 1)),
                                Boolean.FALSE);
                    } else {
                        c = new OperatorNode(Boolean.FALSE, "\u00f7",
                                Lists.newList(new NumberNode(numeratorNegative, 1.0), (Node) CollectionHelpers.getAtReverseOffset(operand0.operands, 1)),
                                Boolean.FALSE);
                    }
                    input = numerator.second;
                    b = numerator.third;
                } else if (Nodes.isMinusNode(operand0.operands.get(0))) {
                    c = new NumberNode(true, 1, true);
                    operand0 = (OperatorNode) Nodes.withNegative(operand0, Boolean.FALSE);
                    input = operand0;
                }
            } // </editor-fold>
            // A power that reaches this point, whether top-level or left as input, gives its sign
            // to c as -1. The exponent is split off only under ⋅.
            if (operand0.operator.equals("^")) {
                if (operand0.negative) {
                    c = new NumberNode(true, 1, true);
                }
                operand0.negative = false;
                if (!operator.equals("\u22c5")) {
                    input = operand0;
                    b = null;
                } else {
                    input = operand0.operands.get(0);
                    b = (Node) CollectionHelpers.getAtReverseOffset(operand0.operands, 1);
                }
            }
        } // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="ConstantNode">
        else if (input instanceof ConstantNode) {
            ConstantNode operand0 = (ConstantNode) input;
            input = operand0;
            if (operand0.negative) {
                c = new NumberNode(true, 1);
                operand0.negative = false;
            }
        }// </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="parentheses">
        else if (input instanceof ParenthesisNode) {
            ParenthesisNode operand0 = (ParenthesisNode) input;
            if (operand0.negative) {
                c = new NumberNode(true, 1);
                operand0.negative = false;
            }
            // The parentheses are dropped, and the inner node is simplified as the base.
            input = operand0.inner;
        } //</editor-fold>

        return new TernaryTerms(c, simplifyProduct(input), b);
    }

    /**
     * For each row i, this adds factor⋅cell(i,row) into cell(i,column) of both matrices, on
     * copies. The inputs themselves are not modified. Example: with factor 2, a cell (i,column) of
     * 0 and a cell (i,row) of a, the result cell becomes 2⋅a.
     */
    public static VectorPair distributeProduct(Integer row, Node factor, Integer column, Matrix2 mat1, Matrix2 mat2) {
        mat1 = mat1 == null ? null : new Matrix2(mat1);
        mat2 = mat2 == null ? null : new Matrix2(mat2);
        Matrix2 out1 = mat1 == null ? null : new Matrix2(mat1);
        Matrix2 out2 = mat2 == null ? null : new Matrix2(mat2);

        // <editor-fold defaultstate="collapsed" desc="prepare factor">
        // set parenthesis
        if (Nodes.needsParentheses(factor)) {
            factor = new ParenthesisNode(false, factor, false);
        } else {
            // copy node instance
            factor = factor.copy();
        }
        // checks for reducing
        Boolean isOne = NodeChecks.isPositiveOne(factor);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="iterate">
        for (int i = 0; i < out1.getDimensions().rows; i++) {
            // <editor-fold defaultstate="collapsed" desc="left matrix">
            Node leftOperand = out1.getCell(i, row);

            if (Nodes.needsParentheses(leftOperand)) {
                leftOperand = new ParenthesisNode(false, leftOperand, false);
            }
            // A factor of exactly +1 adds no ⋅ node.
            if (!isOne) {
                leftOperand = new OperatorNode(Boolean.FALSE, "\u22c5", Lists.newList(factor, leftOperand), Boolean.FALSE);
            }
            if (!NodeChecks.isZero(leftOperand)) {
                leftOperand = Nodes.getMultiplyOneNode(leftOperand);
            }
            // matrix A: summarize results
            if (NodeChecks.isZero(out1.getCell(i, column))) {
                out1.setElement(i, column, leftOperand);
            } else {
                out1.setElement(i, column, new OperatorNode(Boolean.FALSE, "+", Lists.newList(out1.getCell(i, column), leftOperand), Boolean.FALSE));
            } //</editor-fold>

            // <editor-fold defaultstate="collapsed" desc="right matrix">
            Node rightOperand = out2.getCell(i, row);

            if (Nodes.needsParentheses(rightOperand)) {
                rightOperand = new ParenthesisNode(false, rightOperand, false);
            }
            if (!isOne) {
                rightOperand = (new OperatorNode(Boolean.FALSE, "\u22c5", Lists.newList(factor, rightOperand), Boolean.FALSE));
            }
            // Unlike the left matrix, this call is made even when the operand is zero.
            rightOperand = Nodes.getMultiplyOneNode(rightOperand);
            // matrix B: summarize results
            if (NodeChecks.isZero(out2.getCell(i, column))) {
                out2.setElement(i, column, rightOperand);
            } else {
                out2.setElement(i, column, new OperatorNode(Boolean.FALSE, "+", Lists.newList(out2.getCell(i, column), rightOperand), Boolean.FALSE));
            } //</editor-fold>
        } //</editor-fold>

        // return
        return new VectorPair(out1, out2);
    }

    /**
     * Each TermSet is combined into one product, and the products are joined by +. A single
     * product is returned unwrapped. The list must not be empty, because list.get(0) would fail.
     */
    public static Node sumOfProducts(ArrayList<TermSet> oTerms) throws CalculationException {
        oTerms = new ArrayList<>(oTerms);
        ArrayList<Node> list = Lists.newList();
        for (TermSet oTermsSet : oTerms) {
            list.add(combineTerms(oTermsSet.terms, "\u22c5", false, true, true));
        }
        return (list.size() > 1 ? (new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE)) : (list.get(0)));
    }
}
