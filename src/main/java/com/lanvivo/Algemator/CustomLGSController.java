/*
 * Solves a system of linear equations typed into up to EquationSystemLimits.count boxes. calculate
 * collects the non-empty boxes, records them as a crash-report key and hands them to a
 * CalculationTask. That task runs LinearAlgebraSteps.determinantDisplay off the UI thread. Any
 * exception is printed and leaves a null log, which onPostExecute reports through digestException;
 * otherwise the steps are shown via presentSolutionOutput. readyForCalc and calculate both call
 * enteredEquations, so the go check and the calculation agree on which boxes count.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.EquationSystemLimits;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * System of linear equations: up to EquationSystemLimits.count equations, solved together.
 */
public class CustomLGSController extends TaskController {

    //defines task to be executed outside of UI thread
    public class CalculationTask extends AsyncTask<ArrayList<String>, Object, StepLog> {

        private CalculationTask() {}

        public StepLog doInBackground(ArrayList<String>... params) {
            StepLog log = null;
            try {
                // params[0] is the single list that calculate passes to execute.
                log = LinearAlgebraSteps.determinantDisplay(params[0], concept.title);
            } catch (Exception e) {
                // A CalculationException prints only its message, and any other exception also
                // prints its stack trace; in both cases log stays null.
                if (e instanceof CalculationException) {
                    System.out.println(((CalculationException) e).message);
                } else {
                    System.out.println(new StringBuilder().append("ERROR ! ").append(e.toString()).toString());
                    e.printStackTrace();
                }
            }
            return log;
        }

        public void onPostExecute(StepLog log) {
            //a null log means the calculation failed
            if (log == null) {
                digestException();
            } else {
                presentSolutionOutput(log, getCalculationKey());
            }
        }
    }

    /**
     * The equations typed so far, in box order; empty boxes are left out.
     */
    private ArrayList<String> enteredEquations() {
        ArrayList<String> equations = new ArrayList<>();
        for (EditableLatexLabel label : labels) {
            // Emptiness is tested on the raw LaTeX, but the stored text has its placeholders
            // replaced by zeros, so a partly filled box still counts as an equation.
            if (!label.getLatex().isEmpty()) {
                equations.add(label.getLatexReplacingPlaceholdersWithZeros());
            }
        }
        return equations;
    }

    @Override
    public void calculate() {
        logAnalyticsCalculationPerformed();

        ArrayList<String> equations = enteredEquations();
        FirebaseManager.setCustomKey("inputs", "equations: " + equations);

        new CalculationTask().execute(equations);
    }

    @Override
    public int storeLayoutId() { return R.layout.layout_custom_lgs; }

    @Override
    public LinearLayout storeScrollContentView() { return (LinearLayout)findViewById(R.id.linearLayout2); }

    @Override
    public ScrollView storeScrollView() { return (ScrollView)findViewById(R.id.scrollView2); }

    @Override
    public GoButton storeGoButton() { return (GoButton)findViewById(R.id.goButton); }

    @Override
    public EditableLatexLabel[] storeLabels() {
        int[] ids = {R.id.equationBox1, R.id.equationBox2, R.id.equationBox3, R.id.equationBox4, R.id.equationBox5};
        // Only the first EquationSystemLimits.count ids are used, so count must not exceed the
        // five ids listed.
        EditableLatexLabel[] boxes = new EditableLatexLabel[EquationSystemLimits.count];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = (EditableLatexLabel) findViewById(ids[i]);
        }
        return boxes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.titleLabel)).setText(concept.title);

        // Example hints for the first three boxes only; the loop indexes examples by label, so
        // there can be at most five labels. Boxes are numbered from EquationSystemLimits.first,
        // e.g. a first of 1 labels the third box "3".
        String[] examples = {"2x+y=5", "x-y=1", "x+y+z=6", "", ""};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, true, false, true, true, "GeneralKeyboard",
                    AppLocalizationUtil.getString(getResources(), R.string.customlgscontroller_1, new String[]{"" + (EquationSystemLimits.first + i)}),
                    examples[i], null, null, "Standard", false));
        }
    }

    @Override
    public boolean readyForCalc() {
        // A system needs at least two equations.
        return enteredEquations().size() >= 2;
    }
}
