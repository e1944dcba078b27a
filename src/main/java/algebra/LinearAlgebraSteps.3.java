package algebra;

import java.util.ArrayList;

public class LinearAlgebraSteps {
    public static StepResult multiplyAndDivide(String numberA, String numberB, Unit unitA, Unit unitC) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // parse numbers
        ParsedInput parsed = Lists.parseWithSteps(numberA, numberB);
        MathNode expressionA = parsed.expression;
        result.addAll(parsed.steps);

        // input has a numeric value
        if (expressionA.evaluate(true).value != null) {

            // Get step by step calculation of unit conversion
            Double valueA = MathUtils.toDouble(expressionA.evaluate(true).value, Settings3.instance.precision);
            StepType text = StepType.Text;

            ArrayList<OutputItem> sol = Lists.listOf();

            // convert A to base units with multiplication
            Unit unitB;
            if (unitA instanceof LengthUnit) {
                unitB = LengthUnit.Meters;
            }
            else if (unitA instanceof MassUnit) {
                unitB = MassUnit.Kilogramms;
            }
            else if (unitA instanceof TimeUnit) {
                unitB = TimeUnit.Seconds;
            }
            else if (unitA instanceof VolumeUnit) {
                unitB = VolumeUnit.Liters;
            }
            else if (unitA instanceof SpeedUnit) {
                unitB = SpeedUnit.KilometersPerHour;
            }
            else if (unitA instanceof AngleUnit) {
                unitB = AngleUnit.Degrees;
            }
            else if (unitA instanceof AreaUnit) {
                unitB = AreaUnit.SquareMeter;
            }
            else {
                // This branch runs for any unit kind not listed above. System.exit stops the JVM,
                // so the two lines after it are never reached in practice.
                System.exit(24);
                sol = null;
                return new StepResult(result, false, false);
            }

            Double unitAFactor = ExpressionSteps.getUnitFactor(unitA);
            Double resultA = valueA * unitAFactor;

            NameTriple nameA = ExpressionSteps.getUnitInfo(unitA, false);

            // The multiplication step is shown only when unitA is not the same kind as the base
            // unit. When it is the same, the factor leaves the value unchanged and the step would
            // add nothing.
            if (!ExpressionSteps.isSameUnitKind(unitA, unitB)) {
                sol.add(new OutputItem(
                        Messages.format("units_1_units_2_units_3", nameA.main,
                        ExpressionSteps.formatNumber(unitAFactor, false),
                        ExpressionSteps.getUnitInfo(unitB, true).main), null,
                        ExpressionSteps.formatNumber(valueA, true) + nameA.left + "\\cdot " + ExpressionSteps.formatNumber(unitAFactor, true)
                        + "=" + ExpressionSteps.formatNumber(resultA, true) + ExpressionSteps.getUnitInfo(unitB, false).left, text));
            }

            // convert B to base units with division
            Double unitCFactor = ExpressionSteps.getUnitFactor(unitC);
            // Converting from the base unit to unitC divides by unitC's factor, the inverse of the
            // multiplication that took unitA to the base. Example: if unitA's factor is 1000 and
            // unitC's is 100, then 2 in unitA gives 2000 in the base unit and 20 in unitC.
            Double valueBase = resultA / unitCFactor;

            NameTriple nameC = ExpressionSteps.getUnitInfo(unitC, false);

            if (!ExpressionSteps.isSameUnitKind(unitC, unitB)) { // no conversion -> only division by 1 -> step not needed
                sol.add(new OutputItem(
                        Messages.format("units_4_units_5_units_6", nameC.main,
                        ExpressionSteps.formatNumber(unitCFactor, false),
                        ExpressionSteps.getUnitInfo(unitB, true).main), null,
                        ExpressionSteps.formatNumber(resultA, true) + ExpressionSteps.getUnitInfo(unitB, false).left + "\\div "
                        + ExpressionSteps.formatNumber(unitCFactor, true) + "=" + ExpressionSteps.formatNumber(valueBase, true) + nameC.left, text));
            }

            // The singular or plural unit name depends on whether the value equals exactly 1. The
            // check compares doubles, so a value like 0.9999 still gets the plural name.
            String strSol = Messages.format("units_7_units_8", ExpressionSteps.formatNumber(valueA, false), ExpressionSteps.getUnitInfo(unitA, valueA != 1).main,
                    ExpressionSteps.formatNumber(valueBase, false), ExpressionSteps.getUnitInfo(unitC, valueBase != 1).main);

            // A spacer goes in only when unitA and unitC differ in kind, which is when the
            // conversion lines above can appear, so the final result is set apart from them.
            if (!ExpressionSteps.isSameUnitKind(unitA, unitC)) {
                sol.add(new OutputItem("", null, StepType.Spacer));
            }
            sol.add(new OutputItem(Messages.get("general_11"), null, strSol, StepType.FinalResult));

            result.addAll(sol);

            return new StepResult(result, false, false);
        }
        else { // input has no numeric value
            // The second flag is true only here, when the expression has no numeric value. No
            // conversion steps are produced in that case.
            return new StepResult(result, true, false);
        }
    }

    /**
     * Accepts only a column-vector matrix and builds the expression v ÷ abs(v). Any other input
     * throws WrongInput.
     */
    public static StepResult normalizeVector(String vectorStr, String error) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // parse number
        ParsedInput parsed = Lists.parseWithSteps(vectorStr, error);
        MathNode normalizeExpressionParsed = parsed.expression;
        result.addAll(parsed.steps);
        MathNode normalizeExpression;
        // convert matrix with 1 colum vector
        if (!(normalizeExpressionParsed instanceof Matrix2)) {
            throw new CalculationException(ErrorCode.WrongInput);
        }
        Matrix2 parsedcolorFree = ((Matrix2) normalizeExpressionParsed);
        // The color is cleared on the matrix itself. The same object is used both as the numerator
        // and inside abs, so both show uncolored.
        parsedcolorFree.clearColor();
        if (parsedcolorFree.isColumnVector()) {
            normalizeExpression = parsedcolorFree;
        }
        else {
            throw new CalculationException(ErrorCode.WrongInput);
        }

        MathNode expression = new OperatorNode(false, "÷",
                Lists.listOf(normalizeExpression, new FunctionNode(false, "abs", parsedcolorFree, true)), false);

        // solve with expanded expression
        ArrayList<OutputItem> sol = Lists.listOf();
        sol.add(new OutputItem(Messages.get("linearalgebra_64"),
                expression.copy(),
                StepType.Text,
                "\\vec{n}=",
                Messages.get("linearalgebra_65"),
                true));

        // solve expanded expression
        ExpressionListFlag interSol = ExpressionSteps.simplifySteps(expression, false);
        sol.addAll(interSol.steps);

        // When the flag is set, simplification is treated as incomplete. The steps are kept, but
        // the unsimplified expression is returned and no final result is added.
        if (!interSol.flag) {
            sol.add(new OutputItem("", null, StepType.Spacer));
            sol.add(new OutputItem(Messages.get("general_11"), interSol.expression, StepType.FinalResult));

            interSol = new ExpressionListFlag(sol, interSol.expression, false);
        }
        else {
            interSol = new ExpressionListFlag(sol, expression, true);
        }
        result.addAll(interSol.steps);
        return new StepResult(result, interSol.flag, true);
    }

    /**
     * Exactly one of the three modes is accepted. b_in and b_pe need exactly two of the three
     * inputs. b_din needs all three. Inputs that are null count as absent.
     */
    public static StepResult calculateBasicPercentage(String percentStr, String basicStr, String PercentageStr, String mode, String inputText) throws CalculationException {
        ArrayList<OutputItem> result = Lists.listOf();

        // accoriding not empty inputs
        int active = 0;

        // dynamic message for output
        String message = "";

        // parse numbers
        MathNode percent = null;
        MathNode basic = null;
        MathNode percentage = null;

        if (percentStr != null) {
            percent = Lists.parse(percentStr);

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_18", percent.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_19", percent.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_20", percent.formatLatex(false));
                break;

                default:
                throw new CalculationException(ErrorCode.LogicError);
            }

            ++active;
        }

        if (basicStr != null) {
            basic = Lists.parse(basicStr);

            // The count of inputs already seen decides whether a joining phrase goes before this
            // part. The first part present in the message gets no joiner.
            if (active > 0) {
                message = message + Messages.get("cas_basics_21");
            }
            ++active;

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_22", basic.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_23", basic.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_24", basic.formatLatex(false));
                break;

                default:
                throw new CalculationException(ErrorCode.LogicError);
            }
        }

        if (PercentageStr != null) {
            percentage = Lists.parse(PercentageStr);

            if (active > 0) {
                message = message + Messages.get("cas_basics_25");
            }
            ++active;

            switch (mode) {
                case "b_in": {
                    message = message + Messages.format("cas_basics_26", percentage.formatLatex(false));
                }
                break;

                case "b_din":
                message = message + Messages.format("cas_basics_27", percentage.formatLatex(false));
                break;

                case "b_pe":
                message = message + Messages.format("cas_basics_28", percentage.formatLatex(false));
                break;

                default:
                throw new CalculationException(ErrorCode.LogicError);
            }
        }

        result.addAll(Lists.inputSteps(inputText,
                null, message));

        // check enough input
        if (active == 3 && (mode.equals("b_in") || mode.equals("b_pe"))) {
            result.add(new OutputItem(Messages.get("cas_basics_29"), null, StepType.Error));
            return new StepResult(result, false, false);
        }
        else if (active != ((mode.equals("b_din")) ? 3 : 2)) {
            result.add(new OutputItem(Messages.get("cas_basics_30"), null, StepType.Error));
            return new StepResult(result, false, false);
        }

        // create expression
        RelationNode expression;
        MathNode expressionIni;
        // symbols that are replaced by the given inputs
        MathNode percentSymbol;
        MathNode basicSymbol;
        MathNode percentageSymbol;
        switch (mode) {
            // p*g=w
            case "b_in": {
                // create expression
                SymbolNode symW = new SymbolNode(false, Messages.get("cas_basics_31"));
                FunctionNode sym_p = new FunctionNode(false, "%", new SymbolNode(false, Messages.get("cas_basics_32")), false);
                SymbolNode symPercent = new SymbolNode(false, Messages.get("cas_basics_33"));
                MathNode leftSide, rightSide;
                // p,g
                if (percent != null && basic != null) {
                    message = Messages.get("cas_basics_36");
                    leftSide = symPercent;
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symW, sym_p), false);
                }//p,w
                else if (percent != null && percentage != null) {
                    message = Messages.get("cas_basics_35");
                    // The left side is the bare argument of the % function, so solving gives a
                    // plain number rather than a percentage. Multiplying by 100 in the numerator
                    // makes up for dividing by the percent.
                    leftSide = sym_p.argument;
                    rightSide = new OperatorNode(false, "÷",
                            Lists.listOf(new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 100), symPercent), false), symW), false);
                }//g,w
                else if (basic != null && percentage != null) {
                    message = Messages.get("cas_basics_34");
                    leftSide = symW;
                    rightSide = new OperatorNode(false, "÷", Lists.listOf(symPercent, sym_p), false);

                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;
                // percentSymbol is bound to symW, so percentStr replaces the symbol from
                // cas_basics_31 and basicStr replaces the % argument. The mapping follows the
                // formula p*g=w, not the variable names.
                percentSymbol = symW;
                basicSymbol = sym_p.argument;
                percentageSymbol = symPercent;

            }
            break;

            // a*(1+G)^b=E
            case "b_din": {
                // create expression
                SymbolNode symTime = new SymbolNode(false, Messages.get("cas_basics_44"));
                FunctionNode sym_p = new FunctionNode(false, "%", new SymbolNode(false, Messages.get("cas_basics_45")), false);
                SymbolNode symBasic = new SymbolNode(false, Messages.get("cas_basics_46"));
                MathNode leftSide, rightSide;
                // a,G,b
                if (percent != null && basic != null && percentage != null) {
                    leftSide = new SymbolNode(false, Messages.get("cas_basics_47"));
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symTime,
                            new OperatorNode(false, "^",
                            Lists.listOf(new OperatorNode(false, "+", Lists.listOf(new NumberNode(false, 1), sym_p), false), symBasic), false)), false);
                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }

                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;

                // create description
                message = Messages.get("cas_basics_49");
                result.add(new OutputItem(Messages.get("general_6"), null, message, StepType.Subtitle));
                result.add(new OutputItem(Messages.get("general_7"), expression.copy(), StepType.Text));

                // replace variables
                expressionIni = expressionIni.substitute(symTime, percent, false);
                expressionIni = expressionIni.substitute(sym_p.argument, basic, false);
                expressionIni = expressionIni.substitute(symBasic, percentage, false);
                // The cast holds because substitute is called on a RelationNode whose top-level
                // "=" stays in place.
                RelationNode expressionIniRelation = (RelationNode) expressionIni;

                // show inserted numbers
                result.add(new OutputItem(Messages.get("cas_basics_51"), expressionIni.copy(), StepType.Text));

                // solve expression
                EvaluationResult sol = expressionIniRelation.right.evaluate(false);
                if (sol.changed) {
                    result.add(new OutputItem(Messages.get("general_9"), sol.expression, StepType.Text,
                            "=", Messages.get("general_10")));
                }
                EvaluationResult result2 = sol.expression.evaluate(true);
                if (result2.changed) {
                    result.add(new OutputItem(Messages.get("general_321"), result2.expression, StepType.Text, "="));
                }
                result.add(new OutputItem("", null, StepType.Spacer));
                result.add(new OutputItem(Messages.get("general_11"), result2.expression, StepType.FinalResult, true));

                // b_din returns here with its own steps, so it never reaches the shared output
                // below, which needs the symbol variables that b_din leaves unset.
                return new StepResult(result, false, false);
            }

            // percentage = basic value * percent
            case "b_pe": {
                // create expression
                FunctionNode sym_p = new FunctionNode(false, "%", new SymbolNode(false, Messages.get("cas_basics_56")), false);
                SymbolNode symBasic = new SymbolNode(false, Messages.get("cas_basics_57"));
                SymbolNode symPercentage = new SymbolNode(false, Messages.get("cas_basics_58"));
                MathNode leftSide, rightSide;
                // g,w
                if (basic != null && percentage != null) {
                    message = Messages.get("cas_basics_59");
                    leftSide = sym_p.argument;
                    rightSide = new OperatorNode(false, "÷",
                            Lists.listOf(new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 100), symPercentage), false), symBasic), false);
                }//p,w
                else if (percent != null && percentage != null) {
                    message = Messages.get("cas_basics_60");
                    leftSide = symBasic;
                    rightSide = new OperatorNode(false, "÷", Lists.listOf(symPercentage, sym_p), false);
                }//p,g
                else if (percent != null && basic != null) {
                    message = Messages.get("cas_basics_61");
                    leftSide = symPercentage;
                    rightSide = new OperatorNode(false, "⋅", Lists.listOf(symBasic, sym_p), false);
                }
                else {
                    throw new CalculationException(ErrorCode.LogicError);
                }
                expression = new RelationNode(false, "=", leftSide, rightSide);
                expressionIni = expression;
                percentSymbol = sym_p.argument;
                basicSymbol = symBasic;
                percentageSymbol = symPercentage;
            }
            break;

            default:
            throw new CalculationException(ErrorCode.LogicError);

        }

        result.add(new OutputItem(Messages.get("general_6"), null, message, StepType.Subtitle));
        result.add(new OutputItem(Messages.get("general_7"), expression.copy(), StepType.Text));

        // replace variables
        if (percent != null) {
            expressionIni = expressionIni.substitute(percentSymbol, percent, false);
        }
        if (basic != null) {
            expressionIni = expressionIni.substitute(basicSymbol, basic, false);
        }
        if (percentage != null) {
            expressionIni = expressionIni.substitute(percentageSymbol, percentage, false);
        }
        // This cast holds for the same reason as in b_din: substitution keeps the top-level "="
        // node.
        RelationNode expressionIniRelation = (RelationNode) expressionIni;

        // show inserted numbers
        result.add(new OutputItem(Messages.get("general_8"), expressionIni.copy(), StepType.Text));

        // solve expression
        EvaluationResult sol = expressionIniRelation.right.evaluate(false);

        if (sol.changed) {
            result.add(new OutputItem(Messages.get("general_9"), sol.expression, StepType.Text,
                    "=", Messages.get("general_10")));
        }
        EvaluationResult result2 = sol.expression.evaluate(true);
        if (result2.changed) {
            result.add(new OutputItem(Messages.get("general_321"), result2.expression, StepType.Text, "="));
        }
        result.add(new OutputItem("", null, StepType.Spacer));
        result.add(new OutputItem(Messages.get("general_11"), result2.expression, StepType.FinalResult, true));
        return new StepResult(result, false, false);
    }
}
