/*
 * Finds a linear function from a point and either a slope or a second point. calculate reads the
 * three boxes in storeLabels order (point, slope, second point), turns empty optional boxes into
 * null, records the inputs and starts a CalculationTask. The task calls
 * LinearAlgebraSteps.lineThroughPoints off the UI thread. A failure prints the error and yields a
 * null log, which onPostExecute reports through digestException; otherwise the steps are
 * presented. The argument order given to execute must match the casts in doInBackground.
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

/**
 * Linear function screen: the line through a point with a slope, or through two points.
 */
public class CustomLinearController extends TaskController {

    //defines task to be executed outside of UI thread
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {

        private CalculationTask() {}

        public StepLog doInBackground(Object... params) {
            StepLog log = null;
            try {
                // The three Strings arrive in the order calculate passed them; the slope or second
                // point may be null.
                log = LinearAlgebraSteps.lineThroughPoints((String) params[0], (String) params[1], (String) params[2], concept.title);
            } catch (Exception e) {
                // Only the message of a CalculationException is printed, while anything else also
                // prints its stack trace; log stays null either way, which signals failure to
                // onPostExecute.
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

    @Override
    public void calculate() {
        logAnalyticsCalculationPerformed();

        // An empty slope is passed as null: the line then goes through the second point (a given
        // slope wins over it).
        String pointMathList = labels[0].getLatexReplacingPlaceholdersWithZeros();
        // Emptiness is judged on the raw LaTeX, so a box holding only placeholders still counts as
        // filled, with zeros in place of the placeholders.
        String inclineMathList = labels[1].getLatex().isEmpty() ? null : labels[1].getLatexReplacingPlaceholdersWithZeros();
        String point2MathList = labels[2].getLatex().isEmpty() ? null : labels[2].getLatexReplacingPlaceholdersWithZeros();

        // Records the inputs as a crash-report key, with null for each empty optional box.
        FirebaseManager.setCustomKey("inputs", "pointMathList: " + pointMathList + ", inclineMathList: " + inclineMathList + ", point2MathList: " + point2MathList);

        new CalculationTask().execute(pointMathList, inclineMathList, point2MathList);
    }

    @Override
    public int storeLayoutId() { return R.layout.layout_custom_linear; }

    @Override
    public LinearLayout storeScrollContentView() { return (LinearLayout)findViewById(R.id.linearLayout2); }

    @Override
    public ScrollView storeScrollView() { return (ScrollView)findViewById(R.id.scrollView2); }

    @Override
    public GoButton storeGoButton() { return (GoButton)findViewById(R.id.goButton); }

    @Override
    public EditableLatexLabel[] storeLabels() { return new EditableLatexLabel[] { (EditableLatexLabel)findViewById(R.id.pointBox), (EditableLatexLabel)findViewById(R.id.inclineBox), (EditableLatexLabel)findViewById(R.id.point2Box) }; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.titleLabel)).setText(concept.title);

        // The points are typed into a point template, as on the other point screens (the keyboard
        // has no ";").
        labels[0].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, false, false, "GeneralKeyboard",
                AppLocalizationUtil.getString(getResources(), R.string.customlinearcontroller_1), null, null, null, "Point", false));
        // The slope box gets the numbers keyboard and the example "3"; the two point boxes get no
        // example.
        labels[1].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, true, "NumbersKeyboard",
                AppLocalizationUtil.getString(getResources(), R.string.customlinearcontroller_2), "3", null, null, "Standard", false));
        labels[2].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, false, false, "GeneralKeyboard",
                AppLocalizationUtil.getString(getResources(), R.string.customlinearcontroller_3), null, null, null, "Point", false));
        // Both point boxes get a fixed 2D point template, and their history entries are stored as
        // 2D points.
        for (EditableLatexLabel point : new EditableLatexLabel[]{labels[0], labels[2]}) {
            point.set2DPointUneditable();
            point.setHistoryInputType(HistoryInputType.Point2D);
        }
    }

    @Override
    public boolean readyForCalc() {
        // The point and either the slope or the second point.
        return !labels[0].getLatex().isEmpty() && (!labels[1].getLatex().isEmpty() || !labels[2].getLatex().isEmpty());
    }
}
