/*
 * Holds a relation and an optional variable, storing copies of both. solutions returns what
 * Messages.solve returns, or an empty list on CalculationException. isSatisfied first requires the
 * left side to be the variable or a polynomial in it, then checks the right side.
 */
package algebra;

import java.util.ArrayList;

public class Evaluator {
    public RelationNode settings;
    public Boolean lastResult;
    public Boolean cachedResult;
    public SymbolNode variable;

    public ArrayList<String> solutions() {
        try {
            return Messages.solve(this.settings);
        }
        catch (CalculationException ex) {
            return Lists.of(new String [] {});
        }
    }

    public Boolean isSatisfied(Boolean reverse) {
        if (this.variable != null && (ExpressionSteps.matchesPolynomial(this.variable, this.settings.left) || this.settings.left.matches(this.variable))) {
            // With reverse the right side must be constant; otherwise differentiate's flag for the
            // variable must be false.
            if (reverse ? this.settings.right.isConstant() : !this.settings.right.differentiate(this.variable, false).flag)
                return true;
        }

        return false;
    }

    public void setSettings(RelationNode r) {
        this.settings = new RelationNode(r);
    }

    public void setVariable(SymbolNode v) {
        this.variable = new SymbolNode(v);
    }

	public Evaluator(RelationNode r) {
        this.settings = new RelationNode(r);
        this.cachedResult = this.lastResult = false;
        // isSatisfied returns false while this is null, until setVariable is called.
        this.variable = null;
    }
}
