/*
 * Six options bundled into one argument as public mutable fields; being boxed, any may be null.
 */
package algebra;

/**
 * Options of Simplifier2.applyLogRules: which logarithm rules to apply.
 */
public class FlagSet2 {
    public Boolean flagA;
    public Boolean flagB;
    public Boolean flagC;
    public Boolean flagD;
    public Boolean flagE;
    public Boolean flagF;

    /**
     * Arguments map in order onto flagA through flagF.
     */
    public FlagSet2(Boolean flagA, Boolean flagB, Boolean flagC, Boolean flagD, Boolean flagE, Boolean flagF) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagF = flagF;
    }
}
