package solver;

import app.util.collections.lists.ListAccess;
import java.util.ArrayList;
import java.util.Objects;

public class UnitUtils {

    public static ArrayList<DoubleValueHolder> collectTerms(MathNode c, Boolean bo, Boolean allowFraction) throws CalculationException {
        MathNode copy = c.copy();
        if (copy instanceof SubtermNode) {
            SubtermNode sn = (SubtermNode) copy;
            // Outside bo mode, only polynomial subterms add a term. Any other kind yields an empty
            // list.
            if (sn.getNodeType() != EquationKind.Polynomial && !bo) return Lists.listOf();
            // Only a literal number exponent can be recorded. Symbolic exponents make the whole
            // node yield nothing.
            if (sn.hasExponent() && sn.exponent.kind != ExpressionKind.Number) return Lists.listOf();
            Double exponent = sn.hasExponent() ? ((NumberNode) sn.exponent).value : 1;
            SymbolNode base;
            if (sn.getNodeType() == EquationKind.Root && bo) {
                TermLabelState td = Simplifier2.decomposePower(sn.base);
                if (td.second == null || !td.second.isConstant()) return Lists.listOf();
                if (!(td.first instanceof SymbolNode)) return Lists.listOf();
                base = (SymbolNode) td.first;
                // A root of a power turns into a fractional exponent. If the base splits into x
                // and 2, the exponent is multiplied by 1/2, so a plain root of x gives 0.5.
                exponent = exponent * (1.0 / td.second.toTerm(true).value);
            }
            else {
                if (!(sn.base instanceof SymbolNode)) return Lists.listOf();
                else base = (SymbolNode) sn.base;
            }
            return Lists.listOf(new DoubleValueHolder(exponent, base));
        }
        else if (copy instanceof OperatorNode) {
            OperatorNode opnode = (OperatorNode) copy;
            if (opnode.operator.equals("⋅")) {
                ArrayList<SymbolNode> nullTerms = Lists.listOf();
                ArrayList<DoubleValueHolder> total = Lists.listOf();
                for (MathNode cls : opnode.operands) {
                    ArrayList<DoubleValueHolder> jlist = getTerms(cls);
                    for (DoubleValueHolder dvh : total) {
                        Boolean found = false;
                        for (DoubleValueHolder dh : jlist) {
                            if (dh.basis.matches(dvh.basis)) {
                                found = true;
                                break;
                            }
                        }
                        // A basis collected from earlier factors is dropped for good when a later
                        // factor depends on it but yields no power term for it. In x⋅sin(x), the x
                        // from the first factor is removed because sin(x) differentiates
                        // non-trivially in x.
                        if (cls.differentiate(dvh.basis, false).reduced) {
                            if (!found) nullTerms.add(dvh.basis);
                        }
                    }
                    int ij = 0;
                    while (ij < jlist.size()) {
                        Boolean found = false;
                        // Exponents of equal bases add up across factors, so x^2⋅x^3 collects a
                        // single entry for x with the value 5.
                        for (int ir = 0; ir < total.size(); ir++) {
                            if (total.get(ir).basis.matches(jlist.get(ij).basis)) {
                                total.get(ir).value += jlist.get(ij).value;
                                // The index only moves forward when nothing was removed. A removal
                                // shifts the next element into slot ij.
                                jlist.remove(ij);
                                found = true;
                                break;
                            }
                        }
                        if (!found) ij++;
                    }
                    // Only bases not yet present in total are appended here, so each basis appears
                    // in total at most once.
                    total.addAll(jlist);
                }
                for (SymbolNode sn : nullTerms) {
                    int ij = 0;
                    while (ij < total.size()) {
                        if (total.get(ij).basis.matches(sn)) {
                            total.remove(ij);
                        }
                        else ij++;
                    }
                }
                return total;
            }
            else if (opnode.operator.equals("÷") && allowFraction) {
                if (opnode.operands.size() != 2) return Lists.listOf();
                // Fractions are followed one level deep only. The numerator is collected with
                // allowFraction false, so a nested ÷ inside it yields nothing.
                ArrayList<DoubleValueHolder> res = collectTerms(opnode.operands.get(0), bo, false);
                if (res.size() == 0) return Lists.listOf();
                int ij = 0;
                while (ij < res.size()) {
                    Boolean hasDependence = false;
                    for (DoubleValueHolder basis : res) {
                        // The dependence check always runs against the last operand, the
                        // denominator, and it checks every numerator basis, not only the one at
                        // ij. So one dependent basis clears the whole list, one entry per pass.
                        if (((MathNode) ListAccess.getAtReverseOffset(opnode.operands, 1)).differentiate(basis.basis, false).reduced) {
                            hasDependence = true;
                            break;
                        }
                    }
                    if (hasDependence) {
                        res.remove(ij);
                    }
                    else ij++;
                }
                return res;
            }
        }
        return Lists.listOf();
    }

