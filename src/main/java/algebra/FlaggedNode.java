package algebra;

/** intermediate structure that contains a node object and a corresponding boolean flag */

public class FlaggedNode {
  /**
   * Holds a node with a flag that may be null.
   */
  public Boolean flag;
  public MathNode node;

  public FlaggedNode(Boolean flag, MathNode node) {
    this.flag = flag;
    this.node = node;
  }

}
