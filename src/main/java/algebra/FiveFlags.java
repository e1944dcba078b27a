/*
 * Plain holder for five public, mutable Boolean values, flagA to flagE, set together by the
 * constructor.
 */
package algebra;

public class FiveFlags {
	public Boolean flagA;
	public Boolean flagB;
	public Boolean flagC;
	public Boolean flagD;
	public Boolean flagE;

	public FiveFlags(Boolean flagA, Boolean flagB, Boolean flagC, Boolean flagD, Boolean flagE) {
		this.flagA = flagA;
		this.flagB = flagB;
		this.flagC = flagC;
		this.flagD = flagD;
		this.flagE = flagE;
	}
}
