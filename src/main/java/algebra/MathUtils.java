/*
 * Static helpers for formatting numbers, testing MathNode trees and parsing LaTeX input. Display
 * formatting runs formatDecimal or toDisplayString into formatWithDigits, which rounds through
 * roundToSignificant and adjustDigits. Tree tests walk the node in pre-order with Lists.traverse
 * and a Processor that writes a Boolean into slot 0 of a ValueArray, and the caller reads that
 * slot back afterwards. String tests tokenize with LatexParser, hand the tokens to
 * ExpressionSteps, and turn a CalculationException into false or Dimension.Invalid; the only
 * outside state read is Settings3.instance.precision.
 */
package algebra;

import java.util.ArrayList;

public class MathUtils {
    /**
     * Rounds the value, then renders it in one of three ways. A whole result prints as a long. A
     * non-whole result prints through Double's string form, with the decimal point swapped for the
     * DIVIDERCOMMA message. A result in exponent form becomes a LaTeX mantissa times a power of
     * ten. Here isFinite means whole, so 3.0 gives "3", while 2.5 gives "2", then the divider,
     * then "5".
     */
    public static String formatWithDigits(double original, boolean adaptive, double digits) throws CalculationException {
        // A digits value of -1 selects the configured precision.
        digits = (digits == -1) ? Settings3.instance.precision : digits;
        double rounded = MathUtils.roundToSignificant(original, digits, adaptive);
        if (!MathUtils.isFinite(rounded)) {
            String result = "" + rounded;
            if (!result.contains("E")) return result.replace(".", Messages.getMessage("DIVIDERCOMMA"));
            String[] splitResult = result.split("E");

            if (splitResult.length < 2) throw new CalculationException(ErrorCode.NumberRenderingFailed);
            // A string such as 1.5E-4 becomes 1.5\times 10^{-4}; any plus sign in the exponent is
            // dropped.
            return splitResult[0] + "\\times 10^{" + splitResult[1].replace("+", "") + "}";
        }
        // Whole values print without a trailing ".0".
        return ((long) rounded) + "";
    }

    /**
     * True only when four things hold: the tree has no matrix, no node has its derivative or
     * integral flag set, there is no "int" parameter function, and the root is not a RelationNode.
     * A null expression gives false.
     */
    public static Boolean isSimpleExpression(MathNode expr) throws CalculationException {
        Boolean containsMatrix = MathUtils.containsMatrix(expr);
        if (containsMatrix) return false;
        Boolean result = false;
        if (expr != null) {
            ValueArray parameters = new ValueArray(new Object[]{true});
            // Both fields are false here, so ParityMatchVisitor clears slot 0 on any node with
            // either flag set.
            Processor visitor = new ParityMatchVisitor(result, result);
            Lists.traverse(expr, TraversalOrder.PreOrder, visitor, parameters);
            result = (Boolean) parameters.values[0];
        }
        if (!result) return false;
        return !(expr instanceof RelationNode);
    }

    /**
     * Measures the matrix by the length of its first row and by its row count, copying every cell
     * on the way. True only when both lie in 2 to 5, so 3 by 4 passes, while 1 by 3 or an empty
     * matrix (sized 0 by 0) fails.
     */
    public static Boolean isSupportedMatrixSize(MatrixNode matrix) {
        boolean result = false;
        ArrayList<ArrayList<MathNode>> copy = Lists.newList();
        for (ArrayList<MathNode> row : matrix.rows) {
            ArrayList<MathNode> copyRow = new ArrayList<>();
            for (MathNode element : row) {
                copyRow.add(element.copy());
            }
            copy.add(copyRow);
        }
        String msg = matrix.variable != null ? new String(matrix.variable) : null;

        IntegerPair dimension = copy.size() > 0 ? new IntegerPair(copy.get(0).size(), copy.size()) : new IntegerPair(0, 0);
        result = (2 <= dimension.first && dimension.first <= 5 && 2 <= dimension.second && dimension.second <= 5);
        return result;
    }

    /**
     * Returns the flag from ExpressionSteps.collectLikeTerms, called with 2.0 and fixed options;
     * null gives false.
     */
    public static Boolean isSquare(MathNode node) throws CalculationException {
        if (node == null) return false;
        FlagTermListState result = ExpressionSteps.collectLikeTerms(node, 2.0, false, true, false, true);
        return result.flag;
    }

