/*
 * Models one factor of an algebraic expression tree: an optional sign, an optional prefix factor
 * written in front, a required base and an optional exponent, together with derivative and
 * integral marks that say the term still awaits one of those operations. expandSymbol and
 * getCoefficients each perform a single rewrite step, differentiation or integration, and return
 * the step text together with the new term, so a caller repeats them until no step comes back.
 * When the mark is absent, both descend into the prefix first and then the exponent, and stop at
 * the first change. propagateSign keeps the sign on the term itself and off the prefix and base,
 * and every constructor and sign-changing edit calls it. Matching, substitution, LaTeX output,
 * numeric evaluation and domain merging all walk the same three parts.
 */
package algebra;

import java.io.Serializable;
import java.util.ArrayList;

public class SubtermNode extends MathNode implements Serializable
{
    /**
     * Coefficient shown directly before the base, as in 3x^2; null when absent. propagateSign
     * clears its negative flag and moves the sign onto this term.
     */
    public MathNode prefix;
    /**
     * Dereferenced without null checks by the calculus, formatting and evaluation methods, so
     * every usable node needs one; getNodeType classifies the term by its runtime type.
     */
    public MathNode base;
    /**
     * Null means no power at all; hasExponent tests exactly this, and the calculus rules branch on
     * it.
     */
    public MathNode exponent;

