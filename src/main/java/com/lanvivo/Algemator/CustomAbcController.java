/*
 * Quadratic-equation screen built on TaskController, with four input labels: a full function and
 * the coefficients A, B and C. readyForCalc accepts either a non-empty function or all three
 * coefficients, and calculate then collects the label contents and hands them to a background
 * CalculationTask. The task calls LinearAlgebraSteps.solveQuadratic and, back on the UI thread,
 * either shows the resulting StepLog or reports the failure. storeLabels fixes the order textBox,
 * aBox, bBox, cBox, and every labels[i] and params[i] index relies on that order.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomAbcController extends TaskController {


    //defines task to be executed outside of UI thread
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {

        /**
         * Private, so only this controller creates tasks; it is an inner class so it can reach the
         * controller's concept and methods.
         */
        private CalculationTask() {}

        /**
         * Arguments arrive in the order calculate passes them: function, A, B, C, each null if its
         * label was empty. Any exception is printed and turns into a null log, which is the
         * failure signal for onPostExecute.
         */
        public StepLog doInBackground(Object... params) {
            String functionMathList = (String)params[0];
            String aMathList = (String)params[1];
            String bMathList = (String)params[2];
            String cMathList = (String)params[3];

            //do calculation in background thread
            StepLog log = null;
            try {
                log = LinearAlgebraSteps.solveQuadratic(functionMathList, aMathList, bMathList, cMathList, concept.title);
            } catch (Exception e) {
                if (e instanceof CalculationException) {
                    System.out.println(((CalculationException) e).message);
                } else {
                    System.out.println(new StringBuilder().append("ERROR ! ").append(e.toString()).toString());
                    e.printStackTrace();
                }
            }
            return log;
        }

        public void onProgressUpdate(Object... progress) {

        }

        /**
         * AsyncTask calls this on the UI thread with the result of doInBackground.
         */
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
     * Each non-empty label contributes its LaTeX with placeholders replaced by zeros, while an
     * empty label is passed as null rather than as text.
     */
    @Override
    public void calculate() {
        logAnalyticsCalculationPerformed();

        //collect the inputs and start the calculation in the background

        String functionMathList = null;
        if (!labels[0].getLatex().isEmpty()) {
            functionMathList = labels[0].getLatexReplacingPlaceholdersWithZeros();
        }
        String aMathList = null;
        if (!labels[1].getLatex().isEmpty()) {
            aMathList = labels[1].getLatexReplacingPlaceholdersWithZeros();
        }
        String bMathList = null;
        if (!labels[2].getLatex().isEmpty()) {
            bMathList = labels[2].getLatexReplacingPlaceholdersWithZeros();
        }
        String cMathList = null;
        if (!labels[3].getLatex().isEmpty()) {
            cMathList = labels[3].getLatexReplacingPlaceholdersWithZeros();
        }

        // Stores the four inputs under the key "inputs" through FirebaseManager before the task
        // runs.
        FirebaseManager.setCustomKey("inputs", "functionMathList: " +functionMathList+", aMathList: "+aMathList + ", bMathList: "+bMathList + ", cMathList: "+cMathList);

        // An AsyncTask instance can execute only once, so each calculation creates a new task.
        new CalculationTask().execute(functionMathList, aMathList, bMathList, cMathList);
    }

    @Override
    public int storeLayoutId() { return R.layout.layout_custom_abc; }

    @Override
    public LinearLayout storeScrollContentView() { return (LinearLayout)findViewById(R.id.linearLayout2); }

    @Override
    public ScrollView storeScrollView() { return (ScrollView)findViewById(R.id.scrollView2); }

    @Override
    public GoButton storeGoButton() { return (GoButton)findViewById(R.id.goButton); }

    /**
     * The order here defines labels[0] to labels[3]: function, A, B, C.
     */
    @Override
    public EditableLatexLabel[] storeLabels() { return new EditableLatexLabel[] { (EditableLatexLabel)findViewById(R.id.textBox), (EditableLatexLabel)findViewById(R.id.aBox), (EditableLatexLabel)findViewById(R.id.bBox), (EditableLatexLabel)findViewById(R.id.cBox) }; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.titleLabel)).setText(concept.title);

        // All four labels share this keyboard identifier and the same options; only the two text
        // arguments differ between them.
        String keyboardParametersIdentifier = "GeneralKeyboard";

        labels[0].setKeyboardParameters(new KeyboardParameters(
                "None",
                "Plus",
                true,
                false,
                false,
                true,
                true,
                keyboardParametersIdentifier,
                AppLocalizationUtil.getString(getResources(), R.string.general_184),
                AppLocalizationUtil.getString(getResources(), R.string.general_2053x2m4xm1),
                null,
                null,
                "Standard",
                false));
        labels[1].setKeyboardParameters(new KeyboardParameters(
                "None",
                "Plus",
                true,
                false,
                false,
                true,
                true,
                keyboardParametersIdentifier,
                "A",
                AppLocalizationUtil.getString(getResources(), R.string.general_2052),
                null,
                null,
                "Standard",
                false));
        labels[2].setKeyboardParameters(new KeyboardParameters(
                "None",
                "Plus",
                true,
                false,
                false,
                true,
                true,
                keyboardParametersIdentifier,
                "B",
                AppLocalizationUtil.getString(getResources(), R.string.general_2054),
                null,
                null,
                "Standard",
                false));
        labels[3].setKeyboardParameters(new KeyboardParameters(
                "None",
                "Plus",
                true,
                false,
                false,
                true,
                true,
                keyboardParametersIdentifier,
                "C",
                AppLocalizationUtil.getString(getResources(), R.string.general_205p1),
                null,
                null,
                "Standard",
                false));
    }

    /**
     * Example: with the function empty and A, B and C filled, it returns true; with the function
     * and C empty, it returns false whatever A and B hold.
     */
    @Override
    public boolean readyForCalc() {
        if (!labels[0].getLatex().isEmpty()) {
            return true;
        }

        if (!labels[1].getLatex().isEmpty() && !labels[2].getLatex().isEmpty() && !labels[3].getLatex().isEmpty()) {
            return true;
        }

        return false;
    }
}
