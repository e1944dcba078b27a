/*
 * Holds four nullable Boolean flags in public fields that callers read and write directly; the
 * constructor stores them unchanged.
 */
package algebra;

/**
 * Hält vier Boolesche Werte
 */
public class BooleanQuad {

    public Boolean flagA;
    public Boolean flagB;
    public Boolean flagC;
    public Boolean flagD;

    public BooleanQuad(Boolean flagA, Boolean flagB,
                           Boolean flagC, Boolean flagD) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
    }
}