    /**
     * Returns the step description, the rewritten term and a flag taken from the nested results.
     * With the derivative mark set, each branch returns after one rule; otherwise it rewrites at
     * most one of prefix or exponent per call.
     */
    @Override
    public StepTermFlag expandSymbol(SymbolNode var) throws CalculationException
    {
        // A null var gives a null symbol; the power-rule and zero-derivative tests below check
        // symbol for null before they differentiate the exponent.
        SymbolNode symbol = (var == null) ? null : new SymbolNode(var);
        // Every edit below goes to workingCopy's fields; the receiver itself is returned only in
        // the final fall-through, where nothing changed.
        SubtermNode workingCopy = new SubtermNode(this);

        Boolean flag = false;
        OutputItem step = null;
        if (derivative)
        {
            // Clears the mark on the receiver only. workingCopy was copied earlier and still
            // carries derivative=true, so the terms returned by the prefix and sign branches stay
            // marked, and the next call differentiates what is left.
            derivative = false;

            // Example: (3x^2)' or -(3x^2)'
            if (workingCopy.hasPrefix()) 
            {
                // Pull the prefix out in front of the derivative, carrying the sign.
                MathNode prefix = workingCopy.prefix;
                // propagateSign keeps the prefix non-negative, so this gives the pulled-out factor
                // the term's sign: -(3x^2)' becomes (-3)⋅(x^2)', with the derivative mark staying
                // on x^2.
                prefix.negative = workingCopy.negative;
                prefix.setColor();

                workingCopy.negative = false;
                workingCopy.prefix = null;
                // With the prefix gone, this re-establishes the sign rule for the base alone; the
                // term is now positive because its sign moved to the factor.
                workingCopy.propagateSign();

                String title = Messages.getMessage("general_122");
                String note = Messages.getMessage("general_117");
                step = new OutputItem(title, null, StepType.Text, "=", note); 

                MathNode simplifiedCopy = prefix;

                // U+22C5 is the dot operator used for every product this class builds.
                MathNode result = new OperatorNode(false, "\u22c5",
                    Lists.toArrayList(simplifiedCopy, workingCopy), false);
                StepTermFlag stf = new StepTermFlag(step, result, false);

                return stf;
            }
            else if (workingCopy.negative)
            {
                // Use case: -(x^2)  =>  (-1)(x^2)'
                workingCopy.negative = false;

                // The factor built below is the explicit (-1) from the example above, and the
                // remaining term keeps its derivative mark for the next call.
                String title = Messages.getMessage("general_121");
                String note = Messages.getMessage("general_117");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                ArrayList<MathNode> operands = Lists.toArrayList(
                    new NumberNode(true, 1.0, true),
                    workingCopy);

                OperatorNode multiplication = new OperatorNode(false, "\u22c5",
                    operands,
                    false);

                return new StepTermFlag(step, multiplication, false);
            }

            // Case 1: Root.
            if (workingCopy.getNodeType() == EquationKind.Root)
            {
                if (workingCopy.base instanceof FunctionCall && ((FunctionCall) workingCopy.base).functionName.equals("sqrt"))
                {
                    final FunctionCall f = (FunctionCall) workingCopy.base;
                    // A negative argument is wrapped in parentheses so that the following
                    // propagateSign sees a positive base and leaves the sign inside: sqrt(-x)
                    // keeps -x under the power instead of turning the whole term negative.
                    workingCopy.base = f.argument.negative ? new ParenthesisNode(false, f.argument, false) : f.argument;
                    workingCopy.propagateSign();

                    // sqrt(x) => x^(1/2)
                    workingCopy.exponent = new OperatorNode(
                        false, "\u00f7", Lists.toArrayList(
                            (workingCopy.exponent == null) ?
                                new NumberNode(false, 1.0) :
                                workingCopy.exponent,
                            new NumberNode(false, 2.0)),
                        false);

                    // The exponent becomes e÷2, with 1 used when none was present: sqrt(x) gives
                    // x^(1÷2), and sqrt(x)^3 gives x^(3÷2). The derivative mark is still set; if
                    // the argument was a SymbolNode, getNodeType now says Polynomial and the next
                    // call reaches the power rule.
                    workingCopy.colored = true;

                    String title = Messages.getMessage("general_75");
                    String note = Messages.getMessage("general_76");
                    step = new OutputItem(title, null, StepType.Text, "=", note);
                    return new StepTermFlag(step, workingCopy, false);
                }
                else if (workingCopy.base instanceof ParameterFunctionNode && ((ParameterFunctionNode) workingCopy.base).functionName.equals("root"))
                {
                    final ParameterFunctionNode pf = (ParameterFunctionNode) workingCopy.base;

                    // Same reasoning as the sqrt branch: a negative argument is wrapped so its
                    // sign is not moved onto the term.
                    workingCopy.base = pf.argument.negative ? new ParenthesisNode(false, pf.argument, false) : pf.argument;
                    workingCopy.propagateSign();
                    
                    // root(n, x) => x ^ (1/n)
                    if (pf.parameters.size() != 1)
                    {
                        // Exactly one parameter, the root index n, is accepted. The throw discards
                        // workingCopy, so the base replaced just above never reaches the caller.
                        throw new CalculationException(ErrorCode.ParameterFunctionHasInvalidArguments);
                    }

                    workingCopy.exponent = new OperatorNode(
                        false, "\u00f7",
                        Lists.toArrayList(
                            (workingCopy.exponent == null ? 
                                new NumberNode(false, 1.0) :
                                workingCopy.exponent),
                            pf.parameters.get(0)),
                        false);

                    // The exponent is now e÷n, with 1 used for a missing e: root(3, x)^2 gives
                    // x^(2÷3). The result is highlighted and still marked for differentiation.
                    workingCopy.colored = true;

                    String title = Messages.getMessage("general_75");
                    String note = Messages.getMessage("general_76");
                    step = new OutputItem(title, null, StepType.Text, "=", note);
                    return new StepTermFlag(step, workingCopy, false);
                }
                else 
                    throw new CalculationException(ErrorCode.InvalidSubtermFound);
            }

            // Case 2: If variable is selected and base matches var, apply power rule.
            // Example: (x)' = 1
            else if (workingCopy.base.matches(symbol))
            {
                // Test: if there is an exponent, and the exponent contains the variable, do the log expansion.
                if ((workingCopy.hasExponent() && symbol != null && !workingCopy.exponent.differentiate(symbol, false).flag) || !workingCopy.hasExponent())
                {
                    // Reached when the base is the variable and either there is no exponent, or
                    // there is one that does not depend on a non-null symbol. A null symbol with
                    // an exponent goes to the logarithmic branch below.
                    if (workingCopy.hasExponent())
                    {
                        // Example: x^a => a x^(a-1)
                        MathNode value = workingCopy.exponent;
                        
                        // Exponent decreased by one.
                        workingCopy.exponent = new OperatorNode(false, "+",
                            Lists.toArrayList(workingCopy.exponent, new NumberNode(true, 1.0)),
                            false);

                        // not differentiating
                        workingCopy.derivative = false;
                        
                        // Before this, the exponent a became the sum a + (-1) and was not folded
                        // to a number, so x^3 gives 3⋅x^(3+(-1)). The old exponent node is kept as
                        // the coefficient, and the derivative mark was cleared so the result is
                        // final.
                        String title = Messages.getMessage("subtermnode_27");
                        String note = Messages.getMessage("general_137");
                        step = new OutputItem(title, null, StepType.Text, "=", note);

                        // Apply the power rule.
                        // Example:  x^2 => 2x
                        MathNode result = new OperatorNode(false, "\u22c5",
                            Lists.toArrayList(
                                (Messages.needsParentheses(value)) ? new ParenthesisNode(false, value, false) : value, 
                                workingCopy),
                            true);
                        
                        // The coefficient is wrapped in a ParenthesisNode whenever
                        // Messages.needsParentheses asks for it, so that a compound exponent
                        // multiplies as one factor.
                        StepTermFlag stf = new StepTermFlag(step, result, false);

                        return stf;
                    }

                    // No exponent: (x)' = 1
                    String title = Messages.getMessage("subtermnode_29");
                    String note = Messages.getMessage("subtermnode_30");
                    step = new OutputItem(title, null, StepType.Text, "=", note);

                    // With no exponent the term is the bare variable, so its derivative is the
                    // constant 1.
                    MathNode result = new NumberNode(false, 1.0, true);
                    return new StepTermFlag(step, result, false);
                }

                // Logarithmic differentiation: (x^u)' = x^u * (ln(x) * u)'
                workingCopy.derivative = false;

                // Logarithmic differentiation: x^u becomes x^u ⋅ (ln(x) ⋅ u)'. Only the ln(x)
                // factor is placed here; the exponent's factors are added next. workingCopy's mark
                // was cleared first, so x^u itself appears undifferentiated.
                OperatorNode result = new OperatorNode(false, "\u22c5",
                    Lists.toArrayList(
                        new FunctionCall(false, "ln", 
                            new SubtermNode(false, null, workingCopy.base, null),
                            false)),
                    false);

                // A product exponent is flattened into the same product, so x^(2⋅x) gives
                // ln(x)⋅2⋅x rather than ln(x)⋅(2⋅x). Any other exponent is added as one operand,
                // parenthesized if needed.
                if (Messages.isProduct(workingCopy.exponent))
                    result.operands.addAll(((OperatorNode) workingCopy.exponent).operands);
                else
                    result.operands.add(Messages.needsParentheses(workingCopy.exponent) ? new ParenthesisNode(false, workingCopy.exponent, false) : workingCopy.exponent);    


                // Marks the ln product as the part still to be differentiated on a later call.
                result.derivative = true;

                String title1 = Messages.getMessage("general_131");
                String note1 = Messages.getMessage("general_132");
                step = new OutputItem(title1, null, StepType.Text, "=", note1);

                MathNode resultingDerivative = new OperatorNode(false, "\u22c5",
                    Lists.toArrayList(workingCopy, result),
                    true);

                return new StepTermFlag(step, resultingDerivative, false);
            }
            // Base is not the variable and the exponent does not contain it: the derivative is 0
            else if (workingCopy.hasExponent() && (symbol != null && !workingCopy.exponent.differentiate(symbol, false).flag))
            {
                // Here the base is a symbol other than the variable, and the exponent does not
                // depend on it, e.g. a^2 with respect to x, so the derivative is 0. If symbol is
                // null, this branch is skipped and the chain-rule path below runs.
                String title = Messages.getMessage("general_133");
                String note = Messages.getMessage("general_134");
                step = new OutputItem(title, null, StepType.Text, "=", note);
                return new StepTermFlag(step, new NumberNode(false, 0.0, true), false);
            }
            else if (!workingCopy.hasExponent()) // Base is not the variable and there is no exponent: the derivative is 0
            {
                // A bare symbol other than the variable, such as (a)' with respect to x,
                // differentiates to 0.
                String title = Messages.getMessage("subtermnode_35");
                String note = Messages.getMessage("general_114");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                return new StepTermFlag(step, new NumberNode(false, 0.0, true), false);
            }

            // (a^u)' = ((a^u) * ln(a))*u'
            MathNode x = new SymbolNode(false, "v");
                
            // Chain rule for a^u, with u containing the variable: the result is u'⋅ln(a)⋅a^u, e.g.
            // a^(3x) gives (3x)'⋅ln(a)⋅a^(3x). The exponent is parenthesized or copied so it can
            // be marked separately from the power.
            MathNode exponentValue = (Messages.needsParentheses(workingCopy.exponent)) ? 
                new ParenthesisNode(false, workingCopy.exponent, false) : workingCopy.exponent.copy();

            // Simplified copy of the exponent, shown as v.
            MathNode simplifiedD = Messages.simplifyCopy(exponentValue.copy());

            // Only the u' factor keeps a derivative mark; clearing workingCopy's mark leaves a^u
            // as an ordinary factor in the product.
            exponentValue.derivative = true;
            workingCopy.derivative = false;

            // A display copy of the outer function, a^v, built for the u= line of the explanation;
            // its exponent is replaced by the placeholder symbol v.
            SubtermNode newD = new SubtermNode(workingCopy);
            newD.exponent = new SubtermNode(false, null, x, null);

            // Now construct final version
            MathNode newResult = new OperatorNode(false, "\u22c5",
                Lists.toArrayList(
                    exponentValue,
                    new FunctionCall(false, "ln", 
                        new SubtermNode(false, null, workingCopy.base, null),
                        false),
                    workingCopy),
                true);

            // Now we have to simplify some parts of it before we give this to the step generator
            MathNode simplifiedResult = Messages.simplifyExpression(newResult.copy());

            // Create step details
            ArrayList<OutputItem> finalSteps = Lists.toArrayList();
            // The explanation lists the chain-rule formula, u and v, and then the simplified
            // result, in that order. buildList wraps them under a heading, and only its first item
            // is returned as this call's step.
            String title1 = Messages.getMessage("general_129");
            // The \apo macro is the same prime marker that formatLatex emits for derivatives.
            finalSteps.add(new OutputItem(title1, null, "u(v)^{\\apo}=v^{\\apo}\\cdot u^{\\apo}(v)", StepType.Text));
            finalSteps.add(new OutputItem("", newD, StepType.Text, "u="));
            finalSteps.add(new OutputItem("", simplifiedD, StepType.Text, "v="));
            String title2 = Messages.getMessage("general_323");
            finalSteps.add(new OutputItem(title2, simplifiedResult, StepType.Text));
            finalSteps = OutputItem.buildList(finalSteps, Messages.getMessage("general_130"), true, true, ResultMode.ErrorOrResult);

            // The returned term is the simplified copy, not newResult itself.
            return new StepTermFlag(finalSteps.get(0), simplifiedResult, false);
        }

        // Case 3: If the prefix is present, expand it
        StepTermFlag stf;
        // Without a derivative mark, this term is left as is, and only the prefix and then the
        // exponent are searched for marked subterms; the base is not visited here.
        if (workingCopy.prefix != null)
        {
            stf = workingCopy.prefix.expandSymbol(symbol);
            workingCopy.prefix = stf.term;
            // The rewritten prefix may come back negative, so its sign is moved onto the term
            // again.
            workingCopy.propagateSign();
            step = stf.step;
            flag = stf.flag;
        }

        // A step or flag from the prefix ends this call, so the exponent waits for the next call;
        // each call reports at most one step.
        if (step != null || flag)
        {
            return new StepTermFlag(step, workingCopy, flag);
        }

        if (workingCopy.exponent != null)
        {
            // The exponent's sign is never moved to the term, so no propagateSign follows this
            // replacement.
            stf = workingCopy.exponent.expandSymbol(symbol);
            workingCopy.exponent = stf.term;
            step = stf.step;
            flag = stf.flag;
        }

        // Case 4 (else): Nothing could be expanded.
        if (step != null || flag)
        {
            return new StepTermFlag(step, workingCopy, flag);
        }

        // Nothing changed, so the receiver itself is returned rather than the copy.
        return new StepTermFlag(null, this, false);
    }

