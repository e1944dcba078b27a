/*
 * Turns a list of input expressions into suggested calculations, each carrying a checklist
 * builder. collectSuggestions walks every CalculationGroup and asks createSuggestion to match the
 * inputs against each item's calculation key. createSuggestion either checks the parsed inputs
 * itself or hands them to ChecklistMatchers, and returns null when they do not fit. The surviving
 * suggestions are grouped into NamedFunctions, then sorted by priorityOf within each group and by
 * maxContainedPriority across groups. A finished Suggestion maps role names to input strings, and
 * getChecklist passes it to its builder.
 */
package algebra;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Suggestions are created by createSuggestion, which is called from collectSuggestions.
 * The type of the checklistBuilder is determined during that creation.
 * Calling the checklistBuilder yields the checklist of this suggestion.
 */
public class Suggestion {

	/**
	 * Receives this suggestion in getChecklist and builds its StepLog; set once by the constructor
	 * and chosen per case in createSuggestion.
	 */
	public Evaluable checklistBuilder;

	/**
	 * Calculation key such as "b_mul", looked up by priorityOf when suggestions and groups are
	 * sorted.
	 */
	public String name;
	/**
	 * Set to true by every suggestion that createSuggestion constructs itself.
	 */
	public Boolean automatic;
	/**
	 * Maps role names such as "CalculateTerm" or "PlotFunctionsFunction1" to the input string that
	 * fills that role; read through getRequiredInput and findInput.
	 */
	public HashMap<String, String> inputs;

