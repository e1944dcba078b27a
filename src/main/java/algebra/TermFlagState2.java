package algebra;

/**
 * Mutable holder pairing a term, named `glyph`, with a Boolean flag.
 */
public class TermFlagState2 {
    public MathNode glyph;
    public Boolean flag;
    public TermFlagState2(MathNode glyph, Boolean flag) {
        this.glyph = glyph;
        this.flag = flag;
    }
}
