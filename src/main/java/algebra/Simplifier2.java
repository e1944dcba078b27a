/*
 * Holds the rewrite rule families the rule classes call on single nodes: expansion, power,
 * logarithm, trigonometry, roots, neutral operands, and signs and numbers. It also holds the node
 * predicates these share. The families that return a BooleanNodePair give true with the rewritten
 * node, or false with the node itself; removeNeutralOperands and simplifyWithDefaults give null
 * when nothing applies. Rewritten parts are marked through colored so a step can show them.
 * generateSteps first checks the whole term for undefined parts and even roots of negative
 * numbers. It then runs the rules from rules() in a post-order traversal and stops at the first
 * one that changes the LaTeX form, with absoluteValues as the fallback.
 */
package algebra;

import java.util.ArrayList;

/**
 * The rewrite rule families and node predicates the rule classes call, and the steps of
 * simplifying a term with them.
 */
public class Simplifier2 {

    /**
     * The value of the node when it is a number literal (in parentheses or not), else null.
     */
    static Double literal(Object node) {
        // Anything that is not a MathNode, null included, is not a literal, so the predicates
        // below accept plain objects and missing prefixes.
        if (!(node instanceof MathNode)) return null;
        MathNode inner = Messages.unwrap((MathNode) node);
        // A number node keeps its sign in the negative flag, so a negative node holding 3 gives
        // -3.0.
        return inner instanceof NumberNode ? ((NumberNode) inner).value * (inner.negative ? -1 : 1) : null;
    }

    public static Boolean isZero(MathNode node) {
        Double value = literal(node);
        // -0.0 == 0.0 holds in Java, so a negated zero counts as zero as well.
        return value != null && value == 0.0;
    }

    public static Boolean isPositiveOne(MathNode node) {
        Double value = literal(node);
        // Only +1 passes; a literal -1 does not, whereas isOne accepts both.
        return value != null && value == 1.0;
    }

    /**
     * Whether the node is the number 1 or -1.
     */
    public static Boolean isOne(MathNode node) {
        Double value = literal(node);
        return value != null && Math.abs(value) == 1.0;
    }

    public static Boolean isNegativeOne(Object node) {
        Double value = literal(node);
        // A node that is not a MathNode gives null from literal and so false here.
        return value != null && value == -1.0;
    }

    /**
     * Whether the node holds no variable.
     */
    public static Boolean isConstantTerm(MathNode node) throws CalculationException {
        // Only variable names are looked at, so any node whose name list is empty counts as
        // constant.
        return Messages.variableNames(node).isEmpty();
    }

    // The rule families: each rewrites one node and reports whether it did.