	/**
	 * Plain key/value pair with public fields and no checks.
	 */
	public static class KeyValue{
		public String key;
		public String value;
		public KeyValue(){

		}
		public KeyValue(String key, String value){
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * One calculation a group offers; its key selects the switch case in createSuggestion and the
	 * item itself is handed to the checklist builders.
	 */
	public static class CalculationItem{
		public String key;
		public String argument;
		/**
		 * @param key name of the calculation
		 * @param argument candidate of the calculation
		 * @param keyValues not stored
		 */
		public CalculationItem(String key, String argument, ArrayList<KeyValue> keyValues){
			this.key = key;
			this.argument = argument;
		}

		public CalculationItem(){

		}
	}


	/**
	 * Named list of calculation items; collectSuggestions turns each group that yields at least
	 * one suggestion into a NamedFunctions with the same name.
	 */
	public static class CalculationGroup{
		public String name;
		public ArrayList<CalculationItem> calculations;
		public CalculationGroup(){

		}
		public CalculationGroup(String name, ArrayList<CalculationItem> calculations){
			this.name = name;
			this.calculations = calculations;
		}
	}

	/**
	 * Returns the highest priorityOf value among the group's suggestions, or -1 when the group is
	 * empty or no priority can be found. A suggestion whose key priorityOf rejects is logged and
	 * skipped, so it does not stop the scan. Example: suggestions "f_sim" (3) and "f_de" (2) give
	 * max(-1, 3, 2) = 3.
	 */
	public static Integer maxContainedPriority(NamedFunctions name){
		// -1 lies below every value in the priority table, so it means no priority was found.
		Integer maxPriority = -1;
		for(Suggestion function : name.functions){
			try{
				maxPriority = Math.max(maxPriority, priorityOf(function.name));
			}
			catch(CalculationException e){
				System.out.println("An unknown CAS Calculation Key was passed to getMaximumContainedCalculatorPriority. This means that either the key in the current json is not identical to the ones " +
						"in the other languages or that the strings noted in CASCalculation.swift are not identical to the ones in the json files.");
				System.out.println("OR");
				System.out.println("An error was thrown which is not contained in the errors dealt with. If this happens check for spelling errors in the " +
						"errors thrown. Otherwise the catch clause parent to this statement might need to be extended.");
			}
		}
		return maxPriority;
	}

	/**
	 * Creates the suggestion for the calculation key of the given item, or null if the inputs do not fit it
	 */
	public static Suggestion createSuggestion(ArrayList<String> inputs, CalculationItem key, ArrayList<CalculationGroup> inputGroups) throws CalculationException{
		// Works on a copy so the caller's list is never changed by a case.
		ArrayList<String> matches = new ArrayList<String>(inputs);
		// Each case either returns a Suggestion, returns null when the inputs do not fit, or
		// throws; unknown keys reach the default branch and throw.
		switch(key.key){
			case "b_c": {
				ArrayList<String> solvabilities = matches;
				Integer minimumRequiredOperators = 1;
				Boolean isAutomatic = true;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Exactly one input is accepted; a different count falls through to return null.
				if(solvabilities.size() == minimumRequiredOperators){
					for(String solvability : solvabilities){
						MathNode solvabilityAsMathNode = Lists.parseMathNode(solvability);
						// The term must be non-trivial and constant and must not pass
						// isSquareNonIntegerLiteral; the b_r, b_ru and b_ro cases accept only
						// inputs that do pass it, so a term goes to one side or the other.
						if(MathUtils.isNotTrivial(solvabilityAsMathNode) && solvabilityAsMathNode.isConstant() && !MathUtils.isSquareNonIntegerLiteral(solvabilityAsMathNode)){
							resultInputs.put("CalculateTerm", solvability);
						}
						else return null;
					}
					// Guards the map size after the loop, so a failed put can never yield a
					// suggestion.
					if(resultInputs.size() != minimumRequiredOperators) return null;
					return new Suggestion("b_c", resultInputs, isAutomatic, new CalculateTermBuilder(inputGroups, key));
				}
				return null;
			}
			case "b_d": {
				ArrayList<String> proportions = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 3;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Needs exactly three inputs, which fill the roles A1, A2 and B1 in input order.
				if(proportions.size() == minimumRequiredOperators){
					for(String proportion : proportions){
						MathNode proportionAsMathNode = Lists.parseMathNode(proportion);
						String proportionkey = "CrossMultiplicationA1";
						// The role chain tries A1, then A2, then B1, taking the first role that is
						// still free. A non-identity fails every test, so any such input returns
						// null. Example: three identities take A1, A2 and B1 in turn.
						if(ChecklistMatchers.hasKey(proportionkey, resultInputs) || !MathUtils.isIdentity(proportionAsMathNode)){
							proportionkey = "CrossMultiplicationA2";
							if(ChecklistMatchers.hasKey(proportionkey, resultInputs) || !MathUtils.isIdentity(proportionAsMathNode)){
								proportionkey = "CrossMultiplicationB1";
								if(ChecklistMatchers.hasKey(proportionkey, resultInputs) || !MathUtils.isIdentity(proportionAsMathNode)){
									return null;
								}
							}
						}
						resultInputs.put(proportionkey, proportion);
					}
					// Three distinct roles filled means every input was placed.
					if(resultInputs.size() == minimumRequiredOperators){
						return new Suggestion("b_d", resultInputs, isAutomatic, new CrossMultiplicationCalculation(key));
					}
				}
				return null;
			}
			// These three keys have no checklist; collectSuggestions catches the exception, logs
			// it and skips the item.
			case "b_in": throw new CalculationException(ErrorCode.NoChecklistSpecifiedForGivenCalculationKey);
			case "b_din": throw new CalculationException(ErrorCode.NoChecklistSpecifiedForGivenCalculationKey);
			case "b_pe": throw new CalculationException(ErrorCode.NoChecklistSpecifiedForGivenCalculationKey);
			case "b_mul": {
				ArrayList<String> calculations = matches;
				Boolean isAutomatic = true;
				Suggestion bmul = null;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// First route: one input that is a binary "⋅" operation whose two operands both
				// pass isNonZeroLiteral.
				if(calculations.size() == minimumRequiredOperators){
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(ChecklistMatchers.hasKey("ManualMultiplicationOperator", resultInputs) || !MathUtils.isOperator(calculationAsMathNode, "⋅", 2, true)) break;
						ArrayList<MathNode> calculationFactors = Messages.operandsOf(calculationAsMathNode);
						// If either operand fails the check the map stays empty, no suggestion is
						// built on this route, and the method goes on to the two-input route.
						if(MathUtils.isNonZeroLiteral(calculationFactors.get(0), true) && MathUtils.isNonZeroLiteral(calculationFactors.get(1), true)) resultInputs.put("ManualMultiplicationOperator", calculation);
					}
					if(resultInputs.size() == minimumRequiredOperators){
						bmul = new Suggestion("b_mul", resultInputs, isAutomatic, new ManualMultiplicationCalculation(key));
					}
				}
				// Second route: exactly two inputs. The size tests make the two routes mutually
				// exclusive, so at most one of them produces a suggestion.
				minimumRequiredOperators = 2;
				resultInputs = new HashMap<String, String>();
				if(calculations.size() == minimumRequiredOperators){
					// Collects the parsed inputs; the loop stops at the first one that is not a
					// non-zero literal, so the size check below only passes when both inputs
					// qualify.
					ArrayList<MathNode> calculationsMathNode = Lists.arrayListOf(new MathNode[]{});
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(!MathUtils.isNonZeroLiteral(calculationAsMathNode, true)) break;
						calculationsMathNode.add(calculationAsMathNode);
					}
					if(calculationsMathNode.size() == 2){
						// Builds a new "⋅" node from the two literals and stores its LaTeX
						// rendering, so this role holds a built product rather than a raw input.
						// Example: inputs "3" and "4" become one product node with operands 3 and
						// 4.
						resultInputs.put("ManualMultiplicationOperator", new OperatorNode(false, "⋅", calculationsMathNode, false).formatLatex(false));
						Suggestion bmul2 = new Suggestion("b_mul", resultInputs, isAutomatic, new ManualMultiplyOperatorFactory(key));
						return bmul == null ? bmul2 : bmul;
					}
				}
				return bmul;
			}
			case "b_div": {
				ArrayList<String> calculations = matches;
				Boolean isAutomatic = true;
				Suggestion bdiv = null;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Single-input route: one binary "÷" operation whose two operands both pass
				// isNonZeroLiteral.
				if(calculations.size() == minimumRequiredOperators){
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(ChecklistMatchers.hasKey("ManualDivisionOperator", resultInputs) || !MathUtils.isOperator(calculationAsMathNode, "÷", 2, true)) break;
						ArrayList<MathNode> calculationFactors = Messages.operandsOf(calculationAsMathNode);
						if(MathUtils.isNonZeroLiteral(calculationFactors.get(0), true) && MathUtils.isNonZeroLiteral(calculationFactors.get(1), true)) resultInputs.put("ManualDivisionOperator", calculation);
					}
					if(resultInputs.size() == minimumRequiredOperators){
						bdiv = new Suggestion("b_div", resultInputs, isAutomatic, new ManualDivisionOperatorFactory(key));
					}
				}
				minimumRequiredOperators = 2;
				resultInputs = new HashMap<String, String>();
				// Two-input route: both inputs must be non-zero literals; they are joined into one
				// "÷" node, the first input as the first operand.
				if(calculations.size() == minimumRequiredOperators){
					ArrayList<MathNode> calculationsMathNode = Lists.arrayListOf(new MathNode[]{});
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(!MathUtils.isNonZeroLiteral(calculationAsMathNode, true)) break;
						calculationsMathNode.add(calculationAsMathNode);
					}
					if(calculationsMathNode.size() == 2){
						resultInputs.put("ManualDivisionOperator", new OperatorNode(false, "÷", calculationsMathNode, false).formatLatex(false));
						Suggestion bdiv2 = new Suggestion("b_div", resultInputs, isAutomatic, new DivisionOperatorFactory(key));
						return bdiv == null ? bdiv2 : bdiv;
					}
				}
				return bdiv;
			}
			case "b_add": {
				ArrayList<String> calculations = matches;
				Boolean isAutomatic = true;
				Suggestion badd = null;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Single-input route: one "+" operation whose operands all pass
				// isSignConstrained(…, false, true); the first operand that fails rejects the
				// input.
				if(calculations.size() == minimumRequiredOperators){
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(ChecklistMatchers.hasKey("ManualAdditionOperator", resultInputs) || !MathUtils.isOperator(calculationAsMathNode, "+", -1, true)) break;
						ArrayList<MathNode> calculationFactors = Messages.operandsOf(calculationAsMathNode);
						Boolean isValidCalculation = true;
						for(MathNode factor : calculationFactors){
							if(!MathUtils.isSignConstrained(factor, false, true)){
								isValidCalculation = false;
								break;
							}
						}
						if(isValidCalculation) resultInputs.put("ManualAdditionOperator", calculation);
					}
					if(resultInputs.size() == minimumRequiredOperators){
						badd = new Suggestion("b_add", resultInputs, isAutomatic, new ManualAdditionOperator(key));
					}
				}
				minimumRequiredOperators = 2;
				resultInputs = new HashMap<String, String>();
				// Multi-input route: two or more inputs, each passing the same sign check, are
				// joined into one "+" node. Any failure clears isValidCalculationSet and yields no
				// suggestion from this route.
				if(calculations.size() >= minimumRequiredOperators){
					ArrayList<MathNode> calculationsMathNode = Lists.arrayListOf(new MathNode[]{});
					Boolean isValidCalculationSet = true;
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(!MathUtils.isSignConstrained(calculationAsMathNode, false, true)){
							isValidCalculationSet = false;
							break;
						}
						calculationsMathNode.add(calculationAsMathNode);
					}
					if(isValidCalculationSet && calculationsMathNode.size() >= 2){
						resultInputs.put("ManualAdditionOperator", new OperatorNode(false, "+", calculationsMathNode, false).formatLatex(false));
						Suggestion badd2 = new Suggestion("b_add", resultInputs, isAutomatic, new ManualAdditionOperatorCopy(key));
						return badd == null ? badd2 : badd;
					}
				}
				return badd;
			}
			case "b_sub": {
				ArrayList<String> calculations = matches;
				Boolean isAutomatic = true;
				Suggestion bsub = null;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(calculations.size() == minimumRequiredOperators){
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						// Single-input route: isOperator is called here with its last flag false,
						// unlike b_add. The operands are then checked with the second flag false
						// for the first operand and true for every later one.
						if(ChecklistMatchers.hasKey("ManualSubtractionOperator", resultInputs) || !MathUtils.isOperator(calculationAsMathNode, "+", -1, false)) break;
						ArrayList<MathNode> calculationFactors = Messages.operandsOf(calculationAsMathNode);
						Boolean isValidCalculation = true;
						for(int i = 0; i < calculationFactors.size(); i++){
							if(!MathUtils.isSignConstrained(calculationFactors.get(i), i == 0 ? false : true, true)){
								isValidCalculation = false;
								break;
							}
						}
						if(isValidCalculation) resultInputs.put("ManualSubtractionOperator", calculation);
					}
					if(resultInputs.size() == minimumRequiredOperators){
						bsub = new Suggestion("b_sub", resultInputs, isAutomatic, new ManualSubtractionOperator(key));
					}
				}
				minimumRequiredOperators = 2;
				resultInputs = new HashMap<String, String>();
				// Multi-input route: every input must be a non-zero literal. The first is kept as
				// it is and each later one is negated, and all are joined into one "+" node.
				// Example: inputs "7" and "3" give operands 7 and the negation of 3.
				if(calculations.size() >= minimumRequiredOperators){
					ArrayList<MathNode> calculationsMathNode = Lists.arrayListOf(new MathNode[]{});
					Boolean isValidCalculationSet = true;
					for(String calculation : calculations){
						MathNode calculationAsMathNode = Lists.parseMathNode(calculation);
						if(!MathUtils.isNonZeroLiteral(calculationAsMathNode, true)){
							isValidCalculationSet = false;
							break;
						}
						// True for every input after the first, since the list is still empty only
						// while the first input is being handled.
						boolean willChangeSign = calculationsMathNode.size() > 0;
						calculationsMathNode.add(Messages.negateIf(calculationAsMathNode, willChangeSign));
					}
					if(isValidCalculationSet && calculationsMathNode.size() >= 2){
						resultInputs.put("ManualSubtractionOperator", new OperatorNode(false, "+", calculationsMathNode, false).formatLatex(false));
						Suggestion bsub2 = new Suggestion("b_sub", resultInputs, isAutomatic, new ManualSubtractionOperatorRule(key));
						return bsub == null ? bsub2 : bsub;
					}
				}
				return bsub;
			}
			case "b_r": {
				ArrayList<String> values = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;

				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Exactly one input that passes isSquareNonIntegerLiteral; any other count or
				// value returns null. b_ru and b_ro use the same test and differ only in role name
				// and builder.
				if(values.size() == minimumRequiredOperators){
					for(String value : values){
						MathNode valueAsMathNode = Lists.parseMathNode(value);
						if(MathUtils.isSquareNonIntegerLiteral(valueAsMathNode)){
							resultInputs.put("RoundNumber", value);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("b_r", resultInputs, isAutomatic, new RoundNumberFunction(key));
			}
			case "b_ru":{
				ArrayList<String> values = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;

				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(values.size() == minimumRequiredOperators){
					for(String value : values){
						MathNode valueAsMathNode = Lists.parseMathNode(value);
						if(MathUtils.isSquareNonIntegerLiteral(valueAsMathNode)){
							resultInputs.put("RoundUpNumber", value);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("b_ru", resultInputs, isAutomatic, new RoundUpFunction(key));
			}
			case "b_ro": {
				ArrayList<String> values = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;

				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(values.size() == minimumRequiredOperators){
					for(String value : values){
						MathNode valueAsMathNode = Lists.parseMathNode(value);
						if(MathUtils.isSquareNonIntegerLiteral(valueAsMathNode)){
							resultInputs.put("RoundOffNumber", value);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("b_ro", resultInputs, isAutomatic, new RoundOffFunction(key));
			}
			case "b_rom": {
				ArrayList<String> numbers = matches;
				Boolean isAutomatic = true;
				Suggestion bromed = null;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Decimal-to-Roman route: the single input must parse to a NumberNode whose value,
				// evaluated with x = 0.0, is finite and lies between 1 and 5000 inclusive.
				if(numbers.size() == minimumRequiredOperators){
					for(String number : numbers){
						MathNode numberAsMathNode = Lists.parseMathNode(number);
						Double numberEvaluated;
						Boolean isToDo = false;
						// The null and instanceof checks come first, so evaluate only runs on a
						// parsed number; numberEvaluated is assigned inside the condition.
						if(numberAsMathNode != null && (numberAsMathNode instanceof NumberNode) && MathUtils.isFinite(numberEvaluated = numberAsMathNode.evaluate("x", 0.0, null))){
							isToDo = numberEvaluated >= 1 && numberEvaluated <= 5000;
						}
						if(isToDo) resultInputs.put("ConversionFromDecimalToRomanNumeral", number);
					}
					if(resultInputs.size() == minimumRequiredOperators){
						bromed = new Suggestion("b_rom", resultInputs, isAutomatic, new RomanNumeralFunction(key));
					}
				}
				minimumRequiredOperators = 1;
				resultInputs = new HashMap<String, String>();
				// Roman-to-decimal route: after the letters I, V, X, L, C, D and M are removed,
				// only spaces may remain. Example: "XLII" qualifies but "42" does not. Both routes
				// take a single input; when both match, the decimal-to-Roman suggestion wins.
				if(numbers.size() == minimumRequiredOperators){
					for(String number : numbers){
						String numberStripped = new String(number);
						for(String letter : Lists.arrayListOf(new String[]{"I","V","X","L","C","D","M"})) numberStripped = numberStripped.replace(letter, "");
						Boolean isToDo = numberStripped.replace(" ", "").length() == 0;
						if(isToDo) resultInputs.put("ConversionFromRomanToDecimalNumeral", number);
						else break;
					}
					if(resultInputs.size() == minimumRequiredOperators){
						Suggestion bromed2 = new Suggestion("b_rom", resultInputs, isAutomatic, new NumeralConverter(key));
						return bromed == null ? bromed2 : bromed;
					}
				}
				return bromed;
			}
			case "r_pq": {
				ArrayList<String> terms = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(terms.size() == minimumRequiredOperators){
					for(String term : terms){
						MathNode termAsMathNode = Lists.parseMathNode(term);
						// The single term must pass isSquare and be a "+" operation; r_abc applies
						// the same test under its own role name and builder.
						if(MathUtils.isSquare(termAsMathNode) && MathUtils.isOperator(termAsMathNode, "+", -1, false)){
							resultInputs.put("PQFormulaOperator", term);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("r_pq", resultInputs, isAutomatic, new PQFormulaOperation(key));
			}
			case "r_abc": {
				ArrayList<String> terms = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(terms.size() == minimumRequiredOperators){
					for(String term : terms){
						MathNode termAsMathNode = Lists.parseMathNode(term);
						if(MathUtils.isSquare(termAsMathNode) && MathUtils.isOperator(termAsMathNode, "+", -1, false)){
							resultInputs.put("ABCFormulaOperator", term);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("r_abc", resultInputs, isAutomatic, new ABCFormulaOperation(key));
			}
			case "f_sim": {
				ArrayList<String> terms = matches;
				Boolean isAutomatic = true;
				Integer minimumRequiredOperators = 1;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				if(terms.size() == minimumRequiredOperators){
					for(String term : terms){
						MathNode termAsMathNode = Lists.parseMathNode(term);
						if(MathUtils.isNotTrivial(termAsMathNode)){
							resultInputs.put("SimplificationTerm", term);
						}
						else return null;
					}
				}
				else return null;
				if(resultInputs.size() != minimumRequiredOperators) return null;
				return new Suggestion("f_sim", resultInputs, isAutomatic, new SimplificationOperation(key));
			}
			// From here on most keys hand the copied inputs to a ChecklistMatchers method, which
			// decides the match and builds the suggestion.
			case "f_add": return ChecklistMatchers.matchCompleteSquare(key, matches);
			case "f_l": return ChecklistMatchers.matchLinearFunction(key, matches);
			case "f_pd": return ChecklistMatchers.matchPolynomialDivision(key, matches);
			case "f_de": return ChecklistMatchers.matchDifferentiation(key, matches);
			case "f_de2": return ChecklistMatchers.matchSecondDerivative(key, matches);
			case "f_de3": return ChecklistMatchers.matchThirdDerivative(key, matches);
			case "f_nst": return ChecklistMatchers.matchAxisCuts(key, matches);
			case "f_ext": return ChecklistMatchers.matchExtrema(key, matches);
			case "f_dis": return ChecklistMatchers.matchCurveDiscussion(key, matches);
			case "f_sym": return ChecklistMatchers.matchSymmetry(key, matches);
			case "f_mon": return ChecklistMatchers.matchMonotonicity(key, matches);
			case "f_cut": {
				// Both matchers always run; the first one's result is preferred and the second is
				// used only when the first returns null. m_p and m_s follow the same pattern.
				Suggestion firstNamedFunction = ChecklistMatchers.matchCutsByEquation(key, matches);
				Suggestion secondNamedFunction = ChecklistMatchers.matchFunctionCuts(key, matches);
				return firstNamedFunction == null ? secondNamedFunction : firstNamedFunction;
			}
			case "f_tan": return ChecklistMatchers.matchTangent(key, matches);
			case "f_nor": return ChecklistMatchers.matchNormalLine(key, matches);
			case "f_tur": return ChecklistMatchers.matchTurningPoints(key, matches);
			case "f_uin": return ChecklistMatchers.matchIndefiniteIntegral(key, matches);
			case "f_din": return ChecklistMatchers.matchDefiniteIntegral(key, matches);
			case "eq_eq": return ChecklistMatchers.matchEquation(key, matches);
			case "PlotFunctions": {
				ArrayList<String> functions = matches;
				Boolean isAutomatic = true;
				Integer maximumRequiredOperators = 2;
				HashMap<String, String> resultInputs = new HashMap<String, String>();
				// Accepts one or two inputs; zero inputs or more than two return null.
				if(functions.size() != 0 && functions.size() <= maximumRequiredOperators){
					for(String function : functions){
						// The stored value is the rendered form of the input, not the raw string.
						// The first input that renders goes to Function1 and a later one to
						// Function2.
						String _function = MathUtils.parseAndRender(function, true);
						if(!ChecklistMatchers.hasKey("PlotFunctionsFunction1", resultInputs) && _function != null) resultInputs.put("PlotFunctionsFunction1", _function);
						else{
							// Reached when Function1 is already taken or the input did not render.
							// An input that renders to null also fails here, so any unrenderable
							// input returns null.
							String _secondFunction = MathUtils.parseAndRender(function, true);
							if(!ChecklistMatchers.hasKey("PlotFunctionsFunction2", resultInputs) && _secondFunction != null) resultInputs.put("PlotFunctionsFunction2", _secondFunction);
							else return null;
						}
					}
				}
				else return null;
				// This suggestion is built with no checklist builder.
				return new Suggestion("PlotFunctions", resultInputs, isAutomatic, null);
			}
			case "eq_ieq": return ChecklistMatchers.matchInequation(key, matches);
			case "eq_lgs": return ChecklistMatchers.matchLinearEquationSystem(key, matches);
			case "v_cee": return ChecklistMatchers.matchCutOfPlanes(key, matches);
			case "v_cse": return ChecklistMatchers.matchCutOfPlaneStraight(key, matches);
			case "v_css": return ChecklistMatchers.matchCutOfStraights(key, matches);
			case "v_ipe": return ChecklistMatchers.matchPointInPlane(key, matches);
			case "v_ips": return ChecklistMatchers.matchPointOnStraight(key, matches);
			case "v_lss": return ChecklistMatchers.matchRelationStraights(key, matches);
			case "v_lse": return ChecklistMatchers.matchRelationOfPlaneAndStraight(key, matches);
			case "v_lee": return ChecklistMatchers.matchRelationPlanes(key, matches);
			case "v_dpp": return ChecklistMatchers.matchDistanceTwoPoints(key, matches);
			case "v_dps": return ChecklistMatchers.matchDistancePointStraight(key, matches);
			case "v_dpe": return ChecklistMatchers.matchDistancePointPlane(key, matches);
			case "v_dee": return ChecklistMatchers.matchDistancePlanes(key, matches);
			case "v_dse": return ChecklistMatchers.matchDistancePlaneStraight(key, matches);
			case "v_dss": return ChecklistMatchers.matchDistanceStraights(key, matches);
			case "v_efp": return ChecklistMatchers.matchPlaneEquationFromPoints(key, matches);
			case "v_ce": return ChecklistMatchers.matchPlaneEquationTransformation(key, matches);
			case "v_s": return ChecklistMatchers.matchStraightEquation(key, matches);
			case "m_d": return ChecklistMatchers.matchMatrixDeterminant(key, matches);
			case "m_c": return ChecklistMatchers.matchSimplifyMatrices(key, matches);
			case "m_tr": return ChecklistMatchers.matchTransposeMatrix(key, matches);
			case "m_i": return ChecklistMatchers.matchMatrixInverse(key, matches);
			case "m_p": {
				Suggestion firstNamedFunction = ChecklistMatchers.matchVectorProductOfProduct(key, matches);
				Suggestion secondNamedFunction = ChecklistMatchers.matchVectorProduct(key, matches);
				return firstNamedFunction == null ? secondNamedFunction : firstNamedFunction;
			}
			case "m_s": {
				Suggestion firstNamedFunction = ChecklistMatchers.matchVectorDotProductOfProduct(key, matches);
				Suggestion secondNamedFunction = ChecklistMatchers.matchVectorDotProduct(key, matches);
				return firstNamedFunction == null ? secondNamedFunction : firstNamedFunction;
			}
			case "m_n": return ChecklistMatchers.matchNormalizeVector(key, matches);
			case "m_cv": return ChecklistMatchers.matchConnectingVectorVectors(key, matches);
			case "m_cvp": return ChecklistMatchers.matchConnectingVectorPoints(key, matches);
			case "m_a": return ChecklistMatchers.matchAngleBetweenVectors(key, matches);
			case "m_abs": return ChecklistMatchers.matchAbsoluteVector(key, matches);
			case "m_dep": return ChecklistMatchers.matchVectorLinearDependency(key, matches);
			case "fr_num": return ChecklistMatchers.matchDecimalToFraction(key, matches);
			case "fr_fra": return ChecklistMatchers.matchFractionToDecimal(key, matches);
			case "fr_cut": return ChecklistMatchers.matchCancelFraction(key, matches);
			case "fr_add": return ChecklistMatchers.matchAddFractions(key, matches);
			case "fr_mul": return ChecklistMatchers.matchMultiplyFractions(key, matches);
			case "fr_div": return ChecklistMatchers.matchDivisibility(key, matches);
			case "fr_ggt": return ChecklistMatchers.matchGreatestCommonDivisor(key, matches);
			case "fr_kgv": return ChecklistMatchers.matchLeastCommonMultiple(key, matches);
			case "fr_fac": return ChecklistMatchers.matchPrimeFactorisation(key, matches);
			case "fr_set": return ChecklistMatchers.matchSetOfDivisors(key, matches);
			default: throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
		}
	}

	/**
	 * This method collects the suggestions which can be done for the collection of solvabilities
	 * for a set of given CAS Calculations, sorted in descending order of priority
	 */
	public static ArrayList<NamedFunctions> collectSuggestions(ArrayList<String> solvabilities, ArrayList<CalculationGroup> keys){
		// Copied once, and the same copy is passed to every createSuggestion call.
		ArrayList<String> inputs = new ArrayList<String>(solvabilities);

		ArrayList<NamedFunctions> resultNamedFunctions = Lists.arrayListOf(new NamedFunctions[]{});
		ArrayList<Suggestion> nullSuggestions = Lists.arrayListOf(new Suggestion[]{});

		// Each item of each group is tried in turn, and the full group list is passed along so
		// builders can see every calculation.
		for(CalculationGroup namedFunctions : keys){
			ArrayList<Suggestion> resultKeys = Lists.arrayListOf(new Suggestion[]{});

			for(CalculationItem function : namedFunctions.calculations){
				Suggestion key = null;
				try{
					key = Suggestion.createSuggestion(inputs, function, keys);
					// A null result means the inputs did not fit this key, so the item is skipped
					// without logging.
					if(key == null) continue;
				}
				catch(CalculationException e){
					System.out.println("An unknown CAS Calculation Key was passed to runChecklistForCalculationKey. This means that either the key in the current json is not identical to the ones " +
							"in the other languages or that the strings noted in CASCalculation.swift are not identical to the ones in the json files.");
					System.out.println("OR");
					System.out.println("An error was thrown that indicates that the iterator passed a CAS calculation which is not to be automatically suggested thus not having a " +
                            "checklist. This error is thrown to remind of this circumstance. The CAS calculation which caused the error will be ignored in this loop.");
					System.out.println("OR");
					System.out.println("An error was thrown which is not contained in the errors dealt with. If this happens check for spelling errors in the " +
							"errors thrown. Otherwise the catch clause parent to this statement might need to be extended.");
					// A throwing key, whether unknown or without a checklist, is logged and
					// skipped; the other items still run.
					continue;
				}
				resultKeys.add(key);
			}
			// Groups that produced no suggestion are left out entirely.
			if(resultKeys.size() > 0) resultNamedFunctions.add(new NamedFunctions(resultKeys, namedFunctions.name));
		}
		// With no matching group the caller gets null, not an empty list.
		if(resultNamedFunctions.size() == 0) return null;

		// sort the suggestions of every group in descending order based on priorityOf
		for(int i = 0;i < resultNamedFunctions.size();i++){
			NamedFunctions group = resultNamedFunctions.get(i);
			// Insertion sort in descending priority. Each suggestion shifts left past strictly
			// lower priorities, so equal priorities keep their original order. Example: priorities
			// [1, 5, 3] become [5, 3, 1].
			for(int j = 0;j < group.functions.size();j++){
				Suggestion elementOf_j = group.functions.get(j);
				Integer _j = j;
				try{
					Integer priority_j = priorityOf(elementOf_j.name);
					while(_j > 0 && (priorityOf(group.functions.get(_j - 1).name) < priority_j)){
						group.functions.set(_j,group.functions.get(_j - 1));
						_j = _j - 1;
					}
				}
				catch(CalculationException e){
					System.out.println("An error was thrown which is not contained in the errors dealt with. If this happens check for spelling errors in the " +
							"errors thrown. Otherwise the catch clause parent to this statement might need to be extended.");
					System.out.println("OR");
					System.out.println("An unknown CAS Calculation Key was passed to getMaximumContainedCalculatorPriority. This means that either the key in the current json is not identical to the ones " +
							"in the other languages or that the strings noted in CASCalculation.swift are not identical to the ones in the json files.");
				}
				finally{
					// Runs even when priorityOf throws partway through a shift. The element is
					// written back at the slot it reached, so the list keeps every suggestion
					// exactly once.
					group.functions.set(_j, elementOf_j);
				}
			}
		}

		// sort the groups in descending order based on maxContainedPriority
		for(int i = 0;i < resultNamedFunctions.size();i++){
			NamedFunctions elementOf_i = resultNamedFunctions.get(i);
			Integer maxContainedPriority = maxContainedPriority(elementOf_i);
			// A group without any priority is left in place and not shifted. Later groups can
			// still move past it, because -1 is lower than any priority.
			if(maxContainedPriority == -1) System.out.println("For none of the contained suggestions a priority could be retrieved.");
			else{
				Integer _i = i;
				// Recomputes the neighbour's maximum on each step rather than caching it; the
				// strict comparison keeps groups with equal maxima in their original order.
				while(_i > 0 && (maxContainedPriority(resultNamedFunctions.get(_i - 1)) < maxContainedPriority)){
					resultNamedFunctions.set(_i,resultNamedFunctions.get(_i - 1));
					_i = _i - 1;
				}
				resultNamedFunctions.set(_i, elementOf_i);
			}
		}
		return resultNamedFunctions;
	}

	/**
	 * Return the priority of the calculator of key
	 */
	// a higher priority means that the checklist will be found on top
	public static Integer priorityOf(String key) throws CalculationException{
		// Fixed table of priorities from 1 to 5, where higher values are sorted first. Any key
		// missing from the table throws, which both sort loops and maxContainedPriority catch and
		// log.
		switch(new String(key)){
			case "b_c": return 5;
			case "b_d": return 5;
			case "b_in": return 5;
			case "b_din": return 5;
			case "b_pe": return 5;
			case "b_mul": return 5;
			case "b_div": return 5;
			case "b_add": return 5;
			case "b_sub": return 5;
			case "b_r": return 5;
			case "b_ru": return 5;
			case "b_ro": return 5;
			case "b_rom": return 5;
			case "r_pq": return 5;
			case "r_abc": return 5;
			case "f_sim": return 3;
			case "f_add": return 1;
			case "f_l": return 5;
			case "f_pd": return 1;
			case "f_de": return 2;
			case "f_de2": return 2;
			case "f_de3": return 2;
			case "f_nst": return 1;
			case "f_ext": return 1;
			case "f_dis": return 3;
			case "f_sym": return 1;
			case "f_mon": return 1;
			case "f_cut": return 1;
			case "f_tan": return 5;
			case "f_nor": return 5;
			case "f_tur": return 1;
			case "f_uin": return 2;
			case "f_din": return 5;
			case "eq_eq": return 5;
			case "PlotFunctions": return 1;
			case "eq_ieq": return 5;
			case "eq_lgs": return 5;
			case "v_cee": return 5;
			case "v_cse": return 5;
			case "v_css": return 5;
			case "v_ipe": return 5;
			case "v_ips": return 5;
			case "v_lss": return 5;
			case "v_lse": return 5;
			case "v_lee": return 5;
			case "v_dpp": return 5;
			case "v_dps": return 5;
			case "v_dpe": return 5;
			case "v_dee": return 5;
			case "v_dse": return 5;
			case "v_dss": return 5;
			case "v_efp": return 5;
			case "v_ce": return 5;
			case "v_s": return 5;
			case "m_d": return 5;
			case "m_c": return 4;
			case "m_tr": return 5;
			case "m_i": return 5;
			case "m_p": return 5;
			case "m_s": return 5;
			case "m_n": return 5;
			case "m_cv": return 5;
			case "m_cvp": return 5;
			case "m_a": return 5;
			case "m_abs": return 5;
			case "m_dep": return 5;
			case "fr_num": return 5;
			case "fr_fra": return 5;
			case "fr_cut": return 5;
			case "fr_add": return 5;
			case "fr_mul": return 5;
			case "fr_div": return 5;
			case "fr_ggt": return 5;
			case "fr_kgv": return 5;
			case "fr_fac": return 5;
			case "fr_set": return 5;
			default: throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
		}
	}

	/**
	 * Throws RequiredInputNotFound when the role is absent or mapped to null; otherwise returns
	 * the stored string.
	 */
	public String getRequiredInput(String input) throws CalculationException{
		if(inputs.get(new String(input)) == null) throw new CalculationException(ErrorCode.RequiredInputNotFound);
		return inputs.get(new String(input));
	}

	/**
	 * Returns the stored string, or null when the role is absent; unlike getRequiredInput it never
	 * throws.
	 */
	public String findInput(String input){
		return inputs.get(new String(input)) == null ? null : inputs.get(input);
	}

	/**
	 * Builds the checklist of this suggestion with its checklistBuilder
	 */
	public StepLog getChecklist() throws CalculationException{
		// Hands this suggestion, with its filled inputs map, to the builder chosen in
		// createSuggestion.
		return this.checklistBuilder.apply(this);
	}

	/**
	 * Stores the given inputs map itself rather than a copy, so the map createSuggestion filled
	 * becomes this suggestion's map.
	 */
	public Suggestion(String name, HashMap<String, String> inputs, Boolean automatic, Evaluable checklistBuilder){
		this.name = new String(name);
		this.automatic = automatic;
		this.inputs = inputs;
		this.checklistBuilder = checklistBuilder;
	}
}
