/*
 * Runs a four-field screen on which exactly three of the four values must be entered. onCreate
 * sets the title and a keyboard for each label, readyForCalc counts the filled labels, and
 * calculate sends all four inputs to a background CalculationTask. Empty labels are passed as null
 * to LinearAlgebraSteps.solveCrossMultiplication together with concept.title. A null StepLog,
 * produced when that call throws, goes to digestException; otherwise presentSolutionOutput shows
 * the steps.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomThreesomeController extends TaskController {

    // returns the layout id of this controllers xml file.
    @Override
    public int storeLayoutId() {
        return R.layout.layout_custom_threesome;
    }

    // returns the gobutton of that layout.
    @Override
    public GoButton storeGoButton() {
        return findViewById(R.id.goButton);
    }

    // returns all editable latex labels of that layout.
    @Override
    public EditableLatexLabel[] storeLabels() {
        // The array order sets the indices used elsewhere: labels[0] is a1Box, labels[1] is a2Box,
        // labels[2] is b1Box and labels[3] is b2Box.
        return new EditableLatexLabel[]{findViewById(R.id.a1Box), findViewById(R.id.a2Box), findViewById(R.id.b1Box), findViewById(R.id.b2Box)};
    }

    // returns the scrollView of that layout.
    @Override
    public ScrollView storeScrollView() {
        return findViewById(R.id.scrollView2);
    }

    // returns the container of that layout.
    @Override
    public LinearLayout storeScrollContentView() {
        return findViewById(R.id.linearLayout2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // do default setup.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.titleLabel)).setText(concept.title);

        // There is no switch on concept.key here: every concept gets the same four keyboards,
        // which differ only in their localized strings.
        labels[0].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customthreesomecontroller_9), AppLocalizationUtil.getString(getResources(), R.string.general_2052), null, null, "Standard", false));
        labels[1].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customthreesomecontroller_10), AppLocalizationUtil.getString(getResources(), R.string.general_2058), null, null, "Standard", false));
        labels[2].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customthreesomecontroller_11), AppLocalizationUtil.getString(getResources(), R.string.general_2054), null, null, "Standard", false));
        labels[3].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customthreesomecontroller_12), AppLocalizationUtil.getString(getResources(), R.string.general_2056), null, null, "Standard", false));
    }

    @Override
    public boolean readyForCalc() {
        // exactly three of the four fields must be filled in.
        // 0 is a1
        // 1 is a2
        // 2 is b1
        // 3 is b2
        int count = 0;
        // Counts the non-empty labels; e.g. a1, a2 and b1 filled with b2 empty gives 3 and enables
        // the run, while all four filled gives 4 and does not.
        for(EditableLatexLabel l: labels){
            if(!l.getLatex().isEmpty()){
                count ++;
            }
        }

        return count == 3;
    }

    // the function the go-button calls.
    @Override
    public void calculate() {
        super.logAnalyticsCalculationPerformed();

        // 0 is a1
        // 1 is a2
        // 2 is b1
        // 3 is b2
        String op = labels[0].getLatex().isEmpty() ? null : labels[0].getLatexReplacingPlaceholdersWithZeros();
        String am = labels[1].getLatex().isEmpty() ? null : labels[1].getLatexReplacingPlaceholdersWithZeros();
        String up = labels[2].getLatex().isEmpty() ? null : labels[2].getLatexReplacingPlaceholdersWithZeros();
        String vl = labels[3].getLatex().isEmpty() ? null : labels[3].getLatexReplacingPlaceholdersWithZeros();

        // The inputs are stored under "inputs" as mathList1 to mathList4, in label order.
        FirebaseManager.setCustomKey("inputs", TextBuilders.buildStringBuilder5("mathList1: ", op, ", mathList2: ", am, ", mathList3: ").append(up).append(", mathList4: ").append(vl).toString());
        // A new task is made for each run; doInBackground reads the four arguments back by index
        // in this same order.
        new CalculationTask().execute(op, am, up, vl);
    }

    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
        private CalculationTask() {}

        // this function gets done in a background thread.
        @Override
        public StepLog doInBackground(Object... parms) {
            String op = (String)parms[0];
            String am = (String)parms[1];
            String up = (String)parms[2];
            String vl = (String)parms[3];

            StepLog procedure = null;

            // Failure is signalled only by procedure staying null. Exceptions are caught and
            // printed: a CalculationException by its message, anything else with a stack trace.
            try {
                procedure = LinearAlgebraSteps.solveCrossMultiplication(op, am, up, vl, concept.title);
            } catch (Exception e) {
                if (e instanceof CalculationException) {
                    System.out.println(((CalculationException) e).message);
                }
                else {
                    System.out.println(TextBuilders.newBuilderWith("ERROR ! ").append(e.toString()).toString());
                    e.printStackTrace();
                }
            }

            return procedure;
        }

        // this function is called when progress in background thread is reported.
        @Override
        public void onProgressUpdate(Object... parms) {}

        // this function is called after background thread finished his job.
        @Override
        public void onPostExecute(StepLog stepResult) {
            // Called on the UI thread; null means doInBackground caught an exception.
            if(stepResult == null){
                digestException();
                return;
            }
            presentSolutionOutput(stepResult, getCalculationKey());
        }
    }
}
