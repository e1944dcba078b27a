/*
 * Drives a unit conversion screen for one kind of unit. onCreate picks a unit array from
 * concept.key, fills two NumberPickers with the units' symbols and sets default from and to
 * indices, while two labels show the chosen units' names. Both picker values index the shared
 * units array, and the touch listener stops the two values from staying equal and refreshes the
 * labels when a touch ends. calculate passes the text and the two selected Unit objects to a
 * background task that calls LinearAlgebraSteps.multiplyAndDivide. A null StepLog goes to
 * digestException; otherwise presentSolutionOutput shows it.
 */
package com.lanvivo.Algemator;

import algebra.AngleUnit;
import algebra.AreaUnit;
import algebra.CalculationException;
import algebra.ExpressionSteps;
import algebra.LengthUnit;
import algebra.LinearAlgebraSteps;
import algebra.MassUnit;
import algebra.SpeedUnit;
import algebra.StepLog;
import algebra.TimeUnit;
import algebra.Unit;
import algebra.VolumeUnit;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomUnitController extends TaskController {

    /**
     * Both picker values are indices into units, ranging from 0 to units.length - 1 as set in
     * onCreate.
     */
    public NumberPicker fromPicker;
    public NumberPicker toPicker;
    public TextView fromUnitLabel;
    public TextView toUnitLabel;

    /**
     * The unit set for the current concept.key, filled in onCreate; position i matches picker
     * value i.
     */
    public Unit[] units;

    // returns the layout id of this controllers xml file.
    @Override
    public int storeLayoutId() {
        return R.layout.layout_custom_unit;
    }

    // returns the gobutton of that layout.
    @Override
    public GoButton storeGoButton() {
        return findViewById(R.id.goButton);
    }

    // returns all editable latex labels of that layout.
    @Override
    public EditableLatexLabel[] storeLabels() {
        return new EditableLatexLabel[]{findViewById(R.id.textBox)};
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

    // appends a space to every entry, in place.
    private void modifyDataForNumberPicker(String [] d) {

        // i and n always move together, so each entry is rewritten from itself; a symbol s becomes
        // "s " after one call, and each further call adds another space.
        for (int i=0, n=0; n< d.length; i++, n++ ) {
            d[i] = TextBuilders.concatTwo(d[n], " ");
        }
    }

    /**
     * Must run only after units and both pickers are set, since it indexes units with the picker
     * values; the labels show each unit's name while the pickers show its symbol.
     */
    private void updateUnitLabels() {
        // display text
        fromUnitLabel.setText(ExpressionSteps.getUnitInfo(units[fromPicker.getValue()], false).name);
        toUnitLabel.setText(ExpressionSteps.getUnitInfo(units[toPicker.getValue()], false).name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // do default setup.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.titleLabel)).setText(concept.title);

        // Same subtitle rule as on the other screens: the label is hidden only when a cparameter
        // exists with no subtitle text.
        if (concept.cparameter != null) {
            if (concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()) {
                ((TextView) findViewById(R.id.subtitleLabel)).setText(concept.cparameter.subtitle);
            }
            else {
                ((TextView) findViewById(R.id.subtitleLabel)).setVisibility(View.GONE);
            }
        }

        // 0 is text
        labels[0].setKeyboardParameters(new KeyboardParameters("None", "Plus", true, false, false, true, false, "NumbersKeyboard", AppLocalizationUtil.getString(getResources(), R.string.general_157), AppLocalizationUtil.getString(getResources(), R.string.general_20510), null, null, "Standard", false));

        // Only the listed keys are handled. The default leaves units null, and the setup below
        // reads units.length, so this screen expects one of these keys.
        switch(concept.key){
            case "u_cl" : {
                units = new Unit[]{LengthUnit.Nanometers, LengthUnit.Micrometers, LengthUnit.Millimeters, LengthUnit.Centimeters, LengthUnit.Decimeters, LengthUnit.Meters, LengthUnit.Kilometers, LengthUnit.Miles, LengthUnit.Yards, LengthUnit.Feet, LengthUnit.Inch, LengthUnit.NauticMiles, LengthUnit.LightYear};
                break;
            }
            case "u_cw" : {
                units = new Unit[]{MassUnit.Microgramms, MassUnit.Milligramms, MassUnit.Gramms, MassUnit.Kilogramms, MassUnit.Tons, MassUnit.Decitons, MassUnit.Stone, MassUnit.Pounds, MassUnit.Ounces};
                break;
            }
            case "u_ct" : {
                units = new Unit[]{TimeUnit.Nanoseconds, TimeUnit.Microseconds, TimeUnit.Milliseconds, TimeUnit.Seconds, TimeUnit.Minutes, TimeUnit.Hours, TimeUnit.Days, TimeUnit.Weeks, TimeUnit.Months, TimeUnit.Years};
                break;
            }
            case "u_cv" : {
                units = new Unit[]{VolumeUnit.Liters, VolumeUnit.Milliliters, VolumeUnit.Cubicmeters, VolumeUnit.Cubiccentimeters, VolumeUnit.Gallon};
                break;
            }
            case "u_cs" : {
                units = new Unit[]{SpeedUnit.KilometersPerHour, SpeedUnit.MilesPerHour, SpeedUnit.MeterPerSecond};
                break;
            }
            case "u_ca" : {
                units = new Unit[]{AngleUnit.Degrees, AngleUnit.Radians};
                break;
            }
            case "u_csu" : {
                units = new Unit[]{AreaUnit.SquareKilometer, AreaUnit.SquareMeter, AreaUnit.Hectare};
                break;
            }
            default:{
                units = null;
                break;
            }
        }

        fromUnitLabel = findViewById(R.id.fromUnitLabel);
        toUnitLabel = findViewById(R.id.toUnitLabel);

        // set default display values
        String[] names = new String[units.length];

        // One symbol per unit, in the same order as units, so picker value i displays the symbol
        // of units[i].
        for(int i = 0; i < units.length; i++) {
            names[i] = ExpressionSteps.getUnitInfo(units[i], false).symbol;
        }

        // set minimal values
        fromPicker = findViewById(R.id.fromUnitPicker);
        fromPicker.setMinValue(0);
        // The range matches the array; e.g. the 13 length units give values 0 to 12.
        fromPicker.setMaxValue(units.length - 1);
        modifyDataForNumberPicker(names);
        fromPicker.setDisplayedValues(names);
        // Blocks focus on the picker's inner text field, so the value is changed by scrolling
        // rather than typed in.
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The same listener serves both pickers and tells them apart by the view passed in.
        fromPicker.setOnTouchListener(unitChanged);

        toPicker = findViewById(R.id.toUnitPicker);
        toPicker.setMinValue(0);
        toPicker.setMaxValue(units.length - 1);
        // names already holds one trailing space from the pass for fromPicker, and this second
        // pass on the same array adds another.
        modifyDataForNumberPicker(names);
        toPicker.setDisplayedValues(names);
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setOnTouchListener(unitChanged);

        // These are default indices into units. For u_cl, 3 is Centimeters and 5 is Meters; for
        // u_cw, 2 is Gramms and 3 is Kilogramms; for u_ct, 3 is Seconds and 4 is Minutes; for
        // u_cv, 1 is Milliliters and 0 is Liters. The other three kinds go from index 0 to 1, so
        // each pair starts on two different units.
        switch (concept.key) {
            case "u_cl":
                fromPicker.setValue(3);
                toPicker.setValue(5);
                break;
            case "u_cw":
                fromPicker.setValue(2);
                toPicker.setValue(3);
                break;
            case "u_ct":
                fromPicker.setValue(3);
                toPicker.setValue(4);
                break;

            case "u_cv":
                fromPicker.setValue(1);
                toPicker.setValue(0);
                break;

            case "u_cs":
                fromPicker.setValue(0);
                toPicker.setValue(1);
                break;
            case "u_ca":
                fromPicker.setValue(0);
                toPicker.setValue(1);
                break;

            case "u_csu":
                fromPicker.setValue(0);
                toPicker.setValue(1);
                break;

            default:
                break;
        }

        // Fills the labels for the default picker values; otherwise they would only be set on the
        // first touch.
        updateUnitLabels();

    }

    @Override
    public boolean readyForCalc() {
        // Only the text is checked, because after onCreate both pickers always hold a valid index.
        return !labels[0].getLatex().isEmpty();
    }

    @Override
    public void calculate() {
        super.logAnalyticsCalculationPerformed();

        // No empty-to-null mapping is needed, since readyForCalc requires text. The selected units
        // are appended in their string form, and the task then gets the text, the from unit and
        // the to unit in that order.
        FirebaseManager.setCustomKey("inputs", TextBuilders.newBuilderWith("textBox1: ").append(labels[0].getLatexReplacingPlaceholdersWithZeros()).append(", from: ").append(units[fromPicker.getValue()]).append(", to: ").append(units[toPicker.getValue()]).toString());
        // 0 is text
        new CalculationTask().execute(labels[0].getLatexReplacingPlaceholdersWithZeros(), units[fromPicker.getValue()], units[toPicker.getValue()]);
    }

    // keeps the two pickers on different units and refreshes the labels.
    public View.OnTouchListener unitChanged = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Acts only when the finger lifts; all other actions fall through unhandled.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // If the pickers now match, the other picker moves one step: touching from
                    // advances to, wrapping from the last index to 0, and touching to moves from
                    // back, wrapping 0 to the last index. E.g. with 3 units and both on 2, a from
                    // touch sets to 0; with both on 0, a to touch sets from to 3 - 1 = 2.
                    if (fromPicker.getValue() == toPicker.getValue()) {
                        if (view == fromPicker) {
                            toPicker.setValue((toPicker.getValue() == units.length - 1) ? 0 : toPicker.getValue() + 1);
                        } else {
                            fromPicker.setValue(((fromPicker.getValue() == 0) ? units.length : fromPicker.getValue()) - 1);
                        }
                    }
                    updateUnitLabels();
                    break;
            }

            // Returns false so the event is not consumed and the picker still handles the scroll
            // itself.
            return false;
        }
    };

    /**
     * Inner class, so it reads concept from the controller; a new one is created for each
     * calculate, since an AsyncTask runs only once.
     */
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
        private CalculationTask() {}

        // this function gets done in a background thread.
        @Override
        public StepLog doInBackground(Object... parms){
            // The argument order is text, from unit, to unit, as passed by calculate, while
            // multiplyAndDivide takes the title between the text and the units.
            String tmp = (String)parms[0];
            Unit from = (Unit)parms[1];
            Unit to = (Unit)parms[2];

            StepLog procedure = null;

            // Exceptions are caught and printed, leaving procedure null, which onPostExecute
            // treats as failure.
            try {
                procedure = LinearAlgebraSteps.multiplyAndDivide(tmp, concept.title, from, to);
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
            // Runs on the UI thread; null means the call threw in doInBackground.
            if(stepResult == null){
                digestException();
                return;
            }
            presentSolutionOutput(stepResult, getCalculationKey());
        }
    }
}
