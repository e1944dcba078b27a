/*
 * Solves a system of formulas step by step. solveSystem repeatedly takes the first formula whose
 * names list is exactly one entry longer than what distinctNames returns for the known inputs. It
 * substitutes every known value into that formula's relation, asks Messages.solveFor for the
 * remaining symbol, and appends the value it finds to the known inputs before scanning again from
 * the top. Each handled formula adds a block of OutputItem steps to one flat list, which ends with
 * a summary of all known values. The static problemSet fields are prebuilt VariableList systems of
 * the same type as the formulas argument.
 */
package algebra;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has no instance members: solveSystem and sneakyThrow are static, and every problemSet field is a
 * public static, non-final ArrayList. These lists are filled once during class initialization, and
 * that is also when their labels are read through Messages.getString. Each caller that reads a
 * problemSet field gets the same list object, so replacing a field or editing its list at runtime
 * changes it for every later caller.
 */
public class FormulaSystemSolver {

    /**
     * Returns the finished step list. New values are appended only to a copy of inputs, never to
     * the caller's list. inputs must not be null, because the ArrayList copy constructor throws
     * NullPointerException for a null collection. Each FormulaInput pairs a name with an
     * expression. Entries whose expression is null are still passed to distinctNames like any
     * other, but they are neither substituted nor listed in the summary. Apart from an exception,
     * the method only returns from inside the finishing branch of the outer loop.
     */
    public static ArrayList<OutputItem> solveSystem(ArrayList<VariableList> formulas, ArrayList<FormulaInput> inputs) {
        // The try covers the whole body, so anything thrown reaches sneakyThrow and is rethrown as
        // the same object rather than wrapped. That includes the two CalculationException cases
        // below, a ClassCastException from the cast after substitute, and any runtime error from
        // the helper calls.
        try {
            // This Error step type is used for three items: the general_106 text when solveFor
            // fails, the same text when it succeeds but returns no node, and the
            // formulasystemsolver_72 message when nothing was solvable at all.
            StepType stepType0 = StepType.Error;
            // The scan walks this copy in the caller's order, so that order decides which of
            // several solvable formulas is taken on a given pass. This method never adds to or
            // removes from the copy.
            ArrayList<VariableList> arrayList = formulas == null ? null : new ArrayList<VariableList>(formulas);
            // This is the known-values list shared by all passes: the caller's inputs come first,
            // then each found value is appended in the order it was discovered. The same order
            // sets the substitution sequence for later formulas and the order of the lines in the
            // closing summary.
            ArrayList<FormulaInput> arrayList2 = new ArrayList<FormulaInput>(inputs);
            // Collects every step of every handled formula, one block after another. It stays
            // empty only if the first pass finds no qualifying formula, and the finishing branch
            // checks exactly that to choose between the error message and the summary.
            ArrayList<OutputItem> list = Lists.asList(new OutputItem[0]);
            // Solves a formula with exactly one unknown; every newly found value restarts the scan over all formulas.
            while (true) {
                // Set only when a handled formula yields a value. A pass that ends with it false
                // falls into the finishing branch, which always returns, so the outer loop runs
                // once per found value plus one final pass.
                boolean repeat = false;
                // A new iterator on every pass restarts at the first formula. A value found from a
                // formula far down the list can therefore make an earlier formula qualify on the
                // next pass, and that earlier formula is then handled first.
                Iterator<VariableList> it = arrayList.iterator();
                while (it.hasNext()) {
                    // The candidate formula. Its label and relation are shown in the subtitle, its
                    // names list feeds the size test, and its relation is the starting point for
                    // substitution.
                    VariableList list2 = it.next();
                    // Will hold the handled formula's StepWithInfo info: a FormulaInput when a
                    // value was found, null otherwise.
                    FormulaInput newInput;
                    // A formula qualifies only when its names list is longer than the
                    // distinctNames result by exactly one; any other difference skips it. For a
                    // three-name entry such as problemSetA's, a two-entry result gives 3 - 2 = 1
                    // and qualifies. A one-entry result gives 2 and a three-entry result gives 0,
                    // and both are skipped. The known inputs are passed here as a fresh copy,
                    // whereas the two calls below pass arrayList2 itself.
                    if (list2.variables.size() - list2.distinctNames(arrayList2 == null ? null : new ArrayList<FormulaInput>(arrayList2)).size() != 1)
                        continue;
                    // Once a formula qualifies, it must also yield a single remaining name. A null
                    // here aborts the whole solve with FormulaSolvingError instead of moving on to
                    // the next formula.
                    if (list2.singleRemaining(list2.distinctNames(arrayList2)) == null)
                        throw new CalculationException(ErrorCode.FormulaSolvingError);
                    // Repeats the guard's call with the same arguments instead of keeping the
                    // value from that call.
                    String result = list2.singleRemaining(list2.distinctNames(arrayList2));
                    // Subtitle type for the header item that is put in front of the grouped block
                    // in both branches where solveFor did not fail.
                    StepType stepType1 = StepType.Subtitle;
                    // Both OutputItem.buildList variants below receive this ErrorOrResult mode, so
                    // the two grouped branches format their blocks under the same mode.
                    ResultMode mode = ResultMode.ErrorOrResult;
                    // Everything after this point uses the normalized form: it is the symbol
                    // solveFor isolates, the name + "=" label of a multi-node result, and the name
                    // of the new FormulaInput. Later substitutions and the summary line therefore
                    // refer to the value under this form.
                    String name = Lists.normalizeName(result);
                    // Two copies of the known inputs are made one after the other. The
                    // substitution loop iterates the second copy and only reads it, so arrayList2
                    // is not altered while the equation is being prepared.
                    ArrayList<FormulaInput> inputsCopy = arrayList2 == null ? null : new ArrayList<FormulaInput>(arrayList2);
                    // Per-formula step buffer. solveFor's own item goes in first, then either an
                    // error text or a Result item, and only then is the buffer grouped or handed
                    // on unchanged.
                    ArrayList<OutputItem> steps = Lists.asList(new OutputItem[0]);
                    ArrayList<FormulaInput> inputsCopy2 = inputsCopy == null ? null : new ArrayList<FormulaInput>(inputsCopy);
                    // Substitution acts on this RelationNode, which is built from the stored
                    // relation. The subtitle item further down is built from list2.relation, not
                    // from this node.
                    RelationNode equation = new RelationNode(list2.relation);
                    // Substitutes known values in list order. With problemSetA's relation and
                    // inputs a = 3 and b = 4, substitute is called first with a SymbolNode for a
                    // and the value 3, then with one for b and the value 4. c is then the symbol
                    // handed to solveFor.
                    for (FormulaInput input : inputsCopy2) {
                        MathNode expression = input.expression;
                        // An input with a null expression has no value to insert, so it is skipped
                        // and its symbol stays in the equation.
                        if (expression != null) {
                            // The target is a SymbolNode built with flag false and the input's
                            // name, the same flag every symbol in the problem sets uses. The name
                            // string therefore has to equal the relation's symbol string exactly,
                            // including the trailing space in "\alpha ". The cast expects
                            // substitute to return a RelationNode; any other type raises
                            // ClassCastException, which then leaves through sneakyThrow.
                            equation = (RelationNode) equation.substitute(new SymbolNode(false, input.name), expression, false);
                        }
                    }
                    // Asks solveFor to isolate the target symbol from the two sides joined by "=".
                    // The returned TermsWithSet supplies the solver's own step in kind, the failed
                    // and invalid flags, and the list of candidate value nodes.
                    TermsWithSet solution = Messages.solveFor(equation.left, equation.right, "=", new SymbolNode(false, name), -1);
                    // Added before any verdict, so every outcome, including failure, shows the
                    // solver's work first.
                    steps.add(solution.kind);
                    StepWithInfo solveStep;
                    // In the failed case no subtitle is inserted and nothing is grouped: the
                    // formula contributes only the solver item and the general_106 text. Its info
                    // stays null, so this pass ends the whole solve even if other formulas could
                    // still qualify.
                    if (solution.failed) {
                        // The error text carries no node and uses the Error step type from the
                        // start of the method.
                        steps.add(new OutputItem(Messages.getString("general_106"), null, stepType0));
                        solveStep = new StepWithInfo(steps, null);
                    } else {
                        // invalid is checked only after failed turns out false, so a result with
                        // both flags set takes the quiet failure path above instead of throwing
                        // the ErrorCode named on the next line.
                        if (solution.invalid)
                            throw new CalculationException(ErrorCode.FormulaSystemUsesFaultyFormulaOrSubstitutionIsFaulty);
                        // At least one node means a value exists. Only the first node is ever
                        // carried into later formulas; any further nodes appear at most in this
                        // formula's steps.
                        if (solution.nodes.size() > 0) {
                            MathNode value = solution.nodes.get(0);
                            OutputItem resultItem;
                            // With several nodes, a Result item is built from the general_39 text,
                            // the first value and the label name + "=", and appended to the
                            // buffer. With exactly one node, the last entry of solveFor's own
                            // results is reused instead. If solveFor returned two nodes for c, for
                            // example, only the first would appear in this item and in the new
                            // input.
                            if (solution.nodes.size() > 1) {
                                resultItem = new OutputItem(Messages.getString("general_39"), value, StepType.Result, name + "=");
                                // The item is added to the buffer, and the same item is also the
                                // source of the copy passed as the extra list below.
                                steps.add(resultItem);
                            } else {
                                // Takes the last entry of getResults(false), fetching the list
                                // twice and casting the entry to OutputItem. This relies on the
                                // list holding at least one item, since an empty list would make
                                // the index -1.
                                resultItem = (OutputItem) solution.kind.getResults(false).get(solution.kind.getResults(false).size() - 1);
                            }
                            // Groups the buffered steps under the general_322 text and passes a
                            // new OutputItem built from resultItem as the extra list. The flags
                            // and mode match the no-node branch, so the two grouped branches
                            // differ only in this extra list and in the trailing error item.
                            ArrayList<OutputItem> grouped = OutputItem.buildListWithExtra(steps, Messages.getString("general_322"), true, false, mode,
                                    Lists.asList(new OutputItem[]{new OutputItem(resultItem)}));
                            // Inserting at index 0 puts the formula's label and relation ahead of
                            // its grouped steps. Appending instead would place the header after
                            // the solution it introduces.
                            grouped.add(0, new OutputItem(list2.name, list2.relation, stepType1));
                            // The FormulaInput pairs the normalized name with the first node. It
                            // is the only thing from this formula that later passes see.
                            solveStep = new StepWithInfo(grouped, new FormulaInput(name, value));
                        } else {
                            // solveFor neither failed nor returned a node. The steps are grouped
                            // without an extra list and the subtitle still goes in front. With no
                            // new input, this pass is the last one.
                            ArrayList<OutputItem> grouped = OutputItem.buildList(steps, Messages.getString("general_322"), true, false, mode);
                            // The header is inserted before the error text is appended, so the
                            // error closes this formula's block.
                            grouped.add(0, new OutputItem(list2.name, list2.relation, stepType1));
                            grouped.add(new OutputItem(Messages.getString("general_106"), null, stepType0));
                            solveStep = new StepWithInfo(grouped, null);
                        }
                    }

                    // All of the formula's items go into the overall list at once, in the order
                    // the branch built them, whether or not a value was found.
                    list.addAll(solveStep.steps);
                    // Either the FormulaInput built in the one-value branch or null from the
                    // failed and no-node branches; only a non-null value continues the solve.
                    newInput = solveStep.info;

                    // A found value is appended after all earlier inputs, so later formulas
                    // substitute it last. Setting repeat starts another full scan from the first
                    // formula.
                    if (newInput != null) {
                        arrayList2.add(newInput);
                        repeat = true;
                    }
                    // Handles at most one formula per pass, whatever the outcome. After a success,
                    // the next pass starts over from the top with the enlarged inputs. After a
                    // null result repeat is still false, so solving ends here even if formulas
                    // further down would qualify.
                    break;
                }


                // Reached once a pass either found no qualifying formula or handled one that
                // produced no value. Both cases end with a return from this branch.
                if (!repeat) {
                    // Every handled formula adds at least one item to list: the failed branch adds
                    // two, and the grouped branches add at least their subtitle. An empty list
                    // therefore means the very first pass found nothing to solve. In that case
                    // only the formulasystemsolver_72 error item is returned, and the known inputs
                    // are not listed.
                    if (list.size() == 0) {
                        list.add(new OutputItem(Messages.getString("formulasystemsolver_72"), null, stepType0));
                        return list;
                    }
                    // An empty Spacer item separates the per-formula blocks from the closing
                    // summary.
                    list.add(new OutputItem("", null, StepType.Spacer));

                    // FinalResult heading that introduces the list of known values.
                    list.add(new OutputItem(Messages.getString("formulasystemsolver_73"), null, StepType.FinalResult));
                    // Lists every known input: the caller's originals first, then the found values
                    // in the order they were solved.
                    for (FormulaInput input : arrayList2) {
                        MathNode expression = input.expression;
                        // Inputs without an expression are left out of the summary, although they
                        // were passed to every distinctNames call.
                        if (expression != null) {
                            // Stays empty unless the value is numeric and changes when rounded, so
                            // most exact results show no approximation.
                            String text = "";
                            // A null value from toTerm(true) means there is no numeric form, and
                            // the line then carries no approximation. toTerm(true) is evaluated
                            // again on the next line instead of reusing this result.
                            if (expression.toTerm(true).value != null) {
                                // The null check just above keeps this unboxing from failing on a
                                // missing value.
                                double value = expression.toTerm(true).value;
                                // Adds an approximation only when rounding to
                                // Settings3.instance.precision changes the double. If roundTo
                                // keeps that many decimals and precision were 2, then 1.23456
                                // becomes 1.23, differs, and the suffix is written. By contrast,
                                // 2.5 stays 2.5 and the line shows only name=expression. The
                                // comparison is exact, so any difference at all triggers the
                                // suffix.
                                if (value != MathUtils.roundTo(value, Settings3.instance.precision)) {
                                    StringBuilder builder = new StringBuilder();
                                    // The LaTeX \approx command is followed by a space so that the
                                    // formatted number does not run into the command name.
                                    builder.append("\\approx ");
                                    // formatDecimal receives the unrounded value, not the result
                                    // of roundTo, so the shown digits depend on formatDecimal
                                    // alone.
                                    builder.append(MathUtils.formatDecimal(value));
                                    text = builder.toString();
                                }
                            }
                            // The name exactly as stored in the input. For found values, this is
                            // the normalized form produced earlier.
                            String name = input.name;
                            // The third argument holds the LaTeX line name=expression from
                            // formatLatex(false). The sixth holds the approximation text, which is
                            // either empty or starts with \approx. All other arguments are fixed,
                            // so every summary line has the same Text layout.
                            list.add(new OutputItem("", null, name + "=" + expression.formatLatex(false), StepType.Text, "", text, "", Integer.valueOf(2), null, null, false, null, false, false));
                        }
                    }

                    // Normal exit: the summary follows all per-formula blocks in the same list.
                    return list;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally. The throw keyword only tells the compiler this
            // path ends, and the original throwable reaches the caller unchanged, whatever its
            // type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast checks nothing at runtime and the throwable is thrown as
        // the same object. At the call site T is inferred as RuntimeException, so checked
        // exceptions need no throws clause on solveSystem. Callers that catch Exception or
        // Throwable see the original type, for example a CalculationException together with its
        // ErrorCode.
        throw (T) thrown;
    }

    /**
     * A one-entry system labelled formulasystemsolver_1. The left side is a "+" OperatorNode over
     * SubtermNode(false, null, a, 2) and SubtermNode(false, null, b, 2); the right side is
     * SubtermNode(false, null, c, 2). Each VariableList is built as label, RelationNode, names
     * list, and each RelationNode as flag, "=", then the two sides. The names list has three
     * entries, so the entry qualifies only when distinctNames yields two, and solving it once is
     * then the whole run.
     */
    public static ArrayList<VariableList> problemSetA = Lists.asList(new VariableList[]
            {
                    new VariableList(
                            Messages.getString("formulasystemsolver_1"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "b"), new NumberNode(false, 2)
                                                    )
                                            })
                                    ),
                                    new SubtermNode(
                                            false, null, new SymbolNode(false, "c"), new NumberNode(false, 2)
                                    )
                            ),
                            Lists.asList(new String[]{"a", "b", "c"})
                    )
            }
    );

    /**
     * Three ratio relations. Each side is a "÷" OperatorNode of two SymbolNodes whose names are
     * whole LaTeX strings such as "ZA^{\apo }" and "A^{\apo }B^{\apo }". Substitution builds its
     * SymbolNode from the exact input name, so these strings have to be spelled identically in the
     * relations, the names lists and the inputs. The first entry sets the ZA pair against the ZB
     * pair. The second and third share the label formulasystemsolver_3 and a left side built from
     * A^{\apo }B^{\apo } and AB; the second pairs it with the ZA ratio, the third with the ZB
     * ratio. Each names list has four entries.
     */
    public static ArrayList<VariableList> problemSetB = Lists.asList(new VariableList[]
            {
                    new VariableList(
                            Messages.getString("formulasystemsolver_2"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "ZA^{\\apo }"),
                                                    new SymbolNode(false, "ZA")
                                            })
                                    ),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "ZB^{\\apo }"),
                                                    new SymbolNode(false, "ZB")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"ZA", "ZB", "ZA^{\\apo }", "ZB^{\\apo }"})
                    ),
                    new VariableList(
                            Messages.getString("formulasystemsolver_3"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "A^{\\apo }B^{\\apo }"),
                                                    new SymbolNode(false, "AB")
                                            })
                                    ),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "ZA^{\\apo }"),
                                                    new SymbolNode(false, "ZA")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"ZA", "AB", "A^{\\apo }B^{\\apo }", "ZA^{\\apo }"})
                    ),
                    new VariableList(
                            Messages.getString("formulasystemsolver_3"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "A^{\\apo }B^{\\apo }"),
                                                    new SymbolNode(false, "AB")
                                            })
                                    ),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "ZB^{\\apo }"),
                                                    new SymbolNode(false, "ZB")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"ZB", "AB", "A^{\\apo }B^{\\apo }", "ZB^{\\apo }"})
                    )
            }
    );

    /**
     * Eight entries over a, b, c, the symbols h_a, h_b and h_c, A, and the angles \alpha, \beta
     * and \gamma, each angle stored with a trailing space. Three general_95 entries set A to a
     * side times its h_ symbol, divided by 2. formulasystemsolver_7 sums the three angles to 180.
     * A fourth general_95 entry sets A to (1 ÷ 2) · a · b · sin(\gamma), keeping 1 ÷ 2 as an
     * OperatorNode. Three general_97 entries put one side's SubtermNode on the left; on the right
     * are the other two sides' SubtermNodes plus a product led by NumberNode(true, 2) and a cos of
     * \alpha, \beta and \gamma respectively.
     */
    public static ArrayList<VariableList> problemSetC = Lists.asList(new VariableList[]
            {
                    new VariableList(
                            Messages.getString("general_95"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "A"),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false,
                                                            "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new SymbolNode(false, "a"),
                                                                    new SymbolNode(false, "h_a")
                                                            })
                                                    ),
                                                    new NumberNode(false, 2)
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"a", "h_a", "A"})
                    ),
                    new VariableList(
                            Messages.getString("general_95"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "A"),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false,
                                                            "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new SymbolNode(false, "b"),
                                                                    new SymbolNode(false, "h_b")
                                                            })
                                                    ),
                                                    new NumberNode(false, 2)
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"b", "h_b", "A"})
                    ),
                    new VariableList(
                            Messages.getString("general_95"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "A"),
                                    new OperatorNode(
                                            false,
                                            "÷",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false,
                                                            "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new SymbolNode(false, "c"),
                                                                    new SymbolNode(false, "h_c")
                                                            })
                                                    ),
                                                    new NumberNode(false, 2)
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"c", "h_c", "A"})
                    ),
                    new VariableList(
                            Messages.getString("formulasystemsolver_7"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "\\alpha "),
                                                    new SymbolNode(false, "\\beta "),
                                                    new SymbolNode(false, "\\gamma ")
                                            })
                                    ),
                                    new NumberNode(false, 180)
                            ),
                            Lists.asList(new String[]{"\\alpha ", "\\beta ", "\\gamma "})
                    ),
                    new VariableList(
                            Messages.getString("general_95"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "A"),
                                    new OperatorNode(
                                            false,
                                            "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false,
                                                            "÷",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(false, 1),
                                                                    new NumberNode(false, 2)
                                                            })
                                                    ),
                                                    new SymbolNode(false, "a"),
                                                    new SymbolNode(false, "b"),
                                                    new FunctionCall(false, "sin", new SymbolNode(false, "\\gamma "))
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"A", "a", "b", "\\gamma "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SubtermNode(
                                            false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "b"), new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "c"), new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false,
                                                            "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "b"),
                                                                    new SymbolNode(false, "c"),
                                                                    new FunctionCall(false, "cos", new SymbolNode(false, "\\alpha "))
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"a", "b", "c", "\\alpha "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SubtermNode(
                                            false, null, new SymbolNode(false, "b"), new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "c"), new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "a"),
                                                                    new SymbolNode(false, "c"),
                                                                    new FunctionCall(false, "cos", new SymbolNode(false, "\\beta "))
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"a", "b", "c", "\\beta "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "c"),
                                            new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "b"), new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "a"),
                                                                    new SymbolNode(false, "b"),
                                                                    new FunctionCall(false, "cos", new SymbolNode(false, "\\gamma "))
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"a", "b", "c", "\\gamma "})
                    )
            }
    );


    /**
     * Six entries. general_98 sets g to the ConstantNode times SubtermNode(r, 2), and general_99
     * sets u to 2 · ConstantNode · r. general_96 sets V to (1 ÷ 3) · g · h. formulasystemsolver_15
     * equates the sum of the r and h SubtermNodes with the SubtermNode of s. general_100 sets m to
     * ConstantNode · r · s, and a second general_96 entry sets o to g + m. Each pass takes the
     * topmost qualifying entry, so reordering these entries can change which value is found first
     * and the order of the output blocks.
     */
    public static ArrayList<VariableList> problemSetD = Lists.asList(new VariableList[]
            {
                    new VariableList(
                            Messages.getString("general_98"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "g"),
                                    new OperatorNode(
                                            false,
                                            "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new ConstantNode(false, "\u03c0"),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "r"), new NumberNode(false, 2)
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"g", "r"})
                    ),
                    new VariableList(
                            Messages.getString("general_99"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "u"),
                                    new OperatorNode(
                                            false,
                                            "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new NumberNode(false, 2),
                                                    new ConstantNode(false, "\u03c0"),
                                                    new SymbolNode(false, "r")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"u", "r"})
                    ),
                    new VariableList(
                            Messages.getString("general_96"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "V"),
                                    new OperatorNode(
                                            false,
                                            "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false,
                                                            "÷",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(false, 1),
                                                                    new NumberNode(false, 3)
                                                            })
                                                    ),
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"V", "g", "h"})
                    ),
                    new VariableList(
                            Messages.getString("formulasystemsolver_15"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "r"), new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "h"), new NumberNode(false, 2)
                                                    )
                                            })
                                    ),
                                    new SubtermNode(
                                            false, null, new SymbolNode(false, "s"), new NumberNode(false, 2)
                                    )
                            ),
                            Lists.asList(new String[]{"r", "h", "s"})
                    ),
                    new VariableList(
                            Messages.getString("general_100"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "m"),
                                    new OperatorNode(
                                            false,
                                            "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new ConstantNode(false, "\u03c0"),
                                                    new SymbolNode(false, "r"),
                                                    new SymbolNode(false, "s")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"m", "r", "s"})
                    ),
                    new VariableList(
                            Messages.getString("general_96"),
                            new RelationNode(
                                    false,
                                    "=",
                                    new SymbolNode(false, "o"),
                                    new OperatorNode(
                                            false,
                                            "+",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "m")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"o", "g", "m"})
                    )
            }
    );

    /**
     * Two entries that both contain r and \alpha and both multiply by \alpha ÷ 360, an
     * OperatorNode of a SymbolNode and NumberNode 360. general_98 sets A to ConstantNode ·
     * SubtermNode(r, 2) · (\alpha ÷ 360). general_96 sets l to 2 · ConstantNode · r · (\alpha ÷
     * 360). Each names list holds three entries, so each entry qualifies only on a two-entry
     * distinctNames result. A value found for r or \alpha in one entry is appended to the inputs
     * and substituted into the other when that entry is handled.
     */
    public static ArrayList<VariableList> problemSetE = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new ConstantNode(false, "\u03c0"),
                                            new SubtermNode(
                                                    false, null, new SymbolNode(false, "r"), new NumberNode(false, 2)
                                            ),
                                            new OperatorNode(
                                                    false,
                                                    "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "\\alpha "),
                                                            new NumberNode(false, 360)
                                                    })
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "r", "\\alpha "})
            ),
            new VariableList(
                    Messages.getString("general_96"),
                    new RelationNode(
                            false, "=",
                            new SymbolNode(false, "l"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new NumberNode(false, 2),
                                            new ConstantNode(false, "\u03c0"),
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "\\alpha "),
                                                            new NumberNode(false, 360)
                                                    })
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"l", "r", "\\alpha "})
            )
            }
    );

    /**
     * Four entries, and every names list contains d. general_96 sets d to 2 · r, general_99 sets u
     * to ConstantNode · d, general_101 sets o to ConstantNode · SubtermNode(d, 2), and general_102
     * sets V to (1 ÷ 6) · ConstantNode · SubtermNode(d, 3). All names lists have two entries, so
     * the size test needs a one-entry distinctNames result: 2 - 1 = 1. Each pass handles one
     * entry, so values found here appear in the output one block per pass.
     */
    public static ArrayList<VariableList> problemSetF = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_96"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "d"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new NumberNode(false, 2),
                                            new SymbolNode(false, "r")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"d", "r"})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new ConstantNode(false, "\u03c0"),
                                            new SymbolNode(false, "d")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "d"})
            ),
            new VariableList(
                    Messages.getString("general_101"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "o"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new ConstantNode(false, "\u03c0"),
                                            new SubtermNode(
                                                    false, null, new SymbolNode(false, "d"), new NumberNode(false, 2)
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"o", "d"})
            ),
            new VariableList(
                    Messages.getString("general_102"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "V"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new OperatorNode(
                                                    false,
                                                    "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 1),
                                                            new NumberNode(false, 6)
                                                    })
                                            ),
                                            new ConstantNode(false, "\u03c0"),
                                            new SubtermNode(
                                                    false, null, new SymbolNode(false, "d"), new NumberNode(false, 3)
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"V", "d"})
            )
    });

    /**
     * Three entries. general_96 d = 2 · r and general_99 u = ConstantNode · d are built the same
     * way as in problemSetF, with general_98 A = ConstantNode · SubtermNode(r, 2) between them.
     * These nodes are separate objects from problemSetF's, so changing one set's entry leaves the
     * other as it was. r is shared by the first two entries and d by the first and third, which is
     * how values pass between them during substitution.
     */
    public static ArrayList<VariableList> problemSetG = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_96"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "d"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new NumberNode(false, 2),
                                            new SymbolNode(false, "r")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"d", "r"})
            ),
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new ConstantNode(false, "\u03c0"),
                                            new SubtermNode(
                                                    false, null, new SymbolNode(false, "r"), new NumberNode(false, 2)
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "r"})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new ConstantNode(false, "\u03c0"),
                                            new SymbolNode(false, "d")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "d"})
            )
    });

    /**
     * Three entries that all contain a. general_98 sets A to SubtermNode(a, 2), and general_99
     * sets u to 4 · a. general_103 sets d to a FunctionCall named "sqrt" whose argument is
     * SubtermNode(false, 2, a, 2), with both number slots filled. A, u and d each occur in just
     * one relation, so the three entries are linked only through a. Each names list has two
     * entries, so the size test here is 2 - 1 = 1.
     */
    public static ArrayList<VariableList> problemSetH = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new SubtermNode(
                                    false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                            )
                    ),
                    Lists.asList(new String[]{"A", "a"})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new NumberNode(false, 4),
                                            new SymbolNode(false, "a")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "a"})
            ),
            new VariableList(
                    Messages.getString("general_103"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "d"),
                            new FunctionCall(
                                    false, "sqrt",
                                    new SubtermNode(
                                            false,
                                            new NumberNode(false, 2),
                                            new SymbolNode(false, "a"),
                                            new NumberNode(false, 2)
                                    )
                            )
                    ),
                    Lists.asList(new String[]{"d", "a"})
            )
    });

    /**
     * Three entries over a and b, each with a three-entry names list. general_98 sets A to a · b.
     * general_99 sets u to SubtermNode(false, 2, a, null) + SubtermNode(false, 2, b, null).
     * general_103 sets d to sqrt(SubtermNode(a, 2) + SubtermNode(b, 2)). In the u relation the
     * number sits in the second slot with null in the fourth, the reverse of the placement inside
     * the sqrt, so copy the slot order exactly when adding entries. The sqrt's argument is a "+"
     * OperatorNode.
     */
    public static ArrayList<VariableList> problemSetI = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "a"),
                                            new SymbolNode(false, "b")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "a", "b"})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false, "+",
                                    Lists.asList(new MathNode[]{
                                            new SubtermNode(false, new NumberNode(false, 2), new SymbolNode(false, "a"), null),
                                            new SubtermNode(false, new NumberNode(false, 2), new SymbolNode(false, "b"), null)
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "a", "b"})
            ),
            new VariableList(
                    Messages.getString("general_103"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "d"),
                            new FunctionCall(
                                    false, "sqrt",
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "a"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "b"),
                                                            new NumberNode(false, 2)
                                                    )
                                            })
                                    )

                            )
                    ),
                    Lists.asList(new String[]{"d", "a", "b"})
            )
    });

    /**
     * Two entries sharing a and b. general_104 sets A to a · b, and general_102 sets V to a · b ·
     * h. The products are "⋅" OperatorNodes whose operands are given as a list, here of two and
     * three factors. The second names list has four entries, so it needs a three-entry
     * distinctNames result to qualify (4 - 3 = 1), against a two-entry result for the first (3 - 2
     * = 1).
     */
    public static ArrayList<VariableList> problemSetJ = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_104"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "a"),
                                            new SymbolNode(false, "b")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "a", "b"})
            ),
            new VariableList(
                    Messages.getString("general_102"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "V"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "a"),
                                            new SymbolNode(false, "b"),
                                            new SymbolNode(false, "h")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"V", "a", "b", "h"})
            )
    });

    /**
     * Seven entries. general_105 sets \alpha + \beta = 180. Two general_97 entries equate
     * SubtermNode(e, 2) and SubtermNode(f, 2) with the a and b SubtermNodes plus a
     * NumberNode(true, 2) · a · b · cos product, using cos(\beta) for e and cos(\alpha) for f. Two
     * general_98 entries give A = a · h_a and A = b · h_b. A second general_105 entry gives
     * sin(\beta) = h_b ÷ a, and general_99 gives u = SubtermNode(false, 2, a, null) +
     * SubtermNode(false, 2, b, null). A is on the left of two entries, so a value found for A
     * becomes available to both.
     */
    public static ArrayList<VariableList> problemSetK = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_105"),
                    new RelationNode(
                            false,
                            "=",
                            new OperatorNode(
                                    false,
                                    "+",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "\\alpha "),
                                            new SymbolNode(false, "\\beta ")
                                    })
                            ),
                            new NumberNode(false, 180)
                    ),
                    Lists.asList(new String[]{"\\alpha ", "\\beta "})
            ),
            new VariableList(
                    Messages.getString("general_97"),
                    new RelationNode(
                            false,
                            "=",
                            new SubtermNode(
                                    false,
                                    null,
                                    new SymbolNode(false, "e"),
                                    new NumberNode(false, 2)
                            ),
                            new OperatorNode(
                                    false,
                                    "+",
                                    Lists.asList(new MathNode[]{
                                            new SubtermNode(
                                                    false,
                                                    null,
                                                    new SymbolNode(false, "a"),
                                                    new NumberNode(false, 2)
                                            ),
                                            new SubtermNode(
                                                    false,
                                                    null,
                                                    new SymbolNode(false, "b"),
                                                    new NumberNode(false, 2)
                                            ),
                                            new OperatorNode(
                                                    false,
                                                    "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(true, 2),
                                                            new SymbolNode(false, "a"),
                                                            new SymbolNode(false, "b"),
                                                            new FunctionCall(
                                                                    false,
                                                                    "cos",
                                                                    new SymbolNode(false, "\\beta ")
                                                            )
                                                    })
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"e", "a", "b", "\\beta "})
            ),
            new VariableList(
                    Messages.getString("general_97"),
                    new RelationNode(
                            false,
                            "=",
                            new SubtermNode(
                                    false,
                                    null,
                                    new SymbolNode(false, "f"),
                                    new NumberNode(false, 2)
                            ),
                            new OperatorNode(
                                    false,
                                    "+",
                                    Lists.asList(new MathNode[]{
                                            new SubtermNode(
                                                    false,
                                                    null,
                                                    new SymbolNode(false, "a"),
                                                    new NumberNode(false, 2)
                                            ),
                                            new SubtermNode(
                                                    false,
                                                    null,
                                                    new SymbolNode(false, "b"),
                                                    new NumberNode(false, 2)
                                            ),
                                            new OperatorNode(
                                                    false,
                                                    "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(true, 2),
                                                            new SymbolNode(false, "a"),
                                                            new SymbolNode(false, "b"),
                                                            new FunctionCall(
                                                                    false,
                                                                    "cos",
                                                                    new SymbolNode(false, "\\alpha ")
                                                            )
                                                    })
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"f", "a", "b", "\\alpha "})
            ),
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "a"),
                                            new SymbolNode(false, "h_a")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "a", "h_a"})
            ),
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false,
                                    "⋅",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "b"),
                                            new SymbolNode(false, "h_b")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "b", "h_b"})
            ),
            new VariableList(
                    Messages.getString("general_105"),
                    new RelationNode(
                            false,
                            "=",
                            new FunctionCall(
                                    false,
                                    "sin",
                                    new SymbolNode(false, "\\beta ")
                            ),
                            new OperatorNode(
                                    false,
                                    "÷",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "h_b"),
                                            new SymbolNode(false, "a")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"\\beta ", "h_b", "a"})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false,
                                    "+",
                                    Lists.asList(new MathNode[]{
                                            new SubtermNode(
                                                    false,
                                                    new NumberNode(false, 2),
                                                    new SymbolNode(false, "a"),
                                                    null
                                            ),
                                            new SubtermNode(
                                                    false,
                                                    new NumberNode(false, 2),
                                                    new SymbolNode(false, "b"),
                                                    null
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "a", "b"})
            )
    });

    /**
     * Five entries. general_105 sets \alpha + \beta = 180. formulasystemsolver_43 sets cos(\alpha
     * ÷ 2) = e ÷ SubtermNode(false, 2, a, null). general_99 sets u = 4 · a. formulasystemsolver_45
     * raises e ÷ 2 and f ÷ 2 each with a "^" OperatorNode and the number 2, sums them, and equates
     * the sum with SubtermNode(a, 2). general_98 sets A = (e · f) ÷ 2. That fourth relation mixes
     * "^" OperatorNodes with a SubtermNode, so keep each side's node type as written when editing
     * it. The names lists hold two, three, two, three and three entries.
     */
    public static ArrayList<VariableList> problemSetL = Lists.asList(new VariableList[] {
            new VariableList(
                    Messages.getString("general_105"),
                    new RelationNode(
                            false,
                            "=",
                            new OperatorNode(
                                    false, "+",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "\\alpha "),
                                            new SymbolNode(false, "\\beta ")
                                    })
                            ),
                            new NumberNode(false, 180)
                    ),
                    Lists.asList(new String[]{"\\alpha ", "\\beta "})
            ),
            new VariableList(
                    Messages.getString("formulasystemsolver_43"),
                    new RelationNode(
                            false,
                            "=",
                            new FunctionCall(
                                    false, "cos",
                                    new OperatorNode(
                                            false, "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "\\alpha "),
                                                    new NumberNode(false, 2)
                                            })
                                    )
                            ),
                            new OperatorNode(
                                    false,
                                    "÷",
                                    Lists.asList(new MathNode[]{
                                            new SymbolNode(false, "e"),
                                            new SubtermNode(
                                                    false,
                                                    new NumberNode(false, 2),
                                                    new SymbolNode(false, "a"),
                                                    null
                                            )
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"e", "a", "\\alpha "})
            ),
            new VariableList(
                    Messages.getString("general_99"),
                    new RelationNode(
                            false,
                            "=",
                            new SymbolNode(false, "u"),
                            new OperatorNode(
                                    false, "⋅",
                                    Lists.asList(new MathNode[]{
                                            new NumberNode(false, 4),
                                            new SymbolNode(false, "a")
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"u", "a"})
            ),
            new VariableList(
                    Messages.getString("formulasystemsolver_45"),
                    new RelationNode(
                            false,
                            "=",
                            new OperatorNode(
                                    false, "+",
                                    Lists.asList(new MathNode[]{
                                            new OperatorNode(
                                                    false, "^",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "÷",
                                                                    Lists.asList(new MathNode[]{
                                                                            new SymbolNode(false, "e"),
                                                                            new NumberNode(false, 2)
                                                                    })
                                                            ),
                                                            new NumberNode(false, 2)
                                                    })
                                            ),
                                            new OperatorNode(
                                                    false, "^",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "÷",
                                                                    Lists.asList(new MathNode[]{
                                                                            new SymbolNode(false, "f"),
                                                                            new NumberNode(false, 2)
                                                                    })
                                                            ),
                                                            new NumberNode(false, 2)
                                                    })
                                            )
                                    })
                            ),
                            new SubtermNode(
                                    false, null, new SymbolNode(false, "a"), new NumberNode(false, 2)
                            )
                    ),
                    Lists.asList(new String[]{"e", "f", "a"})
            ),
            new VariableList(
                    Messages.getString("general_98"),
                    new RelationNode(
                            false, "=",
                            new SymbolNode(false, "A"),
                            new OperatorNode(
                                    false, "÷",
                                    Lists.asList(new MathNode[]{
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "e"),
                                                            new SymbolNode(false, "f")
                                                    })
                                            ),
                                            new NumberNode(false, 2)
                                    })
                            )
                    ),
                    Lists.asList(new String[]{"A", "e", "f"})
            )
    });


    /**
     * Nine entries, the largest set here. Two general_105 angle sums, \gamma + \beta and \alpha +
     * \delta, each equal 180. Four general_97 entries follow: two with SubtermNode(e, 2) on the
     * left, built from a, b, \beta and from c, d, \delta, and two with SubtermNode(f, 2), built
     * from d, a, \alpha and from b, c, \gamma. general_98 sets A = (ParenthesisNode(a + c) · h) ÷
     * 2, where the ParenthesisNode keeps a + c as one factor. Two general_96 entries give
     * sin(\beta) = h ÷ b and sin(\delta) = h ÷ d.
     */
    public static ArrayList<VariableList> problemSetM =
            Lists.asList(new VariableList[] {
                    new VariableList(
                            Messages.getString("general_105"),
                            new RelationNode(
                                    false, "=",
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "\\gamma "),
                                                    new SymbolNode(false, "\\beta ")
                                            })
                                    ),
                                    new NumberNode(false, 180)
                            ),
                            Lists.asList(new String[]{"\\gamma ", "\\beta "})
                    ),
                    new VariableList(
                            Messages.getString("general_105"),
                            new RelationNode(
                                    false, "=",
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "\\alpha "),
                                                    new SymbolNode(false, "\\delta ")
                                            })
                                    ),
                                    new NumberNode(false, 180)
                            ),
                            Lists.asList(new String[]{"\\alpha ", "\\delta "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false, "=",
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "e"),
                                            new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "a"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "b"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false,
                                                            "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "a"),
                                                                    new SymbolNode(false, "b"),
                                                                    new FunctionCall(
                                                                            false,
                                                                            "cos",
                                                                            new SymbolNode(false, "\\beta ")
                                                                    )
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"e", "a", "b", "\\beta "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false, "=",
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "e"),
                                            new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "c"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "d"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "c"),
                                                                    new SymbolNode(false, "d"),
                                                                    new FunctionCall(
                                                                            false, "cos",
                                                                            new SymbolNode(false, "\\delta ")
                                                                    )
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"e", "c", "d", "\\delta "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false, "=",
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "f"),
                                            new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "d"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "a"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "d"),
                                                                    new SymbolNode(false, "a"),
                                                                    new FunctionCall(
                                                                            false, "cos",
                                                                            new SymbolNode(false, "\\alpha ")
                                                                    )
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"f", "d", "a", "\\alpha "})
                    ),
                    new VariableList(
                            Messages.getString("general_97"),
                            new RelationNode(
                                    false, "=",
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "f"),
                                            new NumberNode(false, 2)
                                    ),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "b"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new SubtermNode(
                                                            false,
                                                            null,
                                                            new SymbolNode(false, "c"),
                                                            new NumberNode(false, 2)
                                                    ),
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(true, 2),
                                                                    new SymbolNode(false, "b"),
                                                                    new SymbolNode(false, "c"),
                                                                    new FunctionCall(
                                                                            false, "cos",
                                                                            new SymbolNode(false, "\\gamma ")
                                                                    )
                                                            })
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"f", "b", "c", "\\gamma "})
                    ),
                    new VariableList(
                            Messages.getString("general_98"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "A"),
                                    new OperatorNode(
                                            false, "÷",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false, "⋅",
                                                            Lists.asList(new MathNode[]{
                                                                    new ParenthesisNode(
                                                                            false, new OperatorNode(
                                                                                    false, "+",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new SymbolNode(false, "c")
                                                                                    })
                                                                            )
                                                                    ),
                                                                    new SymbolNode(false, "h")
                                                            })
                                                    ),
                                                    new NumberNode(false, 2)
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"A", "a", "c", "h"})
                    ),
                    new VariableList(
                            Messages.getString("general_96"),
                            new RelationNode(
                                    false, "=",
                                    new FunctionCall(
                                            false, "sin",
                                            new SymbolNode(false, "\\beta ")
                                    ),
                                    new OperatorNode(
                                            false, "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "h"),
                                                    new SymbolNode(false, "b")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"h", "b", "\\beta "})
                    ),
                    new VariableList(
                            Messages.getString("general_96"),
                            new RelationNode(
                                    false, "=",
                                    new FunctionCall(
                                            false, "sin",
                                            new SymbolNode(false, "\\delta ")
                                    ),
                                    new OperatorNode(
                                            false, "÷",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "h"),
                                                    new SymbolNode(false, "d")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"h", "d", "\\delta "})
                    )
            });


    /**
     * Three entries. general_102 sets V to g · h, general_101 sets o to SubtermNode(false, 2, g,
     * null) + m, and general_100 sets m to u · h. The first names list puts V last, as {g, h, V},
     * while its relation has V on the left, so the list order does not follow the relation. m
     * links the second and third entries and h links the first and third, so a value found for
     * either can make another entry qualify on a later pass.
     */
    public static ArrayList<VariableList> problemSetN =
            Lists.asList(new VariableList[] {
                    new VariableList(
                            Messages.getString("general_102"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "V"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"g", "h", "V"})
                    ),
                    new VariableList(
                            Messages.getString("general_101"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "o"),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            new NumberNode(false, 2),
                                                            new SymbolNode(false, "g"),
                                                            null
                                                    ),
                                                    new SymbolNode(false, "m")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"o", "g", "m"})
                    ),
                    new VariableList(
                            Messages.getString("general_100"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "m"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "u"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"m", "u", "h"})
                    )
            });

    /**
     * Repeats problemSetN's three entries node for node and adds three more. general_104 sets g to
     * ConstantNode · SubtermNode(r, 2), general_96 sets d to 2 · r, and general_99 sets u to 2 ·
     * ConstantNode · r. The repeated entries are built anew here rather than shared with
     * problemSetN, so a change to one set's version must be copied to the other by hand to keep
     * them alike. r ties the added entries to g and u, which the first three use.
     */
    public static ArrayList<VariableList> problemSetO =
            Lists.asList(new VariableList[]
                    {
                    new VariableList(
                            Messages.getString("general_102"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "V"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"g", "h", "V"})
                    ),
                    new VariableList(
                            Messages.getString("general_101"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "o"),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            new NumberNode(false, 2),
                                                            new SymbolNode(false, "g"),
                                                            null
                                                    ),
                                                    new SymbolNode(false, "m")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"o", "g", "m"})
                    ),
                    new VariableList(
                            Messages.getString("general_100"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "m"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "u"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"m", "u", "h"})
                    ),
                    new VariableList(
                            Messages.getString("general_104"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "g"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new ConstantNode(false, "\u03c0"),
                                                    new SubtermNode(
                                                            false, null, new SymbolNode(false, "r"), new NumberNode(false, 2)
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"g", "r"})
                    ),
                    new VariableList(
                            Messages.getString("general_96"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "d"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new NumberNode(false, 2),
                                                    new SymbolNode(false, "r")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"d", "r"})
                    ),
                    new VariableList(
                            Messages.getString("general_99"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "u"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new NumberNode(false, 2),
                                                    new ConstantNode(false, "\u03c0"),
                                                    new SymbolNode(false, "r")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"u", "r"})
                    )
            });

    /**
     * Four entries. general_102 sets V = (1 ÷ 3) · g · h, and general_101 sets o = g + m.
     * general_100 sets m = SubtermNode(false, 2, a, null) · sqrt(SubtermNode(h, 2) + (a ÷ 2) "^"
     * 2). general_104 sets g = SubtermNode(a, 2). The third relation nests a "^" OperatorNode
     * inside the sqrt argument next to a SubtermNode. Its names list {m, a, h} has three entries
     * although a occurs twice in the relation, because each name is listed once.
     */
    public static ArrayList<VariableList> problemSetP =
            Lists.asList(new VariableList[]
                    {
                    new VariableList(
                            Messages.getString("general_102"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "V"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new OperatorNode(
                                                            false, "÷",
                                                            Lists.asList(new MathNode[]{
                                                                    new NumberNode(false, 1),
                                                                    new NumberNode(false, 3)
                                                            })
                                                    ),
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "h")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"g", "h", "V"})
                    ),
                    new VariableList(
                            Messages.getString("general_101"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "o"),
                                    new OperatorNode(
                                            false, "+",
                                            Lists.asList(new MathNode[]{
                                                    new SymbolNode(false, "g"),
                                                    new SymbolNode(false, "m")
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"o", "g", "m"})
                    ),
                    new VariableList(
                            Messages.getString("general_100"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "m"),
                                    new OperatorNode(
                                            false, "⋅",
                                            Lists.asList(new MathNode[]{
                                                    new SubtermNode(
                                                            false,
                                                            new NumberNode(false, 2),
                                                            new SymbolNode(false, "a"),
                                                            null
                                                    ),
                                                    new FunctionCall(
                                                            false, "sqrt",
                                                            new OperatorNode(
                                                                    false, "+",
                                                                    Lists.asList(new MathNode[]{
                                                                            new SubtermNode(
                                                                                    false, null, new SymbolNode(false, "h"), new NumberNode(false, 2)
                                                                            ),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new OperatorNode(
                                                                                                    false, "÷",
                                                                                                    Lists.asList(new MathNode[]{
                                                                                                            new SymbolNode(false, "a"),
                                                                                                            new NumberNode(false, 2)
                                                                                                    })
                                                                                            ),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            )
                                                    )
                                            })
                                    )
                            ),
                            Lists.asList(new String[]{"m", "a", "h"})
                    ),
                    new VariableList(
                            Messages.getString("general_104"),
                            new RelationNode(
                                    false, "=",
                                    new SymbolNode(false, "g"),
                                    new SubtermNode(
                                            false,
                                            null,
                                            new SymbolNode(false, "a"),
                                            new NumberNode(false, 2)
                                    )
                            ),
                            Lists.asList(new String[]{"g", "a"})
                    )
            });

    /**
     * Four entries built from the symbol a and the number 5: r = a ÷ (2 · tan(180 ÷ 5)), R = a ÷
     * (2 · sin(180 ÷ 5)), A = (5 · a "^" 2) ÷ (4 · tan(180 ÷ 5)), and U = 5 · a. The quotient 180
     * ÷ 5, which is 36, is kept as an OperatorNode of two NumberNodes. The number 5 appears in
     * five places: three 180 ÷ 5 quotients, the factor in A and the factor in U. problemSetR
     * through problemSetV repeat this structure with only those five numbers changed. The labels
     * are general_96 for r and R, general_98 for A and general_99 for U.
     */
    public static ArrayList<VariableList> problemSetQ =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 5)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 5)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 5),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 5)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 5),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

    /**
     * The same four relations as problemSetQ with 6 in each of the five places. The angle argument
     * becomes 180 ÷ 6, which is 30, and the factors in A and U are 6. Building another member of
     * this family means copying one set and replacing the number in all five spots. Missing one,
     * for example the tan divisor inside A, would leave r and A with different quotients while U
     * and A's factor still used the new number.
     */
    public static ArrayList<VariableList> problemSetR =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 6)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 6)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 6),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 6)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 6),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

    /**
     * The 7 variant. 180 ÷ 7 is about 25.714 and not a whole number, yet it is stored as the exact
     * OperatorNode 180 ÷ 7 rather than a rounded NumberNode, so solveFor receives the quotient
     * itself. Every names list here has two entries, so each entry qualifies when distinctNames
     * yields one (2 - 1 = 1). Each value found triggers a new scan that starts again at the r
     * entry.
     */
    public static ArrayList<VariableList> problemSetS =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 7)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 7)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 7),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 7)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 7),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

    /**
     * The 8 variant. tan and sin take 180 ÷ 8, which is 22.5, and 8 is the factor in A's numerator
     * and in U. As in the other variants, A's numerator applies an explicit "^" OperatorNode to a,
     * whereas problemSetH's general_98 entry uses SubtermNode(a, 2), so the two sets' A relations
     * differ in node type. The labels follow problemSetQ's pattern entry for entry.
     */
    public static ArrayList<VariableList> problemSetT =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 8)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 8)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 8),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 8)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 8),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

    /**
     * The 9 variant. The quotient is 180 ÷ 9, which is 20, and U = 9 · a. All symbol names here
     * are single letters without LaTeX, but substitution still builds its SymbolNode from the
     * exact name, so r and R must stay distinct strings differing only in case. Each names list
     * gives the left-hand symbol first, then a.
     */
    public static ArrayList<VariableList> problemSetU =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 9)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 9)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 9),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 9)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 9),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

    /**
     * The 10 variant and the last of the family that starts at problemSetQ. 180 ÷ 10 is 18, and
     * the factor in A and U is NumberNode(false, 10). Like every problem set in this class, this
     * field is evaluated once at class initialization, so its label strings come from Messages at
     * that moment and the list object is shared by every caller that reads it.
     */
    public static ArrayList<VariableList> problemSetV =
            Lists.asList(new VariableList[]
                    {
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "r"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 10)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"r", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_96"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "R"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new SymbolNode(false, "a"),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 2),
                                                                            new FunctionCall(
                                                                                    false, "sin",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 10)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"R", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_98"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "A"),
                                            new OperatorNode(
                                                    false, "÷",
                                                    Lists.asList(new MathNode[]{
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 10),
                                                                            new OperatorNode(
                                                                                    false, "^",
                                                                                    Lists.asList(new MathNode[]{
                                                                                            new SymbolNode(false, "a"),
                                                                                            new NumberNode(false, 2)
                                                                                    })
                                                                            )
                                                                    })
                                                            ),
                                                            new OperatorNode(
                                                                    false, "⋅",
                                                                    Lists.asList(new MathNode[]{
                                                                            new NumberNode(false, 4),
                                                                            new FunctionCall(
                                                                                    false, "tan",
                                                                                    new OperatorNode(
                                                                                            false, "÷",
                                                                                            Lists.asList(new MathNode[]{
                                                                                                    new NumberNode(false, 180),
                                                                                                    new NumberNode(false, 10)
                                                                                            })
                                                                                    )
                                                                            )
                                                                    })
                                                            )
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"A", "a"})
                            ),
                            new VariableList(
                                    Messages.getString("general_99"),
                                    new RelationNode(
                                            false, "=",
                                            new SymbolNode(false, "U"),
                                            new OperatorNode(
                                                    false, "⋅",
                                                    Lists.asList(new MathNode[]{
                                                            new NumberNode(false, 10),
                                                            new SymbolNode(false, "a")
                                                    })
                                            )
                                    ),
                                    Lists.asList(new String[]{"U", "a"})
                            )
                    });

}
