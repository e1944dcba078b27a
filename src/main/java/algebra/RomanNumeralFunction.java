/*
 * Reads one required input from the suggestion and passes it, with true and the configured
 * argument, to explainRomanNumeralConversion, whose step log is returned.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class RomanNumeralFunction implements Evaluable {
  public final Suggestion.CalculationItem config;

  public RomanNumeralFunction(Suggestion.CalculationItem config) {
    this.config = config;
  }

  @Override
  public StepLog apply(Suggestion suggestion) throws CalculationException {
    String obj1;
    // Without a config there is no argument to pass, so the call fails before any input is read.
    if (config == null)  {
      throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound); /* operation type not supported by instance */
    }
    /* read inputs */
    obj1 = suggestion.getRequiredInput("ConversionFromDecimalToRomanNumeral");
    /* perform operations */
    return LinearAlgebraSteps.explainRomanNumeralConversion(obj1, true, config.argument);
  }

}
