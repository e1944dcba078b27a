/*
 * Runs a three-input calculation screen. onCreate sets the title and subtitle from concept and
 * gives each label a keyboard chosen by concept.key. readyForCalc enables the run once any label
 * has text, and calculate hands the inputs to a background CalculationTask. That task calls
 * LinearAlgebraSteps.calculateBasicPercentage with the three strings plus concept.key and
 * concept.title, with empty labels sent as null. A null StepLog, left when that call throws, goes
 * to digestException; any other result is shown through presentSolutionOutput.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomSmalltripleController extends TaskController {

    // returns the layout id of this controllers xml file.
    @Override
    public int storeLayoutId() {
        return R.layout.layout_custom_smalltriple;
    }

    // returns the gobutton of that layout.
    @Override
    public GoButton storeGoButton() {
        return findViewById(R.id.goButton);
    }

    // returns all editable latex labels of that layout.
    @Override
    public EditableLatexLabel[] storeLabels() {
        // The array order fixes the label indices used in onCreate and calculate: labels[0] is
        // interestBox, labels[1] is capBox and labels[2] is amountBox.
        return new EditableLatexLabel[]{findViewById(R.id.interestBox), findViewById(R.id.capBox), findViewById(R.id.amountBox)};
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

    /**
     * Returns true when at least one of the three labels holds text, and false only when all three
     * are empty; e.g. with only labels[2] filled, the first two tests fail and the third makes the
     * result true.
     */
    @Override
    public boolean readyForCalc() {
        // 0 is cap
        // 1 is interest
        // 2 is amount
        if(!labels[0].getLatex().isEmpty() || !labels[1].getLatex().isEmpty() || !labels[2].getLatex().isEmpty()){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // do default setup.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.titleLabel)).setText(concept.title);

        // With no cparameter the subtitle label is left as the layout defines it; with a
        // cparameter, a null or empty subtitle hides the label with GONE so it takes no space.
        if (concept.cparameter != null) {
            if (concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()) {
                ((TextView) findViewById(R.id.subtitleLabel)).setText(concept.cparameter.subtitle);
            }
            else {
                ((TextView) findViewById(R.id.subtitleLabel)).setVisibility(View.GONE);
            }
        }

        KeyboardParameters parm1;
        KeyboardParameters parm2;
        KeyboardParameters parm3;

        // Each key sets its own pair of localized strings per label, and all other
        // KeyboardParameters arguments are the same across keys and fields. The default branch
        // returns, leaving the labels without these parameters; that return also keeps parm1 to
        // parm3 definitely assigned for the calls below, as Java requires.
        switch(concept.key){
            case "b_din":
                parm1 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.general_188), AppLocalizationUtil.getString(getResources(), R.string.general_2051000), null, null, "Standard", false);
                parm2 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.general_189), AppLocalizationUtil.getString(getResources(), R.string.general_2053), null, null, "Standard", false);
                parm3 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customsmalltriplecontroller_15), AppLocalizationUtil.getString(getResources(), R.string.general_2058), null, null, "Standard", false);
                break;
            case "b_pe":
                parm1 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customsmalltriplecontroller_16), AppLocalizationUtil.getString(getResources(), R.string.general_20515), null, null, "Standard", false);
                parm2 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customsmalltriplecontroller_17), AppLocalizationUtil.getString(getResources(), R.string.general_2051000), null, null, "Standard", false);
                parm3 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customsmalltriplecontroller_18), AppLocalizationUtil.getString(getResources(), R.string.general_205150), null, null, "Standard", false);
                break;
            case "b_in":
                parm1 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.general_188), AppLocalizationUtil.getString(getResources(), R.string.general_2051000), null, null, "Standard", false);
                parm2 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.general_189), AppLocalizationUtil.getString(getResources(), R.string.general_2055), null, null, "Standard", false);
                parm3 = new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.customsmalltriplecontroller_12), AppLocalizationUtil.getString(getResources(), R.string.general_20550), null, null, "Standard", false);
                break;
            default:
                return;
        }

        // Each label gets the parameters built for its position in the array from storeLabels.
        labels[0].setKeyboardParameters(parm1);
        labels[1].setKeyboardParameters(parm2);
        labels[2].setKeyboardParameters(parm3);
    }

    // the function the go-button calls.
    @Override
    public void calculate() {
        super.logAnalyticsCalculationPerformed();

        // 0 is cap
        // 1 is interest
        // 2 is amount
        String capMathlist = labels[0].getLatex().isEmpty() ? null : labels[0].getLatexReplacingPlaceholdersWithZeros();
        String interestMathlist = labels[1].getLatex().isEmpty() ? null : labels[1].getLatexReplacingPlaceholdersWithZeros();
        String amountMathlist = labels[2].getLatex().isEmpty() ? null : labels[2].getLatexReplacingPlaceholdersWithZeros();

        // Stores all three inputs as one text under the key "inputs" before the task starts; null
        // inputs are included as they are.
        FirebaseManager.setCustomKey("inputs", TextBuilders.buildStringBuilder5("capMathlist: ", capMathlist, ", interestMathlist: ", interestMathlist, ", amountMathlist: ").append(amountMathlist).toString());
        // A fresh task is made for each run, since an AsyncTask instance can be executed only
        // once; the argument order here is the index order read in doInBackground.
        new CalculationTask().execute(capMathlist, interestMathlist, amountMathlist);
    }

    /**
     * Inner, non-static class, so it reads concept and calls the controller's digestException and
     * presentSolutionOutput; the private constructor means only this controller creates it.
     */
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
        private CalculationTask() {}

        // this function gets done in a background thread.
        @Override
        public StepLog doInBackground(Object... parms){
            String capMathlist = (String)parms[0];
            String interestMathlist = (String)parms[1];
            String amountMathlist = (String)parms[2];

            StepLog procedure = null;

            // Any exception is caught and printed, leaving procedure null, and that null is how
            // failure reaches onPostExecute. A CalculationException prints its message field;
            // anything else prints ERROR with the exception text and a stack trace.
            try {
                procedure = LinearAlgebraSteps.calculateBasicPercentage(capMathlist, interestMathlist, amountMathlist, concept.key, concept.title);
            } catch (Exception e) {
                if (e instanceof CalculationException) {
                    System.out.println(((CalculationException) e).message);
                } else {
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
            // Runs on the UI thread after doInBackground; a null result means the calculation
            // threw, so the error path is taken instead of showing steps.
            if (stepResult == null) {
                digestException();
                return;
            }
            presentSolutionOutput(stepResult, getCalculationKey());
        }
    }
}
