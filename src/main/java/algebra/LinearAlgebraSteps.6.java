package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;
import java.util.Iterator;

public class LinearAlgebraSteps {
    /**
     * Builds the worked steps for a division or a plain number. Sections are added in a fixed
     * order (division simplification, general simplification, exact/decimal value, long division,
     * fraction-with-integer rewrite, literal breakdown), and each one after the first is set off
     * by a SubSpacer only when an earlier section produced output. The closing FinalResult always
     * holds the chain of "=" forms gathered in latexOutput, which stays empty when no section
     * contributes.
     */
    public static StepLog divisionSteps(String input, String originalLabel, String firstStepLabelId, String secondStepLabelId) throws CalculationException {
        boolean hasResources;
        String latexOutput;
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(input, originalLabel);
        MathNode currentNode = parsed.expression;
        resultSteps.addAll(parsed.steps);
        OperatorNode unmodifiedDivExpr = null;
        // Set only when the input is not a division
        MathNode nonDivisionExpr = null;
        // A node counts as a division only when the match reports both negated and a non-null
        // operator; every other input takes the else branch and is remembered as nonDivisionExpr
        // for the multiplication and literal sections further down.
        Tuple unusedTuple = Messages.matchOperator(currentNode, "÷", false, 2);
        if (unusedTuple.negated && unusedTuple.operator != null) {
            // The division is kept as entered, before any rewriting, so that long division later
            // works on the user's own operands and not on the simplified form.
            unmodifiedDivExpr = unusedTuple.operator;
            ExpressionPair2 divisionSimplification = Simplifier.simplifyDivision(unusedTuple.operator, null);
            // A simplification that returns null, or one that gives back the same tree, adds no
            // step, so the chain starts empty and the spacer flag stays false.
            if (divisionSimplification.first == null || divisionSimplification.first.matches(currentNode)) {
                hasResources = false;
                latexOutput = "";
            } else {
                StringBuilder outputBuilder2 = TextBuilders.builderOf("", "=");
                latexOutput = TextBuilders.appendLatex(divisionSimplification.first, false, outputBuilder2);
                resultSteps.add(new OutputItem(Messages.getString("divisionhelpers_21"), divisionSimplification.first, StepType.Subtitle, "=", Messages.asText(Messages.getFormatted("divisionhelpers_18", new String[]{currentNode.formatLatex(false), divisionSimplification.second.formatLatex(false)})), Messages.getString("divisionhelpers_22")));
                currentNode = divisionSimplification.first;
                hasResources = true;
            }
        } else {
            hasResources = false;
            latexOutput = "";
            nonDivisionExpr = currentNode;
        }
        MathNode currentNode2 = currentNode;
        // Non-integer literals skip general simplification. Only a simplification that succeeded
        // and produced at least one step adds a section; a failed or empty result leaves
        // currentNode2 as it was.
        if (!MathUtils.isNonIntegerLiteral(currentNode)) {
            ExpressionResult unusedResult = Messages.simplifySteps(currentNode);
            if (!unusedResult.failed && !unusedResult.steps.isEmpty()) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                StringBuilder outputBuilder3 = TextBuilders.builderOf(latexOutput, "=");
                latexOutput = TextBuilders.appendLatex(unusedResult.result, false, outputBuilder3);
                currentNode2 = unusedResult.result;
                resultSteps.addAll(OutputItem.buildListWithExtra(unusedResult.steps, Messages.getString("general_13"), true, true, ResultMode.ErrorOrResult, Lists.arrayListOf(new OutputItem[]{new OutputItem("", currentNode2, StepType.Result, "=")})));
                hasResources = true;
            }
        }
        // The exact term is added only when it differs from the current node; otherwise
        // simplificationOutput stays empty here.
        ExpressionDoubleFlag simplifyExpression = currentNode2.toTerm(false);
        String simplificationOutput = "";
        if (!simplifyExpression.term.matches(currentNode2)) {
            currentNode2 = simplifyExpression.term;
            simplificationOutput = TextBuilders.appendLatex(currentNode2, false, TextBuilders.builderOf("", "="));
        }
        // The decimal value is appended only when toTerm(true) yields a value and its term differs
        // from the current node, so an integer result shows no extra decimal form.
        ExpressionDoubleFlag approximationResult = currentNode2.toTerm(true);
        if (approximationResult.value != null) {
            boolean isEqual = approximationResult.term.matches(currentNode2);
            if (!isEqual) {
                // The sign is "\approx" when rounding to the configured precision changes the
                // value and "=" otherwise. For example, 1/3 as 0.333… is not equal to its rounded
                // value, so it gets "\approx", while 0.5 stays "=".
                StringBuilder tempBuilder = TextBuilders.builderOf(simplificationOutput, approximationResult.value.doubleValue() != MathUtils.roundTo(approximationResult.value.doubleValue(), Settings3.instance.precision) ? "\\approx " : "=");
                simplificationOutput = TextBuilders.builder(tempBuilder.toString()).append(MathUtils.formatDecimal(approximationResult.value.doubleValue())).toString();
            }
        }
        if (!simplificationOutput.isEmpty()) {
            if (hasResources) {
                resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            }
            latexOutput = TextBuilders.concat(latexOutput, simplificationOutput);
            resultSteps.add(new OutputItem(Messages.getString("general_10"), null, simplificationOutput, StepType.Subtitle));
            hasResources = true;
        }
        if (unmodifiedDivExpr != null) {
            TermsAndLabel longDivision = ExpressionSteps.longDivisionSteps(unmodifiedDivExpr, false);
            // Long division is shown when it returned no terms, or when its last term is not an
            // Error. A trailing Error drops the whole section, including its subtitle.
            if (longDivision.terms.size() <= 0 || ((OutputItem) TextBuilders.fromEnd(longDivision.terms, 1)).itemType != StepType.Error) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                resultSteps.add(new OutputItem(Messages.getString("divisionhelpers_30"), null, StepType.Subtitle));
                resultSteps.addAll(longDivision.terms);
                hasResources = true;
            }
        }
        // Only for non-division input that is a two-operand product: the first nonzero literal and
        // the first fraction whose numerator and denominator both pass the sign check are
        // rewritten in standard form.
        if (nonDivisionExpr != null && Messages.matchOperator(nonDivisionExpr, "⋅", false, 2).negated) {
            OperatorNode multiplicationNode = (OperatorNode) nonDivisionExpr;
            NumberNode literalValue = null;
            OperatorNode firstFraction = null;
            boolean negatedLiteral = false;
            Iterator<MathNode> it = multiplicationNode.operands.iterator();
            while (it.hasNext()) {
                MathNode operand = it.next();
                if (MathUtils.isNonZeroLiteral(operand, false)) {
                    literalValue = (NumberNode) operand;
                    // The literal is made positive here so the built expression works on its
                    // absolute value, and the sign is put back on the whole sum afterwards.
                    if (Messages.isNegative(literalValue)) {
                        negatedLiteral = true;
                        literalValue = (NumberNode) Messages.negate(literalValue);
                    }
                    break;
                }
            }
            Iterator<MathNode> it2 = multiplicationNode.operands.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                MathNode operand2 = it2.next();
                if (MathUtils.isDivision(operand2)) {
                    OperatorNode divisionNode = (OperatorNode) operand2;
                    if (MathUtils.isSignConstrained(divisionNode.operands.get(0), false, false) && MathUtils.isSignConstrained(divisionNode.operands.get(1), false, false)) {
                        firstFraction = divisionNode;
                        break;
                    }
                }
            }
            if (!(literalValue == null || firstFraction == null)) {
                if (hasResources) {
                    resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
                }
                // Builds n·(d/d) + a/d from the literal n and the fraction a/d, so the integer
                // part is carried over the same denominator. For example, 2 and 3/4 become 2·(4/4)
                // + 3/4.
                MathNode standardFraction = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{new OperatorNode(false, "⋅", Lists.arrayListOf(new MathNode[]{literalValue, new OperatorNode(false, "÷", Lists.arrayListOf(new MathNode[]{firstFraction.operands.get(1), firstFraction.operands.get(1)}), false)}), false), firstFraction}), false);
                if (negatedLiteral) {
                    standardFraction = Messages.negate(standardFraction);
                }
                // The heading shows the literal written directly before the fraction, followed by
                // "=".
                resultSteps.add(new OutputItem(Messages.getString("cas_basics_87"), standardFraction, StepType.Subtitle, literalValue.formatLatex(false) + firstFraction.formatLatex(false) + "="));
                ExpressionResult simplifiedFraction = Messages.simplifySteps(standardFraction);
                if (!simplifiedFraction.failed && !simplifiedFraction.steps.isEmpty()) {
                    resultSteps.addAll(simplifiedFraction.steps);
                }
                hasResources = true;
            }
        }
        // Runs only for non-division input that is a nonzero literal. The two caller-supplied
        // labels head the literal section and its detail section, and this is the only place where
        // they are used.
        if (MathUtils.isNonZeroLiteral(nonDivisionExpr, false)) {
            if (hasResources) {
                resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            }
            resultSteps.add(new OutputItem(firstStepLabelId, null, StepType.Subtitle));
            resultSteps.addAll(ExpressionSteps.literalSteps(nonDivisionExpr, false));
            resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
            resultSteps.add(new OutputItem(secondStepLabelId, null, StepType.Subtitle));
            resultSteps.addAll(ExpressionSteps.literalDetailSteps(nonDivisionExpr, false));
            StringBuilder outputBuilder4 = new StringBuilder();
            // The literal itself is appended to the chain after an "=", even when latexOutput is
            // empty at this point.
            latexOutput = TextBuilders.appendLatex(nonDivisionExpr, false, outputBuilder4.append(latexOutput).append("="));
        }
        resultSteps.add(new OutputItem("", null, StepType.Spacer));
        resultSteps.add(new OutputItem(Messages.getString("general_11"), null, latexOutput, StepType.FinalResult));
        return new StepLog(resultSteps, false, false);
    }

    /**
     * Shows rounding of a plain number. A non-number input is rejected. The sign is stored apart
     * from the magnitude, so ceil and floor act on the magnitude and the sign is put back
     * afterwards. As a result -2.3 rounded up gives -3, not -2.
     */
    public static StepLog roundingSteps(String input, Boolean roundUp, Boolean roundDown, String label) throws CalculationException {
        // The list built here is discarded; stepList below is the list that is returned.
        Lists.arrayListOf(new OutputItem[0]);
        MathNode term = Lists.parse(input);
        if (!(term instanceof NumberNode)) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        NumberNode numberNode = (NumberNode) term;
        double num = numberNode.value.doubleValue();
        // The intro shows the signed number with 5 digits.
        ArrayList<OutputItem> stepList = Lists.introSteps(label, null, TextBuilders.builder("").append(MathUtils.formatWithDigits(num * (numberNode.negative ? -1 : 1), true, 5.0)).toString());
        String latex;
        double n;
        long value;
        if (roundUp) {
            n = Math.ceil(num) * (numberNode.negative ? -1 : 1);
            latex = TextBuilders.builder("=").append(MathUtils.formatDecimal(n)).toString();
            stepList.add(new OutputItem(Messages.getString("cas_basics_88"), null, TextBuilders.builder("=").append(MathUtils.formatDecimal(n)).toString(), StepType.Text));
        } else if (roundDown) {
            n = Math.floor(num) * (numberNode.negative ? -1 : 1);
            latex = TextBuilders.builder("=").append(MathUtils.formatDecimal(n)).toString();
            stepList.add(new OutputItem(Messages.getString("cas_basics_89"), null, TextBuilders.builder("=").append(MathUtils.formatDecimal(n)).toString(), StepType.Text));
        } else {
            latex = TextBuilders.builder("=").append(MathUtils.formatDecimal(num * (numberNode.negative ? -1 : 1))).toString();
            // With neither direction chosen, it lists the value rounded to 0 through 5 significant
            // digits, six lines in all, and the final result is the number unchanged.
            for (value = 0L; value < 6; value++) {
                stepList.add(new OutputItem(Messages.getFormatted("cas_basics_90", new String[]{TextBuilders.withInt("", (int) value)}), null, TextBuilders.builder("=").append(MathUtils.formatWithDigits(MathUtils.roundToSignificant(num, (double) value, false) * (numberNode.negative ? -1 : 1), false, (double) value)).toString(), StepType.Text));
            }
        }
        stepList.add(new OutputItem("", null, StepType.Spacer));
        stepList.add(new OutputItem(Messages.getString("general_11"), null, latex, StepType.FinalResult));
        return new StepLog(stepList, false, false);
    }

    /**
     * Shows the factor collection for numerator and denominator, then full simplification. When
     * simplification yields no steps, the fraction is reported as already final and the method
     * stops.
     */
    public static StepLog fractionSteps(OperatorNode fractionExpr) throws CalculationException {
        ArrayList<OutputItem> resultSteps = new ArrayList<>();
        resultSteps.add(new OutputItem(Messages.getString("cas_fractions_17"), null, StepType.Subtitle));
        resultSteps.addAll(ExpressionSteps.collectSteps(fractionExpr.operands.get(0), fractionExpr.operands.get(1), false));
        resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
        ExpressionResult result = ExpressionSteps.simplifyFully(fractionExpr, null, true, true);
        if (result.steps.size() == 0) {
            resultSteps.add(new OutputItem(Messages.getString("cas_fractions_7"), fractionExpr, StepType.FinalResult, true));
            return new StepLog(resultSteps, false, true);
        }
        resultSteps.add(new OutputItem(Messages.getString("cas_fractions_18"), null, StepType.Subtitle));
        resultSteps.addAll(OutputItem.applyOptions(false, "", 0, null, "", result.steps, false, true));
        // A failed simplification returns its steps without a FinalResult.
        if (result.failed) {
            return new StepLog(resultSteps, false, false);
        }
        resultSteps.add(new OutputItem("", null, StepType.Spacer));
        resultSteps.add(new OutputItem(Messages.getString("general_11"), result.result, StepType.FinalResult));
        return new StepLog(resultSteps, false, true);
    }

    /**
     * The StepLog's last flag is true only when the function produced steps; otherwise an Error
     * item is appended.
     */
    public static StepLog functionSteps(String input, String originalLabel) throws CalculationException {
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        ExpressionWithSteps2 parsed = Lists.parseWithSteps(input, originalLabel);
        MathNode expression = parsed.expression;
        resultSteps.addAll(parsed.steps);
        ExpressionListWithStep functionResult = ExpressionSteps.buildSteps(expression, true, true);
        resultSteps.addAll(functionResult.steps);
        if (functionResult.steps.size() == 0) {
            resultSteps.add(new OutputItem(Messages.getString("cas_functions_5"), null, StepType.Error));
        }
        return new StepLog(resultSteps, false, functionResult.steps.size() > 0);
    }

    /**
     * Each operand is accepted either as a point group or as a column-vector matrix, and anything
     * else is rejected. When both operands are points, they are turned into one-column matrices of
     * equal dimension.
     */
    public static StepLog matrixAddSteps(String firstMatrixStr, String secondMatrixStr, String addLabel) throws CalculationException {
        PointList firstPoints;
        MathNode firstMatrix;
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(firstMatrixStr, true)) != null) {
            firstPoints = ExpressionSteps.parseGroups(LatexParser.tokenize(firstMatrixStr, true));
            firstMatrix = null;
        } else {
            firstMatrix = Lists.parse(firstMatrixStr);
            if (!(firstMatrix instanceof MatrixNode) || !((MatrixNode) firstMatrix).isColumnVector()) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            firstPoints = null;
        }
        PointList secondPoints;
        MathNode secondMatrix;
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(secondMatrixStr, true)) != null) {
            secondPoints = ExpressionSteps.parseGroups(LatexParser.tokenize(secondMatrixStr, true));
            secondMatrix = null;
        } else {
            secondMatrix = Lists.parse(secondMatrixStr);
            if (!(secondMatrix instanceof MatrixNode) || !((MatrixNode) secondMatrix).isColumnVector()) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            secondPoints = null;
        }
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        // Conversion happens only when both operands are points. With one point and one matrix,
        // the point operand has no matrix and is rejected by the check below.
        if (!(firstPoints == null || secondPoints == null)) {
            if (firstPoints.getDimension() != secondPoints.getDimension() || firstPoints.getDimension() == Dimension.Invalid || secondPoints.getDimension() == Dimension.Invalid) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            resultSteps.addAll(Lists.introSteps(addLabel, null, Messages.getFormatted("cas_matrices_3", new String[]{firstPoints.toTex(), secondPoints.toTex()})));
            ArrayList rows1 = Lists.arrayListOf(new ArrayList[0]);
            ArrayList rows2 = Lists.arrayListOf(new ArrayList[0]);
            for (int i = 0; i < firstPoints.size(); i++) {
                rows1.add(Lists.arrayListOf(new MathNode[]{firstPoints.getPoint(i)}));
                rows2.add(Lists.arrayListOf(new MathNode[]{secondPoints.getPoint(i)}));
            }
            firstMatrix = new MatrixNode(false, rows1, false, false);
            secondMatrix = new MatrixNode(false, rows2, false, false);
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_5"), firstMatrix, StepType.Text, firstPoints.toTex() + "="));
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_6"), secondMatrix, StepType.Text, secondPoints.toTex() + "="));
        }
        if (!(firstMatrix instanceof MatrixNode) || !(secondMatrix instanceof MatrixNode)) {
            throw new CalculationException(ErrorCode.LogicError);
        } else if (((MatrixNode) firstMatrix).rows.size() != ((MatrixNode) secondMatrix).rows.size()) {
            throw new CalculationException(ErrorCode.LogicError);
        } else {
            // The intro is added here only for two matrices, because the point path already added
            // its own intro with the point notation.
            if (firstPoints == null && secondPoints == null) {
                resultSteps.addAll(Lists.introSteps(addLabel, null, Messages.getFormatted("cas_matrices_3", new String[]{firstMatrix.formatLatex(false), secondMatrix.formatLatex(false)})));
            }
            ArrayList resultRows = Lists.arrayListOf(new ArrayList[0]);
            for (int i2 = 0; i2 < ((MatrixNode) firstMatrix).rows.size(); i2++) {
                // Each entry is computed as second minus first (the second row plus the negated
                // first row), using only column 0.
                resultRows.add(Lists.arrayListOf(new MathNode[]{new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{((MatrixNode) secondMatrix).rows.get(i2).get(0), Messages.negate(((MatrixNode) firstMatrix).rows.get(i2).get(0))}), false)}));
            }
            MatrixNode additionResult = new MatrixNode(false, resultRows, false, false);
            resultSteps.add(new OutputItem(Messages.getString("cas_matrices_7"), additionResult, StepType.Subtitle));
            ExpressionResult simplifiedResult = ExpressionSteps.simplifyExpression(additionResult);
            resultSteps.addAll(simplifiedResult.steps);
            if (!simplifiedResult.failed) {
                resultSteps.add(new OutputItem("", null, StepType.Spacer));
                resultSteps.add(new OutputItem(Messages.getString("cas_matrices_8"), simplifiedResult.result, StepType.FinalResult));
            }
            // The StepLog is still marked successful when simplification fails; the only
            // difference is that no final result is appended.
            return new StepLog(resultSteps, false, true);
        }
    }

    /**
     * Builds a plane through three points: the support vector is the first point, and the two
     * direction vectors are the second and third points minus the first. All three inputs must
     * parse as point groups.
     */
    public static StepLog planeParametricSteps(String firstPointStr, String secondPointStr, String thirdPointStr, EquationForm fromForm, String planeLbl) throws CalculationException {
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList firstPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList secondPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true));
        if (ExpressionSteps.parseGroups(LatexParser.tokenize(thirdPointStr, true)) == null) {
            throw new CalculationException(ErrorCode.LogicError);
        }
        PointList thirdPointList = ExpressionSteps.parseGroups(LatexParser.tokenize(thirdPointStr, true));
        ArrayList<String> labels = Lists.arrayListOf(new String[]{firstPointList.toTex(), secondPointList.toTex(), thirdPointList.toTex()});
        ArrayList<OutputItem> resultSteps = Lists.introStepsFor(planeLbl, labels);
        MatrixNode firstVector = firstPointList.toVector();
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_1"), firstVector, StepType.Text));
        OperatorNode secondVectorCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{secondPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_2"), secondVectorCandidate, StepType.Text));
        ExpressionResult secondVectorResult = ExpressionSteps.simplifyExpression(secondVectorCandidate);
        resultSteps.addAll(secondVectorResult.steps);
        // When simplification fails, the method returns early with the steps shown so far and no
        // result.
        if (secondVectorResult.failed) {
            return new StepLog(resultSteps, false, true);
        }
        MatrixNode secondVector = (MatrixNode) secondVectorResult.result;
        OperatorNode thirdVectorCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{thirdPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_3"), thirdVectorCandidate, StepType.Text));
        ExpressionResult thirdVectorResult = ExpressionSteps.simplifyExpression(thirdVectorCandidate);
        resultSteps.addAll(thirdVectorResult.steps);
        if (thirdVectorResult.failed) {
            return new StepLog(resultSteps, false, true);
        }
        MatrixNode thirdVector = (MatrixNode) thirdVectorResult.result;
        VectorParameterForm vectorParameterForm = new VectorParameterForm("", "", new SymbolNode(false, "r"), new SymbolNode(false, "s"), firstVector, secondVector, thirdVector);
        // When parameter form is requested, it is the final result. For any other form, the
        // parameter form is shown as an intermediate result and then converted, using u and v and
        // the labels "E" and "x".
        if (fromForm == EquationForm.ParameterForm) {
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
        }
        resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebraplains_4"), null, vectorParameterForm.toText(), fromForm == EquationForm.ParameterForm ? StepType.FinalResult : StepType.Result));
        if (fromForm == EquationForm.ParameterForm) {
            return new StepLog(resultSteps, false, true);
        }
        resultSteps.add(new OutputItem("", null, StepType.SubSpacer));
        VectorParameterForm vectorParameterForm2 = new VectorParameterForm("E", "x", new SymbolNode(false, "u"), new SymbolNode(false, "v"), firstVector, secondVector, thirdVector);
        PairResult conversionResult = convertLineForms(fromForm, EquationForm.Formless, vectorParameterForm2, vectorParameterForm2);
        resultSteps.addAll(conversionResult.steps);
        if (!conversionResult.failed) {
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getFormatted("general_326", new String[]{ExpressionSteps.getGeneralLabel(fromForm)}), null, conversionResult.form.toText(), StepType.FinalResult));
        }
        // The failure flag of the conversion is passed on to the caller.
        return new StepLog(resultSteps, conversionResult.failed, true);
    }

    /**
     * A line is built from two points when both parse. Otherwise it needs the first point plus a
     * direction vector whose size matches the point's dimension (2 or 3).
     */
    public static StepLog lineSteps(String firstPointStr, String directionVecStr, String secondPointStr, String lineLbl) throws CalculationException {
        MathNode directionNode;
        PointList firstPointList = firstPointStr == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(firstPointStr, true));
        if (directionVecStr == null) {
            directionNode = null;
        } else {
            directionNode = Lists.parse(directionVecStr);
        }
        PointList secondPointList = secondPointStr == null ? null : ExpressionSteps.parseGroups(LatexParser.tokenize(secondPointStr, true));
        ArrayList<OutputItem> resultSteps = Lists.arrayListOf(new OutputItem[0]);
        // When a second point is given but the first does not parse, the method also lands in this
        // branch and is rejected unless a valid direction vector is present.
        if (firstPointList == null || secondPointList == null) {
            if (firstPointList == null || directionNode == null || Messages.asVector(directionNode) == null) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            MatrixNode firstVector = firstPointList.toVector();
            MatrixNode vectorNode = (MatrixNode) directionNode;
            if ((firstPointList.getDimension() == Dimension.D2 && vectorNode.getDimensions().second.longValue() != 2) || (firstPointList.getDimension() == Dimension.D3 && vectorNode.getDimensions().second.longValue() != 3)) {
                throw new CalculationException(ErrorCode.LogicError);
            }
            ArrayList<String> subLabels = Lists.arrayListOf(new String[]{directionNode.formatLatex(false), firstPointList.toTex()});
            resultSteps.addAll(Lists.introStepsFor(lineLbl, subLabels));
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_5"), firstVector, StepType.Text));
            StraightForm straightForm = new StraightForm("", "", new SymbolNode(false, "r"), firstVector, vectorNode);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_6"), null, straightForm.toTex(), StepType.Text));
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getString("general_327"), null, straightForm.toTex(), StepType.FinalResult));
            return new StepLog(resultSteps, false, true);
        } else if (firstPointList.getDimension() != secondPointList.getDimension()) {
            throw new CalculationException(ErrorCode.LogicError);
        } else {
            ArrayList<String> labels = Lists.arrayListOf(new String[]{firstPointList.toTex(), secondPointList.toTex()});
            resultSteps.addAll(Lists.introStepsFor(lineLbl, labels));
            MatrixNode firstVector2 = firstPointList.toVector();
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_1"), firstVector2, StepType.Text));
            // The direction vector is computed as the second point minus the first.
            OperatorNode directionVecCandidate = new OperatorNode(false, "+", Lists.arrayListOf(new MathNode[]{secondPointList.toVector(), Messages.negate(firstPointList.toVector())}), false);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_2"), directionVecCandidate, StepType.Text));
            ExpressionResult directionVecResult = ExpressionSteps.simplifyExpression(directionVecCandidate);
            resultSteps.addAll(directionVecResult.steps);
            if (directionVecResult.failed) {
                return new StepLog(resultSteps, false, true);
            }
            StraightForm straightForm2 = new StraightForm("", "", new SymbolNode(false, "r"), firstVector2, (MatrixNode) directionVecResult.result);
            resultSteps.add(new OutputItem(Messages.getString("cas_linearalgebrastraights_3"), null, straightForm2.toTex(), StepType.Text));
            resultSteps.add(new OutputItem("", null, StepType.Spacer));
            resultSteps.add(new OutputItem(Messages.getString("general_327"), null, straightForm2.toTex(), StepType.FinalResult));
            return new StepLog(resultSteps, false, true);
        }
    }
}
