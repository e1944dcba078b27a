/*
 * Parses a LaTeX math string into a tree of node objects by scanning it left to right in one
 * method that calls itself on every braced group, fraction part, radicand, style body and matrix
 * cell. Commands are recognized by exact prefix at the current position. Braces are paired by
 * findMatchingBrace and \left...\right pairs by findMatchingDelimiter, and the scanner jumps past
 * the index each one returns. Plain characters become one node each, while ^ and _ attach a parsed
 * script to the node added last. Many malformed constructs make the call return null instead of a
 * list, and a null from a nested braced group is passed straight up.
 */
package com.lanvivo.Algemator.MathView;

import android.graphics.Color;

import java.util.ArrayList;

public class Latex {
    /**
     * Returns a flat LatexList of the top-level nodes, or null when a brace, fraction, radical,
     * delimiter, command or subscript can't be parsed, so callers must check for null. Spaces
     * outside \text are dropped, so "a + b" and "a+b" give the same three nodes.
     */
    public static LatexList stringToLatex(String input) {
        LatexList latex = new LatexList();

        // Index of the next unread character. Each branch must leave it just past what it
        // consumed, or the loop would read input twice or skip it.
        int iter = 0;

        while (iter < input.length()) {
            char currentChar = input.charAt(iter);
            // A grouping brace adds no node of its own: its contents are parsed separately and
            // their nodes appended to this list, so "{ab}c" gives the same three nodes as "abc".
            if (currentChar == '{') {
                int closeIndex = findMatchingBrace(input, iter);
                if (closeIndex < 0) {
                    return null;
                }
                LatexList list = stringToLatex(input.substring(iter + 1, closeIndex));
                if (list == null) {
                    return null; //return null on error
                }

                for (LatexNode node : list.list) {
                    latex.list.add(node);
                }
                // Resume just past the closing brace.
                iter = closeIndex + 1;

            } else if (currentChar == '\\') {
                if (input.indexOf("\\frac", iter) == iter) {

                    iter += 5;
                    int closeIndex;
                    // Without braces the fraction is rejected; only the braced form parses.
                    if (input.charAt(iter) == '{') {
                        closeIndex = findMatchingBrace(input, iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                    } else {
                        return null;
                    }

                    int closeIndex2;
                    // The denominator's brace must come right after the numerator's closing brace;
                    // a space between them rejects the input.
                    if (input.charAt(closeIndex + 1) == '{') {
                        closeIndex2 = findMatchingBrace(input, closeIndex + 1);
                        if (closeIndex2 < 0) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    // For "\frac{1}{2}", iter moves to the '{' at 5, closeIndex is 7 and
                    // closeIndex2 is 10, giving numerator "1", denominator "2" and resuming at 11.
                    LatexFraction latexFraction = new LatexFraction();
                    latexFraction.numerator = stringToLatex(input.substring(iter + 1, closeIndex));
                    latexFraction.denominator = stringToLatex(input.substring(closeIndex + 2, closeIndex2));

                    latex.list.add(latexFraction);
                    iter = closeIndex2 + 1;
                } else if (input.indexOf("\\sqrt", iter) == iter) {
                    iter += 5;
                    LatexRadical latexRadical = new LatexRadical();

                    // The optional degree is cut at the first ']' after '[', so "\sqrt[3]{x}"
                    // gives degree "3" and radicand "x".
                    if (input.charAt(iter) == '[') {
                        int closeIndex = input.indexOf(']', iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                        latexRadical.degree = stringToLatex(input.substring(iter + 1, closeIndex));
                        iter = closeIndex + 1;

                    }
                    // Spaces between the command or degree and the radicand's brace are skipped.
                    while (input.charAt(iter) == ' ') {
                        iter++;
                    }
                    int closeIndex;
                    if (input.charAt(iter) == '{') {
                        closeIndex = findMatchingBrace(input, iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    latexRadical.radicand = stringToLatex(input.substring(iter + 1, closeIndex));
                    latex.list.add(latexRadical);
                    iter = closeIndex + 1;
                } else if (input.indexOf("\\vec", iter) == iter) {
                        iter += 4;
                        int closeIndex;
                        if (input.charAt(iter) == '{') {
                            closeIndex = findMatchingBrace(input, iter);
                            if (closeIndex < 0) {
                                return null;
                            }
                        } else {
                            closeIndex = iter;
                        }
                        // The braced body is parsed and tagged VEC, so LatexStyle.toString writes
                        // \vec back around it.
                        LatexStyle latexStyle = new LatexStyle();
                        latexStyle.core = (stringToLatex(input.substring(iter + 1, closeIndex)));
                        latexStyle.styleType = LatexStyle.StyleType.VEC;
                        latex.list.add(latexStyle);
                        iter = closeIndex + 1;
                } else if (input.indexOf("\\overline", iter) == iter) {
                    iter += 9;
                    int closeIndex;
                    if (input.charAt(iter) == '{') {
                        closeIndex = findMatchingBrace(input, iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                    } else {
                        closeIndex = iter;
                    }
                    // Same handling as \vec, tagged OVERLINE.
                    LatexStyle latexStyle = new LatexStyle();
                    latexStyle.core = (stringToLatex(input.substring(iter + 1, closeIndex)));
                    latexStyle.styleType = LatexStyle.StyleType.OVERLINE;
                    latex.list.add(latexStyle);
                    iter = closeIndex + 1;
                }  else if (input.indexOf("\\text", iter) == iter) {
                    iter += 5;
                    int closeIndex;
                    if (input.charAt(iter) == '{') {
                        closeIndex = findMatchingBrace(input, iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                    } else {
                        closeIndex = iter;
                    }

                    // Unlike other bodies, the text is not parsed: the whole brace content becomes
                    // one raw node, so letters and spaces such as "if x" stay together as written.
                    LatexStyle latexStyle = new LatexStyle();
                    LatexList list = new LatexList();
                    LatexNode node = new LatexNode();
                    node.latex = input.substring(iter + 1, closeIndex);
                    list.list.add(node);
                    latexStyle.core = (list);
                    latexStyle.styleType = LatexStyle.StyleType.TEXT;
                    latex.list.add(latexStyle);

                    iter = closeIndex + 1;
                } else if (input.indexOf("\\color", iter) == iter) {
                    iter += 6;
                    int closeIndex;
                    if (input.charAt(iter) == '{') {
                        closeIndex = findMatchingBrace(input, iter);
                        if (closeIndex < 0) {
                            return null;
                        }
                    } else {
                        closeIndex = iter;
                    }
                    int closeIndex2;
                    if (input.charAt(closeIndex+1) == '{') {
                        closeIndex2 = findMatchingBrace(input,closeIndex+1);
                        if (closeIndex2 < 0) {
                            return null;
                        }
                    } else {
                        closeIndex2 = closeIndex+1;
                    }

                    LatexStyle latexStyle = new LatexStyle();
                    latexStyle.styleType = LatexStyle.StyleType.COLOR;
                    // Color.parseColor reads the first group, e.g. "#FF0000" gives 0xFFFF0000, and
                    // throws IllegalArgumentException for a string it does not know instead of
                    // returning null.
                    latexStyle.color = Color.parseColor(input.substring(iter+1,closeIndex));
                    // The body starts at closeIndex + 2, skipping the color group's '}' and the
                    // body's '{'.
                    latexStyle.core = ((stringToLatex(input.substring(closeIndex+2,closeIndex2))));
                    latex.list.add(latexStyle);

                    iter = closeIndex2 + 1;
                } else if (input.indexOf("\\left", iter) == iter) {
                    // findMatchingDelimiter gets the position of "\left" itself and returns where
                    // the paired "\right" starts; for "\left(x\right)" that is 7, so the
                    // delimiters are the characters at 5 and 13 and the core is "x".
                    int closeIndex = findMatchingDelimiter(input, iter);
                    if (closeIndex == -1) {
                        return null;
                    }
                    iter += 5;
                    LatexStyle latexStyle;
                    if (iter < input.length()) {
                        latexStyle = new LatexStyle();
                        latexStyle.styleType = LatexStyle.StyleType.LR;
                        latexStyle.left = input.charAt(iter);
                    } else {
                        return null;
                    }
                    latexStyle.core = (stringToLatex(input.substring(iter + 1, closeIndex)));
                    // Adding 6 skips the six characters of \right to reach the closing delimiter
                    // character.
                    iter = closeIndex + 6;
                    if (iter < input.length()) {
                        latexStyle.right = input.charAt(iter);
                    } else {
                        return null;
                    }
                    latex.list.add(latexStyle);
                    iter++;
                } else if (input.indexOf("\\begin", iter) == iter) {
                    iter += 6;
                    String[] matrixTypes = {"matrix", "pmatrix", "bmatrix", "vmatrix"};

                    for (String matrixName : matrixTypes) {
                        // The environment name must follow \begin directly in braces, and the
                        // content runs to the first \end with the same name after it.
                        if (input.indexOf("{" + matrixName + "}", iter) == iter) {
                            iter += ("{" + matrixName + "}").length();
                            int closeIndex =  input.indexOf("\\end{" + matrixName + "}", iter);
                            if (closeIndex == -1) {
                                return null;
                            }
                            // The environment name picks the MatrixType, whose toString gives the
                            // same name back when printing.
                            LatexMatrix latexMatrix = new LatexMatrix();

                            switch (matrixName) {
                                case "matrix":
                                    latexMatrix.matrixType = LatexMatrix.MatrixType.NONE;
                                    break;
                                case "pmatrix":
                                    latexMatrix.matrixType = LatexMatrix.MatrixType.P;
                                    break;
                                case "bmatrix":
                                    latexMatrix.matrixType = LatexMatrix.MatrixType.B;
                                    break;
                                case "vmatrix":
                                    latexMatrix.matrixType = LatexMatrix.MatrixType.V;
                                    break;
                            }

                            // The regex matches two backslashes, the LaTeX row break; each row is
                            // then split on & and every cell parsed on its own, so "1&2\\3&4"
                            // gives two rows of two cells.
                            String[] matrixList = input.substring(iter,closeIndex).split("\\\\\\\\");

                            for (String row : matrixList) {
                                ArrayList<LatexList> latexRow = new ArrayList<>();
                                String[] cells = row.split("&");
                                for (String cell : cells) {
                                    LatexList cellLatex = stringToLatex(cell);
                                    latexRow.add(cellLatex);
                                }
                                latexMatrix.matrix.add(latexRow);
                            }

                            latex.list.add(latexMatrix);

                            // Resume after the whole \end{name}.
                            iter = closeIndex +  ("\\end{" + matrixName + "}").length();
                        }
                    }

                } else if (input.indexOf("\\;", iter) == iter || input.indexOf("\\quad", iter) == iter) {
                    // The spaces the engine writes between solutions and before a remark show
                    // as a blank of text.
                    LatexStyle space = new LatexStyle();
                    space.core = new LatexList();
                    LatexNode blank = new LatexNode();
                    blank.latex = " ";
                    space.core.list.add(blank);
                    space.styleType = LatexStyle.StyleType.TEXT;
                    latex.list.add(space);
                    // Advance by the length of whichever command matched: 2 for \; and 5 for
                    // \quad.
                    iter += input.indexOf("\\;", iter) == iter ? 2 : 5;
                } else if (input.indexOf("\\%", iter) == iter) {
                    // \% stands for a literal percent sign, stored as a plain node.
                    LatexNode node = new LatexNode();
                    node.latex = "%";
                    latex.list.add(node);
                    iter += 2;
                } else if (input.indexOf("\\;", iter) == iter) {
                    // a space, as \text{ } writes it
                    latex.list.addAll(stringToLatex("\\text{ }").list);
                    iter += 2;
                } else if (input.indexOf("\\{", iter) == iter || input.indexOf("\\}", iter) == iter) {
                    // a brace shown as it is (a set)
                    LatexSymbol latexSymbol = new LatexSymbol();
                    // Keeps only the brace character after the backslash; LatexSymbol.toString
                    // adds the backslash back.
                    latexSymbol.symbol = input.substring(iter + 1, iter + 2);
                    latex.list.add(latexSymbol);
                    iter += 2;
                } else {
                    // Names are tested as prefixes in list order and stored without the backslash.
                    // Entries such as mathbb{R} include their braces so they match as one symbol
                    // rather than a command plus a group.
                    String[] symbols = {"cdot", "div", "sqrt", "sin", "cos", "tan",
                            "asin", "acos", "atan", "alpha", "nu", "beta", "xi", "Xi", "gamma", "Gamma",
                            "delta", "Delta", "pi", "Pi", "epsilon", "varepsilon", "rho", "varrho", "zeta",
                            "sigma", "Sigma", "eta", "tau", "theta", "vartheta", "Theta", "upsilon",
                            "Upsilon", "iota", "phi", "varphi", "Phi", "kappa", "chi", "lambda", "Lambda",
                            "psi", "Psi", "mu", "omega", "Omega", "div", "cdot", "times", "leq", "geq",
                            "neq", "approx", "apo", "pm", "infty", "mathbb{R}", "mathbb{Q}", "mathbb{Z}",
                            "mathbb{N}", "log", "ln", "int", "in", "backslash"};
                    boolean found = false;
                    for (String symbol : symbols) {
                        if (input.indexOf("\\" + symbol, iter) == iter) {
                            iter += ("\\" + symbol).length();
                            LatexSymbol latexSymbol = new LatexSymbol();
                            latexSymbol.symbol = (symbol);
                            latex.list.add(latexSymbol);
                            found = true;
                        }
                    }
                    // A backslash followed by no known name rejects the whole input.
                    if (!found) {
                        return null;
                    }
                }
            }  else if (currentChar == '^') {
                iter++;
                if (iter >= input.length()) {
                    return null;
                }
                int closeIndex;
                // A braced script runs to the matching brace; otherwise only the single next
                // character is taken, so "x^23" raises only the 2.
                if (input.charAt(iter) == '{') {
                    closeIndex = findMatchingBrace(input, iter);
                    if (closeIndex < 0) {
                        return null;
                    }
                    // Step over '{' so the substring below excludes both braces.
                    iter++;
                } else {
                    closeIndex = iter + 1;
                }
                // A ^ with nothing before it, as in "^2", gets an empty list as its base, which
                // prints as "{}^{2}".
                if (latex.list.isEmpty()){
                    latex.list.add(new LatexList());
                }
                latex.list.get(latex.list.size() - 1).superScript = (stringToLatex(input.substring(iter, closeIndex)));
                // For a braced script, step past its closing brace.
                if (closeIndex < input.length() && input.charAt(closeIndex) == '}') {
                    closeIndex++;
                }
                iter = closeIndex;
            } else if (currentChar == '_') {
                iter++;
                int closeIndex;
                if (input.charAt(iter) == '{') {
                    closeIndex = findMatchingBrace(input, iter);
                    if (closeIndex < 0) {
                        return null;
                    }
                    iter++;
                } else {
                    closeIndex = iter + 1;
                }
                // Unlike ^, a subscript needs a node before it; "_1" on its own returns null.
                if (latex.list.isEmpty()) {
                    return null;
                }
                latex.list.get(latex.list.size() - 1).subScript = stringToLatex(input.substring(iter, closeIndex));
                if (closeIndex < input.length() && input.charAt(closeIndex) == '}') {
                    closeIndex++;
                }
                iter = closeIndex;
            } else if (currentChar == ' ') {
                iter++;
            } else if (currentChar == '}') {
                // A closing brace reached here has no opener, since every brace pair is consumed
                // whole by findMatchingBrace.
                return null;
            } else {
                // Any other character, whether digit, letter or operator, becomes one node, so
                // "2x+1" gives four.
                LatexNode node = new LatexNode();
                node.latex = "" + currentChar;
                latex.list.add(node);
                iter++;
            }
        }
        return latex;
    }

    /**
     * Returns the index of the brace that closes the one at openIndex by keeping a depth count, or
     * -1 when the string ends first. openIndex must point at '{', as every caller checks; e.g.
     * "{a{b}}" from 0 gives 5.
     */
    private static int findMatchingBrace(String str, int openIndex) {
        if (openIndex < 0) {
            return -1;
        }
        int count = 0;
        int i = openIndex;
        for (; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '{') {
                count++;
            } else if (c == '}') {
                count--;
            }
            if (count == 0) {
                return i;
            }
        }
        return -1; // no matching brace found
    }

    /**
     * Pairs \left with \right by jumping between their occurrences and counting depth. It returns
     * the start of the \right that brings the count back to zero, or -1 when none is left. E.g.
     * for "\left(\left[x\right]\right)" from 0 the count goes 1, 2, 1, 0 and 20 is returned.
     */
    private static int findMatchingDelimiter(String str, int openIndex) {
        if (openIndex < 0) {
            return -1;
        }
        int count = 0;
        int i = openIndex;
        do {
            // search for next delimiter
            int nextLeft = str.indexOf("\\left", i);
            int nextRight = str.indexOf("\\right", i);
            if (nextLeft < 0 && nextRight < 0) {
                return -1; // no delimiter found
            }
            // Whichever occurrence comes first is taken; the two can't start at the same index
            // because their texts differ at the second letter.
            if (nextRight >= 0 && (nextLeft < 0 || nextLeft >= nextRight)) {
                // closing delimiter
                count--;
                i = nextRight + 6;
            } else if (nextLeft >= 0 && (nextRight < 0 || nextRight >= nextLeft)) {
                // opening delimiter
                count++;
                i = nextLeft + 5;
            }
            if (count == 0) {
                // i was set to nextRight + 6 in the closing step, so i - 6 is that \right's
                // backslash; when the call starts at a \left, the count reaches zero only in that
                // step.
                return i - 6;
            }
        } while (true);
    }
}
