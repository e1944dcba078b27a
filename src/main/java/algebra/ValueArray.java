package algebra;

import app.helpers.TextBuilders;

/** helper structure, */

/* that can be used to store additional information */
public class ValueArray {
  /**
   * Holds state for a processor by position; each processor decides what each slot holds.
   */
  public Object[] values;

  public ValueArray(Object[] values) {
    this.values = values;
  }

  /* overwritten debug name    */
  @Override
  public String toString() {
    String str = "";
    for (int i = 0; i < values.length; i++) {
      // Values are joined with no separator, and a null slot throws.
      str = TextBuilders.newBuilderWith(str).append(values[i].toString()).toString();
    }
    return TextBuilders.concatThree("[", str, "]");
  }

}
