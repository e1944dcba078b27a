package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

/**
 * {@code UnitUtils} is a utility class in the {@code algebra} package,
 * providing static helper methods for symbolic and numerical operations
 * on mathematical expressions, such as symbolic determinants, polynomial
 * division with solution steps and number formatting.
 *
 * @see MathNode
 * @see MatrixNode
 * @see OutputItem
 * @see StepAndTerm
 */
public class UnitUtils {
    /**
     * Combines a base term with a power expression.
     * If a term exists, returns {@code base ^ power} multiplied by the term.
     */
    public static MathNode combinePowerTerm(EvaluationResult po) {
        Boolean renderLatex = po.flag;
        MathNode TPPTerm = po.left;
        SymbolNode TPPbase = po.context;
        MathNode powerNode = null;
        if (po.right == null) {
            // Without a power, the result is the base alone, wrapped in a SubtermNode.
            powerNode = new SubtermNode(false, null, TPPbase, null);
        } else {
            powerNode = new OperatorNode(false, "^", Expressions.a(TPPbase, po.right), false);
        }

        if (TPPTerm != null) {
            // When a term is present, it is placed in front of the power in the product.
            powerNode = new OperatorNode(false, "\u22c5", Expressions.a(TPPTerm, powerNode), false);
        }
        return Messages.l0(powerNode, renderLatex);
    }
    /**
     * Calculates the determinant of a square matrix symbolically.
     * Supports 2x2, 3x3, and general cases (via cofactor expansion along column {@code mNum};
     * with {@code mCompile} other than -1 only the cofactor term of that row is returned).
     * The result may contain variables or symbolic expressions.
     */
    public static MathNode determinant(MatrixNode inew, int mNum, int mCompile) {
        // Works on a new MatrixNode built from inew, so the caller's matrix object is not the one
        // indexed below.
        MatrixNode m = inew == null ? null : new MatrixNode(inew);
        if (m.q().a == 2) {
			// The 2×2 case is a00·a11 plus a01·a10, with a01 wrapped in Messages.Q0, joined by
			// "+".
			return new OperatorNode(false, "+", Expressions.a(new OperatorNode(false, "\u22c5", Expressions.a(m.s(0, 0, "\u22c5"), m.s(1, 1, "\u22c5")), false), new OperatorNode(false, "\u22c5", Expressions.a(Messages.Q0(m.s(0, 1, "\u22c5")), m.s(1, 0, "\u22c5")), false)), false);
		} else if (m.q().a == 3) {
			// The 3×3 case uses the diagonal pattern. The first three products run along the
			// wrapped main diagonals, and the last three wrap their first factor in Messages.Q0.
			// All six are then joined with "+".
			ArrayList<MathNode> dets = Expressions.a();
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.s(0, 0, "\u22c5"), m.s(1, 1, "\u22c5"), m.s(2, 2, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.s(1, 0, "\u22c5"), m.s(2, 1, "\u22c5"), m.s(0, 2, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(m.s(2, 0, "\u22c5"), m.s(0, 1, "\u22c5"), m.s(1, 2, "\u22c5")), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.Q0(m.s(0, 2, "\u22c5")), 
					m.s(1, 1, "\u22c5"), 
					m.s(2, 0, "\u22c5")
				), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.Q0(m.s(1, 2, "\u22c5")), 
					m.s(2, 1, "\u22c5"), 
					m.s(0, 0, "\u22c5")
				), false));
			dets.add(new OperatorNode(false, "\u22c5", Expressions.a(
					Messages.Q0(m.s(2, 2, "\u22c5")),
					m.s(0, 1, "\u22c5"),
					m.s(1, 0, "\u22c5")
				), false));
			return Messages.a0(dets, "+");
		} else {
			ArrayList<MathNode> dets = Expressions.a();
			ArrayList<MathNode> keep = Expressions.a();
			ArrayList<ArrayList<MathNode>> matrix = Expressions.a();
			// This is the column part of the cofactor sign: an odd mNum flips every term.
			int multiplier = mNum % 2 != 0 ? -1 : 1;

			for (int r = 0; r < m.q().a; ++r) {
				if (mCompile == -1 || r == mCompile) {
					matrix = Expressions.a();
					// Each kept column c (every column except mNum) becomes one inner list holding
					// that column's entries with row r left out.
					for (int c = 0; c < m.q().b; ++c) {
						keep = Expressions.a();
						if (c != mNum) {
							for (int abcd = 0; abcd < m.q().a; ++abcd) {
								if (abcd != r) {
									keep.add(m.r(abcd, c));
								}
							}
							matrix.add(keep);
						}
					}

					MatrixNode mm = new MatrixNode(false, matrix, false, true);
					// Combined with the multiplier this gives the checkerboard sign (−1)^(r+mNum).
					// For example, r = 1 and mNum = 2 gives −1·1 = −1, so the entry is wrapped in
					// Messages.Q0.
					int rNum = ((r + 1) % 2 == 0 ? -1 : 1) * multiplier;
					OperatorNode det = new OperatorNode(false, "\u22c5", Expressions.a(rNum == 1 ? m.s(r, mNum, "\u22c5") : Messages.Q0(m.s(r, mNum, "\u22c5")), mm), false);
					dets.add(det);
				}
			}

			if (mCompile == -1) {
				return Messages.a0(dets, "+");
			} else {
				// When mCompile is set, at most one r passes the filter, so dets holds that single
				// cofactor term. If mCompile matches no row, dets is empty and get(0) throws
				// IndexOutOfBoundsException.
				return dets.get(0);
			}
		}
	}
    /**
     * Divides the exponent found in an expression by {@code b}, setting {@code variable} as the base.
     * Recurses into quotients and into the single factor of a product that depends on {@code domain}.
     * Returns null when no exponent can be rewritten.
     */
    public static MathNode distribute(MathNode copy, MathNode b, SymbolNode variable, SymbolNode domain) throws CalculationException {
        // The recursive calls receive these copies, not the caller's SymbolNode objects.
        SymbolNode domain_copy = domain == null ? null : new SymbolNode(domain);
        SymbolNode variable_copy = variable == null ? null : new SymbolNode(variable);
        if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("^") && ((OperatorNode)copy).operands.size() == 2) {
                // A two-operand power is replaced by a new SubtermNode. Its base is variable, and
                // its exponent is the power's last operand ÷ b. The sign of the original power is
                // kept.
                return new SubtermNode(((OperatorNode)copy).negative, null, variable_copy, new OperatorNode(false, "÷", Expressions.a(TextBuilders.getAtReverseOffset(((OperatorNode)copy).operands, 1), b), false));
            } else if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("÷") && ((OperatorNode)copy).operands.size() == 2) {
                // Only the numerator of a quotient is rewritten. The quotient itself is changed in
                // place and returned, so the caller's tree is modified.
                b = distribute(((OperatorNode)copy).operands.get(0), b, variable_copy, domain_copy);
                if (b == null) {
                    return null;
                } else {
                    ((OperatorNode)copy).operands.set(0, b);
                    return (OperatorNode)copy;
                }
            } else if (copy instanceof OperatorNode && ((OperatorNode)copy).operator.equals("\u22c5")) {
                Boolean dr = false;

                for(int i = 0; i < ((OperatorNode)copy).operands.size(); ++i) {
                    // Only factors that depend on domain, as reported by the flag from
                    // differentiate, are rewritten. Constant factors are left as they are.
                    if (((OperatorNode)copy).operands.get(i).differentiate(domain_copy, false).flag) {
                        // A second factor depending on domain is rejected rather than rewritten,
                        // so at most one factor per product is changed.
                        if (dr) {
                            throw new CalculationException(ErrorCode.SimplificationIncomplete);
                        }

                        b = distribute(((OperatorNode)copy).operands.get(i), b, variable_copy, domain_copy);
                        // A null from the chosen factor makes the whole product null. Factors
                        // rewritten before it stay replaced.
                        if (b == null) {
                            return null;
                        }

                        ((OperatorNode)copy).operands.set(i, b);
                        dr = true;
                    }
                }

                return (OperatorNode)copy;
            } else if (copy instanceof SubtermNode && ((SubtermNode)copy).hasExponent()) {
                ((SubtermNode)copy).base = variable_copy;
                ((SubtermNode)copy).propagateSign();
                ((SubtermNode)copy).exponent = new OperatorNode(false, "÷", Expressions.a(((SubtermNode)copy).exponent, b), false);
                return (SubtermNode)copy;
            } else {
                return null;
            }
    }
    /**
     * Builds an identity explanation step for a given expression.
     * Used for the matrix-based solution steps
     */
    public static StepAndTerm buildIdentitySteps(MathNode a) {
        if (a instanceof MatrixNode && ((MatrixNode)a).negative) {
            ((MatrixNode)a).clearColor();
            ArrayList<MathNode> row = Expressions.a();
            ArrayList<ArrayList<MathNode>> collector = Expressions.a();


            // The outer index walks q().b and reads s(c, mCompile), so each collected row holds
            // one column of the input. Every entry is prefixed with a NumberNode 1·.
            for(int mCompile = 0; mCompile < ((MatrixNode)a).q().b; ++mCompile) {
                row = Expressions.a();

                for(int c = 0; c < ((MatrixNode)a).q().a; ++c) {
                    row.add(
                    		new OperatorNode(false, "\u22c5", Expressions
                    				.a(new NumberNode(true, 1.0, true), ((MatrixNode)a).s(c, mCompile, "\u22c5")),
                    				false)
                    		);
                }

                collector.add(row);
            }

            String elem = Messages.I0(((MatrixNode)a).u() ? "linearalgebra_17" : "linearalgebra_18");
            // The step item and the returned term are two MatrixNodes built from the same
            // collector lists.
            return new StepAndTerm(
            		new OutputItem(
                		Messages.J0("linearalgebra_19_linearalgebra_20", new String[]{elem}),
                		new MatrixNode(false, collector, false, false),
                        null, StepType.Text, "=", "", "", 0, null,
                        null, false, null, false, false),
                    
                    new MatrixNode(false, collector, false, false)
            );
        } else {
            return new StepAndTerm(null, a);
        }

    }
    /**
     * Divides two expressions (a ÷ b) and returns a detailed step-by-step solution.
     * Handles like-term collection, polynomial division.
     */
    public static SolutionSteps divideWithSteps(MathNode a, MathNode b, SymbolNode d) throws CalculationException {
        SymbolNode requested = d == null ? null : new SymbolNode(d);
        ArrayList<OutputItem> out = Expressions.a();
        FlagTermListState tlstate = collectSumTerms(a, true);
        if (!tlstate.flag) {
            return new SolutionSteps(Expressions.a(), a, b);
        } else {
            SymbolNode main;
            if (requested != null) {
                boolean found = false;
                for (MathNode term : tlstate.terms) {
                    if (term.matches(requested)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }
                main = requested;
            } else {
                // Without a requested variable, the dividend must contain exactly one symbol term,
                // and that symbol becomes the division variable.
                if (tlstate.terms.size() != 1) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }
                main = (SymbolNode) tlstate.terms.get(0);
            }

            tlstate = collectLikeTerms(b, 0.0, false, true, false, true);
            if (!tlstate.flag) {
                return new SolutionSteps(Expressions.a(), a, b);
            } else {
                // the divisor is checked against the requested variable, which may be null
                boolean divisorHasVariable = false;
                for (MathNode term : tlstate.terms) {
                    if (term.matches(requested)) {
                        divisorHasVariable = true;
                        break;
                    }
                }

                if (!divisorHasVariable) {
                    return new SolutionSteps(Expressions.a(), a, b);
                }

                MathNode a_ = sortTerms(a, main).term;
                MathNode b_sign = sortTerms(b, main).term;
                ArrayList<MathNode> output = Expressions.a();
                ArrayList<MathNode> out_equ = Expressions.a();
                ArrayList<MathNode> numerator;
                if (a_ instanceof OperatorNode) {
                    if (((OperatorNode)a_).operator.equals("+")) {
                        numerator = ((OperatorNode)a_).operands;
                    } else {
                        numerator = Expressions.a(a_);
                    }
                } else {
                    numerator = Expressions.a(a);
                }

                ArrayList<MathNode> denominator = Expressions.a();
                if (b_sign instanceof OperatorNode) {
                    if (((OperatorNode)b_sign).operator.equals("+")) {
                        denominator = ((OperatorNode)b_sign).operands;
                    } else {
                        denominator = Expressions.a(b_sign);
                    }
                } else {
                    denominator = Expressions.a(b);
                }

                // If findBestTerm reports 0 for the divisor, no division is attempted and an empty
                // step list is returned.
                double max_factor = findBestTerm(main, b_sign).value;
                if (max_factor == 0.0) {
                    return new SolutionSteps(Expressions.a(), a, b);
                } else {
                    // The loop is capped: after 20 further repetitions without reaching a
                    // remainder of lower order, the method gives up and returns empty steps.
                    Integer steps = 20;
                    Integer repetition = 0;
                    String l1 = "";
                    String l2 = "";

                    do {
                        // Each round divides the leading terms of the current remainder and the
                        // divisor. This relies on both having been ordered by sortTerms for main.
                        MathNode m1 = numerator.get(0);
                        MathNode m2 = denominator.get(0);
                        OperatorNode matrix = new OperatorNode(false, "÷", Expressions.a(m1, m2), false);
                        MathNode quotient = Messages.q0(matrix, main, false, true, false).left;
                        if (Messages.P(quotient)) {
                            // A quotient term that Messages.P flags is parenthesized before being
                            // added to the quotient sum.
                            quotient = new ParenthesisNode(false, quotient, false);
                        }

                        output.add(quotient);
                        out_equ = Expressions.a();
                        ArrayList<MathNode> fia = Messages.b0(TextBuilders.getAtReverseOffset(output, 1));
                        ArrayList<MathNode> fib = Messages.b0(b_sign);

                        // The newest quotient term is multiplied factor by factor with the
                        // divisor. The products are summed and simplified, giving the amount to
                        // subtract.
                        for (MathNode quotientFactor : fia) {
                            for (MathNode divisorFactor : fib) {
                                out_equ.add(new OperatorNode(false, "\u22c5", Expressions.a(quotientFactor, divisorFactor), false));
                            }
                        }

                        MathNode product = Messages.q0(new OperatorNode(false, "+", out_equ, false), main, false, true, false).left;
                        ParenthesisNode ta = new ParenthesisNode(false, product, false);
                        // The copy is taken before ta is negated, so the printed "-" row shows the
                        // product itself.
                        MathNode subtracted = ta.copy();
                        out.add(new OutputItem("", subtracted, null, StepType.Text, "-", "", "", 0, l1, l2, true, null, true, true));
                        // l1 accumulates the LaTeX of every product subtracted so far and is
                        // passed to each later step.
                        l1 = l1 + ta.formatLatex(false);
                        ta.negative = true;
                        MathNode remaining = numerator.size() > 1 ? new OperatorNode(false, "+", numerator, false) : numerator.get(0);
                        // The new remainder is (old remainder) + (−product), simplified for main.
                        a_ = Messages.q0(new OperatorNode(false, "+", Expressions.a(new ParenthesisNode(false, remaining, false), ta), false), main, false, true, false).left;
                        out.add(new OutputItem("", null, StepType.Divider, true, true));
                        if (a_ instanceof OperatorNode && ((OperatorNode)a_).operator.equals("+")) {
                            numerator = ((OperatorNode)a_).operands;
                        } else {
                            numerator = Expressions.a(a_);
                        }

                        StringBuilder tc = TextBuilders.newBuilderWith(l2);
                        l2 = TextBuilders.appendFormatted(numerator.get(0), false, tc);
                        out.add(new OutputItem("", a_, null, StepType.Text, "", "", "", 0, l1, l2, false, null, true, true));
                        // A numeric remainder of exactly 0 ends the loop. Any other remainder
                        // continues only while its findBestTerm value is at least the divisor's.
                        if (a_.kind != ExpressionKind.Number || ((NumberNode)a_).value != 0.0) {
                            if (findBestTerm(main, a_).value < max_factor) {
                                break;
                            }

                            if (repetition >= steps) {
                                return new SolutionSteps(Expressions.a(), a, b);
                            }

                            repetition = TextBuilders.addToInteger(repetition, 1);
                            continue;
                        }
                        break;
                    } while(true);

                    // A non-zero remainder is appended to the quotient as remainder ÷ divisor. For
                    // example, (x²+1)÷(x) yields x + 1÷x.
                    if (a_.kind != ExpressionKind.Number || ((NumberNode)a_).value != 0.0) {
                        output.add(new OperatorNode(false, "÷", Expressions.a(a_, b_sign), false));
                    }

                    OperatorNode test = new OperatorNode(false, "+", output, false);
                    String title = Messages.I0("polynomialhelpers_34");
                    // The subtitle is inserted at index 0, so it precedes all subtraction and
                    // divider rows.
                    out.add(0, new OutputItem(title, b, null, StepType.Subtitle, TextBuilders.appendFormattedWith(a, false, TextBuilders.newBuilderWith("\\left( "), "\\right) \\div \\left( "), TextBuilders.newBuilderWith("\\right) =").append(test.formatLatex(false)).toString(), "", 0, null, null, false, null, true, true));
                    out = OutputItem.applyTitle("-", out);
                    return new SolutionSteps(out, test, b_sign);
                }
            }
        }
    }
    /**
     * Formats a double value, rounded to 8 significant digits, into a string.
     * Numbers in scientific notation are written as {@code \times 10^{...}} when
     * {@code latex} is set, otherwise expanded with the localized decimal separator.
     */
    public static String formatNumber(Double d, boolean latex) throws CalculationException {
        // Rounding to 8 significant digits happens before any formatting, so all branches see the
        // rounded value.
        Double r = MathUtils.roundToSignificant(new Double(d), 8d, true);
        if (!MathUtils.isFinite(r)) {
            String v = r.toString();
            String sign;
            if (v.contains("E")) {
                String[] elements;
                if (latex) {
                    // In the LaTeX branch, Java's "1.5E10" form becomes "1.5\times 10^{10}". Any
                    // "+" in the exponent is removed before parsing.
                    elements = v.split("E");
                    if (elements.length == 2 && elements.length >= 2) {
                        sign = elements[0] + "\\times 10^{";
                        Integer exponent = Integer.parseInt(Expressions.s(elements[1]).replace("+", ""));
                        String exponentText = exponent != null ? exponent.toString() : null;
                        if (exponentText == null) {
                            System.exit(27);
                        }

                        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith(sign), exponentText, "}");
                    } else {
                        throw new CalculationException(ErrorCode.NumberRenderingFailed);
                    }
                } else if (!r.toString().contains("E")) {
                    return r.toString();
                } else if (Math.abs(r.doubleValue()) > 1.0) {
                    System.out.println(Math.floor(r.doubleValue()));
                    Double availableOption = Math.floor(r);
                    return availableOption.longValue() + Messages.I0("DIVIDERCOMMA") + (new Double(Math.abs(r.doubleValue()) - Math.abs(availableOption.doubleValue()))).longValue();
                } else {
                    int k = 0;
                    double absValue;
                    // k is the smallest power with 10^k·|r| ≥ 1. For 0.00012, k = 4, which gives 3
                    // leading zeros.
                    for(absValue = Math.abs(r.doubleValue()); Math.pow(10.0, (double)k) * absValue < 1.0; ++k) {
                        ;
                    }

                    int zerosNumber = k - 1;
                    StringBuffer zeros = new StringBuffer(zerosNumber);

                    for(int zi = 0; zi < zerosNumber; ++zi) {
                        zeros.append("0");
                    }

                    // k then grows until 10^k·|r| is a whole number. For 0.00012 that is k = 5,
                    // giving 12, so the result reads 0, then the separator, then 00012. The loop
                    // ends only once the scaled value is exactly integral.
                    while(Math.pow(10.0, (double)k) * absValue != Math.floor(Math.pow(10.0, (double)k) * absValue)) {
                        ++k;
                    }

                    // The sign is written separately because the digits come from |r|.
                    sign = r.doubleValue() < 0.0 ? "-" : "";
                    Double fractionValue = Math.pow(10.0, (double)k) * absValue;
                    return sign + "0" + Messages.I0("DIVIDERCOMMA") + zeros.toString() + (new Double(fractionValue)).longValue();
                }
            } else {
                return v;
            }
        } else {
            // longValue truncates toward zero.
            return (new Long(r.longValue())).toString();
        }
    }
    /**
     * Multiplies a list of terms by another expression: the terms are placed,
     * in reverse order, in front of the parenthesized expression.
     */
    public static MathNode multiplyTerms(ArrayList<MathNode> terms, MathNode ia) {
        // The terms are copied into a new list, so the caller's list is not reordered.
        ArrayList<MathNode> nia = new ArrayList<>(terms);
        if (nia.size() == 0) {
            return ia;
        } else {
            OperatorNode list = new OperatorNode(false, "\u22c5", Expressions.a(new ParenthesisNode(false, ia, false)), false);

            for(int i = 0; i < nia.size(); ++i) {
                // Inserting each term at index 0 reverses the order. For example, [x, y] with ia
                // gives y·x·(ia).
                list.operands.add(0, nia.get(i));
            }

            return list;
        }
    }

}
