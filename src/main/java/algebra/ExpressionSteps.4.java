package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class ExpressionSteps {

  public static ExpressionListWithStep polynomialWith3Terms(
      Expression equation, Boolean preferFactorizationSteps, Boolean alwaysFullSteps) throws CalculationException {
    // (a*x^2+b*x+c) -> a*((x+b/2)^2 - (b/2)^2) + c

    if (!Messages.isPolynomial(equation)) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }

    FlagTermListState hasPolynomialWith3Terms =
        collectTermsWith(equation, 2.0, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
    if (!hasPolynomialWith3Terms.flag) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }

    ArrayList<String> vars = Messages.getVariableNames(equation);
    // Only single-variable input is completed; with zero or several variables the input comes back
    // untouched.
    if (vars.size() != 1) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }

    String varName = vars.get(0);
    Variable var = new Variable(false, varName);
    NumericValue varExp = findBestTerm(var, equation);
    // Only a highest power of exactly 2 continues; x^3 or x^1 polynomials return the input
    // unchanged with no steps.
    if (varExp.value.doubleValue() != 2.0) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }

    ArgsPair pair = splitByVariable(equation, var);
    // Exactly two variable-bearing groups (the x^2 and x groups) are required; any other count
    // leaves the input unchanged.
    if (pair.guards.size() != 2) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }

    ArrayList<Expression> xTerms = pair.results;
    // varExp.precision selects which of the two guard entries holds the squared term; the other
    // index is found as |p-1|, so p must be 0 or 1 for both lookups to stay in range and differ.
    EvaluationResult r2 = pair.guards.get(varExp.precision);
    EvaluationResult r1 = pair.guards.get(Math.abs(varExp.precision.intValue() - 1));
    for (int i = 0; i < xTerms.size(); i++) {
      xTerms.get(i).clearColor();
    }

    ArrayList<Step> steps = Lists.listOf(new Step[0]);

    // A missing linear coefficient is taken as 1, so x^2+x+c completes with b=1 and (b/2)^2 = 1/4.
    Expression b = r1.right;
    if (b == null) {
      b = new NumberNode(false, 1.0);
    }
    Expression a = r2.right;
    if (a != null) {
      // Factor out the leading coefficient
      a.negative = r2.flag;
      r2.right = null;
      r2.flag = Boolean.FALSE;
      if (r1.right != null) {
        // Once a is factored out, the linear coefficient becomes b/a, e.g. 4x^2+8x gives b = 8/4 =
        // 2, and that is written back into r1.
        b = simplifyWith(new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new Expression[] {r1.right, a}), Boolean.FALSE), null).result;
        r1.right = b;
      }
      a.setColor();
      OperatorNode factoredSum = new OperatorNode(Boolean.FALSE, "+",
          Lists.listOf(new Expression[] {combinePowerTerm(r2), combinePowerTerm(r1)}), Boolean.FALSE);
      steps.add(
          new Step(
              Messages.getString("polynomialhelpers_1"),
              combineTerms(a, factoredSum, xTerms),
              StepType.Text,
              "=",
              Messages.getString("polynomialhelpers_2")));
    } else {
      new OperatorNode(Boolean.FALSE, "+",
          Lists.listOf(new Expression[] {combinePowerTerm(r2), combinePowerTerm(r1)}), Boolean.FALSE);
      a = null;
    }
    if (a != null) {
      a.clearColor();
    }
    b.negative = b.negative;

    // (b/2)^2 is added and subtracted again
    Expression halfSquared = new OperatorNode(Boolean.FALSE, "^",
        Lists.listOf(new Expression[] {
            new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new Expression[] {b, new NumberNode(false, 2.0)}), Boolean.FALSE),
            new NumberNode(false, 2.0)}), Boolean.TRUE);
    // Same value as halfSquared but with the leading flag set to TRUE, so it is the subtracted
    // copy; adding both keeps the sum equal to the input.
    Expression negHalfSquared = new OperatorNode(Boolean.TRUE, "^",
        Lists.listOf(new Expression[] {
            new OperatorNode(Boolean.FALSE, "\u00f7",
                Lists.listOf(new Expression[] {b, new NumberNode(false, 2.0)}), Boolean.FALSE),
            new NumberNode(false, 2.0)}), Boolean.TRUE);
    steps.add(
        new Step(
            Messages.getString("polynomialhelpers_3"),
            halfSquared,
            StepType.OptionalText,
            Messages.getFormattedString("polynomialhelpers_4_polynomialhelpers_5", new String[] {b.formatLatex(false)}),
            Boolean.TRUE,
            Boolean.TRUE));

    // Simplification steps are shown only when the simplifier did something; otherwise the
    // unsimplified (b/2)^2 is used as it is.
    ExpressionResult simplified = simplifyWith(halfSquared, null);
    if (simplified.steps.size() > 0) {
      // The unsimplified term goes first so the shown sub-steps start from the expression being
      // simplified.
      simplified.steps.add(0, new Step("", halfSquared, StepType.Text));
      String title = Messages.getString("polynomialhelpers_6");
      StringBuilder builder = TextBuilders.newBuilderWith("=");
      String resultLatex = TextBuilders.appendFormatted(simplified.result, false, builder);
      steps.addAll(
          Step.buildListWithExtra(
              simplified.steps,
              title,
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new Step[] {
                  new Step("", halfSquared, null, StepType.Text, "", resultLatex, "", 0, null, null,
                      Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE)})));
      halfSquared = simplified.result;
    }

    ExpressionResult simplifiedPart2 = simplifyWith(negHalfSquared, null);
    if (simplifiedPart2.steps.size() > 0) {
      simplifiedPart2.steps.add(0, new Step("", negHalfSquared, StepType.Text));
      String title = Messages.getString("polynomialhelpers_7");
      StringBuilder builder = TextBuilders.newBuilderWith("=");
      String resultLatex = TextBuilders.appendFormatted(simplifiedPart2.result, false, builder);
      steps.addAll(
          Step.buildListWithExtra(
              simplifiedPart2.steps,
              title,
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new Step[] {
                  new Step("", negHalfSquared, null, StepType.Text, "", resultLatex, "", 0, null, null,
                      Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE)})));
      negHalfSquared = simplifiedPart2.result;
    }
    halfSquared.setColor();
    negHalfSquared.setColor();

    // The four-term sum x^2 + bx + (b/2)^2 - (b/2)^2 is the added-and-subtracted form, still equal
    // to the input.
    OperatorNode equation2 = new OperatorNode(
        Boolean.FALSE,
        "+",
        Lists.listOf(new Expression[] {combinePowerTerm(r2), combinePowerTerm(r1), halfSquared, negHalfSquared}),
        Boolean.FALSE);
    steps.add(
        new Step(
            Messages.getString("polynomialhelpers_8"),
            combineTerms(a, equation2, xTerms),
            StepType.Subtitle,
            "=",
            Messages.getString("polynomialhelpers_9")));
    halfSquared.clearColor();
    negHalfSquared.clearColor();
    equation2.clearColor();
    // Only the subtracted term stays highlighted for the next step, which moves it out of the
    // bracket.
    negHalfSquared.setColor();

    OperatorNode squareSum = new OperatorNode(
        Boolean.FALSE,
        "+",
        Lists.listOf(new Expression[] {combinePowerTerm(r2), combinePowerTerm(r1), halfSquared}),
        Boolean.FALSE);

    // The subtracted term moves out to the remaining terms
    if (a != null) {
      // With a factored out, the moved term must be multiplied by a to keep the value: a((x+b/2)^2
      // - (b/2)^2) = a(x+b/2)^2 - a(b/2)^2.
      xTerms.add(new OperatorNode(Boolean.FALSE, "\u22c5",
          Lists.listOf(new Expression[] {a, negHalfSquared}), Boolean.FALSE));
    } else {
      xTerms.add(negHalfSquared);
    }
    steps.add(
        new Step(
            Messages.getString("polynomialhelpers_10"),
            combineTerms(a, squareSum, xTerms),
            StepType.Text,
            "=",
            Messages.getString("polynomialhelpers_11")));
    negHalfSquared.clearColor();
    squareSum.clearColor();
    squareSum.clearColor();
    for (int i = 0; i < xTerms.size(); i++) {
      xTerms.get(i).clearColor();
    }

    // squareSum holds x^2 + bx + (b/2)^2, which the simplifier is expected to turn into the
    // squared binomial.
    ExpressionResult squareResult = simplifyWith(squareSum, null);
    squareResult.steps.size();
    if (squareResult.steps.size() > 0) {
      Expression intermediate = Messages.wrapResult(combineTerms(a, squareResult.result, xTerms));
      squareResult.steps.add(0, new Step("", squareSum, StepType.Text));
      steps.addAll(
          Step.buildListWithExtra(
              squareResult.steps,
              Messages.getString("polynomialhelpers_12"),
              Boolean.TRUE,
              Boolean.FALSE,
              ResultMode.ErrorOrResult,
              Lists.listOf(new Step[] {new Step("", intermediate, StepType.Text, "=")})));
    }
    Expression squareExpr = squareResult.result;

    ExpressionResult restResult;
    // If the remaining constant terms cannot be simplified, the whole conversion is dropped and
    // the original input returned with no steps.
    try {
      restResult = simplifyWith(
          xTerms.size() > 1 ? new OperatorNode(Boolean.FALSE, "+", xTerms, Boolean.FALSE) : xTerms.get(0), null);
    } catch (CalculationException e) {
      return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
    }
    if (restResult.steps.size() > 0) {
      Expression intermediate = Messages.wrapResult(
          combineTerms(a, squareExpr, Lists.listOf(new Expression[] {restResult.result})));
      if (xTerms.size() > 1) {
        restResult.steps.add(0, new Step("", new OperatorNode(Boolean.FALSE, "+", xTerms, Boolean.FALSE), StepType.Text));
        steps.addAll(
            Step.buildListWithExtra(
                restResult.steps,
                Messages.getString("general_146"),
                Boolean.TRUE,
                Boolean.FALSE,
                ResultMode.ErrorOrResult,
                Lists.listOf(new Step[] {new Step("", intermediate, StepType.Text, "=")})));
      } else {
        restResult.steps.add(0, new Step("", xTerms.get(0), StepType.Text));
        steps.addAll(
            Step.buildListWithExtra(
                restResult.steps,
                Messages.getString("general_146"),
                Boolean.TRUE,
                Boolean.FALSE,
                ResultMode.ErrorOrResult,
                Lists.listOf(new Step[] {new Step("", intermediate, StepType.Text, "=")})));
      }
    }

    Expression restExpr = restResult.result;
    ArrayList<Expression> termsWithoutVar;
    // A top-level sum is split into its operands so each constant term shows as a separate
    // summand; any other result stays as one term.
    if (restExpr instanceof OperatorNode) {
      OperatorNode restNode = (OperatorNode) restExpr;
      if (restNode.operator.equals("+")) {
        termsWithoutVar = restNode.operands;
      } else {
        termsWithoutVar = Lists.listOf(new Expression[] {restResult.result});
      }
    } else {
      termsWithoutVar = Lists.listOf(new Expression[] {restExpr});
    }
    if (a != null) {
      a.clearColor();
    }
    for (int i = 0; i < termsWithoutVar.size(); i++) {
      termsWithoutVar.get(i).clearColor();
    }

    if (preferFactorizationSteps) {
      TermAndContext best;
      // The three reverse searches are tried in order and the first hit wins; with no hit the
      // factorization path returns the input without steps.
      if (Lists.findFirstReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findFirstReverse(squareExpr), SearchOrder.FirstReverse);
      } else if (Lists.findSecondReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findSecondReverse(squareExpr), SearchOrder.SecondReverse);
      } else if (Lists.findThirdReverse(squareExpr) != null) {
        best = new TermAndContext(Lists.findThirdReverse(squareExpr), SearchOrder.ThirdReverse);
      } else {
        best = new TermAndContext(squareExpr, SearchOrder.None);
      }

      if (best.context == SearchOrder.None) {
        return new ExpressionListWithStep(Lists.listOf(new Step[0]), equation);
      }

      Expression termsLatex = Messages.wrapResult(combineTerms(a, best.term, termsWithoutVar));
      steps.add(
          new Step(
              Messages.getFormattedString("polynomialhelpers_15_polynomialhelpers_16", new String[] {
                  Lists.formatSearchOrder(best.context)}),
              termsLatex,
              StepType.Text,
              "=",
              Messages.getFormattedString("polynomialhelpers_17", new String[] {Lists.formatSearchOrder(best.context)})));
      // The spacer and final-result steps are added only in full-steps mode; the returned
      // expression is the same either way.
      if (alwaysFullSteps) {
        steps.add(new Step("", null, StepType.Spacer));
        steps.add(
            new Step(Messages.getString("general_11"), termsLatex, StepType.FinalResult));
      }
      return new ExpressionListWithStep(steps, termsLatex);
    }

    Expression finalResult = Messages.wrapResult(combineTerms(a, squareExpr, termsWithoutVar));
    return new ExpressionListWithStep(steps, finalResult);
  }

  /**
   * Builds a*(r) + terms, or (r) + terms when a is null. a is copied so later colour changes on a
   * do not reach the built tree; terms is copied so the caller's list is not shared.
   */
  public static Expression combineTerms(Expression a, Expression r, ArrayList<Expression> terms) {
    ArrayList<Expression> t;
    if (terms == null) {
      t = null;
    } else {
      t = new ArrayList<>(terms);
    }
    ArrayList<Expression> list;
    if (a != null) {
      Expression aCopy = a.copy();
      list =
          Lists.listOf(new Expression[] {
              new OperatorNode(
                  Boolean.FALSE, "\u22c5",
                  Lists.listOf(new Expression[] {aCopy, new ParenthesisNode(Boolean.FALSE, r, Boolean.FALSE)}),
                  Boolean.FALSE)});
      // terms must not be null here; a null list makes this addAll fail.
      list.addAll(t);
      return new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE);
    }
    list = Lists.listOf(new Expression[] {new ParenthesisNode(Boolean.FALSE, r, Boolean.FALSE)});
    list.addAll(t);
    return new OperatorNode(Boolean.FALSE, "+", list, Boolean.FALSE);
  }

}