    /**
     * Structural equality: the prefixes must both be absent or match, the exponents likewise, the
     * bases must match, and the negative and derivative flags must be equal. Colour, wrapped,
     * integral and variable are not compared.
     */
    @Override
    public boolean matches(MathNode other)
    {
        if (other == null)
            return false;

        if (other instanceof SubtermNode)
        {
            SubtermNode o = (SubtermNode)other;

            if (hasPrefix())
            {
                if (!prefix.matches(o.prefix))
                    return false;
            }
            else if (o.hasPrefix())
                return false;

            final SubtermNode tn = new SubtermNode(o);
            // The ternary is true on a mismatch: with an exponent on this side it fails when the
            // exponents differ, and without one it fails when the other side has an exponent. So
            // x^2 against x returns false before the bases are compared.
            return (((hasExponent()) ? !exponent.matches(tn.exponent) : tn.hasExponent()) ? false : base.matches(tn.base))
                && negative == o.negative && derivative == o.derivative;
        }

        return false;
    }

    /**
     * Starts a StringBuilder already holding the given text, so LaTeX fragments can be chained
     * onto it.
     */
    private static StringBuilder newBuilderWith(String startings) 
    {
        StringBuilder builder = new StringBuilder();
        builder.append(startings);
        return builder;

    }

