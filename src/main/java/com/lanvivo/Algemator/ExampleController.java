/*
 * Generates a random practice example for one exercise and shows its worked solution.
 * setupForExcercise walks the exercise's input types in order and builds one random LaTeX string
 * for each from the helper generators. It passes that list, with the exercise's calculation key
 * and name, to Suggestion.createSuggestion. The returned checklist steps are thinned out and
 * handed to the OutputView created in onCreate. The exercise comes from the shared ObjectStorage
 * stash and must be taken in onCreate before the first generation; the refresh button and any
 * failed attempt both start a new generation with fresh random values.
 */
package com.lanvivo.Algemator;

import algebra.MathNode;
import algebra.OutputItem;
import algebra.StepType;
import algebra.Suggestion;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

public class ExampleController extends ViewController implements ReuseButton.ReuseButtonDelegate, WatchAnAdOption.WatchAnAdOptionDelegate {

    public TextView titleLabel;
    public LinearLayout scrollContent;
    public LinearLayout refreshButton;

    public OutputView output;

    /**
     * Read from the intent extra "courseKeyStorageKey" in onCreate.
     */
    public String key;
    /**
     * Supplies inputTypes, calculationKey and calculationName to setupForExcercise, so it must be
     * set before that method runs; its inputTypes are read outside the try block there.
     */
    public Excercise excercise;

    @Override
    public void reuseButtonClicked(MathNode mathNode, View[] superViews) {

    }

    @Override
    public int storeMenuId() {
        return R.menu.empty_menu;
    }

    @Override
    public int storeLayoutId() {
        return R.layout.layout_example;
    }

