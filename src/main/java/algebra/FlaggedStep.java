/*
 * Records a flag, an expression before and after a change, and an output step, so one method can
 * return them together.
 */
package algebra;

public class FlaggedStep {

    public Boolean flag;
    public MathNode before;
    public MathNode after;
    public OutputItem step;

    public FlaggedStep(Boolean flag, MathNode before, MathNode after, OutputItem step) {
        this.flag = flag;
        this.before = before;
        this.after = after;
        this.step = step;
    }
}