    /**
     * Despite the name, plain=true renders the children through toLatex, which adds \color for
     * highlighted nodes. plain=false renders them through formatLatex(false) and skips that colour
     * wrapping.
     */
    @Override
    public String formatLatex(boolean plain) throws CalculationException
    {
        String s;
        
        if (!plain)
        {
            // The sign, prefix and base are written side by side with no operator, and the
            // exponent goes in braces: negative, prefix 3, base x and exponent 2 give -3x^{2}.
            s = ((negative) ? "-" : "") +
                ((prefix != null) ? prefix.formatLatex(plain) : "") +
                base.formatLatex(plain) +
                (exponent != null ? newBuilderWith("^{").append(exponent.formatLatex(plain)).append("}").toString() : "");
        }
        else
        {
            s = ((negative) ? "-" : "") +
                ((prefix != null) ? prefix.toLatex() : "") +
                base.toLatex() +
                ((exponent != null) ? newBuilderWith("^{").append(exponent.toLatex()).append("}").toString() : "");
        }

        // The derivative mark takes precedence over the integral mark. Leibniz notation is used
        // only when the global flag is on and a variable is set; otherwise the term is wrapped in
        // parentheses with the \apo prime.
        if (derivative)
        {
            if (GlobalFlags.instance.leibnizNotation && variable != null)
                return newBuilderWith("\\left( ").append(s).append("\\right) \\frac{d}{d").append(variable).append("}").toString();
            else 
                return newBuilderWith("\\left( ").append(s).append("\\right) ^{\\apo}").toString();
        }
        else if (integral)
        {
            // An integral without a variable falls through and prints the bare term with no
            // integral sign.
            if (variable != null)
                return newBuilderWith("\\int ").append(s).append("\\text{ }d").append(variable).toString();
        }

        return s;
    }

