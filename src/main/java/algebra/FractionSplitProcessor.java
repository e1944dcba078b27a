package algebra;

import java.util.ArrayList;

/**
 * Factors the first sum that forms a numerator or denominator, so that the fraction can be
 * reduced by the factor. State: whether a sum was factored, the sum, the steps of factoring, and
 * where the sum stands (numerator or denominator).
 */
public final class FractionSplitProcessor implements Processor {

    @Override
    @SuppressWarnings("unchecked")
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        // values[3] stays null until a sum has been factored, so only the first sum in the walk is
        // factored.
        if (in.values[3] == null && (mode == DivisionMode.NumeratorSum || mode == DivisionMode.DenominatorSum)) {
            DecomposedTerms factored = ExpressionSteps.combineSum(term);
            // Nothing is recorded unless factoring gave a result and at least one step.
            if (factored.second != null && !factored.terms.isEmpty()) {
                ((ArrayList<OutputItem>) in.values[2]).addAll(factored.terms);
                in.values[0] = true;
                in.values[1] = term.copy();
                // Records whether the factored sum stood over or under the fraction bar.
                in.values[3] = mode;
                // the factored form is the one the steps end with
                MathNode last = factored.terms.get(factored.terms.size() - 1).content;
                // Falls back to factored.first when the last step holds no formula.
                return new Pair<>(in, last != null ? last : factored.first);
            }
        }
        return new Pair<>(in, term);
    }
}
