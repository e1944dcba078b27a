/*
 * Pairs a Boolean flag with a SubtermNode step so a method can return both.
 */
package algebra;

public class BooleanWithStep {

    public Boolean flag;
    public SubtermNode step;

    public BooleanWithStep(Boolean flag, SubtermNode step) {
        this.flag = flag;
        this.step = step;
    }
}
