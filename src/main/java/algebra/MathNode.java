/*
 * Base of the expression tree: every node carries sign, kind, display and calculus markers, and
 * the subclasses named in copy and parts supply the real behaviour. Most operations here end the
 * process with exit status 1, so a node type must override each one it can reach. copy,
 * complexity, isValid and parts dispatch on the runtime subclass with instanceof chains.
 * complexity and isValid recurse through parts, and integrate is routed through getCoefficients.
 */
package algebra;

import java.io.Serializable;
import java.util.ArrayList;

public class MathNode implements Serializable {
    /**
     * negative puts a leading minus on the node. Together with variable, derivative and integral
     * decide how SymbolNode.formatLatex decorates a name.
     */
    public boolean negative;
    public ExpressionKind kind;
    public boolean wrapped;
    /**
     * SymbolNode flips colored through setColor and clearColor, and toLatex then wraps its output
     * in the highlight colour.
     */
    public boolean colored;
    public boolean derivative;
    public String variable;
    public boolean integral;

    /**
     * Builds a new list with the same elements typed as MathNode. The cast is unchecked, so an
     * element of another type throws ClassCastException inside the loop rather than at the call.
     */
    public static <T> ArrayList<MathNode> castList(ArrayList<T> list) {
        ArrayList<MathNode> output = new ArrayList<MathNode>();
        for (MathNode t : (ArrayList<MathNode>)list) {
            output.add((MathNode)t);
        }
        return output;
    }

    /**
     * Each method below that ends in System.exit must be overridden by a subclass; reaching the
     * base version terminates the whole process with status 1.
     */
    public double variableIndex() {
        System.exit(1);
        return 0.0;
    }

    public double evaluate(String symbol, double symbolValue, NamedValue namedValue) throws CalculationException {
        System.exit(1);
        return 0.0;
    }

    public FlaggedExpression differentiate(MathNode symbol, boolean withSum) {
        System.exit(1);
        return null;
    }

    /**
     * Copies through the matching subclass's copy constructor. The first instanceof that matches
     * wins, so order matters if one listed class extends another. Any other subclass ends the
     * process with status 16.
     */
    public MathNode copy() {
        if (this instanceof NumberNode) {
            return new NumberNode((NumberNode)this);
        } else if (this instanceof SymbolNode) {
            return new SymbolNode((SymbolNode)this);
        } else if (this instanceof SubtermNode) {
            return new SubtermNode((SubtermNode)this);
        } else if (this instanceof ConstantNode) {
            return new ConstantNode((ConstantNode)this);
        } else if (this instanceof OperatorNode) {
            return new OperatorNode((OperatorNode)this);
        } else if (this instanceof FunctionCall) {
            return new FunctionCall((FunctionCall)this);
        } else if (this instanceof ParameterFunctionNode) {
            return new ParameterFunctionNode((ParameterFunctionNode)this);
        } else if (this instanceof ParenthesisNode) {
            return new ParenthesisNode((ParenthesisNode)this);
        } else if (this instanceof MatrixNode) {
            return new MatrixNode((MatrixNode)this);
        } else if (this instanceof RelationNode) {
            return new RelationNode((RelationNode)this);
        } else {
            System.exit(0x10);
            return null;
        }
    }

    public StepTermFlag expandSymbol(SymbolNode op) throws CalculationException {
        System.exit(1);
        return null;
    }

    public boolean matches(MathNode rhs) {
        System.exit(1);
        return false;
    }

    public ExpressionDoubleFlag toTerm(boolean preferContracted) throws CalculationException {
        System.exit(1);
        return null;
    }

    public String toLatex() throws CalculationException {
        System.exit(1);
        return null;
    }

    public Range getDomain(SymbolNode var) throws CalculationException {
        System.exit(1);
        return null;
    }

    public String formatLatex(boolean withSum) throws CalculationException {
        System.exit(1);
        return null;
    }

    public StepTermPair getCoefficients(SymbolNode var) throws CalculationException {
        System.exit(1);
        return null;
    }

    public boolean isConstant() {
        System.exit(1);
        return false;
    }

    /**
     * clearColor and setColor do nothing here; SymbolNode overrides both to change colored.
     */
    public void clearColor() {
    }

    public void setColor() {
    }

    public MathNode substitute(MathNode from, MathNode to, boolean ignoreCoefficients) throws CalculationException {
        System.exit(1);
        return null;
    }

    /**
     * One step of integrating the marked part of the node: the node classes write this step as
     * getCoefficients, the operations as integrate.
     */
    public StepTermFlag integrate(SymbolNode variable) throws CalculationException {
        // The three fields are repackaged unchanged. A subclass whose getCoefficients throws, such
        // as SymbolNode, therefore throws here too.
        StepTermPair step = getCoefficients(variable);
        return new StepTermFlag(step.step, step.term, step.flag);
    }

    /**
     * The size of the node: the number of leaves below it (an operation counts its operands).
     */
    public double complexity() {
        // Leaves have no parts, so the loop adds nothing and the max lifts them to 1. Example: an
        // OperatorNode over two SymbolNodes gives 1 + 1 = 2. A SubtermNode whose prefix, base and
        // exponent are all leaves gives 3.
        double total = 0.0;
        for (MathNode part : parts()) {
            total += part.complexity();
        }
        return Math.max(total, 1.0);
    }

    /**
     * Whether every number in the node is a number (not infinite, not undefined).
     */
    public boolean isValid() {
        // Only NumberNode values are tested, through MathUtils.isInfiniteValue. Every other leaf,
        // and any node with an empty parts list, counts as valid.
        if (this instanceof NumberNode) {
            return !MathUtils.isInfiniteValue(((NumberNode) this).value);
        }
        for (MathNode part : parts()) {
            if (!part.isValid()) return false;
        }
        return true;
    }

    /**
     * The nodes directly below this one.
     */
    private ArrayList<MathNode> parts() {
        // Subclasses not listed here, such as SymbolNode, get an empty list and so act as leaves
        // for complexity and isValid.
        ArrayList<MathNode> parts = new ArrayList<>();
        if (this instanceof ParenthesisNode) {
            parts.add(((ParenthesisNode) this).inner);
        } else if (this instanceof SubtermNode) {
            SubtermNode term = (SubtermNode) this;
            // Prefix and exponent are included only when hasPrefix or hasExponent reports them.
            if (term.hasPrefix()) parts.add(term.prefix);
            parts.add(term.base);
            if (term.hasExponent()) parts.add(term.exponent);
        } else if (this instanceof FunctionCall) {
            parts.add(((FunctionCall) this).argument);
        } else if (this instanceof ParameterFunctionNode) {
            parts.add(((ParameterFunctionNode) this).argument);
            parts.addAll(((ParameterFunctionNode) this).parameters);
        } else if (this instanceof MatrixNode) {
            // Matrix cells are added row by row, so all cells of the first row come before those
            // of the second.
            for (ArrayList<MathNode> row : ((MatrixNode) this).rows) parts.addAll(row);
        } else if (this instanceof RelationNode) {
            parts.add(((RelationNode) this).left);
            parts.add(((RelationNode) this).right);
        } else if (this instanceof OperatorNode) {
            parts.addAll(((OperatorNode) this).operands);
        }
        return parts;
    }
}
