package algebra;

public final class SetLabelRule implements Processor {
    /*
    Sets the stored label as the variable of a copy of the term
    */
    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode dMode, ValueArray values) {
        String s = (String) values.values[0];
        // The label is set on a copy, so the incoming term keeps its own variable.
        MathNode term2 = term.copy();
        term2.variable = s;
        values.values[0] = s;
        return new Pair<>(values, term2);
    }
}