    public static Boolean matchesPolynomial(SymbolNode base, MathNode c) {
        SymbolNode symbolCase = base == null ? null : new SymbolNode(base);
        if (c instanceof SubtermNode) {
            SubtermNode bt = (SubtermNode) c;
            if (bt.base.matches(symbolCase) && !bt.negative && !bt.hasExponent() && !bt.hasPrefix()) return true;
            else return false;
        }
        return false;
    }

    public static TermQuadruple extractOperand(MathNode c, Boolean allowExponent) {
        if (c instanceof OperatorNode) {
            OperatorNode on = (OperatorNode) c.copy();
            // Only a power with a non-symbol exponent and a simple operand is split here.
            // Exponents that are SymbolNodes fall through to the generic checks below.
            if (on.operands.size() == 2 && on.operator.equals("^") && allowExponent && !(ListAccess.getAtOffset(on.operands, -1) instanceof SymbolNode)) {
                TermQuadruple td = extractOperand(on.operands.get(0), false);
                if (td.flag) {
                    if (td.negated) {
                        // A negated base under a power cannot be split, so the original node is
                        // returned unsplit with flag false.
                        return new TermQuadruple(false, c, null, false);
                    }
                    if (on.colored) {
                        td.first.setColor();
                        ((MathNode) ListAccess.getAtOffset(on.operands, -1)).setColor();
                    }
                    return new TermQuadruple(true, td.first, (MathNode) ListAccess.getAtOffset(on.operands, -1), on.negative);
                }
            }
        }
        if (!c.wrapped && c.kind != ExpressionKind.Operator) {
            if (c instanceof SymbolNode) {
                MathNode sn = (SymbolNode) c.copy();
                if (sn.negative) {
                    sn.negative = false;
                    // The sign is moved off the copy and into the negated flag. The input node is
                    // left unchanged.
                    return new TermQuadruple(true, sn, null, true);
                }
                return new TermQuadruple(true, sn, null, false);
            }
            else if (c instanceof SubtermNode) {
                SubtermNode sn = (SubtermNode) c.copy();
                if (!sn.hasPrefix() && (allowExponent || !sn.hasExponent())) {
                    if (sn.getNodeType() == EquationKind.Polynomial) {
                        if (sn.colored) sn.base.setColor();
                        if (sn.hasExponent() && sn.colored) sn.exponent.setColor();
                        return new TermQuadruple(true, sn.base, sn.exponent, sn.negative);
                    }
                }
            }
            else if (c instanceof FunctionNode) {
                FunctionNode fn = (FunctionNode) c.copy();
                // The radicand must itself be a simple operand. A SubtermNode radicand is reduced
                // to its base, dropping its sign and exponent.
                if (fn.functionName.equals("sqrt") && extractOperand(fn.argument, false).flag) {
                    if (fn.argument instanceof SubtermNode) fn.argument = ((SubtermNode) fn.argument).base;
                    return new TermQuadruple(true, fn, null, fn.negative);
                }
            }
            else if (c instanceof ParameterFunctionNode) {
                ParameterFunctionNode fn = (ParameterFunctionNode) c.copy();
                if (fn.functionName.equals("root") && extractOperand(fn.argument, false).flag) {
                    if (fn.argument instanceof SubtermNode) fn.argument = ((SubtermNode) fn.argument).base;
                    return new TermQuadruple(true, fn, null, fn.negative);
                }
            }
        }
        return new TermQuadruple(false, c, null, false);
    }

