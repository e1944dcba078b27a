package algebra;

import java.util.ArrayList;

/**
 * The second pass of an absolute value: the length of a vector worked out as the root of the sum
 * of its squared entries, once, with its steps recorded (as {@link AccumulatingStep}).
 */
public final class AbsSecondPassVisitor implements Processor {

    public final ArrayList<OutputItem> steps;

    public AbsSecondPassVisitor(ArrayList<OutputItem> steps) {
        this.steps = steps;
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        // A new AccumulatingStep for every call, handed this visitor's own steps list rather than
        // a copy.
        return new AccumulatingStep(steps).process(term, mode, in);
    }
}