    private boolean coinFlip() {
        // Math.random returns a value in [0, 1), so this is true half of the time.
        return Math.random() < 0.5;
    }
    /**
     * False only when both flips are false, so this is true with probability 3/4.
     */
    private boolean coinFlipWithTrueTendency() {
        return (coinFlip() || coinFlip());
    }
    /**
     * nextInt excludes its upper bound, so max + 1 makes both ends inclusive: randInt(0, 3) can
     * return 0, 1, 2 or 3.
     */
    private int randInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
    /**
     * Builds a LaTeX pmatrix with entries from -5 to 9, " & " between columns and " \\ " between
     * rows; rows 2 and columns 1 gives for example "\begin{pmatrix}3 \\ -2\end{pmatrix}", the
     * column-vector form used for points and directions below.
     */
    private String randIntMatrix(int rows, int columns) {
        String str = "\\begin{pmatrix}";
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                str += randIntStr(-5, 9);
                if (column < columns - 1) str += " & ";
            }
            if (row < rows-1) str += " \\\\ ";
        }
        str += "\\end{pmatrix}";
        return str;
    }
    private String randIntStr(int min, int max) {
        return "" + randInt(min, max);
    }
    /**
     * Draws again until the value is nonzero, so the range must contain a nonzero value or the
     * loop never returns.
     */
    private int randNonZeroInt(int min, int max) {
        int res = 0;
        while (true) {
            res = randInt(min, max);
            if (res != 0)
                return res;
        }
    }
    private String randNonZeroIntStr(int min, int max) {
        return "" + randNonZeroInt(min, max);
    }
    /**
     * Builds one term of a polynomial: with lastDegree a nonzero coefficient from -9 to 9 comes
     * first, signed with "+" only when positive and not leading, then the variable with ^{degree}
     * when degree is above 1. Traces: (false, true, "x", 2) with 4 gives "+4x^{2}"; with -3 gives
     * "-3x^{2}"; (false, false, "x", 1) gives "+x"; (false, true, "x", 0) with 5 gives "+5";
     * (false, false, "x", 0) gives an empty string.
     */
    private String randPolynomial(boolean leading, boolean lastDegree, String variable, int degree) {
        String str = "";
        // a term without coefficient gets an explicit "+" unless it leads or is constant
        if (lastDegree || degree <= 0 || leading) {
            str += "";
        } else {
            str += "+";
        }
        if (lastDegree) {
            int num = randNonZeroInt(-9, 9);
            str += "";
            if (leading == false && num > 0) str+= "+";
            str += num;
            if (leading) str += "";
        }
        if (degree > 0) {
            str += variable;
            if (degree > 1) {
                str += "^{" + degree + "}";
            }
        }
        return str;
    }
    /**
     * Picks 3 to 5 as the top degree and prepends a term for each lower degree, each left out on a
     * coin flip, so terms end up in descending order; the leading term of the top degree is always
     * present. With resLength 3 one result is "x^{3}+5x^{2}-2", the linear term having been
     * skipped.
     */
    private String randPolynomialSum(String variable) {
        String resStr = "";
        int resLength = randInt(3,5);
        for (int i = 0; i < resLength; i++) {
            // Lower terms get a coefficient with probability 3/4; a skipped coefficient on degree
            // 0 yields nothing, so the constant can also vanish that way.
            resStr = (coinFlip() ? "" : randPolynomial(false, coinFlipWithTrueTendency(), variable, i)) + resStr;
        }
        return randPolynomial(true, coinFlip(), variable, resLength) + resStr;
    }
    /**
     * Like randNonZeroIntStr but with an explicit "+" for positives (7 gives "+7", -3 gives "-3"),
     * so the result can be appended directly after another term.
     */
    private String randSignedNonZeroIntStr(int min, int max) {
        String str = "";
        int num = randNonZeroInt(min, max);
        if (num > 0) str += "+";
        str += num;
        str += "";
        return str;
    }

    /**
     * Both arrays hold 25 names; an index past the end is clamped to the last entry, so every
     * counter value from 24 up yields "z" here and "w" in randomVariable.
     */
    private String randomAlgebraVariable(int nonRepeatingIndex) {
        final String[] defaultAlgebraVariables = {"r", "s", "u", "v", "a", "b", "c", "d", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "t", "w", "x", "y", "z"};
        int ind = Math.min(defaultAlgebraVariables.length-1, nonRepeatingIndex);
        return defaultAlgebraVariables[ind];
    }
    private String randomVariable(int nonRepeatingIndex) {
        final String[] defaultVariables = {"x", "y", "z", "a", "b", "c", "d", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w"};
        int ind = Math.min(defaultVariables.length-1, nonRepeatingIndex);
        return defaultVariables[ind];
    }
    
    /**
     * Logs the same event name as onCreate, then replaces the shown example with a newly generated
     * one.
     */
    private void refreshPressed() {
        FirebaseManager.logEvent("skillcourse_example_generated");
        setupForExcercise();
    }

    /**
     * Greedy conversion: floorKey finds the largest value not above x, its symbol is emitted and
     * the rest is converted recursively. For 1994: 1000 gives M, 994 gives CM, 94 gives XC, 4
     * gives IV, so "MCMXCIV". x must be at least 1, since floorKey returns null below 1.
     */
    private String romanNumberFromInt(int x) {
        TreeMap<Integer,String> romanNumeralMap = new TreeMap<Integer,String>();
        romanNumeralMap.put(1000, "M");
        romanNumeralMap.put(900, "CM");
        romanNumeralMap.put(500, "D");
        romanNumeralMap.put(400, "CD");
        romanNumeralMap.put(100, "C");
        romanNumeralMap.put(90, "XC");
        romanNumeralMap.put(50, "L");
        romanNumeralMap.put(40, "XL");
        romanNumeralMap.put(10, "X");
        romanNumeralMap.put(9, "IX");
        romanNumeralMap.put(5, "V");
        romanNumeralMap.put(4, "IV");
        romanNumeralMap.put(1, "I");
        int key = romanNumeralMap.floorKey(x);
        if (x==key){
            return romanNumeralMap.get(x);
        }
        return romanNumeralMap.get(key) + romanNumberFromInt(x-key);
    }
    
    private void setupForExcercise() {

        String str = "";

        ArrayList<String> exInputs = new ArrayList<>();
        // Separate counters hand each input that needs a variable the next unused name, so two
        // Equation inputs use x and then y, while lines and planes draw parameters r, s, ... from
        // the other list.
        int variableCounter = 0;
        int algebraVariableCounter = 0;
        for (ExcerciseInputType type: excercise.inputTypes) {
            switch (type) {
                case IntegerNumber:
                    str = randIntStr(-20, 20);
                    break;
                case NonNegativeIntegerNumber:
                    str = randIntStr(0, 20);
                    break;
                case PositiveIntegerNumber:
                    str = randIntStr(1, 20);
                    break;
                case BigPositiveIntegerNumber:
                    str = randIntStr(50, 250);
                    break;
                case QuadraticFunction: {
                    String v = randomVariable(variableCounter);
                    // Quadratic with a leading x^2 term (coefficient with probability 3/4), a
                    // linear term that always has a coefficient, and a constant half of the time,
                    // e.g. "3x^{2}-4x+7".
                    str = randPolynomial(true, coinFlipWithTrueTendency(), v, 2) + randPolynomial(false, true, v, 1) + (coinFlip() ? randPolynomial(false, true, v, 0) : "");
                    variableCounter++;
                    break;
                }
                case Polynomial: {
                    String v = randomVariable(variableCounter);
                    variableCounter++;
                    str = randPolynomialSum(v);
                    break;
                }
                case Equation: {
                    String v = randomVariable(variableCounter);
                    str = randPolynomialSum(v) + "=" + randPolynomialSum(v);
                    variableCounter++;
                    break;
                }
                case Inequation: {
                    String v = randomVariable(variableCounter);
                    int inequalitySignNum = randInt(0, 3);
                    String inEqSign = "";
                    switch (inequalitySignNum) {
                        case 0: inEqSign = "<"; break;
                        // The trailing space ends the LaTeX command name so it does not run into
                        // the first letter of the right-hand side.
                        case 1: inEqSign = "\\leq "; break;
                        case 2: inEqSign = "\\geq "; break;
                        case 3: inEqSign = ">"; break;
                    }
                    str = randPolynomialSum(v) + inEqSign + randPolynomialSum(v);
                    variableCounter++;
                    break;
                }
                case LinearEquation:
                {
                    // Uses the input position n, not variableCounter, for variable names, so with
                    // two input types the terms use x and y. Each is included half of the time and
                    // the first one added is the leading term; a constant follows with probability
                    // 3/4, "0" fills an empty left side, and the right side is a number, or a
                    // single term when the left side has no terms. Example: "3x-2y+5=4".
                    str = "";
                    int equationCount = 0;
                    for (int n = 0; n < excercise.inputTypes.size(); n++) {
                        if (coinFlip()) {
                            str += randPolynomial(equationCount == 0, true, randomVariable(n), 1);
                            equationCount++;
                        }
                    }
                    if (coinFlipWithTrueTendency()) {
                        str+= (equationCount == 0 ? randNonZeroIntStr(-9, 9) : randSignedNonZeroIntStr(-9, 9));
                        equationCount++;
                    }
                    if (equationCount == 0) {
                        str += "0";
                    }
                    str += "=";
                    if (equationCount > 0) {
                        str += randIntStr(-9, 9);
                    } else {
                        str += randPolynomial(true, true, randomVariable(randInt(0, excercise.inputTypes.size()-1)), 1);
                    }
                    break;
                }
                case Integral:
                {
                    String v = randomVariable(variableCounter);
                    // Drawing x2 from x1 up to 20 keeps the upper limit at or above the lower one.
                    int x1 = randInt(-9,9); int x2 = randInt(x1, 20);
                    str = "\\int_{"+x1+"}^{"+x2+"}" + randPolynomialSum(v);
                    variableCounter++;
                    break;
                }
                case Point2D: {
                    // The two coordinates are separated by ";" inside \left( ... \right).
                    str = "\\left( ";
                    str += randIntStr(-9,9);
                    str += ";";
                    str += randIntStr(-9,9);
                    str += "\\right)";
                    break;
                }
                case Point3D: {
                    str = "\\left( ";
                    str += randIntStr(-9,9);
                    str += ";";
                    str += randIntStr(-9,9);
                    str += ";";
                    str += randIntStr(-9,9);
                    str += "\\right)";
                    break;
                }

                case Vector2D:
                    str = randIntMatrix(2, 1);
                    break;
                case Vector3D:
                    str = randIntMatrix(3, 1);
                    break;

                case Straight2D:
                    // Parametric line: a position vector plus a parameter name times a direction
                    // vector, e.g. "g:x=(...)+r\cdot (...)"; the parameter counter advances so a
                    // second line uses s.
                    str = "g:x=" + randIntMatrix(2, 1) + "+" + randomAlgebraVariable(algebraVariableCounter) + "\\cdot " + randIntMatrix(2, 1);
                    algebraVariableCounter++;
                    break;
                case Straight3D:
                    str = "g:x=" + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(algebraVariableCounter) + "\\cdot " + randIntMatrix(3, 1);
                    algebraVariableCounter++;
                    break;
                case PlainEquation: {
                    // one of three plane forms: parametric, coordinate or normal form
                    int planeForm = randInt(0, 2);
                    if (planeForm == 0) {
                        // Two direction vectors need two parameter names, so the counter advances
                        // by 2.
                        str = "E:x=" + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(algebraVariableCounter) + "\\cdot " + randIntMatrix(3, 1) + "+" + randomAlgebraVariable(algebraVariableCounter+1) + "\\cdot " + randIntMatrix(3, 1);
                        algebraVariableCounter+=2;
                    } else if (planeForm == 1) {
                        // Coordinate form with subscripted coordinates of one variable, e.g.
                        // "E:2x_{1}-3x_{2}+5x_{3}=4".
                        String v = randomVariable(variableCounter);
                        variableCounter++;
                        str = "E:";
                        str += randNonZeroIntStr(-9,9);
                        str += v + "_{1}";
                        str += randSignedNonZeroIntStr(-9,9);
                        str += v + "_{2}";
                        str += randSignedNonZeroIntStr(-9,9);
                        str += v + "_{3}";
                        str += "=";
                        str += randIntStr(-9,9);
                    } else if (planeForm == 2) {
                        // Normal form: a symbolic point vector minus a fixed point, dotted with a
                        // normal vector, equals 0.
                        String v = randomAlgebraVariable(algebraVariableCounter);
                        str = "E:\\left[ \\begin{pmatrix}" + v + "_{1}\\\\" + v + "_{2}\\\\" + v + "_{3}\\end{pmatrix}-" + randIntMatrix(3, 1) + "\\right] \\cdot " + randIntMatrix(3, 1) + "=0";
                        algebraVariableCounter++;
                    } else {
                        System.exit(0);
                    }
                    break;
                }
                case Matrix: {
                    int dimension = randInt(2, 5);
                    str = randIntMatrix(dimension, dimension);
                    break;
                }
                case SmallMatrix: {
                    int dimension = randInt(2, 3);
                    str = randIntMatrix(dimension, dimension);
                    break;
                }
                case RomanNumber:
                {
                    // 4000 has no single symbol and comes out as "MMMM" through repeated M.
                    str = romanNumberFromInt(randInt(1, 4000));
                    break;
                }
                case DecimalNumber:
                {
                    // Uses the default locale's decimal separator, so the number reads as a
                    // decimal in the user's format.
                    str = randIntStr(0, 9) + ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
                    // The bound is drawn again on each pass; at i = 0 it is at least 1 so one
                    // digit is always added, and at i = 4 it cannot exceed 4, so there are one to
                    // four digits.
                    for (int i = 0; i < randInt(1, 4); i++) {
                        str += randIntStr(0,9);
                    }
                    break;
                }
                case PositiveIntegerFraction:
                {
                    str = "\\frac{";
                    str += randIntStr(1, 20);
                    str += "}";
                    str += "{";
                    str += randIntStr(1, 20);
                    str += "}";
                    break;
                }
                default:
                    System.exit(0);
                    break;
            }
            // Inputs are added in the same order as excercise.inputTypes.
            exInputs.add(str);
        }

        try {
            // A null suggestion or any exception from building or parsing the steps leads to a new
            // call with freshly drawn inputs.
            Suggestion suggestion = Suggestion.createSuggestion(exInputs, new Suggestion.CalculationItem(excercise.calculationKey, excercise.calculationName, null), null);
            if (suggestion == null) {
                setupForExcercise();
                return;
            }
            ArrayList<OutputItem> steps = suggestion.getChecklist().steps;
            // keep each title but drop the steps after it up to and including the next spacer
            boolean grab = false;
            // n advances only when an item is kept, because remove shifts the next item into index
            // n. Trace: [Title, A, B, Spacer, C] becomes [Title, C].
            for (int n = 0; n < steps.size(); ) {
                if (steps.get(n).itemType == StepType.Title) {
                    grab = true;
                    n++;
                    continue;
                }
                if (grab) {
                    if (steps.get(n).itemType == StepType.Spacer || steps.get(n).itemType == StepType.SubSpacer ) {
                        grab = false;
                    }
                    steps.remove(n);
                    continue;
                }
                n++;
            }
            // The filtered list is assigned to the output view before parseSteps is called on it.
            output.displaySteps = steps;
            output.parseSteps();
        } catch (Exception e) {
            setupForExcercise();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleLabel = (TextView) findViewById(R.id.titleLabel);
        scrollContent = (LinearLayout) findViewById(R.id.scrollContent);
        refreshButton = (LinearLayout) findViewById(R.id.refreshButton);

        // Reuse buttons are switched off, which matches the empty reuseButtonClicked handler.
        output = new OutputView(this, this, this);
        output.showReuseButtons = false;
        scrollContent.addView(output);

        // The refresh button is wired through the Utility helper with a scale factor of 0.9, and
        // each click runs refreshPressed.
        Utility.setOnTouchListenerWithSizeAnimation(refreshButton, 0.9f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPressed();
            }
        });

        key = getIntent().getStringExtra("courseKeyStorageKey");
        // The exercise is passed through shared storage rather than the intent and is removed once
        // taken; it is stashed again when the state is saved, so a recreated screen takes it again.
        Object exObj = ObjectStorage.sharedInstance.stashedObjects.get("courseExcerciseStorageKey");
        if (exObj != null && exObj instanceof Excercise) {
            excercise = (Excercise) exObj;
            ObjectStorage.sharedInstance.stashedObjects.remove("courseExcerciseStorageKey");
        }

        // The first example is generated here, once the exercise has been taken from the stash.
        FirebaseManager.logEvent("skillcourse_example_generated");
        setupForExcercise();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (excercise != null) {
            ObjectStorage.sharedInstance.stashedObjects.put("courseExcerciseStorageKey", excercise);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is replaced with the home item from storedMenu before being passed to the
        // base class.
        if (item == null) {
            item = storedMenu.findItem(android.R.id.home);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void triggerAd(WatchAnAdOption option) {
    }

    @Override
    public void requestAd(WatchAnAdOption option) {
    }

}