    /**
     * Performs one integration step on this term with respect to the given variable.
     */
    @Override
    public StepTermPair getCoefficients(SymbolNode var) throws CalculationException
    {
        // Mirrors expandSymbol, but the pair's third component is true when no integration rule
        // applies here, and the receiver is then returned unchanged.
        SymbolNode symbol = (var == null) ? null : new SymbolNode(var);
        SubtermNode workingCopy = new SubtermNode(this);
        
        Boolean flag = false;
        OutputItem step = null;
        if (integral)
        {
            // As in expandSymbol, only the receiver loses the mark; workingCopy keeps
            // integral=true, so the term left after the prefix or sign is pulled out is still
            // integrated on the next call.
            integral = false;

            if (workingCopy.hasPrefix()) 
            {
                // Pull the prefix out in front of the integral, carrying the sign.
                MathNode prefix = workingCopy.prefix;
                // -∫3x^2 becomes (-3)⋅∫x^2: the pulled-out factor takes the term's sign, and the
                // remaining power stays marked.
                prefix.negative = workingCopy.negative;
                prefix.setColor();
                workingCopy.negative = false;
                workingCopy.prefix = null;
                workingCopy.propagateSign();

                String title = Messages.getMessage("general_122");
                String note = Messages.getMessage("general_117");
                step = new OutputItem(title, null, StepType.Text, "=", note);  

                MathNode simplifiedCopy = prefix; 

                MathNode result = new OperatorNode(false, "\u22c5",
                    Lists.toArrayList(simplifiedCopy, workingCopy), 
                    false);

                StepTermPair stp = new StepTermPair(step, result, false);

                return stp;
            }
            else if (workingCopy.negative)
            {
                // Use case: Integrating -(x^2) => (-1)(x^2)
                workingCopy.negative = false;

                String title = Messages.getMessage("general_121");
                String note = Messages.getMessage("general_117");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                ArrayList<MathNode> operands = Lists.toArrayList(
                    new NumberNode(true, 1.0, true),
                    workingCopy);

                OperatorNode multiplication = new OperatorNode(false, "\u22c5",
                    operands,
                    false);

                return new StepTermPair(step, multiplication, false);
            }

            // Case 1: Root.
            if (workingCopy.getNodeType() == EquationKind.Root)
            {
                // The same sqrt and root rewriting to a fractional power as in differentiation,
                // differing only in the step title; any other non-symbol base throws.
                if (workingCopy.base instanceof FunctionCall && ((FunctionCall) workingCopy.base).functionName.equals("sqrt"))
                {
                    final FunctionCall f = (FunctionCall) workingCopy.base;
                    workingCopy.base = f.argument.negative ? new ParenthesisNode(false, f.argument, false) : f.argument;
                    workingCopy.propagateSign();

                    // sqrt(x) => x^(1/2)
                    workingCopy.exponent = new OperatorNode(
                        false, "\u00f7", Lists.toArrayList(
                            (workingCopy.exponent == null) ?
                                new NumberNode(false, 1.0) :
                                workingCopy.exponent,
                            new NumberNode(false, 2.0)),
                        false);

                    workingCopy.colored = true;

                    String title = Messages.getMessage("general_136");
                    String note = Messages.getMessage("general_76");
                    step = new OutputItem(title, null, StepType.Text, "=", note);
                    return new StepTermPair(step, workingCopy, false);
                }
                else if (workingCopy.base instanceof ParameterFunctionNode && ((ParameterFunctionNode) workingCopy.base).functionName.equals("root"))
                {
                    final ParameterFunctionNode pf = (ParameterFunctionNode) workingCopy.base;

                    // A negative argument is parenthesized so its sign is not moved onto the term
                    // by propagateSign.
                    workingCopy.base = pf.argument.negative ? new ParenthesisNode(false, pf.argument, false) : pf.argument;
                    workingCopy.propagateSign();
                    
                    // root(n, x) => x ^ (1/n)
                    if (pf.parameters.size() != 1)
                    {
                        throw new CalculationException(ErrorCode.ParameterFunctionHasInvalidArguments);
                    }

                    workingCopy.exponent = new OperatorNode(
                        false, "\u00f7",
                        Lists.toArrayList(
                            (workingCopy.exponent == null ? 
                                new NumberNode(false, 1.0) :
                                workingCopy.exponent),
                            pf.parameters.get(0)),
                        false);

                    // root(n, x)^e now reads x^(e÷n) and stays marked, so if the argument was a
                    // symbol, the next call applies the power rule.
                    workingCopy.colored = true;

                    String title = Messages.getMessage("general_136");
                    String note = Messages.getMessage("general_76");
                    step = new OutputItem(title, null, StepType.Text, "=", note);
                    return new StepTermPair(step, workingCopy, false);
                }
                else 
                    throw new CalculationException(ErrorCode.InvalidSubtermFound);
            }

            // Case 2: If variable is selected and base matches var, apply power rule.
            // Example: x^3 * dx => (1/4) * x^4
            else if (workingCopy.base.matches(symbol))
            {
                // Test: if there is an exponent, and the exponent contains the variable, do the log expansion.
                if ((workingCopy.hasExponent()) && !workingCopy.exponent.differentiate(symbol, false).flag || !workingCopy.hasExponent())
                {
                    // The condition groups as (exponent present and free of the variable) or no
                    // exponent. Unlike expandSymbol, no null check on symbol is made here.
                    if (workingCopy.hasExponent())
                    {
                        // Example: x^(-1) => ln(x), where the power rule would divide by zero
                        if (Simplifier2.isNegativeOne(workingCopy.exponent))
                        {
                            // For x^(-1), the power rule would give a+1 = 0 in the denominator, so
                            // the logarithm rule is used instead and the result is ln of the base.
                            step = new OutputItem(Messages.getFormatted("operatornode_27_operatornode_28", new String[]{symbol.name}), null, StepType.Text, "=", Messages.getMessage("operatornode_29"));
                            return new StepTermPair(step, new FunctionCall(false, "ln", new SubtermNode(false, null, workingCopy.base, null), true), false);
                        }

                        // Example: x^a => x^(a+1)/(a+1)
                        
                        // Exponent increased by one.
                        workingCopy.exponent = new OperatorNode(false, "+",
                            Lists.toArrayList(workingCopy.exponent, new NumberNode(false, 1.0)),
                            false);

                        // not integrating
                        workingCopy.integral = false;
                        
                        // Before this, the exponent a became a+1 without folding, and the mark was
                        // cleared. The result is (1÷(a+1))⋅x^(a+1): x^3 gives (1÷(3+1))⋅x^(3+1).
                        String title = Messages.getMessage("subtermnode_9");
                        String note = Messages.getMessage("subtermnode_1");
                        step = new OutputItem(title, null, StepType.Text, "=", note);

                        // Apply the power rule.
                        // Example:  x^2 => (1/3) x^3
                        MathNode result = new OperatorNode(false, "\u22c5",
                            Lists.toArrayList(
                                new OperatorNode(false, "\u00f7", Lists.toArrayList(
                                    new NumberNode(false, 1.0), 
                                    workingCopy.exponent), 
                                false),
                                workingCopy), 
                            true);

                        return new StepTermPair(step, result, false);
                    }

                    // No exponent: write x as x^1 so that the power rule applies next
                    workingCopy.exponent = new NumberNode(false, 1.0, true);

                    // A bare x was given the exponent 1 just above and keeps its integral mark.
                    // The next call therefore takes the power-rule branch: x^1 gives
                    // (1÷(1+1))⋅x^(1+1).
                    String title = Messages.getMessage("subtermnode_11");
                    String note = Messages.getMessage("subtermnode_12");
                    step = new OutputItem(title, null, StepType.Text, "=", note);

                    return new StepTermPair(step, workingCopy, false);
                }

                // The base is the variable and the exponent also contains it (such as x^x), which
                // no rule here covers, so failure is reported and the receiver returned.
                return new StepTermPair(null, this, true);
            }

            // Base is not the variable: check whether the exponent contains it
            boolean containsX = (!workingCopy.hasExponent()) ? false : workingCopy.exponent.differentiate(symbol, false).flag;
            // containsX uses differentiate's dependency flag and containsY uses
            // Messages.containsVariable; both are false when there is no exponent. From here on,
            // the base is a symbol other than the variable.
            boolean containsY = (!workingCopy.hasExponent()) ? false : Messages.containsVariable(workingCopy.exponent, symbol, false, false, false);

            if (!containsX)
            {
                // Constant rule: integral k*du = k*u
                String title = Messages.getMessage("subtermnode_13");
                // This branch covers a missing exponent as well as one free of the variable: ∫a^2
                // dx gives a^2 x, because the constant becomes the prefix and the variable the
                // base.
                String note = Messages.getMessage("general_120");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                SubtermNode result = new SubtermNode(false, workingCopy, symbol, null);

                StepTermPair stp = new StepTermPair(step, result, false);
                // The constructor stores workingCopy by reference as the prefix, so clearing its
                // mark after building the result still removes the integral sign from the returned
                // term.
                workingCopy.integral = false;

                return stp;
            }

            if (!workingCopy.hasExponent())
            {
                String title = Messages.getMessage("general_112");
                String note = Messages.getMessage("general_113");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                SubtermNode result = new SubtermNode(false, workingCopy, symbol, null);
                StepTermPair stp = new StepTermPair(step, result, false);

                workingCopy.integral = false;

                return stp;
            }
            else if (containsY)
            {
                // Exponential: a^u => a^u / ln(a)
                String title = Messages.getMessage("general_118");
                // a^u, where u contains the variable, integrates to a^u ÷ ln(a): ∫a^x dx gives a^x
                // ÷ ln(a). workingCopy is held inside the result, so the mark cleared below also
                // applies there.
                String note = Messages.getMessage("general_119");
                step = new OutputItem(title, null, StepType.Text, "=", note);

                MathNode result = new OperatorNode(false, "\u00f7",
                    Lists.toArrayList(
                        workingCopy, 
                        new FunctionCall(false, "ln", new SubtermNode(false, null, workingCopy.base, null), false)),
                    true);

                StepTermPair stp = new StepTermPair(step, result, false);
                workingCopy.integral = false;

                return stp;

            }
            else if (containsX && ExpressionSteps.hasMatchingTerm(workingCopy.exponent, symbol))
            {
                // Reached when differentiate flags the variable in the exponent but
                // containsVariable did not. Messages.matchingTermSteps builds the steps for the
                // exponent here.
                workingCopy.integral = false;
                return Messages.matchingTermSteps(workingCopy, workingCopy.exponent, symbol);
            }

            // The exponent depends on the variable, but no rule here applies, so failure is
            // reported.
            return new StepTermPair(null, this, true);
        }

        // Case 3: If the prefix is present, expand it
        if (workingCopy.prefix != null)
        {
            // Unmarked term: the prefix is searched first and then the exponent, one step per
            // call, as in expandSymbol.
            StepTermPair spa1 = workingCopy.prefix.getCoefficients(symbol);
            workingCopy.prefix = spa1.term;
            workingCopy.propagateSign();
            step = spa1.step;
            flag = spa1.flag;
        }

        // A failure flag from the prefix wins over its step: it returns with no step and flag
        // true, so the caller sees the integration cannot proceed.
        if (flag)
            return new StepTermPair(null, workingCopy, true);
        else if (step != null)
            return new StepTermPair(step, workingCopy, false);

        if (workingCopy.exponent != null)
        {
            // The exponent is searched only when the prefix produced neither a step nor a failure.
            StepTermPair spa1 = workingCopy.exponent.getCoefficients(symbol);
            workingCopy.exponent = spa1.term;
            step = spa1.step;
            flag = spa1.flag;
        }

        if (flag)
            return new StepTermPair(null, workingCopy, true);
        else if (step != null)
            return new StepTermPair(step, workingCopy, false);

        // Case 4 (else): Nothing could be expanded.
        return new StepTermPair(null, this, false);
    }

