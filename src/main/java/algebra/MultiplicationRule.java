package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

/**
 * Expands the first two-matrix product it finds into steps; values holds the step list, the done
 * flag and the changed flag.
 */
public final class MultiplicationRule implements Processor {
  @Override
  public Pair<ValueArray, MathNode> process(MathNode toplevel, DivisionMode modifier, ValueArray _o) throws CalculationException {
    /* append/access state properties */
    ArrayList<OutputItem> lst = (ArrayList<OutputItem>)_o.values[0];
    Boolean newRecord = (Boolean)_o.values[1];
    Boolean changed = (Boolean)_o.values[2];
    /* if an element has already been applied, return the untouched matherializable */
    if (newRecord) {
      _o.values[0] = lst;
      _o.values[1] = newRecord;
      _o.values[2] = changed;
      return new Pair<ValueArray, MathNode>(_o, toplevel);
    }
    /* if the current element is an operator object */
    if (toplevel instanceof OperatorNode) {
      OperatorNode op = (OperatorNode)(toplevel.copy());
      // Only a binary dot product of two matrix nodes is matched, so chains of three or more are
      // left as they are.
      if ((op.operator.equals("⋅")) && op.operands.size() == 2 && ((op.operands.get(0)) instanceof MatrixNode) && ((op.operands.get(1)) instanceof MatrixNode)) {
        /* explain the identified multiplication */
        ExpressionResult innerResult = ExpressionSteps.matrixProduct(((op.operands.get(0))), (MathNode)TextBuilders.getAtReverseOffset(op.operands, 1), false);
        if (!innerResult.flag) {
          changed = true;
        }
        // A product that yields no steps leaves the node as it was, though changed may already be
        // set.
        if (innerResult.steps.size() > 0) {
          /* append steps to accumulated collection */
          newRecord = true;
          lst.addAll(innerResult.steps);
          /* return transformed element */
          _o.values[0] = lst;
          _o.values[1] = newRecord;
          _o.values[2] = changed;
          return new Pair<ValueArray, MathNode>(_o, innerResult.expression);
        }
      }
    }
    /* return unmodified element */
    _o.values[0] = lst;
    _o.values[1] = newRecord;
    _o.values[2] = changed;
    return new Pair<ValueArray, MathNode>(_o, toplevel);
  }

}
