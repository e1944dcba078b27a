package algebra;

import java.util.ArrayList;

public class ExpressionSteps {

    //Füllt die Zahl mit Nullen auf length Stellen auf; führende Nullen und die letzten hide Stellen werden transparent gefärbt
    public static String formatIntegers(Integer number, Integer length, Integer hide)
    {
        // digits is counted before padding and rises with each added zero, so after padding it
        // equals length; the rebuild loop relies on this to decide whether a tail follows position
        // d.
        Integer digits = number.toString().length();
        String temp;
        // The int cast of Math.pow limits this to lengths whose power of ten fits in an int.
        // Numbers with more digits than length are kept unpadded.
        if (number < (int) Math.pow(10, length))
        {
            temp = "";
            while (digits < length)
            {
                temp += "0";
                digits++;
            }
            temp = temp + number;
        }
        else
        {
            temp = number.toString();
        }
        // Positions are rewritten from right to left, so the characters before d keep their
        // indices while the text after d grows with the inserted markup.
        for (Integer d = length-1; d >= 0; d--)
        {
            String s = temp.substring(d, d+1);
            // A digit turns transparent if it is a padding zero or lies in the last hide
            // positions. A padding zero is a 0 with number below 10^(length-d), except the ones
            // digit of the number 0. Every digit gets a transparent subscript 0 to keep column
            // widths equal. Example: number 5, length 3, hide 0 gives "005" with both zeros
            // transparent and the 5 visible.
            temp = temp.substring(0, d)
                    + ((s.equals("0")
                            && number < (int) Math.pow(10, length-d)
                            && !(number == 0 && d == length-1) || length-1-d < hide ? "\\color{#00000000}{" + s + "}" : s))
                    + "_{\\color{#00000000}{0}}" + (d < digits -1 ? temp.substring(d+1, temp.length()) : "");
        }

        return temp;
    }

    public static ExpressionListFlag simplifyExpression(MathNode expression) throws CalculationException
    {
        return buildSteps(expression, "", "");
    }

