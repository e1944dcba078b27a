/*
 * Rounds a suggestion's number up, reading the input stored under RoundUpNumber.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class RoundUpFunction extends RoundNumberFunction {

    public RoundUpFunction(CalculationItem config) {
        super(config, true, false, "RoundUpNumber");
    }
}