    /**
     * Expansion rules, chosen by the flags: -(a+b) = -a-b; (ab)^n = a^n b^n; (a/b)^n = a^n/b^n;
     * (a+b)^n multiplied out; the binomial formulas (a±b)^2 = a^2±2ab+b^2.
     */
    public static BooleanNodePair applyExpansionRules(MathNode node, Flags flags, Boolean detailed) throws CalculationException {
        // Each rule below runs only while result is still null, so one call makes at most one
        // rewrite, taken in the order written.
        MathNode result = null;
        // -(a+b): every summand of a negated bracketed sum is negated, e.g. -(x+3) becomes the sum
        // of -x and -3.
        if (flags.negated && node instanceof ParenthesisNode && node.negative && Messages.isOperation(((ParenthesisNode) node).inner, "+", false, -1).flag) {
            ArrayList<MathNode> summands = new ArrayList<>();
            for (MathNode summand : ((OperatorNode) ((ParenthesisNode) node).inner).operands) {
                summands.add(colored(Messages.negate(summand)));
            }
            result = new OperatorNode(false, "+", summands, false);
        }
        TermLabelState power = powerParts(node);
        // Roots also come back as powers from powerParts, so only the "^" kind is expanded here.
        boolean exponentPower = power.isPower && power.name.equals("^");
        MathNode base = exponentPower ? Messages.unwrap(power.first) : null;
        // (3x)^2: a term with a number prefix and no exponent is rewritten as the product 3⋅x,
        // with the term's sign moved onto the prefix, so the product rule below can give 3^2⋅x^2.
        if (result == null && exponentPower && flags.lowerInclusive && base instanceof SubtermNode && ((SubtermNode) base).hasPrefix() && !((SubtermNode) base).hasExponent()) {
            // a number times a variable is a product as well
            SubtermNode term = (SubtermNode) base.copy();
            MathNode prefix = Messages.setNegative(term.prefix, term.negative);
            term.prefix = null;
            term.negative = false;
            base = new OperatorNode(false, "⋅", Lists.listOf(prefix, term), false);
        }
        // Each factor of a product, or each part of a quotient, gets a copy of the exponent, and
        // the operator and the power's sign are kept: (2x)^3 gives 2^3⋅x^3.
        if (result == null && exponentPower && (flags.lowerInclusive && Messages.isProduct(base) || flags.upperInclusive && Messages.checkFlag(base, true, 2).flag)) {
            ArrayList<MathNode> parts = new ArrayList<>();
            for (MathNode part : ((OperatorNode) base).operands) {
                parts.add(colored(new OperatorNode(false, "^", Lists.listOf(Messages.parenthesize(part), power.second.copy()), false)));
            }
            result = new OperatorNode(power.negative, ((OperatorNode) base).operator, parts, false);
        }
        Integer exponent = exponentPower ? Messages.getIntegerValue(power.second) : null;
        // Powers of sums are handled only for an exponent that getIntegerValue reads as whole and
        // for a base sum that is not negated.
        boolean sumPower = exponent != null && Messages.isOperation(base, "+", false, -1).flag && !base.negative;
        // (x-3)^2: the signs of a and b differ, so minus is true; a=x and b=3 make the middle term
        // 2⋅(x)⋅(3), which flagD multiplies to 6⋅(x). That is negated, giving x^2 + -(6x) + 9 from
        // (x)^2 and 9.
        if (result == null && flags.hasUpper && sumPower && exponent == 2 && ((OperatorNode) base).operands.size() == 2) {
            MathNode a = ((OperatorNode) base).operands.get(0), b = ((OperatorNode) base).operands.get(1);
            boolean minus = Messages.isNegative(a) != Messages.isNegative(b);
            a = Messages.setNegative(a, false);
            b = Messages.setNegative(b, false);
            MathNode middle = simplifyWithDefaults(new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 2.0), Messages.parenthesize(a), Messages.parenthesize(b)), false), new FiveFlags(false, false, false, true, false));
            // simplifyWithDefaults gives null when fewer than two numbers can be multiplied, and
            // then the plain product is used; dropOnes then removes factors of ±1 such as those of
            // (1+x)^2.
            middle = dropOnes(middle == null ? new OperatorNode(false, "⋅", Lists.listOf(new NumberNode(false, 2.0), Messages.parenthesize(a), Messages.parenthesize(b)), false) : middle);
            middle = minus ? Messages.negate(middle) : middle;
            result = new OperatorNode(false, "+", Lists.listOf(colored(square(a)), colored(middle), colored(square(b))), false);
            // A negated power keeps its sign as a negated bracket around the whole expansion.
            result = power.negative ? new ParenthesisNode(true, result, false) : result;
        }
        ArrayList<MathNode> summands = sumPower ? ((OperatorNode) base).operands : null;
        // The expansion has summands^exponent products, capped at 81: (a+b+c)^3 gives 27 terms and
        // (a+b+c)^4 gives 81, but (a+b)^7 with 128 is left alone. When hasUpper is set, a
        // two-summand square takes the binomial rule above first.
        if (result == null && flags.hasLower && sumPower && exponent >= 2 && Math.pow(summands.size(), exponent) <= 81) {
            // every product of one summand from each of the n brackets
            ArrayList<ArrayList<MathNode>> products = Lists.listOf(new ArrayList<MathNode>());
            // Each pass appends every summand to every partial product, building all ordered
            // choices, so (a+b)^2 gives a⋅a, a⋅b, b⋅a, b⋅b as four separate terms.
            for (int i = 0; i < exponent; i++) {
                ArrayList<ArrayList<MathNode>> longer = new ArrayList<>();
                for (ArrayList<MathNode> product : products) {
                    for (MathNode summand : summands) {
                        ArrayList<MathNode> factors = new ArrayList<>(product);
                        factors.add(summand.copy());
                        longer.add(factors);
                    }
                }
                products = longer;
            }
            ArrayList<MathNode> terms = new ArrayList<>();
            for (ArrayList<MathNode> product : products) {
                // normalizeSign puts the signs of the chosen factors in front of each product and
                // drops factors 1.
                terms.add(colored(normalizeSign(new OperatorNode(false, "⋅", product, false)).fTerm));
            }
            result = new OperatorNode(false, "+", terms, false);
            result = power.negative ? new ParenthesisNode(true, result, false) : result;
        }
        return result == null ? new BooleanNodePair(false, node) : new BooleanNodePair(true, result);
    }

    /**
     * The product without its factors 1 and -1 (a -1 flips the sign of the rest); a product of a
     * single factor is that factor.
     */
    private static MathNode dropOnes(MathNode node) {
        if (!Messages.isProduct(node)) return node;
        OperatorNode product = (OperatorNode) node.copy();
        boolean negative = false;
        // The loop runs from the back and stops while one factor is left, so a product of only ±1
        // keeps one: 1⋅(-1) drops the -1, keeps 1 and negates it to -1.
        for (int i = product.operands.size() - 1; i >= 0 && product.operands.size() > 1; i--) {
            Double value = literal(product.operands.get(i));
            if (value != null && Math.abs(value) == 1.0) {
                // Each removed -1 toggles the sign, so two of them cancel.
                negative ^= value < 0;
                product.operands.remove(i);
            }
        }
        MathNode result = product.operands.size() == 1 ? product.operands.get(0) : product;
        return negative ? Messages.negate(result) : result;
    }

    private static MathNode square(MathNode node) throws CalculationException {
        Double value = literal(node);
        // A literal is squared as a number (-3 and 3 both give 9); anything else becomes a
        // bracketed power of 2.
        return value != null ? new NumberNode(false, value * value) : new OperatorNode(false, "^", Lists.listOf(Messages.parenthesize(node), new NumberNode(false, 2.0)), false);
    }

    /**
     * The factors of a product in their usual order: numbers and constants first, then variables
     * and their powers by name, then the others as they stand. Products of matrices keep their order.
     */
    static MathNode orderFactors(MathNode node) {
        // Nodes marked as derivatives or integrals are returned untouched.
        if (!Messages.isProduct(node) || node.derivative || node.integral) return node;
        ArrayList<MathNode> numbers = new ArrayList<>(), others = new ArrayList<>();
        ArrayList<MathNode> named = new ArrayList<>();
        for (MathNode factor : ((OperatorNode) node).operands) {
            // A matrix anywhere among the factors leaves the whole product as it is, since
            // reordering would change its value.
            if (factor instanceof MatrixNode) return node;
            // A number in parentheses does not go with the numbers; it goes with the others.
            if (literal(factor) != null && !(factor instanceof ParenthesisNode) || factor instanceof ConstantNode) {
                numbers.add(factor);
            } else if (factor instanceof SubtermNode && literal(((SubtermNode) factor).prefix) != null && nameOf(((SubtermNode) factor).base) != null) {
                // a number in front of a variable is a factor of its own
                SubtermNode term = (SubtermNode) factor.copy();
                numbers.add(Messages.setNegative(term.prefix, term.negative));
                term.prefix = null;
                term.negative = false;
                named.add(term);
            } else if (nameOf(factor) != null) {
                named.add(factor);
            } else {
                others.add(factor);
            }
        }
        // With no numbers and fewer than two named factors there is nothing to move, and the node
        // itself is returned.
        if (numbers.isEmpty() && named.size() < 2) return node;
        // Names are compared as Java strings, so y⋅x becomes x⋅y, and uppercase names sort before
        // lowercase ones; the sort is stable, so equal names keep their order, as in x⋅x^2.
        named.sort((first, second) -> nameOf(first).compareTo(nameOf(second)));
        numbers.addAll(named);
        numbers.addAll(others);
        // the signs of the factors go in front
        return normalizeSign(new OperatorNode(false, "⋅", numbers, node.colored)).fTerm;
    }

    /**
     * The name of a variable or of the base of its power, else null.
     */
    private static String nameOf(MathNode node) {
        // x^2 and x both give "x"; roots and terms with a number prefix such as 3x give null.
        MathNode base = powerParts(node).isPower && powerParts(node).name.equals("^") ? powerParts(node).first : node;
        if (base instanceof SubtermNode && !((SubtermNode) base).hasPrefix()) base = ((SubtermNode) base).base;
        return base instanceof SymbolNode ? ((SymbolNode) base).name : null;
    }

    private static MathNode colored(MathNode node) {
        // The node is marked in place and returned, so a constructor call can be wrapped directly.
        node.setColor();
        return node;
    }

    /**
     * Power rules, chosen by the flags: a^m/a^n = a^(m-n); (a^m)^n = a^(m⋅n); a^(-n) = 1/a^n;
     * with a variable, a root of a term in it as a power, ⁿ√a = a^(1/n).
     */
    public static BooleanNodePair applyPowerRules(MathNode node, RuleFlags flags, SymbolNode variable) throws CalculationException {
        MathNode result = null;
        // a^m/a^n applies to a two-operand quotient; asPower reads a plain factor as its own first
        // power, so x^5/x gives x^((5) + -(1)).
        if (flags.flagA && Messages.checkFlag(node, false, 2).flag) {
            TermLabelState top = asPower(((OperatorNode) node).operands.get(0));
            TermLabelState bottom = asPower(((OperatorNode) node).operands.get(1));
            // Both sides must be unsigned with matching bases; number and matrix bases are
            // excluded, and asPower already refuses numbers, so 8/2 is never matched.
            if (top.isPower && bottom.isPower && !top.negative && !bottom.negative && top.first.matches(bottom.first)
                    && !(top.first instanceof NumberNode) && !(top.first instanceof MatrixNode)) {
                MathNode difference = new OperatorNode(false, "+", Lists.listOf(Messages.parenthesize(top.second), Messages.rewriteNegated(bottom.second)), false);
                result = colored(new OperatorNode(false, "^", Lists.listOf(top.first, difference), false));
            }
        }
        TermLabelState power = powerParts(node);
        boolean exponentPower = power.isPower && power.name.equals("^");
        if (result == null && flags.flagB && exponentPower) {
            TermLabelState inner = powerParts(Messages.unwrap(power.first));
            // (x^2)^3 gives x^((2)⋅(3)); the inner power must be unsigned, and the outer sign
            // stays on the result.
            if (inner.isPower && inner.name.equals("^") && !inner.negative) {
                MathNode product = new OperatorNode(false, "⋅", Lists.listOf(Messages.parenthesize(inner.second), Messages.parenthesize(power.second)), false);
                result = colored(new OperatorNode(power.negative, "^", Lists.listOf(inner.first, product), false));
            }
        }
        // Only a negative constant exponent qualifies, and matrices and a base of 0 are excluded;
        // the power's sign moves to the numerator 1.
        if (result == null && flags.flagC && exponentPower && Messages.isNegative(power.second) && power.second.isConstant()
                && !(Messages.unwrap(power.first) instanceof MatrixNode) && !isZero(power.first)) {
            MathNode positive = new OperatorNode(false, "^", Lists.listOf(power.first, Messages.setNegative(power.second, false)), false);
            // An exponent -1 turns into 1, and then the base alone becomes the denominator: x^(-1)
            // gives 1/x, not 1/x^1.
            MathNode denominator = Simplifier2.isPositiveOne(positive instanceof OperatorNode ? ((OperatorNode) positive).operands.get(1) : positive)
                    ? power.first : positive;
            result = colored(new OperatorNode(false, "÷", Lists.listOf(new NumberNode(power.negative, 1.0), denominator), false));
        }
        // A root of a term that holds the variable becomes a power of 1 over its degree: √(x+1)
        // gives (x+1)^(1/2). A numeric root such as √2 stays a root.
        if (result == null && flags.flagH && variable != null && power.isPower && !power.name.equals("^") && power.first.differentiate(variable, false).flag) {
            MathNode exponent = new OperatorNode(false, "÷", Lists.listOf(new NumberNode(false, 1.0), power.second), false);
            result = colored(new OperatorNode(power.negative, "^", Lists.listOf(Messages.parenthesize(power.first), exponent), false));
        }
        return result == null ? new BooleanNodePair(false, node) : new BooleanNodePair(true, result);
    }

    /**
     * The node as a power: a power is itself, any other node (but a root) is its own first power.
     */
    private static TermLabelState asPower(MathNode node) {
        TermLabelState power = powerParts(node);
        if (power.isPower) {
            // A root counts as a non-power with an empty kind and no exponent, so the quotient
            // rule never combines roots.
            return power.name.equals("^") ? power : new TermLabelState(false, false, "", node, null);
        }
        // A number is marked as not a power. Any other node loses its sign into the negative flag,
        // so a factor -x is later refused by the !negative checks.
        return new TermLabelState(!(node instanceof NumberNode), node.negative, "^", Messages.setNegative(node, false), new NumberNode(false, 1.0));
    }

    /**
     * Logarithm rules, chosen by the flags: log_b(b^x) = x; b^(log_b x) = x; log(a^n) = n⋅log(a);
     * log(a⋅b) = log(a)+log(b) and log(a/b) = log(a)-log(b).
     */
    public static BooleanNodePair applyLogRules(MathNode node, FlagSet2 flags) throws CalculationException {
        MathNode result = null;
        // ln has base e, log without a parameter has base 10, and log with a parameter takes its
        // first parameter as base; decomposeFunction gives first false for anything else.
        ConditionPair log = decomposeFunction(node);
        TermLabelState argument = log.first ? powerParts(Messages.unwrap(log.left)) : null;
        // log_b(b^x) = x: the result is negative when exactly one of the log and the exponent is
        // negative, so -ln(e^x) gives -x.
        if (flags.flagB && log.first && argument.isPower && argument.name.equals("^") && !argument.negative && argument.first.matches(log.right)) {
            result = colored(Messages.setNegative(argument.second.copy(), log.second != Messages.isNegative(argument.second)));
        }
        Double number = log.first ? literal(log.left) : null, base = log.first ? literal(log.right) : null;
        // Numeric logarithms need a positive argument and a positive base other than 1; a base
        // such as e, which is no number literal, is not evaluated here.
        if (result == null && flags.flagB && number != null && base != null && number > 0 && base > 0 && base != 1) {
            // a whole logarithm of numbers, log(100) = 2
            double value = Math.log(number) / Math.log(base);
            // The 1e-12 tolerance catches quotients such as log(1000)/log(10), which may come out
            // a hair below 3. log(5) is not whole and stays as it is.
            if (Math.abs(value - Math.rint(value)) < 1e-12) {
                // The sign comes from the value and from the log: log(0.01) gives a negated 2.
                result = colored(new NumberNode(log.second != value < 0, Math.abs(Math.rint(value))));
            }
        }
        TermLabelState power = powerParts(node);
        if (result == null && flags.flagC && power.isPower && power.name.equals("^")) {
            ConditionPair exponent = decomposeFunction(Messages.unwrap(power.second));
            // b^(log_b x) = x: the exponent must be an unsigned logarithm whose base matches the
            // power's base, e.g. 10^(log x) gives x. The power's sign is carried over.
            if (exponent.first && !exponent.second && exponent.right.matches(power.first)) {
                result = colored(Messages.setNegative(exponent.left.copy(), power.negative));
            }
        }
        if (result == null && flags.flagE && log.first && argument.isPower && argument.name.equals("^") && !argument.negative) {
            MathNode logarithm = withArgument(node, argument.first);
            // log(x^3) gives (3)⋅log(x), with the logarithm's sign moved onto the product.
            result = colored(new OperatorNode(log.second, "⋅", Lists.listOf(Messages.parenthesize(argument.second), Messages.setNegative(logarithm, false)), false));
        }
        MathNode inner = log.first ? Messages.unwrap(log.left) : null;
        if (result == null && flags.flagF && log.first && (Messages.isProduct(inner) || Messages.checkFlag(inner, false, 2).flag)) {
            ArrayList<MathNode> logs = new ArrayList<>();
            ArrayList<MathNode> parts = ((OperatorNode) inner).operands;
            for (int i = 0; i < parts.size(); i++) {
                MathNode part = Messages.setNegative(withArgument(node, parts.get(i)), false);
                // Every operand after the first of a quotient gives a negated log, so log(a/b)
                // becomes log(a) + -log(b), and log(a⋅b⋅c) gives a sum of three.
                logs.add(i > 0 && ((OperatorNode) inner).operator.equals("÷") ? Messages.negate(part) : part);
            }
            MathNode sum = new OperatorNode(false, "+", logs, true);
            // A negated logarithm wraps the sum in a negated bracket: -log(a⋅b) becomes -(log a +
            // log b).
            result = log.second ? new ParenthesisNode(true, sum, false) : sum;
        }
        return result == null ? new BooleanNodePair(false, node) : new BooleanNodePair(true, result);
    }

    /**
     * The logarithm with another argument.
     */
    private static MathNode withArgument(MathNode logarithm, MathNode argument) {
        // The logarithm is copied so the original node stays unchanged; callers pass only nodes
        // that decomposeFunction recognized, which are one of these two kinds.
        MathNode copy = logarithm.copy();
        if (copy instanceof FunctionCall) {
            ((FunctionCall) copy).argument = argument.copy();
        } else {
            ((ParameterFunctionNode) copy).argument = argument.copy();
        }
        return copy;
    }

    /**
     * Trigonometric rules, chosen by the flags: sin(-x) = -sin(x) and tan(-x) = -tan(x);
     * cos(-x) = cos(x); sin^2(x)+cos^2(x) = 1.
     */
    public static BooleanNodePair simplifyTrig(MathNode node, BooleanTriple2 flags) {
        // Only a function whose argument is negative is rewritten.
        if (node instanceof FunctionCall && Messages.isNegative(((FunctionCall) node).argument)) {
            FunctionCall function = (FunctionCall) node.copy();
            boolean odd = function.functionName.equals("sin") || function.functionName.equals("tan");
            if (odd && flags.first || function.functionName.equals("cos") && flags.second) {
                function.argument = Messages.setNegative(function.argument, false);
                // For sin and tan the sign flips, so -sin(-x) gives sin(x); for cos the function
                // keeps its own sign.
                function.negative = odd != function.negative;
                return new BooleanNodePair(true, colored(function));
            }
        }
        if (flags.third && Messages.isOperation(node, "+", false, -1).flag) {
            // The operands are copied into a new list, so the node's own list is not changed.
            ArrayList<MathNode> summands = new ArrayList<>(((OperatorNode) node).operands);
            for (int i = 0; i < summands.size(); i++) {
                MathNode sine = squaredArgument(summands.get(i), "sin");
                for (int j = 0; sine != null && j < summands.size(); j++) {
                    MathNode cosine = squaredArgument(summands.get(j), "cos");
                    // Only the first sin(u)^2 and cos(u)^2 pair with matching arguments is
                    // combined: sin²x + 3 + cos²x gives 1 + 3, where the sine's place takes the 1
                    // and the cosine is removed.
                    if (cosine != null && cosine.matches(sine)) {
                        summands.set(i, colored(new NumberNode(false, 1.0)));
                        summands.remove(j);
                        return new BooleanNodePair(true, Messages.joinOperands(summands, "+"));
                    }
                }
            }
        }
        return new BooleanNodePair(false, node);
    }

    /**
     * The argument u of a positive f(u)^2 for the function f, else null.
     */
    private static MathNode squaredArgument(MathNode node, String function) {
        TermLabelState power = powerParts(node);
        // The exponent must be the literal 2 and the power unsigned, so -sin(x)^2 and sin(x)^3
        // give null.
        if (!power.isPower || power.negative || !power.name.equals("^") || !isTwo(power.second)) return null;
        MathNode base = Messages.unwrap(power.first);
        return base instanceof FunctionCall && !base.negative && ((FunctionCall) base).functionName.equals(function) ? ((FunctionCall) base).argument : null;
    }

    private static boolean isTwo(MathNode node) {
        Double value = literal(node);
        return value != null && value == 2.0;
    }

    /**
     * Root rules; with the fourth flag, the largest perfect power is taken out of the root of a
     * whole number, √8 = 2√2.
     */
    public static BooleanNodePair factorRoots(MathNode node, BooleanQuad flags) throws CalculationException {
        // Terms are not treated as roots here. The radicand must be a whole number of at least 4
        // that fits in an int, since primeFactors takes an int.
        Double degree = node instanceof SubtermNode ? null : rootDegree(node);
        Double value = degree == null ? null : literal(radicand(node));
        if (!flags.flagD || value == null || value < 4 || value % 1 != 0 || value > Integer.MAX_VALUE) {
            return new BooleanNodePair(false, node);
        }
        double outside = 1, inside = 1;
        int prime = 0, count = 0;
        ArrayList<Integer> factors = Messages.primeFactors(value.intValue());
        // The appended 0 ends the last run of equal primes so that it is also counted; equal
        // primes must stand next to each other in the list.
        factors.add(0);
        for (int factor : factors) {
            if (factor != prime && prime != 0) {
                // Each prime run of length count puts prime^floor(count/degree) outside and
                // prime^(count mod degree) inside. For √72 the factors 2,2,2,3,3 give 2^1⋅3^1 = 6
                // outside and 2^1⋅3^0 = 2 inside, so √72 becomes 6√2.
                outside *= Math.pow(prime, Math.floor(count / degree));
                inside *= Math.pow(prime, count % degree.intValue());
                count = 0;
            }
            prime = factor;
            count++;
        }
        // Nothing is rewritten when no part comes out (√6) or when the root is whole, such as √36
        // with 6 outside and 1 inside; whole roots are left to extractRoot.
        if (outside == 1 || inside == 1) {
            return new BooleanNodePair(false, node);
        }
        // The copy keeps the root's kind and degree; its sign and color are cleared because the
        // sign goes on the outer term, and the outer term is marked instead.
        MathNode root = node.copy();
        root.negative = false;
        root.colored = false;
        if (root instanceof FunctionCall) {
            ((FunctionCall) root).argument = new NumberNode(false, inside);
        } else {
            ((ParameterFunctionNode) root).argument = new NumberNode(false, inside);
        }
        // ∛16 gives 2∛2: a term with 2 as prefix and the cube root of 2 as base, carrying the
        // original root's sign.
        return new BooleanNodePair(true, colored(new SubtermNode(node.negative, new NumberNode(false, outside), root, null)));
    }

    /**
     * The degree of a square or n-th root, else null.
     */
    static Double rootDegree(MathNode node) throws CalculationException {
        TermLabelState root = powerParts(node);
        if (!root.isPower || root.name.equals("^")) return null;
        Integer degree = Messages.getIntegerValue(root.second);
        // A square root reports degree 2 from powerParts. A degree that getIntegerValue cannot
        // read as whole, or one below 2, gives null.
        return degree == null || degree < 2 ? null : (double) degree;
    }

    /**
     * The number or term under a root.
     */
    static MathNode radicand(MathNode node) {
        // A copy is returned, so callers may change it without touching the root.
        return powerParts(node).first.copy();
    }

    /**
     * Neutral operands dropped, chosen by the flags: a^0 = 1; a+0 = a; 1⋅a = a; a/1 = a; 0⋅a = 0
     * and 0/a = 0; (flag G) the exponent 1 of a term. Null when nothing changed.
     */
    public static MathNode removeNeutralOperands(MathNode node, FlagSet flags) throws CalculationException {
        // The checks run in order, and the first one that applies returns.
        TermLabelState power = powerParts(node);
        // a^0 = 1 keeps the power's sign, so -x^0 gives -1; 0^0 is not rewritten.
        if (flags.flagA && power.isPower && power.name.equals("^") && isZero(power.second) && !isZero(power.first)) {
            return colored(new NumberNode(power.negative, 1.0));
        }
        if (flags.flagB && Messages.isOperation(node, "+", false, -1).flag) {
            ArrayList<MathNode> summands = new ArrayList<>();
            for (MathNode summand : ((OperatorNode) node).operands) {
                if (!isZero(summand)) summands.add(summand);
            }
            // A sum of 2 and 0 keeps only 2; when no zero was found, the rule falls through to the
            // next check.
            if (summands.size() < ((OperatorNode) node).operands.size()) {
                return Messages.joinOperands(summands, "+");
            }
        }
        if (flags.flagC && Messages.isProduct(node) && ((OperatorNode) node).operands.size() > 1) {
            MathNode product = dropOnes(node);
            // dropOnes builds a new node, so a structural match tells whether any factor ±1 was
            // removed.
            if (!product.matches(node)) return product;
        }
        if (flags.flagC && node instanceof SubtermNode && ((SubtermNode) node).hasExponent() && isPositiveOne(((SubtermNode) node).exponent)) {
            SubtermNode term = (SubtermNode) node.copy();
            term.exponent = null;
            return term;
        }
        // A term without a prefix has a null prefix, which isOne rejects. A prefix -1 flips the
        // term's sign, so a term with prefix -1 and base x gives -x.
        if (flags.flagC && node instanceof SubtermNode && isOne(((SubtermNode) node).prefix)) {
            SubtermNode term = (SubtermNode) node.copy();
            term.negative = term.negative != Messages.isNegative(term.prefix);
            term.prefix = null;
            return term;
        }
        if (flags.flagD && Messages.checkFlag(node, true, 2).flag && isOne(((OperatorNode) node).operands.get(1))) {
            MathNode numerator = ((OperatorNode) node).operands.get(0);
            // x/(-1) gives -x, and x/1 gives x.
            return isNegativeOne(((OperatorNode) node).operands.get(1)) ? Messages.negate(numerator) : numerator;
        }
        if (flags.flagE && (Messages.isProduct(node) || node instanceof SubtermNode && ((SubtermNode) node).hasPrefix())) {
            // For a term only its prefix is tested, so 0x gives 0; hasPrefix above ensures the
            // list holds no null.
            ArrayList<MathNode> factors = node instanceof SubtermNode ? Lists.listOf(((SubtermNode) node).prefix) : ((OperatorNode) node).operands;
            for (MathNode factor : factors) {
                if (isZero(factor)) return colored(new NumberNode(false, 0.0));
            }
        }
        // 0/a = 0 except when the divisor is also 0, so 0/0 stays.
        if (flags.flagE && Messages.checkFlag(node, true, 2).flag && isZero(((OperatorNode) node).operands.get(0))
                && !isZero(((OperatorNode) node).operands.get(1))) {
            return colored(new NumberNode(false, 0.0));
        }
        // The same removal of an exponent 1 as under flagC, available under flagG without the
        // other flagC rewrites.
        if (flags.flagG && node instanceof SubtermNode && ((SubtermNode) node).hasExponent() && isPositiveOne(((SubtermNode) node).exponent)) {
            SubtermNode term = (SubtermNode) node.copy();
            term.exponent = null;
            return term;
        }
        return null;
    }

    /**
     * Sign and number rules, chosen by the flags: -(-a) = a and (-a)^2 = a^2; the signs of the
     * factors of a product in front; the signs of a quotient in its numerator; the numbers of a
     * product multiplied; a/a = 1. Null when nothing changed.
     */
    public static MathNode simplifyWithDefaults(MathNode node, FiveFlags flags) throws CalculationException {
        // -(-a) = a: a negated bracket around a negative term gives that term unsigned.
        if (flags.flagA && node instanceof ParenthesisNode && node.negative && Messages.isNegative(((ParenthesisNode) node).inner)) {
            return colored(Messages.setNegative(((ParenthesisNode) node).inner, false));
        }
        TermLabelState power = powerParts(node);
        Double exponent = power.isPower && power.name.equals("^") ? literal(power.second) : null;
        // Only a literal whole exponent and a base that is not constant qualify: (-x)^3 gives the
        // negated power -(x)^3, and -(-x)^3 gives (x)^3 because the two signs cancel.
        if (flags.flagA && exponent != null && exponent % 1 == 0 && !power.first.isConstant() && Messages.isNegative(Messages.unwrap(power.first))) {
            // (-a)^n = a^n for an even n, -a^n for an odd one
            MathNode base = Messages.parenthesize(Messages.setNegative(Messages.unwrap(power.first), false));
            return colored(new OperatorNode(power.negative != (exponent % 2 != 0), "^", Lists.listOf(base, power.second.copy()), false));
        }
        if (flags.flagB && Messages.isProduct(node)) {
            TermCountPair signs = normalizeSign(node);
            // The count is above 0 only when a negative factor stands behind the first one: x⋅(-3)
            // changes, while -3⋅x is already in order and falls through.
            if (signs.count > 0) return colored(signs.fTerm);
        }
        if (flags.flagC && node instanceof OperatorNode && ((OperatorNode) node).operator.equals("÷")) {
            OperatorResult quotient = Messages.analyzeOperator((OperatorNode) node, false);
            // The quotient's signs are moved by analyzeOperator, and its result is used only when
            // it reports itself valid.
            if (quotient.valid) return colored(quotient.operator);
        }
        if (flags.flagD && Messages.isProduct(node)) {
            ArrayList<MathNode> others = new ArrayList<>();
            double product = 1;
            int numbers = 0;
            for (MathNode factor : ((OperatorNode) node).operands) {
                Double value = literal(factor);
                // All literal factors are multiplied, whether or not they are in parentheses;
                // other factors keep their order behind the product.
                if (value != null) {
                    product *= value;
                    numbers++;
                } else {
                    others.add(factor);
                }
            }
            // At least two numbers are needed, and a product that became infinite is not written
            // back: 2⋅x⋅(-3) gives -6⋅x, with the sign held in the negative flag.
            if (numbers > 1 && !MathUtils.isInfiniteValue(product)) {
                others.add(0, colored(new NumberNode(product < 0, Math.abs(product))));
                return Messages.joinOperands(others, "⋅");
            }
        }
        if (flags.flagE && Messages.checkFlag(node, true, 2).flag) {
            MathNode top = ((OperatorNode) node).operands.get(0), bottom = ((OperatorNode) node).operands.get(1);
            // Signs are ignored when the two sides are compared and then combined: (-x)/x gives
            // -1. A divisor of 0 is excluded, so 0/0 stays.
            if (!isZero(bottom) && Messages.setNegative(top, false).matches(Messages.setNegative(bottom, false))) {
                return colored(new NumberNode(Messages.isNegative(top) != Messages.isNegative(bottom), 1.0));
            }
        }
        return null;
    }

    /**
     * The sign and number rules of the flags applied to every node of the tree; null when nothing
     * changed.
     */
    public static MathNode simplifyNode(MathNode node, FiveFlags flags, Boolean detailed) throws CalculationException {
        // Slot 0 collects whether any node changed during the traversal.
        ValueArray changed = new ValueArray(new Object[]{false});
        // In post order the children are rewritten before their parent, and each node gets at most
        // one rewrite per call.
        MathNode result = Lists.traverse(node, TraversalOrder.PostOrder, (term, mode, state) -> {
            MathNode simpler = simplifyWithDefaults(term, flags);
            state.values[0] = (Boolean) state.values[0] || simpler != null;
            return new Pair<>(state, simpler == null ? term : simpler);
        }, changed);
        // The result is wrapped only when something changed; otherwise null tells the caller that
        // no rule applied.
        return (Boolean) changed.values[0] ? Messages.wrapOutput(result) : null;
    }

    /**
     * The parts of a power or root: whether it is one, its sign, its kind ("^", "sqrt", "root"),
     * the base (radicand) and the exponent (degree).
     */
    static TermLabelState powerParts(MathNode node) {
        // A term with neither prefix nor exponent stands for its base, so the base's parts are
        // used with the two signs combined; when the base is no power, the term itself is the
        // first part.
        if (node instanceof SubtermNode && !((SubtermNode) node).hasPrefix() && !((SubtermNode) node).hasExponent()) {
            // a term that is only its base: the parts of the base
            TermLabelState base = powerParts(((SubtermNode) node).base);
            base.negative = base.negative != node.negative;
            return base.isPower ? base : new TermLabelState(false, node.negative, "", node, null);
        }
        // A binary ^ operator gives its two operands as base and exponent.
        if (MathUtils.isOperator(node, "^", 2, false)) {
            return new TermLabelState(true, node.negative, "^", ((OperatorNode) node).operands.get(0), ((OperatorNode) node).operands.get(1));
        }
        // A term with an exponent but no prefix, such as x^2, is a power; one with a prefix, such
        // as 3x^2, is not.
        if (node instanceof SubtermNode && !((SubtermNode) node).hasPrefix() && ((SubtermNode) node).hasExponent()) {
            return new TermLabelState(true, node.negative, "^", ((SubtermNode) node).base, ((SubtermNode) node).exponent);
        }
        // A square root gets the degree 2 as a new number node, so callers can read every root's
        // degree the same way.
        if (node instanceof FunctionCall && ((FunctionCall) node).functionName.equals("sqrt")) {
            return new TermLabelState(true, node.negative, "sqrt", ((FunctionCall) node).argument, new NumberNode(false, 2.0));
        }
        if (node instanceof ParameterFunctionNode && ((ParameterFunctionNode) node).functionName.equals("root")) {
            return new TermLabelState(true, node.negative, "root", ((ParameterFunctionNode) node).argument, ((ParameterFunctionNode) node).parameters.get(0));
        }
        // For a non-power the node is the first part and the exponent is null, so callers must
        // check isPower before using the exponent.
        return new TermLabelState(false, node.negative, "", node, null);
    }

    /**
     * The parts of a power or root as {@link #powerParts}; the sign of a power is written into its
     * first part, so that a^1 is the first part itself.
     */
    public static TermLabelState decomposePower(MathNode node) throws CalculationException {
        TermLabelState power = powerParts(node);
        // For -x^3 the first part becomes the negated bracket -(x); the negative flag of the
        // result stays set.
        if (power.isPower && power.name.equals("^") && power.negative) {
            power.first = Messages.negate(Messages.parenthesize(power.first));
        }
        return power;
    }

    /**
     * A product with the signs of its factors in front and its factors 1 dropped; the count is the
     * number of negative factors when one of them stands behind the first, else 0.
     */
    public static TermCountPair normalizeSign(MathNode node) {
        if (!Messages.isProduct(node)) {
            return new TermCountPair(node, 0);
        }
        ArrayList<MathNode> factors = new ArrayList<>();
        int negatives = 0;
        boolean inner = false;
        ArrayList<MathNode> operands = ((OperatorNode) node).operands;
        for (int i = 0; i < operands.size(); i++) {
            MathNode factor = operands.get(i);
            // Each negative factor is counted and stripped of its sign; inner records whether any
            // of them stands behind the first factor.
            if (Messages.isNegative(factor)) {
                negatives++;
                inner = inner || i > 0;
                factor = Messages.setNegative(factor, false);
            }
            // Factors that are 1 after their sign is stripped are dropped, so a -1 counts as a
            // negative and then disappears: 2⋅(-1)⋅x gives -(2⋅x) with a count of 1.
            if (!isPositiveOne(factor)) factors.add(factor);
        }
        MathNode product = Messages.joinOperands(factors, "⋅");
        // An even number of negatives cancels: (-2)⋅(-x) gives 2⋅x.
        return new TermCountPair(negatives % 2 == 1 ? Messages.negate(product) : product, inner ? negatives : 0);
    }

    /**
     * The root of a whole number that is a perfect power, √9 = 3, or of a fraction of two such
     * numbers, √(9/4) = 3/2; null for any other node.
     */
    public static MathNode extractRoot(MathNode node) throws CalculationException {
        // Terms are excluded; a node that is no root with a degree gives null at once.
        Double degree = node instanceof SubtermNode ? null : rootDegree(node);
        if (degree == null) return null;
        FractionMatch fraction = Messages.matchFraction(radicand(node), false);
        // In a fraction both parts must be whole roots: √(9/4) gives 3/2, while √(9/2) gives null
        // and the whole radicand is not tried.
        if (fraction.matched && fraction.fraction.operands.size() == 2) {
            Long top = wholeRoot(literal(fraction.fraction.operands.get(0)), degree), bottom = wholeRoot(literal(fraction.fraction.operands.get(1)), degree);
            return top == null || bottom == null ? null : colored(new OperatorNode(node.negative, "÷",
                    Lists.listOf(new NumberNode(false, top), new NumberNode(false, bottom)), false));
        }
        Long root = wholeRoot(literal(radicand(node)), degree);
        // The root's sign carries over: -√9 gives -3.
        return root == null ? null : colored(new NumberNode(node.negative, root));
    }

    private static Long wholeRoot(Double value, double degree) {
        // Non-numbers (null), negatives and non-whole numbers give null.
        if (value == null || value < 0 || value % 1 != 0) return null;
        // The rounded root is checked by raising it back to the degree: √8 rounds 2.83 to 3, and
        // 3^2 = 9 is not 8, so null.
        long root = Math.round(Math.pow(value, 1 / degree));
        return Math.pow(root, degree) == value ? root : null;
    }

    /**
     * A logarithm's parts: whether the node is one, its sign, its name, its argument (left) and
     * base (right).
     */
    public static ConditionPair decomposeFunction(MathNode node) throws CalculationException {
        if (node instanceof FunctionCall && ((FunctionCall) node).functionName.equals("ln")) {
            // In the result the argument is the left part and the base the right part; the second
            // flag holds the logarithm's sign.
            return new ConditionPair(true, node.negative, "ln", ((FunctionCall) node).argument, new ConstantNode(false, "e"));
        }
        if (node instanceof FunctionCall && ((FunctionCall) node).functionName.equals("log")) {
            return new ConditionPair(true, node.negative, "log", ((FunctionCall) node).argument, new NumberNode(false, 10.0));
        }
        if (node instanceof ParameterFunctionNode && ((ParameterFunctionNode) node).functionName.equals("log")) {
            return new ConditionPair(true, node.negative, "log", ((ParameterFunctionNode) node).argument, ((ParameterFunctionNode) node).parameters.get(0));
        }
        // For a non-logarithm the base is null, so callers must check first before using the right
        // part.
        return new ConditionPair(false, false, "", node, null);
    }

    /**
     * The sum in one of the binomial formulas read backwards: 1 for (a+b)^2, 2 for (a-b)^2, 3 for
     * (a+b)(a-b); null when the sum has not that form.
     */
    static MathNode binomial(MathNode sum, int formula) throws CalculationException {
        ArrayList<MathNode> summands = Messages.flattenSum(Messages.unwrap(sum));
        // Formula 3 needs exactly two summands, and the squared formulas need three.
        if (summands.size() != (formula == 3 ? 2 : 3)) return null;
        for (int i = 0; i < summands.size(); i++) {
            for (int j = 0; j < summands.size(); j++) {
                // All ordered pairs of distinct summands are tried; when i equals j, b is left
                // null so the pair is skipped.
                MathNode a = squareRoot(summands.get(i)), b = i == j ? null : squareRoot(summands.get(j));
                if (a == null || b == null) continue;
                if (formula == 3) {
                    // For a difference of squares the first summand must be positive and the
                    // second negative: x^2 - 9 gives (x+3)(x+-3).
                    if (Messages.isNegative(summands.get(i)) || !Messages.isNegative(summands.get(j))) continue;
                    MathNode plus = new ParenthesisNode(false, new OperatorNode(false, "+", Lists.listOf(a, b), false), false);
                    MathNode minus = new ParenthesisNode(false, new OperatorNode(false, "+", Lists.listOf(a.copy(), Messages.negate(b)), false), false);
                    return new OperatorNode(false, "⋅", Lists.listOf(plus, minus), false);
                }
                if (Messages.isNegative(summands.get(i)) || Messages.isNegative(summands.get(j))) continue;
                // With three summands and distinct i and j, the index 3-i-j is the remaining
                // summand, which must be the middle term.
                MathNode middle = summands.get(3 - i - j);
                MathNode doubled = new OperatorNode(formula == 2, "⋅", Lists.listOf(new NumberNode(false, 2.0), a, b), false);
                // For x^2+6x+9 and formula 1, the pair x and 6x fails because √6 is not whole. The
                // pair x and 9 leaves 6x in the middle, which matches 2⋅x⋅3 by value and gives
                // (x+3)^2.
                if (sameValue(middle, doubled)) {
                    // Formula 2 negates both the expected middle term and b, so x^2-6x+9 gives
                    // (x+-3)^2.
                    MathNode second = formula == 2 ? Messages.negate(b) : b;
                    return new OperatorNode(false, "^", Lists.listOf(new OperatorNode(false, "+", Lists.listOf(a, second), false), new NumberNode(false, 2.0)), false);
                }
            }
        }
        return null;
    }

    /**
     * The positive square root of a square summand (9, x^2, 4x^2), else null.
     */
    private static MathNode squareRoot(MathNode summand) throws CalculationException {
        // The sign is stripped first, so -9 gives 3; the caller checks the signs itself.
        MathNode term = Messages.setNegative(summand, false);
        Double value = literal(term);
        if (value != null) {
            double root = Math.sqrt(value);
            // A number must have a whole square root and be above 0, so 0 gives null.
            return root % 1 == 0 && value > 0 ? new NumberNode(false, root) : null;
        }
        ArrayList<MathNode> factors = Messages.isProduct(term) ? ((OperatorNode) term).operands : Lists.listOf(term);
        // A term with a prefix is split into that prefix and the rest, so 4x^2 gives the factors 4
        // and x^2.
        if (term instanceof SubtermNode && ((SubtermNode) term).hasPrefix()) {
            SubtermNode copy = (SubtermNode) term.copy();
            MathNode prefix = copy.prefix;
            copy.prefix = null;
            factors = Lists.listOf(prefix, copy);
        }
        ArrayList<MathNode> roots = new ArrayList<>();
        for (MathNode factor : factors) {
            TermLabelState power = powerParts(factor);
            Double number = literal(factor);
            Integer exponent = power.isPower && power.name.equals("^") ? Messages.getIntegerValue(power.second) : null;
            if (number != null && Math.sqrt(number) % 1 == 0) {
                roots.add(new NumberNode(false, Math.sqrt(number)));
            } else if (exponent != null && exponent % 2 == 0 && !power.negative) {
                roots.add(exponent == 2 ? power.first.copy() : new OperatorNode(false, "^", Lists.listOf(power.first.copy(), new NumberNode(false, exponent / 2)), false));
            } else {
                return null;
            }
        }
        return Messages.normalize(Messages.joinOperands(roots, "⋅"));
    }

    /**
     * Whether two terms of at most one variable have the same values.
     */
    private static boolean sameValue(MathNode first, MathNode second) throws CalculationException {
        ArrayList<String> names = Messages.variableNames(new OperatorNode(false, "+", Lists.listOf(first, second), false));
        // With two or more variables the values are not compared, and the result is false.
        if (names.size() > 1) return false;
        // A term without variables does not depend on the name, so "x" is only used to call
        // evaluate.
        String name = names.isEmpty() ? "x" : names.get(0);
        for (double x : new double[]{-1.7, 0.3, 2.9}) {
            // Both terms are evaluated at three points with a relative tolerance of 1e-9: 6x and
            // 2⋅x⋅3 both give 1.8 at 0.3. An error from evaluate is not caught here.
            if (Math.abs(first.evaluate(name, x, null) - second.evaluate(name, x, null)) > 1e-9 * (1 + Math.abs(first.evaluate(name, x, null)))) return false;
        }
        return true;
    }

    // The steps of simplifying.

    /**
     * A rule of the simplifier: the rule class, its initial state, the slots of the state that
     * report a change, and the texts of its step.
     */
    private static final class Rule {
        final Processor processor;
        /**
         * A template for each run; generateSteps clones it so every traversal starts from the
         * initial values.
         */
        final Object[] state;
        /**
         * Indices of state slots that hold Booleans; the rule counts as having changed the term
         * when any of them is true after the traversal.
         */
        final int[] changes;
        final String title, explanation;

        Rule(Processor processor, Object[] state, int[] changes, String title, String explanation) {
            this.processor = processor;
            this.state = state;
            this.changes = changes;
            this.title = title;
            this.explanation = explanation;
        }
    }

    /**
     * Slot 0 is the change flag for most rules.
     */
    private static final int[] FIRST = {0};

    private static Rule rule(Processor processor, Object[] state, String title, String explanation) {
        return new Rule(processor, state, FIRST, title, explanation);
    }

    /**
     * The rules in the order they are tried; with expand, the rules that multiply out brackets
     * and powers of sums come last.
     */
    private static ArrayList<Rule> rules(SymbolNode variable, boolean expand) {
        // The order matters, because generateSteps stops at the first rule whose result differs in
        // LaTeX; title and explanation are keys for Messages.getString.
        ArrayList<Rule> rules = new ArrayList<>();
        // FlagPropagator reports a change through slots 0 and 1. Its state has the same shape as
        // the undefined check in generateSteps, where slots 2 and 3 mark undefined parts.
        rules.add(new Rule(new FlagPropagator(), new Object[]{false, false, false, false, variable}, new int[]{0, 1}, "general_59", "general_60"));
        rules.add(rule(new ZeroPowerRule(), new Object[]{false}, "subtermhelpers_5", "subtermhelpers_6"));
        rules.add(rule(new NonNullRule(), new Object[]{false}, "subtermhelpers_3", "subtermhelpers_4"));
        rules.add(new Rule(new SimplifyRule(), new Object[]{false, variable, false, false, false, false}, new int[]{0, 2, 5}, "subtermhelpers_1", "subtermhelpers_2"));
        rules.add(rule(new SubtractRule(), new Object[]{false}, "subtermhelpers_1", "subtermhelpers_2"));
        rules.add(rule(new NonZeroTestRule(), new Object[]{false}, "subtermhelpers_1", "subtermhelpers_2"));
        rules.add(rule(new DivideRule(), new Object[]{false}, "subtermhelpers_1", "subtermhelpers_2"));
        rules.add(rule(new ZeroCheckStep(), new Object[]{false}, "subtermhelpers_7", "subtermhelpers_8"));
        rules.add(rule(new NegationStep(), new Object[]{false}, "subtermhelpers_7", "subtermhelpers_8"));
        rules.add(rule(new BooleanRuleOne(), new Object[]{false}, "general_69", "general_70"));
        rules.add(rule(new BooleanRuleTwo(), new Object[]{false}, "general_9", "general_10"));
        rules.add(rule(new FirstTermProcessor(), new Object[]{false}, "general_57", "general_58"));
        rules.add(rule(new RootRule(), new Object[]{false}, "general_57", "general_58"));
        rules.add(rule(new ZeroTestRule(), new Object[]{false, variable}, "general_55", "general_56"));
        rules.add(rule(new TrigInverseStep(), new Object[]{false}, "general_61", "general_62"));
        rules.add(rule(new ExistsRule(), new Object[]{false}, "general_61", "general_62"));
        rules.add(rule(new ExistsRuleCopy(), new Object[]{false}, "general_61", "general_62"));
        rules.add(rule(new ZeroCheckVisitor(), new Object[]{false}, "general_61", "general_62"));
        rules.add(rule(new ConditionRule(), new Object[]{false}, "general_59", "general_60"));
        rules.add(rule(new BooleanFlagProcessor(), new Object[]{false}, "general_59", "general_60"));
        rules.add(rule(new FlagAnyProcessor(), new Object[]{false}, "general_59", "general_60"));
        rules.add(rule(new PowerRule(), new Object[]{false, variable}, "subtermhelpers_13", "subtermhelpers_14"));
        rules.add(rule(new AddRule(), new Object[]{false, variable}, "subtermhelpers_13", "subtermhelpers_14"));
        rules.add(rule(new SimplifyRule2(), new Object[]{false, variable}, "subtermhelpers_13", "subtermhelpers_14"));
        rules.add(rule(new SolveRootFlagRule(), new Object[]{false}, "general_73", "general_74"));
        rules.add(rule(new ComparisonRule(), new Object[]{false}, "subtermhelpers_13", "subtermhelpers_14"));
        rules.add(rule(new BooleanCheckRule(), new Object[]{false}, "subtermhelpers_13", "subtermhelpers_14"));
        rules.add(rule(new BooleanRuleThree(), new Object[]{false}, "general_67", "general_68"));
        rules.add(new Rule(new TermCollectionRule(), new Object[]{false, false, variable}, new int[]{0, 1}, "subtermhelpers_9", "subtermhelpers_10"));
        // The expanding rules are added only on request and stay behind every other rule.
        if (expand) {
            rules.add(rule(new ExpandStep(), new Object[]{false}, "general_53", "general_54"));
            rules.add(rule(new SimplifyFlagStep(), new Object[]{false}, "general_53", "general_54"));
            rules.add(rule(new ProductDistributor(true), new Object[]{false, variable}, "subtermhelpers_11", "subtermhelpers_12"));
        }
        return rules;
    }

    /**
     * One step of simplifying the term by the rules: the first rule that changes how the term is
     * written gives the step. With the first option brackets and powers of sums are multiplied
     * out. The flag is set when the term is undefined (a logarithm of 0, a base of 1).
     */
    public static ExpressionWithFlag2 generateSteps(MathNode node, SymbolNode variable, Boolean first, Boolean second) throws CalculationException {
        SymbolNode symbol = variable == null ? null : new SymbolNode(variable);
        // The LaTeX of the input is what each rule's result is compared against to decide whether
        // the written form changed.
        String before = node.formatLatex(false);
        ArrayList<OutputItem> steps = new ArrayList<>();
        ValueArray undefined = new ValueArray(new Object[]{false, false, false, false, symbol});
        // The rewritten tree is discarded; only slots 2 and 3 of the state are read.
        Lists.traverse(node, TraversalOrder.PostOrder, new FlagPropagator(), undefined);
        if ((Boolean) undefined.values[2] || (Boolean) undefined.values[3]) {
            steps.add(new OutputItem(Messages.getString("general_65"), null, StepType.Error, Messages.getString("general_66"), true));
            // For an undefined term the step list holds only the error item, and the node comes
            // back unchanged with the flag set.
            return new ExpressionWithFlag2(steps, node, true);
        }
        // an even root of a negative number has no real value
        ValueArray negativeRoot = new ValueArray(new Object[]{false});
        // Only roots of even degree whose radicand has a numeric value are checked: √(-4) stops
        // here, while ∛(-8) passes.
        Lists.traverse(node, TraversalOrder.PostOrder, (term, mode, state) -> {
            Double degree = term instanceof SubtermNode ? null : rootDegree(term);
            Double radicand = degree == null || degree % 2 != 0 ? null : EquationSolver.numeric(radicand(term));
            state.values[0] = (Boolean) state.values[0] || radicand != null && radicand < 0;
            return new Pair<>(state, term);
        }, negativeRoot);
        if ((Boolean) negativeRoot.values[0]) {
            steps.add(new OutputItem(Messages.getString("general_65"), null, StepType.Error, Messages.getString("cas_equations_30"), true));
            return new ExpressionWithFlag2(steps, node, true);
        }
        for (Rule rule : rules(symbol, first)) {
            // clone copies the template array, so the rule's initial values are not overwritten by
            // this run.
            ValueArray state = new ValueArray(rule.state.clone());
            MathNode result = Lists.traverse(node, TraversalOrder.PostOrder, rule.processor, state);
            boolean changed = false;
            for (int slot : rule.changes) {
                changed = changed || (Boolean) state.values[slot];
            }
            if (!changed) continue;
            result = Messages.wrapOutput(result);
            // A rule that reports a change but leaves the LaTeX as it was is skipped, and the next
            // rule is tried.
            if (result.formatLatex(false).equals(before)) continue;
            steps.add(new OutputItem(Messages.getString(rule.title), result, StepType.Text, "=", Messages.getString(rule.explanation)));
            // The step item is built first; then the marks on the returned term are cleared.
            result.clearColor();
            return new ExpressionWithFlag2(steps, result, false);
        }
        ExpressionWithFlag2 absolute = absoluteValues(node);
        // When no rule applies and there is no constant absolute value, the node comes back with
        // an empty step list and the flag unset.
        return absolute != null ? absolute : new ExpressionWithFlag2(steps, node, false);
    }

    /**
     * The terms of the sum ordered by their degree, as one step; null when it is no sum or they are
     * in order.
     */
    static ExpressionWithFlag2 sortSums(MathNode node, SymbolNode variable) throws CalculationException {
        // Only sums are sorted; a false flag from sortTerms, or an unchanged LaTeX form, gives
        // null.
        TermFlagState2 sorted = Messages.isOperation(node, "+", false, -1).flag ? ExpressionSteps.sortTerms(node, variable) : null;
        if (sorted == null || !sorted.flag) return null;
        MathNode result = Messages.wrapOutput(sorted.glyph);
        if (result.formatLatex(false).equals(node.formatLatex(false))) return null;
        ArrayList<OutputItem> steps = Lists.listOf(new OutputItem(Messages.getString("general_4"), result, StepType.Text, "=", Messages.getString("general_5")));
        return new ExpressionWithFlag2(steps, result, false);
    }

    /**
     * The absolute values of numbers written as numbers, |-3| = 3; null when there is none.
     */
    private static ExpressionWithFlag2 absoluteValues(MathNode node) throws CalculationException {
        ValueArray found = new ValueArray(new Object[]{false});
        MathNode result = Lists.traverse(node, TraversalOrder.PostOrder, (term, mode, state) -> {
            // Only an absolute value with a constant argument is evaluated, so |-3| becomes 3 and
            // |x| stays. Every such value in the tree is replaced in this one step.
            if (term instanceof FunctionCall && ((FunctionCall) term).functionName.equals("abs") && ((FunctionCall) term).argument.isConstant()) {
                // AbsRule is given a fresh two-slot state; only its node is used.
                Pair<ValueArray, MathNode> value = new AbsRule().process(term, mode, new ValueArray(new Object[]{false, false}));
                state.values[0] = true;
                return new Pair<>(state, colored(value.second));
            }
            return new Pair<>(state, term);
        }, found);
        if (!(Boolean) found.values[0]) return null;
        result = Messages.wrapOutput(result);
        ArrayList<OutputItem> steps = Lists.listOf(new OutputItem(Messages.getString("general_63"), result, StepType.Text, "=", Messages.getString("general_64")));
        result.clearColor();
        return new ExpressionWithFlag2(steps, result, false);
    }

    /**
     * What is left to do with a fraction that has no common factor to cancel: a numerator that is
     * a whole multiple of the denominator, (2x+2)/(x+1) = 2, is divided out.
     */
    public static ExpressionWithFlag2 simplifyFurther(MathNode node, Boolean first, SymbolNode variable, Boolean second) throws CalculationException {
        ArrayList<OutputItem> steps = new ArrayList<>();
        FractionMatch fraction = Messages.matchFraction(node, false);
        // A node that is no fraction, or whose fraction holds more or fewer than one variable,
        // comes back unchanged with no steps.
        if (!fraction.matched) {
            return new ExpressionWithFlag2(steps, node, false);
        }
        MathNode top = fraction.fraction.operands.get(0), bottom = fraction.fraction.operands.get(1);
        ArrayList<String> names = Messages.variableNames(fraction.fraction);
        if (names.size() != 1) {
            return new ExpressionWithFlag2(steps, node, false);
        }
        Double ratio = null;
        // The quotient is evaluated at four points. For (2x+2)/(x+1), -1.4/-0.7 at -1.7 and
        // 2.6/1.3 at 0.3 both give 2.
        for (double x : new double[]{-1.7, 0.3, 2.9, 5.3}) {
            double value;
            try {
                value = top.evaluate(names.get(0), x, null) / bottom.evaluate(names.get(0), x, null);
            } catch (CalculationException e) {
                // A failed evaluation, such as a point outside the domain, ends the check with the
                // node unchanged.
                return new ExpressionWithFlag2(steps, node, false);
            }
            // The check ends when the ratio moves by more than 1e-9 relative to the previous
            // value, or when a value is infinite.
            if (ratio != null && Math.abs(value - ratio) > 1e-9 * (1 + Math.abs(ratio)) || MathUtils.isInfiniteValue(value)) {
                return new ExpressionWithFlag2(steps, node, false);
            }
            ratio = value;
        }
        long whole = Math.round(ratio);
        // A constant ratio that is not whole, such as 0.5 for (x+1)/(2x+2), is not divided out.
        if (Math.abs(ratio - whole) > 1e-9) {
            return new ExpressionWithFlag2(steps, node, false);
        }
        // The quotient's sign is held in the negative flag: a ratio of -3 gives a negative node
        // holding 3.
        MathNode quotient = colored(new NumberNode(whole < 0, Math.abs(whole)));
        steps.add(new OutputItem(Messages.getString("general_67"), quotient, StepType.Text, "=", Messages.getString("general_68")));
        return new ExpressionWithFlag2(steps, quotient, false);
    }
}
