package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

/**
 * Converts a LaTeX string into a flat token list: tokenize matches one pattern per position, then
 * the post-processors run, then normalizeTokens optionally merges digits and inserts implicit
 * multiplication.
 */
public class LatexParser {

	/**
	 * Order matters: DeterminantPass runs first, IntegralVariablePass needs all symbols already
	 * tokenized, and TrimOperatorsPass runs last so it sees the final first and last tokens.
	 */
	public static ExpressionTransform[] postProcessors = {
			new DeterminantPass(),
			// after all symbols are collected as tokens
			new IntegralVariablePass(),

			// Will remove leading and trailing relation tokens if present (like "=", "<"...)
			new TrimOperatorsPass(),
	};

	/**
	 * After expression is tokenized, it will be double checked for
	 * some errors (like an extra decimal point in a number, as in "3.141.59")
	 */
	public static ArrayList<Token> normalizeTokens(ArrayList<Token> givenTokens) throws CalculationException {
		// Every malformed decimal point in this method reports this same error code.
		ErrorCode noLetterE = ErrorCode.UnexpectedComma;

		// In case the decimal point is read as a comma
		// Note that this can be tricky when a comma just meant "separation"
		//   of two arguments and not of decimal point:
		//   -> This situation has been handled already in a previous method call
		ArrayList<Token> temporaryTokens = (givenTokens == null ? null : new ArrayList<>(givenTokens));
		if (temporaryTokens != null) {
			int i = 0;

			boolean readingNumber = false;
			boolean afterDecimalPoint = false;

			// -1 means no decimal point has been seen in the current series; from 0 upward it
			// counts the digits after the point, e.g. "3,14" ends with roundTo 2.
			double roundTo = -1f;
			String series = "";

			// The index only advances when a token is kept; removing a digit or comma shifts the
			// next token into position i.
			while0: while (i < temporaryTokens.size()) {

				// Found a number
				if (temporaryTokens.get(i) instanceof NumberTokenValue) {
					double testedValue = ((NumberTokenValue) temporaryTokens.get(i)).value;

					// Part of a series of numbers
					if (readingNumber) {
						// Digits come in one token per character, so each value is appended as
						// text; "1","2" builds the series "12".
						series += Integer.toString((int) testedValue);
					}
					// First element of the series: prepare all series dimensions
					if (!readingNumber) {
						series += Integer.toString((int) testedValue);
						readingNumber = true;
						roundTo = -1;
						// The flag is reused to mean a decimal point is still allowed, so a second
						// comma in the same number throws.
						afterDecimalPoint = true;
					}
					// Counts one more fractional digit only once a comma has set roundTo to 0.
					if (roundTo >= 0) {
						roundTo++;
					}

					// Done with tokens[i] record (the number has been recorded)
					temporaryTokens.remove(i);
					// When the removed digit was the last token, the loop leaves without building
					// the number, so a number at the very end of the list is dropped.
					if (i < temporaryTokens.size()) {
						continue while0;
					}
				}
				// Found a comma at a time where it could indicate a decimal point
				else if (temporaryTokens.get(i) instanceof CommaToken) {
					// A comma with no digits before it, or a second comma in the same number, is
					// rejected.
					if (!afterDecimalPoint) {
						throw new CalculationException(noLetterE);
					}

					series += ".";
					temporaryTokens.remove(i);
					// A trailing comma with nothing after it is also an error.
					if (temporaryTokens.isEmpty()) {
						throw new CalculationException(noLetterE);
					}

					// Next series will treat further commas as something else
					afterDecimalPoint = false;

					// The next factor will have a dimension ("divide by 10^n")
					roundTo = 0;
					// i is not advanced because the next token has shifted into position i.
					continue while0;
				}
				// Found any other character while reading a series:
				// series is done
				if (readingNumber) {
					// The finished number is inserted before the current token, which is then
					// skipped by i++ below.
					try {
						// First set it to round, THEN insert it just before the current revision
						double pass = Double.parseDouble(series);
						// Rounds to the counted fractional digits, e.g. the series "3.14" with
						// roundTo 2 becomes 3.14.
						temporaryTokens.add(i, new NumberTokenValue(roundTo >= 0 ? MathUtils.roundTo(pass, roundTo) : pass));
						readingNumber = false;
						roundTo = -1;
						series = "";
					}
					catch (NumberFormatException ignored) {
						throw new CalculationException(ErrorCode.NumberConversionFailed);
					}
				}
				i++;
			}
		}


		// A null input makes tokens null here, and the loop below then throws a
		// NullPointerException.
		ArrayList<Token> tokens = (temporaryTokens == null) ? null : new ArrayList<>(temporaryTokens);

		// Add all necessary dot operators
		// (between parenthesis, numbers, before Pi, ... unless operator or relation symbol before/after)
		for (int i = 0; i < tokens.size() - 1; i++) {
			Token tk = tokens.get(i);

			boolean necessary;

			// Tokens that end an operand, and so get an implicit multiplication when an operand
			// follows.
			if (tk instanceof NumberTokenValue || tk instanceof SymbolToken || tk instanceof ConstantToken ||
					tk instanceof MatrixToken || tk instanceof ClosedParenthesisToken) {
				necessary = true;
			}
			else if (tk instanceof ParameterFunctionToken) {
				ParameterFunctionToken pf = (ParameterFunctionToken) tk;
				// Only square roots and roots count as operands here; other parameter functions
				// such as log do not.
				necessary = pf.name.equals("sqrt") || pf.name.equals("root");
			}
			else {
				necessary = false;
			}

			if (necessary) {
				Token tk2 = tokens.get(i + 1);
				// Add the necessary dot operator (if neither next token is an operator)
				if (!(tk2 instanceof ClosedParenthesisToken || tk2 instanceof RevFunctionToken ||
						tk2 instanceof RelationToken || tk2 instanceof OperatorToken || tk2 instanceof SemicolonToken)) {
					tokens.add(i + 1, new OperatorToken("⋅"));
					// Skips the inserted operator so it is not examined as a left-hand token.
					i++;
				}
			}
		}

		return tokens;
	}

