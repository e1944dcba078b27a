/*
 * Runs one rewrite step on an expression split by Simplifier2.decomposeFunction and folds the
 * outcome into four running Boolean flags kept in a shared ValueArray. The split's left and right
 * parts are tested in a fixed order, and the first case that holds decides which flag is raised
 * and whether the expression is kept or replaced by a constant. The flags are ORed into the
 * array's slots, which are written back in place, and the array is returned together with the
 * resulting expression.
 */
package algebra;

public final class FlagPropagator implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expr, DivisionMode mode, ValueArray data) throws CalculationException {
        // The array must hold Booleans in slots 0 to 3 and a SymbolNode or null in slot 4; other
        // types fail these casts with ClassCastException.
        Boolean moreSteps = (Boolean) data.values[0];
        Boolean anyDistribution = (Boolean) data.values[1];
        Boolean anyReduction = (Boolean) data.values[2];
        Boolean anyFactorization = (Boolean) data.values[3];
        SymbolNode varContext = (SymbolNode) data.values[4];

        if (varContext != null) {
            new String(varContext.name);
            if (varContext.variable != null) {
                new String (varContext.variable);
            }
        }


        FiveFlags2 flags;
        ConditionPair fnResult = Simplifier2.decomposeFunction(expr);

        // When decomposition reports failure, no flag is raised and the expression passes through
        // unchanged.
        if (!fnResult.first) {
            flags = new FiveFlags2(
                    false,
                    false,
                    false,
                    false,
                    expr
            );
        }
        else if (Messages.isInfinite(fnResult.right) || Messages.isUndefined(fnResult.right) || Simplifier2.isPositiveOne(fnResult.right)) {
            // Right-side tests come before left-side ones, so a split whose right part is one and
            // whose left part is zero raises only the fourth flag and keeps the expression.
            flags = new FiveFlags2(
                    false,
                    false,
                    false,
                    true,
                    expr
            );
        }
        else if (Messages.isInfinite(fnResult.left) || Messages.isUndefined(fnResult.left) || Simplifier2.isZero(fnResult.left)) {
            flags = new FiveFlags2(
                    false,
                    false,
                    true,
                    false,
                    expr
            );
        }
        else if (Simplifier2.isPositiveOne(fnResult.left)) {
            // A left part of one replaces the whole expression with the constant 0.0, built from
            // fnResult.second, and raises the first flag.
            flags = new FiveFlags2(
                    true,
                    false,
                    false,
                    false,
                    new NumberNode(fnResult.second, 0.0, true)
            );
        }
        // both sides match: the result is 1
        else if (fnResult.left.matches(fnResult.right)) {
            flags = new FiveFlags2(
                    false,
                    true,
                    false,
                    false,
                    new NumberNode(fnResult.second, 1.0, true)
            );
        }
        else {
            flags = new FiveFlags2(
                    false,
                    false,
                    false,
                    false,
                    expr
            );

        }

        // ORing keeps any flag already set by earlier steps, so this step can raise a flag but
        // never clear one.
        moreSteps = flags.firstFlag || moreSteps;

        anyDistribution = flags.secondFlag || anyDistribution;

        anyReduction = flags.thirdFlag || anyReduction;

        anyFactorization = flags.fourthFlag || anyFactorization;

        data.values[0] = moreSteps;
        data.values[1] = anyDistribution;
        data.values[2] = anyReduction;
        data.values[3] = anyFactorization;
        data.values[4] = varContext;


        return new Pair<>(data, flags.expression);
    }

}
