/*
 * Builds a plane in coordinate form a·x + b·y + c·z = d from up to three variables and
 * coefficients. The constructor places each input variable in the x, y or z slot named by its
 * numeric suffix, or by its position when there is none, then fills the free slots with generated
 * variables of coefficient 0. Input it rejects sets valid to false and keeps only the constant,
 * without throwing. toEquation and toText render the stored form, and getIndexOrder picks the
 * first axis with a nonzero coefficient.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hält eine Koordinatenform
 */
public class CoordinatePlain extends StepSource {

    public String name;             // Name der Gleichung
    /**
     * Cleared by the constructor when the variable count is out of range, a name repeats, or an
     * index falls outside 0 to 2; coefficients and variables may then stay null.
     */
    public Boolean valid;           // Koordinatenform korrekt?

    public MathNode constant;       // Absolutwert auf der rechten Seite
    public MathNode coefX;          // Koeffizient der X-Koordinate
    public MathNode coefY;          // Koeffizient der Y-Koordinate
    public MathNode coefZ;          // Koeffizient der Z-Koordinate

    public SymbolNode varX;         // Variable der X-Koordinate
    public SymbolNode varY;         // Variable der Y-Koordinate
    public SymbolNode varZ;         // Variable der Z-Koordinate

    public CoordinatePlain(
            String name, ArrayList<MathNode> coefficients,
            ArrayList<SymbolNode> variables, MathNode absolute
    ) {
        valid = true;
        var coefs = new ArrayList<>(coefficients);
        var vars = new ArrayList<>(variables);
        name = Lists.normalizeName(name);
        // The slot indices are boxed objects so that unused.remove(i0) removes by value and not by
        // position; unused holds the slots not yet filled.
        Integer i0 = 0;
        Integer i1 = 1;
        Integer i2 = 2;
        ArrayList<Integer> unused = new ArrayList<>(Arrays.asList(i0, i1, i2));
        // A name that is empty after normalizing falls back to E.
        this.name = name.equals("") ? "E" : name;

        // Prüfe ob die Begrenztheit gegeben ist
        ArrayList<SymbolNode> existingVars = Lists.listOf();
        // Fewer than one or more than three variables, or more coefficients than variables, leaves
        // the plane invalid with only the constant set.
        if (vars.size() < 1 || vars.size() > 3 || vars.size() < coefs.size()) {
            valid = false;
            constant = absolute;
            return;
        }

        // Prüfe die Wertmenge der Variablen
        Integer n = -1;
        // Base name for generated variables: the part before the underscore of the latest input
        // variable, so x_3 gives x and a plain y gives y.
        String lastVarName = "x";
        SymbolNode varX = null;
        // Always visits three slots; positions below vars.size() take input variables and the rest
        // get generated ones.
        for (var i = 0; i < 3; i++) {
            boolean fromInput;
            if (vars.size() > i) {
                varX = vars.get(i);
                boolean sameVar = false;
                // Repeats are compared with braces removed, so x_{1} and x_1 count as the same
                // variable.
                for (SymbolNode x : existingVars) {
                    if (x.name.replace("{", "")
                            .replace("}", "")
                            .equals(varX.name.replace("{", "").replace("}", ""))) {
                        sameVar = true;
                        break;
                    }
                }
                if (sameVar) {
                    n = -2;
                } else {
                    String original = new String(varX.name);
                    original = original.replace("{", "").replace("}", "");
                    // Der Index wird aus dem Namen gelesen (x_2 ergibt 1)
                    if (original.contains("_")) {
                        try {
                            n = Integer.parseInt(original.split("_")[1]) - 1;
                        } catch (Exception e) {
                            // A suffix that is not an integer, such as x_a, falls back to the
                            // position i.
                            n = i;
                        }
                    } else {
                        n = i;
                    }
                    // The input SymbolNode itself loses its braces, since the list copy holds the
                    // caller's nodes.
                    varX.name = varX.name.replace("{", "").replace("}", "");
                    lastVarName = original;
                    String[] sub = original.contains("_") ? original.split("_") : new String[0];
                    // Only a name with exactly one underscore splits off a base; otherwise the
                    // whole name stays the base.
                    if(sub.length == 2) {
                        lastVarName = sub[0];
                    }
                }
                existingVars.add(varX);
                fromInput = true;
            } else {
                if (!unused.isEmpty()) {
                    // Takes the lowest free slot: inputs x_1 and x_3 fill slots 0 and 2, so the
                    // third pass generates x_2 for slot 1.
                    n = unused.get(0);
                    varX = new SymbolNode(false,
                            TextBuilders.newBuilderTwo(lastVarName, "_")
                                    .append(n + 1).toString());
                } else {
                    System.exit(31);
                }
                existingVars.add(varX);
                fromInput = false;
            }
            // A negative index, from a repeat or a suffix 0, or an index above 2 makes the plane invalid.
            if(n < 0 || n > 2) {
                valid = false;
                constant = absolute;
                return;
            }
            MathNode cf;
            // A missing coefficient is 1 for an input variable and 0 for a generated one;
            // variables x_1 and x_2 with no coefficients give 1, 1 and 0 for the generated x_3.
            if (coefs.size() > i) {
                cf = coefs.get(i);
            } else {
                cf = fromInput ? new NumberNode(false, 1) : new NumberNode(false, 0);
            }
            // The slot n, not the position i, picks the fields, so y_2 given first still lands in
            // the Y fields.
            switch (n) {
                case 0: {
                    coefX = cf;
                    // this. is needed here because the local varX hides the field.
                    this.varX = varX;
                    unused.remove(i0);
                    break;
                }
                case 1: {
                    coefY = cf;
                    varY = varX;
                    unused.remove(i1);
                    break;
                }
                case 2: {
                    coefZ = cf;
                    varZ = varX;
                    unused.remove(i2);
                    break;
                }
            }
        }

        constant = absolute;
    }

