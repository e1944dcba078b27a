/*
 * Holds three nullable Boolean flags in public fields, all set together by the constructor.
 */
package algebra;

public class BooleanTriple {
  public Boolean hasAnswer, isComplete, isFinal;

  public BooleanTriple(Boolean hasAnswer, Boolean isComplete, Boolean isFinal) {
    this.hasAnswer = hasAnswer;
    this.isComplete = isComplete;
    this.isFinal = isFinal;
  }

}