    /**
     * For a sum, this takes the coefficient of sub in the first operand as count. It then makes
     * operands 1, 2, ... carry sub with coefficients count-1, count-2, ... down to above 0. Any
     * operand that lacks sub or has another coefficient gets a new subterm inserted in front of
     * it. Example: count 3 leads to inserted coefficients 2 and 1 where needed. The sum is changed
     * in place, and the flag reports whether anything was inserted.
     */
    public static TermWithFlag expandAddition(MathNode expression, MathNode sub) throws CalculationException
    {
        if (expression instanceof OperatorNode && ((OperatorNode) expression).operator.equals("+")) {
            Boolean modified = false;
            OperatorNode n = (OperatorNode) expression;
            ArrayList<DoubleValueHolder> t = getTerms(n.operands.get(0));
            Double count = 0.0;
            Boolean found = false;

            for (DoubleValueHolder d : t) {
                // Only the first matching term counts. If the first operand has no term matching
                // sub, the expression comes back unchanged.
                if (d.basis.matches(sub)) {
                    count = d.value;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return new TermWithFlag(expression, false);
            }

            Double countRemain = count - 1;
            Integer pos = 1;
            double currentCount = 0;

            while (countRemain > 0) {
                if (pos < n.operands.size()) {
                    t = getTerms(n.operands.get(pos));
                    found = false;

                    for (DoubleValueHolder dd : t) {
                        if (dd.basis.matches(sub)) {
                            currentCount = dd.value;
                            found = true;
                            break;
                        }
                    }
                    // A remaining coefficient below 1 is not inserted in front of an operand
                    // without sub. The expansion stops there and keeps what was inserted so far.
                    if (!found) {
                        if (countRemain >= 1)
                        {
                            modified = true;
                            n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                        }
                        else
                        {
                            return new TermWithFlag(n, modified);
                        }
                    } else if (currentCount != countRemain) {
                        modified = true;
                        n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                    }
                } else {
                    modified = true;
                    n.operands.add(pos, new SubtermNode(false, new NumberNode(false, 0.0), sub, new NumberNode(false, countRemain), true));
                }
                pos++;
                countRemain--;
            }

            return new TermWithFlag(n, modified);
        }

        return new TermWithFlag(expression, false);
    }

    //Vereinfacht einen Ausdruck schrittweise und fasst die Schritte zusammen
    public static ExpressionListFlag buildSteps(MathNode expression, String sideFactor, String orgExpressionTeX) throws CalculationException
    {
        StepType fullText = StepType.Text;
        ArrayList<OutputItem> completeList = Lists.toArrayList(new OutputItem[0]);
        ExpressionListFlag r1 = Messages.simplifyOperands(expression);
        ArrayList<OutputItem> subSteps = r1.steps;
        if (r1.flag) {
            return new ExpressionListFlag(subSteps, expression, true);
        }

        ExpressionListFlag r2 = simplifySteps(r1.expression, false);
        // When the rule loop yields exactly one step with substeps, that step is completed before
        // it is merged.
        if (r2.steps.size() == 1 && r2.steps.get(0) instanceof StepWithSubsteps) {
            ((StepWithSubsteps) r2.steps.get(0)).complete();
        }

        subSteps.addAll(r2.steps);
        if (r2.flag) {
            return new ExpressionListFlag(subSteps, expression, true);
        }

        //neue Vereinfachung
        ExpressionListFlag r3 = Messages.simplifyOperands(r2.expression);

        // Output is built only when some stage produced steps. Otherwise the list stays empty, and
        // only the final expression and flag are returned.
        if (subSteps.size() > 0 || r3.steps.size() > 0) {
            OutputItem result = new OutputItem("", r3.expression, null, fullText, sideFactor.equals("") ? "=" : sideFactor, orgExpressionTeX, "", 0, null, null, false, null, false, true);
            // The unchanged input is placed first so the listed steps start from the original
            // expression.
            subSteps.add(0, new OutputItem("", expression, null, fullText, "", "", "", 0, null, null, false, null, false, true));
            subSteps.addAll(r3.steps);
            // The result line goes into the visible list only when the caller gave a side factor
            // or an original expression. It is always passed as the extra result item.
            if (!sideFactor.equals("") || !orgExpressionTeX.equals("")) {
                subSteps.add(result);
            }
            completeList.addAll(OutputItem.buildWithExtraList(subSteps, Messages.getMessage("general_13"), true, false, false, ResultMode.ErrorOrResult, Lists.toArrayList(new OutputItem[]{new OutputItem(result)})));
        }
        return new ExpressionListFlag(completeList, r3.expression, r3.flag);
    }

    public static Sign signOfProduct(double left, double right) {
        return left > 0 && right > 0 ? ((left == 0 && right == 0) ? Sign.Neutral : Sign.Positive) : Sign.Negative;
    }

    //Schrittweise Auflösung eines Ausdrucks
    //resultKnown: true hängt das Endergebnis an, false fasst die Schritte zusammen
    public static ExpressionListFlag simplifySteps(MathNode expression, Boolean resultKnown) throws CalculationException
    {
        StepType fullText = StepType.Text;
        TraversalOrder expressionOrder = TraversalOrder.PostOrder;

        ArrayList<OutputItem> steps = Lists.toArrayList(new OutputItem[0]);
        MathNode expr = expression.copy();

        Boolean finished = false;
        Integer maxSteps = 100;
        Boolean normalPowerMul = false;
        while (steps.size() < maxSteps)
        {
            // Colors from the previous pass are cleared so that only the current change is
            // highlighted.
            expr.clearColor();

            Boolean deleted = false;
            TaggedResult r19 = Messages.splitLeadingMinus(expr);
            MathNode expr2 = r19.left;
            if (r19.flag) {
                steps.add(new OutputItem(Messages.getMessage("general_2"), r19.left, StepType.OptionalText, "=", Messages.getMessage("general_3")));
                expr = r19.left;
                continue;
            }


            ExpressionDoubleFlag r21 = expr2.toTerm(false);
            if (r21.flag) {
                steps.add(new OutputItem(Messages.getMessage("general_9"), r21.expression, fullText, "=", Messages.getMessage("general_10")));
                expr = r21.expression;
                continue;
            }


            // finished is set by the division or matrix-product rule. The pass right after such a
            // rule tries to reduce the fraction first.
            if (finished) {
                finished = false;
                ExpressionWithFlag2 e2 = Simplifier.simplifyFraction(expr2, true, null, false, true);
                if (e2.steps.size() > 0) {
                    steps.addAll(e2.steps);
                    expr = e2.expression;
                    if (e2.flag) {
                        return new ExpressionListFlag(steps, expr, true);
                    }
                    continue;
                }
            }

            //Die Regeln werden nacheinander angewendet, bis eine davon greift
            ValueArray matrixSumValues = new ValueArray(new Object[]{steps, deleted});
            expr = Lists.traverse(expr2, expressionOrder, new MatrixSumProcessor(), matrixSumValues);
            steps = (ArrayList<OutputItem>)matrixSumValues.values[0];
            deleted = (Boolean)matrixSumValues.values[1];

            if (!deleted) {
                ValueArray collectFirstValues = new ValueArray(new Object[]{steps, deleted});
                expr = Lists.traverse(expr, expressionOrder, new CollectFirstRule(), collectFirstValues);
                steps = (ArrayList<OutputItem>)collectFirstValues.values[0];
                deleted = (Boolean)collectFirstValues.values[1];
                if (!deleted) {
                    ValueArray collectOneValues = new ValueArray(new Object[]{steps, deleted});
                    expr = Lists.traverse(expr, expressionOrder, new CollectOneRule(), collectOneValues);
                    steps = (ArrayList<OutputItem>)collectOneValues.values[0];
                    deleted = (Boolean)collectOneValues.values[1];
                    if (!deleted) {
                        ValueArray divisionValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new DivisionRule(), divisionValues);
                        steps = (ArrayList<OutputItem>)divisionValues.values[0];
                        deleted = (Boolean)divisionValues.values[1];
                        if (deleted) {
                            // After a division, finished is kept and deleted is reset, so the
                            // remaining rules in this pass still run on the divided expression.
                            finished = true;
                            deleted = false;
                            // Each rule that fires appends its own step. The content of that last
                            // step is replaced with the whole rewritten expression, not only the
                            // changed part.
                            steps.get(steps.size() - 1).content = expr;
                        }

                        //finished ist hier nur gesetzt, wenn der vorige Schritt gegriffen hat
                        if (!finished) {
                            ValueArray aimValues = new ValueArray(new Object[]{steps, deleted});
                            expr = Lists.traverse(expr, expressionOrder, new SimplificationRule(), aimValues);
                            steps = (ArrayList<OutputItem>)aimValues.values[0];
                            deleted = (Boolean)aimValues.values[1];
                            if (deleted) {
                                steps.get(steps.size() - 1).content = expr;
                                continue;
                            }
                        }

                        ValueArray stepMatrixValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new MatrixProductStep(), stepMatrixValues);
                        steps = (ArrayList<OutputItem>)stepMatrixValues.values[0];
                        deleted = (Boolean)stepMatrixValues.values[1];
                        ArrayList<OutputItem> tempSteps;
                        MathNode lastResult;
                        if (deleted) {
                            finished = true;
                            steps.get(steps.size() - 1).content = expr;
                            continue;
                        }

                        tempSteps = new ArrayList<OutputItem>();
                        lastResult = null;
                        ValueArray multiPurposeValues = new ValueArray(new Object[]{steps, deleted, tempSteps, lastResult});
                        expr = Lists.traverse(expr, expressionOrder, new PendingStateStep(), multiPurposeValues);
                        steps = (ArrayList<OutputItem>)multiPurposeValues.values[0];
                        deleted = (Boolean)multiPurposeValues.values[1];
                        tempSteps = (ArrayList<OutputItem>)multiPurposeValues.values[2];
                        lastResult = (MathNode)multiPurposeValues.values[3];
                        if (deleted) {
                            // The pending-state rule collects its own substeps. They are wrapped
                            // into one step, with the final expression attached only when the rule
                            // gave no last result.
                            steps.addAll(OutputItem.buildResult(tempSteps, Messages.getMessage("simplifymatrices_8"), true, false, false, lastResult == null ? ResultMode.ErrorOrResult : ResultMode.None, lastResult == null ? new ArrayList<OutputItem>() : Lists.toArrayList(new OutputItem[]{new OutputItem("", expr, fullText, "=")}), false));
                            continue;
                        }

                        ValueArray matrixStepValues = new ValueArray(new Object[]{steps, deleted});
                        expr = Lists.traverse(expr, expressionOrder, new MatrixSumStep(), matrixStepValues);
                        steps = (ArrayList<OutputItem>)matrixStepValues.values[0];
                        deleted = (Boolean)matrixStepValues.values[1];
                        if (deleted) {
                            steps.get(steps.size() - 1).content = expr;
                            continue;
                        }

                        ValueArray multiplicationValues = new ValueArray(new Object[]{steps, deleted, normalPowerMul});
                        expr = Lists.traverse(expr, expressionOrder, new MultiplicationRule(), multiplicationValues);
                        steps = (ArrayList<OutputItem>)multiplicationValues.values[0];
                        deleted = (Boolean)multiplicationValues.values[1];
                        normalPowerMul = (Boolean)multiplicationValues.values[2];
                        if (deleted) {
                            // When normalPowerMul is set, a fired multiplication or power rule
                            // does not restart the loop. Control falls through to the end, which
                            // returns the result.
                            if (!normalPowerMul) {
                                steps.add(new OutputItem("", expr, fullText, "="));
                                continue;
                            }
                        } else {
                            ValueArray powerValues = new ValueArray(new Object[]{steps, deleted, normalPowerMul});
                            expr = Lists.traverse(expr, expressionOrder, new PowerTermProcessor(), powerValues);
                            steps = (ArrayList<OutputItem>)powerValues.values[0];
                            deleted = (Boolean)powerValues.values[1];
                            normalPowerMul = (Boolean)powerValues.values[2];
                            if (deleted && !normalPowerMul) {
                                steps.add(new OutputItem("", expr, fullText, "="));
                                continue;
                            }
                        }

                        // Reaching this point means no rule fired. An error step is added only
                        // when a result is expected and nothing was simplified.
                        if (steps.size() == 0) {
                            if (resultKnown) {
                                steps.add(new OutputItem(Messages.getMessage("simplifymatrices_5"), null, StepType.Error));
                            }
                        } else {
                            if (!resultKnown) {
                                steps = OutputItem.buildListWithExtra(steps, Messages.getMessage("simplifymatrices_7"), false, false, ResultMode.ErrorOrResult, Lists.toArrayList(new OutputItem[]{new OutputItem("", expr, fullText, "=")}));
                            } else {
                                steps.add(new OutputItem("", null, StepType.Spacer));
                                steps.add(new OutputItem(Messages.getMessage("general_11"), expr, StepType.FinalResult));
                            }
                        }
                        return new ExpressionListFlag(steps, expr, false);
                    }
                }
            }

            // Reached only when one of the first three rules fired, each of which appended a step,
            // so the list is not empty here.
            steps.get(steps.size() - 1).content = expr;
        }

