package algebra;

import java.util.ArrayList;

/** intermediate object that holds the current state of the program, and additional parameters used */

public class ChatState {
  /**
   * Carries the changed flag, steps, result and any remaining expression between calls.
   */
  public Boolean changed;
  public ArrayList<OutputItem> items;
  public MathNode content;
  public MathNode rest;

  public ChatState(Boolean changed, ArrayList<OutputItem> items, MathNode content, MathNode rest) {
    this.changed = changed;
    this.items = items;
    this.content = content;
    this.rest = rest;
  }

}