    /**
     * Rounds to a number of places after the decimal point. In adaptive mode, adjustDigits may
     * raise that number for small values.
     */
    public static double roundToSignificant(double original, double digitsRequested, boolean adaptive) {
        // A value that is not a finite number comes back as it is.
        if (!Double.isFinite(original)) return original;

        double result, digits = digitsRequested;
        digits = MathUtils.adjustDigits(original, digits, adaptive);

        // Beyond the long range of Math.round for original times factor, the large-number way.
        if (Math.abs(original) * Math.pow(10, digits) <= Long.MAX_VALUE) {
            double factor = Math.pow(10, digits);
            // For example, 3.14159 at 2 places scales to 314.159, rounds to 314, and divides back
            // to 3.14.
            result = Math.round(original * factor) / factor;
        } // for large numbers
        else {
            // split off the power of ten and round the remaining mantissa
            double zeroCount = Math.floor(logBase(Math.abs(original), 10));
            // Below 10 these many digits are past a double's own, so nothing is rounded.
            if (zeroCount <= 0) return original;
            // For example, 1.23456E20 at 2 places passes the long range, so zeroCount is 20, the
            // mantissa 1.23456 rounds to 1.23, and the result is 1.23E20.
            result = Math.pow(10, zeroCount) * MathUtils.roundToSignificant(original / Math.pow(10, zeroCount), digits, true);
        }
        return result;
    }

    public static String toDisplayString(double original) throws CalculationException {
        return MathUtils.formatDecimal(original);
    }

    public static String formatDecimal(double value) throws CalculationException {
        return MathUtils.formatWithDigits(value, true, -1);
    }

    /**
     * True when candidate occurs in text starting at offset, compared char by char; too few
     * characters left after offset gives false.
     */
    public static boolean matchesAt(String text, String candidate, int offset) {
        if (text.length() - offset < candidate.length()) return false;
        for (int i = 0; i < candidate.length(); i++) {
            if (text.charAt(offset + i) != candidate.charAt(i)) return false;
        }
        return true;
    }

    public static TokenList wrapPower(Token base, ArrayList<Token> exponent) {
        ArrayList<Token> wrappedBase = new ArrayList<>();
        wrappedBase.add(base);
        return MathUtils.buildPower(wrappedBase, exponent);
    }

    /**
     * A null exponent gives null, and an empty one returns the base alone. Otherwise the result is
     * base ^ ( exponent ), so base x with exponent 2 yields the tokens x, ^, (, 2, ).
     */
    public static TokenList buildPower(ArrayList<Token> base, ArrayList<Token> exponent) {
        if (exponent == null) return null;
        if (exponent.size() == 0) return new TokenList(base);
        ArrayList<Token> result = new ArrayList<>();
        result.addAll(base);
        result.add(new OperatorToken("^"));
        result.add(new OpenParenthesisToken("("));
        result.addAll(exponent);
        result.add(new ClosedParenthesisToken(")"));
        return new TokenList(result);
    }

    /**
     * True for either infinity or NaN; the value must not be null.
     */
    public static boolean isInfiniteValue(Double value) {
        boolean res = value.equals(Double.POSITIVE_INFINITY) || value.equals(Double.NEGATIVE_INFINITY)
                || value.isNaN() || value.isInfinite();
        return res;
    }

    /**
     * Slot 0 starts false and the visitor only ever sets it to true, so one MatrixNode anywhere
     * decides the answer; null gives false.
     */
    public static Boolean containsMatrix(MathNode node) throws CalculationException {
        if (node == null) return false;
        Boolean result = false;
        ValueArray arg = new ValueArray(new Object[]{result});
        final Processor visitor = new Processor() {
            @Override
            public Pair<ValueArray, MathNode> process(MathNode input, DivisionMode mode, ValueArray args) {
                Boolean value = (Boolean) args.values[0];
                args.values[0] = input instanceof MatrixNode ? true : value;
                return new Pair<>(args, input);
            }
        };
        Lists.traverse(node, TraversalOrder.PreOrder, visitor, arg);
        result = (Boolean) arg.values[0];
        return result;
    }

