package algebra;

import java.util.ArrayList;

/**
 * A pass of simplifying absolute values, recording its steps (#5).
 */
public final class AbsSecondPassVisitor implements Processor {

    public final ArrayList<OutputItem> steps;

    public AbsSecondPassVisitor(ArrayList<OutputItem> steps) {
        this.steps = steps;
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }
}