    /**
     * The result is not always a SubtermNode: the term is rebuilt as a product or power and then
     * simplified.
     */
    @Override
    public MathNode substitute(MathNode var, MathNode substitution, boolean savePrevious) throws CalculationException
    {
        SubtermNode result = new SubtermNode(this);

        // Replacement of the whole term:
        if (matches(var))
        {
            // If the whole term matches var, it is replaced outright, in parentheses when
            // Messages.needsParentheses asks for them, and the parts are not visited.
            if (Messages.needsParentheses(substitution))
            {
                return new ParenthesisNode(false, substitution, false);
            }
            else
            {
                return substitution;
            }
        }

        // Insertion:
        if (hasPrefix())
        {
            // The prefix may change sign under substitution, so the sign is moved onto the term
            // again.
            result.prefix = result.prefix.substitute(var, substitution, false);
            result.propagateSign();
        }

        if (hasExponent())
            result.exponent = result.exponent.substitute(var, substitution, false);

        // The substituted base is kept in insertion rather than written back to result.base; only
        // its copy is used in the rebuild below.
        MathNode insertion = result.base.substitute(var, substitution, false);

        // Rebuild the term around the substituted base
        SubtermNode base = new SubtermNode(result);
        MathNode copy = insertion.copy();

        ArrayList<MathNode> operands = Lists.toArrayList();
        // Operand order follows the printed form: the prefix comes first, then the base or its
        // power.
        if (base.hasPrefix()) operands.add(base.prefix);

        MathNode result2 = null;

        // Modifier:
        if (base.hasExponent())
        {
            // With an exponent, the term's sign goes on the new power node: -x^2 with x replaced
            // by y gives a negative y^2 node.
            result2 = new OperatorNode(base.negative, "^", Lists.toArrayList(copy, base.exponent), false);
        }
        else 
        {
            // Without an exponent, the substituted base passes through Messages.simplifyPower, and
            // the sign is applied with Messages.negate.
            result2 = Messages.simplifyPower(copy);
            if (base.negative) 
                result2 = Messages.negate(result2);
        }

        operands.add(result2);

        // A lone operand is returned as is; a prefix makes it a product, e.g. prefix 3 and base x
        // replaced by y, with exponent 2, give 3⋅y^2 before simplification.
        result2 = (operands.size() > 1) ? new OperatorNode(false, "\u22c5", operands, false) : operands.get(0);

        // Only the simplified expression is returned; the extra values from simplifyWithFlags are
        // dropped.
        ExpressionDoubleFlag insertionResult = Messages.simplifyWithFlags(result2, true, true, false);

        return insertionResult.expression;
    }