    /**
     * The result depends on the declaration order of Dimension, since the mapping goes by ordinal.
     */
    public static Integer classifyType(String input) {
        Dimension target = Dimension.Invalid;
        Dimension outputType = MathUtils.parseType(input, target);
        // the first two dimension kinds map to 2 and 3
        switch (outputType.ordinal()) {
            case 0:
                return 2;
            case 1:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * In adaptive mode, adds places while 10 to the minus digits still exceeds the magnitude, so
     * at least one leading digit survives rounding. For example, 0.00042 at 2 places stops at 4,
     * because 0.0001 is below it. Zero skips the loop.
     */
    public static double adjustDigits(double original, double digits, boolean adaptive) {
        if (adaptive) {
            double absOriginal = Math.abs(original);
            while (Math.pow(10, -1 * digits) > absOriginal && absOriginal > 0) {
                digits++;
            }
        }
        return digits;
    }

    public static Boolean isIdentity(MathNode node) {
        if (node == null) return false;
        return node.isConstant();
    }

    /**
     * True when the magnitude, scaled by 10 to the digits, still has a fraction; 1.234 at 2 places
     * scales to 123.4, so the result is true.
     */
    public static boolean hasFractionalDigits(double digits, double value) {
        double factor = Math.pow(10, digits);
        double product = Math.abs(value) * factor;
        double remainder = product - Math.floor(product);
        return remainder != 0;
    }

    /**
     * Returns the name x from a d ÷ (d ⋅ x) form. That means a binary division whose numerator is
     * the symbol d and whose denominator is a binary product of symbols, one of them named d. Both
     * d⋅x and x⋅d give "x". A d⋅d product, a lone symbol denominator, or any non-symbol factor
     * gives null.
     */
    public static String extractDivisor(MathNode node) {
        MathNode unwrapped = Messages.unwrap(node);
        if (!MathUtils.isOperator(unwrapped, "÷", 2, false)) return null;
        OperatorNode division = (OperatorNode) unwrapped;
        MathNode numerator = Messages.unwrap(division.operands.get(0));
        MathNode denominator = Messages.unwrap(division.operands.get(1));

        String denominatorName = null;
        Boolean denominatorAllD = false;
        if (MathUtils.isOperator(denominator, "⋅", 2, false)) {
            OperatorNode product = (OperatorNode) denominator;
            for (int i = 0; i < product.operands.size(); i++) {
                if (!(product.operands.get(i) instanceof SymbolNode)) return null;
                SymbolNode factor = (SymbolNode) (Messages.unwrap(product.operands.get(i)));
                denominatorAllD = "d".equals(factor.name) ? true : denominatorAllD;
                denominatorName = !"d".equals(factor.name) ? factor.name : denominatorName;
            }
        }
        Boolean numeratorIsD =
                (numerator instanceof SymbolNode) && ((SymbolNode) numerator).name.equals("d");

        if (!numeratorIsD || !denominatorAllD || denominatorName == null) return null;
        return denominatorName;
    }

    public static Boolean isEquation(MathNode node) {
        if (node == null) return false;
        if (!(node instanceof RelationNode)) return false;
        if (!((RelationNode) node).operator.equals("=")) return false; // not equation
        return true;
    }

    /**
     * True only for a binary ÷ of two NumberNode operands, such as 6 ÷ 3; 6 ÷ x gives false.
     */
    public static Boolean isDivision(MathNode node) {
        if (node == null) return false;
        if (node instanceof OperatorNode) {
            OperatorNode op = (OperatorNode) node;
            return op.operands.size() == 2 && (op.operands.get(0) instanceof NumberNode) && (op.operands.get(1)
                    instanceof NumberNode) && op.operator.equals("÷");
        }
        return false;
    }

    /**
     * Null input, or a parse that isSimpleExpression rejects, gives null; otherwise the parsed
     * tree is rendered as LaTeX.
     */
    public static String parseAndRender(String input, Boolean triggerSteps) throws CalculationException {
        if (input == null) return null;
        MathNode parsed = Lists.parse(input, triggerSteps);
        if (!MathUtils.isSimpleExpression(parsed)) return null;
        return parsed.formatLatex(false);
    }

    /**
     * Passes values equal to their floor, other than positive infinity, so 3.0 passes while 2.5
     * and NaN fail; the value must not be null.
     */
    public static boolean isFinite(Double value) {
        return !value.equals(Double.POSITIVE_INFINITY) && !value.isNaN() && Math.floor(value) == value;
    }

    /**
     * Matches an OperatorNode by symbol. A non-negative arg also demands exactly that many
     * operands, while a negative one skips the count. When payAttentionToErrorMsg is set, any
     * operand containing an error rejects the match.
     */
    public static Boolean isOperator(MathNode node, String symbol, Integer arg, Boolean payAttentionToErrorMsg) {
        if (node == null) return false;
        if (!(node instanceof OperatorNode)) return false;
        OperatorNode op = (OperatorNode) node;

        if (!op.operator.equals(symbol)) return false;
        if (arg >= 0 && op.operands.size() != arg) return false;

        if (payAttentionToErrorMsg) {
            for (MathNode child : op.operands) {
                if (Messages.containsError(child)) return false;
            }
        }
        return true;
    }

    /**
     * True when the LaTeX tokenizes and ExpressionSteps.firstParse returns a result; only a
     * CalculationException is turned into false.
     */
    public static Boolean isParsable(String input) {
        if (input == null) return false;
        try {
            ArrayList<Token> parsed = LatexParser.tokenize(input, true);
            StepSource pair = ExpressionSteps.firstParse(parsed);
            if (pair == null) return false;
            return true;
        } catch (CalculationException ex) {
            return false;
        }
    }

    /**
     * With target Invalid, returns whatever dimension the parsed groups report. Otherwise it
     * returns target on a match and Invalid on a mismatch. Null input, a null parse, or a
     * CalculationException also gives Invalid.
     */
    public static Dimension parseType(String input, Dimension target) {
        Dimension output = Dimension.Invalid;
        if (input == null) return output;
        try {
            ArrayList<Token> tokens = LatexParser.tokenize(input, true);
            PointList pointForm = ExpressionSteps.parseGroups(tokens);
            if (pointForm == null) return output;

            output = pointForm.getDimension();

            if (target != Dimension.Invalid) return (output == target ? output : Dimension.Invalid);
            else return output;
        } catch (CalculationException ex) {
            return output;
        }
    }

    /**
     * Uses the whole-number test, so 2.5 or NaN gives true and 3.0 gives false.
     */
    public static Boolean isSquareNonIntegerLiteral(MathNode node) {
        if (node == null) return false;
        if (!(node instanceof NumberNode)) return false;
        return !MathUtils.isFinite(((NumberNode) node).value);
    }

    /**
     * Accepts only NumberNodes whose value, evaluated at x = 0, passes the whole-number test. Then
     * lessZero takes priority and asks for a negative value; failing that, lessEqualsZero asks for
     * value >= 0; otherwise the value must be positive.
     */
    public static Boolean isSignConstrained(MathNode node, Boolean lessZero, Boolean lessEqualsZero) throws CalculationException {
        if (node == null) return false;
        if (!(node instanceof NumberNode)) return false;
        Double value = node.evaluate("x", 0.0, null);
        if (!MathUtils.isFinite(value)) return false;
        return lessZero ? !(value >= 0) :
                lessEqualsZero ? (value >= 0) : value > 0;
    }

    /**
     * Checks the root's own derivative and integral flags, but checks the whole tree for matrices.
     */
    public static Boolean isNotTrivial(MathNode node) throws CalculationException {
        if (node == null) return false;
        return !node.derivative && !node.integral && !MathUtils.containsMatrix(node);
    }

    /**
     * Same flow as parseType, using the labeled-formula parse and its form.
     */
    public static Dimension parseSolutionType(String input, Dimension target) {
        Dimension output = Dimension.Invalid;
        if (input == null) return output;
        try {
            ArrayList<Token> tokens = LatexParser.tokenize(input, true);
            StraightForm straightForm = ExpressionSteps.parseLabeledFormula(tokens);
            if (straightForm == null) return output;

            output = straightForm.getForm();

            if (target != Dimension.Invalid) return (output == target ? output : Dimension.Invalid);
            else return output;
        } catch (CalculationException ex) {
            return output;
        }
    }

    /**
     * Returns the node's derivative flag; null gives false.
     */
    public static Boolean hasNegation(MathNode node) {
        if (node == null) return false;
        return node.derivative;
    }

    public static Boolean isSquareMatrix(MathNode node) {
        if (node == null) return false;
        if (!(node instanceof MatrixNode)) return false;
        MatrixNode matrix = (MatrixNode) node;
        return matrix.isColumnVector();
    }

    /**
     * Evaluates the NumberNode at x = 0. Zero is rejected unless zeroAsInteger is set, and the
     * value must then pass the whole-number test, so 4 passes and 4.5 fails.
     */
    public static Boolean isNonZeroLiteral(MathNode node, Boolean zeroAsInteger) throws CalculationException {
        if (node == null) return false;
        if (!(node instanceof NumberNode)) return false;
        Double value = node.evaluate("x", 0.0, null);
        if (!(zeroAsInteger || value != 0)) return false;
        return MathUtils.isFinite(value);
    }

    /**
     * Change of base through natural logs; with base 10, a zero value gives -Infinity and a
     * negative one NaN.
     */
    public static double logBase(double value, double base) {
        return Math.log(value) / Math.log(base);
    }

    // Reads a bracketed group starting at offset; returns its tokens and the number of characters consumed.
    public static Pair<ArrayList<Token>, Integer> parseBracketed(String input, int offset, BracketStyle source) {
        // Square and curly groups open and close on their own brackets, while the subscript and
        // superscript kinds open on _ or ^ and end on a closing brace.
        char openSymbol, closedSymbol;
        switch (source.ordinal()) {
            case 0:
                openSymbol = '[';
                closedSymbol = ']';
                break;
            case 1:
                openSymbol = '{';
                closedSymbol = '}';
                break;
            case 2:
                openSymbol = '_';
                closedSymbol = '}';
                break;
            case 3:
                openSymbol = '^';
                closedSymbol = '}';
                break;
            default:
                return null;
        }
        String symbol = "";
        Boolean open = false;
        // innerCounter tracks bracket depth across both bracket kinds. spaces counts the blanks
        // skipped before the group, so they join the consumed count.
        int index = offset, innerCounter = 0, spaces = 0;
        while (index < input.length()) {
            char current = input.charAt(index);
            if (current == ' ' && !open) {
                index++;
                spaces++;
                continue;
            }
            if (innerCounter == 0) {
                if (current == openSymbol) {
                    // For _ or ^, the group after the marker is read as a curly group, and the
                    // marker plus the skipped spaces are added to its count, so _{x} consumes 4.
                    if (source == BracketStyle.Subscript || source == BracketStyle.Superscript) {
                        Pair<ArrayList<Token>, Integer> parsed = MathUtils.parseBracketed(input, index + 1, BracketStyle.CurlyBrackets);
                        if (parsed != null && parsed.second != null) parsed.second = parsed.second + spaces + 1;
                        return parsed;
                    }

                    open = true;
                }
                if (current == '[' || current == '{') {
                    innerCounter++;
                    index++;
                    continue;
                }
                if ((current == ']' || current == '}')) {
                    innerCounter--;
                    index++;
                    continue;
                }
                if (source == BracketStyle.Subscript || source == BracketStyle.Superscript) {
                    if (current == '_' || current == '^') {
                        index++;
                        continue;
                    }
                }
                // Any other character before the group opens yields an empty token list that
                // consumes nothing.
                return new Pair<>(new ArrayList<>(), 0);
            }

            // The closing bracket at depth 1 is left out, so {a{b}} collects a{b}; spaces inside
            // the group are kept.
            if (open && !(current == closedSymbol && innerCounter == 1)) symbol += current;

            if (current == '[' || current == '{') {
                innerCounter++;
            } else if (current == ']' || current == '}') {
                innerCounter--;
            }

            index++;

            if (open && innerCounter == 0) break;
        }
        try {
            // The count adds 2 for the outer brackets, so {ab} yields the tokens of ab and
            // consumes 4; any tokenizer exception gives null.
            return symbol.length() == 0 ? new Pair<>(new ArrayList<>(), 0) : new Pair<>(LatexParser.tokenize(symbol, true), symbol.length() + 2 + spaces);
        } catch (Exception e) {
            return null;
        }
    }

    public static double roundTo(double value, double digits) {
        return MathUtils.roundToSignificant(value, digits, true);
    }

    /**
     * Whether the node is a column vector.
     */
    public static Boolean isVector(MathNode node) {
        return node instanceof MatrixNode && ((MatrixNode) node).isColumnVector();
    }

    /**
     * Whether every cell of the matrix is a constant.
     */
    public static Boolean isNumericMatrix(MatrixNode matrix) {
        // A matrix with no cells gives true.
        for (ArrayList<MathNode> row : matrix.rows) {
            for (MathNode cell : row) {
                if (!cell.isConstant()) return false;
            }
        }
        return true;
    }
}
