/*
 * Rounds a suggestion's number off, reading the input stored under RoundOffNumber.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class RoundOffFunction extends RoundNumberFunction {

    public RoundOffFunction(CalculationItem config) {
        super(config, false, true, "RoundOffNumber");
    }
}
