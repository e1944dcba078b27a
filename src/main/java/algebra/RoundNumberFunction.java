/*
 * Turns a suggestion into the step log of a rounding. apply reads the suggestion's input under the
 * key held in input. It passes that input, the roundUp and roundOff choices and the
 * configuration's argument to LinearAlgebraSteps.roundingSteps.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

/**
 * Rounds the suggestion's number to the nearest whole number; the subclasses round up or off.
 */
public class RoundNumberFunction implements Evaluable {

    public final CalculationItem config;
    public final Boolean roundUp;
    public final Boolean roundOff;
    public final String input;

    public RoundNumberFunction(CalculationItem config) {
        this(config, false, false, "RoundNumber");
    }

    protected RoundNumberFunction(CalculationItem config, Boolean roundUp, Boolean roundOff, String input) {
        this.config = config;
        this.roundUp = roundUp;
        this.roundOff = roundOff;
        this.input = input;
    }

    @Override
    public StepLog apply(Suggestion suggestion) throws CalculationException {
        // Without a configuration there is no argument to pass, so the call fails with the
        // mismatch error before anything is read.
        if (this.config == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        return LinearAlgebraSteps.roundingSteps(suggestion.getRequiredInput(input), roundUp, roundOff, this.config.argument);
    }
}