    public static Boolean allElementsNumeric(MathNode c) {
        if (Messages.toMatrix(c) != null) {
            MatrixNode a = Messages.toMatrix(c.copy());
            for (int ij = 0; ij < a.getDimensions().columns; ij++) {
                // Only row 0 is checked. The result is true when each cell in the first row is a
                // SymbolNode.
                if (!(a.getCell(0, ij) instanceof SymbolNode)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static ArrayList<Integer> getDivisors(Integer i) {
        ArrayList<Integer> divs = Lists.listOf();
        // Trial division from 1 to i inclusive, so 12 gives [1, 2, 3, 4, 6, 12]. An input of zero
        // or less gives an empty list.
        for (int ij = 1; ij < i+1; ij++) {
            if (i % ij == 0) {
                divs.add(ij);
            }
        }
        return divs;
    }

    public static NumericValue findBestTerm(SymbolNode base, MathNode c) throws CalculationException {
        SymbolNode symbolCase = base == null ? null : new SymbolNode(base);
        Boolean match = false;
        Double best = Double.NEGATIVE_INFINITY;
        Integer cls = 0;
        MathNode a = c;
        if (a instanceof OperatorNode) {
            if (((OperatorNode) a).operator.equals("+")) {
                for (int ij = 0; ij < ((OperatorNode) a).operands.size(); ij++) {
                    ArrayList<DoubleValueHolder> la = getTermList(((OperatorNode) a).operands.get(ij), true);
                    for (DoubleValueHolder dvh : la) {
                        if (dvh.basis.matches(symbolCase)) {
                            match = true;
                            // With >=, a later summand wins a tie, so cls ends up at the last
                            // operand holding the highest exponent.
                            if (dvh.value >= best) {
                                best = dvh.value;
                                cls = ij;
                            }
                        }
                    }
                }
            }
        }
        // The whole expression is scanned as well. It can raise best but never changes cls, which
        // stays 0 when c is not a sum.
        ArrayList<DoubleValueHolder> aj = getTermList(a, true);
        for (DoubleValueHolder dvh : aj) {
            if (dvh.basis.matches(symbolCase)) {
                match = true;
                if (dvh.value >= best) {
                    best = dvh.value;
                }
            }
        }
        // With no matching basis, the result is 0 rather than negative infinity.
        return new NumericValue(match ? best : 0d, cls);
    }

    public static Integer extractDigit(Integer offset, Integer n, Integer intLimit) {
        String disp = n.toString();
        // Digit at position offset of n, right-aligned in a field of width intLimit. With n=42,
        // intLimit=5 and offset=4, the index is 4-(5-2)=1, which gives 2. Positions in the left
        // padding give 0.
        if (disp.length() >= intLimit - offset) {
            return Integer.parseInt(disp.substring(offset - (intLimit - disp.length()), offset - (intLimit - disp.length())+1));
        }
        return 0;
    }

    public static ExpressionFlag parseExpression(ArrayList<Token> tokens) throws CalculationException {
        return parseTokens(tokens, false, null, false);
    }

    public static ExpressionFlag parseExpressionWithFlag(ArrayList<Token> tokens, Boolean english) throws CalculationException {
        return parseTokens(tokens, english, null, false);
    }

    public static EvaluableStep convertPlainForm(StepSource plainI, EquationForm formOut, Boolean justification) throws CalculationException {
        StepType resultType = StepType.Result;
        EquationForm formIn = plainI.getRuleType();
        // Converting a form to itself adds no steps and returns the input unchanged with the flag
        // set to true, the same flag every failed conversion returns.
        if (formIn == formOut) return new EvaluableStep(plainI, Lists.listOf(new OutputItem(Messages.getFormatted("plainconversion_1_plainconversion_2", new String[]{getGeneralLabel(formIn)}), null, resultType, true)), true);
        ArrayList<OutputItem> sp;
        if (justification) sp = Lists.listOf(new OutputItem(Messages.getFormatted("plainconversion_3_plainconversion_4", new String[]{getGeneralLabel(formIn), getGeneralLabel(formOut)}), null, StepType.Subtitle));
        else sp = Lists.listOf();
        int exitCode;
        // Source and target forms are selected by their EquationForm ordinal
        switch (formIn.ordinal()) {
            case 0:
                switch (formOut.ordinal()) {
                    case 1: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) {
                            ParameterFormWithSteps pp = plainConversionSteps(tp1);
                            sp.addAll(pp.steps);
                            VectorParameterForm vp1 = pp.form;
                            if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        }
                        // When a step in the chain yields null, the steps gathered so far are
                        // kept, but the original form is returned with the flag set to true.
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        PlainWithSteps ps = solveSteps((NormalPlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) {
                            PlainWithSteps ps2 = hessianSteps(tp1);
                            sp.addAll(ps2.steps);
                            CoordinatePlain tp2 = ps2.plain;
                            if (tp2 != null) return new EvaluableStep(tp2, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 19;
                break;
            case 1:
                switch (formOut.ordinal()) {
                    case 0: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) return new EvaluableStep(o1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) {
                            PlainWithSteps ps = solveSteps(o1);
                            sp.addAll(ps.steps);
                            CoordinatePlain tp1 = ps.plain;
                            if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        RuleSteps ss = plainConversion((VectorParameterForm) plainI);
                        sp.addAll(ss.steps);
                        NormalPlain o1 = ss.rule;
                        if (o1 != null) {
                            PlainWithSteps ps = solveSteps(o1);
                            sp.addAll(ps.steps);
                            CoordinatePlain tp1 = ps.plain;
                            if (tp1 != null) {
                                PlainWithSteps ps2 = hessianSteps(tp1);
                                sp.addAll(ps2.steps);
                                CoordinatePlain tp2 = ps2.plain;
                                if (tp2 != null) return new EvaluableStep(tp2, sp, false);
                            }
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 20;
                break;
            case 2:
                switch (formOut.ordinal()) {
                    case 0: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) {
                            RuleSteps ss = plainConversion(vp1);
                            sp.addAll(ss.steps);
                            NormalPlain o1 = ss.rule;
                            if (o1 != null) return new EvaluableStep(o1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 1: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 3: {
                        PlainWithSteps ps = hessianSteps((CoordinatePlain) plainI);
                        sp.addAll(ps.steps);
                        CoordinatePlain tp1 = ps.plain;
                        if (tp1 != null) return new EvaluableStep(tp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                }
                exitCode = 21;
                break;
            case 3:
                // For source ordinal 3 this note comes before every conversion step. The input is
                // then handled as a CoordinatePlain, the same way as source ordinal 2.
                sp.add(new OutputItem(Messages.getMessage("plainconversion_5"), null, StepType.Text, true));
                switch (formOut.ordinal()) {
                    case 0: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) {
                            RuleSteps ss = plainConversion(vp1);
                            sp.addAll(ss.steps);
                            NormalPlain o1 = ss.rule;
                            if (o1 != null) return new EvaluableStep(o1, sp, false);
                        }
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 1: {
                        ParameterFormWithSteps pp = plainConversionSteps((CoordinatePlain) plainI);
                        sp.addAll(pp.steps);
                        VectorParameterForm vp1 = pp.form;
                        if (vp1 != null) return new EvaluableStep(vp1, sp, false);
                        return new EvaluableStep(plainI, sp, true);
                    }
                    case 2:
                        // Ordinal 3 to ordinal 2 discards the note and steps gathered so far and
                        // returns the input as is, with only a single result line.
                        return new EvaluableStep(plainI, Lists.listOf(new OutputItem(Messages.getMessage("plainconversion_6"), null, resultType, true)), true);
                }
                exitCode = 22;
                break;
            default:
                exitCode = 23;
                break;
        }
        // Unsupported conversion
        System.exit(exitCode);
        return null;
    }

    public static Integer countOccurrences(Integer search, ArrayList<Integer> a) {
        Integer ij = 0;
        // Objects.equals is used so Integer values compare by value, not by reference, and a null
        // search counts null entries.
        for (Integer cls : a) if (Objects.equals(cls, search)) ++ij;
        return ij;
    }

    public static StraightForm parseLabeledFormula(ArrayList<Token> tokens) {
        ArrayList<Token> tokens2 = tokens == null ? null : new ArrayList<>(tokens);
        if (tokens2 == null) return null;
        Integer colonIndex = -1;
        ArrayList<Token> r = new ArrayList<>(tokens2);
        for (int ij = 0; ij < r.size(); ++ij) {
            if (r.get(ij) instanceof RelationToken) {
                RelationToken rt = (RelationToken) r.get(ij);
                if (rt.text.equals(":") || rt.text.equals("∶")) {
                    // More than one colon makes the input invalid. At most one label separator is
                    // allowed.
                    if (colonIndex != -1) return null;
                    colonIndex = ij;
                }
            }
        }
        String label = "";
        if (colonIndex >= 0) {
            try {
                // The tokens before the colon are parsed and rendered as the label. A parse
                // failure rejects the whole input instead of dropping the label.
                tokens = new ArrayList<>(r.subList(0, colonIndex));
                ExpressionFlag labelNode = parseExpression(tokens);
                label = labelNode.expression.formatLatex(false);
                r = new ArrayList<>(r.subList(colonIndex + 1, r.size()));
            } catch (CalculationException ex) {
                return null;
            }
        }
        try {
            tokens2 = r;
            ExpressionFlag formula = parseExpression(tokens2);
            String left = "";
            MathNode formulaNode = formula.expression;
            if (formulaNode instanceof RelationNode) {
                RelationNode rel = (RelationNode) formulaNode;
                try {
                    left = rel.left.formatLatex(false);
                } catch (CalculationException ex) {
                    return null;
                }
                // For a relation such as g = ..., the left side is kept as LaTeX text and only the
                // right side is parsed as the line.
                formulaNode = rel.right;
            }
            if (formulaNode instanceof OperatorNode) {
                OperatorNode opnode = (OperatorNode) formulaNode;
                if (opnode.operator.equals("+") && opnode.operands.size() == 2) {
                    MatrixNode base1;
                    ContextTerm vt1;
                    // The vector part may be on either side of the +. When both operands are
                    // matrices, the first is taken as the base and the second must still split
                    // into a context and term.
                    if (Messages.toMatrix(opnode.operands.get(0)) != null) {
                        base1 = Messages.toMatrix(opnode.operands.get(0));
                        if (splitVectorTerm((MathNode) ListAccess.getAtOffset(opnode.operands, -1)) == null) {
                            return null;
                        }
                        vt1 = new ContextTerm(splitVectorTerm((MathNode) ListAccess.getAtOffset(opnode.operands, -1)));
                    }
                    else if (Messages.toMatrix((MathNode) ListAccess.getAtOffset(opnode.operands, -1)) != null) {
                        base1 = Messages.toMatrix((MathNode) ListAccess.getAtOffset(opnode.operands, -1));
                        if (splitVectorTerm(opnode.operands.get(0)) != null) {
                            vt1 = new ContextTerm(splitVectorTerm(opnode.operands.get(0)));
                        }
                        else return null;
                    } else return null;
                    StraightForm sf = new StraightForm(label, left, vt1.context, base1, vt1.term);
                    // Forms whose dimension comes out Invalid are rejected here. This method
                    // signals every failure with null and never throws.
                    return sf.getForm() == Dimension.Invalid ? null : sf;
                }
                else if (opnode.operator.equals("⋅")) {
                    if (splitVectorTerm(opnode) != null) {
                        ContextTerm vt2 = splitVectorTerm(opnode);
                        StraightForm sf = new StraightForm(label, left, vt2.context, null, vt2.term);
                        return sf.getForm() == Dimension.Invalid ? null : sf;
                    }
                }
            }
        } catch (CalculationException ex) {
            return null;
        }
        return null;
    }

}
