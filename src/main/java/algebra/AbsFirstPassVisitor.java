package algebra;

import java.util.ArrayList;

/**
 * The first pass of an absolute value: the sign of a negative vector in it is dropped, once, with
 * its step recorded (as {@link StepCollector}).
 */
public final class AbsFirstPassVisitor implements Processor {

    public final ArrayList<OutputItem> steps;

    public AbsFirstPassVisitor(ArrayList<OutputItem> steps) {
        this.steps = steps;
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        // A new StepCollector for every call, handed this visitor's own steps list rather than a
        // copy.
        return new StepCollector(steps).process(term, mode, in);
    }
}
