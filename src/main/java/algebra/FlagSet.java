/*
 * Seven options bundled into one argument, each a public mutable field; as boxed Boolean values
 * any of them may be null.
 */
package algebra;

/**
 * Options of Simplifier2.removeNeutralOperands: which neutral operands to drop.
 */
public class FlagSet {
    public Boolean flagA;
    public Boolean flagB;
    public Boolean flagC;
    public Boolean flagD;
    public Boolean flagE;
    public Boolean flagF;
    public Boolean flagG;

    /**
     * Arguments map in order onto flagA through flagG.
     */
    public FlagSet(Boolean flagA, Boolean flagB, Boolean flagC, Boolean flagD, Boolean flagE, Boolean flagF, Boolean flagG) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagF = flagF;
        this.flagG = flagG;
    }
}
