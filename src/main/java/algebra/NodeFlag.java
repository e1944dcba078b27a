package algebra;

/* convenience class for node-flag assignments */
public class NodeFlag {
  /**
   * node
   */
  public MathNode node;
  /**
   * flag assigned to node
   */
  public Boolean flag;

  /**
   * Holds a node with its flag, in the reverse order of FlaggedNode.
   */
  public NodeFlag(MathNode node, Boolean flag) {
    this.node = node;
    this.flag = flag;
  }

}