    /**
     * Bildet die Gleichung einer Ebene in Koordinatenform.
     *
     * @return Gleichung als Koordinatenform
     */
    public RelationNode toEquation() {
        // Reads all three coefficient and variable pairs and the constant, so every one of them
        // must be set.
        return new RelationNode(false, "=",
                new OperatorNode(false, "+",
                        Lists.listOf(
                                new OperatorNode(false, "⋅",
                                        Lists.listOf(coefX.copy(), varX.copy()), false),
                                new OperatorNode(false, "⋅",
                                        Lists.listOf(coefY.copy(), varY.copy()), false),
                                new OperatorNode(false, "⋅",
                                        Lists.listOf(coefZ.copy(), varZ.copy()), false)
                        ), false
                ),
                constant.copy()
        );
    }

    @Override
    public EquationForm getRuleType() {
        return EquationForm.CoordinateForm;
    }

    @Override
    public String toText() throws CalculationException {
        // Puts the name and a colon in front of the formatLatex(false) text of toEquation().
        return name + ":" + toEquation().formatLatex(false);
    }

    public MathNode getConstant() {
        // A null field stays null; otherwise the node's copy() is returned.
        return this.constant == null ? null : constant.copy();
    }

    public MathNode getCoefX() {
        return this.coefX == null ? null : coefX.copy();
    }

    public MathNode getCoefY() {
        return this.coefY == null ? null : coefY.copy();
    }

    public MathNode getCoefZ() {
        return this.coefZ == null ? null : coefZ.copy();
    }

    /**
     * Picks the first axis, 1 to 3, with a nonzero coefficient as pivot and lists the other two in
     * order; coefX zero and coefY nonzero give pivot 2 with 1 and 3. All zero throws
     * InvalidCoordinatePlain.
     */
    public IndexList getIndexOrder() throws CalculationException {
        if (!Simplifier2.isZero(coefX)) {
            return new IndexList(1, Lists.listOf(2, 3));
        } else if (!Simplifier2.isZero(coefY)) {
            return new IndexList(2, Lists.listOf(1, 3));
        }
        if (!Simplifier2.isZero(coefZ)) {
            return new IndexList(3, Lists.listOf(1, 2));
        } else {
            throw new CalculationException(ErrorCode.InvalidCoordinatePlain);
        }
    }

    /**
     * Axes are numbered from 1 here (1 is X), while the constructor uses slots 0 to 2; an unset
     * axis gives null.
     */
    public SymbolNode getVariable(Integer n) {
        switch (n) {
            case 1: {
                return varX == null ? null : new SymbolNode(varX);
            }
            case 2: {
                return varY == null ? null : new SymbolNode(varY);
            }
            case 3: {
                return varZ == null ? null : new SymbolNode(varZ);
            }
            default:
                System.exit(11);
        }
        return null;
    }

    /**
     * Debug text listing each coefficient*variable pair and then the constant.
     */
    public String toString() {
        var wrk = TextBuilders.newBuilderWith("CoordinatePlain(");
        wrk.append(name).append(":");
        wrk.append(coefX).append("*").append(varX).append("+");
        wrk.append(coefY).append("*").append(varY).append("+");
        wrk.append(coefZ).append("*").append(varZ).append("=");
        wrk.append(constant).append(")");
        return wrk.toString();
    }
}
