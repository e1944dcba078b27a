/*
 * Inspects the input without changing it. It reads a Boolean flag and a SymbolNode context from
 * the first two ValueArray slots and groups like terms of a copied operator node. It sets the flag
 * when any group has two or more multipliers or two or more exponents. The input node is always
 * returned as is, and both slots are written back.
 */
package algebra;

import java.util.ArrayList;

public final class ExpandedTermsCheckRule implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode divisionMode, ValueArray valueArray) {
        Boolean alreadyApplied = (Boolean) valueArray.values[0];
        SymbolNode parseContext = (SymbolNode) valueArray.values[1];
        // Set the flag when some group of like terms has several coefficients or several exponents
        if (input instanceof OperatorNode) {
            // Grouping runs on a copy, and the original input is what gets returned.
            OperatorNode inputNode = (OperatorNode) input.copy();
            TermSet likeTerms = ExpressionSteps.collectLikeTerms(inputNode, parseContext);
            ArrayList<DualExpressionLists> duals = likeTerms.terms;
            for (DualExpressionLists item : duals) {
                if (item.perMult.size() >= 2 || item.exponents.size() >= 2) {
                    alreadyApplied = true;
                    valueArray.values[0] = alreadyApplied;
                    valueArray.values[1] = parseContext;
                    // Stops at the first qualifying group, so later groups cannot change the
                    // result.
                    return new Pair<>(valueArray, input);
                }

            }
        }
        valueArray.values[0] = alreadyApplied;
        valueArray.values[1] = parseContext;
        return new Pair<>(valueArray, input);
    }
}