    /**
     * Marks the base, prefix, exponent and the argument of a sqrt or root base as wrapped.
     */
    public void normalizeRoot() 
    {
        // The term is marked not wrapped, while its base and, below, the prefix and exponent are
        // marked wrapped. The constructors call this, so every newly built node starts in this
        // state.
        this.wrapped = false;
        this.base.wrapped = true;

        // Root here means any non-symbol base, but only sqrt and root bases have their arguments
        // marked.
        if (this.getNodeType() == EquationKind.Root) 
        {
            if (this.base instanceof FunctionCall) 
            {
                final FunctionCall f = (FunctionCall) this.base;
                if (f.functionName.equals("sqrt")) 
                {
                    f.argument.wrapped = true;
                    this.base = f;
                    this.propagateSign();
                }
            } 
            else if (this.base instanceof ParameterFunctionNode) 
            {
                final ParameterFunctionNode pf = (ParameterFunctionNode) this.base;
                if (pf.functionName.equals("root")) 
                {
                    pf.argument.wrapped = true;
                    this.base = pf;
                    this.propagateSign();
                }
            }
        }

        if (this.prefix != null)
            this.prefix.wrapped = true;

        if (this.exponent != null)
            this.exponent.wrapped = true;
    }
    
    /**
     * Copies each part through copy() and carries over every flag and the kind; normalizeRoot is
     * not called, so the wrapped flag is taken from the source.
     */
    public SubtermNode(SubtermNode node) 
    {
        this.colored = node.colored;
        this.negative = node.negative;
        this.prefix = (node.prefix == null) ? null : node.prefix.copy();
        // base is still null at this point, so this call returns at once; the call after the base
        // is set does the actual sign move.
        this.propagateSign();
        this.base =  (node.base == null) ?  null : node.base.copy();
        this.propagateSign();
        this.exponent =  (node.exponent == null) ?  null :  node.exponent.copy();
        this.wrapped = node.wrapped;
        this.integral = node.integral;
        this.variable = (node.variable == null) ? null : new String(node.variable);
        this.derivative = node.derivative;
        this.kind = node.kind;
    }

    /**
     * The prefix and base are stored as passed, not copied. propagateSign has no effect until the
     * base is set, and normalizeRoot then marks the parts wrapped.
     */
    public SubtermNode (boolean negative, MathNode prefix, MathNode base, MathNode exponent) 
    {
        this.colored = false;
        this.negative = negative;
        this.prefix = prefix;
        propagateSign();
        this.base = base; 
        propagateSign();

        // add the optional exponent. 
        this.exponent = exponent;

        wrapped = false;
        integral = false;
        variable = null;
        derivative = false;
        kind = ExpressionKind.Subterm;
        normalizeRoot();
        propagateSign();
    }

    /**
     * Identical to the four-argument constructor except that the colour flag comes from the
     * caller.
     */
    public SubtermNode (boolean negative, MathNode prefix, MathNode base, MathNode exponent, boolean isColored) 
    {
        this.colored = isColored;
        this.negative = negative; 
        this.prefix = prefix; 
        propagateSign();
        this.base = base; 
        propagateSign(); 
        this.exponent = exponent; 
        wrapped = false;
        integral = false;
        variable = null; 
        derivative = false;
        kind = ExpressionKind.Subterm;
        normalizeRoot();
        propagateSign();
    }
    
    @Override
    public double variableIndex()
    {
        // Only the base is consulted; the prefix and exponent do not affect the index.
        return base.variableIndex();
    }

    /**
     * Attempts to evaluate this SubtermNode with a single value goverened by a single variable.
     */
    @Override
    public double evaluate(String letter, double value, NamedValue function) throws CalculationException
    {
        // Each part is evaluated with the NamedValue built here, or with null when no function was
        // given.
        NamedValue functionCopy = function == null ? null : new NamedValue(function);

        double name;

        letter = Lists.normalizeName(letter);
        
        // Order: base, then the power, then times the prefix, then the sign. -3x^2 at x=2 gives 2,
        // then 4, then 12, then -12.
        name = base.evaluate(letter, value, functionCopy);
        if (hasExponent())
            name = Math.pow(name, exponent.evaluate(letter, value, functionCopy));

        if (hasPrefix())
            name *= prefix.evaluate(letter, value, functionCopy);

        name *= ((negative) ? -1 : 1);

        return name;
    }

