/*
 * Ten on/off switches for Simplifier2.applyPowerRules, all set together through the constructor.
 */
package algebra;

/**
 * Options of Simplifier2.applyPowerRules: which power rules to apply.
 */
public class RuleFlags {
    /**
     * In applyPowerRules, flagA turns on a^m/a^n, flagB (a^m)^n, flagC negative constant exponents
     * and flagH roots of terms in the variable.
     */
    public Boolean flagA;
    public Boolean flagB;
    public Boolean flagC;
    public Boolean flagD;
    public Boolean flagE;
    public Boolean flagF;
    public Boolean flagG;
    public Boolean flagH;
    public Boolean flagI;
    public Boolean flagJ;

    public RuleFlags(Boolean flagA, Boolean flagB, Boolean flagC, Boolean flagD, Boolean flagE, Boolean flagF, Boolean flagG, Boolean flagH, Boolean flagI, Boolean flagJ) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagF = flagF;
        this.flagG = flagG;
        this.flagH = flagH;
        this.flagI = flagI;
        this.flagJ = flagJ;
    }
}
