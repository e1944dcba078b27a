/*
 * Holder for a flag, an operator string, a term and a done flag; any boxed field may be null.
 */
package algebra;

public class ResultTriple {
    public Boolean flag;
    public String op;
    public MathNode term;
    public Boolean done;

    public ResultTriple(Boolean flag, String op, MathNode term, Boolean done) {
        this.flag = flag;
        this.op = op;
        this.term = term;
        this.done = done;
    }
}
