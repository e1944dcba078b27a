package algebra;

/**
 * The rewrite rule families and node predicates the rule classes call (#5).
 */
public class Simplifier2 {

    public static Boolean isZero(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isPositiveOne(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isOne(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isNegativeOne(Object node) {
        throw new UnsupportedOperationException("#5");
    }

    public static Boolean isConstantTerm(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static BooleanNodePair applyExpansionRules(MathNode node, Flags flags, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static BooleanNodePair applyPowerRules(MathNode node, RuleFlags flags, SymbolNode variable) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static BooleanNodePair applyLogRules(MathNode node, FlagSet2 flags) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static BooleanNodePair simplifyTrig(MathNode node, BooleanTriple2 flags) {
        throw new UnsupportedOperationException("#5");
    }

    public static BooleanNodePair factorRoots(MathNode node, BooleanQuad flags) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode removeNeutralOperands(MathNode node, FlagSet flags) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyWithDefaults(MathNode node, FiveFlags flags) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode simplifyNode(MathNode node, FiveFlags flags, Boolean detailed) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static TermLabelState decomposePower(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static TermCountPair normalizeSign(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode extractRoot(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionWithFlag2 generateSteps(MathNode node, SymbolNode variable, Boolean first, Boolean second) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ExpressionWithFlag2 simplifyFurther(MathNode node, Boolean first, SymbolNode variable, Boolean second) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }

    public static ConditionPair decomposeFunction(MathNode node) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }
}