	/**
	 * Splits the given LaTeX string into tokens (spaces are skipped).
	 * Returns null if a part of the string can't be matched.
	 */
	public static ArrayList<Token> tokenize(String givenLatex, boolean normalize) throws CalculationException {


		// Styles for the bracketed arguments
		BracketStyle subscriptStyle = BracketStyle.Subscript;
		BracketStyle superscriptStyle = BracketStyle.Superscript;


		// List of tokens to be returned
		ArrayList<Token> tokens = new ArrayList<>();
		// Pipe/abs flag (parse as abs opening, then closing, then another opening...)
		boolean inPipeAbs = false;

		// i is advanced by the length of each match, not by the loop header.
		for (int i = 0; i < givenLatex.length(); ) {
			char c = givenLatex.charAt(i);
			// Ignore spaces
			if (c == ' ') {
				i++;
				continue;
			}

			// Super/sub script arguments for functions and for some tokens
			Pair<ArrayList<Token>, Integer> subscript = null;
			Pair<ArrayList<Token>, Integer> superscript = null;

			if (i < givenLatex.length()) {
				// Both script lookups start right after the current character; their lengths are
				// added to the step size.
				subscript = MathUtils.parseBracketed(givenLatex, i + 1, subscriptStyle);
				superscript = MathUtils.parseBracketed(givenLatex, i + 1, superscriptStyle);
			}
			// Step size for a one-character token with its scripts, e.g. "x_{1}" steps past the
			// letter and the subscript group.
			int indexIncrement = 1 + ((subscript == null) ? 0 : subscript.second) + ((superscript == null) ? 0 : superscript.second);


			Pair<TokenList, Integer> item = null;
			// Set once the character is a letter, digit or constant, even if no token could be built from it
			boolean charMatched = false;

			// Pattern = symbol (letter)
			if (i < givenLatex.length()) {

				for (char letter : CharSets.letters) {
					if (c == letter) {
						charMatched = true;
						// Check declaration subscript and add it to the symbol return text
						String s = null;
						// If something written in subscript after the initial symbol's presence
						if (subscript.first != null) {
							// An empty subscript yields an undecorated symbol with the subscript
							// text "".
							if (subscript.first.size() == 0) {
								s = "";
							}
							else {
								try {
									ArrayList<Token> normalized = normalizeTokens(subscript.first);

									// Parse the expression inside the brackets as if it was an expression (no special parsing)
									ExpressionFlag dependgentVar = ExpressionSteps.parseExpression(normalized);

									// The subscript is stored as its re-formatted LaTeX text.
									s = dependgentVar.expression.formatLatex(false);
								}
								// A subscript that can't be parsed leaves the letter unmatched
								catch (Exception ignored) {
								}
							}
						}
						// A null s leaves item null while charMatched stays true, so the character
						// is not tried as any other pattern.
						if (s != null) {

							SymbolToken tk = new SymbolToken(Character.toString(letter), s);


							// If nothing was found in superscript field, then the
							// following operations are skipped; return value is null
							TokenList sym = (superscript == null) ? null : MathUtils.wrapPower(tk, superscript.first);

							if (sym != null) {
								item = new Pair<>(sym, indexIncrement);
							}
						}
						break;
					}
				}
				// Pattern = number (0-9)
				if (!charMatched) {
					for (char letter : CharSets.digits) {
						if (c == letter) {
							charMatched = true;
							NumberTokenValue tk = new NumberTokenValue(Double.parseDouble(Character.toString(c)));

							// If a superscript was found (if not, skip and go to null return value)
							if (superscript != null) {
								TokenList sym = MathUtils.wrapPower(tk, superscript.first);

								if (sym == null) {
									// Breaking with item still null leaves this digit unmatched,
									// so tokenize returns null.
									break;
								}
								item = new Pair<>(sym, indexIncrement);
							}
							break;
						}
					}
				}
			}
			// If no match was found, try a pattern = constant (single-letter like e)
			if (!charMatched) {
				for (char c1 : CharSets.constants) {
					if (c == c1) {
						charMatched = true;
						ConstantToken constant = new ConstantToken(Character.toString(c));

						// If a superscript was found (if not, skip and go to null return value)
						if (superscript != null) {
							TokenList sym = MathUtils.wrapPower(constant, superscript.first);

							if (sym == null) {
								break;
							}
							item = new Pair<>(sym, indexIncrement);
						}
						break;
					}
				}
			}
			// If no match was found, try a pattern = character like '
			if (!charMatched && item == null) {
				switch (c) {
					case '\'':
						item = new Pair<>(new TokenList(new ApostropheToken()), indexIncrement);
						break;
					case '.':
						item = new Pair<>(new TokenList(new CommaToken()), indexIncrement);
						break;
					case ',':
						item = new Pair<>(new TokenList(new CommaToken()), indexIncrement);
						break;
					case '=':
						item = new Pair<>(new TokenList(new RelationToken("=")), indexIncrement);
						break;
					case ':':
						item = new Pair<>(new TokenList(new RelationToken(":")), indexIncrement);
						break;
					case ';':
						item = new Pair<>(new TokenList(new SemicolonToken()), indexIncrement);
						break;
					case '<':
						item = new Pair<>(new TokenList(new RelationToken("<")), indexIncrement);
						break;
					case '>':
						item = new Pair<>(new TokenList(new RelationToken(">")), indexIncrement);
						break;
					case '+':
						item = new Pair<>(new TokenList(new OperatorToken("+")), indexIncrement);
						break;
					case '-':
						item = new Pair<>(new TokenList(new OperatorToken("-")), indexIncrement);
						break;
				}
			}
			// If no match was found, try a pattern = lonely |
			if (!charMatched && item == null) {
				if (c == '|') {
					// A bare pipe always steps exactly one character; whether it opens or closes
					// is decided after the match.
					item = new Pair<>(new TokenList(new AbsToken()), 1);
				}
			}
			// If no match was found, try a pattern = parentheses (openers or closers)
			if (!charMatched && item == null) {
				for (char myChar : CharSets.openers) {
					if (c == myChar) {
						item = new Pair<>(new TokenList(new OpenParenthesisToken(Character.toString(c))), indexIncrement);
						break;
					}
				}
			}
			if (!charMatched && item == null) {
				for (char myChar : CharSets.closers) {
					if (c == myChar) {
						item = new Pair<>(new TokenList(new ClosedParenthesisToken(Character.toString(c))), indexIncrement);
						break;
					}
				}
			}
			// If no match was found, try a pattern = function start (reversible)
			if (!charMatched && item == null) {
				for (char letter : CharSets.functionLetters) {
					if (c == letter) {
						RevFunctionToken tk = new RevFunctionToken(Character.toString(c));
						// superscript is dereferenced without a null check here.
						TokenList grouped = MathUtils.wrapPower(tk, superscript.first);

						if (grouped == null) {
							break;
						}
						item = new Pair<>(grouped, indexIncrement);
						break;
					}
				}
			}

			TokenType CLOSED_PARENTHESIS = TokenType.ClosedParenthesisToken;
			TokenType OPEN_PARENTHESIS = TokenType.OpenParenthesisToken;

			// Function pattern as super/sub scripts can come directly after functions
			if (item == null && i < givenLatex.length()) {
				// absolute value
				if (MathUtils.matchesAt(givenLatex, "\\left|", i)) {

					// 6 is the length of "\left|".
					item = new Pair<>(new TokenList(new AbsToken()),
							6);
				}
				else if (MathUtils.matchesAt(givenLatex, "\\right|", i)) {
					// 7 is the length of "\right|".
					item = new Pair<>(new TokenList(new AbsToken()),
							7);
				}
				else {
					boolean foundControlWord = false;

					TokenType type = null;
					String operatorText = null;

					// The tables are searched in order and none break early, so a later matching
					// name overrides an earlier one at the same position.
					for (String name : KeywordTables.multiplyNames) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = TokenType.OperatorToken;
							operatorText = name;
						}
					}
					for (String name : KeywordTables.piNames) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = TokenType.ConstantToken;
							operatorText = name;
						}
					}
					for (String name : KeywordTables.relationNames) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = TokenType.RelationToken;
							operatorText = name;
						}
					}
					for (String name : KeywordTables.leftDelimiters) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = OPEN_PARENTHESIS;
							operatorText = name;
						}
					}
					for (String name : KeywordTables.rightDelimiters) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = CLOSED_PARENTHESIS;
							operatorText = name;
						}
					}

					// Search for valid function names
					for (String name : KeywordTables.functionNames) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = TokenType.FunctionToken;
							operatorText = name;
						}
					}
					// Search for valid function names
					for (String name : KeywordTables.logNames) {
						if (MathUtils.matchesAt(givenLatex, "\\" + name, i)) {
							foundControlWord = true;
							type = TokenType.ParameterFunctionToken;
							operatorText = name;
						}
					}

					// Also add integral and apostrophe symbols
					if (MathUtils.matchesAt(givenLatex, "\\int", i)) {
						foundControlWord = true;
						type = TokenType.IntegralFunctionToken;
						operatorText = "int";
					}

					if (MathUtils.matchesAt(givenLatex, "\\apo", i)) {
						foundControlWord = true;
						type = TokenType.ApostropheToken;
						operatorText = "apo";
					}

					// All the following tries should be avoided if no valid control word was found
					if (foundControlWord) {

						// Length of the control word including the backslash (before substitution)
						int wordLength = 1 + operatorText.length();

						// Substitute for matched name
						switch (operatorText) {
							case "geq":
								operatorText = "≥";
								break;
							case "leq":
								operatorText = "≤";
								break;
							case "div":
								operatorText = "÷";
								break;
							case "cdot":
								operatorText = "⋅";
								break;
							case "times":
								operatorText = "⋅";
								break;
							case "pi":
								operatorText = "π";
								break;
						}

						// Delimiter names begin with "left" or "right"; only the remaining
						// delimiter text is kept.
						if (type.equals(OPEN_PARENTHESIS)) {
							// Substring for '\left'
							operatorText = operatorText.substring("left".length());
						}
						else if (type.equals(CLOSED_PARENTHESIS)) {
							// Substring for '\right'
							operatorText = operatorText.substring("right".length());
						}

						String functionName = operatorText;

						// Subscript and superscript are searched after the whole control word, not
						// after its first character.
						Pair<ArrayList<Token>, Integer> functionBracketed1 = MathUtils.parseBracketed(givenLatex, i + wordLength, subscriptStyle);
						Pair<ArrayList<Token>, Integer> functionBracketed2 = MathUtils.parseBracketed(givenLatex, i + wordLength, superscriptStyle);

						indexIncrement = wordLength + (functionBracketed1 == null ? 0 : functionBracketed1.second) + (functionBracketed2 == null ? 0 : functionBracketed2.second);

						Token tk = null;

						// The subscript result is dereferenced without a null check, so
						// parseBracketed is expected to return a pair here.
						if (functionBracketed1.second > 0) {

							if (functionName.equals("log")) {
								ArrayList<ArrayList<Token>> parameters = new ArrayList<>();
								// A superscript after a log with base is not supported
								if (functionBracketed2.second <= 0) {
									// Add saved bracket from arguments
									parameters.add(functionBracketed1.first);
									// Produce function composition
									tk = new ParameterFunctionToken(functionName, parameters);
								}
							}
							else if (functionName.equals("int")) {
								ArrayList<ArrayList<Token>> parameters = new ArrayList<>();
								// A definite integral keeps both bounds, superscript first; with
								// only a subscript the parameter list stays empty.
								if (functionBracketed2.second > 0) {
									parameters.add(functionBracketed2.first); // superscript field
									parameters.add(functionBracketed1.first); // subscript field
								}
								// Produce function composition
								item = new Pair<>(new TokenList(new IntegralFunctionToken(functionName, parameters)), indexIncrement);
							}
						}
						// No parameters (and thus, possibly none for the control sequence)
						else if (functionName.equals("log")) {
							tk = new FunctionToken(functionName);
						}
						else {
							switch (type) {
								case FunctionToken:
									tk = new FunctionToken(functionName);
									break;
								case RelationToken:
									tk = new RelationToken(functionName);
									break;
								case ConstantToken:
									tk = new ConstantToken(functionName);
									break;
								case OperatorToken:
									tk = new OperatorToken(functionName);
									break;
								case OpenParenthesisToken:
									tk = new OpenParenthesisToken(functionName);
									break;
								case ClosedParenthesisToken:
									tk = new ClosedParenthesisToken(functionName);
									break;
								case ApostropheToken:
									tk = new ApostropheToken();
									break;
								case IntegralFunctionToken:
									// Produce function composition
									item = new Pair<>(new TokenList(new IntegralFunctionToken(functionName, new ArrayList<>())), indexIncrement);
									break;
								default:
									break;
							}
						}

						if (tk != null) {
							// The exponent, if any, applies to the whole function token.
							TokenList powerHandled = MathUtils.wrapPower(tk, functionBracketed2.first);
							if (powerHandled != null) {
								item = new Pair<>(powerHandled, indexIncrement);
							}
						}
					}
				}
			}

			// Found a command that isn't related to a function
			if (item == null) {
				BracketStyle OPERAND = BracketStyle.CurlyBrackets;
				// Tokens produced by the command
				ArrayList<Token> tkLst = new ArrayList<>();
				// Length of the command including its arguments
				int commandLength = 0;

				// std-pattern (square root)
				if (MathUtils.matchesAt(givenLatex, "\\sqrt", i)) {

					// sqrtBracketed is the optional root degree, sqrtBracketed2 the expression under the root symbol
					Pair<ArrayList<Token>, Integer>
							sqrtBracketed = MathUtils.parseBracketed(givenLatex, i + 5, BracketStyle.BoxBrackets),
							sqrtBracketed2 = MathUtils.parseBracketed(givenLatex, i + 5 + (sqrtBracketed == null ? 0 : sqrtBracketed.second), OPERAND);
					// Something was found in the bracketed part
					if (sqrtBracketed2 != null && sqrtBracketed2.second > 0) {
						ArrayList<ArrayList<Token>> memory = new ArrayList<>();
						// Add extra parameter for the root degree
						if (sqrtBracketed.second != 0) {
							memory.add(sqrtBracketed.first);
						}
						// The expression under the square root symbol
						memory.add(sqrtBracketed2.first);

						// The command length covers the optional degree and the radicand; the
						// degree is read before the radicand.
						commandLength = 5 + sqrtBracketed.second + sqrtBracketed2.second;
						// A degree makes it "root" with parameters [degree, radicand]; otherwise
						// "sqrt" with just [radicand].
						tkLst.add(new ParameterFunctionToken((sqrtBracketed.second != 0) ? "root" : "sqrt", memory));
					}
				}

				// std-pattern (fraction)
				else if (MathUtils.matchesAt(givenLatex, "\\frac", i)) {
					final int parameters = 2;

					// Start at the end of '\\frac'
					int innerIndex = i + 5;
					int totalIncrement = 5;

					ArrayList<Pair<ArrayList<Token>, Integer>> bracketedGroups = new ArrayList<>();

					// Reads exactly two consecutive curly groups; stopping early leaves the
					// fraction unmatched.
					for (int m = 0; m < parameters; m++) {
						Pair<ArrayList<Token>, Integer> pair = MathUtils.parseBracketed(givenLatex, innerIndex, OPERAND);

						if (pair == null || pair.first == null) {
							break;
						}
						bracketedGroups.add(pair);
						totalIncrement += pair.second;
						innerIndex += pair.second;
					}

					// If all parameters were found
					if (bracketedGroups.size() == parameters) {
						// Numerator = first field, denominator = second field
						// std-conversion to division of parenthesized numerator and parenthesized denominator
						tkLst.add(new OpenParenthesisToken("("));
						// Double parentheses keep the whole fraction grouped, so a following
						// exponent applies to it, not only to the denominator.
						tkLst.add(new OpenParenthesisToken("("));

						// Add all tokens in the numerator in the fraction's first field
						tkLst.addAll(bracketedGroups.get(0).first);

						tkLst.add(new ClosedParenthesisToken(")"));
						// std-add operator symbol
						tkLst.add(new OperatorToken("÷"));
						tkLst.add(new OpenParenthesisToken("("));

						// Add all tokens in the denominator in the fraction's second field
						tkLst.addAll(bracketedGroups.get(1).first);

						tkLst.add(new ClosedParenthesisToken(")"));

						tkLst.add(new ClosedParenthesisToken(")"));
						commandLength = totalIncrement;
					}
				}

				// if one of the std-conversion patterns was matched
				if (tkLst.size() > 0) {

					// Check for superscript after the whole command
					Pair<ArrayList<Token>, Integer> scripts = MathUtils.parseBracketed(givenLatex, i + commandLength, superscriptStyle);

					// Handle merging token list and exponent
					TokenList powerHandled = MathUtils.buildPower(tkLst, scripts.first);
					if (powerHandled != null) {
						item = new Pair<>(powerHandled, scripts.second + commandLength);
					}
				}
			}


			// If still no match found
			if (item == null) {

				// Add matrix tokens as a standalone function
				String beginCommand = "\\begin{",
						endCommand = "\\end{";

				// Try to match a \begin{<environment name>} section
				if (MathUtils.matchesAt(givenLatex, beginCommand, i)) {

					// Search for environment name string
					String environmentName = null;

					// Offset (from i) to apply to find the \end{ string
					int additionalOffset = beginCommand.length();
					// The first matching environment name wins, so a name that is a prefix of
					// another must come later in the list.
					for (String s : MatrixNames.environmentNames) {
						if (MathUtils.matchesAt(givenLatex, s, i + beginCommand.length())) {
							environmentName = s;
							additionalOffset += environmentName.length();
							break;
						}
					}

					// We found a begin environment command:
					if (environmentName != null &&

							// Environment name is enclosed
							MathUtils.matchesAt(givenLatex, "}", i + additionalOffset)
					) {
						// Go to first value
						additionalOffset++;

						// The name of the environment is enclosed by '}'
						String endCommand2 = TextBuilders.concatThree(endCommand, environmentName, "}");

						int insideIndex = i + additionalOffset;

						// Find start of \end string
						int endingIndex = givenLatex.indexOf(endCommand2, insideIndex);

						// We found the end command:
						if (endingIndex != -1) {

							// The expression inside this matrix, in the \(begin|end)\{name\} tags
							String inside = givenLatex.substring(insideIndex, endingIndex);

							ArrayList<ArrayList<ArrayList<Token>>> matrix = new ArrayList<>();
							boolean parsedAll = true;

							try {
								// The regex matches the two-backslash row separator of LaTeX.
								String[] linesAsStrings = inside.split("\\\\\\\\");

								// Process each line separately
								lines: for (String line : linesAsStrings) {
									// Row of multiple columns ->
									ArrayList<ArrayList<Token>> row = new ArrayList<>();

									String[] arrayStringLine = line.split("&");

									for (String expr : arrayStringLine) {
										// Each cell is tokenized recursively with normalization;
										// an unmatched cell makes the whole matrix unmatched.
										ArrayList<Token> parsed = tokenize(expr, true);
										if (parsed == null) {
											parsedAll = false;
											break lines;
										}
										row.add(parsed);
									}

									// Add the row to the full matrix
									matrix.add(row);
								}
							} catch (CalculationException ignored) {
								parsedAll = false;
							}

							if (parsedAll) {
								// Offset from i to the end of the cell text; the \end command must
								// start exactly there.
								int matrixLength = additionalOffset + inside.length();

								// The \end command must follow the matrix content
								if (MathUtils.matchesAt(givenLatex, endCommand2, i + matrixLength)) {
									matrixLength += endCommand2.length();
									// Make sure matrix isn't empty
									if (!matrix.isEmpty()) {
										// Make sure all rows have the same (non-zero) number of columns
										int sharedLength = -1;
										boolean foundSharedLen = true;

										for (ArrayList<ArrayList<Token>> arrays : matrix) {
											// The first row sets the expected column count.
											if (sharedLength == -1) {
												sharedLength = arrays.size();
												continue;
											}
											// Rows must share a non-zero column count; a ragged
											// matrix is not matched and tokenize returns null.
											if (sharedLength == 0 || sharedLength != arrays.size()) {
												foundSharedLen = false;
												break;
											}
										}

										if (foundSharedLen) {
											MatrixToken matrixToken = new MatrixToken(matrix);
											if (environmentName.equals("vmatrix")) {
												// A vmatrix is marked the same way DeterminantPass
												// marks a determinant.
												matrixToken.parenthesized = true;
											}
											item = new Pair<>(new TokenList(matrixToken), matrixLength);
										}
									}
								}
							}
						}
					}
				}
			}

			if (item == null) {
				// No pattern was matched
				System.out.println(TextBuilders.newBuilderWith("- Could not match in ").append(givenLatex.substring(i)).toString());
				// Any unmatched position fails the whole input with null rather than an exception.
				return null;
			}
			else {
				i += item.second; // index is incremented by position at which the loop will start back up
			}

			// item isn't null, so add the matched item's token list as a whole
			// into the current list
			ArrayList<Token> elements = (item.first).tokens;

			// Add either abs bar...
			if (elements.size() == 1 && elements.get(0) instanceof AbsToken) {
				// Pipes alternate: the first opens an abs, the next closes it, so "|a|b|" would
				// leave one open.
				elements.set(0,
						inPipeAbs ? new ClosedParenthesisToken("|") : new OpenParenthesisToken("|")
				);
				inPipeAbs = !inPipeAbs;
			}

			tokens.addAll(elements);
		}
		// An odd number of pipes leaves an abs open and the input is rejected.
		if (inPipeAbs) {
			System.out.println("Abs not closed.");
			return null;
		}

		System.out.println("Tokens: " + tokens);

		ArrayList<Token> post = new ArrayList<>(tokens);
		for (ExpressionTransform pass : postProcessors) {
			post = pass.transform(post);
		}

		return normalize ? normalizeTokens(post) : post;
	}


	/**
	 * Drops one leading and one trailing relation token, e.g. "=x+1=" becomes "x+1"; returns a
	 * copy, never the input list.
	 */
	public static class TrimOperatorsPass implements ExpressionTransform 	{
		@Override
		public ArrayList<Token> transform(ArrayList<Token> tokens) {
			if (!tokens.isEmpty()) {
				tokens = new ArrayList<>(tokens);

				// Remove first token if it is a relation token
				RelationToken firstPositionRelationToken;
				if (tokens.get(0) instanceof RelationToken) {
					firstPositionRelationToken = (RelationToken) tokens.get(0);
					tokens.remove(0);
				}
				// A lone relation token leaves an empty list, which is returned before the
				// trailing check.
				if (tokens.isEmpty()) {
					return tokens;
				}

				// Remove last token if it is a relation token
				RelationToken lastPositionRelationToken;
				if (TextBuilders.getAtOffset(tokens, -1) instanceof RelationToken) {
					lastPositionRelationToken = (RelationToken) TextBuilders.getAtOffset(tokens, -1);
					tokens.remove(tokens.size() - 1);
				}
			}
			return tokens;
		}
	}



	// Replaces the symbol sequence "d" + [variable letter] after an integral with a closing parenthesis,
	// sets that letter as the integral's variable and opens a parenthesis after the integral
	public static class IntegralVariablePass implements ExpressionTransform {

		/**
		 * Meant to allow support of dx and dy when parsing an integral function expression
		 */
		@Override
		public ArrayList<Token> transform(ArrayList<Token> tokens) {

			// Edit list field of result
			tokens = new ArrayList<>(tokens);

			// Keep track of "∫" tokens without any capture variables yet
			//   Any of these will be added by the 'd' and char capture duo
			// The size of this list might be greater than 1 if nested integrals are typed
			ArrayList<Integer> lonelyIntegrals = new ArrayList<>();
			// The letter 'd' is left out so "dd" cannot bind 'd' as the variable; 'e' is left out
			// as well.
			String vars = "abcfghijklmnopqrstuvwxyz";

			String[] varStrings = new String[vars.length()];
			for (int i = 0; i < vars.length(); i++) {
				varStrings[i] = Character.toString(vars.charAt(i));
			}

			for (int i = 0; i < tokens.size(); i++) {

				if (tokens.get(i) instanceof IntegralFunctionToken) {
					lonelyIntegrals.add(i);
				}

				// d followed by varchar
				else if (i < tokens.size() - 1 && lonelyIntegrals.size() > 0 && tokens.get(i) instanceof SymbolToken &&
						tokens.get(i + 1) instanceof SymbolToken) {
					SymbolToken firstFact = (SymbolToken) tokens.get(i);
					SymbolToken secondFact = (SymbolToken) tokens.get(i + 1);

					// Is the second symbol an acceptable variable?
					boolean specType = false;
					for (String str : varStrings) {
						if (str.equals(secondFact.symbol)) {
							specType = true;
							break;
						}
					}


					// Only the exact symbol "d" followed by an accepted single letter, e.g. "dx",
					// closes an integral.
					if (firstFact.symbol.equals("d") && specType) {

						// Apply 'dx'
						int integralIndex = lonelyIntegrals.get(lonelyIntegrals.size() - 1);

						// Rename (add capture variable)
						((IntegralFunctionToken) tokens.get(integralIndex)).name = secondFact.symbol;
						lonelyIntegrals.remove(lonelyIntegrals.size() - 1);

						// Consume 'dF' string
						tokens.remove(i);
						tokens.remove(i);

						// This will replace 'd' and a char directly after it
						tokens.add(i, new ClosedParenthesisToken(")"));
						// Right after the integral
						tokens.add(integralIndex + 1, new OpenParenthesisToken("("));

						// Together with the loop's i++, steps over the ")" and the "(" inserted
						// before it.
						i++; // for double delete
					}
				}

			}

			// If one of the lonely integral tokens wasn't completed by a 'dF'
			// style "justification" expression, then treat it as if it was
			// passing the whole rest of the expression string as argument...
			while (lonelyIntegrals.size() > 0) {
				// Add end parenthesis as argument for the outer integral
				tokens.add(lonelyIntegrals.get(lonelyIntegrals.size() - 1) + 1, new OpenParenthesisToken("("));
				tokens.add(new ClosedParenthesisToken(")"));

				// Next integral (if applicable)
				lonelyIntegrals.remove(lonelyIntegrals.size() - 1);
			}

			return tokens;
		}
	}

	/**
	 * Recognizes "det" across consecutive symbol tokens, with 'e' possibly tokenized as a
	 * constant.
	 */
	public static class DeterminantPass implements ExpressionTransform {

		/**
		 * Replaces 'det' followed by a matrix (optionally inside parentheses)
		 * with the matrix itself, marked as parenthesized
		 */
		@Override
		public ArrayList<Token> transform(ArrayList<Token> tokens) {
			// Edit list field of result
			tokens = new ArrayList<>(tokens);

			// Detect and tokenize determinant
			String identifierChain = "";
			for (int i = 0; i < tokens.size(); ) {
				Token tk = tokens.get(i);

				if (tk instanceof SymbolToken) {
					// Accumulates consecutive letters so a multi-token name such as "det" can be
					// matched across tokens.
					identifierChain += ((SymbolToken) tk).symbol;
				}
				else if (tk instanceof ConstantToken && ((ConstantToken) tk).text.equals("e")) {
					identifierChain += ((ConstantToken) tk).text;
				}
				else {
					identifierChain = "";
				}

				// If possible determinant and within bounds
				if (identifierChain.length() > 0 && identifierChain.endsWith("det")) {

					// After determinant tag

					// Look for a series of open parentheses
					int openParenthesisCount = 0;
					// Counts open parentheses immediately after the 't' at position i.
					int parenthesesInc = 1;
					while (i + parenthesesInc < tokens.size() && tokens.get(i + parenthesesInc) instanceof OpenParenthesisToken) {
						openParenthesisCount++;
						parenthesesInc++;
					}

					// Investigate validity before removing string field
					if (tokens.size() > i + openParenthesisCount + 1 + openParenthesisCount) {
						if (tokens.get(i + parenthesesInc) instanceof MatrixToken) {
							// Check the closed parentheses after the matrix

							int closedParenthesisCount = 0;
							while (closedParenthesisCount < openParenthesisCount) {
								if (tokens.get(i + parenthesesInc + 1 + closedParenthesisCount) instanceof ClosedParenthesisToken) {
									// Each matched closer reduces the unmatched count; the loop
									// ends once all openers are matched or a non-closer is found.
									openParenthesisCount--;
									closedParenthesisCount++;
								}
								else {
									break;
								}
							}

							if (openParenthesisCount == 0) {
								// Remove the 'det' tokens
								for (int j = 0; j < 3; j++) {
									// Removes 't', 'e', 'd' at positions i, i-1, i-2, assuming the
									// chain's last three tokens are exactly those letters.
									tokens.remove(i - j);
								}
								// After three removals, i points back at the first token that
								// followed "det", i.e. the first parenthesis or the matrix.
								i -= 2;

								// Mark the matrix as absolute value
								((MatrixToken) tokens.get(i + parenthesesInc - 1)).parenthesized = true;
								// Continue with the token now at position i
								continue;
							}
						}
					}
				}
				i++;
			}

			return tokens;
		}
	}
}
