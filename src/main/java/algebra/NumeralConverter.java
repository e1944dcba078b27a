/*
 * Evaluates a suggestion by passing its Roman-to-decimal input, false and the configured argument
 * to LinearAlgebraSteps and returning the step log it builds.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class NumeralConverter implements Evaluable {

    public final Suggestion.CalculationItem config;

    public NumeralConverter (Suggestion.CalculationItem config) {
        this.config = config;
    }

    @Override
    public StepLog apply(Suggestion suggestion) throws CalculationException {

        // A missing config is reported as a mismatched-calculation error before any input is read.
        if (this.config == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }

        return LinearAlgebraSteps.explainRomanNumeralConversion(
                suggestion.getRequiredInput("ConversionFromRomanToDecimalNumeral"),
                false,
                this.config.argument
        );
    }
}
