/*
 * Represents a matrix expression as a list of rows, each a list of cell nodes, with the row count
 * as height and the first row's length as width. Copying, term conversion, substitution, matching,
 * domain merging and color clearing all walk rows, then cells. Evaluation, coefficient extraction
 * and symbol expansion always throw. Cells are addressed as (x, y) = (column, row), so getElement
 * and setElement index rows.get(y).get(x), while vertical and useMatrixEnv choose the LaTeX
 * environment.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

public class MatrixNode extends MathNode implements Serializable {

    /**
     * Row-major storage; width is read from rows.get(0) throughout, so every row is expected to
     * have the same length.
     */
    public ArrayList<ArrayList<MathNode>> rows;
    /**
     * Only useMatrixEnv has a default; each constructor assigns vertical, and formatLatex unboxes
     * both.
     */
    public Boolean vertical, useMatrixEnv = false;

    /**
     * Builds a size x 1 column of zero cells; a size of 0 leaves the rows empty, and getDimensions
     * then reports (0, 0).
     */
    public MatrixNode(Boolean negative, Integer size)

    {
        // construct an n x 1 matrix of zeros
        ArrayList<ArrayList<MathNode>> rows = Lists.listOf();

        for (int i = 0; i < size; i++) {

            rows.add(Lists.listOf(new NumberNode(false, 0)));
        }

        this.colored = false;
        this.negative = negative;
        this.rows = new ArrayList<ArrayList<MathNode>>(rows);
        this.wrapped = false;

        vertical = false;
    }


    /**
     * Reads the cell at column x, row y without the parentheses that getElement adds for
     * multiplication.
     */
    public MathNode getCell(Integer x, Integer y) {
        return this.getElement(x, y, "");
    }


    /**
     * Returns (width, height) as (first-row length, row count); for example, a matrix with 3 rows
     * and 2 columns gives (2, 3).
     */
    public IntegerPair getDimensions() {
        return rows.size() > 0 ? new IntegerPair(rows.get(0).size(), rows.size()) : new IntegerPair(0, 0);
    }


    @Override

    public double variableIndex() {
        return 0;
    }

    /**
     * A matrix has no scalar value, so evaluation always throws CouldNotEvaluate.
     */
    @Override
    public double evaluate(String operator, double parentValue, NamedValue scopedVariable) throws CalculationException {
        operator = Lists.normalizeOperator(operator);
        throw new CalculationException(ErrorCode.CouldNotEvaluate);
    }

    /**
     * Returns the first cell, in row order, whose derivative reports the flag; if that cell yields
     * no expression, this matrix is returned instead. Otherwise the flag is true only when v
     * matches the whole matrix, and the expression is null.
     */
    @Override
    public FlaggedExpression differentiate(MathNode v, boolean symbolic) {

        for (ArrayList<MathNode> row : rows) {
            for (MathNode cell : row) {
                FlaggedExpression secondCellRet = cell.differentiate(v, symbolic);
                if (secondCellRet.flag) {
                    MathNode secondCell = secondCellRet.expression;
                    secondCell = secondCell != null ? secondCell : this;
                    return new FlaggedExpression(true, secondCell);
                }
            }
        }

        if (this.matches(v)) {
            return new FlaggedExpression(true, null);
        } else {
            return new FlaggedExpression(false, null);
        }
    }

    /**
     * Converts a copy of each cell to term form and builds a new uncolored, non-vertical matrix
     * with the same sign. The flag is true if any cell reported a change; derivative, integral and
     * useMatrixEnv are not carried over.
     */
    @Override
    public ExpressionDoubleFlag toTerm(boolean showSigns) throws CalculationException {

        ArrayList<ArrayList<MathNode>> newRows = Lists.listOf();
        for (ArrayList<MathNode> row : rows) {
            ArrayList<MathNode> newRow = new ArrayList<>();
            for (MathNode cell : row) {
                newRow.add(cell.copy());
            }
            newRows.add(newRow);
        }

        String variable = this.variable != null ? new String(this.variable) : null;
        Boolean alreadyApplied = false;
        for (int x = 0; x < newRows.size(); x++) {
            for (int y = 0; y < newRows.get(0).size(); y++) {
                ExpressionDoubleFlag secondCellRet = newRows.get(x).get(y).toTerm(showSigns);
                newRows.get(x).set(y, secondCellRet.expression);
                alreadyApplied = secondCellRet.flag ? true : alreadyApplied;
            }
        }
        MatrixNode newNode = new MatrixNode(negative, newRows, false, false);
        return new ExpressionDoubleFlag(newNode, null, alreadyApplied);
    }

    /**
     * Two matrices match when they have the same shape, every cell pair matches, and their
     * negative and derivative flags agree. Two matrices with no rows match on those flags alone,
     * and a null or non-matrix argument never matches.
     */
    @Override
    public boolean matches(MathNode nonTerm) {

        if (nonTerm == null) {
            return false;
        }
        boolean alreadyMatched = false;
        if (!(nonTerm instanceof MatrixNode)) {
            return alreadyMatched;
        }

        MatrixNode matrixNode = (MatrixNode) nonTerm;

        if (matrixNode.rows.size() == this.rows.size()) {
            if (matrixNode.rows.size() > 0) {
                if (matrixNode.rows.get(0).size() == this.rows.get(0).size()) {
                    for (int x = 0; x < matrixNode.rows.size(); x++) {
                        for (int y = 0; y < matrixNode.rows.get(0).size(); y++) {
                            if (!matrixNode.rows.get(x).get(y).matches(this.rows.get(x).get(y))) {
                                return false;
                            }
                        }
                    }
                    alreadyMatched = matrixNode.negative == this.negative && matrixNode.derivative == this.derivative;
                }
            } else if (matrixNode.negative == this.negative && matrixNode.derivative == this.derivative) {
                alreadyMatched = true;
            }
        }

        return alreadyMatched;
    }

    @Override
    public String toLatex() throws CalculationException {
        // When colored, wraps the full rendering in a \color command that uses the configured
        // highlight color.
        return this.colored ? TextBuilders.newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{").append(this.formatLatex(true)).append("}").toString() : this.formatLatex(true);
    }

    /**
     * Starts from the whole real line with open infinite endpoints, named after the context symbol
     * if one is given, then merges in each cell's domain.
     */
    @Override
    public Range getDomain(SymbolNode parseContext) throws CalculationException {
        parseContext = parseContext == null ? null : new SymbolNode(parseContext);


        Range rangeNums = new Range(parseContext == null ? null : parseContext.name, NumberSet.Real, Lists.listOf(new ValueFlag(new NumericTerm(Double.NEGATIVE_INFINITY, null), false)), Lists.listOf(new ValueFlag(new NumericTerm(Double.POSITIVE_INFINITY, null), false)), Lists.listOf());
        for (int x = 0; x < this.rows.size(); x++) {
            for (int y = 0; y < this.rows.get(x).size(); y++) {
                rangeNums.merge(this.rows.get(x).get(y).getDomain(parseContext));
            }
        }

        return rangeNums;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Clears color on the matrix and on every cell, whereas setColor marks only the matrix itself.
     */
    @Override
    public void clearColor() {
        this.colored = false;
        for (int x = 0; x < this.rows.size(); x++) {
            for (int y = 0; y < this.rows.get(x).size(); y++) {
                this.rows.get(x).get(y).clearColor();
            }
        }
    }

    @Override
    public void setColor() {
        this.colored = true;
    }

    /**
     * Puts the given rows in a new outer list but shares the inner row lists with the caller; a
     * null rows argument leaves rows null.
     */
    public MatrixNode(Boolean negative, ArrayList<ArrayList<MathNode>> rows, Boolean colored, Boolean vertical) {

        this.colored = colored;
        this.negative = negative;
        this.rows = rows == null ? null : new ArrayList<>(rows);

        this.wrapped = false;
        this.vertical = vertical;

    }

    /**
     * A matrix that matches originalNode is replaced outright. Otherwise each cell of a deep copy
     * is substituted with derivative checking off, and the result is wrapped by wrapWithFlags only
     * when checkDerivative is set.
     */
    @Override
    public MathNode substitute(MathNode originalNode, MathNode replacingNode, boolean checkDerivative) throws CalculationException {
        MatrixNode newMatrix = new MatrixNode(this);
        MathNode newNode = newMatrix;
        if (this.matches(originalNode)) {
            return replacingNode;
        }

        for (int x = 0; x < newMatrix.rows.size(); x++) {
            for (int y = 0; y < newMatrix.rows.get(x).size(); y++) {

                newMatrix.rows.get(x).set(y, newMatrix.rows.get(x).get(y).substitute(originalNode, replacingNode, false));
            }
        }

        if (checkDerivative) {
            newNode = Messages.wrapWithFlags(newNode, true, false, false).expression;
        }
        return newNode;
    }


    /**
     * Deep copy: every cell is copied, and every node attribute, including vertical, useMatrixEnv,
     * variable and kind, is carried over.
     */
    public MatrixNode(MatrixNode matrixNode) {

        ArrayList<ArrayList<MathNode>> newRows = Lists.listOf();
        for (ArrayList<MathNode> row : matrixNode.rows) {
            ArrayList<MathNode> newRow = new ArrayList<>();
            for (MathNode cell : row) {
                newRow.add(cell.copy());
            }
            newRows.add(newRow);
        }
        this.vertical = matrixNode.vertical;
        this.useMatrixEnv = matrixNode.useMatrixEnv;
        this.rows = newRows;
        this.colored = matrixNode.colored;
        this.negative = matrixNode.negative;
        this.wrapped = matrixNode.wrapped;
        this.integral = matrixNode.integral;
        this.variable = matrixNode.variable == null ? null : new String(matrixNode.variable);
        this.derivative = matrixNode.derivative;
        this.kind = matrixNode.kind;
    }

    /**
     * True for a matrix one column wide with at least one row; for example, dimensions (1, 3)
     * qualify.
     */
    public Boolean isColumnVector() {
        IntegerPair ret = this.getDimensions();

        return ret.first == 1 && ret.second >= 1;
    }

    /**
     * Returns the cell at column x, row y, and ends the process with status 6 if an index is not
     * below the matching dimension. For the "⋅" operator a negative cell is wrapped in
     * parentheses, so it renders as (-b) inside a product.
     */
    public MathNode getElement(Integer x, Integer y, String operator) {
        if (!(x < this.getDimensions().first && y < this.getDimensions().second)) {
            System.exit(6);
            return null;
        }

        if (operator.equals("⋅")) {

            return Messages.isNegative(this.rows.get(y).get(x)) ? new ParenthesisNode(false, this.rows.get(y).get(x), false) : this.rows.get(y).get(x);
        } else {
            return this.rows.get(y).get(x);
        }
    }


    /**
     * Replaces the cell at column x, row y, and ends the process with status 9 if an index is out
     * of range.
     */
    public void setElement(Integer x, Integer y, MathNode element) {
        if (!(x < this.getDimensions().first && y < this.getDimensions().second)) {
            System.exit(9);
            return;
        }

        this.rows.get(y).set(x, element);
    }

    /**
     * A matrix has no coefficients, so this always throws MatrixFoundWhenNotExpected, whatever the
     * context.
     */
    @Override
    public StepTermPair getCoefficients(SymbolNode parseContext) throws CalculationException {
        if (parseContext != null) {
            boolean colored = parseContext.colored;
            boolean negative = parseContext.negative;
            new String(parseContext.name);
            boolean wrapped = parseContext.wrapped;
            boolean integral = parseContext.integral;
            if (parseContext.variable != null) {
                new String(parseContext.variable);
            }
            boolean derivative = parseContext.derivative;
            ExpressionKind kind = parseContext.kind;
        }
        throw new CalculationException(ErrorCode.MatrixFoundWhenNotExpected);
    }

    /**
     * A matrix cannot be expanded against a symbol, so this always throws
     * MatrixFoundWhenNotExpected.
     */
    @Override
    public StepTermFlag expandSymbol(SymbolNode symbolNode) throws CalculationException {
        if (symbolNode != null) {
            boolean colored = symbolNode.colored;
            boolean negative = symbolNode.negative;
            new String(symbolNode.name);
            boolean wrapped = symbolNode.wrapped;
            boolean integral = symbolNode.integral;
            if (symbolNode.variable != null) {
                new String(symbolNode.variable);
            }
            boolean derivative = symbolNode.derivative;
            ExpressionKind kind = symbolNode.kind;
        }
        throw new CalculationException(ErrorCode.MatrixFoundWhenNotExpected);
    }


    /**
     * Prints rows x columns, the reverse of getDimensions' order; for example, a negative
     * derivative matrix with 3 rows and 2 columns prints MatrixNode'(-3 x 2). It reads
     * rows.get(0), so a matrix with no rows throws here.
     */
    @Override
    public String toString() {
        return TextBuilders.newBuilderWith("MatrixNode").append(derivative ? "'" : "").append(integral ? "$" : "").append("(").append(negative ? "-" : "").append(this.rows.size()).append(" x ").append(this.rows.get(0).size()).append(")").toString();
    }


    /**
     * Uses equals because the dimensions are boxed; an empty matrix counts as square.
     */
    public Boolean isSquare() {
        return this.getDimensions().first.equals(this.getDimensions().second);
    }

    /**
     * Joins the cells of a row with & and joins rows with \\ followed by a space, with no trailing
     * separator, so cells a, b, c, d give a&b\\ c&d. When full is true each cell renders through
     * toLatex, so its color applies; otherwise it uses formatLatex(false).
     */
    @Override
    public String formatLatex(boolean full) throws CalculationException {

        String contents = "";

        for (int i = 0; i < this.rows.size(); i++) {

            for (int k = 0; k < this.rows.get(i).size(); k++) {
                String end = "&";

                contents = TextBuilders.newBuilderWith(contents).append(!full ? this.rows.get(i).get(k).formatLatex(full) : this.rows.get(i).get(k).toLatex()).append(k == this.rows.get(i).size() - 1 ? "" : end).toString();
            }
            String end = "\\\\ ";
            contents = TextBuilders.newBuilderWith(contents)
                    .append(i == this.rows.size() - 1 ? "" : end).toString();
        }

        // vertical selects vmatrix, otherwise pmatrix, and useMatrixEnv overrides both with
        // matrix. When vertical is set and the determinant setting is on, the output is "det"
        // followed by pmatrix, which wins over useMatrixEnv.
        String type = this.vertical ? "vmatrix" : "pmatrix";
        type = this.useMatrixEnv ? "matrix" : type;
        String det = this.vertical && GlobalFlags.instance.showDeterminant ? "det" : "";
        type = this.vertical && GlobalFlags.instance.showDeterminant ? "pmatrix" : type;

        StringBuilder b = new StringBuilder();
        // A negative matrix gets a leading minus, placed before any det prefix.
        TextBuilders.appendFour(b, this.negative ? "-" : "", det, "\\begin{", type);
        TextBuilders.appendFour(b, "}", contents, "\\end{", type);
        return b.append("}").toString();
    }

    public PointList toVector() {
        // Collects the first column from top to bottom; a 3 x 1 column vector yields its three
        // entries.
        ArrayList<MathNode> arr = Lists.listOf();
        for (int i = 0; i < this.getDimensions().second; i++) {
            arr.add(this.getCell(0, i));
        }
        return new PointList(arr);
    }
}
