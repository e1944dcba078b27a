package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class UnitUtils {

    /**
     * Builds the steps for the length of a column vector written as abs(...): the square root of
     * the sum of its squared components. Any other input comes back unchanged and marked failed,
     * with no steps.
     */
    public static ExpressionResult buildAbsSteps(MathNode input, Boolean showWork) throws CalculationException {

        if (input instanceof FunctionNode &&
                ((FunctionNode) input).functionName.equals("abs") &&
                (((FunctionNode) input).argument instanceof MatrixNode && ((MatrixNode) ((FunctionNode) input).argument).isColumnVector())) {

            //here we have an abs of a vector

            FunctionNode afterNorm = ((FunctionNode) input);
            // This clears the colouring on the node the caller passed in, not on a copy, so the
            // caller's tree is changed as well.
            afterNorm.clearColor();

            ArrayList<OutputItem> steps = ListUtils.listOf(

            );

            // A negated vector argument first gets its own step from prepareAbs, so the sign
            // handling appears before the norm.
            if (afterNorm.argument.negative) {

                steps.add(prepareAbs(afterNorm).step);


            }

            // Components are read from row 0, column i. The loop runs over the second dimension,
            // which holds the vector's length.
            MatrixNode m = (MatrixNode) afterNorm.argument;
            ArrayList<MathNode> x = ListUtils.listOf(
            );

            //sum of the squared components
            for (int i = 0; i < m.getDimensions().second; i++) {


                // Each squared component is wrapped in its own "+" node before joining. For (3, 4)
                // the joined sum is 3^2 + 4^2, and the square root of that gives 5.
                x.add(new OperatorNode(false, "+",
                        ListUtils.listOf(
                                new OperatorNode(
                                        false,
                                        "^",
                                        ListUtils.listOf(
                                                m.getCell(0, i),
                                                new NumberNode(false, 2.0)
                                        ),
                                        false)
                        ),
                        false));
            }

            // The negative flag of the abs node moves onto the sqrt node, so -|v| becomes
            // -sqrt(...).
            MathNode before = new FunctionNode(
                    afterNorm.negative, "sqrt",
                    Calculations.joinOperands(x, "+"),
                    false);

            // Marks the built root as coloured so it stands out in the step that introduces it.
            before.colored = true;

            if (!showWork) {
                //calculate result, and append
                ExpressionResult c = Calculations.simplifyWithSteps(before);

                // The simplification steps are shown only if simplifying actually produced some.
                // Otherwise only the framed final result follows.
                if (c.steps.size() > 0) {
                    steps.add(new OutputItem(
                            "",
                            before,
                            null,
                            StepType.Text,
                            afterNorm.formatLatex(false) + "=",
                            "", "", 0, null, null, false, null, false, true));

                    //now we have c.steps as steps, plus the last one has result, but we need it as extra

                    steps.addAll(OutputItem.buildListWithExtra(c.steps,
                            Calculations.translate("general_13"),
                            true, true,
                            ResultMode.ErrorOrResult,
                            ListUtils.listOf(
                                    //the result of c
                                    new OutputItem("", c.result, StepType.Text, "=")
                            )));
                }

                // This branch wraps every collected step under one heading and attaches the result
                // as an extra line, "|v| = result".
                ArrayList<OutputItem> totalResult = OutputItem.buildListWithExtra(steps,
                        Calculations.translate("general_91"),
                        true, false,
                        ResultMode.ErrorOrResult,
                        ListUtils.listOf(
                                new OutputItem(
                                        "",
                                        c.result,
                                        //the result of c
                                        StepType.Text,
                                        afterNorm.formatLatex(false) + "=")
                        ));
                // The failure flag comes from the simplification. No separate failure return is
                // made in this branch.
                return new ExpressionResult(totalResult, c.result, c.failed);
            }

            ExpressionResult c = Calculations.simplifyWithSteps(before);


            steps.add(new OutputItem(
                    Calculations.translate("general_91"),
                    before,
                    null, StepType.Text,
                    afterNorm.formatLatex(false) + "=",
                    "", "", 0, null, null, false, null, false, true));

            //calculate result, and append
            if (c.steps.size() > 0) {
                // The unsimplified root is put in front, so the simplification list starts from
                // the expression it rewrites.
                c.steps.add(0, new OutputItem(
                        "",
                        before,
                        null,
                        StepType.Text,
                        "",
                        "", "", 0, null, null, false, null, false, true));

                //now we have c.steps as steps, plus the last one has result, but we need it as extra


                steps.addAll(OutputItem.buildListWithExtra(c.steps,
                        Calculations.translate("general_13"),
                        true, true,
                        ResultMode.ErrorOrResult,
                        ListUtils.listOf(
                                new OutputItem("", c.result, StepType.Text, "=")
                        )));
            }

            // On failure the expression before simplification is returned as the result, and no
            // spacer or final-result line is added.
            if (c.failed) {

                //failed
                return new ExpressionResult(steps,
                        before, true);

            }

            // A spacer always comes before the final result line.
            steps.add(new OutputItem("", null,
                    StepType.Spacer


            ));

            steps.add(new OutputItem(
                    Calculations.translate("general_11"),
                    c.result,
                    StepType.FinalResult));

            return new ExpressionResult(steps, c.result, false);
        }


        return new ExpressionResult(
                ListUtils.listOf(

                ),
                input, true);
    }


    /**
     * Cross product of two 3-component column vectors. Non-matrix input, non-vectors, or vectors
     * of different lengths throw. Two vectors of equal length other than 3 return an error step
     * and a null matrix instead.
     */
    public static ResultWithSteps crossProductSteps(MathNode a,
                                                    MathNode b,
                                                    Boolean showSteps) throws CalculationException {


        if (!(a instanceof MatrixNode) || !(b instanceof MatrixNode)) {

            throw new CalculationException(
                    ErrorCode.WrongInput
            );
        }

        // Works on copies, so clearing colours and resolving signs below leave the caller's a and
        // b untouched.
        MatrixNode matA = (MatrixNode) a.copy();
        MatrixNode matB = (MatrixNode) b.copy();


        if (!matA.isColumnVector() ||
                !matB.isColumnVector() ||
                !matA.getDimensions().second.
                        equals(
                                matB.getDimensions().second
                        )) {

            throw new CalculationException(ErrorCode.
                    WrongInput
            );
        }


        // Only length 3 reaches the component formulas. Every other matched length ends here as a
        // failed result.
        if (matA.getDimensions().second != 3) {

            return new ResultWithSteps(

                    null,
                    ListUtils.listOf(
                            new OutputItem(
                                    Calculations.translate("linearalgebra_40"),
                                    null,
                                    null,
                                    StepType.Error,
                                    "",
                                    "",
                                    "",
                                    0,
                                    null,
                                    null,
                                    false,
                                    null,
                                    false,
                                    true
                            )
                    ),
                    true
            );

        }


        /*
        To get the cross product of
        A
        b
        c

        and

        d
        e
        f
        we do

        bf−ce , for i
        cd−af , for j
        ae−bd, for k

        A☓B is normal to the plane that both A and B are in.

        */

        matA.clearColor();
        matB.clearColor();


        ArrayList<OutputItem> steps = ListUtils.listOf(

        );


        // A negated vector gets a subtitle and an identity step, plus a follow-up step when
        // checkConditions offers one. After that the sign-resolved matrix replaces the operand.
        if (matA.negative) {
            StepAndTerm negation = buildIdentitySteps(matA);

            steps.add(new OutputItem(
                    Calculations.translate("general_88"),
                    null,
                    null,
                    StepType.
                            Subtitle,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));
            steps.add(negation.step);


            if (UnitUtils.checkConditions(negation.term) != null) {

                StepAndTerm withOneLess = UnitUtils.checkConditions(negation.term);
                steps.add(withOneLess.step);
                negation.term = withOneLess.term;
            }

            // From here on matA is the sign-resolved matrix, so the component products below use
            // it without an outer sign.
            matA = (MatrixNode) negation.term;

        }

        // Same treatment as for the first vector, under the second vector's own subtitle.
        if (matB.negative) {
            StepAndTerm negation = buildIdentitySteps(matB);

            steps.add(new OutputItem(
                    Calculations.translate("general_89"),
                    null,
                    null,
                    StepType.
                            Subtitle,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));

            steps.add(negation.step);

            if (UnitUtils.checkConditions(negation.term) != null) {

                StepAndTerm withOneLess = UnitUtils.checkConditions(negation.term);
                steps.add(withOneLess.step);
                negation.term = withOneLess.term;
            }

            matB = (MatrixNode) negation.term;

        }


        // Colours are cleared again because the sign-resolution steps may have produced coloured
        // nodes.
        matA.clearColor();
        matB.clearColor();
        ArrayList<ArrayList<MathNode>> n = ListUtils.listOf(


        );

        // Each component is written as a sum with the second product negated, not as a
        // subtraction. Example: (1,2,3)×(4,5,6) gives i = 2⋅6 + (-3)⋅5 = -3.
        n.add(

                ListUtils.listOf(

                        //i component
                        //bf - ce

                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 1, "⋅"),
                                                        matB.getElement(0, 2, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Calculations.negate(matA.getElement(0, 2, "⋅")),
                                                        matB.getElement(0, 1, "⋅")
                                                ), true)


                                ),
                                false)
                )
        );

        // j component, cd - af. With the same example vectors, 3⋅4 + (-1)⋅6 = 6.
        n.add(
                ListUtils.listOf(
                        //j component
                        //cd - af

                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 2, "⋅"),
                                                        matB.getElement(0, 0, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Calculations.negate(matA.getElement(0, 0, "⋅")),
                                                        matB.getElement(0, 2, "⋅")
                                                ), true)


                                ), false)
                )
        );


        // k component, ae - bd. With the same example vectors, 1⋅5 + (-2)⋅4 = -3, so the whole
        // product is (-3, 6, -3).
        n.add(

                ListUtils.listOf(

                        //k component
                        //ae - bd
                        new OperatorNode(false, "+",
                                ListUtils.listOf(

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        matA.getElement(0, 0, "⋅"),
                                                        matB.getElement(0, 1, "⋅")
                                                ), true),

                                        new OperatorNode(false, "⋅",
                                                ListUtils.listOf(
                                                        Calculations.negate(matA.getElement(0, 1, "⋅")),
                                                        matB.getElement(0, 0, "⋅")
                                                ), true)


                                ),
                                false)
                ));


        // The three one-entry rows form a 3×1 column vector.
        MathNode m = new MatrixNode(false, n, false, false);


        // The step shows a copy, because m itself is passed into the simplifier below.
        steps.add(
                new OutputItem(
                        Calculations.translate("linearalgebra_43"),
                        m.copy(),
                        null,
                        StepType.
                                Text,
                        matA.formatLatex(false) + "\\times " + matB.formatLatex(false) + "=",
                        "",
                        "",
                        0,
                        null,
                        null,
                        false,
                        null,
                        false,
                        true
                ));


        ExpressionResult preSimpl = Calculations.simplifyWithSteps(
                m
        );


        if (preSimpl.steps.size() > 0) {
            // The unsimplified vector goes first, so the simplification list starts from the
            // expression it rewrites.
            preSimpl.steps.add(0, new OutputItem(
                    "",
                    m,
                    null,
                    StepType.
                            Text,
                    "",
                    "",
                    "",
                    0,
                    null,
                    null,
                    false,
                    null,
                    false,
                    true
            ));

            steps.addAll(
                    OutputItem.buildListWithExtra(
                            preSimpl.steps,
                            Calculations.translate("general_13"),
                            true,
                            true,
                            ResultMode.
                                    ErrorOrResult,
                            ListUtils.listOf(
                                    new OutputItem("", preSimpl.result,
                                            StepType.
                                                    Text, "=")
                            )
                    )
            );

        }


        //if the simplification failed, its steps already show that, so no extra result is shown

        if (preSimpl.failed) {

            return new ResultWithSteps(

                    null,
                    steps,
                    true
            );
        }


        // The spacer and final-result line are added only when showSteps is set. The returned
        // matrix is the same either way.
        if (showSteps) {

            steps.add(new OutputItem(
                    "",
                    null,
                    StepType.Spacer));

            steps.add(
                    new OutputItem(
                            Calculations.translate("general_11"),
                            preSimpl.result,
                            StepType.
                                    FinalResult
                    ));
        }


        // Only a matrix result is returned as a successful product.
        if (preSimpl.result instanceof MatrixNode) {

            return new ResultWithSteps(
                    (MatrixNode) preSimpl.result,
                    steps,
                    false
            );
        }


        //just crash the program
        System.exit(18);

        return null;

    }

    /**
     * Determinant with steps. Non-matrix input throws. A non-square matrix gives an error step and
     * a null result. A 2×2 or 3×3 matrix is expanded directly. Anything larger is expanded by
     * cofactors along one column, recursing into the sub-matrices.
     */
    public static ItemTermState determinantSteps(
            MathNode input,
            Boolean showResult
    ) throws CalculationException {

        /*2x2 and 3x3 matrices are expanded directly.
                                For anything bigger, expand along the column with the most zeros,
                                the first column if none has more zeros than another.*/


        input = input.copy();

        if (!(input instanceof MatrixNode)) {
            throw new CalculationException(
                    ErrorCode.
                            CalculatingDeterminantOfNonMatrix
            );
        }


        MatrixNode nodeAsMatrix = (MatrixNode) input;


        ArrayList<OutputItem> remainingSteps = ListUtils.listOf(

        );

        MatrixNode matrixNodeCopy = (MatrixNode) nodeAsMatrix.copy();
        // Only the copy shown on the left of the "=" step is marked vertical.
        matrixNodeCopy.vertical = true;

        MathNode before = null;

        if (!nodeAsMatrix.isSquare()) {

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_1"),
                            null,
                            null,
                            StepType.
                                    Error,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true
                    )
            );

            return new ItemTermState(
                    remainingSteps, null
            );
        }

        // Only the first dimension is checked, which is enough because squareness was confirmed
        // above.
        if (nodeAsMatrix.getDimensions().first == 2) {


            // The column index is 0 and the row argument is -1. The same call with a real row
            // index below yields a single cofactor summand.
            before = determinant(nodeAsMatrix, 0, -1);
            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_2"),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );


        } else if (nodeAsMatrix.getDimensions().first == 3) {


            before = determinant(nodeAsMatrix, 0, -1);

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_3"),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );


        } else if (nodeAsMatrix.getDimensions().first > 3) {

            //expand along the column with the most zeros, the first one if there is a tie
            MatrixNode matrixCopy = new MatrixNode(nodeAsMatrix);
            // Starting at column 0 with best count 0 means a matrix with no zero entries is
            // expanded along the first column.
            int colNumber = 0;
            int bestValue = 0;

            for (int x = 0; x < matrixCopy.getDimensions().second; x++) {

                int counter = 0;
                for (int y = 0; y < matrixCopy.getDimensions().first; y++) {

                    if (Simplifier2.isZero(
                            matrixCopy.getCell(y, x))) {

                        counter += 1;
                    }
                }

                // The strict ">" keeps the earliest column on a tie. Example: zero counts 1, 2, 2,
                // 0 per column select column 1.
                if (counter > bestValue) {
                    bestValue = counter;
                    colNumber = x;

                }
            }


            // Uses the chosen column, so rows with zero entries in it can be skipped below.
            before = determinant(nodeAsMatrix, colNumber, -1);

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translateFormatted(
                                    "linearalgebra_4_linearalgebra_5",
                                    new String[]{
                                    TextBuilders.newBuilder("")
                                            .append(nodeAsMatrix.getDimensions().first)
                                            .toString(),

                                    TextBuilders.newBuilder("")
                                            .append(nodeAsMatrix.getDimensions().first)
                                            .toString()}
                            ),

                            new RelationNode(
                                    false,
                                    "=", matrixNodeCopy,
                                    before),
                            null,
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true)
            );

            //now go through the whole column,
            //for each non-zero entry, add its sub-matrix


            String type = "";

            // Exactly 4×4 gets one sub-heading text, and every larger size gets the other.
            if (nodeAsMatrix.getDimensions().first == 4) {

                type = Calculations.translate("linearalgebra_6");
            } else {

                type = Calculations.translate("linearalgebra_7");
            }


            ArrayList<MathNode> summedUp = new ArrayList<MathNode>(

            );


            // Rows whose entry in the chosen column is zero add no summand and no steps.
            for (int rowNum = 0; rowNum < nodeAsMatrix.getDimensions().first; rowNum++) {

                MathNode currentValue = nodeAsMatrix.getCell(rowNum, colNumber);
                if (!Simplifier2.isZero(currentValue)) {

                    // Expanding at one row yields a sum whose first summand is factor ⋅
                    // sub-matrix.
                    ArrayList<MathNode> routine = Calculations.splitSummands(determinant(nodeAsMatrix, colNumber, rowNum));

                    // The operand order is relied on here: index 0 is the factor (the signed
                    // entry) and index 1 is the minor.
                    MathNode sub = ((OperatorNode) routine.get(0)).operands.get(1);
                    MathNode factor = ((OperatorNode) routine.get(0)).operands.get(0);


                    if (sub instanceof MatrixNode) {

                        // The recursion passes false so that the minor's steps end without their
                        // own final-result block.
                        ItemTermState subState = determinantSteps(sub, false);

                        ArrayList<OutputItem> extra;

                        // A failed minor has a null result, so no "minor = value" extra line is
                        // attached.
                        if (subState.result != null) {

                            extra = ListUtils.listOf(
                                    new OutputItem(
                                            "",
                                            (MatrixNode) sub,
                                            StepType.Text,
                                            "",
                                            TextBuilders.appendLatex(subState.result, false, TextBuilders.newBuilder("=")),
                                            ""
                                    )
                            );
                        } else {
                            extra = new ArrayList<OutputItem>();
                        }

                        remainingSteps.addAll(
                                OutputItem
                                        .buildResult(
                                                subState.steps,
                                                type,
                                                true,
                                                true,
                                                true,
                                                ResultMode.ErrorOrResult,
                                                extra,
                                                true

                                        )
                        );


                        // The entry is multiplied by the minor's value, and all such products are
                        // summed after the loop.
                        summedUp.add(new OperatorNode(
                                false,

                                "⋅", ListUtils.listOf(
                                factor, subState.result
                        ), false));
                    }

                }
            }


            // For example, a column holding the entries 2 and 3 gives 2⋅d1 + 3⋅d2, where d1 and d2
            // are the minor values.
            MathNode afterSum = Calculations.joinOperands(summedUp, "+");


            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("linearalgebra_11"),
                            null,
                            TextBuilders.appendLatex(afterSum, false, TextBuilders.newBuilder("=")),
                            StepType.
                                    Text,
                            "",
                            "",
                            "",
                            0,
                            null,
                            null,
                            false,
                            null,
                            false,
                            true
                    )

            );

            // The joined sum replaces the direct formula as the expression to simplify.
            before = afterSum;

        } else {

            System.exit(17);
            return null;
        }


        // Every size path meets here. Only the expression in before is simplified.
        ExpressionResult c = Calculations.simplifyWithSteps(before);


        if (c.failed) {

            // On failure only the last simplification step is kept, and the result is null.
            if (c.steps.size() > 0) {
                remainingSteps.add(

                        c.steps.get(c.steps.size() - 1)
                );
            }

            return new ItemTermState(remainingSteps, null);
        }


        // All simplification steps are appended before the optional final result.
        remainingSteps.addAll(c.steps);


        if (showResult && !c.failed) {

            remainingSteps.add(new OutputItem(
                    "",
                    null,
                    StepType.Spacer));

            remainingSteps.add(
                    new OutputItem(
                            Calculations.translate("general_11"),
                            c.result,
                            StepType.
                                    FinalResult
                    ));
        }


        return new ItemTermState(
                remainingSteps, c.result

        );
    }


    /**
     * Lists the divisors of a positive whole number. Non-finite values and values below 1 give an
     * error step only. Up to 150, every trial division is shown. Above that only the result is
     * shown.
     */
    public static ArrayList<OutputItem> divisorSteps(MathNode input, boolean showBigResult) throws CalculationException {
        ArrayList<OutputItem> result = ListUtils.listOf(
        );

        Integer number = 0;

        boolean necessaryIntegerCheck = true;

        if (input instanceof NumberNode) {

            NumberNode c = (NumberNode) input;
            // The cast drops the fraction, so 12.7 is handled as 12. The finite and at-least-1
            // check uses the unconverted value.
            number = new Integer((int) c.value);
            if (Numbers.isFinite(c.value) && !(c.value < 1)) {

                necessaryIntegerCheck = false;

                // The sign is kept as a separate flag, so a negative input passes the check and
                // only gets an explanatory text and spacer.
                if (c.negative) {
                    result.add(new OutputItem(
                            Calculations.translate("divisibles_22"),
                            null,
                            StepType.
                                    Text));

                    result.add(new OutputItem("", null,
                            StepType.
                                    SubSpacer));
                }
            }
        }

        if (
                necessaryIntegerCheck) {

            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_21"),
                            null,
                            StepType.
                                    Error

                    ));
            return result;
        }


        OutputItem realResultStep;

        // 150 is the cutoff for listing the individual divisions.
        if (number <= 150) {

            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_3"),
                            null,
                            showBigResult ? StepType.
                                    Subtitle : StepType.
                                    Text));


            result.add(
                    new OutputItem(
                            Calculations.translate("divisibles_4"),
                            null,
                            !showBigResult ? StepType.
                                    Text : StepType.
                                    Subtitle));


            //divide by every number up to half of it
            for (int x = 1; x < number / 2 + 1; x++) {


                result.add(
                        new OutputItem("", null,
                                TextBuilders.appendTwoAndBuild(new StringBuilder()
                                        .append(number)
                                        .append("\\div ")
                                        .append(x).append("=")
                                        .append(Numbers.formatDecimal((double) number.intValue() / x))
                                        .append("\\color{#919191}{\\text{"),
                                        Numbers.isFinite(
                                                new Integer(number / x).doubleValue()) ? Calculations.translate(
                                                "divisibles_5") : Calculations.translate("divisibles_6"), "}}"),
                                StepType.
                                Text));

            }


            result.add(
                    realResultStep = new OutputItem("", null,

                            new StringBuilder()
                                    .append(
                                            number
                                    )
                                    .append(
                                            "\\div "
                                    )
                                    .append(
                                            number
                                    ).append(
                                    "=1"

                            )
                                    .append("\\color{#919191}{\\text{")
                                    .append(Calculations.translate("divisibles_5"))
                                    .append("}}")
                                    .toString(), StepType.
                            Text)
            );

        } else {
            result.add(
                    realResultStep = new OutputItem(
                            "Die Zahl ist sehr groß. Deswegen zeigen wir nur das Ergebnis der Rechnung.",
                            null,
                            StepType.
                                    Subtitle)
            );
        }



        String target;


        // With showBigResult set, the divisor list follows a spacer and is styled as the final
        // result. Otherwise it is plain text.
        if (showBigResult) {
            result.add(new OutputItem(
                    "",
                    null,
                    StepType.
                            Spacer));

            realResultStep = new OutputItem(
                    "",
                    null,
                    target = Calculations.translateFormatted("divisibles_8",
                            new String[]{number + ""


                            , joinIntegers(getDivisors(number))}
                    ),
                    StepType.
                            FinalResult);
        } else {

            target = Calculations.translateFormatted("divisibles_8",
                    new String[]{number + ""


                    , joinIntegers(getDivisors(number))}
            );

            realResultStep = new OutputItem(
                    "",
                    null,
                    target,
                    StepType.
                            Text);
        }


        result.add(realResultStep);

        return result;
    }

    /**
     * Splits a product into a constant coefficient and one symbol, or a lone symbol into 1 and the
     * symbol. Examples: 2⋅3⋅x gives (2⋅3, x), and -x gives (-1, x). A second symbol, a matrix, or
     * any other term gives null, as does a product with no symbol.
     */
    public static ExpressionContext splitCoefficient(MathNode t) {

        if (t instanceof OperatorNode) {

            OperatorNode c = (OperatorNode) t.copy();

            if (c.operator.equals("⋅")) {

                ArrayList<MathNode> subAfterOp = ListUtils.listOf(
                );
                SymbolNode symbolBit = null;

                for (MathNode term : ((OperatorNode) c).operands) {


                    // Matrices are excluded even when constant, so a product with a matrix factor
                    // cannot be split.
                    if (term.isConstant() && !(term instanceof MatrixNode)) {
                        subAfterOp.add(term);
                    } else if (term instanceof SymbolNode && symbolBit == null) {
                        //move the symbol's sign into the coefficient
                        SymbolNode symb = (SymbolNode) term;
                        if (symb.negative) {

                            symb.negative = false;

                            // The symbol's sign moves onto the first coefficient factor. For
                            // example, 3⋅(-x) gives -3 and x. With no factor yet, the coefficient
                            // starts as -1.
                            if (subAfterOp.size() > 0) {
                                subAfterOp.set(0, Calculations.negate(subAfterOp.get(0)));
                            } else {
                                subAfterOp = ListUtils.listOf(
                                        new NumberNode(true,1)
                                );

                            }
                        }

                        symbolBit = symb;
                    } else {
                        //there are multiple symbols or other terms, so it can't be split

                        return null;
                    }


                }

                if (symbolBit == null) {

                    //there is no symbol, All the MathNodes have been added to the coefficient
                    return null;
                }

                // One factor is used as it stands, none becomes 1, and several are joined into a
                // new product.
                return new ExpressionContext(
                        subAfterOp.size() == 1 ? subAfterOp.get(0) :
                                subAfterOp.size() == 0 ? new NumberNode(false,1)
                                        : new OperatorNode(false, "⋅", subAfterOp, false), symbolBit);

            }
        } else if (t instanceof SymbolNode) {
            SymbolNode symb = (SymbolNode) t.copy();
            boolean wasNegative = symb.negative;
            symb.negative = false;
            return new ExpressionContext(new NumberNode(wasNegative, 1), symb);
        }

        return null;
    }

    /**
     * Recognises a two-operand product of a symbol and a vector, in either order. It returns the
     * symbol and the vector, or null for anything else.
     */
    public static ContextTerm splitVectorTerm(MathNode term) {


        if (term instanceof OperatorNode) {

            OperatorNode c = (OperatorNode) term.copy();

            if (c.operator.equals("⋅") &&

                    c.operands.size() == 2) {

                //a symbol times a vector, in either order

                if ((c.operands.get(0) instanceof SymbolNode)) {

                    // With exactly two operands, the element taken from the end is the second
                    // operand.
                    if (Calculations.asVector((MathNode) TextBuilders.getFromEnd(c.operands, -1)) != null) {

                        MatrixNode vector = Calculations.asVector((MathNode) TextBuilders.getFromEnd(c.operands, -1));

                        return new ContextTerm((SymbolNode) c.operands.get(0), vector);

                    }
                } else if ((MathNode) TextBuilders.getFromEnd(c.operands, -1) instanceof SymbolNode
                        && Calculations.asVector(c.operands.get(0)) != null) {

                    MatrixNode vector = Calculations.asVector(c.operands.get(0));

                    return new ContextTerm(
                            (SymbolNode) TextBuilders.getFromEnd(c.operands, -1), vector);
                }
            }
        }

        return null;
    }


}