    /**
     * Reports whether the term depends on select, rather than taking a derivative: the flag is
     * true when the prefix, the base, the exponent (unless ignoreExponent) or the whole term
     * matches. Other methods in this class use it as a contains-the-variable test.
     */
    @Override 
    public FlaggedExpression differentiate(MathNode select, boolean ignoreExponent)
    {
        // Differentiate prefix
        if (hasPrefix())
        {
            FlaggedExpression fe = prefix.differentiate(select, ignoreExponent);
            // The prefix is checked first; on a hit, the child's expression is returned if it has
            // one, and otherwise the term itself.
            if (fe.flag)
                return new FlaggedExpression(true, (fe.expression != null) ? fe.expression : this);
        }

        // A dependency found in the base returns a copy of the whole term rather than the child's
        // expression.
        if (base.differentiate(select, ignoreExponent).flag)
            return new FlaggedExpression(true, this.copy());
        
        if (hasExponent() && !ignoreExponent)
        {
            // Differentiate exponent
            FlaggedExpression fe = exponent.differentiate(select, ignoreExponent);
            if (fe.flag)
            {
                return new FlaggedExpression(true, (fe.expression != null) ? fe.expression : this);
            }
        }

        if (matches(select))
            return new FlaggedExpression(true, null);

        return new FlaggedExpression(false, null);
    }

    @Override
    public ExpressionDoubleFlag toTerm(boolean embed) throws CalculationException
    {
        // Missing parts get a placeholder with flag false, so they do not affect the combined
        // flag.
        ExpressionDoubleFlag exponentResult = (exponent != null) ? exponent.toTerm(embed) : new ExpressionDoubleFlag(this, null, false);
        ExpressionDoubleFlag baseResult = base.toTerm(embed);
        ExpressionDoubleFlag prefixResult = (prefix != null) ? prefix.toTerm(embed) : new ExpressionDoubleFlag(this, null, false) ;

        // The rebuilt node keeps the sign but goes through the four-argument constructor, so it
        // starts uncoloured and without derivative, integral or variable marks.
        MathNode finishedExpression = new SubtermNode(negative,
            (prefix != null) ? prefixResult.expression : null,
            baseResult.expression,
            (exponent != null) ? exponentResult.expression : null);

        return new ExpressionDoubleFlag(finishedExpression, null, prefixResult.flag || exponentResult.flag || baseResult.flag);
    }

    @Override
    public String toLatex() throws CalculationException
    {
        // Highlighted terms are wrapped in \color with the configured colour; the body is always
        // rendered with plain=true.
        if (colored)
            return newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{").append(formatLatex(true)).append("}").toString();
        else
            return formatLatex(true);
    }

    @Override
    public Range getDomain(SymbolNode symbol) throws CalculationException
    {
        symbol = (symbol == null) ? null : new SymbolNode(symbol);

        // The base's Range is the result object; merge is called on it for its effect, adding the
        // prefix and exponent domains in turn.
        Range r = base.getDomain(symbol);

        if (hasPrefix())
            r.merge(prefix.getDomain(symbol));

        if (hasExponent())
            r.merge(exponent.getDomain(symbol));

        return r;
    }

    @Override
    public boolean isConstant()
    {
        // The base and the exponent decide constancy; a variable in the prefix does not count
        // here.
        return (base.isConstant() && (!hasExponent() || exponent.isConstant()));
    }

    @Override
    public void clearColor()
    {
        // Clears highlighting down through every part, whereas setColor below marks only this
        // node.
        colored = false;

        base.clearColor();
        if (hasExponent())
            exponent.clearColor();
        if (hasPrefix())
            prefix.clearColor();
    }

    @Override
    public void setColor()
    {
        colored = true;
    }

    public boolean hasPrefix()
    {
        return (this.prefix != null);
    }

    public boolean hasExponent()
    {
        return (this.exponent != null);
    }

    /**
     * Propagates the sign from the SubtermNode to whichever component contains the sign.
     */
    public final void propagateSign()
    {
        // Returns while the base is still null, which is the case for the first call in each
        // constructor.
        if (this.base == null)
            return;

        // If the term is already negative, negative prefix and base flags are just dropped: term
        // -, prefix -3 becomes term -, prefix 3.
        if (this.negative)
        {
            // Elide the prefix neg
            if (this.prefix != null && this.prefix.negative)
                this.prefix.negative = false;

            if (this.base.negative)
                this.base.negative = false;
        }
        else
        {
            // If the term is positive, a negative prefix or base makes it negative. When both are
            // negative the term ends up negative once: prefix -2 and base -x give term -, 2, x.
            if (this.prefix != null && this.prefix.negative)
            {
                this.prefix.negative = false;
                this.negative = true;
            }

            if (this.base.negative)
            {
                // The base sign moves onto the term.
                this.base.negative = false;
                this.negative = true;
            }
        }
    }

    public void clearPrefix(MathNode finalReplacement)
    {
        // With the prefix gone, only the base's sign is moved again; finalReplacement is not read.
        prefix = null;
        propagateSign();
    }

    @Override
    public String toString()
    {
        // Debug form: ' marks a derivative, $ an integral, and the parts are separated by colons,
        // as in SubtermNode'(-3:x:2), using each child's toString.
        StringBuilder result = newBuilderWith("SubtermNode")
            .append(derivative ? "'" : "")
            .append(integral ? "$" : "")
            .append("(")
            .append(negative ? "-" : "")
            .append(prefix != null ? prefix.toString() : "")
            .append(":")
            .append(base)
            .append(":")
            .append(exponent != null ? exponent.toString() : "")
            .append(")");
        return result.toString();
    }

    public EquationKind getNodeType() 
    {
        // Any non-symbol base counts as Root, including function calls other than sqrt or root,
        // which the marked branches of expandSymbol and getCoefficients reject with
        // InvalidSubtermFound.
        if (this.base instanceof SymbolNode)
            return EquationKind.Polynomial;
        else
            return EquationKind.Root;
    }
}
