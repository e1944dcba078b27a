/*
 * Drives a screen with two LaTeX input boxes whose layout (point, line or plane, in 2D or 3D)
 * follows the concept's keyboard parameters, a dimension switch and per-box form pickers. Changes
 * to the switch or a picker go through updateControllerContent, which rebuilds the boxes and
 * stores their history input types. On calculate, both inputs go to history, then to a background
 * task that picks a LinearAlgebraSteps routine by concept key. A returned StepLog is presented. A
 * null result, from an unknown key or any thrown exception, goes to digestException instead.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.ExpressionSteps;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDualVectorController extends TaskController {

    /**
     * Dimension switch and its two captions. Checked means 3D, and the caption for the inactive
     * dimension is drawn at half opacity.
     */
    public LinearLayout dimSwitchlayout;
    public Switch dimSwitch;
    public TextView dim2D, dim3D;

    /**
     * Form pickers are shown only for boxes of Plain type. Their value selects which plane layout
     * updateTextBox builds.
     */
    public NumberPicker formPicker1;
    public NumberPicker formPicker2;

    /**
     * Display strings for both pickers, taken from ExpressionSteps.getGeneralMessages. A picker's
     * value is an index into this array.
     */
    public String[] forms;

    @Override
    public int storeLayoutId() {
        return R.layout.layout_custom_dualvector;
    }

    @Override
    public ScrollView storeScrollView() {
        return (ScrollView) findViewById(R.id.scrollView2);
    }

    @Override
    public LinearLayout storeScrollContentView()  {
        return  (LinearLayout) findViewById(R.id.linearLayout2);
    }

    /**
     * Index 0 is the first box and index 1 the second, matching keyboardParameters entries 0 and 1
     * and the order of the two task arguments.
     */
    @Override
    public EditableLatexLabel[] storeLabels() {
        EditableLatexLabel[] labels = new EditableLatexLabel[2];
        labels[0] =  (EditableLatexLabel) findViewById(R.id.textBox);
        labels[1] =  (EditableLatexLabel) findViewById(R.id.textBox2);
        return labels;
    }

    @Override
    public GoButton storeGoButton() {
        return (GoButton) findViewById(R.id.goButton);
    }

    /**
     * No input check happens here, so the go action always proceeds to calculate.
     */
    @Override
    public boolean readyForCalc()  {
        return true;
    }

    /**
     * True because calculate writes both inputs to history itself, each tagged with the type that
     * updateTextBox stored on its label.
     */
    @Override
    public boolean subclassAddsToHistoryItself() {
        return true;
    }

    @Override
    public void calculate() {
        super.logAnalyticsCalculationPerformed();
        // Placeholders are replaced with zeros, so an unfilled slot is stored and computed as 0
        // rather than left blank.
        HistoryInterface.shared.addToHistory(labels[0].getLatexReplacingPlaceholdersWithZeros(),  labels[0].getHistoryInputType());
        HistoryInterface.shared.addToHistory(labels[1].getLatexReplacingPlaceholdersWithZeros(),  labels[1].getHistoryInputType());
        FirebaseManager.setCustomKey("inputs",
                "textBox1: " + labels[0].getLatexReplacingPlaceholdersWithZeros() +
                ", textBox2: " + labels[1].getLatexReplacingPlaceholdersWithZeros());
        // The two strings become params[0] and params[1] in doInBackground, so box order decides
        // which operand each step routine receives.
        new CalculationTask().execute(labels[0].getLatexReplacingPlaceholdersWithZeros(), labels[1].getLatexReplacingPlaceholdersWithZeros());
    }

    /**
     * The switch and pickers must be bound before the final updateControllerContent call, which
     * reads all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.titleLabel)).setText(concept.title);

        // With no cparameter, both subtitle labels keep their layout defaults. Otherwise a null or
        // empty subtitle hides its label instead of showing blank text.
        if(concept.cparameter != null) {
            if (concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()) {
                ((TextView) findViewById(R.id.subtitleLabel)).setText(concept.cparameter.subtitle);
            }
            else {
                ((TextView) findViewById(R.id.subtitleLabel)).setVisibility(View.GONE);
            }
            if (concept.cparameter.post_subtitle != null && !concept.cparameter.post_subtitle.isEmpty()) {
                ((TextView) findViewById(R.id.subtitleLabel2)).setText(concept.cparameter.post_subtitle);

            }
            else {
                ((TextView) findViewById(R.id.subtitleLabel2)).setVisibility(View.GONE);
            }
        }

        dimSwitchlayout = (LinearLayout) findViewById(R.id.dimSwitchLayout);
        dimSwitch = (Switch) findViewById(R.id.dimSwitch);
        dimSwitch.setOnCheckedChangeListener(dimensionSwitched);
        dim2D = (TextView) findViewById(R.id.dim2D);
        dim3D = (TextView) findViewById(R.id.dim3D);

        ArrayList<String> lforms = ExpressionSteps.getGeneralMessages();
        forms  = lforms.toArray(new String[lforms.size()]);
        formPicker1 = (NumberPicker) findViewById(R.id.formPicker1);
        formPicker1.setMinValue(0);
        // The range 0 to length-1 lets the picker value index forms directly. With four messages
        // the values run 0 to 3, matching the cases in updateTextBox.
        formPicker1.setMaxValue(forms.length - 1);
        formPicker1.setDisplayedValues(forms);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value cannot be typed in.
        formPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        formPicker1.setOnValueChangedListener(formChanged);

        formPicker2 = (NumberPicker) findViewById(R.id.formPicker2);
        formPicker2.setMinValue(0);
        formPicker2.setMaxValue(forms.length - 1);
        formPicker2.setDisplayedValues(forms);
        formPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        formPicker2.setOnValueChangedListener(formChanged);

        // Both boxes are built once at start, so they reflect the initial picker and switch state
        // before any listener fires.
        updateControllerContent(true, true);
    }


    /**
     * Runs the selected step routine off the UI thread. The private constructor means only this
     * controller creates it, one per calculate call.
     */
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {

        private CalculationTask() {}

        @Override
        public StepLog doInBackground(Object... params) {
            String input_1 = (String) params[0];
            String input_2 = (String) params[1];
            try {

                // Several keys share a routine: v_cee and v_lee both reach explainEquation, and
                // v_cse and v_lse both reach vectorCrossProduct. The key only picks the method,
                // while concept.title is passed through unchanged.
                switch(concept.key) {

                    case "v_cee":
                        return LinearAlgebraSteps.explainEquation(input_1, input_2, concept.title);
                    case "v_cse":
                        return  LinearAlgebraSteps.vectorCrossProduct(input_1, input_2, concept.title);
                    case "v_css":
                        return LinearAlgebraSteps.explainEquationPair(input_1, input_2, concept.title);
                    case "v_lee":
                        return  LinearAlgebraSteps.explainEquation(input_1, input_2, concept.title);
                    case "v_lss":
                        return  LinearAlgebraSteps.explainVectorAngle2(input_1, input_2, concept.title);
                    case "v_lse":
                        return  LinearAlgebraSteps.vectorCrossProduct(input_1, input_2, concept.title);
                    case "v_dpp":
                        return  LinearAlgebraSteps.distanceBetweenPoints(input_1, input_2, concept.title);
                    case "v_dpe":
                        return  LinearAlgebraSteps.explainPlaneHessianForm(input_1, input_2, concept.title);
                    case "v_dps":
                        return  LinearAlgebraSteps.explainPointOnPlane(input_1, input_2, concept.title);
                    case "v_dee":
                        return LinearAlgebraSteps.explainLineIntersection(input_1, input_2, concept.title);
                    case "v_dse":
                        return LinearAlgebraSteps.lineToPlaneDistanceSteps(input_1, input_2, concept.title);
                    case "v_dss":
                        return LinearAlgebraSteps.solveLinePair(input_1, input_2, concept.title);
                    case "v_ipe":
                        return LinearAlgebraSteps.buildPlaneSteps(input_1, input_2, concept.title);
                    case "v_ips":
                        return  LinearAlgebraSteps.buildLineSteps(input_1, input_2, concept.title);
                    case "m_cvp":
                        return  LinearAlgebraSteps.matrixAddSteps(input_1, input_2, concept.title);
                     // An unknown key yields null, which onPostExecute treats like a failed
                     // calculation.
                     default:
                        return null;
                }

            } catch (Exception e) {
                // A CalculationException prints only its own message field. Any other exception
                // prints its toString and stack trace. Both paths return null.
                if (e instanceof CalculationException) {
                    System.out.println(((CalculationException) e).message);
                } else {
                    System.out.println(TextBuilders.newBuilderWith("ERROR ! ").append(e.toString()).toString());
                    e.printStackTrace();
                }

                return null;
            }
        }

        @Override
        public void onProgressUpdate(Object... progress) {

        }

        /**
         * Runs on the UI thread after doInBackground, so view updates here are allowed.
         * getCalculationKey supplies the key the solution is presented under.
         */
        @Override
        public void onPostExecute(StepLog result) {

            if (result  == null) {
                digestException();
            }
            else {
                presentSolutionOutput(result, getCalculationKey());

            }
        }
    }

    /**
     * Only the box whose picker moved is rebuilt: formPicker1 rebuilds box 1 and formPicker2
     * rebuilds box 2.
     */
    public NumberPicker.OnValueChangeListener formChanged = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            updateControllerContent(picker == formPicker1, picker == formPicker2);
        }

    };

    /**
     * A dimension change affects both boxes, so both are rebuilt.
     */
    public CompoundButton.OnCheckedChangeListener dimensionSwitched = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getIndexOfActiveLabel returns -1 when no box is active. Otherwise the active box is
            // deactivated before its content is replaced.
            if(getIndexOfActiveLabel() != -1) {
                setActive(null);
            }
            updateControllerContent(true, true);
        }
    };

    /**
     * Box 1 gets types (0, 1) and box 2 gets (1, 0), so each sees its own type first and the other
     * box's type second.
     */
    private void updateControllerContent(boolean updateBox1, boolean updateBox2) {

        if (updateBox1) updateTextBox(labels[0], concept.keyboardParameters.get(0).type, concept.keyboardParameters.get(1).type,  formPicker1, 1);
        if (updateBox2) updateTextBox(labels[1], concept.keyboardParameters.get(1).type, concept.keyboardParameters.get(0).type, formPicker2, 2);

        if(dimSwitch.isChecked()) {
            dim3D.setAlpha(1.0f);
            dim2D.setAlpha(0.5f);
        }
        else {
            dim3D.setAlpha(0.5f);
            dim2D.setAlpha(1.0f);
        }

        // The switch is offered only when neither box is a plane, since the Plain branch of
        // updateTextBox has only 3D layouts.
        boolean possible2DWithinPossibleDims = concept.keyboardParameters.get(0).type != KeyboardParameters.TextboxType.Plain && concept.keyboardParameters.get(1).type != KeyboardParameters.TextboxType.Plain;

        // A picker shows only for a Plain box, because only that branch of updateTextBox reads
        // picker.getValue().
        formPicker1.setVisibility(concept.keyboardParameters.get(0).type == KeyboardParameters.TextboxType.Plain ? View.VISIBLE : View.GONE);
        formPicker2.setVisibility(concept.keyboardParameters.get(1).type == KeyboardParameters.TextboxType.Plain ? View.VISIBLE : View.GONE);

        dimSwitchlayout.setVisibility(possible2DWithinPossibleDims ? View.VISIBLE : View.GONE);
    }

    /**
     * coord_index is 1 for box 1 and 2 for box 2. The layout depends on the box type, the
     * dimension and, for planes, the picker. The resulting HistoryInputType is stored on the label
     * for calculate.
     */
    private void updateTextBox(EditableLatexLabel label, KeyboardParameters.TextboxType type, KeyboardParameters.TextboxType otherBoxType, NumberPicker picker, int coord_index) {

        KeyboardParameters.TextboxType activeType = type;
        // Both boxes of the same type get distinct coordinate indices
        int other_coord_index = type == otherBoxType ? coord_index : 0;

        // Same test as in updateControllerContent. When either box is a plane, points and lines
        // are forced to 3D whatever the switch says.
        boolean possible2DWithinPossibleDims = concept.keyboardParameters.get(0).type != KeyboardParameters.TextboxType.Plain && concept.keyboardParameters.get(1).type != KeyboardParameters.TextboxType.Plain;
        HistoryInputType type1;

        switch(activeType) {
            case Point:
                label.setFontsize(false);
                // Example: two Point boxes with the switch off become 2D points typed Point2D.
                // Turning the switch on rebuilds them as Point3D.
                if(dimSwitch.isChecked() || !possible2DWithinPossibleDims) {
                    label.set3DPointUneditable();
                    type1 = HistoryInputType.Point3D;
                }
                else {
                    label.set2DPointUneditable();
                    type1 = HistoryInputType.Point2D;
                }
                break;
            case Straight:
                label.setFontsize(true);
                if(dimSwitch.isChecked() || !possible2DWithinPossibleDims) {
                    // Uses other_coord_index. Two Straight boxes pass 1 and 2, so their labels
                    // differ. A Straight box paired with a Point box passes 0.
                    label.set3DStraightUneditable(other_coord_index);
                    type1 = HistoryInputType.Straight3D;
                }
                else {
                    label.set2DStraightUneditable(other_coord_index);
                    type1 = HistoryInputType.Straight2D;
                }
                break;
            case Plain:
                int selected = picker.getValue();
                // Two Plain boxes pass their own coord_index (1 or 2), otherwise 0 is passed. For
                // example, a Plain box paired with a Straight box passes 0.
                int other_plain_coord_index = type == otherBoxType ? 1 : 0;
                switch (selected) {
                    case 0: label.setFontsize(true); label.set3DParameterPlainUneditable(other_plain_coord_index == 0 ? 0 : coord_index);
                        type1 = HistoryInputType.ParameterPlain;
                        break;
                    case 1: label.setFontsize(false); label.set3DCoordPlainUneditable(other_plain_coord_index == 0 ? 0 : coord_index);
                        type1 = HistoryInputType.CoordinatePlain;
                        break;
                    case 2: label.setFontsize(true); label.set3DNormalPlainUneditable(other_plain_coord_index == 0 ? 0 : coord_index);
                        type1 = HistoryInputType.NormalPlain;
                        break;
                    // Value 3 uses the same normal-form layout as value 2 but records
                    // HessianNormalPlain, so only the history type tells them apart.
                    case 3: label.setFontsize(true); label.set3DNormalPlainUneditable(other_plain_coord_index == 0 ? 0 : coord_index);
                        type1 = HistoryInputType.HessianNormalPlain;
                        break;
                    // A picker value outside 0 to 3, or an unhandled box type, returns early and
                    // leaves the label's previous history input type in place.
                    default: return;
                }
                break;
            default: return;
        }
        // Reached only after a case assigned type1, which calculate later reads back through
        // getHistoryInputType.
        label.setHistoryInputType(type1);
    }

}
