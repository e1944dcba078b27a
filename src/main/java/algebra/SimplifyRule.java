/*
 * Splits a power into base and exponent and applies the first special case that matches: zero
 * exponent, exponent one, zero base, base one, or a positive base with an even integer exponent.
 * Each case sets one Boolean in the value array, and that Boolean stays true once set. Slot 1
 * carries a SymbolNode through unchanged. Terms that are not powers come back as a copy with no
 * flag set.
 */
package algebra;

public final class SimplifyRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean recursive = (Boolean) vals.values[0];
        SymbolNode exponent = (SymbolNode) vals.values[1];
        Boolean rootsExtracted = (Boolean) vals.values[2];
        Boolean exponentZero = (Boolean) vals.values[3];
        Boolean differentBases = (Boolean) vals.values[4];
        Boolean identicalBases = (Boolean) vals.values[5];

        SimplifyFlags flags;

        // The method works on a copy, and the branches that keep the expression return this copy
        // rather than the original term.
        MathNode copy = term.copy();

        TermLabelState state = Simplifier2.decomposePower(copy);

        if (!state.isPower) {
            flags = new SimplifyFlags(false, false, false, false, false, copy);
        } else if (Simplifier2.isZero(state.second)) {
            flags = new SimplifyFlags(false, false, false, true, false, copy);
        } else if (Simplifier2.isPositiveOne(state.second)) {
            state.first.setColor();
            flags = new SimplifyFlags(false, false, true, false, false, state.first);
        } else if (Simplifier2.isZero(state.first)) {
            // The new constant takes state.negative as its first argument.
            flags = new SimplifyFlags(false, true, false, false, false, new NumberNode(state.negative, 0.0, true));
        } else if (Simplifier2.isPositiveOne(state.first)) {
            flags = new SimplifyFlags(true, false, false, false, false, new NumberNode(state.negative, 1.0, true));
        } else {
            Integer exp = Messages.getIntegerValue(state.second);
            // exp != null is tested before %, so a non-integer exponent reaches the last branch
            // instead of failing on unboxing. Java's % counts -2 as even, since -2 % 2 == 0, while
            // 3 is odd.
            if (Messages.isPositive(state.first) && exp != null && exp % 2 == 0) {
                flags = new SimplifyFlags(false, false, false, false, true, copy);
            } else {
                flags = new SimplifyFlags(false, false, false, false, false, copy);
            }
        }

        // Slots 0, 2, 3, 4 and 5 take baseIsZero, baseIsOne, exponentIsZero, evenExponent and
        // exponentIsOne, in that order, each combined by OR with its earlier value.
        recursive = flags.baseIsZero || recursive;
        rootsExtracted = flags.baseIsOne || rootsExtracted;
        exponentZero = flags.exponentIsZero || exponentZero;
        differentBases = flags.evenExponent || differentBases;
        identicalBases = flags.exponentIsOne || identicalBases;

        vals.values[0] = recursive;
        vals.values[1] = exponent;
        vals.values[2] = rootsExtracted;
        vals.values[3] = exponentZero;
        vals.values[4] = differentBases;
        vals.values[5] = identicalBases;

        return new Pair<ValueArray, MathNode>(vals, flags.expression);
    }
}