        throw new CalculationException(ErrorCode.SimplificationInfinite);
    }

    public static ArrayList<String> getGeneralMessages() {
        return Lists.toArrayList(new String[]{Messages.getMessage("general_49"), Messages.getMessage("general_50"), Messages.getMessage("general_51"), Messages.getMessage("general_52")});
    }

    public static TernaryTerms describeSteps(MathNode node, String stepFunction, Boolean mode)
    {
        return extractFactor(node, stepFunction, mode, null);
    }

    /**
     * Non-square matrices count as false. For each index t, column t and row t are both checked,
     * and any line made up entirely of zeros gives false.
     */
    public static Boolean hasNoZeroLines(MatrixNode matrix) {
        // Works on a copy built from the given matrix.
        MatrixNode m = new MatrixNode(matrix);
        if (!m.isSquare()) {
            return false;
        }

        for (int t = 0; t < m.getDimensions().columns; t++) {
            Boolean c = true;
            for (int s = 0; s < m.getDimensions().rows; s++) {
                if (!Simplifier2.isZero(m.getCell(s, t))) {
                    c = false;
                }
            }
            if (c) {
                return false;
            }
            c = true;
            for (int s = 0; s < m.getDimensions().rows; s++) {
                if (!Simplifier2.isZero(m.getCell(t, s))) {
                    c = false;
                }
            }
            if (c) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parentheses are removed recursively. Only a subterm at the core counts as simple.
     */
    public static BooleanWithStep findSimpleTerm(MathNode expression)
    {
        if (expression instanceof ParenthesisNode) {
            return findSimpleTerm(((ParenthesisNode) expression).inner);
        }
        if (expression instanceof SubtermNode) {
            return new BooleanWithStep(true, (SubtermNode) expression);
        }
        return new BooleanWithStep(false, null);
    }

    /**
     * Any parse or tokenize exception counts as false, the same as a non-2D or missing form.
     */
    public static boolean isSimpleD2(String str) {
        try {
            StraightForm form = parseLabeledFormula(LatexParser.tokenize(str, true));
            if (form == null || form.getForm() != Dimension.D2) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isSimpleD3(String str) {
        try {
            StraightForm form = parseLabeledFormula(LatexParser.tokenize(str, true));
            if (form == null || form.getForm() != Dimension.D3) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Like the simple-form checks, but the input is parsed as point groups, and exceptions count
     * as false.
     */
    public static boolean isD2Form(String str) {
        try {
            PointList form = parseGroups(LatexParser.tokenize(str, true));
            if (form != null && form.getDimension() == Dimension.D2) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isD3Form(String str) {
        try {
            PointList form = parseGroups(LatexParser.tokenize(str, true));
            if (form != null && form.getDimension() == Dimension.D3) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Joins the values with ";" and no trailing separator. Example: [1, 2, 3] gives "1;2;3", and
     * an empty list gives "". The input list is copied, not changed.
     */
    public static String joinIntegers(ArrayList<Integer> parts) {
        ArrayList<Integer> p = new ArrayList<Integer>(parts);
        String result = "";
        for (int n = 0; n < p.size(); n++) {
            result = new StringBuilder().append(result).append(p.get(n)).append(n == p.size() - 1 ? "" : ";").toString();
        }
        return result;
    }

    //Anzeigename, LaTeX- und Textkürzel einer Einheit; bei unbekannter Einheit wird das Programm beendet
    public static UnitLabel getUnitLabel(UnitType unit, Boolean singular) {
        if (unit instanceof LengthUnit) {
            switch (((LengthUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_10" : "units_11"), "nm", "nm");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_12" : "units_13"), "\\mu m", "\u00b5m");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_14" : "units_15"), "mm", "mm");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_16" : "units_17"), "cm", "cm");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_18" : "units_19"), "dm", "dm");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_20" : "units_21"), "m", "m");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_22" : "units_23"), "km", "km");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_24" : "units_25"), "mile", "mile");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_26" : "units_27"), "yd", "yd");
                case 9:
                    return new UnitLabel(Messages.getMessage(singular ? "units_28" : "units_29"), "ft", "ft");
                case 10:
                    return new UnitLabel(Messages.getMessage(singular ? "units_30" : "units_31"), "in", "in");
                case 11:
                    return new UnitLabel(Messages.getMessage(singular ? "units_34" : "units_35"), "sm", "sm");
                case 12:
                    return new UnitLabel(Messages.getMessage(singular ? "units_36" : "units_37"), "Lj", "Lj");
                default:
                    break;
            }
        } else if (unit instanceof MassUnit) {
            switch (((MassUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_38" : "units_39"), "\\mu g", "\u00b5g");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_40" : "units_41"), "mg", "mg");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_42" : "units_43"), "g", "g");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_44" : "units_45"), "kg", "kg");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_46" : "units_47"), "dt", "dt");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_48" : "units_49"), "t", "t");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_50" : "units_51"), "st", "st");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_52" : "units_53"), "lb", "lb");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_54" : "units_55"), "oz", "oz");
                default:
                    break;
            }
        } else if (unit instanceof TimeUnit) {
            switch (((TimeUnit) unit).ordinal()) {
                case 0:
                    return new UnitLabel(Messages.getMessage(singular ? "units_56" : "units_57"), "ns", "ns");
                case 1:
                    return new UnitLabel(Messages.getMessage(singular ? "units_58" : "units_59"), "\\mu s", "\u00b5s");
                case 2:
                    return new UnitLabel(Messages.getMessage(singular ? "units_60" : "units_61"), "ms", "ms");
                case 3:
                    return new UnitLabel(Messages.getMessage(singular ? "units_62" : "units_63"), "s", "s");
                case 4:
                    return new UnitLabel(Messages.getMessage(singular ? "units_64" : "units_65"), "m", "m");
                case 5:
                    return new UnitLabel(Messages.getMessage(singular ? "units_66" : "units_67"), "h", "h");
                case 6:
                    return new UnitLabel(Messages.getMessage(singular ? "units_68" : "units_69"), "d", "d");
                case 7:
                    return new UnitLabel(Messages.getMessage(singular ? "units_70" : "units_71"), "w", "w");
                case 8:
                    return new UnitLabel(Messages.getMessage(singular ? "units_72" : "units_73"), "mon", "mon");
                case 9:
                    return new UnitLabel(Messages.getMessage(singular ? "units_74" : "units_75"), "a", "a");
                default:
                    break;
            }
        } else if (unit instanceof VolumeUnit) {
            int ordinal = ((VolumeUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_76" : "units_77"), "l", "l");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_78" : "units_79"), "ml", "ml");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_80" : "units_81"), "m^3", "cm");
            }
            if (ordinal == 3) {
                return new UnitLabel(Messages.getMessage(singular ? "units_82" : "units_83"), "cm^3", "cc");
            }
            if (ordinal == 4) {
                return new UnitLabel(Messages.getMessage(singular ? "units_86" : "units_87"), "mm^3", "cmm");
            }
            if (ordinal == 5) {
                return new UnitLabel(Messages.getMessage(singular ? "units_84" : "units_85"), "gal", "gal");
            }
        } else if (unit instanceof SpeedUnit) {
            int ordinal = ((SpeedUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_88" : "units_89"), "\\frac{km}{h}", "km/h");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_90" : "units_91"), "mph", "mph");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_92" : "units_93"), "\\frac{m}{s}", "m/s");
            }
        } else if (unit instanceof AngleUnit) {
            int ordinal = ((AngleUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_94" : "units_95"), "\\text{deg}", "deg");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_96" : "units_97"), "\\text{rad}", "rad");
            }
        } else if (unit instanceof AreaUnit) {
            int ordinal = ((AreaUnit) unit).ordinal();
            if (ordinal == 0) {
                return new UnitLabel(Messages.getMessage(singular ? "units_100" : "units_101"), "m^{2}", "sm");
            }
            if (ordinal == 1) {
                return new UnitLabel(Messages.getMessage(singular ? "units_98" : "units_99"), "km^{2}", "skm");
            }
            if (ordinal == 2) {
                return new UnitLabel(Messages.getMessage(singular ? "units_102" : "units_103"), "\\text{Hectare}", "hec");
            }
        }
        // Any unit type or ordinal without a case ends the process with status 25. The null return
        // is never reached.
        System.exit(25);
        return null;
    }
}
